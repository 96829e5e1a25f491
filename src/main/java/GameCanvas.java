import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Canvas that also runs as a Runnable on the display's serial queue; almost all game state lives
 * in static fields, so only one instance is expected at a time.
 */
final class GameCanvas extends Canvas implements Runnable {

    /**
     * Read as consecutive pairs, giving eight size pairs such as 4,4 then 5,4; an index into it
     * must be even and below 16.
     */
    private static byte[] boardSizes = {4, 4, 5, 4, 6, 4, 5, 5, 7, 4, 6, 5, 7, 5, 6, 6};
    private static int defaultStep = 4;
    private static int hintCount   = 10;
    private static int barWidth   = 25;
    private static int barRightInset  = 70;
    private static int barHeight  = 50;
    private static int buttonOffset = 35;

    private static DataInputStream dataStream;
    private static String[] labels;
    private static int cursorX;
    private static int cursorY2;
    private static int currentTask  = -1;

    private static short[] levelData  = Assets.menuIds;
    private static short[] layoutTable = {1018, 1014, 1023, 1024, 1015, 1026};
    private static short[] frameTable  = {1018, 1023, 1024, 1015, 1026};
    private static short[] menuLayoutE = {1037, 1022, 1059, 1023, 1024, 1038, 1025, 1026};
    private static short[] menuLayoutG = {1055, 1056, 1065, 1077};
    private static short[] creditsData = {1060};
    private static short[] optionsData = {1062, 1063, 1064};

    static int gameState  = 100;
    private static int selectedIndex;
    private static int lastState;
    private static int pendingState;
    static boolean flagA = true;
    static boolean needsRedraw = true;
    private static byte[][] bankBase;
    private static byte[][] bankData;
    private static byte[][] bankExtra;
    static Graphics screenGraphics;
    static SpriteSheet[] fonts;
    private static SpriteSheet font;
    private static Sprite activeSprite;
    private static Sprite hoverSprite;
    private static SpriteSheet backgroundSprite;

    private static boolean exitRequested;

    private static boolean flagF  = false;
    private static boolean flagG   = false;
    private static volatile boolean running   = false;
    static int frameCounter;

    public static int cursorCol;
    public static int cursorRow;

    private static SpriteSheet[] tileSprites;
    private static byte[][] tileFlags;

    private static byte[] buffer;

    public static byte[][] levelRecords;

    public static int[] counters;

    public static int[] bonusTimes;

    private static int[] segmentIndices;

    private static int segmentCount;

    public static byte[] mapCells;

    private static byte[] recordBuffer;

    public static boolean dirty;

    public static int cameraX;
    public static int cameraY;

    private static int prevVelX;
    private static int autoTimer;

    private static int savedRow;
    private static int savedCol;
    private static int savedPhase;
    private static int savedSlot;

    public static int hintsLeft;

    public static int hoverIndex;

    public static int boundX;
    public static int boundY;

    static int[] viewBounds = new int[4];
    static int[] clipBounds = new int[4];

    static Sprite focusActor;

    static int cameraMode;

    private static long spawnMask;

    private static Sprite[] entityPool;
    private static int entityCount;

    public static Sprite[] actorPool;
    public static int actorCount;

    private static Sprite[] activeItems;
    private static int activeCount;

    public static Monster[] characters;
    public static int effectCount;

    private static int gameMode = -1;
    private static int bestLevelIndex;
    private static int lifeCount   = 3;
    static int bestScore2;
    static int languageId = 1;
    private static boolean extraMode;

    private static short[] menuCodes;

    private static int levelIndex;
    private static int continueCount = -1;
    private static int confirmIndex = 1;

    private static short[] menuCodes2;
    static int bonusPoints;

    private static int fadeStart;
    private static int fadeStep;
    private static int fadeEnd;

    static int musicId  = 0;

    static int delayFrames;

    private static int hintId  = -1;
    private static int pendingReset = -1;
    private static int fadeStep2;
    private static int fadeSteps;

    private static boolean fading;

    private static int flashTime;
    private static int flashCount;

    public static long frameElapsedMs;
    private static long frameDeltaMs;

    static int clipFlags = 983055;

    private static int ticks = 0;
    private static int entityIndex;

    private static int[] savedState;
    private static int[][] mapGrid;
    private static int savedSpriteCount;
    private static int savedCount;

    /**
     * Both id buffers are fixed at 300 entries, so more than 300 live ids cannot be held.
     */
    private static short[] snapshotIds = new short[300];
    private static int snapshotRevision = -1;

    private static int liveCount;
    private static short[] liveIds = new short[300];

    private static boolean skipHintShown;
    private static boolean firstRun;

    private static Display display;

    private static long lastFrameTime;

    private static final Random random = new Random(System.currentTimeMillis());

    /**
     * Quarter-wave sine in fixed point with 256 as 1.0, in eleven equal steps from 0 to 90
     * degrees; 150 is about 0.59 of full scale.
     */
    private static int[] sineTable = {0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256};

    /**
     * One slot per key code, 22 in all; a key index from 22 upward would throw.
     */
    private static long[] keyTimes = new long[22];
    static long[] keyDurations   = new long[22];
    private static int pendingKeys;
    private static int prevKeys;
    public static int heldKeys = 0;
    private static int lockedKeys = 0;
    public static int bonusPoints2 = 0;
    static int blockedKeys = 0;
    private static int blockMask;
    private static int blockMaskValue;

    private static int[] lastX2 = new int[2];
    private static int[] lastY  = new int[2];
    private static int[] prevX  = new int[2];
    private static int[] prevY  = new int[2];
    private static int touchX;
    private static int touchY;
    private static int dragStartX;
    private static int dragStartY;
    private static Image backImage;
    private static Graphics bufferGraphics;
    private static boolean dirty2;

    private static SpriteSheet titleMap;
    private static Sprite menuSprite;

    private static int loadStep = 0;
    private static int redrawCounter  = 6;
    public static boolean redrawNow   = false;
    static int bonusPoints3;
    static int bgOffsetX;
    static int bgOffsetY;

    // Tables built during class setup but never used.
    static {
        int[] unusedOffsets = {77, 67, 115, 77, 138, 106, 140, 145, 114, 174, 77, 185, 33, 175, 10, 146, 8, 104, 33, 75};
        short[] unusedMenuA = {1037, 1022, 1059, 1027, 1086, 1023, 1024, 1038, 1025, 1026};
        short[] unusedMenuB = {1037, 1022, 1059, 1027, 1023, 1024, 1038, 1025, 1026};
        new Random();
        byte[][] unusedPattern = {{1, 1, 1}, {0, 1, 1}, {0, 1, 0}, {0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {1, 1, 0}};
    }
    private static String[] loadingTexts = {".", "..", "..."};
    private static byte[] animationData;
    private static boolean active;

    private static boolean needsReset;
    private static int taskStep;

    private static int taskPos;
    private static int scriptLength;
    private static int scriptPos;
    private static int instrCount;
    private static int scratchB;

    private static int camCurX, camCurY, camTargetX, camTargetY, camSteps;

    static Sprite[] activeEntities;
    private static int[] animBases;
    private static int dialogTimer;
    static int cursorX2;
    static int cursorY;
    static int pathStep;
    static int pathMax = 0;

    private static int blinkPeriod = 50;
    static int cursorPhase = -1;
    /**
     * Scales the button offset from a 320-high layout down to 220: 35 * 220 / 320 is 24 in integer
     * division, so this is 196. It relies on buttonOffset being set first, which holds because
     * static initializers run in source order.
     */
    private static int buttonY = 220 - buttonOffset * 220 / 320;
    private static int buttonHeight = 20;
    private static boolean labelScrolling;
    private static boolean redrawPending = true;

    private static int labelWidth;
    private static int labelScroll;
    private static String lastLabel;
    static Sprite hudSprite;
    static int hiScore = -1;
    private static int lastBarWidth = -1;

    private static int menuX = 25;

    private static int waitTicks;
    private static int idleTicks = 0;
    private static int rerollCounter;
    private static int bestScore;
    private static int lastScore;
    private static long levelTimeMs;
    private static int introTicks;
    private static boolean newRecord;
    private static int blinkTimer = -1;

    private static String keyBuffer = "";

    private static int[] keyDigits = new int[32];
    private static boolean hashPressed = false;
    public static int inputFlags;

    private static int historyIndex;
    private static String[] keyPatterns = {"0", "1", "2", "3", "37", "79", "78", "46", "38"};

    private static int difficulty;
    private static int bonusTime;
    private static boolean bossMode;
    private static long timeBudget;
    private static boolean boardReady;
    private static int subState;
    private static int tickPlaying;
    private static Sprite cursorSpriteA;
    private static Sprite cursorSprite;
    private static Sprite confirmSprite;
    private static Sprite cancelSprite;
    private static int bannerId;
    private static byte[] boardData;
    private static boolean[] visited;
    private static int boardRow;
    private static int boardCol;
    private static int cellDir;
    private static int cellFlags;
    private static int[] scoreTable;
    private static int pathLength;
    private static byte[] pathDirs;
    private static int boardWidth   = 6;
    private static int boardHeight  = 4;
    private static int maxPath    = 20;
    private static int boardOriginX = 30;
    private static int boardOriginY = 30;
    private static int selCol;
    private static int selRow;
    private static int selRotation;
    private static boolean selecting;
    private static int hintDir;
    private static boolean confirming = false;
    private static int waveShift;
    private static int angle = 0;
    private static int waveTime = 0;
    private static int chargeLimit;

    private static boolean gameOver;
    private static int playerRow;
    private static int playerCol;

    private static String levelText;
    private static int creditScroll = 0;

    private static String[] creditLines = null;
    private static int creditFirst = 0;

    private static int listTop;
    private static int[] levelScores;

    private static int nextMenuId = -1;

    private static byte[] recordBuffer2 = new byte[36];

    private static boolean musicOn = false;

    private static Player player;

    private static byte[][] musicTracks;

    private static boolean keyHeldLatch;
    private static int currentTrack = -1;
    private static int pendingTrackId = -1;

    private static int frameLimit = 10;

    public static int endFlag;

    private static int scrollMargin = 20;

    GameCanvas() {
        // Full-screen mode comes before the canvas is made current, so the first paint already
        // uses the full display size.
        setFullScreenMode(true);

        display = Display.getDisplay(GloftMUM3.instance);
        display.setCurrent(this);
        // Queues run() on the event thread instead of starting a separate thread; this only works
        // once the canvas has been made current.
        display.callSerially(this);
    }

    // Stops the playing track when the canvas is hidden, remembering it for later.
    protected final void hideNotify() {
        if(flagF)
            return;
        clearKeys();
        flagF = true;
        // State 400 is Player.STARTED; a track that is loaded but not playing is not stored, so it
        // will not be resumed later.
        if(currentTrack >= 0)
            if(player != null && player.getState() == 400) {
                // The id is saved before stopMusic() runs, so that playPendingTrack() can restart
                // it when the canvas is shown again.
                pendingTrackId = currentTrack;
                stopMusic();
            }
    }

    /**
     * Undoes hideNotify: clears keys and forces a full redraw, then resumes music or moves the
     * screen on as gameState requires. It does nothing unless a hide came first.
     */
    protected final void showNotify() {
        if(!flagF)
            return;
        // Keys held while hidden never get a release event, so their state is cleared here to stop
        // them sticking.
        clearKeys();
        needsRedraw = true;
        redrawPending = true;
        // Music is not resumed in screens 5, 9, 11 or 18, or when returning from 11 or 18; states
        // 5 and 9 make that choice themselves in the switch below.
        if(lastState != 11 && lastState != 18 && gameState != 5 && gameState != 9 && gameState != 11 && gameState != 18)
            playPendingTrack();
        switch(gameState) {
        case 2:
        case 14:
            // On screens 2 and 14 the selection goes back to index 1 after every return.
            confirmIndex = 1;
            break;

        case 5:
            // With pendingReset at 1019, screen 5 moves to 11 instead of carrying on; otherwise
            // its paused track starts again.
            if(pendingReset == 1019)
                changeScreen(11);
            else
                playPendingTrack();
            break;

        case 9:
            // Does the same for screen 9 but moves to 18.
            if(pendingReset == 1019)
                changeScreen(18);
            else
                playPendingTrack();
            // Brings phase 3 back to phase 2 with confirming cleared, but only at difficulty 10 or
            // above.
            if(subState == 3 && difficulty >= 10) {
                confirming = false;
                subState = 2;
            }
            break;

        default:
            break;
        }
        // Cleared last so that a hide arriving during this method is still treated as a fresh
        // hide.
        flagF = false;
    }

}
