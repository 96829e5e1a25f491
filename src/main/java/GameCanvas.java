/*
 * Runs the whole game as a full-screen MIDP Canvas. run() is queued through Display.callSerially
 * once per frame; it turns key events into per-frame pressed and released bit masks and advances
 * the screen named by gameState, and paint() draws that same screen. Screens change only through
 * changeScreen, and setScreen sends level and puzzle starts through loading state 1, where
 * advanceLoad reads the level, entity, script, tile and sprite resources one step per frame.
 * During play, tick() builds the draw and update lists from entityPool, runScriptStep executes the
 * level's cutscene bytecode, and the camera scrolls a wrapping tile back buffer that redrawScreen
 * copies to the screen. A pipe-rotation board puzzle, menus, a results screen, checkpoint
 * snapshots, settings kept in a RecordStore and MIDI tracks played through a Player all share the
 * same static state.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Runnable {
    /**
     * Each key mask is a union of keyToFlag bits, so one test matches several keys. 1028 is 1024
     * (key code -1) plus 4 (the '2' key), 2304 is 2048 plus 256 ('8'), 4112 is 4096 plus 16 ('4'),
     * 8256 is 8192 plus 64 ('6'), and 65536 is key code -7 alone. The confirm mask 49184 used in
     * run() is built the same way from 32768, 16384 and 32 ('5').
     */
    private static final int KEY_UP = 1028;
    private static final int KEY_DOWN = 2304;
    private static final int KEY_LEFT = 4112;
    private static final int KEY_RIGHT = 8256;
    private static final int KEY_BACK = 65536;


    /**
     * Eight width and height pairs. buildBoard reads pair puzzleRound - 10, so round 10 gives a 4
     * by 4 board, round 13 (bytes 6 and 7) gives 5 by 5, and round 17 gives 6 by 6.
     */
    private static byte[] boardSizes = {4, 4, 5, 4, 6, 4, 5, 5, 7, 4, 6, 5, 7, 5, 6, 6};
    /**
     * Number of help pages on screen 22. Page n shows text id 1072 + n.
     */
    private static int helpPageCount = 4;
    /**
     * Caption box layout, given in a 240 by 320 layout and scaled in paint by 176/240 horizontally
     * and 220/320 vertically. captionLeft 25 becomes x 18, the width 176 - 70*176/240 becomes 125,
     * and captionHeight 50 becomes 34. bottomBandHeight is the strip cleared under menu screens
     * before the soft keys are drawn.
     */
    private static int bottomBandHeight   = 10;
    private static int captionLeft   = 25;
    private static int captionRightInset  = 70;
    private static int captionHeight  = 50;
    /**
     * buttonY is computed from this value as 220 - 35*220/320 = 220 - 24 = 196, the y of the
     * blinking prompt on screen 3.
     */
    private static int buttonOffset = 35;

    /**
     * The one resource stream in use. openResource closes any previous stream before it opens a
     * new one, and advanceLoad reads from the same stream across several frames.
     */
    private static DataInputStream dataStream;
    private static String[] tileSheetPaths;
    /**
     * Set by script group events and read by the dialog drawing in paint. portraitKind is the
     * group number, 21 to 25, that picks the text box in drawPortrait.
     */
    private static int dialogTextId;
    private static int portraitKind;
    /**
     * -1 means no dialog. 0 shows a portrait text while dialogTimer counts up. 1 keeps the text
     * for up to 11 more timer ticks and then returns to -1. 2 shows paged text through
     * drawTextPage until the text ends or a confirm press in run() clears it.
     */
    private static int dialogMode  = -1;

    /**
     * Each table lists text ids shown as menu rows. run() dispatches on the id under menuIndex, so
     * removeShortValue can drop entries without changing the handlers. Level select lists only the
     * first unlockedLevels ids of levelMenuCodes.
     */
    private static short[] levelMenuCodes  = Assets.menuIds;
    private static short[] levelPauseCodes = {1018, 1014, 1023, 1024, 1015, 1026};
    private static short[] puzzlePauseCodes  = {1018, 1023, 1024, 1015, 1026};
    private static short[] mainMenuCodes = {1037, 1022, 1059, 1023, 1024, 1038, 1025, 1026};
    private static short[] settingsMenuCodes = {1055, 1056, 1065, 1077};
    private static short[] miniGameMenuCodes = {1060};
    private static short[] difficultyMenuCodes = {1062, 1063, 1064};

    /**
     * Screen state read by both run() and paint(). It starts at 100, which allocates the sprite
     * pools over several frames and then switches to 0 for the logo and the shared asset load.
     */
    static int gameState  = 100;
    /**
     * Screen entered when loading state 1 finishes (setScreen sets it), and the screen the credits
     * state 97 leaves to.
     */
    private static int nextState;
    /**
     * The screen changeScreen is leaving, captured before gameState changes. Back keys, the result
     * of a yes/no question and the choice of menu background all depend on it.
     */
    private static int lastState;
    /**
     * Step counter shared by the loading-style states 0, 1, 26, 27 and 99. Each entry point resets
     * or sets it, because a given value means something different in each state.
     */
    private static int loadProgress;
    static boolean effectsOn = true;
    /**
     * Request for a full repaint. changeScreen always sets it. Most draw routines repaint
     * everything once while it is set and then clear it, so between changes they redraw only the
     * highlighted row.
     */
    static boolean needsRedraw = true;
    /**
     * String banks for getString. Ids 1000 and up index bankBase (read from /cm), ids 2000 and up
     * index bankExtra (read from /minigame), and ids below 1000 index bankData, which each level
     * file replaces and /lv8 replaces for the credits.
     */
    private static byte[][] bankBase;
    private static byte[][] bankData;
    private static byte[][] bankExtra;
    /**
     * The Graphics passed to the first paint call. It is kept and reused by every static draw
     * helper.
     */
    static Graphics screenGraphics;
    /**
     * One slot per entity type number. parseEntities points each sprite at spriteSheets[type] and
     * sets that bit in spawnMask, and advanceLoad later fills only the slots whose bits are set.
     */
    static SpriteSheet[] spriteSheets;
    private static SpriteSheet font;
    private static Sprite uiSprite;
    private static Sprite hoverSprite;
    private static SpriteSheet backgroundSprite;

    private static boolean exitRequested;

    private static boolean suspended  = false;
    private static boolean flagG   = false;
    /**
     * Set while paint runs, so a paint call that arrives during one returns at once.
     */
    private static volatile boolean painting   = false;
    /**
     * Incremented once per run(). It drives blinking text, cursor animation frames and the
     * System.gc call every 50 frames.
     */
    static int frameCounter;

    /**
     * Width and height of layer 0 in 16-pixel tiles, read from the level file. Camera clamping and
     * centerView take the largest view origin from them.
     */
    public static int mapCols;
    public static int mapRows;

    /**
     * One tile sheet per map layer, built in advanceLoad from tileSheetPaths.
     */
    private static SpriteSheet[] tileSprites;
    /**
     * Flip bits per layer, two bits per cell and four cells per byte, decoded in drawTile.
     */
    private static byte[][] tileFlags;

    /**
     * Lookup from a layer-2 tile byte to a cell type. buildTileMap uses it to fill mapCells.
     */
    private static byte[] tileTypeTable;

    /**
     * Tile bytes per layer, row-major with layerCols[layer] cells per row. A byte of 255, read
     * unsigned, is an empty cell that drawTile skips.
     */
    public static byte[][] layerTiles;

    public static int[] layerCols;

    public static int[] layerRows;

    /**
     * layerCols times layerRows for each layer, filled when the level is read.
     */
    private static int[] layerCellCounts;

    /**
     * First unsigned byte after the level's string bank. The value 99 sends the rest of the read
     * to a second resource named in the file.
     */
    private static int levelFileMarker;

    /**
     * Cell types for layer 2, one signed byte per cell, read through cellValue.
     */
    public static byte[] mapCells;

    /**
     * Raw entity block of the current level. It is kept after loading so restoreSnapshot can
     * rebuild every entity from it.
     */
    private static byte[] entityData;

    /**
     * While true, state 5 skips the whole camera update, including shake and clamping. Scrolling,
     * ticking and the level timer still run.
     */
    public static boolean cameraFrozen;

    /**
     * Top-left of the view in whole pixels. Sprites and viewBounds use 8.8 fixed point, so the
     * code shifts by 8 when it moves values between them.
     */
    public static int cameraX;
    public static int cameraY;

    /**
     * Follow velocity kept from the previous frame. When follow is off on an axis, the camera
     * decays this value by three quarters per frame instead of chasing the target.
     */
    private static int prevVelX;
    private static int prevVelY;

    /**
     * Where the follow camera aims, in pixels, and how fast it moves toward that point, in pixels
     * per frame.
     */
    private static int followTargetX;
    private static int followTargetY;
    private static int followVelX;
    private static int followVelY;

    /**
     * Limits for the follow target, in pixels. centerView sets them to 0 and to the map size minus
     * the view, and snapshots save and restore them.
     */
    public static int boundMaxX;

    public static int boundMaxY;

    public static int boundMinX;
    public static int boundMinY;

    /**
     * viewBounds is the visible area as left, top, right and bottom in 8.8 fixed point, recomputed
     * after every camera update. clipBounds is the same area grown by 123 pixels on each side.
     */
    static int[] viewBounds = new int[4];
    static int[] clipBounds = new int[4];

    /**
     * Sprite that currently holds the camera bounds. State 5 drops it once it reports inactive,
     * and removeItem drops it when it is removed while it is kind 35 in state 1.
     */
    static Sprite cameraZone;

    /**
     * 0 makes state 5 follow the player. 1 copies the script's panned position from camCurX and
     * camCurY. Any other value leaves the camera in place before clamping. Script group 2 sets it.
     */
    static int cameraMode;

    /**
     * Bit n requests sprite sheet n from /spr. parseEntities sets bits for the types it meets,
     * advanceLoad adds fixed bits before reading, and clearLevelData clears it.
     */
    private static long spawnMask;

    /**
     * All entities of the level, up to 300. parseEntities fills it in record order,
     * restoreSnapshot sorts it by id, and tick() compacts it while keeping order, so ids stay
     * ascending for findItemById.
     */
    private static Sprite[] entityPool;
    private static int entityCount;

    /**
     * Entities to update this frame. tick() rebuilds it with at most 100 entries.
     */
    public static Sprite[] actorPool;
    public static int actorCount;

    /**
     * Draw list that tick() rebuilds, ordered by layer and then by position through insertActive.
     * drawActive paints it in that order.
     */
    private static Sprite[] activeItems;
    private static int activeCount;

    /**
     * Monsters from the level's records, appended at characterCount. resetGame sets characterCount
     * back to 0.
     */
    public static Monster[] characters;
    public static int characterCount;

    /**
     * -1 means no game is in progress. Values 0 to 6 select the files /lv1 to /lv7, and 6 is the
     * final stage.
     */
    private static int currentLevel = -1;
    /**
     * How many level entries the level-select screen lists. advanceLevel raises it and caps it at
     * 7.
     */
    private static int unlockedLevels;
    /**
     * Saved with the settings and restored by loadSettings(true) at each level load.
     */
    private static int lifeCount   = 3;
    static int itemCount;
    static int difficultyLevel = 1;
    /**
     * Set once the final stage has been completed. It adds the third difficulty entry and lets the
     * difficulty setting cycle up to 2.
     */
    private static boolean hardModeUnlocked;

    /**
     * Rows of the main, level, settings, mini-game or difficulty menu, set by changeScreen for the
     * screen being entered.
     */
    private static short[] menuCodes;

    /**
     * menuIndex is the row under the cursor in the current menu. savedMenuIndex is where the main
     * menu cursor returns on entry. confirmIndex is 0 or 1 in two-row prompts, and 1 takes the
     * branch that cancels the question or turns music off.
     */
    private static int menuIndex;
    private static int savedMenuIndex = -1;
    private static int confirmIndex = 1;

    /**
     * Pause rows for the screen entered: levelPauseCodes for state 11 and puzzlePauseCodes for
     * state 18.
     */
    private static short[] pauseMenuCodes;
    static int bonusPoints;

    /**
     * Letterbox bars. letterboxHeight is the current bar height and letterboxTarget the height to
     * grow to. letterboxMode sets what paint does: 1 and 4 hold at the target, 2 and 5 shrink, 3
     * and 6 grow. Script group 4 sets all three.
     */
    private static int letterboxHeight;
    private static int letterboxMode;
    private static int letterboxTarget;

    static int musicId  = 0;

    /**
     * While positive, paint draws black instead of the level and counts it down. advanceLoad and
     * restoreSnapshot set it to 2, so the first frames after a load stay black.
     */
    static int delayFrames;

    /**
     * Text ids of the soft-key labels, -1 for none. A left label of 1019 is drawn as a sprite
     * instead of text. showNotify and the puzzle's pause key both check for 1019.
     */
    private static int rightSoftKeyId  = -1;
    private static int leftSoftKeyId = -1;
    /**
     * Screen shake. shakeStep counts up from 0 to shakeDuration while shaking is set, and
     * stopShake clears all three.
     */
    private static int shakeStep;
    private static int shakeDuration;

    private static boolean shaking;

    private static int shakeOriginX;
    private static int shakeOriginY;

    /**
     * frameElapsedMs is the time from the previous frame's start to this frame's start, measured
     * before sleeping. frameDeltaMs includes the sleep and feeds the level and puzzle timers.
     */
    public static long frameElapsedMs;
    private static long frameDeltaMs;

    /**
     * Bit groups checked by paint: 0xf0 shows the caption band, 0xf00000 the vertical gauge,
     * 0xf0000 the health bar, 0x80000 the item digits and 0xf00 the meter. The default 983055 is
     * 0xF000F, which of these turns on only the health bar and the digits. Script groups 16 and 17
     * switch between 0 and this default.
     */
    static int hudFlags = 983055;

    private static int ticks = 0;
    private static int entityIndex;

    /**
     * Checkpoint data written by saveSnapshot. savedState holds the camera, shake, HUD and Hero
     * statics, and savedSprites holds one record per entity with an id. snapshotIdCount is the
     * number of removed ids copied into snapshotIds.
     */
    private static int[] savedState;
    private static int[][] savedSprites;
    private static int savedSpriteCount;
    private static int snapshotIdCount;

    private static short[] snapshotIds = new short[300];
    /**
     * Level the snapshot belongs to. restoreSnapshot applies the snapshot only when this equals
     * currentLevel.
     */
    private static int snapshotLevel = -1;

    /**
     * Ids of entities removed since the level started, appended by removeItem up to 300. They are
     * saved with each snapshot, so removed entities stay removed after a retry.
     */
    private static int removedCount;
    private static short[] removedIds = new short[300];

    /**
     * Stored as the first two bytes of the settings record. skipHintShown decides whether menu id
     * 1027 is drawn as a scrolling label.
     */
    private static boolean skipHintShown;
    private static boolean firstRun;

    private static Display display;

    /**
     * Start of the previous frame in ms. It is 0 until the first frame, so the first frame does
     * not sleep.
     */
    private static long lastFrameTime;

    private static final Random random = new Random(System.currentTimeMillis());

    /**
     * Sines of 0, 9, 18 and so on up to 90 degrees, scaled so that sin 90 is 256. sinDegrees and
     * the >> 8 shifts throughout treat results as 8-bit fractions.
     */
    private static int[] sineTable = {0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256};

    /**
     * Indexed by floorLog2 of a key's flag. keyTimes holds the last press time of each key and
     * keyDurations the gap between its last two presses.
     */
    private static long[] keyTimes = new long[22];
    static long[] keyDurations   = new long[22];
    /**
     * Release pipeline. A release that arrives before run() has seen the key held waits in
     * pendingReleases, moves to dueReleases on the next frame, and clears the key from heldKeys
     * the frame after. Even a very short tap is therefore seen as pressed for one frame.
     */
    private static int pendingReleases;
    private static int dueReleases;
    /**
     * heldKeys is the set of keys currently down. pressedKeys and releasedKeys are this frame's
     * edges, computed at the top of run().
     */
    public static int heldKeys = 0;
    private static int prevHeldKeys = 0;
    public static int pressedKeys = 0;
    static int releasedKeys = 0;
    /**
     * Keys in blockMaskValue are ignored by keyPressed and keyReleased while blockFrames is
     * positive. run() decrements blockFrames on every frame that is not suspended.
     */
    private static int blockFrames;
    private static int blockMaskValue;

    /**
     * Last scroll position and tile per slot. updateScroll reads only slot 1, and -1 entries make
     * it repaint the whole view.
     */
    private static int[] lastScrollX = new int[2];
    private static int[] lastScrollY  = new int[2];
    private static int[] lastScrollCol  = new int[2];
    private static int[] lastScrollRow  = new int[2];
    /**
     * Area that drawClipped may draw into. Until resetSlot runs, the width and height are 0, so
     * redrawScreen draws nothing.
     */
    private static int viewClipX;
    private static int viewClipY;
    private static int viewClipWidth;
    private static int viewClipHeight;
    /**
     * Back buffer of 12 by 13 tiles of 16 pixels. Tiles are stored at their map position modulo
     * the buffer size, so the buffer wraps as the camera moves.
     */
    private static Image backImage;
    private static Graphics bufferGraphics;
    /**
     * Set by removeItem so that the next tick() compacts entityPool.
     */
    private static boolean removalsPending;

    /**
     * Logo sheet and sprite from /cm, used by the start-up screens and released when screen 27 or
     * screen 2 is reached.
     */
    private static SpriteSheet logoSheet;
    private static Sprite logoSprite;

    /**
     * loadStep counts the boot frames of state 100. tick() sets refreshAll when refreshCounter
     * reaches 6, and restoreSnapshot presets 6 so that the next tick refreshes every entity.
     */
    private static int loadStep = 0;
    private static int refreshCounter  = 6;
    public static boolean refreshAll   = false;
    /**
     * Focus sums for the follow camera. tick() clears them each frame, and state 5 reads them
     * before it calls tick(), so the camera sees the sums left from the previous frame.
     */
    static int focusSumX;
    static int focusSumY;
    static int focusCount;

    // Tables built during class setup but never used.
    static {
        int[] unusedOffsets = {77, 67, 115, 77, 138, 106, 140, 145, 114, 174, 77, 185, 33, 175, 10, 146, 8, 104, 33, 75};
        short[] unusedMenuA = {1037, 1022, 1059, 1027, 1086, 1023, 1024, 1038, 1025, 1026};
        short[] unusedMenuB = {1037, 1022, 1059, 1027, 1023, 1024, 1038, 1025, 1026};
        new Random();
        byte[][] unusedPattern = {{1, 1, 1}, {0, 1, 1}, {0, 1, 0}, {0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {1, 1, 0}};
    }
    /**
     * Ellipsis cycled by progress % 3 on the loading screens.
     */
    private static String[] loadingTexts = {".", "..", "..."};
    /**
     * Script bytecode for the level: one leading byte, then length-prefixed task entries as read
     * by startTask.
     */
    private static byte[] scriptData;
    private static boolean taskActive;

    /**
     * taskSkippable lets key 32768 fast-forward the running task. taskStep is the task index found
     * by startTask.
     */
    private static boolean taskSkippable;
    private static int taskStep;

    /**
     * taskPos is where the current task's bytes start, scriptPos the next opcode and scriptEnd the
     * exclusive end. instrCount counts executed opcodes, and scriptWait holds the ticks left in an
     * opcode 42 wait.
     */
    private static int taskPos;
    private static int scriptEnd;
    private static int scriptPos;
    private static int instrCount;
    private static int scriptWait;

    /**
     * Scripted camera pan in 8.8 fixed point. runScriptStep moves camCur toward camTarget over
     * camSteps ticks, and cameraMode 1 copies camCur into the camera.
     */
    private static int camCurX, camCurY, camTargetX, camTargetY, camSteps;

    /**
     * Up to 40 script-controlled sprites addressed by operand index. animBases holds the 32
     * animation offsets used by opcode 27.
     */
    static Sprite[] taskSprites;
    private static int[] animBases;
    /**
     * Ticks since the portrait dialog started. drawPortrait fades the text palette from it.
     */
    private static int dialogTimer;
    /**
     * Paged text state for drawTextPage. pageStart and pageEnd bound the shown substring, and
     * textStep reaches textStepLimit when the text is done. pageState is -1 while text is
     * revealing, 0 when a page is full, and 1 to turn the page. The puzzle resets pathMax along
     * with them.
     */
    static int pageStart;
    static int pageEnd;
    static int textStep;
    static int pathMax = 0;

    private static int textStepLimit = 50;
    static int pageState = -1;
    private static int buttonY = 220 - buttonOffset * 220 / 320;
    /**
     * highlightAlpha swings between 20 and 55 through stepHighlightAlpha, and highlightRising is
     * the current direction. redrawPending asks the menu drawers to repaint the panel behind the
     * rows as well.
     */
    private static int highlightAlpha = 20;
    private static boolean highlightRising;
    private static boolean redrawPending = true;

    /**
     * Marquee state for drawLabel. labelScroll restarts whenever the label text changes.
     */
    private static int labelWidth;
    private static int labelScroll;
    private static String lastLabel;
    /**
     * Shares the UI sheet. Its attributes[6] is the caption text id used in paint.
     */
    static Sprite hudSprite;
    /**
     * Values last drawn on the HUD. -1 forces the next draw.
     */
    static int drawnItemCount = -1;
    private static int lastBarWidth = -1;

    /**
     * x of the animated menu cursor drawn by drawMenuCursor. Every changeScreen resets it to 25,
     * screen 2 sets it to 60 and screen 12 sets it to 10.
     */
    private static int menuX = 25;

    /**
     * boxHalfWidth grows the failure box in state 8, and closingBarHeight grows the closing bars
     * in state 7.
     */
    private static int boxHalfWidth;
    private static int closingBarHeight = 0;
    /**
     * Results data. levelSeconds and lastScore are computed on entering state 15. retryCount
     * counts retries since the level started, levelTimeMs counts play time, resultTicks reveals
     * the rows, and newRecord marks a better score.
     */
    private static int levelSeconds;
    private static int retryCount;
    private static int lastScore;
    private static long levelTimeMs;
    private static int resultTicks;
    private static boolean newRecord;
    /**
     * Blink counter for the text shown after a checkpoint. saveSnapshot sets it to 0 and paint
     * stops it at 16.
     */
    private static int blinkTimer = -1;

    /**
     * Typed-digit history. keyReleased stores key code minus 48 for each release, and '#' ends an
     * entry. updateOverlays turns the digits before the '#' into keyBuffer and toggles the
     * inputFlags bit whose pattern matches.
     */
    private static String keyBuffer = "";

    private static int[] keyDigits = new int[32];
    private static boolean hashPressed = false;
    public static int inputFlags;

    private static int historyIndex;
    private static String[] keyPatterns = {"0", "1", "2", "3", "37", "79", "78", "46", "38"};

    /**
     * Mini-game state. puzzleRound 10 to 17 selects the board size, puzzleTimeMs counts play time
     * against a 50 s limit, subState is the current phase, and puzzleFromMenu marks a run started
     * from the menu rather than by a script.
     */
    private static int puzzleRound;
    private static int bonusTime;
    private static boolean puzzleFromMenu;
    private static long puzzleTimeMs;
    private static boolean boardSolved;
    private static int subState;
    private static int framesSinceBanner;
    private static Sprite boardSprite;
    private static Sprite cursorSprite;
    private static Sprite confirmSprite;
    private static Sprite cancelSprite;
    private static int bannerId;
    /**
     * Board cells, row-major. Each byte is a mask of open sides: 1 bottom, 2 left, 4 top and 8
     * right, as stepWalker and buildBoard use them. visited marks the cells reached by the last
     * walkTo.
     */
    private static byte[] boardData;
    private static boolean[] visited;
    private static int boardRow;
    private static int boardCol;
    private static int prevBoardRow;
    private static int prevBoardCol;
    /**
     * Up to 5 bubbles, each packed as column << 24 | sway << 16 | height percent << 8 | size. A
     * value of 0 marks a free slot.
     */
    private static int[] bubbles;
    private static int pathLength;
    /**
     * Solution path directions, using the same side bits as boardData. pathDirs[0] = 1 makes the
     * first cell open at the top, because each cell opens toward the previous move turned half a
     * turn. The 1 appended at the end makes the last cell open at the bottom.
     */
    private static byte[] pathDirs;
    private static int boardWidth   = 6;
    private static int boardHeight  = 4;
    /**
     * maxPath caps the search depth. boardOriginX and boardOriginY are the pixel origin of the
     * 19-pixel cell grid.
     */
    private static int maxPath    = 20;
    private static int boardOriginX = 30;
    private static int boardOriginY = 30;
    /**
     * Walker that traces the pipe: its column, its row and the side by which it enters the current
     * cell.
     */
    private static int walkerCol;
    private static int walkerRow;
    private static int walkerDir;
    /**
     * Flags for the solved-board animation in paint. confirming is set once the first animation
     * has finished, and selecting is set when the walker must take its next step.
     */
    private static boolean selecting;
    private static int hintDir;
    private static boolean confirming = false;
    /**
     * Wave animation. angle is the wave phase, waterTop is the y of the water surface, and flooded
     * is set once the surface passes the top of the screen.
     */
    private static int waveShift;
    private static int angle = 0;
    private static int waveTime = 0;
    private static int waterTop;

    private static boolean flooded;
    /**
     * Bubble spawn timer in ms. bubbleDelay is the random gap, and lastBubbleTime is the time of
     * the last spawn as an int cast of currentTimeMillis.
     */
    private static int bubbleDelay;
    private static int lastBubbleTime;

    /**
     * Credits and about text. creditLines holds the wrapped lines, creditScroll the vertical
     * offset in state 97, and creditFirst the first line shown on the about page.
     */
    private static String levelText;
    private static int creditScroll = 0;

    private static String[] creditLines = null;
    private static int creditFirst = 0;

    /**
     * listTop is the y of the first row on the high-score screen. levelScores holds one best score
     * per level, 7 entries.
     */
    private static int listTop;
    private static int[] levelScores;

    private static int questionId = -1;

    /**
     * Buffer for the single settings record. Its layout is fixed by saveSettings and loadSettings.
     */
    private static byte[] settingsRecord = new byte[36];

    /**
     * Chosen on the sound prompt and toggled in settings. playTrack does nothing while it is
     * false.
     */
    private static boolean musicOn = false;

    private static Player player;

    /**
     * MIDI data per track, read from /sound. playTrack builds a Player from the bytes of one
     * entry.
     */
    private static byte[][] musicTracks;

    /**
     * menuMusicPending makes the next entry to state 6 play track 0. currentTrack is the index the
     * player holds, or -1 for none. pendingTrackId is the track hideNotify stopped, to be started
     * again later.
     */
    private static boolean menuMusicPending;
    private static int currentTrack = -1;
    private static int pendingTrackId = -1;

    private static int frameLimit = 10;

    /**
     * Set by script group 41 and cleared by resetGame.
     */
    public static int endFlag;

    /**
     * Pixels kept empty at the top and bottom of the credit scroll.
     */
    private static int scrollMargin = 20;

    /**
     * Switches to full screen, makes this canvas the current Displayable and queues the first
     * run(). Every later frame is queued at the end of run().
     */
    GameCanvas() {
        setFullScreenMode(true);

        display = Display.getDisplay(GloftMUM3.instance);
        display.setCurrent(this);
        display.callSerially(this);
    }

    // Stops the playing track when the canvas is hidden, remembering it for later.
    protected final void hideNotify() {
        // suspended stops a second hide from being handled twice. Keys are cleared so that nothing
        // stays held across the hide.
        if(suspended)
            return;
        clearKeys();
        suspended = true;
        // A track that is loaded but not playing is not stored, so it will not be resumed later.
        if(currentTrack >= 0)
            if(player != null && player.getState() == Player.STARTED) {
                pendingTrackId = currentTrack;
                stopMusic();
            }
    }

    /**
     * Acts only after a hideNotify. It clears keys, forces a full repaint, and decides per screen
     * whether to resume the stopped music or to open a pause screen.
     */
    protected final void showNotify() {
        if(!suspended)
            return;
        clearKeys();
        needsRedraw = true;
        redrawPending = true;
        // Music restarts here unless the screen is, or came from, a pause list (11 or 18), or is
        // play (5) or the puzzle (9). The switch below handles those last two.
        if(lastState != 11 && lastState != 18 && gameState != 5 && gameState != 9 && gameState != 11 && gameState != 18)
            playPendingTrack();
        switch(gameState) {
        case 2:
        case 14:
            // Two-row prompts go back to their second row.
            confirmIndex = 1;
            break;

        case 5:
            // With leftSoftKeyId at 1019, screen 5 moves to 11 instead of carrying on; otherwise
            // its paused track starts again.
            if(leftSoftKeyId == 1019)
                changeScreen(11);
            else
                playPendingTrack();
            break;

        case 9:
            if(leftSoftKeyId == 1019)
                changeScreen(18);
            else
                playPendingTrack();
            // Brings phase 3 back to phase 2 with confirming cleared, but only at puzzleRound 10 or
            // above.
            if(subState == 3 && puzzleRound >= 10) {
                confirming = false;
                subState = 2;
            }
            break;

        default:
            break;
        }
        suspended = false;
    }


    public final void run() {
        // One frame: sleep to fill the frame period, read the key edges, advance the screen in
        // gameState, request a repaint and queue the next frame. When exitRequested is set, the
        // MIDlet is destroyed instead and no further frame is queued.
        if (!exitRequested) {
            frameCounter++;
            // keep the frame period near 83 ms
            if (lastFrameTime != 0L) {
                frameElapsedMs = System.currentTimeMillis() - lastFrameTime;
                // Sleeps only when more than 2 ms of the 83 ms period remain. For example, a 50 ms
                // frame is followed by a 33 ms sleep.
                if (83L - frameElapsedMs > 2L) {
                    try {
                        Thread.sleep(Math.max(1L, 83L - frameElapsedMs));
                    } catch (Exception e) {
                    }
                }
            }
            long now = System.currentTimeMillis();
            // frameDeltaMs spans the previous frame plus this sleep, so timers built on it follow
            // wall-clock time.
            frameDeltaMs = now - lastFrameTime;
            lastFrameTime = now;

            try {
                if (!suspended) {
                    // derive newly pressed and released keys for this frame
                    heldKeys &= ~dueReleases;
                    dueReleases = pendingReleases;
                    pendingReleases = 0;
                    // pressedKeys holds bits that are held now but were not held last frame.
                    // releasedKeys holds the reverse. prevHeldKeys must be overwritten only after
                    // both are computed, or every edge would read as zero.
                    pressedKeys = ~prevHeldKeys & heldKeys;
                    releasedKeys = prevHeldKeys & ~heldKeys;
                    prevHeldKeys = heldKeys;
                    // Decremented every frame with no lower limit. Blocking applies only while the
                    // value stays above 0.
                    blockFrames--;

                    switch (gameState) {
                        case 0: {
                            // Logo start-up runs one step of loading /cm per frame. Step 0 reads
                            // the logo sheet, 1 the font, 3 the UI sheet, and 4 the base string
                            // bank before closing the file. Step 6 sets up cache 2 and step 7
                            // allocates levelScores, and other steps only wait. The int read
                            // before each sheet is discarded.
                            switch (loadProgress) {
                                case 0:
                                    openResource("/cm");
                                    logoSheet = new SpriteSheet();
                                    dataStream.readInt();
                                    logoSheet.load(dataStream);
                                    logoSheet.buildImages(0, 0, -1, -1);
                                    logoSheet.releasePixels();

                                    logoSprite = new Sprite();
                                    logoSprite.sheet = logoSheet;
                                    // Positions are fixed point with 8 fraction bits. 22528 is 88
                                    // << 8, which is pixel 88. On the next line the shift applies
                                    // to the whole difference, because subtraction binds tighter
                                    // than <<, giving (110 - Sprite.bgOffsetY) * 256.
                                    logoSprite.posX = 22528;
                                    logoSprite.posY = 110 - Sprite.bgOffsetY << 8;
                                    logoSprite.setFrame(1);
                                    logoSprite.layer = 60;
                                    // The main menu cursor starts on row 0.
                                    savedMenuIndex = 0;
                                    break;
                                case 1:
                                    dataStream.readInt();
                                    font = new SpriteSheet();
                                    font.load(dataStream);
                                    font.setCacheBase(2);
                                    break;
                                case 3:
                                    dataStream.readInt();
                                    uiSprite = new Sprite();
                                    hoverSprite = new Sprite();
                                    hudSprite = new Sprite();
                                    uiSprite.sheet = new SpriteSheet();
                                    uiSprite.sheet.load(dataStream);
                                    uiSprite.sheet.setCacheBase(2);
                                    // The hover and HUD sprites share the UI sheet, so it is
                                    // loaded only once.
                                    hoverSprite.sheet = uiSprite.sheet;
                                    hudSprite.sheet = uiSprite.sheet;
                                    hudSprite.attributes = null;
                                    break;
                                case 4:
                                    bankBase = readByteArrays(dataStream);
                                    closeResource();
                                    break;
                                case 6:
                                    SpriteSheet.initCache(2, 40);
                                    break;
                                case 7:
                                    levelScores = new int[7];
                                    break;
                                default:
                                    break;
                            }

                            // loadProgress++ > 50 needs at least 52 frames here, and needsRedraw
                            // must also be false. paint clears it once the logo animation reaches
                            // its last frame. Only then are the tracks loaded and state 26
                            // entered.
                            if (loadProgress++ > 50 && !needsRedraw) {
                                loadSounds();
                                changeScreen(26);
                            }
                            break;
                        }
                        case 1:
                            advanceLoad();
                            break;
                        case 2:
                            // Two-row sound prompt. Up and down toggle confirmIndex between 0 and
                            // 1.
                            if (justPressed(KEY_UP)) {
                                playTrack(3);
                                if (--confirmIndex < 0) {
                                    confirmIndex = 1;
                                }
                                needsRedraw = true;
                            } else if (justPressed(KEY_DOWN)) {
                                playTrack(3);
                                if (++confirmIndex > 1) {
                                    confirmIndex = 0;
                                }
                                needsRedraw = true;
                            } else if (justPressed(49184)) {
                                // musicOn is set before any track is requested, so with music off
                                // playTrack ignores both requests. With music on, track 0 replaces
                                // track 9, because playTrack lets a lower index interrupt a higher
                                // one.
                                if (confirmIndex == 1) {
                                    musicOn = false;
                                } else {
                                    musicOn = true;
                                }
                                // Loads /sp, whose sequence 0 state 3 draws as the title
                                // background.
                                loadSpriteSheet();
                                playTrack(9);
                                changeScreen(3);
                                playTrack(0);
                            }
                            break;
                        case 3:
                            // -1 has every bit set, so any newly pressed key leaves the title.
                            if (justPressed(-1)) {
                                changeScreen(99);
                            }
                            break;
                        case 4:
                            // State 4 passes straight to the main menu.
                            changeScreen(6);
                            break;
                        case 5: {
                            // The script step runs before the camera, so a pan it starts or a
                            // cameraMode it sets takes effect in this frame's camera update.
                            if (taskActive) {
                                runScriptStep();
                            }
                            if (!cameraFrozen) {
                                // screen shake
                                if (shaking) {
                                    // The shake offset is a sine wave whose amplitude decays
                                    // linearly to zero at shakeStep == shakeDuration. The >> 8 treats
                                    // the sine value as 8-bit fixed point. For example, with
                                    // shakeDuration 4, shakeStep 1 and a wave of 256, the offset is 7 * 3 *
                                    // 256 >> 8 = 21, then 21 / 4 = 5 pixels. shakeDuration must be
                                    // nonzero while shaking.
                                    int wave = sinDegrees(90 * shakeStep);
                                    cameraY = (7 * (shakeDuration - shakeStep) * wave >> 8) / shakeDuration + cameraY
                                            + randomInRange(0, 0);
                                    if (++shakeStep > shakeDuration) {
                                        stopShake();
                                    }
                                }
                                // A camera zone that reports inactive gives its bounds back and
                                // stops owning the camera.
                                if (cameraZone != null && !cameraZone.isActive()) {
                                    cameraZone.releaseCameraBounds();
                                    cameraZone.state = 0;
                                    cameraZone = null;
                                }
                                switch (cameraMode) {
                                    case 0: {
                                        // follow the player
                                        if (isFinalStage()) {
                                            // carStats[8] selects the horizontal lead on the
                                            // final stage. Values 7 to 9 place the camera 135 px
                                            // left of the player. The values 0, 1 and 15 use 44
                                            // px, and everything else uses 88 px.
                                            if (Sprite.player.carStats[8] != 15 && Sprite.player.carStats[8] != 1
                                                    && Sprite.player.carStats[8] != 0) {
                                                if (Sprite.player.carStats[8] >= 7 && Sprite.player.carStats[8] <= 9) {
                                                    followTargetX = (Sprite.player.posX >> 8) - 135;
                                                } else {
                                                    followTargetX = (Sprite.player.posX >> 8) - 88;
                                                }
                                            } else {
                                                followTargetX = (Sprite.player.posX >> 8) - 44;
                                            }
                                        } else {
                                            if (focusCount == 0) {
                                                // With no focus points, focusSumX is the midpoint of
                                                // player.posX and bounds[2]. Otherwise focusSumX and
                                                // focusSumY hold sums that are divided here by
                                                // focusCount. The division overwrites the statics in
                                                // place.
                                                focusSumX = (Sprite.player.posX + Sprite.player.bounds[2]) / 2;
                                                focusSumY = Sprite.player.bounds[3];
                                            } else {
                                                focusSumX /= focusCount;
                                                focusSumY /= focusCount;
                                            }
                                            if ((Sprite.player.flags & 1) == 0) {
                                                // The horizontal target blends 65% of the player
                                                // midpoint with 35% of the focus point, converts to
                                                // pixels, then subtracts a facing-dependent lead.
                                                // For example, a midpoint of 25600 (pixel 100) with
                                                // focusSumX equal to it gives 100 - 68 = 32 with flag
                                                // bit 0 clear.
                                                followTargetX = ((Sprite.player.posX + Sprite.player.bounds[2]) / 2 * 65 / 100
                                                        + focusSumX * 35 / 100 >> 8) - 68;
                                            } else {
                                                followTargetX = ((Sprite.player.posX + Sprite.player.bounds[2]) / 2 * 65 / 100
                                                        + focusSumX * 35 / 100 >> 8) - 107;
                                            }
                                            if (Sprite.player.isLinked()) {
                                                if ((Sprite.player.owner.flags & 1) == 0) {
                                                    followTargetX = (Sprite.player.posX >> 8) - 35;
                                                } else {
                                                    followTargetX = (Sprite.player.posX >> 8) - 140;
                                                }
                                            }
                                        }
                                        if (isFinalStage()) {
                                            if (Sprite.player.carStats[8] >= 3 && Sprite.player.carStats[8] <= 5) {
                                                followTargetY = (Sprite.player.posY >> 8) - 139;
                                            } else if (Sprite.player.carStats[8] >= 11 && Sprite.player.carStats[8] <= 13) {
                                                followTargetY = (Sprite.player.posY >> 8) - 45;
                                            } else {
                                                followTargetY = (Sprite.player.posY >> 8) - 90;
                                            }
                                        } else if (Sprite.player.state == 16) {
                                            followTargetY = (Sprite.player.posY >> 8) - 90;
                                        } else {
                                            // The vertical target uses the same 65/35 blend of
                                            // bounds[3] and focusSumY, raised by 108 px.
                                            followTargetY = (Sprite.player.bounds[3] * 65 / 100 + focusSumY * 35 / 100 >> 8) - 108;
                                        }
                                        // The targets are clamped to the camera bounds before the
                                        // distance is measured, so the camera never aims outside
                                        // them.
                                        followTargetX = clampInt(followTargetX, boundMinX, boundMaxX);
                                        followTargetY = clampInt(followTargetY, boundMinY, boundMaxY);
                                        int dx = followTargetX - cameraX;
                                        int dy = followTargetY - cameraY;
                                        // signedCurve turns each distance into a speed cap with
                                        // the distance's sign: 40 px gives 16, 20 gives 12, 10
                                        // gives 5 and 3 gives 1.
                                        int curveX = signedCurve(dx);
                                        int curveY = signedCurve(dy);
                                        if (isFinalStage()) {
                                            // On the final stage the camera speed comes from the
                                            // player's carStats[14] and [15], scaled by 100/65536. Each
                                            // axis moves |vel| + 4 px per frame and snaps to the
                                            // target once within that step, so it never
                                            // overshoots.
                                            followVelX = Sprite.player.carStats[14] * 100 >> 8 >> 8;
                                            followVelY = Sprite.player.carStats[15] * 100 >> 8 >> 8;
                                            if (Math.abs(cameraX - followTargetX) > Math.abs(followVelX) + 4) {
                                                if (cameraX < followTargetX) {
                                                    cameraX += Math.abs(followVelX) + 4;
                                                } else {
                                                    cameraX -= Math.abs(followVelX) + 4;
                                                }
                                            } else {
                                                cameraX = followTargetX;
                                            }
                                            if (Math.abs(cameraY - followTargetY) > Math.abs(followVelY) + 4) {
                                                if (cameraY < followTargetY) {
                                                    cameraY += Math.abs(followVelY) + 4;
                                                    break;
                                                }
                                                cameraY -= Math.abs(followVelY) + 4;
                                                break;
                                            }
                                            cameraY = followTargetY;
                                            break;
                                        }
                                        // The camera accelerates by 3 px per frame toward the
                                        // target, capped by the shaped distance from signedCurve.
                                        // For states 19 and 4 it takes the capped value at once,
                                        // with no ramp.
                                        if (Sprite.player.state != 19 && Sprite.player.state != 4) {
                                            followVelX += curveX > 0 ? 3 : -3;
                                            followVelX = clampInt(followVelX, -Math.abs(curveX), Math.abs(curveX));
                                            followVelY += curveY > 0 ? 3 : -3;
                                            followVelY = clampInt(followVelY, -Math.abs(curveY), Math.abs(curveY));
                                        } else {
                                            followVelX = curveX;
                                            followVelY = curveY;
                                        }
                                        // The minor axis speed is scaled by the ratio of the
                                        // distances so the camera moves along the straight line to
                                        // the target. For example, with dx = 40 and dy = 10, followVelY
                                        // becomes followVelY * 10 / 40. When both distances are 0,
                                        // neither velocity is scaled.
                                        if (Math.abs(dx) > Math.abs(dy)) {
                                            followVelY = followVelY * Math.abs(dy) / Math.abs(dx);
                                        } else if (dy != 0) {
                                            followVelX = followVelX * Math.abs(dx) / Math.abs(dy);
                                        }
                                        boolean followX;
                                        Hero hero = Sprite.player;
                                        // Horizontal follow stays on while the player stands in an
                                        // ordinary pose. It is also forced on for a scroll lock, a
                                        // non-null companion, linking, the final stage, a lock, or
                                        // when the player is within 16 px (4096 fixed) of any view
                                        // edge.
                                        if (Hero.isStandingAction(hero.attributes[25])
                                                && Hero.isStandingAction(hero.state)
                                                && hero.animIndex != 7 && hero.animIndex != 1
                                                && !(hero.animIndex == 50 || hero.animIndex == 53
                                                        || (hero.animIndex >= 189 && hero.animIndex <= 202)
                                                        || (hero.animIndex >= 130 && hero.animIndex <= 157))
                                                && !hero.isAirborne() && hero.animIndex != 53
                                                && hero.animIndex != 90) {
                                            followX = true;
                                        } else {
                                            followX = isFlagSet(0) || hero.companion != null || hero.isLinked()
                                                    || isFinalStage() || Hero.isLocked()
                                                    || !Sprite.inRange(hero.posX, hero.posY, viewBounds[0] + 4096,
                                                            viewBounds[2] - 4096, viewBounds[1] + 4096,
                                                            viewBounds[3] - 4096);
                                        }
                                        // ease off horizontally while the player stays well inside the view
                                        if (!followX && focusCount == 0) {
                                            followVelX = prevVelX = prevVelX * 3 / 4;
                                        } else {
                                            prevVelX = followVelX;
                                        }
                                        // Vertical follow is on when the player is grounded,
                                        // unless state 9 is running with no companion. It is forced
                                        // on for the final stage, a lock, or being near a view
                                        // edge. Otherwise it uses the same 3/4 decay as the
                                        // horizontal axis.
                                        boolean followY = !hero.isAirborne() && (hero.state != 9 || hero.companion != null)
                                                || isFinalStage() || Hero.isLocked()
                                                || !Sprite.inRange(hero.posX, hero.posY, viewBounds[0] + 4096,
                                                        viewBounds[2] - 4096, viewBounds[1] + 4096, viewBounds[3] - 4096);
                                        if (!followY) {
                                            followVelY = prevVelY = prevVelY * 3 / 4;
                                        } else {
                                            prevVelY = followVelY;
                                        }
                                        // The camera moves only when both clamped targets are
                                        // non-negative. On a map smaller than the view the bounds
                                        // are negative, so the targets can be too.
                                        if (followTargetX >= 0 && followTargetY >= 0) {
                                            cameraX += followVelX;
                                            cameraY += followVelY;
                                        }
                                        break;
                                    }
                                    case 1:
                                        // Script pan: the camera takes camCurX and camCurY,
                                        // converted from 8.8 fixed point to pixels.
                                        cameraX = camCurX >> 8;
                                        cameraY = camCurY >> 8;
                                        break;
                                    default:
                                        break;
                                }
                                // The map is mapCols by mapRows tiles of 16 px. The view is
                                // 176 by 181 px, so the largest camera origin is the map size
                                // minus the view.
                                cameraX = clampInt(cameraX, 0, (mapCols << 4) - 176);
                                cameraY = clampInt(cameraY, 0, (mapRows << 4) - 181);
                                viewBounds[0] = cameraX << 8;
                                viewBounds[1] = cameraY << 8;
                                viewBounds[2] = cameraX + 176 << 8;
                                viewBounds[3] = cameraY + 181 << 8;
                                // clipBounds extends 123 px beyond the view on every side, in the
                                // same 8.8 units as viewBounds.
                                clipBounds[0] = cameraX - 123 << 8;
                                clipBounds[1] = cameraY - 123 << 8;
                                clipBounds[2] = cameraX + 176 + 123 << 8;
                                clipBounds[3] = cameraY + 181 + 123 << 8;
                            }
                            // The scroll update, tick and level timer run even while cameraFrozen skips
                            // the camera update. levelTimeMs therefore counts every frame in this
                            // state.
                            updateScroll(cameraX, cameraY, 1, 0, 16, 16, 12, 13);
                            tick();
                            levelTimeMs += frameDeltaMs;
                            break;
                        }
                        case 6:
                            if (justPressed(49184)) {
                                playTrack(9);
                                // The current row is remembered, so returning to the main menu
                                // puts the cursor back on it.
                                savedMenuIndex = menuIndex;
                                // Menu entries are matched by their text id, not their position,
                                // so the menu order can change without changing these branches.
                                // Selections that end in break keep menuIndex. The others
                                // reset it to 0.
                                if (menuCodes[menuIndex] == 1022) {
                                    if (!isGameInProgress()) {
                                        changeScreen(21);
                                        break;
                                    }
                                    changeScreen(14);
                                    questionId = 1071;
                                    break;
                                }
                                if (menuCodes[menuIndex] == 1025) {
                                    changeScreen(13);
                                } else if (menuCodes[menuIndex] == 1026) {
                                    changeScreen(14);
                                    questionId = 1067;
                                    break;
                                } else if (menuCodes[menuIndex] == 1037) {
                                    changeScreen(12);
                                } else if (menuCodes[menuIndex] == 1023) {
                                    changeScreen(16);
                                } else if (menuCodes[menuIndex] == 1024) {
                                    changeScreen(22);
                                } else if (menuCodes[menuIndex] == 1059) {
                                    puzzleFromMenu = true;
                                    setScreen(9);
                                    puzzleRound = 10;
                                } else if (menuCodes[menuIndex] == 1038) {
                                    changeScreen(20);
                                }
                                menuIndex = 0;
                            } else if (justPressed(KEY_UP)) {
                                playTrack(3);
                                // Menu movement wraps at both ends of menuCodes. An empty menuCodes
                                // would leave the selection at -1 when moving up.
                                if (--menuIndex < 0) {
                                    menuIndex = menuCodes.length - 1;
                                }
                            } else if (justPressed(KEY_DOWN)) {
                                playTrack(3);
                                if (++menuIndex > menuCodes.length - 1) {
                                    menuIndex = 0;
                                }
                            } else {
                                break;
                            }
                            needsRedraw = true;
                            break;
                        case 7:
                            tick();
                            // The result screen moves on after a confirm press, or once closingBarHeight
                            // exceeds 105.
                            if (justPressed(49184) || closingBarHeight > 105) {
                                clearLevelData(false);
                                loadSpriteSheet();
                                changeScreen(15);
                            }
                            break;
                        case 8:
                            // Retry prompt. Confirm counts a retry and restores the last snapshot,
                            // and the back key returns to the main menu.
                            setSoftKeys(1014, 1015);
                            if (justPressed(49184)) {
                                retryCount++;
                                restoreSnapshot();
                                changeScreen(5);
                                // When a snapshot exists on the final stage, music is stopped and
                                // playTrack(-1) starts nothing. Otherwise track 9 is requested.
                                if (savedSprites != null && isFinalStage()) {
                                    stopMusic();
                                    playTrack(-1);
                                } else {
                                    playTrack(9);
                                }
                                clearKeys();
                            } else if (justPressed(KEY_BACK)) {
                                playTrack(9);
                                changeScreen(6);
                            }
                            break;
                        case 9:
                            // Key 32768 pauses the puzzle only while the left soft key shows 1019.
                            // That label is set when play starts in phase 1 and when play resumes
                            // from the pause list.
                            if (leftSoftKeyId == 1019 && justPressed(32768)) {
                                changeScreen(18);
                            } else if (puzzleRound >= 10) {
                                switch (subState) {
                                    case 0:
                                        // In the briefing, the first press sets pageState. Later
                                        // presses alternate bannerId. Pressing while it shows 2005
                                        // starts play with a cleared time budget.
                                        if (justPressed(16416)) {
                                            if (pageState == 0) {
                                                pageState = 1;
                                            } else {
                                                if (bannerId == 2005) {
                                                    setSubState(1);
                                                    setSoftKeys(1019, -1);
                                                    puzzleTimeMs = 0L;
                                                    bannerId = -1;
                                                } else {
                                                    bannerId = 2005;
                                                }
                                                resetTextPage();
                                            }
                                        }
                                        break;
                                    case 1:
                                        // Counts play frames since the last random banner.
                                        framesSinceBanner++;
                                        // puzzleTimeMs totals real milliseconds of play, not frames.
                                        // After 50 s the round ends without a solved board.
                                        puzzleTimeMs += frameDeltaMs;
                                        if (puzzleTimeMs >= 50000L) {
                                            setSubState(2);
                                            setSoftKeys(-1, -1);
                                            boardSolved = false;
                                            // Time is up. The board is marked unsolved, and phase
                                            // 3's flood is prepared with a random wave phase, the
                                            // water surface at y 220 and five empty bubble slots.
                                            angle = randomInRange(0, 180);
                                            waterTop = 220;
                                            flooded = false;
                                            bubbleDelay = 0;
                                            lastBubbleTime = (int) System.currentTimeMillis();
                                            bubbles = new int[5];
                                            stopMusic();
                                            playTrack(-1);
                                        } else if (justPressed(KEY_RIGHT)) {
                                            if (boardCol < boardWidth - 1) {
                                                prevBoardCol = boardCol;
                                                boardCol++;
                                            }
                                        } else if (justPressed(KEY_LEFT)) {
                                            if (boardCol > 0) {
                                                prevBoardCol = boardCol;
                                                boardCol--;
                                            }
                                        } else if (justPressed(KEY_UP)) {
                                            if (boardRow > 0) {
                                                prevBoardRow = boardRow;
                                                boardRow--;
                                            }
                                        } else if (justPressed(KEY_DOWN)) {
                                            if (boardRow < boardHeight - 1) {
                                                prevBoardRow = boardRow;
                                                boardRow++;
                                            }
                                        } else if (justPressed(16416)) {
                                            playTrack(3);
                                            // Turns the cell under the cursor a quarter turn, then
                                            // recomputes the traced paths from scratch: visited is
                                            // cleared and both ends are walked again, so paint
                                            // highlights the cells connected to each end.
                                            boardData[boardRow * boardWidth + boardCol] = rotateBits(boardData[boardRow * boardWidth + boardCol], 1);
                                            clearVisited();
                                            // A random banner can appear on a press only when more
                                            // than 15 frames of play have passed since the last one.
                                            // The odds are about even on each press.
                                            if (randomInRange(0, 100) < 50 && framesSinceBanner > 15) {
                                                framesSinceBanner = 0;
                                                dialogMode = 2;
                                                bannerId = 2006 + randomInRange(0, 4);
                                                pathMax = 0;
                                                pageState = -1;
                                            }
                                            // Solved when a walker that enters the bottom-right
                                            // cell through its bottom side leaves the top-left
                                            // cell through its top side.
                                            if (walkTo(boardWidth - 1, boardHeight - 1, 1, 0, 0, 4)) {
                                                boardSolved = true;
                                                stopMusic();
                                                playTrack(-1);
                                                setSubState(2);
                                                setSoftKeys(-1, -1);
                                            }
                                            // The top-left end is walked as well, only to mark the
                                            // cells connected to that end.
                                            walkTo(0, 0, 4, boardWidth - 1, boardHeight - 1, 1);
                                        }
                                        break;
                                    case 2:
                                        // Phase 2 lasts one frame. It switches to phase 3, clears
                                        // visited, and resets the walker, its hint and the
                                        // animation flags that paint's phase 3 uses. Visited is
                                        // cleared again after the walk, so the animation starts
                                        // with no cells marked.
                                        setSubState(3);
                                        for (int row = 0; row < boardHeight; row++) {
                                            for (int col = 0; col < boardWidth; col++) {
                                                visited[row * boardWidth + col] = false;
                                            }
                                        }
                                        clearVisited();
                                        setWalker(boardWidth - 1, boardHeight - 1, 1);
                                        hintDir = checkCell(walkerCol, walkerRow, walkerDir);
                                        selecting = false;
                                        confirming = false;
                                        walkTo(boardWidth - 1, boardHeight - 1, 1, 0, 0, 4);
                                        clearVisited();
                                        setSoftKeys(-1, -1);
                                        break;
                                    case 4:
                                        // A menu run goes to a result phase: 7 after a solved
                                        // round before the last one, where key 32768 builds the
                                        // next round's board; 6 after a failure; and 8 with the
                                        // bonus time after the last round. A scripted run waits
                                        // for key presses to finish the text and then enters phase
                                        // 5.
                                        if (puzzleFromMenu) {
                                            if (boardSolved) {
                                                puzzleRound++;
                                                if (puzzleRound > 17) {
                                                    // After the last boss round the bonus is whole
                                                    // seconds: the time used plus 15 s for each round
                                                    // past 11. For example, puzzleTimeMs 20000 at round 18
                                                    // gives (20000 + 105000) / 1000 = 125.
                                                    bonusTime = (int) ((puzzleTimeMs + 15000 * (puzzleRound - 11)) / 1000L);
                                                    setSubState(8);
                                                    setSoftKeys(1037, -1);
                                                    break;
                                                }
                                                setSubState(7);
                                            } else {
                                                setSubState(6);
                                            }
                                            setSoftKeys(1037, 1013);
                                        } else if (justPressed(16416)) {
                                            if (pageState == 0) {
                                                pageState = 1;
                                            } else {
                                                setSubState(5);
                                                setSoftKeys(-1, -1);
                                                resetTextPage();
                                            }
                                        }
                                        break;
                                    case 5:
                                        // Phase 5 returns to the level when the board was solved,
                                        // and otherwise fails the level into the retry prompt. In
                                        // both cases the board and its sprites are released.
                                        if (boardSolved) {
                                            changeScreen(5);
                                        } else {
                                            failLevel();
                                        }
                                        stopMusic();
                                        clearBoard();
                                        clearPieces();
                                        puzzleFromMenu = false;
                                        break;
                                    case 6:
                                        // Key 32768 starts over from round 10 with a fresh time
                                        // budget, and the back key leaves to the main menu.
                                        if (justPressed(32768)) {
                                            stopMusic();
                                            puzzleRound = 10;
                                            clearBoard();
                                            setSoftKeys(-1, -1);
                                            buildBoard();
                                            setSubState(1);
                                            setSoftKeys(1019, -1);
                                            bannerId = -1;
                                            puzzleTimeMs = 0L;
                                        } else if (justPressed(KEY_BACK)) {
                                            stopMusic();
                                            clearPieces();
                                            changeScreen(6);
                                            puzzleFromMenu = false;
                                        }
                                        break;
                                    case 7:
                                        if (justPressed(32768)) {
                                            stopMusic();
                                            // Each retry after a solved round takes 15 s off the
                                            // time used, never going below 0.
                                            puzzleTimeMs -= 15000L;
                                            if (puzzleTimeMs < 0L) {
                                                puzzleTimeMs = 0L;
                                            }
                                            clearBoard();
                                            setSoftKeys(-1, -1);
                                            buildBoard();
                                            setSubState(1);
                                            setSoftKeys(1019, -1);
                                            bannerId = -1;
                                        } else if (justPressed(KEY_BACK)) {
                                            stopMusic();
                                            clearPieces();
                                            changeScreen(6);
                                            puzzleFromMenu = false;
                                        }
                                        break;
                                    case 8:
                                        if (justPressed(32768)) {
                                            stopMusic();
                                            clearPieces();
                                            changeScreen(6);
                                            puzzleFromMenu = false;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 11:
                        case 18:
                            // Pause lists 11 (level) and 18 (puzzle) share this code. They differ
                            // only in their table and in the screen they resume.
                            if (justPressed(49184)) {
                                playTrack(9);
                                // 1018 resumes. 1014, 1015 and 1026 open a yes/no question whose
                                // text questionId picks; state 14 then acts on the same row of
                                // pauseMenuCodes, since these branches keep menuIndex. 1023 opens
                                // settings and 1024 opens help.
                                if (pauseMenuCodes[menuIndex] == 1018) {
                                    if (gameState == 11) {
                                        changeScreen(5);
                                    } else {
                                        changeScreen(9);
                                        setSoftKeys(1019, -1);
                                    }
                                } else if (pauseMenuCodes[menuIndex] == 1014) {
                                    changeScreen(14);
                                    questionId = 1080;
                                    break;
                                } else if (pauseMenuCodes[menuIndex] == 1015) {
                                    changeScreen(14);
                                    questionId = 1068;
                                    break;
                                } else if (pauseMenuCodes[menuIndex] == 1026) {
                                    changeScreen(14);
                                    questionId = 1067;
                                    break;
                                } else if (pauseMenuCodes[menuIndex] == 1023) {
                                    changeScreen(16);
                                    break;
                                } else if (pauseMenuCodes[menuIndex] == 1024) {
                                    changeScreen(22);
                                }
                                menuIndex = 0;
                                needsRedraw = true;
                            } else if (justPressed(KEY_UP)) {
                                playTrack(3);
                                if (--menuIndex < 0) {
                                    menuIndex = pauseMenuCodes.length - 1;
                                }
                                needsRedraw = true;
                            } else if (justPressed(KEY_DOWN)) {
                                playTrack(3);
                                if (++menuIndex > pauseMenuCodes.length - 1) {
                                    menuIndex = 0;
                                }
                                needsRedraw = true;
                            } else if (justPressed(KEY_BACK)) {
                                playTrack(9);
                                menuIndex = 0;
                                if (gameState == 11) {
                                    changeScreen(5);
                                } else {
                                    changeScreen(9);
                                    setSoftKeys(1019, -1);
                                }
                            }
                            break;
                        case 12:
                            if (justPressed(49184)) {
                                playTrack(9);
                                // The row index is the level number, because level select lists
                                // levels in order from 0.
                                currentLevel = menuIndex;
                                setScreen(5);
                                menuIndex = 0;
                                needsRedraw = true;
                            } else if (justPressed(KEY_UP)) {
                                playTrack(3);
                                if (--menuIndex < 0) {
                                    // With unlockedLevels 0 the wrap would give -1, so the second check
                                    // holds the selection at 0. Down with unlockedLevels 0 also lands
                                    // on 0.
                                    menuIndex = unlockedLevels - 1;
                                }
                                if (menuIndex < 0) {
                                    menuIndex = 0;
                                }
                                needsRedraw = true;
                                redrawPending = true;
                            } else if (justPressed(KEY_DOWN)) {
                                playTrack(3);
                                if (++menuIndex > unlockedLevels - 1) {
                                    menuIndex = 0;
                                }
                                needsRedraw = true;
                                redrawPending = true;
                            } else if (justPressed(KEY_BACK)) {
                                playTrack(9);
                                menuIndex = 0;
                                changeScreen(6);
                                needsRedraw = true;
                            }
                            break;
                        case 13:
                            // Key 32768 shows the next 20 lines and wraps to the first page after
                            // the end.
                            if (justPressed(KEY_BACK)) {
                                changeScreen(6);
                                creditLines = null;
                                creditScroll = 0;
                            } else if (justPressed(32768)) {
                                creditFirst += 20;
                                if (creditFirst > creditLines.length) {
                                    creditFirst = 0;
                                }
                                needsRedraw = true;
                            }
                            break;
                        case 14:
                            // Yes/no question. Row 1 returns to lastState, and row 0 carries out
                            // the action chosen on the menu row that opened the question.
                            if (justPressed(KEY_UP)) {
                                playTrack(3);
                                if (--confirmIndex < 0) {
                                    confirmIndex = 1;
                                }
                                needsRedraw = true;
                            } else if (justPressed(KEY_DOWN)) {
                                playTrack(3);
                                if (++confirmIndex > 1) {
                                    confirmIndex = 0;
                                }
                                needsRedraw = true;
                            } else if (justPressed(49184)) {
                                clearKeys();
                                playTrack(9);
                                if (confirmIndex == 1) {
                                    changeScreen(lastState);
                                } else if (lastState == 6) {
                                    // Confirming from the main menu with id 1026 sets
                                    // exitRequested, so the next run() destroys the MIDlet. With
                                    // id 1022 it starts a new game at the difficulty screen and
                                    // wipes the saved progress.
                                    if (menuCodes[menuIndex] == 1026) {
                                        exitRequested = true;
                                    } else if (menuCodes[menuIndex] == 1022) {
                                        changeScreen(21);
                                        // While no game is in progress, the main menu drops its
                                        // first entry 1037 and every row moves up by one, so the
                                        // saved cursor moves up with them.
                                        if (isGameInProgress() && savedMenuIndex > 0) {
                                            savedMenuIndex--;
                                        }
                                        // currentLevel -1 marks that no game is in progress.
                                        currentLevel = -1;
                                        lifeCount = 3;
                                        itemCount = 0;
                                        unlockedLevels = 0;
                                        difficultyLevel = 1;
                                        for (int idx = 0; idx < levelScores.length; idx++) {
                                            levelScores[idx] = 0;
                                        }
                                        effectsOn = true;
                                        saveSettings();
                                    }
                                } else if (lastState == 11 || lastState == 18) {
                                    if (pauseMenuCodes[menuIndex] == 1026) {
                                        exitRequested = true;
                                    } else if (pauseMenuCodes[menuIndex] == 1015) {
                                        if (lastState == 18) {
                                            puzzleFromMenu = false;
                                        }
                                        // Quit to menu. State 99 unloads the level over a few
                                        // frames; it starts at 10 so that its steps at 30, 50 and
                                        // 100 are hit exactly.
                                        nextState = 6;
                                        loadProgress = 10;
                                        changeScreen(99);
                                    } else if (pauseMenuCodes[menuIndex] == 1014) {
                                        // Restart. The snapshot is cleared first, so
                                        // restoreSnapshot rebuilds the level from its start.
                                        clearSnapshot();
                                        retryCount++;
                                        levelTimeMs = 0L;
                                        restoreSnapshot();
                                        changeScreen(5);
                                    }
                                } else if (lastState == 16) {
                                    // Reached from settings id 1077. Confirming erases progress as
                                    // for a new game, also relocks hard mode, and shows screen 19.
                                    changeScreen(19);
                                    if (isGameInProgress() && savedMenuIndex > 0) {
                                        savedMenuIndex--;
                                    }
                                    currentLevel = -1;
                                    lifeCount = 3;
                                    itemCount = 0;
                                    unlockedLevels = 0;
                                    difficultyLevel = 1;
                                    hardModeUnlocked = false;
                                    for (int idx = 0; idx < levelScores.length; idx++) {
                                        levelScores[idx] = 0;
                                    }
                                    effectsOn = true;
                                    saveSettings();
                                }
                            } else if (justPressed(KEY_BACK)) {
                                playTrack(9);
                                changeScreen(lastState);
                            }
                            break;
                        case 15:
                            // Rows are revealed during the first 19 frames, and a confirm press
                            // jumps to the end of the reveal.
                            if (++resultTicks < 20) {
                                if (justPressed(49184)) {
                                    playTrack(9);
                                    resultTicks = 20;
                                    break;
                                }
                            } else {
                                if (justPressed(49184)) {
                                    playTrack(9);
                                    // After the final stage (level 6) the credits run. The first
                                    // time, it also unlocks hard mode, sets difficulty 2 and
                                    // saves, and the credits then lead to screen 23 instead of the
                                    // menu.
                                    if (currentLevel == 6) {
                                        if (!hardModeUnlocked) {
                                            nextState = 23;
                                            changeScreen(97);
                                            hardModeUnlocked = true;
                                            difficultyLevel = 2;
                                            saveSettings();
                                        } else {
                                            nextState = 6;
                                        }
                                        changeScreen(97);
                                    } else {
                                        // Any other level advances to the next one through the
                                        // loading screen.
                                        nextLevel();
                                    }
                                    retryCount = 0;
                                    levelSeconds = 0;
                                    levelTimeMs = 0L;
                                    break;
                                }
                                // Back is refused after the final stage, so that result can only
                                // be left by confirming.
                                if (justPressed(KEY_BACK) && currentLevel != 6) {
                                    playTrack(9);
                                    changeScreen(6);
                                    retryCount = 0;
                                    break;
                                }
                            }
                            // Repaints at ticks 5, 10, 15 and 20, the ticks at which paint reveals
                            // a new row.
                            if (resultTicks % 5 == 0 && resultTicks <= 20) {
                                needsRedraw = true;
                            }
                            if (resultTicks >= 20) {
                                if (currentLevel == 6) {
                                    setSoftKeys(1037, -1);
                                    break;
                                }
                                setSoftKeys(1037, 1013);
                            }
                            break;
                        case 16:
                            // Settings return to whichever pause list opened them, or else to the
                            // main menu, and the record is written on the way out.
                            if (justPressed(KEY_BACK)) {
                                if (lastState == 11) {
                                    changeScreen(11);
                                } else if (lastState == 18) {
                                    changeScreen(18);
                                } else {
                                    changeScreen(6);
                                }
                                saveSettings();
                            } else if (justPressed(49184)) {
                                // Settings rows act by id: 1055 toggles music, 1056 toggles
                                // effects, 1065 cycles the difficulty and 1077 asks whether to
                                // erase progress.
                                if (menuCodes[menuIndex] == 1055) {
                                    musicOn = !musicOn;
                                    if (musicOn) {
                                        playTrack(3);
                                    } else {
                                        stopMusic();
                                    }
                                } else if (menuCodes[menuIndex] == 1056) {
                                    effectsOn = !effectsOn;
                                } else if (menuCodes[menuIndex] == 1065) {
                                    difficultyLevel++;
                                    // Difficulty cycles 0, 1, or 0, 1, 2 once hard mode is
                                    // unlocked. For example, 2 becomes 3, which exceeds 2 and
                                    // wraps to 0.
                                    if (difficultyLevel > (hardModeUnlocked ? 2 : 1)) {
                                        difficultyLevel = 0;
                                    }
                                } else if (menuCodes[menuIndex] == 1077) {
                                    changeScreen(14);
                                    questionId = 1078;
                                }
                                needsRedraw = true;
                                // Turning music on already plays track 3, so track 9 is requested
                                // only for the other rows.
                                if (menuCodes[menuIndex] != 1055) {
                                    playTrack(9);
                                }
                            } else if (justPressed(KEY_UP)) {
                                playTrack(3);
                                if (--menuIndex < 0) {
                                    menuIndex = menuCodes.length - 1;
                                }
                                needsRedraw = true;
                            } else if (justPressed(KEY_DOWN)) {
                                playTrack(3);
                                if (++menuIndex > menuCodes.length - 1) {
                                    menuIndex = 0;
                                }
                                needsRedraw = true;
                            }
                            break;
                        case 17:
                            if (justPressed(KEY_BACK)) {
                                playTrack(9);
                                changeScreen(6);
                            } else if (justPressed(49184)) {
                                playTrack(9);
                                // Starts the puzzle from the menu at round 10, the same as main
                                // menu id 1059.
                                puzzleFromMenu = true;
                                setScreen(9);
                                puzzleRound = 10;
                            }
                            break;
                        case 19:
                            if (justPressed(KEY_BACK)) {
                                changeScreen(16);
                            }
                            break;
                        case 20:
                            if (justPressed(KEY_BACK)) {
                                changeScreen(6);
                            }
                            break;
                        // Difficulty selection. The row index becomes difficultyLevel, and a new
                        // game starts at level 0.
                        case 21:
                            if (justPressed(KEY_UP)) {
                                playTrack(3);
                                if (--menuIndex < 0) {
                                    menuIndex = menuCodes.length - 1;
                                }
                                needsRedraw = true;
                            } else if (justPressed(KEY_DOWN)) {
                                playTrack(3);
                                if (++menuIndex > menuCodes.length - 1) {
                                    menuIndex = 0;
                                }
                                needsRedraw = true;
                            } else if (justPressed(KEY_BACK)) {
                                playTrack(9);
                                changeScreen(6);
                            } else if (justPressed(49184)) {
                                playTrack(9);
                                currentLevel = 0;
                                difficultyLevel = menuIndex;
                                setScreen(5);
                                menuIndex = 0;
                                needsRedraw = true;
                            }
                            break;
                        case 22:
                            if (justPressed(KEY_LEFT)) {
                                menuIndex--;
                                if (menuIndex < 0) {
                                    // This screen pages left and right through helpPageCount pages
                                    // and wraps at both ends.
                                    menuIndex = helpPageCount - 1;
                                }
                                needsRedraw = true;
                            } else if (justPressed(KEY_RIGHT)) {
                                menuIndex++;
                                if (menuIndex > helpPageCount - 1) {
                                    menuIndex = 0;
                                }
                                needsRedraw = true;
                            } else if (justPressed(KEY_BACK)) {
                                // Help returns to whichever screen opened it, the main menu or a
                                // pause list.
                                changeScreen(lastState);
                            }
                            break;
                        case 23:
                            if (justPressed(49184)) {
                                playTrack(9);
                                changeScreen(6);
                            }
                            break;
                        case 26:
                            // Holds the logo for 27 frames, then loads the panel sheet and shows
                            // screen 27 for 14 frames before the sound prompt.
                            if (loadProgress++ > 25) {
                                loadSpriteSheet();
                                changeScreen(27);
                                logoSheet = null;
                                logoSprite = null;
                                loadProgress = 0;
                            }
                            break;
                        case 27:
                            if (loadProgress++ > 12) {
                                changeScreen(2);
                                logoSheet = null;
                                logoSprite = null;
                                loadProgress = 0;
                            }
                            break;
                        case 97:
                            // The credits can be left only after scrollCredits has cleared
                            // needsRedraw, which happens once the last line has scrolled off.
                            if (!needsRedraw && justPressed(49184)) {
                                creditLines = null;
                                changeScreen(nextState);
                            }
                            break;
                        case 99:
                            // Unload screen in steps of 10. At 30 the level and puzzle data are
                            // released, at 50 the panel sheet is reloaded, and at 100 the main
                            // menu opens. Entering with a value that is not a multiple of 10 would
                            // miss those exact checks.
                            loadProgress += 10;
                            if (loadProgress == 30) {
                                clearLevelData(true);
                                clearPieces();
                            } else if (loadProgress == 50) {
                                loadSpriteSheet();
                            } else if (loadProgress >= 100) {
                                changeScreen(6);
                            }
                            break;
                        case 100:
                            // Boot. Step 3 allocates the sheet table, 4 the update and draw lists,
                            // 5 the monster table, and 6 hands over to state 0; other steps only
                            // wait.
                            if (loadStep != 1 && loadStep != 2) {
                                if (loadStep == 3) {
                                    spriteSheets = new SpriteSheet[64];
                                } else if (loadStep == 4) {
                                    actorPool = new Sprite[100];
                                    activeItems = new Sprite[50];
                                } else if (loadStep == 5) {
                                    characters = new Monster[30];
                                } else if (loadStep == 6) {
                                    gameState = 0;
                                }
                            }
                            loadStep++;
                            break;
                        default:
                            break;
                    }
                    // Confirm closes a mode-2 dialog on any screen, after that screen has handled
                    // the same press.
                    if (dialogMode == 2 && justPressed(49184)) {
                        dialogMode = -1;
                    }
                }

                // repaint() only queues a paint. System.gc runs every 50 frames, with a short
                // extra sleep.
                repaint();
                if (frameCounter % 50 == 0) {
                    System.gc();
                    Thread.sleep(5L);
                }
                Thread.sleep(5L);
            } catch (Exception e) {
            }

            // recover after a long stall
            if (frameDeltaMs > 2000L) {
                // Running the hide and show handlers back to back clears keys, restarts the
                // current track and forces a full repaint. In play or in the puzzle with left
                // label 1019, it also opens the pause list.
                hideNotify();
                showNotify();
            }
            // The next frame is queued only after this one finishes, so frames never overlap.
            display.callSerially(this);
        } else {
            GloftMUM3.instance.destroyApp(false);
        }
    }

    /**
     * Draws the screen named by gameState into the kept Graphics, then the soft-key labels, the
     * overlays, and a black strip below row 220. Many screens redraw only what changed, guided by
     * needsRedraw.
     */
    public final void paint(Graphics paintGraphics) {
        if (exitRequested) {
            return;
        }
        if (painting) {
            return;
        }
        painting = true;
        if (screenGraphics == null) {
            screenGraphics = paintGraphics;
        }
        // All drawing assumes a 176 by 220 screen, and each paint starts with the full clip.
        screenGraphics.setClip(0, 0, 176, 220);
        screens:
        switch (gameState) {
            case 0:
                screenGraphics.setColor(0xffffff);
                screenGraphics.fillRect(0, 0, 176, 220);
                // The logo advances one frame per paint. Reaching its last frame clears
                // needsRedraw, which state 0 waits for, and rewinds the animation.
                if (logoSprite != null) {
                    logoSprite.paint(screenGraphics);
                    logoSprite.advanceFrame();
                    if (logoSprite.isLastFrame()) {
                        needsRedraw = false;
                        logoSprite.setFrame(0);
                    }
                }
                break;

            case 1: {
                int percent;
                // The percentage is loadProgress clamped to 0..100.
                if ((percent = loadProgress) > 100) {
                    percent = 100;
                } else if (percent < 0) {
                    percent = 0;
                }
                screenGraphics.setClip(0, 0, 176, 220);
                // The first paint after entering clears the whole screen. Later paints repaint
                // only the band from y 179, where the text and the bar change.
                if (needsRedraw) {
                    fillBand(0x000000, 0, 0, 176, 220);
                } else {
                    fillBand(0x000000, 0, 179, 176, 41);
                }
                // Level loading shows the level's title once (text 1046 + currentLevel) and a bar
                // 172 * percent / 100 px wide, for example 86 px at 50 %.
                if (nextState == 5 && percent > 2 && percent < 100) {
                    if (needsRedraw) {
                        font.drawWrappedText(
                                screenGraphics, getString(1045 + currentLevel + 1), 88, 90, 156, 3
                        );
                        needsRedraw = false;
                    }
                    font.drawWrappedText(
                            screenGraphics, (new StringBuffer()).append(getString(1029)).append(loadingTexts[percent % 3]).toString(),
                            5, 178, 172, 20
                    );
                    screenGraphics.setColor(16737792);
                    screenGraphics.fillRect(2, 191, (172 * percent) / 100, 5);
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.drawRect(1, 190, 172, 6);
                } else if (nextState == 9) {
                    screenGraphics.setColor(0xffffff);
                    fillBand(1613039, 0, 163, 176, 1);
                    fillBand(1613039, 0, 168, 176, 1);
                    fillBand(0xffff00, 0, 165, (percent * 176) / 3, 2);
                    font.drawText(screenGraphics, getString(1029), 88, 157, 3);
                }
                break;
            }

            case 2:
                drawSoundPrompt();
                break;

            case 3:
                screenGraphics.setClip(0, 0, 176, 220);
                backgroundSprite.drawFrame(screenGraphics, 0, 0, 88, 110, 0, 0, 0);
                // The prompt blinks, visible for 5 frames out of every 10.
                if (frameCounter % 10 < 5) {
                    font.drawText(screenGraphics, getString(1021), 88, buttonY, 17);
                }
                break;

            case 5:
            case 7:
            case 8:
                // Black frames are shown while delayFrames counts down after a load or a restore.
                if (delayFrames > 0) {
                    fillBand(0, 0, 0, 176, 220);
                    --delayFrames;
                    break;
                }
                // In state 8 with lastState 9 the world and HUD are skipped and only the closing
                // overlay below is drawn.
                if (gameState != 8 || lastState != 9) {
                    // The level view is the back buffer copy followed by the sorted draw list,
                    // both clipped to the 181-pixel play area.
                    redrawScreen();
                    screenGraphics.setClip(0, 0, 176, 181);
                    drawActive();
                    // blinkTimer runs from 0, where saveSnapshot sets it, up to 16. Text 1020
                    // shows on frames where blinkTimer % 8 < 4, so it blinks twice.
                    if (blinkTimer >= 0) {
                        ++blinkTimer;
                        if (blinkTimer % 8 < 4) {
                            // The font's palette set is swapped for this text and restored
                            // afterwards, so other text keeps its style.
                            int prev = font.paletteSet;
                            font.paletteSet = 3;
                            font.drawWrappedText(
                                    screenGraphics, getString(1020), 170, 18, 176,
                                    24
                            );
                            font.paletteSet = prev;
                        }
                        if (blinkTimer >= 16) {
                            blinkTimer = -1;
                        }
                    }
                    Hero hero = Sprite.player;
                    // The player sprite is painted after the draw list, on top of it. It is
                    // skipped only when effectsOn is false, clearPending is false and actionType
                    // is 0 or 7.
                    if (effectsOn || Hero.clearPending ||
                            Hero.actionType != 7 && Hero.actionType != 0) {
                        Hero.player.paint(screenGraphics);
                        // A gauge beside the player shows while actionMode is nonzero and flag
                        // 0x800000 is clear. verticalGauge picks a 7 by 28 gauge above the bounds,
                        // or otherwise a 28 by 7 gauge.
                        if ((Hero.player.flags & 0x800000) == 0 &&
                                Hero.actionMode != 0) {
                            if (Hero.verticalGauge) {
                                hero.drawGauge(
                                        screenGraphics,
                                        (Hero.player.bounds[0] >> 8) - cameraX,
                                        (Hero.player.bounds[1] >> 8) - cameraY - Sprite.bgOffsetY - 10,
                                        7, 28, true
                                );
                            } else {
                                hero.drawGauge(
                                        screenGraphics,
                                        (Hero.player.bounds[0] >> 8) - cameraX - 14,
                                        (Hero.player.bounds[3] >> 8) - cameraY - 30 - Sprite.bgOffsetY,
                                        28, 7, false
                                );
                            }
                        }
                    }
                    // Script dialogs. Modes 0 and 1 draw the portrait text while dialogTimer
                    // counts frames, and mode 1 ends itself after 11 frames. Mode 2 pages the text
                    // in the top-left box.
                    if (taskActive) {
                        if (dialogMode == 0) {
                            ++dialogTimer;
                            drawPortrait(dialogTextId, portraitKind);
                        } else if (dialogMode == 1) {
                            if (dialogTimer < 11) {
                                ++dialogTimer;
                                drawPortrait(dialogTextId, portraitKind);
                            } else {
                                dialogTimer = 0;
                                dialogMode = -1;
                            }
                        } else if (dialogMode == 2) {
                            drawTextPage(
                                    getString(dialogTextId), 5, 5, 117, 50
                            );
                        }
                    }
                    // Caption mode replaces the HUD with black bands and paged text, and shows UI
                    // animation 3, or 4 while a page is full, once the text is done or waiting.
                    // needsRedraw stays set and drawnItemCount is reset, so the HUD is drawn in
                    // full once the caption ends.
                    if ((hudFlags & 0xf0) != 0) {
                        screenGraphics.setClip(0, 0, 176, 220);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 176, 40);
                        screenGraphics.fillRect(0, 180, 176, 40);
                        drawTextPage(
                                getString(hudSprite.attributes[6]), (captionLeft * 176) / 240, 185,
                                176 - (captionRightInset * 176) / 240, (captionHeight * 220) / 320
                        );
                        if (textStep >= textStepLimit || pageState == 0) {
                            if (pageState == 0) {
                                uiSprite.setFrame(4);
                            } else {
                                uiSprite.setFrame(3);
                            }
                            uiSprite.sheet.drawFrame(
                                    screenGraphics, uiSprite.animIndex,
                                    uiSprite.frameIndex, 161, 220, 0, 0, 0
                            );
                            uiSprite.advanceFrame();
                        }
                        needsRedraw = true;
                        drawnItemCount = -1;
                    } else if ((hudFlags & 0xf00000) != 0) {
                        // The gauge maps attributes[35] from 0..200 onto 0..64 pixels growing up from y
                        // 106, e.g. 100 gives 32.
                        int fillHeight = (Sprite.player.attributes[35] << 6) / 200;
                        screenGraphics.setClip(163, 32, 11, 68);
                        screenGraphics.setColor(1613039);
                        screenGraphics.fillRect(165, 106 - fillHeight, 5, fillHeight);
                        uiSprite.sheet.drawSequence(screenGraphics, 0, 165, 34, 0);
                        screenGraphics.setClip(0, 0, 176, 220);
                        if (Sprite.player.attributes[35] > 200) {
                            hudFlags &= ~0xf00000;
                        }
                    } else {
                        // The health bar is Hud.sizes[3] wide at full health, and a negative width
                        // is drawn as 0. It is repainted when its width changes, when a full
                        // redraw is due, or whenever no task is running.
                        if ((hudFlags & 0xf0000) != 0) {
                            screenGraphics.setClip(0, 181, 176, 40);
                            int w = (Sprite.player.health * Hud.sizes[3]) /
                                    Hero.maxHealth;
                            if (w <= 0) {
                                w = 0;
                            }
                            if (!taskActive || needsRedraw || w != lastBarWidth) {
                                lastBarWidth = w;
                                screenGraphics.setColor(5777201);
                                screenGraphics.fillRoundRect(22, 215, Hud.sizes[3], 5, 3, 3);
                                screenGraphics.setColor(15745862);
                                screenGraphics.fillRoundRect(22, 215, w, 5, 3, 3);
                            }
                            // On a full redraw the HUD frame image is drawn: image 18 on the final
                            // stage and 11 elsewhere. Drawing it clears needsRedraw and forces the
                            // digits to be redrawn over it.
                            if (needsRedraw) {
                                if (isFinalStage()) {
                                    uiSprite.sheet.drawFrame(
                                            screenGraphics, 18, 0, 88, 219,
                                            0, 0, 0
                                    );
                                } else {
                                    uiSprite.sheet.drawFrame(
                                            screenGraphics, 11, 0, 88, 219,
                                            0, 0, 0
                                    );
                                }
                                needsRedraw = false;
                                drawnItemCount = -1;
                            }
                        }
                        // Score digits are redrawn only when itemCount differs from the last
                        // value drawn.
                        if ((hudFlags & 0x80000) != 0 &&
                                drawnItemCount != itemCount) {
                            drawnItemCount = itemCount;
                            screenGraphics.setClip(76, 185, 35, 20);
                            if (isFinalStage()) {
                                uiSprite.sheet.drawFrame(
                                        screenGraphics, 18, 0, 36, 219,
                                        0, 0, 0
                                );
                            } else {
                                uiSprite.sheet.drawFrame(
                                        screenGraphics, 11, 0, 36, 219,
                                        0, 0, 0
                                );
                            }
                            int y = 203;
                            int x = 76;
                            // Three digits: hundreds, tens, ones
                            int hundreds = itemCount / 100;
                            int tens = (itemCount - hundreds * 100) / 10;
                            int ones = itemCount % 10;
                            uiSprite.sheet.drawSequence(screenGraphics, hundreds + 3, x, y, 0);
                            int w = uiSprite.sheet.getGlyphAdvance(hundreds + 3);
                            uiSprite.sheet.drawSequence(screenGraphics, tens + 3, x + w, y, 0);
                            uiSprite.sheet.drawSequence(
                                    screenGraphics, ones + 3,
                                    x + w + uiSprite.sheet
                                            .getGlyphAdvance(tens + 3), y, 0
                            );
                        }
                        if ((hudFlags & 0xf00) != 0) {
                            screenGraphics.setClip(0, 0, 176, 181);
                            uiSprite.sheet.drawFrame(
                                    screenGraphics, 25, frameCounter %
                                            uiSprite.sheet.getAnimLength(25), 154, 58,
                                    0, 0, 0
                            );
                            // The meter marker moves down 103 px as meterLevel falls from 100 to
                            // 0: y 58 at 100, and 58 + 51 = 109 at 50.
                            uiSprite.sheet.drawFrame(
                                    screenGraphics, 26, frameCounter %
                                            uiSprite.sheet.getAnimLength(26),
                                    154, 58 + (103 * (100 - Hero.meterLevel)) / 100, 0, 0, 0
                            );
                        }
                    }
                    // Letterbox bars at top and bottom: hold, shrink or grow
                    switch (letterboxMode) {
                        case 1:
                        case 4:
                            screenGraphics.setColor(0);
                            screenGraphics.setClip(0, 0, 176, 221);
                            screenGraphics.fillRect(0, 0, 176, letterboxTarget);
                            screenGraphics.fillRect(0, 221 - letterboxTarget, 176, letterboxTarget);
                            break;
                        case 2:
                        case 5:
                            if (letterboxHeight > 0) {
                                letterboxHeight--;
                            } else {
                                letterboxMode = 0;
                            }
                            screenGraphics.setColor(0);
                            screenGraphics.setClip(0, 0, 176, 221);
                            screenGraphics.fillRect(0, 0, 176, letterboxHeight);
                            screenGraphics.fillRect(0, 221 - letterboxHeight, 176, letterboxHeight);
                            break;
                        case 3:
                        case 6:
                            if (letterboxHeight < letterboxTarget) {
                                letterboxHeight++;
                            } else {
                                letterboxMode = 1;
                            }
                            screenGraphics.setColor(0);
                            screenGraphics.setClip(0, 0, 176, 221);
                            screenGraphics.fillRect(0, 0, 176, letterboxHeight);
                            screenGraphics.fillRect(0, 221 - letterboxHeight, 176, letterboxHeight);
                            break;
                        default:
                            break;
                    }
                }
                // Failure overlay. After the screen is blackened, a box with the screen's 176:220
                // proportions grows by 25 px of half width per frame and reaches 88 on the fourth
                // frame, when text 1081 appears.
                if (gameState == 8) {
                    screenGraphics.setClip(0, 0, 176, 220);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 176, 220);
                    if ((boxHalfWidth += 25) > 88) {
                        boxHalfWidth = 88;
                    }
                    screenGraphics.setColor(0);
                    screenGraphics.setClip(0, 0, 176, 220);
                    screenGraphics.fillRect(88 - boxHalfWidth, 110 - boxHalfWidth * 220 / 176, boxHalfWidth << 1,
                            (boxHalfWidth << 1) * 220 / 176);
                    if (boxHalfWidth >= 88) {
                        font.drawWrappedText(screenGraphics, getString(1081), 88, 110, 176, 17);
                    }
                }
                // Level-clear overlay. Black bars close in by 4 px per frame from the top and
                // bottom, and run() leaves state 7 once closingBarHeight passes 105, after 27
                // frames, unless a confirm press comes first.
                if (gameState == 7) {
                    screenGraphics.setClip(0, 0, 176, 220);
                    closingBarHeight += 4;
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 176, closingBarHeight + 10);
                    screenGraphics.fillRect(0, 210 - closingBarHeight, 176, closingBarHeight + 10);
                }
                break;

            case 6:
                drawMainMenu();
                break;

            case 9:
                // Puzzle phases: 0 the briefing banner, 1 play with the cursor, 2 a frozen board,
                // 3 the result animation, 4 the closing banner, and 6 to 8 result messages for
                // menu runs.
                if (subState == 0) {
                    drawBoardFrame();
                    drawBoard();
                    drawVisited(false);
                    drawBanner();
                } else if (subState == 1) {
                    drawBoardFrame();
                    drawBoard();
                    drawVisited(false);
                    // The cell the cursor left is redrawn without the cursor before the cursor is
                    // drawn at the new cell.
                    if (prevBoardCol != boardCol || prevBoardRow != boardRow) {
                        refreshCell(prevBoardRow, prevBoardCol);
                        prevBoardCol = boardCol;
                        prevBoardRow = boardRow;
                    }
                    refreshCell(boardRow, boardCol);
                    drawItemAt(
                            screenGraphics, cursorSprite, 24, boardOriginX + boardCol * 19,
                            boardOriginY + boardRow * 19
                    );
                    cursorSprite.advanceFrame();
                } else if (subState == 2) {
                    drawBoardFrame();
                    drawBoard();
                    drawVisited(false);
                    needsRedraw = false;
                } else if (subState == 3) {
                    if (needsRedraw) {
                        drawBoardFrame();
                        drawBoard();
                        needsRedraw = false;
                    }
                    // Solved. The first animation plays to its end, then the walker steps along
                    // the path each time the cell animation finishes. When the walker can go no
                    // further, the closing animation plays and phase 4 follows.
                    if (boardSolved) {
                        if (!confirming) {
                            drawItemAt(
                                    screenGraphics, confirmSprite, 51, boardOriginX + 57,
                                    boardOriginY + 14
                            );
                            confirmSprite.advanceFrame();
                            if (!confirmSprite.isLastFrame()) {
                                // Leaving the switch still draws the soft keys and the overlays
                                // below.
                                break screens;
                            }
                            confirming = true;
                        }
                        boolean walkDone = false;
                        if (selecting) {
                            if (stepWalker()) {
                                hintDir = checkCell(walkerCol, walkerRow, walkerDir);
                                selecting = false;
                            } else {
                                walkDone = true;
                            }
                        }
                        if (!walkDone) {
                            drawItemAt(
                                    screenGraphics, boardSprite,
                                    maskIndex(boardData[walkerRow * boardWidth + walkerCol]) + hintDir,
                                    boardOriginX + walkerCol * 19, boardOriginY + walkerRow * 19
                            );
                            boardSprite.advanceFrame();
                            if (boardSprite.isLastFrame()) {
                                selecting = true;
                                boardSprite.setFrame(0);
                            }
                        } else {
                            drawItemAt(
                                    screenGraphics, cancelSprite, 53, boardOriginX + boardWidth * 19 - 57,
                                    boardOriginY + boardHeight * 19 - 62
                            );
                            cancelSprite.advanceFrame();
                            if (cancelSprite.isLastFrame()) {
                                setSubState(4);
                                confirming = false;
                            }
                        }
                    } else {
                        // Not solved. The water rises until it floods the screen, and then phase 4
                        // follows.
                        drawWaves();
                        if (flooded) {
                            setSubState(4);
                        }
                    }
                } else if (subState == 4) {
                    drawBoardFrame();
                    drawBoard();
                    // A scripted run shows banner 2011 for a solved board and 2012 otherwise.
                    if (!puzzleFromMenu) {
                        if (boardSolved) {
                            bannerId = 2011;
                        } else {
                            bannerId = 2012;
                        }
                        drawBanner();
                    }
                } else if (subState == 6) {
                    drawBoardFrame();
                    drawBoard();
                    drawMessage(getString(2014));
                } else if (subState == 7) {
                    drawBoardFrame();
                    drawBoard();
                    drawMessage(getString(2013));
                } else if (subState == 8) {
                    drawBoardFrame();
                    drawBoard();
                    // The bonus is shown as minutes and seconds with leading zeros, so 125 gives
                    // 02:05.
                    drawMessage(
                            (new StringBuffer()).append(getString(2015)).append("\n")
                                    .append(bonusTime / 60 < 10 ? "0" : "")
                                    .append(bonusTime / 60).append(":").append(bonusTime % 60 < 10 ? "0" : "")
                                    .append(bonusTime % 60).toString()
                    );
                }
                break;

            case 11:
            case 18:
                drawSimpleList();
                break;

            case 12:
                drawScrollList();
                break;

            case 13:
                drawAboutPage();
                break;

            case 14:
                drawQuestion();
                break;

            case 15:
                // The results screen is drawn only on requested repaints, which run() asks for
                // every 5 ticks up to 20.
                if (needsRedraw) {
                    backgroundSprite.drawFrame(screenGraphics, 2, 0, 88, 110, 0, 0, 0);
                    font.drawText(screenGraphics, getString(1017), 88, 13, 17);
                    // Rows are revealed one at a time as resultTicks passes 0, 5, 10, 15 and 20.
                    if (resultTicks >= 0) {
                        screenGraphics.setColor(-1);
                        screenGraphics.drawRect(0, 72, 175, 69);
                        // Each revealed row pairs a left-aligned label at x 3 with a right-aligned
                        // value at x 162.
                        drawMenuCursor(73, 165, 65, 2630944);
                        font.drawText(screenGraphics, getString(1040), 3, 76, 20);
                        font.drawText(
                                screenGraphics,
                                (new StringBuffer()).append("").append(levelSeconds / 60 < 10 ? "0" : "")
                                        .append(levelSeconds / 60).append(":")
                                        .append(levelSeconds % 60 < 10 ? "0" : "")
                                        .append(levelSeconds % 60).toString(),
                                162, 76, 24
                        );
                        if (resultTicks >= 5) {
                            font.drawText(screenGraphics, getString(1041), 3, 93, 20);
                            font.drawText(
                                    screenGraphics, formatThousands(Sprite.player.attributes[45]), 162,
                                    93, 24
                            );
                            if (resultTicks >= 10) {
                                font.drawText(screenGraphics, getString(1076), 3, 110, 20);
                                font.drawText(
                                        screenGraphics, formatThousands(Sprite.player.attributes[44]),
                                        162, 110, 24
                                );
                                if (resultTicks >= 15) {
                                    font.drawText(screenGraphics, getString(1082), 3, 127, 20);
                                    font.drawText(screenGraphics, formatThousands(retryCount), 162, 127, 24);
                                    if (resultTicks >= 20) {
                                        screenGraphics.setColor(-1);
                                        screenGraphics.drawRect(0, 162, 175, 19);
                                        drawMenuCursor(164, 167, 3, 1193046);
                                        font.drawText(screenGraphics, getString(1043), 3, 167, 20);
                                        font.drawText(screenGraphics, formatThousands(lastScore), 162, 167, 24);
                                    }
                                    if (newRecord && resultTicks % 10 < 5) {
                                        font.drawText(screenGraphics, getString(1044), 88, 190, 17);
                                    }
                                }
                            }
                        }
                    }
                }
                break;

            case 16:
                drawSettingsMenu();
                break;

            case 17:
                drawMenu();
                break;

            case 19:
                if (needsRedraw) {
                    drawPanel();
                    font.paletteSet = 0;
                    // Screen 19 shows text 1079 over the panel once. Only the back key leaves it.
                    font.drawText(screenGraphics, getString(1079), 88, 94, 33);
                }
                break;

            case 20:
                drawHighScores();
                break;

            case 21:
                drawDifficultyMenu();
                break;

            case 22:
                if (needsRedraw) {
                    // Help pages are drawn over the panel when opened from the main menu, and over
                    // black when opened from a pause list.
                    if (lastState == 6) {
                        drawPanel();
                    } else {
                        screenGraphics.setClip(0, 0, 176, 221);
                        fillBand(0x000000, 0, 0, 176, 221);
                    }
                    // The page text is id 1072 + page, with the page number and the page count
                    // below it.
                    font.drawWrappedText(screenGraphics, getString(1072 + menuIndex), 88, 100, 140, 3);
                    font.drawText(
                            screenGraphics,
                            (new StringBuffer()).append(menuIndex + 1).append("   ").append(helpPageCount)
                                    .toString(),
                            88, 198, 3
                    );
                    font.drawSequence(
                            screenGraphics,
                            47,
                            88 - (font.glyphMetrics[190] & 0xff) / 2,
                            SpriteSheet.lastTextY,
                            0
                    );
                    uiSprite.sheet.drawFrame(
                            screenGraphics, 19, frameCounter % uiSprite.sheet
                            .getAnimLength(19),
                            88, 198, 0, 0, 0
                    );
                }
                break;

            case 23:
                if (needsRedraw) {
                    screenGraphics.setClip(0, 0, 176, 220);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 176, 220);
                    // Screen 23 shows text 1069 in palette set 3 on black until confirmed.
                    font.paletteSet = 3;
                    font.drawWrappedText(screenGraphics, getString(1069), 88, 73, 176, 17);
                }
                break;

            case 26:
                screenGraphics.setClip(0, 0, 176, 221);
                fillBand(0xffffff, 0, 0, 176, 221);
                if (logoSprite != null) {
                    logoSprite.setFrame(2);
                    logoSprite.paint(screenGraphics);
                    logoSprite.advanceFrame();
                }
                break;

            case 27:
                if (needsRedraw) {
                    needsRedraw = false;
                    screenGraphics.setClip(0, 0, 176, 221);
                    fillBand(0xffffff, 0, 0, 176, 221);
                    // Screen 27 draws texts 1084 and 1085 on white in palette set 5 once, then
                    // puts palette set 0 back.
                    font.paletteSet = 5;
                    font.drawWrappedText(
                            screenGraphics,
                            (new StringBuffer()).append(getString(1084)).append("\n\n")
                                    .append(getString(1085)).toString(),
                            88, 110, 176, 3
                    );
                    font.paletteSet = 0;
                }
                break;

            case 97:
                scrollCredits();
                break;

            case 99:
                // The unload screen clears the labels and draws the same bar as level loading, 172
                // * loadProgress / 100 px wide.
                setSoftKeys(-1, -1);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 220);
                font.drawWrappedText(
                        screenGraphics, (new StringBuffer()).append(getString(1029)).append(loadingTexts[loadProgress % 3]).toString(), 5,
                        178, 172, 20
                );
                screenGraphics.setColor(16737792);
                screenGraphics.fillRect(2, 191, (172 * loadProgress) / 100, 5);
                screenGraphics.setColor(0xffffff);
                screenGraphics.drawRect(1, 190, 172, 6);
                break;

            case 100:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 220);
                break;

            default:
                break;
        }

        // Every screen except the loading screen gets the soft-key labels. Menu-like screens first
        // clear a band of bottomBandHeight rows at the bottom.
        if (gameState != 1) {
            screenGraphics.setClip(0, 0, 176, 220);
            if (14 == gameState ||
                    13 == gameState ||
                    15 == gameState ||
                    21 == gameState ||
                    22 == gameState ||
                    20 == gameState ||
                    12 == gameState ||
                    6 == gameState ||
                    16 == gameState ||
                    17 == gameState ||
                    19 == gameState) {
                fillBand(0, 0, 220 - bottomBandHeight, 176, bottomBandHeight);
            }
            if (font != null) {
                font.paletteSet = 0;
            }
            if (leftSoftKeyId >= 0) {
                // Left label 1019 is drawn as UI sequence 14 rather than text. The labels sit in
                // the bottom corners at x 2 and x 174, y 219.
                if (leftSoftKeyId == 1019) {
                    uiSprite.sheet.drawSequence(
                            screenGraphics, 14, 2, 219,
                            36
                    );
                } else {
                    font.drawText(screenGraphics, getString(leftSoftKeyId), 2, 219, 36);
                }
            }
            if (rightSoftKeyId >= 0) {
                font.drawText(screenGraphics, getString(rightSoftKeyId), 174, 219, 40);
            }
        }
        updateOverlays();
        screenGraphics.setColor(0);
        // Rows 220 to 223 are always painted black.
        screenGraphics.setClip(0, 220, 176, 4);
        screenGraphics.fillRect(0, 220, 176, 4);
        painting = false;
    }

    /**
     * Sets the colour and fills a w by h band at row y, starting from the left edge.
     */
    private static void fillBand(int color, int x, int y, int w, int h) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(0, y, w, h);
    }

    /**
     * Returns a value from min to max inclusive, so randomInRange(0, 3) can give 3 and
     * randomInRange(13, 20) * 100 gives 1300 to 2000. When min equals max it returns max without
     * drawing a number. A negative raw value is folded to positive before the modulo.
     */
    public static final int randomInRange(int min, int max) {
        if (max != min) {
            int r = random.nextInt();
            if (r < 0) {
                r = -r;
            }
            return min + r % (max - min + 1);
        }
        return max;
    }

    /**
     * Sine of whole degrees scaled by 256, for any sign of input. The angle is reduced to 0..359
     * and mirrored into the first quadrant, so 225 gives -quarterSine(45) = -181.
     */
    public static final int sinDegrees(int degrees) {
        int angle = degrees % 360;
        if (angle < 0) {
            angle += 360;
        }
        if (angle <= 90) {
            return quarterSine(angle);
        }
        if (angle <= 180) {
            return quarterSine(180 - angle);
        }
        if (angle <= 270) {
            return -quarterSine(angle - 180);
        }
        return -quarterSine(360 - angle);
    }

    /**
     * Angles here use 256 steps per turn, so 64 is 90 degrees: sinAngle256(64) is 256 and
     * cosAngle256(64) is 0. Integer division rounds the degree value down; 1 step gives 1 degree.
     */
    public static final int cosAngle256(int n) {
        return sinDegrees(90 - n * 360 / 256);
    }

    public static final int sinAngle256(int n) {
        return sinDegrees(n * 360 / 256);
    }

    // Linear interpolation in a table of sines sampled every 9 degrees from 0 to 90
    private static int quarterSine(int deg) {
        // Example: 50 degrees uses entries 5 and 6 (181 and 207) and 5/9 of the gap between them,
        // giving 181 + 5*26/9 = 195. At 90 the formula would read past the end of the table, so
        // the last entry is returned directly.
        if (deg == 90) {
            return sineTable[10];
        }
        int i = deg / 9;
        int frac = deg % 9;
        int delta = sineTable[i + 1] - sineTable[i];
        return sineTable[i] + frac * delta / 9;
    }

    // binary search for the highest set bit
    public static int floorLog2(int value) {
        // Returns the index of the highest set bit for positive values, and 0 for 0 and 1. For
        // 1024 the tests go 256 (yes, 8), 4096 (no), 1024 (yes, 10), 2048 (no), giving 10.
        // keyPressed uses it to turn a single-bit flag into an array index.
        int log;
        int bound;
        if (value >= 65536) {
            log = 16;
            bound = 16777216;
        } else {
            log = 0;
            bound = 256;
        }
        int bound2;
        if (value >= bound) {
            log += 8;
            bound2 = bound << 4;
        } else {
            bound2 = bound >> 4;
        }
        int bound3;
        if (value >= bound2) {
            log += 4;
            bound3 = bound2 << 2;
        } else {
            bound3 = bound2 >> 2;
        }
        int bound4;
        if (value >= bound3) {
            log += 2;
            bound4 = bound3 << 1;
        } else {
            bound4 = bound3 >> 1;
        }
        if (value >= bound4) {
            ++log;
        }
        return log;
    }

    /**
     * Little-endian readers built on read(), unlike DataInputStream's own big-endian readShort and
     * readInt. At the end of the stream read() returns -1, which & 0xFF turns into 255 instead of
     * throwing.
     */
    public static int readUShortLE(DataInputStream in) throws IOException {
        return in.read() & 0xFF | (in.read() & 0xFF) << 8;
    }

    public static short readShortLE(DataInputStream in) throws IOException {
        return (short)(in.read() & 0xFF | (in.read() & 0xFF) << 8);
    }

    public static int readIntLE(DataInputStream in) throws IOException {
        return in.read() & 0xFF | (in.read() & 0xFF) << 8 | (in.read() & 0xFF) << 16 | (in.read() & 0xFF) << 24;
    }

    /**
     * If the stream ends before n bytes, the rest of the array stays zero.
     */
    private static byte[] readBytes(DataInputStream in, int n) {
        byte[] bytes = new byte[n];
        try {
            in.readFully(bytes);
        }
        catch (Exception exception) {
            // a failed read leaves the buffer zero-filled
        }
        return bytes;
    }

    /**
     * The high byte is not masked, so it sign-extends: bytes FF 7F give 32767 and bytes 00 80 give
     * -32768.
     */
    private static int getShortLE(byte[] data, int at) {
        return data[at++] & 0xFF | data[at] << 8;
    }

    /**
     * Both bytes are masked, giving 0..65535, so bytes 00 80 give 32768.
     */
    private static int getUShortLEUnsigned(byte[] data, int at) {
        return data[at++] & 0xFF | (data[at] & 0xFF) << 8;
    }

    /**
     * Reads four bytes, lowest first, into a signed int.
     */
    private static int getIntLE(byte[] data, int at) {
        return data[at++] & 0xFF | (data[at++] & 0xFF) << 8 | (data[at++] & 0xFF) << 16 | (data[at] & 0xFF) << 24;
    }

    /**
     * Adds the key's flag to heldKeys unless it is blocked, and records the time since this key
     * was last pressed in keyDurations. Keys with no flag map to index 0 and share the '0' key's
     * slot.
     */
    protected final void keyPressed(int key) {
        int flag = GameCanvas.keyToFlag(key);
        if (blockFrames > 0 && (blockMaskValue & flag) != 0) {
            return;
        }
        GameCanvas.heldKeys |= flag;
        // A release already moved to dueReleases is cancelled, so pressing again quickly keeps the
        // key held.
        GameCanvas.dueReleases &= ~flag;
        int flagPos = GameCanvas.floorLog2(flag);
        long now = System.currentTimeMillis();
        GameCanvas.keyDurations[flagPos] = now - GameCanvas.keyTimes[flagPos];
        GameCanvas.keyTimes[flagPos] = now;
    }

    protected final void keyReleased(int key) {
        // Every release is recorded in the 32-entry digit history before the block check, so
        // blocked keys still count toward typed codes. '#' (35) marks the end of an entry.
        keyDigits[historyIndex] = key - 48;
        if (key == 35) {
            hashPressed = true;
        }
        if (++historyIndex >= keyDigits.length) {
            historyIndex = 0;
        }
        int flag = GameCanvas.keyToFlag(key);
        if (blockFrames > 0 && (blockMaskValue & flag) != 0) {
            return;
        }
        // A locked key is dropped from heldKeys on release; any other key is left held and only
        // queued in pendingReleases.
        if ((flag & prevHeldKeys) == 0) {
            GameCanvas.pendingReleases |= flag;
        } else {
            GameCanvas.heldKeys &= ~flag;
        }
    }

    /**
     * Clears the given key bits from every stage of the key pipeline, so no held state, edge or
     * queued release survives, and ignores new events for those keys for maskCount frames.
     * advanceLevel passes 294911, which covers bits 0 to 14 ('0' to '9' and key codes -1 to -5)
     * and bit 18 ('*'), with a count of 0, clearing them once without blocking.
     */
    public static void setBlockMask(int maskValue, int maskCount) {
        GameCanvas.blockMaskValue = maskValue;
        GameCanvas.blockFrames = maskCount;
        int mask = blockMaskValue;
        GameCanvas.heldKeys &= ~mask;
        GameCanvas.prevHeldKeys &= ~mask;
        GameCanvas.pressedKeys &= ~mask;
        GameCanvas.releasedKeys &= ~mask;
        GameCanvas.dueReleases &= ~mask;
        GameCanvas.pendingReleases &= ~mask;
    }

    /**
     * True while any key in the mask is down.
     */
    static public boolean isHeld(int flag) {
        return (heldKeys & flag) != 0;
    }

    /**
     * True only in the frame in which a key of the mask went down.
     */
    public static boolean justPressed(int flag) {
        return (pressedKeys & flag) != 0;
    }

    /**
     * Forgets all key state, including queued releases. changeScreen calls it so that a press
     * which changed screens is not seen again by the new screen.
     */
    public static void clearKeys() {
        GameCanvas.heldKeys = 0;
        GameCanvas.prevHeldKeys = 0;
        GameCanvas.pressedKeys = 0;
        GameCanvas.releasedKeys = 0;
        GameCanvas.dueReleases = 0;
        GameCanvas.pendingReleases = 0;
    }

    /**
     * Digits '0' to '9' map to bits 0 to 9, '*' to bit 18, '#' to bit 19, and key codes -1 to -7
     * to bits 10 to 16. Any other key gives 0 and is ignored.
     */
    private static int keyToFlag(int key) {
        switch (key) {
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
            case 48: {
                return 1;
            }
            case 35: {
                return 524288;
            }
            case 42: {
                return 262144;
            }
            case -1: {
                return 1024;
            }
            case -2: {
                return 2048;
            }
            case -3: {
                return 4096;
            }
            case -4: {
                return 8192;
            }
            case -5: {
                return 16384;
            }
            case -6: {
                return 32768;
            }
            case -7: {
                return 65536;
            }
        }
        return 0;
    }

    /**
     * Marks the slot as never drawn and restores the 176 by 181 area that drawClipped uses. For
     * slot 1, the slot updateScroll reads, the next scroll then repaints the whole view.
     */
    private static void resetSlot(int slot) {
        GameCanvas.lastScrollRow[slot] = -1;
        GameCanvas.lastScrollCol[slot] = -1;
        GameCanvas.lastScrollX[slot] = -1;
        GameCanvas.lastScrollY[slot] = -1;
        viewClipX = 0;
        viewClipY = 0;
        viewClipWidth = 176;
        viewClipHeight = 181;
    }

    /**
     * Draws layers 0 and 1 for tile columns xStart..xEnd-1 and rows yStart..yEnd-1 into the back
     * buffer, clamping each end to the layer size. Each tile goes to its map position modulo the
     * buffer, so column 13 lands at x (13*16) % 192 = 16. An empty range draws nothing.
     */
    private static void redrawRegion(int layer, int xStart, int yStart, int xEnd, int yEnd) {
        if (xEnd > layerCols[layer]) {
            xEnd = layerCols[layer];
        }
        if (yEnd > layerRows[layer]) {
            yEnd = layerRows[layer];
        }
        if (xStart == xEnd || yStart == yEnd) {
            return;
        }
        for (int x = xStart; x < xEnd; ++x) {
            for (int y = yStart; y < yEnd; ++y) {
                int i = x + y * layerCols[layer];
                int ox = (x << 4) % 192;
                int oy = (y << 4) % 208;
                GameCanvas.drawTile(bufferGraphics, i, ox, oy, 0);
                GameCanvas.drawTile(bufferGraphics, i, ox, oy, 1);
            }
        }
    }

    /**
     * Redraws only the tiles that scrolling exposed. Slot 1 holds the last pixel position
     * (lastScrollX/lastScrollY) and the last tile (lastScrollCol/lastScrollRow). On the first call, or after a jump of 12
     * columns or 13 rows or more, the whole view is repainted. The slot, layer, size and count
     * parameters are ignored in favour of fixed values.
     */
    static void updateScroll(int x, int y, int slot, int layer, int tileWidth, int tileHeight, int cols, int rows) {
        // Example: moving right from x 0 to x 16 at a constant y gives currCol 1 and prevCol 0.
        // colStart becomes 12 and colEnd 13, so only column 12, which just came into the buffer,
        // is redrawn over 13 rows; the row strip is empty because y did not change.
        int currCol = x / 16;
        int currRow = y / 16;
        int prevCol = lastScrollX[1] / 16;
        int prevRow = lastScrollY[1] / 16;
        // Within the same tile nothing new is exposed, so only the pixel position is stored.
        if (currCol == lastScrollCol[1] && currRow == lastScrollRow[1]) {
            lastScrollX[1] = x;
            lastScrollY[1] = y;
            return;
        }
        if (lastScrollCol[1] == -1 && lastScrollRow[1] == -1 || (currCol - prevCol > 0 ? currCol - prevCol : -(currCol - prevCol)) >= 12
                || (currRow - prevRow > 0 ? currRow - prevRow : -(currRow - prevRow)) >= 13) {
            GameCanvas.redrawRegion(0, currCol, currRow, currCol + 12, currRow + 13);
        } else {
            // redraw only the newly exposed column strip and row strip
            int startX = x >= lastScrollX[1] ? prevCol : currCol;
            int startY = y >= lastScrollY[1] ? prevRow : currRow;
            int endX = currCol + prevCol - startX;
            int endY = currRow + prevRow - startY;
            int colStart = lastScrollX[1] < x ? startX + 12 : startX;
            int colEnd = colStart - startX + endX;
            if (colStart == colEnd) {
                if (x > lastScrollX[1]) {
                    --colStart;
                } else if (x < lastScrollX[1]) {
                    ++colEnd;
                }
            }
            int stripTop = lastScrollY[1] <= y ? endY : startY;
            GameCanvas.redrawRegion(0, colStart, stripTop, colEnd, stripTop + 13);
            int rowStart = lastScrollY[1] < y ? startY + 13 : startY;
            int rowEnd = lastScrollY[1] < y ? endY + 13 : endY;
            if (rowStart == rowEnd) {
                if (y > lastScrollY[1]) {
                    --rowStart;
                } else if (y < lastScrollY[1]) {
                    ++rowEnd;
                }
            }
            GameCanvas.redrawRegion(0, endX, rowStart, startX + 12, rowEnd);
        }
        GameCanvas.lastScrollCol[1] = currCol;
        GameCanvas.lastScrollRow[1] = currRow;
        GameCanvas.lastScrollX[1] = x;
        GameCanvas.lastScrollY[1] = y;
    }

    /**
     * Scrolls the back buffer to the current camera position.
     */
    static void updateView() {
        GameCanvas.updateScroll(cameraX, cameraY, 1, 0, 16, 16, 12, 13);
    }

    /**
     * Draws one cell of a layer into g at px, py. Out-of-range cells and tile 255 draw nothing.
     * Cell c's flip bits are in byte c >> 2. For cell 5 that is byte 1: bit 5 gives orientation 2
     * with y moved down 16, and bit 4 gives orientation 1 with x moved right 16.
     */
    static public void drawTile(Graphics g, int cell, int px, int py, int layer) {
        if (layerTiles[layer] == null || cell >= layerTiles[layer].length || cell < 0) {
            return;
        }
        int tile = layerTiles[layer][cell] & 0xFF;
        if (tile == 255) {
            return;
        }
        int orientation = 0;
        int tx = px;
        int ty = py;
        byte bits = layer >= tileFlags.length || tileFlags[layer] == null ? (byte)0 : tileFlags[layer][cell >> 2];
        // two flip bits per cell, four cells per byte
        int shift = 7 - ((cell & 3) << 1);
        if ((bits & 1 << shift) != 0) {
            orientation |= 2;
            ty += 16;
        }
        if ((bits & 1 << (shift - 1)) != 0) {
            orientation |= 1;
            tx += 16;
        }
        tileSprites[layer].drawSequence(g, tile, tx, ty, orientation);
    }

    /**
     * Clips the rectangle to the view area (viewClipWidth x viewClipHeight) and skips it when nothing is
     * left. The image is then drawn at drawX, drawY, with anchor 20, which is TOP|LEFT.
     */
    private static void drawClipped(int x, int y, int width, int height, int drawX, int drawY, Image im) {
        Graphics g = screenGraphics;
        int maxWidth = viewClipWidth;
        int maxHeight = viewClipHeight;
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        if (x + width > maxWidth) {
            width = maxWidth - x;
        }
        if (y + height > maxHeight) {
            height = maxHeight - y;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        g.setClip(x, y, width, height);
        g.drawImage(im, drawX, drawY, 20);
    }

    /**
     * The layer argument is overwritten with 2, so every lookup uses the size of layer 2. Outside
     * the map it gives -1.
     */
    static public int cellIndex(int layer, int x, int y) {
        layer = 2;
        if (x < 0 || x >= layerCols[layer] || y < 0 || y >= layerRows[layer]) {
            return -1;
        }
        return y * layerCols[layer] + x;
    }

    /**
     * Cell type at tile x, y on layer 2, read from mapCells, or -1 outside the map.
     */
    static int cellValue(int x, int y) {
        if ((x = GameCanvas.cellIndex(2, x, y)) < 0) {
            return -1;
        }
        return mapCells[x];
    }

    /**
     * Sets the palette set of every loaded tile sheet, then resets slot 0 and calls updateView.
     * Script group 11 uses it.
     */
    private static void setTilePaletteSet(int set) {
        for (int i = 0; i < tileSprites.length; ++i) {
            if (tileSprites[i] == null) continue;
            tileSprites[i].paletteSet = set;
        }
        GameCanvas.resetSlot(0);
        GameCanvas.updateView();
    }

    /**
     * Exchange sort of entityPool[0..entityCount-1] by ascending id: each pass swaps any later
     * element with a smaller id into position i. It runs in quadratic time, which the 300-entity
     * cap keeps bounded.
     */
    private static void sortItems(int key) {
        for (int i = 0; i < entityCount - 1; ++i) {
            for (int j = i; j < entityCount; ++j) {
                if (GameCanvas.entityPool[i].id <= GameCanvas.entityPool[j].id) continue;
                Sprite tmp = GameCanvas.entityPool[i];
                entityPool[i] = GameCanvas.entityPool[j];
                GameCanvas.entityPool[j] = tmp;
            }
        }
    }

    static public Sprite findItemById(int key) {
        if (key < 0) {
            return null;
        }
        int lo = 0;
        // hi is capped at key, which holds only while ids are distinct and not negative, since
        // then the item with id key sits at index key or earlier.
        int hi = Math.min(entityCount - 1, key);
        while (lo <= hi) {
            int midId;
            int mid = (lo + hi) / 2;
            if ((midId = GameCanvas.entityPool[mid].id) > key) {
                hi = mid - 1;
                continue;
            }
            if (midId < key) {
                lo = mid + 1;
                continue;
            }
            return GameCanvas.entityPool[mid];
        }
        return null;
    }

    /**
     * Shifts queue[pos..last-1] up one place and stores item at pos, overwriting the element at
     * last, which must be a valid index. A pos outside the array is ignored.
     */
    private static void insertItem(Sprite[] queue, Sprite item, int pos, int last) {
        if (pos < 0 || pos >= queue.length) {
            return;
        }
        for (int i = last; i > pos; --i) {
            queue[i] = queue[i - 1];
        }
        queue[pos] = item;
    }

    /**
     * Appends to entityPool. Beyond 300 entries the item is dropped.
     */
    static void addItem(Sprite item) {
        if (entityCount >= 300) {
            return;
        }
        GameCanvas.entityPool[entityCount++] = item;
    }

    /**
     * Items are only marked here (flag 0x40000). They are removed from entityPool at the end of
     * the next tick, so iteration in progress is not disturbed. Their id is kept in removedIds
     * while there is room.
     */
    static void removeItem(Sprite item) {
        if (item == null) {
            return;
        }
        if (item.id != -1 && removedCount < removedIds.length) {
            removedIds[removedCount++] = (short)item.id;
        }
        item.flags |= 0x40000;
        removalsPending = true;
        if (item.kind == 35 && item.state == 1 && cameraZone == item) {
            GameCanvas.cameraZone.state = 0;
            cameraZone = null;
            item.releaseCameraBounds();
        }
    }

    /**
     * Inserts p before the first entry it sorts ahead of. A lower layer comes first. Within one
     * layer, the final stage orders by ascending posY and other levels by descending posX.
     * activeCount never goes above 49, so once the list is full, an insert pushes the last listed
     * entry out of it.
     */
    private static void insertActive(Sprite p) {
        for (int i = 0; i < activeCount; ++i) {
            Sprite other = activeItems[i];
            boolean insertBefore = p.layer == other.layer ? GameCanvas.isFinalStage() ? p.posY <= other.posY : p.posX >= other.posX : p.layer < other.layer;
            if (!insertBefore) continue;
            GameCanvas.insertItem(activeItems, p, i, activeCount);
            if (++activeCount >= activeItems.length) {
                activeCount = activeItems.length - 1;
            }
            return;
        }
        GameCanvas.insertItem(activeItems, p, activeCount, activeCount);
        if (++activeCount >= activeItems.length) {
            activeCount = activeItems.length - 1;
        }
    }

    /**
     * True when flag 0x40000000 is set, or when flag 0x200000 is set together with viewFlags bit 0
     * or flag 0x400000. tick() updates only entities for which this holds.
     */
    static public boolean isVisibleItem(Sprite p) {
        if ((p.flags & 0x40000000) != 0) {
            return true;
        }
        if ((p.flags & 0x200000) != 0) {
            if ((p.viewFlags & 1) != 0) {
                return true;
            }
            if ((p.flags & 0x400000) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides the drawable flag. The listed kinds are never drawn through the list. For the rest,
     * a set sign bit in flags also counts, alongside the conditions of isVisibleItem.
     */
    private static boolean needsUpdate(Sprite item) {
        switch (item.kind) {
            case 35:
            case 37:
            case 53:
            case 1025:
            case 1026:
            case 1027:
            case 19:
            case 20: 
            case 24: 
            case 25: 
            case 27: 
            case 28: {
                return false;
            }
        }
        if ((item.flags & Integer.MIN_VALUE) != 0) {
            return true;
        }
        if ((item.flags & 0x40000000) != 0) {
            return true;
        }
        if ((item.flags & 0x200000) != 0) {
            if ((item.viewFlags & 1) != 0) {
                return true;
            }
            if ((item.flags & 0x400000) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs one frame. Ordinary entities update every 6th frame, and kinds 7, 45, 35 and 25 update
     * every frame. The order is draw list, then the acting list, then update(), and only after that
     * are removed entities compacted.
     */
    static public void tick() {
        if (++refreshCounter >= 6) {
            refreshCounter = 0;
            refreshAll = true;
        } else {
            refreshAll = false;
        }
        // The draw list is emptied and rebuilt on each call, and its slots are nulled so no stale
        // sprite stays referenced.
        if (activeItems == null) {
            activeItems = new Sprite[50];
        }
        activeCount = 0;
        int n = 0;
        while (n < 50) {
            GameCanvas.activeItems[n] = null;
            ++n;
        }
        GameCanvas.focusSumY = 0;
        GameCanvas.focusCount = 0;
        GameCanvas.focusSumX = 0;
        actorCount = 0;
        if (taskActive) {
            // Key 32768 skips a skippable task. Script steps run back to back, advancing the task
            // sprites each time so that frame waits progress, until the script ends or no opcode
            // has run. The task then ends and the keys are cleared.
            if (taskSkippable && GameCanvas.justPressed(32768)) {
                do {
                    GameCanvas.runScriptStep();
                    for (int i = 39; i >= 0; --i) {
                        Sprite p;
                        if ((p = taskSprites[i]) == null) continue;
                        p.advanceFrame();
                    }
                } while (scriptPos < scriptEnd && instrCount != 0);
                GameCanvas.endTask();
                GameCanvas.clearKeys();
            } else {
                // Task sprites join the draw list like entities but are never updated here.
                for (int i = 39; i >= 0; --i) {
                    Sprite p;
                    if ((p = taskSprites[i]) == null) continue;
                    p.updateProximity();
                    p.drawable = GameCanvas.needsUpdate(p);
                    if (!p.drawable) continue;
                    GameCanvas.insertActive(p);
                }
            }
        }
        for (int i = 0; i < entityCount; ++i) {
            Sprite p = GameCanvas.entityPool[i];
            if (refreshAll || p.kind == 7 || p.kind == 45 || p.kind == 35 || p.kind == 25) {
                p.updateProximity();
                p.drawable = GameCanvas.needsUpdate(p);
            }
            // Disabled entities other than the hero and kind 33 are skipped, and disabled kind 7
            // entities are also removed.
            if (!p.enabled && p.kind != Sprite.KIND_HERO && p.kind != 33) {
                if (p.kind != 7) continue;
                GameCanvas.removeItem(p);
                continue;
            }
            if (p.drawable) {
                GameCanvas.insertActive(p);
            }
            // Entities marked for removal or not visible can still be drawn but are not updated.
            // The update list holds at most 100.
            if ((p.flags & 0x40000) != 0 || !GameCanvas.isVisibleItem(p)) continue;
            if (actorCount >= 100) continue;
            actorPool[actorCount] = p;
            ++actorCount;
        }
        // Updates run after both lists are complete, so an update can mark entities for removal
        // without disturbing the loop above.
        for (int i = 0; i < actorCount; ++i) {
            GameCanvas.actorPool[i].update();
        }
        // Compaction keeps the survivors in order, so entityPool stays sorted by id.
        if (removalsPending) {
            int freeIndex;
            int scanIndex;
            int removed = freeIndex = scanIndex = 0;
            while (scanIndex < entityCount) {
                if ((GameCanvas.entityPool[scanIndex].flags & 0x40000) != 0) {
                    GameCanvas.entityPool[scanIndex] = null;
                    ++removed;
                } else {
                    if (freeIndex != scanIndex) {
                        entityPool[freeIndex] = entityPool[scanIndex];
                        GameCanvas.entityPool[scanIndex] = null;
                    }
                    ++freeIndex;
                }
                ++scanIndex;
            }
            entityCount -= removed;
        }
        removalsPending = false;
        // During play, key 32768 opens the pause list after this frame's updates have run.
        if (GameCanvas.justPressed(32768)) {
            if (gameState == 5) {
                GameCanvas.changeScreen(11);
            }
        }
    }

    /**
     * Paints the draw list in order, so later entries cover earlier ones, and advances each
     * animation by one frame.
     */
    private static void drawActive() {
        Sprite p = null;
        for (int i = 0; i < activeCount; ++i) {
            p = activeItems[i];
            p.paint(screenGraphics);
            p.advanceFrame();
        }
    }

    /**
     * Places a sprite at screen coordinates by storing screen position plus camera in 8.8 fixed
     * point (screenX 30 with cameraX 0 gives posX 7680), sets its animation and paints it.
     * Exceptions are printed and otherwise ignored.
     */
    private static void drawItemAt(Graphics g, Sprite item, int animation, int screenX, int screenY) {
        try {
            item.setFrame(animation);
            item.posX = screenX + cameraX << 8;
            item.posY = screenY + cameraY << 8;
            item.paint(g);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void redrawScreen() {
        screenGraphics.setClip(0, 0, 176, 181);
        Image img = backImage;
        // For example, cameraX=200 gives offsetX=8 and leftWidth=184: buffer columns 8..191 go to
        // screen 0..183, and columns 0..7 go from 184 on.
        int offsetX = cameraX % 192;
        int offsetY = cameraY % 208;
        int leftWidth = 192 - offsetX;
        int topHeight = 208 - offsetY;
        // the back buffer wraps around, so it is drawn in four pieces
        GameCanvas.drawClipped(0, 0, leftWidth, topHeight, 0 - offsetX, 0 - offsetY, img);
        GameCanvas.drawClipped(0 + leftWidth, 0, offsetX, topHeight, 0 + leftWidth, 0 - offsetY, img);
        GameCanvas.drawClipped(0, 0 + topHeight, leftWidth, offsetY, 0 - offsetX, 0 + topHeight, img);
        GameCanvas.drawClipped(0 + leftWidth, 0 + topHeight, offsetX, offsetY, 0 + leftWidth, 0 + topHeight, img);
    }

    /**
     * Applies the lower limit first and the upper limit last, so when low is greater than hi the
     * result is hi.
     */
    private static int clampInt(int x, int low, int hi) {
        return Math.min(Math.max(x, low), hi);
    }

    /**
     * Places the player 70 px from the left and 120 px from the top, then clamps so the view stays
     * inside the map (mapCols x mapRows tiles, minus the screen size). On a map smaller than
     * the screen, the max bound is negative and wins over 0.
     */
    public static void centerView() {
        GameCanvas.cameraX = (Sprite.player.posX >> 8) - 70;
        GameCanvas.cameraY = (Sprite.player.posY >> 8) - 120;
        GameCanvas.boundMaxX = mapCols * 16 - 176;
        GameCanvas.boundMaxY = mapRows * 16 - 181;
        GameCanvas.boundMinY = 0;
        GameCanvas.boundMinX = 0;
        GameCanvas.cameraX = GameCanvas.clampInt(cameraX, boundMinX, boundMaxX);
        GameCanvas.cameraY = GameCanvas.clampInt(cameraY, boundMinY, boundMaxY);
    }

    /**
     * A duration of -1 stops any shake. Any other value restarts the shake from step 0 and records
     * the camera position it started from.
     */
    public static void startShake(int duration) {
        if (duration == -1) {
            GameCanvas.stopShake();
            return;
        }
        shaking = true;
        shakeStep = 0;
        shakeDuration = duration;
        shakeOriginX = cameraX;
        shakeOriginY = cameraY;
    }

    private static void stopShake() {
        shakeStep = 0;
        shakeDuration = shakeStep;
        shaking = false;
    }

    /**
     * Maps a distance to a speed with the same sign. Over 32 gives 16, 16 to 32 gives 12, 4 to 15
     * gives 40 % plus 1 (10 gives 5), 2 or 3 gives 1, and 0 or 1 stays unchanged.
     */
    private static int signedCurve(int n) {
        int sign = n > 0 ? 1 : (n == 0 ? 0 : -1);
        n *= sign;
        n = n > 32 ? 16 : (n >= 16 ? 12 : (n >= 4 ? n * 40 / 100 + 1 : (n > 1 ? 1 : n)));
        return n * sign;
    }

    /**
     * Single entry point for screen changes. It clears keys, records the old state in lastState
     * and runs the entry actions for the new state. Only then does it store gameState and request
     * a full repaint, so the entry code still sees the old gameState.
     */
    private static void changeScreen(int state) {
        clearKeys();
        lastState = gameState;
        redrawPending = true;
        menuX = 25;
        switch (state) {
            case 1:
                // Entering the loading screen stops music and marks the main menu track to start
                // on the next visit to state 6.
                menuMusicPending = true;
                stopMusic();
                playTrack(-1);
                setSoftKeys(-1, -1);
                break;
            case 2:
                menuX = 60;
                // The sound prompt loads every saved setting, not only lives and items.
                loadSettings(false);
                setSoftKeys(1035, -1);
                break;
            case 3:
                setSoftKeys(-1, -1);
                break;
            case 5:
                clearKeys();
                stopMusic();
                playPendingTrack();
                setSoftKeys(1019, -1);
                break;
            case 6:
                // The menu cursor starts at savedMenuIndex, which screen 21 resets to 0.
                menuIndex = savedMenuIndex;
                levelTimeMs = 0L;
                if (menuMusicPending) {
                    playTrack(0);
                    menuMusicPending = false;
                }
                // Entering the main menu always releases the level and puzzle data and makes sure
                // the panel sheet is loaded.
                clearLevelData(true);
                clearPieces();
                loadSpriteSheet();
                // menuCodes points at the shared mainMenuCodes array. removeShortValue is
                // expected to return a new array, because assigning its result keeps the source
                // table intact for the next visit.
                menuCodes = mainMenuCodes;
                if (!isGameInProgress()) {
                    menuCodes = removeShortValue(menuCodes, 1037);
                }
                setSoftKeys(1035, -1);
                break;
            case 7:
            case 8:
                // Failure plays track 1 and zeroes the player's score, and clearing plays track 2.
                // Both hide the HUD.
                if (state == 8) {
                    playTrack(1);
                    Sprite.player.score = 0;
                } else if (state == 7) {
                    playTrack(2);
                }
                setSoftKeys(1037, -1);
                hudFlags = 0;
                break;
            case 9:
                clearKeys();
                playPendingTrack();
                resetTextPage();
                break;
            case 11:
            case 18:
                stopMusic();
                setSoftKeys(1035, 1013);
                if (state == 11) {
                    pauseMenuCodes = levelPauseCodes;
                } else {
                    pauseMenuCodes = puzzlePauseCodes;
                }
                menuIndex = 0;
                break;
            case 12:
                menuX = 10;
                menuCodes = levelMenuCodes;
                menuIndex = 0;
                setSoftKeys(1035, 1013);
                break;
            case 13: {
                creditFirst = 0;
                // The about text is read, wrapped to 176 px, and split into lines at the positions
                // wrapText leaves in SpriteSheet.lineBreaks. A break at a '-' keeps the hyphen on
                // its line.
                levelText = getString(1030);
                int markerIndex;
                // substitute the MIDlet version for the placeholder
                if ((markerIndex = levelText.indexOf("X.X.X")) >= 0) {
                    levelText = new StringBuffer().append(levelText.substring(0, markerIndex)).append(GloftMUM3.instance.getAppProperty("MIDlet-Version")).append(levelText.substring(markerIndex + 5)).toString();
                }
                font.wrapText(levelText, 176);
                int lineCount;
                creditLines = new String[lineCount = font.countLines(levelText, 176)];
                int textLength = levelText.length();
                for (int i = 0; i < lineCount; i++) {
                    int start = i > 0 ? SpriteSheet.lineBreaks[i - 1] + 1 : 0;
                    int end = SpriteSheet.lineBreaks[i] < textLength && levelText.charAt(SpriteSheet.lineBreaks[i]) == '-' ? SpriteSheet.lineBreaks[i] + 1 : SpriteSheet.lineBreaks[i];
                    creditLines[i] = levelText.substring(start, end);
                }
                levelText = null;
                SpriteSheet.textStart = -1;
                SpriteSheet.textEnd = -1;
                setSoftKeys(1037, 1013);
                break;
            }
            case 14:
                setSoftKeys(1035, 1013);
                confirmIndex = 1;
                break;
            case 15:
                resultTicks = 0;
                // Play time in whole seconds, so 83500 ms gives 83.
                levelSeconds = (int) levelTimeMs / 1000;
                // Score is attributes[45]·200 + attributes[44]·100 − retryCount·500 − seconds, clamped at 0.
                // For example, 3·200 + 5·100 − 1·500 − 83 = 517.
                if ((lastScore = Sprite.player.attributes[45] * 200 + Sprite.player.attributes[44] * 100 - retryCount * 500 - levelSeconds) < 0) {
                    lastScore = 0;
                }
                // The score is halved when difficultyLevel is 0 and doubled when it is 2, so the clamp
                // above runs first and the result is never negative.
                if (difficultyLevel == 0) {
                    lastScore >>= 1;
                } else if (difficultyLevel == 2) {
                    lastScore <<= 1;
                }
                // Only a strictly higher score replaces the stored best, and only then is the
                // record saved.
                if (levelScores[currentLevel] < lastScore) {
                    levelScores[currentLevel] = lastScore;
                    newRecord = true;
                    saveSettings();
                } else {
                    newRecord = false;
                }
                setSoftKeys(-1, -1);
                break;
            case 16:
                menuCodes = settingsMenuCodes;
                // The difficulty and erase rows are offered only when settings are opened from the
                // main menu, screen 19 or the question screen. From a pause list they are removed.
                if (lastState != 6 && lastState != 19 && lastState != 14) {
                    menuCodes = removeShortValue(menuCodes, 1065);
                    menuCodes = removeShortValue(menuCodes, 1077);
                }
                menuIndex = 0;
                setSoftKeys(1035, 1013);
                break;
            case 17:
                menuCodes = miniGameMenuCodes;
                menuIndex = 0;
                setSoftKeys(1035, 1013);
                break;
            case 19:
                setSoftKeys(-1, 1013);
                break;
            case 20:
                setSoftKeys(-1, 1013);
                listTop = 34;
                break;
            case 21:
                savedMenuIndex = 0;
                menuCodes = difficultyMenuCodes;
                // The hard entry 1064 stays hidden until hard mode is unlocked.
                if (!hardModeUnlocked) {
                    menuCodes = removeShortValue(menuCodes, 1064);
                }
                // The cursor starts on the current difficultyLevel entry, so the list order is assumed
                // to match the language ids.
                menuIndex = difficultyLevel;
                setSoftKeys(1035, 1013);
                break;
            case 22:
                setSoftKeys(-1, 1013);
                break;
            case 23:
                setSoftKeys(1037, -1);
                break;
            case 26:
            case 27:
                loadProgress = 0;
                break;
            case 97: {
                // The credits text comes from string ids 0 to 2 of /lv8, which is loaded into
                // bankData for this screen.
                try {
                    openResource("/lv8");
                    bankData = readByteArrays(dataStream);
                    closeResource();
                } catch (Exception error) {
                    error.printStackTrace();
                }
                levelText = new StringBuffer().append(getString(0)).append("\n").append(getString(1)).append("\n").append(getString(2)).append("\n").toString();
                int lineCount;
                creditLines = new String[lineCount = font.countLines(levelText, 176)];
                int textLength = levelText.length();
                for (int i = 0; i < lineCount; i++) {
                    int start = i > 0 ? SpriteSheet.lineBreaks[i - 1] + 1 : 0;
                    int end = SpriteSheet.lineBreaks[i] < textLength && levelText.charAt(SpriteSheet.lineBreaks[i]) == '-' ? SpriteSheet.lineBreaks[i] + 1 : SpriteSheet.lineBreaks[i];
                    creditLines[i] = levelText.substring(start, end);
                }
                levelText = null;
                SpriteSheet.textStart = -1;
                SpriteSheet.textEnd = -1;
                // Scrolling starts at 20 - 220 = -200, so the first line begins at y 200 and moves
                // up one pixel per frame.
                creditScroll = scrollMargin - 220;
                setSoftKeys(-1, -1);
                break;
            }
        }
        gameState = state;
        needsRedraw = true;
    }

    /**
     * path.getClass() is String.class, so the absolute path is resolved as a resource of the
     * application's JAR.
     */
    private static void openResource(String path) throws Exception {
        closeResource();
        dataStream = new DataInputStream(path.getClass().getResourceAsStream(path));
    }

    private static void closeResource() throws Exception {
        if (dataStream != null) {
            dataStream.close();
            dataStream = null;
        }
    }

    /**
     * Starts loading the given state through screen 1. The caller can still set fields the loader
     * reads, such as puzzleRound, right after this call, because loading begins on the next frame.
     */
    private static void setScreen(int state) {
        nextState = state;
        changeScreen(1);
        loadProgress = 0;
    }

    // loads the pending screen's resources one step per call
    private void advanceLoad() {
        // For a level, even steps from 2 to 24 read the level file and build the map, steps 26 to
        // 91 read one sprite record per frame, and steps 92 to 100 finish the caches, the view and
        // the entities. An exception is printed and the step counts as done.
        switch (nextState) {
            case 5:
                try {
                    if (loadProgress == 2) {
                        backgroundSprite = null;
                        clearLevelData(true);
                        // The back buffer is 192 by 208 pixels, 12 by 13 tiles, matching the
                        // modulo used by redrawRegion and redrawScreen.
                        bufferGraphics = (backImage = Image.createImage(192, 208)).getGraphics();
                        // Resetting slot 1 makes the first updateScroll paint the whole view and
                        // gives drawClipped its 176 by 181 area.
                        resetSlot(1);
                        if (isFinalStage()) {
                            Sprite.bgOffsetY = 0;
                        } else {
                            Sprite.bgOffsetY = 8;
                        }
                        if (currentLevel <= 3) {
                            Hero.trailColors = Hero.sparkColors;
                        } else if (currentLevel <= 6) {
                            Hero.trailColors = Hero.glowColors;
                        } else {
                            Hero.trailColors = Hero.flameColors;
                        }
                    } else if (loadProgress == 4) {
                        // Lives and the item count come from the saved record, then the record is
                        // rewritten with the current level and settings.
                        loadSettings(true);
                        saveSettings();
                        // Raises unlockedLevels to at least currentLevel.
                        if (unlockedLevels < currentLevel) {
                            unlockedLevels = currentLevel;
                        }
                        // Three layers: 0 and 1 are drawn into the back buffer, and layer 2 feeds
                        // mapCells.
                        layerTiles = new byte[3][];
                        tileFlags = new byte[3][];
                        // Level files are named /lv1 and upward, one for each currentLevel.
                        openResource(new StringBuffer().append("/lv").append(currentLevel + 1).toString());
                        bankData = readByteArrays(dataStream);
                        levelFileMarker = dataStream.readUnsignedByte();
                        DataInputStream in = dataStream;
                        // A marker value of 99 means the rest of the level data lives in another
                        // resource. That resource's name follows the marker, and the real
                        // levelFileMarker is read from it.
                        if (levelFileMarker == 99) {
                            openResource(dataStream.readUTF());
                            in = dataStream;
                            levelFileMarker = dataStream.readUnsignedByte();
                        }
                        tileSheetPaths = new String[3];
                        layerCols = new int[3];
                        layerRows = new int[3];
                        layerCellCounts = new int[3];
                        // Layer 0's width and height set mapCols and mapRows, and the cell count is
                        // their product.
                        mapCols = layerCols[0] = readShortLE(in);
                        mapRows = layerRows[0] = readShortLE(in);
                        layerCellCounts[0] = mapCols * mapRows;
                        layerTiles[0] = readBytes(in, in.readInt());
                        tileFlags[0] = readBytes(in, in.readInt());
                        tileSheetPaths[0] = in.readUTF();
                        // The final stage has no layer 1. Its tileSheetPaths[1] stays null, so no tile
                        // sheet is built for it later.
                        if (!isFinalStage()) {
                            layerCols[1] = readShortLE(in);
                            layerRows[1] = readShortLE(in);
                            layerCellCounts[1] = layerCols[1] * layerRows[1];
                            layerTiles[1] = readBytes(in, in.readInt());
                            tileFlags[1] = readBytes(in, in.readInt());
                            tileSheetPaths[1] = in.readUTF();
                        }
                        layerCols[2] = readShortLE(in);
                        layerRows[2] = readShortLE(in);
                        layerCellCounts[2] = layerCols[2] * layerRows[2];
                        layerTiles[2] = readBytes(in, in.readInt());
                    } else if (loadProgress == 6) {
                        // The entity block is an int length followed by that many bytes.
                        // parseEntities builds entityPool from it, and entityData keeps the bytes
                        // for retries.
                        entityData = new byte[dataStream.readInt()];
                        dataStream.readFully(entityData);
                        parseEntities(entityData);
                    } else if (loadProgress == 8) {
                        // The script block is read the same way, and task 0 starts at once.
                        scriptData = readBytes(dataStream, dataStream.readInt());
                        startTask(0);
                    } else if (loadProgress == 10) {
                        closeResource();
                    } else if (loadProgress == 12) {
                        // Tile sheets are parsed for the layers that name one. tileSheetPaths[2]
                        // is never filled, so layer 2 gets no sheet.
                        tileSprites = new SpriteSheet[3];
                        for (int i = 0; i < tileSheetPaths.length; i++) {
                            if (tileSheetPaths[i] != null) {
                                tileSprites[i] = new SpriteSheet();
                                tileSprites[i].parse(new DataInputStream(getClass().getResourceAsStream(tileSheetPaths[i])));
                            }
                        }
                        tileSheetPaths = null;
                    } else if (loadProgress != 14) {
                        if (loadProgress == 16) {
                            openResource("/phy");
                            // The cell type table comes from /phy, which stays open until step 22.
                            tileTypeTable = readBytes(dataStream, dataStream.readInt());
                        } else if (loadProgress == 18) {
                            buildTileMap();
                        } else if (loadProgress == 20) {
                            if (isFinalStage()) {
                                tileTypeTable = null;
                                layerTiles[2] = null;
                            }
                        } else if (loadProgress == 22) {
                            closeResource();
                        } else if (loadProgress != 24) {
                            if (loadProgress >= 26 && loadProgress < 92) {
                                // At step 26 /spr is opened once, and the sheets every level needs
                                // are added to spawnMask: 0x14004040 on ordinary levels and
                                // 0x200004000000 on the final stage.
                                if (dataStream == null && loadProgress == 26) {
                                    openResource("/spr");
                                    if (isFinalStage()) {
                                        spawnMask |= 0x200004000000L;
                                    } else {
                                        spawnMask |= 0x14004040L;
                                    }
                                }
                                if (dataStream != null) {
                                    byte code;
                                    // Each record starts with a code byte. A code of 0 or more is
                                    // a sheet index, followed by an int length and the sheet's
                                    // bytes. A code of -2 or below continues in /sprN, where N is
                                    // -code. A code of -1 closes the stream, after which the
                                    // remaining steps read nothing.
                                    if ((code = dataStream.readByte()) >= 0) {
                                        int len;
                                        if ((len = dataStream.readInt()) > 0) {
                                            // A sheet is loaded only when its bit is set in
                                            // spawnMask and the index is inside spriteSheets. If the
                                            // sheet is already loaded, its bytes are skipped so
                                            // the stream stays aligned.
                                            if ((spawnMask & 1L << code) != 0L && code < spriteSheets.length) {
                                                // flags 0 means the slot still holds the empty
                                                // SpriteSheet that clearLevelData created.
                                                if (spriteSheets[code].flags == 0) {
                                                    spriteSheets[code].load(dataStream);
                                                    spriteSheets[code].setCacheBase(3);
                                                    // Sheets 0, 8 and 9, the bits of 0x301, also get
                                                    // adjustPalettes right after loading.
                                                    if ((0x301L & 1L << code) != 0L) {
                                                        adjustPalettes(code, spriteSheets[code]);
                                                    }
                                                } else {
                                                    dataStream.skipBytes(len);
                                                }
                                            } else {
                                                // sheet not needed: release it and skip its data
                                                if (code < spriteSheets.length) {
                                                    if (spriteSheets[code] != null) {
                                                        SpriteSheet sheet;
                                                        (sheet = spriteSheets[code]).flags = 0;
                                                        sheet.imageCount = 0;
                                                        sheet.paletteIndex = null;
                                                        sheet.offsetX = null;
                                                        sheet.offsetY = null;
                                                        sheet.widths = null;
                                                        sheet.heights = null;
                                                        sheet.partImageIds = null;
                                                        sheet.partOffsetsX = null;
                                                        sheet.partOffsetsY = null;
                                                        sheet.partFlags = null;
                                                        sheet.partPaletteSets = null;
                                                        sheet.sequenceRects = null;
                                                        sheet.sequencePartCounts = null;
                                                        sheet.sequenceFirstPart = null;
                                                        sheet.sequenceRectStart = null;
                                                        sheet.glyphMetrics = null;
                                                        sheet.frameTable = null;
                                                        sheet.animLengths = null;
                                                        sheet.frameOffsets = null;
                                                        sheet.palettes = null;
                                                        sheet.packMode = 0;
                                                        sheet.pixelOffsets = null;
                                                        sheet.pixelData = null;
                                                        sheet.images = null;
                                                    }
                                                    spriteSheets[code] = null;
                                                }
                                                dataStream.skipBytes(len);
                                            }
                                        }
                                    } else if (code <= -2) {
                                        openResource(new StringBuffer().append("/spr").append(-code).toString());
                                        System.gc();
                                    } else if (code == -1) {
                                        closeResource();
                                    }
                                }
                                // Inside this range loadProgress advances by 1, and the break
                                // skips the += 2 below, so each sprite record takes one frame.
                                loadProgress++;
                                break;
                            }
                            if (loadProgress == 92) {
                                SpriteSheet.initCache(3, 80);
                            } else if (loadProgress == 94) {
                                updateView();
                            } else if (loadProgress == 96) {
                                // Entities are built through restoreSnapshot with the snapshot
                                // cleared, so it parses the level from scratch, centres the view
                                // and runs one tick.
                                clearSnapshot();
                                buildTileImages();
                                restoreSnapshot();
                            } else if (loadProgress >= 100) {
                                closeResource();
                            }
                        }
                    }
                    System.gc();
                } catch (Exception error) {
                    error.printStackTrace();
                }
                // Outside the sprite range the steps go up by 2, so only even numbers are ever
                // tested there.
                loadProgress += 2;
                break;
            case 9:
                try {
                    if (loadProgress == 0) {
                        openResource("/minigame");
                        dataStream.readInt();
                        boardSprite = new Sprite();
                        cursorSprite = new Sprite();
                        confirmSprite = new Sprite();
                        cancelSprite = new Sprite();
                        boardSprite.sheet = new SpriteSheet();
                        boardSprite.sheet.load(dataStream);
                        boardSprite.sheet.setCacheBase(4);
                        cursorSprite.sheet = boardSprite.sheet;
                        confirmSprite.sheet = cursorSprite.sheet;
                        cancelSprite.sheet = cursorSprite.sheet;
                        SpriteSheet.initCache(3, 80);
                        cursorSprite.sheet.setCacheBase(3);
                        SpriteSheet.initCache(3, 80);
                        confirmSprite.sheet.setCacheBase(3);
                        SpriteSheet.initCache(3, 80);
                        cancelSprite.sheet.setCacheBase(3);
                        SpriteSheet.initCache(3, 80);
                        bankExtra = readByteArrays(dataStream);
                        closeResource();
                    } else if (loadProgress != 1) {
                        if (loadProgress == 2) {
                            // buildBoard reads puzzleRound, which the caller set after setScreen
                            // and before this frame.
                            buildBoard();
                            puzzleTimeMs = 0L;
                        }
                    }
                    loadProgress++;
                    break;
                } catch (Exception error) {
                    // A failed puzzle step leaves loadProgress unchanged, so the same step runs
                    // again next frame.
                    break;
                }
        }
        // Level loading hands over after step 100, with two black frames. Puzzle loading hands
        // over after step 3, with cache 4 set up.
        if (loadProgress > 100 && nextState == 5) {
            changeScreen(nextState);
            delayFrames = 2;
            return;
        }
        if (nextState == 9 && loadProgress > 3) {
            changeScreen(nextState);
            SpriteSheet.initCache(4, 80);
        }
    }

    /**
     * Moves to the next of the 7 levels through the loading screen, wrapping from 6 back to 0.
     */
    private static void nextLevel() {
        currentLevel = ++currentLevel % 7;
        setScreen(5);
    }

    /**
     * Releases every level resource and replaces each sprite sheet slot with an empty SpriteSheet,
     * whose flags of 0 tell the loader to read it again. With reset set, the pools, camera and HUD
     * state also return to their defaults.
     */
    private static void clearLevelData(boolean reset) {
        layerCols = null;
        layerRows = null;
        layerCellCounts = null;
        tileSprites = null;
        layerTiles = null;
        tileFlags = null;
        mapCells = null;
        tileTypeTable = null;
        entityData = null;
        endTask();
        SpriteSheet.releaseCache(3);
        SpriteSheet.releaseCache(1);
        backImage = null;
        bufferGraphics = null;
        bankData = null;
        for (int i = 0; i < spriteSheets.length; i++) {
            spriteSheets[i] = null;
            spriteSheets[i] = new SpriteSheet();
        }
        if (reset) {
            resetGame();
        }
        scriptData = null;
        spawnMask = 0L;
        clearSnapshot();
        System.gc();
    }

    /**
     * Loads the panel and background sheet /sp once, building images for sequences 0 and 1. Errors
     * are swallowed and leave backgroundSprite null, so a later call tries again.
     */
    private static void loadSpriteSheet() {
        if (backgroundSprite != null) {
            return;
        }
        try {
            openResource("/sp");
            dataStream.readInt();
            (backgroundSprite = new SpriteSheet()).load(dataStream);
            backgroundSprite.buildImages(0, 0, -1, -1);
            backgroundSprite.buildImages(1, 0, -1, -1);
            backgroundSprite.releasePixels();
            backgroundSprite.setCacheBase(2);
            SpriteSheet.initCache(2, 40);
            closeResource();
            return;
        } catch (Exception error) {
            return;
        }
    }

    /**
     * Each non-negative level byte, taken unsigned, indexes tileTypeTable. Negative bytes leave
     * the cell at 0. This needs layerTiles[2] and tileTypeTable to be loaded, so it runs before step 20
     * releases them.
     */
    private static void buildTileMap() {
        mapCells = new byte[layerTiles[2].length];
        for (int i = 0; i < mapCells.length; i++) {
            if (layerTiles[2][i] >= 0) {
                mapCells[i] = tileTypeTable[layerTiles[2][i] & 0xff];
            }
        }
    }

    // Each record: a count byte, then that many little-endian shorts:
    // type, variant, x, y, flags, followed by the type's parameters.
    private static void parseEntities(final byte[] data)
    {
        try
        {
            // Starts a fresh pool of 300, with ids numbered from 0 in record order.
            GameCanvas.entityPool = new Sprite[300];
            GameCanvas.entityIndex = 0;
            GameCanvas.entityCount = 0;
            short pos = 0;
            while (pos < data.length)
            {
                // A record with fewer than five values throws, and the catch at the end stops
                // parsing with the entities built so far.
                final int count = data[pos++] & 0xFF;
                final short[] values = new short[count];
                for (int i = 0; i < count; i++)
                {
                    values[i] = (short)((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8);
                }
                int next = 0;
                short type = values[next++];
                final short variant = values[next++];
                final short x = values[next++];
                final short y = values[next++];
                final short flagValue = values[next++];
                final short[] params = new short[values.length - 5];
                for (int j = 0; j < params.length; ++j)
                {
                    params[j] = values[next++];
                }
                Sprite sprite = null;
                switch (type)
                {
                    case 0:
                    {
                        // Hero records replace the shared Sprite.player. If a later hero record
                        // appears, it wins.
                        sprite = (Sprite.player = new Hero());
                        Sprite.player.init(Sprite.KIND_HERO, x, y, params[0] != 0, params[1], params[4]);
                        break;
                    }
                    case 27:
                    {
                        // Type 27 picks the sprite kind from its first parameter: 0 gives 42, 25,
                        // 38 or 39 give 56, and anything else gives 9.
                        if (params[0] == 0)
                        {
                            sprite = new Sprite(42, type, x, y, params);
                        }
                        else if (params[0] != 25 && params[0] != 38 && params[0] != 39)
                        {
                            sprite = new Sprite(9, type, x, y, params);
                        }
                        else
                        {
                            sprite = new Sprite(56, type, x, y, params);
                        }
                        break;
                    }
                    case 8:
                    case 31:
                    {
                        // Types 8 and 31 become monsters of kinds 19211 and 19212 with 23
                        // attributes. A first parameter of 1 sets flag bit 0, and any other value
                        // clears it.
                        int monsterKind = 19211;
                        if (type == 31)
                        {
                            monsterKind = 19212;
                        }
                        sprite = new Monster();
                        sprite.attributes = new int[23];
                        sprite.kind = monsterKind;
                        sprite.variant = variant;
                        // Positions are stored in 8.8 fixed point, so a pixel value of 10 becomes
                        // 2560.
                        sprite.posX = x << 8;
                        sprite.posY = y << 8;
                        sprite.health = params[1];
                        sprite.attributes[11] = params[2];
                        sprite.attributes[8] = 0;
                        if (params[0] == 1)
                        {
                            sprite.flags |= 0x1;
                        }
                        else
                        {
                            sprite.flags &= 0xFFFFFFFE;
                        }
                        switch (sprite.kind)
                        {
                            case 19211:
                            {
                                if (params[6] == 0)
                                {
                                    sprite.attributes[7] = randomInRange(0, 3);
                                }
                                else
                                {
                                    sprite.attributes[7] = params[6];
                                }
                                sprite.attributes[13] = params[3];
                                if (params[7] == 2)
                                {
                                    sprite.state = 11;
                                }
                                else if (params[7] == 4 || params[7] == 3)
                                {
                                    sprite.state = 8;
                                }
                                else if (params[7] == 5)
                                {
                                    sprite.state = 14;
                                    // State 14 always replaces attributes[7] with a random value from 4
                                    // to 6, ignoring the value set above.
                                    sprite.attributes[7] = randomInRange(4, 6);
                                }
                                sprite.animIndex = params[10];
                                if (sprite.animIndex == 34)
                                {
                                    sprite.attributes[9] = 3;
                                }
                            }
                            // There is no break after the 19211 block, so kind 19211 runs this
                            // block too. Both monster kinds therefore get attributes 3, 4, 14 and 15,
                            // flag 0x2000000 and layer 20. A state set above can be replaced here
                            // when params[7] is 0 or 1.
                            case 19212:
                            {
                                sprite.attributes[3] = params[4] << 8;
                                sprite.attributes[4] = params[5] << 8;
                                sprite.attributes[14] = params[8];
                                sprite.attributes[15] = params[9];
                                sprite.flags |= 0x2000000;
                                sprite.layer = 20;
                                if (params[7] == 0)
                                {
                                    sprite.state = 2;
                                }
                                else if (params[7] == 1)
                                {
                                    sprite.state = 8;
                                    // Only kind 19212 takes its animIndex from parameter 3. Kind
                                    // 19211 already set its animIndex from parameter 10.
                                    if (sprite.kind == 19212)
                                    {
                                        sprite.animIndex = params[3];
                                    }
                                    if (sprite.health == 0 && sprite.kind == 19212)
                                    {
                                        sprite.layer = 10;
                                    }
                                }
                                if (sprite.kind == 19212)
                                {
                                    sprite.attributes[16] = params[6];
                                    sprite.attributes[21] = sprite.health;
                                    if (sprite.animIndex >= 43)
                                    {
                                        sprite.attributes[9] = 3;
                                    }
                                }
                                // This runs after every earlier assignment, so attributes[9] always
                                // ends as params[7]. The 3 stored for animIndex 34, or animIndex 43
                                // and up, does not survive.
                                sprite.attributes[9] = params[7];
                                break;
                            }
                        }
                        addItem(sprite);
                        // The monster is also put into characters at slot characterCount, and the
                        // counter is then advanced. The counter is not reset at the start of this
                        // method, so repeated parses keep appending.
                        insertItem(GameCanvas.characters, sprite, GameCanvas.characterCount, GameCanvas.characterCount);
                        ++GameCanvas.characterCount;
                        break;
                    }
                    case 6:
                    {
                        sprite = new Sprite(9, type, x, y, params);
                        break;
                    }
                    case 9:
                    {
                        sprite = new Sprite(Sprite.KIND_CONE, type, x, y, params);
                        break;
                    }
                    case 10:
                    {
                        sprite = new Sprite(17169, type, x, y, params);
                        break;
                    }
                    case 11:
                    {
                        sprite = new Sprite(22, type, x, y, params);
                        break;
                    }
                    case 12:
                    {
                        if (params[0] == 25 || params[0] == 36 || params[0] == 41)
                        {
                            sprite = new Sprite(45, type, x, y, params);
                        }
                        else if (params[0] == 10 || params[0] == 11)
                        {
                            sprite = new Sprite(62, type, x, y, params);
                        }
                        else
                        {
                            sprite = new Sprite(9, type, x, y, params);
                        }
                        break;
                    }
                    case 24:
                    {
                        sprite = new Sprite(33, type, x, y, params);
                        break;
                    }
                    case 26:
                    {
                        sprite = new Sprite(36, type, x, y, params);
                        break;
                    }
                    case 33:
                    {
                        sprite = new Sprite(40, type, x, y, params);
                        break;
                    }
                    case 35:
                    {
                        type = 11;
                        sprite = new Sprite(44, 11, x, y, params);
                        break;
                    }
                    case 36:
                    {
                        sprite = new Sprite(48, type, x, y, params);
                        break;
                    }
                    case 34:
                    {
                        sprite = new Sprite(43, type, x, y, params);
                        break;
                    }
                    case 38:
                    {
                        sprite = new Sprite(50, type, x, y, params);
                        break;
                    }
                    case 49:
                    {
                        sprite = new Sprite(57, type, x, y, params);
                        break;
                    }
                    case 39:
                    {
                        sprite = new Sprite(53, -1, x, y, params);
                        break;
                    }
                    case 41:
                    {
                        sprite = (Sprite.player = new Hero());
                        Sprite.player.init(100, x, y, false, params[0], params[1]);
                        break;
                    }
                    case 42:
                    {
                        sprite = new Sprite(54, type, x, y, params);
                        break;
                    }
                    case 45:
                    {
                        sprite = new Sprite(55, type, x, y, params);
                        break;
                    }
                    case 101:
                    {
                        sprite = new Sprite(19, -1, x, y, params);
                        break;
                    }
                    case 102:
                    {
                        sprite = new Sprite(20, -1, x, y, params);
                        break;
                    }
                    case 28:
                    {
                        sprite = new Sprite(29, type, x, y, params);
                        break;
                    }
                    case 109:
                    {
                        sprite = new Sprite(35, type, x, y, params);
                        break;
                    }
                    case 110:
                    {
                        sprite = new Sprite(37, type, x, y, params);
                        break;
                    }
                    case 112:
                    {
                        sprite = new Sprite(41, type, x, y, params);
                        break;
                    }
                    case 121:
                    {
                        sprite = new Sprite(58, type, x, y, params);
                        break;
                    }
                    case 122:
                    {
                        sprite = new Sprite(59, type, x, y, params);
                        break;
                    }
                    case 123:
                    {
                        sprite = new Sprite(137, type, x, y, params);
                        break;
                    }
                    case 48:
                    {
                        sprite = new Sprite(101, type, x, y, params);
                        break;
                    }
                    case 47:
                    {
                        if (params[0] >= 6)
                        {
                            sprite = new Sprite(136, type, x, y, params);
                        }
                        else
                        {
                            sprite = new Sprite(111, type, x, y, params);
                        }
                        break;
                    }
                    case 54:
                    {
                        sprite = new Sprite(133, type, x, y, params);
                        break;
                    }
                    case 43:
                    {
                        sprite = new Sprite(102, type, x, y, params);
                        break;
                    }
                    case 23:
                    case 108:
                    case 113:
                    case 115:
                    case 116:
                    {
                        // these record types create no sprite
                        break;
                    }
                    case 104:
                    {
                        sprite = new Sprite(24, type, x, y, params);
                        break;
                    }
                    case 105:
                    {
                        sprite = new Sprite(25, type, x, y, params);
                        break;
                    }
                    case 106:
                    {
                        sprite = new Sprite(27, type, x, y, params);
                        break;
                    }
                    case 107:
                    {
                        sprite = new Sprite(28, type, x, y, params);
                        break;
                    }
                    case 118:
                    {
                        sprite = new Sprite(113, type, x, y, params);
                        break;
                    }
                    case 119:
                    {
                        sprite = new Sprite(118, type, x, y, params);
                        break;
                    }
                    case 117:
                    {
                        sprite = new Sprite(119, type, x, y, params);
                        break;
                    }
                    case 114:
                    {
                        sprite = new Sprite(103, type, x, y, params);
                        break;
                    }
                    default:
                    {
                        sprite = new Sprite(9, type, x, y, params);
                        break;
                    }
                }
                if (sprite != null)
                {
                    sprite.setFlags(flagValue);
                    sprite.variant = variant;
                    // A sheet is attached only when the type number is a valid index into spriteSheets.
                    // Each such type sets its bit in spawnMask. Java shifts a long by the low 6
                    // bits only, so types from 64 up would reuse bits 0 to 63.
                    if (type < GameCanvas.spriteSheets.length)
                    {
                        sprite.sheet = GameCanvas.spriteSheets[type];
                        GameCanvas.spawnMask |= 1L << type;
                    }
                    sprite.id = GameCanvas.entityIndex++;
                }
            }
        }
        catch (final Exception ex)
        {
        }
    }

    private static void buildTileImages()
    {
        for (int i = 0; i < GameCanvas.tileSprites.length - 1; ++i)
        {
            if (GameCanvas.tileSprites[i] != null)
            {
                GameCanvas.tileSprites[i].buildImages(0, 0, -1, -1);
                GameCanvas.tileSprites[i].releasePixels();
            }
        }
    }

    static boolean startTask(final int task)
    {
        new StringBuffer().append("StartTask(").append(task).append(")").toString();
        if (!GameCanvas.taskActive)
        {
            GameCanvas.taskActive = true;
        }
        // A negative task number still leaves taskActive set. It clears the step and the camera
        // pan and reports failure.
        if (task < 0)
        {
            GameCanvas.taskStep = -1;
            camTargetY = (camTargetX = 0);
            GameCanvas.camSteps = 0;
            return false;
        }
        GameCanvas.taskStep = 0;
        // The script data starts with one byte that is skipped. After it come entries, each a
        // little-endian unsigned length followed by that many bytes. The loop skips task entries.
        // Example: with lengths 10 then 4, task 1 skips to position 1 + 2 + 10 = 13.
        for (GameCanvas.taskPos = 1, GameCanvas.scriptEnd = getUShortLEUnsigned(GameCanvas.scriptData, GameCanvas.taskPos); GameCanvas.taskStep < task; GameCanvas.scriptEnd = getUShortLEUnsigned(GameCanvas.scriptData, GameCanvas.taskPos))
        {
            ++GameCanvas.taskStep;
            GameCanvas.taskPos += 2 + GameCanvas.scriptEnd;
        }
        GameCanvas.taskPos += 2;
        new StringBuffer().append("TaskLength: ").append(GameCanvas.scriptEnd).append(" bytes").toString();
        // From here scriptEnd holds the exclusive end position, not a size. In the example it
        // is 15 + 4 = 19.
        GameCanvas.scriptEnd += GameCanvas.taskPos;
        GameCanvas.scriptPos = GameCanvas.taskPos;
        GameCanvas.instrCount = 0;
        GameCanvas.scriptWait = 0;
        camTargetY = (camTargetX = 0);
        GameCanvas.camSteps = 0;
        GameCanvas.taskSprites = new Sprite[40];
        GameCanvas.animBases = new int[32];
        GameCanvas.camCurX = GameCanvas.cameraX << 8;
        GameCanvas.camCurY = GameCanvas.cameraY << 8;
        GameCanvas.taskSkippable = false;
        return true;
    }

    static void endTask()
    {
        if (!GameCanvas.taskActive)
        {
            return;
        }
        GameCanvas.taskActive = false;
        GameCanvas.dialogMode = -1;
        GameCanvas.taskSprites = null;
        GameCanvas.animBases = null;
        // The soft keys are reset only if the task set taskSkippable. The flag is then cleared for
        // the next task.
        if (GameCanvas.taskSkippable)
        {
            setSoftKeys(1019, -1);
        }
        GameCanvas.taskSkippable = false;
        GameCanvas.letterboxMode = 0;
        // Ending a task always requests a repaint and resets letterboxMode, dialogMode and drawnItemCount.
        GameCanvas.needsRedraw = true;
        GameCanvas.drawnItemCount = -1;
    }

    private static void drawMenuRow(Graphics graphics, int x, int y, int width, int height, int color, int alpha) {
        drawMenuCursor(y, 176, height, color);
    }

    private static void setSoftKeys(int leftLabelId, int rightLabelId) {
        // Nothing is written when both labels are unchanged.
        if (leftSoftKeyId == leftLabelId && rightSoftKeyId == rightLabelId)
            return;
        leftSoftKeyId = leftLabelId;
        rightSoftKeyId = rightLabelId;
    }

    static void failLevel() {
        if (gameState == 5
                || gameState == 9) {
            endTask();
            changeScreen(8);
        }
    }

    static void advanceLevel() {
        if (gameState == 5) {
            setBlockMask(294911, 0);
            closingBarHeight = 0;
            changeScreen(7);
            if (unlockedLevels < 1 + currentLevel + 1)
                unlockedLevels = 1 + currentLevel + 1;
            if (unlockedLevels >= 8)
                unlockedLevels = 7;
            saveSettings();
        }
    }

    private static void resetGame() {

        actorPool = new Sprite[100];
        actorCount = 0;
        activeItems = new Sprite[50];
        activeCount = 0;
        characters = new Monster[30];
        characterCount = 0;
        entityPool = null;
        entityCount = 0;
        lastScore = 0;
        releaseCameraZone();
        dialogTimer = 0;
        dialogMode = -1;
        resetTextPage();
        Sprite.resetStatics();
        Hero.reset();
        Sprite.resetStatics();
        cameraMode = 0;
        letterboxHeight = 0;
        letterboxMode = 0;
        shakeStep = 0;
        shakeDuration = 0;
        shaking = false;
        shakeOriginX = 0;
        shakeOriginY = 0;
        hudFlags = 983055;
        ticks = 0;
        cameraX = 0;
        cameraY = 0;
        followTargetX = 0;
        followTargetY = 0;
        followVelX = 0;
        followVelY = 0;
        dialogTimer = 0;
        blinkTimer = -1;
        cameraFrozen = false;
        endFlag = 0;
    }

    private static void resetTextPage() {
        textStep = 0;
        pageStart = 0;
        pageEnd = 0;
        pageState = -1;
    }

    static void releaseCameraZone() {
        if (cameraZone != null) {
            cameraZone.state = 0;
            cameraZone.releaseCameraBounds();
            cameraZone = null;
        }
    }

    private static void restoreSnapshot() {
        releaseCameraZone();
        resetGame();
        if (snapshotLevel != currentLevel || savedSprites == null)
            loadSettings(true);
        parseEntities(entityData);
        sortItems(0);
        itemCount = 0;
        if (snapshotLevel == currentLevel && savedSprites != null) {
            int i;
            for (i = 0; i < snapshotIdCount; i++)
                removedIds[i] = snapshotIds[i];
            removedCount = snapshotIdCount;
            for (i = 0; i < entityCount; i++) {
                int j = 0;
                for (; j < savedSpriteCount; j++) {
                    if (savedSprites[j][0] == entityPool[i].id) {
                        int[] record = savedSprites[j];
                        Sprite sprite = entityPool[i];
                        sprite.posX = record[1];
                        sprite.posY = record[2];
                        sprite.dx = record[3];
                        sprite.dy = record[4];
                        sprite.layer = record[5];
                        sprite.state = record[6];
                        sprite.nextState = record[7];
                        sprite.animIndex = record[9];
                        sprite.frameIndex = record[10];
                        sprite.frameTimer = record[11];
                        sprite.flags = record[12];
                        int attributeCount = sprite.attributes != null ? sprite.attributes.length : 0;
                        int carStatCount = sprite.carStats != null ? sprite.carStats.length
                                : 0;
                        for (int k = 0; k < attributeCount; k++) {
                            sprite.attributes[k] = record[13 + k];
                        }
                        for (int k = 0; k < carStatCount; k++) {
                            sprite.carStats[k] = record[13 + attributeCount + k];
                        }
                        break;
                    }
                }
                int removedIndex = 0;
                for (; removedIndex < removedCount; removedIndex++) {
                    if (removedIds[removedIndex] == entityPool[i].id) {
                        removeItem(entityPool[i]);
                        break;
                    }
                }
            }

            Hero.ignoreMask = savedState[0];
            Hero.actionMode = savedState[1];
            Hero.actionKeys = savedState[2];
            Hero.actionType = savedState[3];
            Hero.clearPending = savedState[4] != 0;
            Hero.forcedFlag = savedState[5] != 0;
            Hero.actionTimer = savedState[6];
            Hero.verticalGauge = savedState[7] != 0;
            cameraMode = savedState[8];
            letterboxHeight = savedState[9];
            letterboxMode = savedState[10];
            shakeStep = savedState[13];
            shakeDuration = savedState[14];
            shaking = savedState[15] != 0;
            shakeOriginX = savedState[16];
            shakeOriginY = savedState[17];
            hudFlags = savedState[18];
            ticks = savedState[19];
            cameraX = savedState[20];
            cameraY = savedState[21];
            followTargetX = savedState[22];
            followTargetY = savedState[23];
            followVelX = savedState[24];
            followVelY = savedState[25];
            boundMaxX = savedState[27];
            boundMaxY = savedState[29];
            boundMinX = savedState[26];
            boundMinY = savedState[28];
            itemCount = savedState[30];
        }
        Sprite.player.sheet.paletteSet = 0;
        if (!isFinalStage())
            buildTileMap();
        if (snapshotLevel != currentLevel || savedSprites == null)
            centerView();
        boxHalfWidth = 0;
        delayFrames = 2;
        refreshCounter = 6;
        // refreshCounter is set both before and after tick, so the first frames after the restore
        // redraw even if tick changes the counter.
        tick();
        refreshCounter = 6;
    }

    public static void saveSnapshot() {
        snapshotLevel = currentLevel;
        savedSpriteCount = 0;
        // Room is fixed at 300 records; more live entities with ids would overflow savedSprites.
        savedSprites = new int[300][];
        for (int i = 0; i < entityCount; i++) {
            Sprite sprite;
            if ((sprite = entityPool[i]).id != -1) {
                int attributeCount = sprite.attributes != null ? sprite.attributes.length : 0;
                int carStatCount = sprite.carStats != null ? sprite.carStats.length : 0;
                // Record layout is id at 0, state fields at 1..12 with slot 8 unused, then attributes,
                // then carStats. restoreSnapshot reads it back in the same order, so the two must
                // change together.
                int[] record = new int[13 + attributeCount + carStatCount];
                record[0] = sprite.id;
                record[1] = sprite.posX;
                record[2] = sprite.posY;
                record[3] = sprite.dx;
                record[4] = sprite.dy;
                record[5] = sprite.layer;
                record[6] = sprite.state;
                // Sprites of kind 35 are always stored in state 0.
                if (sprite.kind == 35)
                    record[6] = 0;
                record[7] = sprite.nextState;
                record[9] = sprite.animIndex;
                record[10] = sprite.frameIndex;
                record[11] = sprite.frameTimer;
                record[12] = sprite.flags;
                for (int k = 0; k < attributeCount; k++)
                    record[13 + k] = sprite.attributes[k];
                for (int k = 0; k < carStatCount; k++)
                    record[13 + attributeCount + k] = sprite.carStats[k];
                savedSprites[savedSpriteCount] = record;
                savedSpriteCount++;
            }
        }

        for (int i = 0; i < removedCount; i++)
            snapshotIds[i] = removedIds[i];
        snapshotIdCount = removedCount;
        blinkTimer = 0;
        savedState = null;
        savedState = new int[31];

        savedState[0] = Hero.ignoreMask;
        savedState[1] = Hero.actionMode;
        savedState[2] = Hero.actionKeys;
        savedState[3] = Hero.actionType;
        savedState[4] = Hero.clearPending ? 1 : 0;
        savedState[5] = Hero.forcedFlag ? 1 : 0;
        savedState[6] = Hero.actionTimer;
        savedState[7] = Hero.verticalGauge ? 1 : 0;
        savedState[8] = cameraMode;
        savedState[9] = letterboxHeight;
        savedState[10] = letterboxMode;
        savedState[13] = shakeStep;
        savedState[14] = shakeDuration;
        savedState[15] = shaking ? 1 : 0;
        savedState[16] = shakeOriginX;
        savedState[17] = shakeOriginY;
        savedState[18] = hudFlags;
        savedState[19] = ticks;
        savedState[20] = cameraX;
        savedState[21] = cameraY;
        savedState[22] = followTargetX;
        savedState[23] = followTargetY;
        savedState[24] = followVelX;
        savedState[25] = followVelY;
        savedState[27] = boundMaxX;
        savedState[29] = boundMaxY;
        savedState[26] = boundMinX;
        savedState[28] = boundMinY;
        savedState[30] = itemCount;
    }

    private static void clearSnapshot() {
        savedSprites = null;
        removedCount = 0;
        savedSpriteCount = 0;
        snapshotIdCount = 0;
        savedState = null;
    }


    private static void updateOverlays() {
        if (hashPressed) {
            keyBuffer = "";
            for (int i = 0; i < historyIndex - 1; i++)
                keyBuffer = new StringBuffer().append(keyBuffer)
                        .append(Integer.toString(keyDigits[i])).toString();
            historyIndex = 0;
            hashPressed = false;
            redrawPending = true;
        }
        for (int i = 0; i < keyPatterns.length; i++)
            if (keyBuffer.equals(keyPatterns[i])) {
                inputFlags ^= 1 << i;
                keyBuffer = "";
            }
        if (isFlagSet(5)) {
            Graphics gfx;
            (gfx = screenGraphics).setColor(0);
            gfx.fillRect(0, 0, 176, 24);
            gfx.setColor(16711680);
            gfx.drawString(new StringBuffer().append("fps: ").append(
                            1000L / (frameElapsedMs + ((frameElapsedMs == 0L ? 1 : 0))))
                    .toString(), 2, 2, 0);
        }
        if (isFlagSet(6)) {
            Graphics gfx = screenGraphics;
            long totalKb = Runtime.getRuntime().totalMemory() / 1024L;
            long freeKb = Runtime.getRuntime().freeMemory() / 1024L;
            gfx.drawString(new StringBuffer().append("U:")
                            .append(totalKb - freeKb).append(" T:")
                            .append(totalKb).append(" F:").append(freeKb)
                            .toString(), 174, 2, 24);
        }
        if (isFlagSet(4)) {
            unlockedLevels = levelMenuCodes.length;
            needsRedraw = true;
            if (currentLevel <= 0)
                currentLevel = 1;
            if (gameState == 6)
                menuCodes = mainMenuCodes;
            inputFlags ^= 16;
        }
        if (isFlagSet(8)) {
            advanceLevel();
            inputFlags ^= 256;
        }
    }

    public static final boolean isFlagSet(int n) {
        if ((inputFlags & 1 << n) != 0)
            return true;
        return false;
    }

    private static byte[][] readByteArrays(DataInputStream in) {
        try {
            short len;
            if ((len = readShortLE(in)) < 0)
                return null;
            byte[][] arrays = new byte[len][];
            for (int i = 0; i < len; i++) {
                arrays[i] = readBytes(in, in.readUnsignedShort());
            }

            return arrays;
        } catch (Exception e) {
            return null;
        }
    }

    private static String getString(int id) {
        if (id >= 2000) {
            int offset;
            if ((offset = id - 2000) < bankExtra.length)
                return decodeString(bankExtra, offset);
        } else if (id >= 1000) {
            int offset;
            if ((offset = id - 1000) < bankBase.length)
                return decodeString(bankBase, offset);
        } else if (id >= 0 && id < bankData.length)
            return decodeString(bankData, id);
        return null;
    }

    private static String decodeString(byte[][] strings, int i) {
        try {
            if (i < 0 || i >= strings.length)
                return "";
            return new String(strings[i], "UTF-8");
        } catch (Exception e) {
            return " ";
        }
    }

    private static void setSubState(int progress) {
        subState = progress;
        needsRedraw = true;
    }

    private static void clearBoard() {
        boardData = null;
        visited = null;
        pathDirs = null;
        bubbles = null;
        boardSolved = false;
    }

    private static void clearPieces() {
        bankExtra = null;
        SpriteSheet.releaseCache(4);

        boardSprite = null;
        cursorSprite = null;
        confirmSprite = null;
        cancelSprite = null;

    }


    private static void drawMessage(String msg) {
        screenGraphics.setColor(-16777216);
        int h = font.wrapText(msg, 169) + 8;
        screenGraphics.fillRect(0, 110 - h / 2 - 1, 176,
                h + 1);

        drawMenuRow(screenGraphics, 0, 110 - h / 2, 176, h, 5409140, 75);

        font.drawWrappedText(screenGraphics, msg,
                88, 110, 169, 3);
    }

    private static void buildBoard() {

        int idx;
        int d1;
        int d2;
        int x;
        int y;
        // puzzleRound must be 10..17 so that idx selects one of the eight width/height pairs in
        // boardSizes; other values overrun the table.
        idx = puzzleRound - 10;
        boardWidth = boardSizes[idx << 1];
        boardHeight = boardSizes[(idx << 1) + 1];
        maxPath = boardWidth >= boardHeight ?
                (boardWidth - 1) * boardHeight : boardWidth * (boardHeight - 1);
        boardOriginX = 28 + (6 - boardWidth) * 9;
        boardOriginY = 50 + (4 - boardHeight) * 9;
        boardData = new byte[boardWidth * boardHeight];
        visited = new boolean[boardWidth * boardHeight];
        pathDirs = new byte[maxPath + 1];
        // Fill every cell with a random piece joining two distinct sides
        for (y = 0; y < boardHeight; y++)
            for (x = 0; x < boardWidth; x++) {
                boardData[y * boardWidth + x] = (byte)
                        ((1 << (d1 = randomInRange(0, 4))) |
                                (1 << ((d2 = randomInRange(0, 4)) == d1 ? (d2 + 1) % 4 : d2)));
            }


        pathLength = 0;
        pathDirs[pathLength++] = 1;
        searchPath(0, 0, pathLength, boardWidth - 1, boardHeight - 1);
        pathDirs[pathLength++] = 1;
        // Lay the solution path onto the board
        x = y = 0;
        for (int i = 1; i < pathLength; ++i) {
            boardData[y * boardWidth + x] = (byte) (rotateBits(pathDirs[i - 1], 2) | pathDirs[i]);
            if (pathDirs[i] == 2)
                --x;
            else if (pathDirs[i] == 8)
                ++x;
            else if (pathDirs[i] == 4)
                --y;
            else if (pathDirs[i] == 1)
                ++y;
        }

        clearVisited();
        for (int i = 0; i < boardHeight * boardWidth; i++)
            boardData[i] = rotateBits(boardData[i], randomInRange(0, 4));
        boardRow = 0;
        boardCol = 0;
        prevBoardRow = 0;
        prevBoardCol = 0;

        clearVisited();
        walkTo(boardWidth - 1, boardHeight - 1, 1, 0, 0, 4);
        walkTo(0, 0, 4, boardWidth - 1, boardHeight - 1, 1);
        setSubState(0);
        bannerId = 2004;
    }


    private static boolean searchPath(int x, int y, int depth, int toX, int toY) {
        if (depth >= maxPath)
            return false;
        if (x < 0 || x >= boardWidth ||
                y < 0 || y >= boardHeight)
            return false;
        if (visited[y * boardWidth + x])
            return false;
        if (x == toX && y == toY) {
            pathLength = depth;
            return true;
        }
        byte dir = (byte) (1 << randomInRange(0, 3));
        visited[y * boardWidth + x] = true;
        for (int i = 0; i < 4; ++i) {
            switch (dir) {
                case 8:
                    if (searchPath(x + 1, y, depth + 1, toX, toY)) {
                        pathDirs[depth] = dir;
                        return true;
                    }
                    break;
                case 4:
                    if (searchPath(x, y - 1, depth + 1, toX, toY)) {
                        pathDirs[depth] = dir;
                        return true;
                    }
                    break;
                case 2:
                    if (searchPath(x - 1, y, depth + 1, toX, toY)) {
                        pathDirs[depth] = dir;
                        return true;
                    }
                    break;
                case 1:
                    if (searchPath(x, y + 1, depth + 1, toX, toY)) {
                        pathDirs[depth] = dir;
                        return true;
                    }
                    break;
            }
            dir = rotateBits(dir, 1);
        }
        visited[y * boardWidth + x] = false;
        return false;
    }

    private static int maskIndex(int mask) {
        int frame = -1;
        if (mask == 5)
            frame = 0;
        else if (mask == 10)
            frame = 4;
        else if (mask == 3)
            frame = 8;
        else if (mask == 9)
            frame = 12;
        else if (mask == 12)
            frame = 16;
        else if (mask == 6)
            frame = 20;
        return frame;
    }

    private static void fillScreenRect(int x, int y, int w, int h, int color) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x, y, w, h);
    }

    private static void drawRing(int x, int y, int w, int h, int startAngle, int arcAngle, int ringColor) {

        screenGraphics.setColor(ringColor);
        screenGraphics.drawArc(x, y, w, h, 0, 360);
    }

    private static void drawBanner() {
        if (bannerId != -1) {
            screenGraphics.setColor(3483672);
            screenGraphics.fillRect(5, 176, 166, 42);
            screenGraphics.setColor(16777215);
            screenGraphics.drawRect(5, 176, 166, 42);

            drawTextPage(getString(bannerId), 11, 181, 136, 41);

            if (textStep < textStepLimit && pageState != 0)
                return;
            if (pageState == 0)
                uiSprite.setFrame(4);
            else
                uiSprite.setFrame(3);
            uiSprite.sheet.drawFrame(screenGraphics,
                    uiSprite.animIndex, uiSprite.frameIndex, 161, 222, 0, 0, 0);

            uiSprite.advanceFrame();

        }
    }

    private static void drawBoardFrame() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 15);
        screenGraphics.setClip(0, 0, 176, 220);
        if (needsRedraw) {
            drawItemAt(screenGraphics, boardSprite, 25, 89, 82);
            needsRedraw = false;
        } else {
            screenGraphics.setColor(8940859);
            screenGraphics.fillRect(boardOriginX, boardOriginY + 9, boardWidth * 19,
                    boardHeight * 19);
        }
        screenGraphics.setClip(0, 0, 176, 220);
        if (subState != 0) {
            font.drawText(screenGraphics,
                    getString(2016), 46, 2, 24);
            screenGraphics.setColor(16770048);
            screenGraphics.fillRect(49, 4, 102, 4);
            screenGraphics.setColor(4399623);
            screenGraphics.fillRect(50, 5, 100, 2);
            // Bar width is the used share of a 50000 budget over 100 px. Example: puzzleTimeMs 20000
            // gives 100*30000/50000 = 60.
            int progressWidth = (int) (100 * (50000L - puzzleTimeMs) /
                    50000L);

            screenGraphics.setColor(16711680);
            screenGraphics.fillRect(50, 5, progressWidth, 2);

        }
    }

    private static void drawCell(int row, int col, boolean highlighted) {
        byte data = boardData[row * boardWidth + col];
        int spriteId = maskIndex(data) >= 0 ?
                (maskIndex(data) + 26) : 0;
        if (highlighted && spriteId != 0) {
            drawItemAt(screenGraphics, boardSprite, spriteId,
                    boardOriginX + col * 19, boardOriginY + row * 19);
        }
    }

    private static void drawVisited(boolean highlighted) {
        for (int x, y = 0; y < boardHeight; ++y)
            for (x = 0; x < boardWidth; ++x) {
                if (visited[y * boardWidth + x])
                    drawCell(y, x, true);
            }
    }

    private static void refreshCell(int row, int col) {
        drawTile(row, col, boardData[row * boardWidth + col]);
        drawCell(row, col, visited[row * boardWidth + col]);
    }

    private static void drawTile(int row, int col, int data) {
        int spriteId;
        if ((spriteId = maskIndex(data)) >= 0)
            drawItemAt(screenGraphics, boardSprite, spriteId,
                    boardOriginX + col * 19, boardOriginY + row * 19);
    }

    private static void drawBoard() {
        int cell;
        int x;
        int y;
        cell = 0;
        for (y = 0; y < boardHeight; ++y)
            for (x = 0; x < boardWidth; ++x) {
                drawTile(y, x, boardData[cell++]);
            }


        drawItemAt(screenGraphics, confirmSprite, 50, boardOriginX + 57,
                boardOriginY + 14);
        drawItemAt(screenGraphics, cancelSprite, 52,
                boardOriginX + boardWidth * 19 - 57,
                boardOriginY + boardHeight * 19 - 62);
    }

    // Rotates a 4-bit side mask left by n steps
    private static byte rotateBits(int value, int n) {
        n %= 4;
        int shifted;

        value = (shifted = value << n) & 15 | shifted >> 4 & 15;
        return (byte) value;
    }

    private static void clearVisited() {
        for (int x, y = 0; y < boardHeight; ++y)
            for (x = 0; x < boardWidth; ++x) {
                visited[y * boardWidth + x] = false;
            }
    }

    private static void setWalker(int col, int row, int dir) {
        walkerCol = col;
        walkerRow = row;
        walkerDir = dir;
    }

    private static boolean stepWalker() {
        int index = walkerRow * boardWidth + walkerCol;
        if ((boardData[index] & walkerDir) != 0) {
            walkerDir = boardData[index] & ~walkerDir;
            if (visited[index])
                return false;
            visited[index] = true;
            switch (walkerDir) {
                case 1:
                    if (walkerRow < boardHeight - 1) {
                        ++walkerRow;
                        break;
                    }
                    return false;
                case 2:
                    if (walkerCol > 0) {
                        --walkerCol;
                        break;
                    }
                    return false;
                case 4:
                    if (walkerRow > 0) {
                        --walkerRow;
                        break;
                    }
                    return false;
                case 8:
                    if (walkerCol < boardWidth - 1) {
                        ++walkerCol;
                        break;
                    }
                    return false;
            }

            walkerDir = rotateBits(walkerDir, 2);
            return true;
        }
        return false;
    }

    private static boolean walkTo(int fromCol, int fromRow, int dir,
                                  int toCol, int toRow, int finalDir) {
        setWalker(fromCol, fromRow, dir);
        while (stepWalker())
            ;
        // Success needs the walker to have left through the target cell on the expected side.
        // Since it stops when it leaves the board edge, it then sits on the target with
        // walkerDir as the exit direction.
        if (walkerCol == toCol && walkerRow == toRow &&
                walkerDir == finalDir)
            return true;
        return false;
    }

    private static int checkCell(int col, int row, int dir) {
        int data;
        int result = 0;
        if (dir < (data = boardData[row * boardWidth + col] & ~dir))
            result = 2;
        else
            result = 3;
        return result;
    }

	/**
	 * Draws a rising wave band with foam rings, plus bubbles that float upward. The wave surface
	 * drops by 10 pixels each frame until waterTop goes below 0, and after that the screen is
	 * filled solid.
	 */
	private static void drawWaves() {
		int amplitude = sinDegrees(90 - waveTime) * 6 >> 8;
		screenGraphics.setClip(0, 0, 176, 220);
		if (!flooded) {
			waveTime += 5;
			waveShift = angle;
			int waveOffset;
			for (int x = 0; x < 176; x++) {
				if (x % 5 == 0) {
					waveOffset = sinDegrees(waveShift) * amplitude >> 8;
					fillScreenRect(x, waterTop + waveOffset, 5, 220 - (waterTop + waveOffset), 0x457FF5);
					screenGraphics.setColor(0xFFFFFF);
					screenGraphics.drawLine(x, waterTop + waveOffset, x + 5, waterTop + waveOffset);
					waveShift += 2;
					if (waveShift > 180) {
						amplitude = (sinDegrees(90 - ++waveTime) * 5 + 1) >> 8;
						waveShift = waveShift % 180;
					}
					int ringCount = randomInRange(1, 5);
					for (int i = 0; i < ringCount; i++) {
						int r = randomInRange(4, 8);
						drawRing(randomInRange(x - r, x + 5 - r), waterTop + waveOffset + i * 3, r, r, 0, 360, 0xFFFFFF);
					}
				}
			}
			angle = (angle + 10) % 256;
			if ((waterTop -= 10) < 0)
				flooded = true;
		} else {
			fillScreenRect(0, 0, 176, 220, 0x457FF5);
		}
		// The cast to int of the millisecond clock can wrap. The spawn timer takes the stored time
		// from the current time and spawns when the difference passes a random 1300-2000 ms
		// threshold.
		if ((int) System.currentTimeMillis() - lastBubbleTime > bubbleDelay) {
			bubbleDelay = randomInRange(13, 20) * 100;
			lastBubbleTime = (int) System.currentTimeMillis();
			for (int i = 0; i < bubbles.length; i++) {
				if (bubbles[i] == 0) {
					bubbles[i] = ((randomInRange(0, 11) & 0xFF) << 24) | ((randomInRange(0, 256) & 0xFF) << 16)
							| (randomInRange(0, 5) & 0xFF);
					break;
				}
			}
		}
		screenGraphics.setClip(0, 0, 176, 220);
		for (int i = 0; i < bubbles.length; i++) {
			if (bubbles[i] != 0) {
				int column = ((bubbles[i] >> 24) & 0xFF), swayPhase = ((bubbles[i] >> 16) & 0xFF),
						heightPercent = ((bubbles[i] >> 8) & 0xFF), size = ((bubbles[i]) & 0xFF);
				drawRing((176 * column) / 10 + ((sinDegrees(90 - swayPhase) * (5 + size)) >> 8), 220 - (220 * heightPercent) / 100, 4 + (size << 1),
						4 + (size << 1), 0, 360, 0xFFFFFF);
				heightPercent += 4 + size;
				swayPhase = (swayPhase + 30) % 256;
				if (heightPercent > 100)
					bubbles[i] = 0;
				else
					bubbles[i] = ((column & 0xFF) << 24) | ((swayPhase & 0xFF) << 16) | ((heightPercent & 0xFF) << 8) | (size & 0xFF);
			}
		}
	}

	private static void drawAboutPage() {
		if (needsRedraw) {
			screenGraphics.setClip(0, 0, 176, 220);
			drawPanel();
			int lineHeight = font.wrapText("A", 176);
			for (int i = 0; i < 20 && creditFirst + i < creditLines.length; i++) {
				font.drawText(screenGraphics, creditLines[creditFirst + i], 88, i * lineHeight, 17);
			}
			needsRedraw = false;
		}
	}

	private static void drawSettingsMenu() {
		highlightAlpha = stepHighlightAlpha(highlightAlpha, 55, 20);
		int y = 110 - ((menuCodes.length - 1) * 11) / 2;
		if ((needsRedraw) || (lastState == 11|| lastState == 18)) {
			screenGraphics.setClip(0, 0, 176, 220);
			if (lastState == 11 || lastState == 18) {

				drawBackground();
			} else {
				drawPanel();
			}
			for (int i = 0; i < menuCodes.length; i++) {
				font.paletteSet = 0;
				if (i == menuIndex) {
					drawMenuRow(screenGraphics, 0, y + (11 + 4) * i - 5, 176, 11, 0xFA6D2B, highlightAlpha);

				} else {
					drawMenuRow(screenGraphics, 0, y + (11 + 4) * i - 5, 176, 11, 0, 20);
				}

				if (menuCodes[i] == 1055) {
					font.drawText(screenGraphics,
							new StringBuffer().append(getString(menuCodes[i])).append(" ")
									.append(musicOn ? getString(1057) : getString(1058)).toString(),
							88, y + (11 + 4) * i, 3);
				} else if (menuCodes[i] == 1056) {
					font.drawText(screenGraphics,
							new StringBuffer().append(getString(menuCodes[i])).append(" ")
									.append(effectsOn ? getString(1057) : getString(1058)).toString(),
							88, y + (11 + 4) * i, 3);
				} else if (menuCodes[i] == 1065) {
					font.drawText(screenGraphics,
							new StringBuffer().append(getString(menuCodes[i])).append(" ")
									.append(getString(difficultyLevel + 1062)).toString(),
							88, y + (11 + 4) * i, 3);
				} else {
					font.drawText(screenGraphics, getString(menuCodes[i]), 88, y + (11 + 4) * i, 3);
				}
			}
			needsRedraw = false;
		} else {
			screenGraphics.setClip(0, y + (11 + 4) * menuIndex - 5, 176, 11);
			drawPanel();
			drawMenuRow(screenGraphics, 0, y + (11 + 4) * menuIndex - 5, 176, 11, 0xFA6D2B, highlightAlpha);
			if (menuCodes[menuIndex] == 1055) {
				font.drawText(screenGraphics,
						new StringBuffer().append(getString(menuCodes[menuIndex])).append(" ")
								.append(musicOn ? getString(1057) : getString(1058)).toString(),
						88, y + (11 + 4) * menuIndex, 3);
			} else if (menuCodes[menuIndex] == 1056) {
				font.drawText(screenGraphics,
						new StringBuffer().append(getString(menuCodes[menuIndex])).append(" ")
								.append(effectsOn ? getString(1057) : getString(1058)).toString(),
						88, y + (11 + 4) * menuIndex, 3);
			} else if (menuCodes[menuIndex] == 1065) {
				font.drawText(screenGraphics,
						new StringBuffer().append(getString(menuCodes[menuIndex])).append(" ")
								.append(getString(difficultyLevel + 1062)).toString(),
						88, y + (11 + 4) * menuIndex, 3);
			} else {
				font.drawText(screenGraphics, getString(menuCodes[menuIndex]), 88, y + (11 + 4) * menuIndex, 3);
			}
		}
	}

	private static void drawDifficultyMenu() {
		highlightAlpha = stepHighlightAlpha(highlightAlpha, 55, 20);
		int y = 110 - ((menuCodes.length - 1) * 11) / 2;
		if (needsRedraw) {
			screenGraphics.setClip(0, 0, 176, 220);
			drawPanel();

			font.drawText(screenGraphics, getString(1066), 88, 27, 3);
			for (int i = 0; i < menuCodes.length; i++) {
				font.paletteSet = 0;
				if (i == menuIndex) {
					drawMenuRow(screenGraphics, 0, y + (11 + 4) * i - 5, 176, 11, 0xFA6D2B, highlightAlpha);

				} else {
					drawMenuRow(screenGraphics, 0, y + (11 + 4) * i - 5, 176, 11, 0, 20);
				}

				font.drawText(screenGraphics, getString(menuCodes[i]), 88, y + (11 + 4) * i, 3);
			}
			needsRedraw = false;
		} else {
			screenGraphics.setClip(0, y + (11 + 4) * menuIndex - 5, 176, 11);
			drawPanel();
			drawMenuRow(screenGraphics, 0, y + (11 + 4) * menuIndex - 5, 176, 11, 0xFA6D2B, highlightAlpha);
			font.drawText(screenGraphics, getString(menuCodes[menuIndex]), 88, y + (11 + 4) * menuIndex, 3);
		}
	}

	private static void drawSoundPrompt() {
		fillBand(0xFFFFFF, 0, 0, 176, 220);
		font.paletteSet = 5;
		font.drawText(screenGraphics, getString(1033), 88, 88, 33);

		highlightAlpha = stepHighlightAlpha(highlightAlpha, 55, 20);
		for (int i = 0; i < 2; i++) {
			drawMenuRow(screenGraphics, 0, 99 + (11 + 4) * i - 5, 176, 11, 0xFFFFFF, 20);

			if (i == confirmIndex) {
				drawMenuRow(screenGraphics, 0, 99 + (11 + 4) * i - 5, 176, 11, 0xFA6D2B, highlightAlpha);

			}
			font.drawText(screenGraphics, getString(1031 + i), 88, 99 + (11 + 4) * i, 3);
		}
	}

	private static void drawMenu() {
		drawPanel();
		highlightAlpha = stepHighlightAlpha(highlightAlpha, 55, 20);
		int y = 110 - ((menuCodes.length - 1) * 11) / 2;
		for (int i = 0; i < menuCodes.length; i++) {
			font.paletteSet = 0;
			drawMenuRow(screenGraphics, 0, y + (11 + 4) * i - 5, 176, 11, 0x000000, 20);

			if (i == menuIndex) {
				drawMenuRow(screenGraphics, 0, y + (11 + 4) * i - 5, 176, 11, 0xFA6D2B, highlightAlpha);

			}
			font.drawText(screenGraphics, getString(menuCodes[i]), 88, y + (11 + 4) * i, 3);
		}
	}

	private static void drawHighScores() {
		drawPanel();
		fillBand(0, 0, 3, 176, 20);
		font.paletteSet = 2;
		font.drawText(screenGraphics, getString(1038), 88, 13, 3);

		screenGraphics.setClip(0, 32, 176, 200 - 40);
		for (int i = 0; i < 7; i++) {
			font.paletteSet = 0;
			font.drawText(screenGraphics,
					new StringBuffer().append(getString(1083)).append(" ").append(i + 1).toString(),
					11, listTop + i * (11 + 9), 20);
			font.paletteSet = 2;
			font.drawText(screenGraphics,
					formatThousands(levelScores[i]),
					162, listTop + i * (11 + 9), 24);
		}
		screenGraphics.setClip(0, 0, 176, 220);
	}

	private static void drawQuestion() {
		if (needsRedraw) {
			if (lastState == 6 || lastState == 16)
				drawPanel();
			else if (lastState == 11 || lastState == 18)
				drawBackground();
		}
		font.paletteSet = 0;
		font.drawWrappedText(screenGraphics, getString(questionId), 88, 88, 165, 33);

		highlightAlpha = stepHighlightAlpha(highlightAlpha, 55, 20);
		for (int i = 0; i < 2; i++) {
			drawMenuRow(screenGraphics, 0, 99 + (11 + 4) * i - 5, 176, 11, 0x000000, 20);
			if (i == confirmIndex) {
				drawMenuRow(screenGraphics, 0, 99 + (11 + 4) * i - 5, 176, 11, 0xFA6D2B, highlightAlpha);
			}
			font.drawText(screenGraphics, getString(1031 + i), 88, 99 + (11 + 4) * i, 3);
		}
	}

	/**
	 * The layout must match loadSettings byte for byte. Bytes 0-6 hold the flags and small
	 * settings, bytes 7-30 hold six little-endian level scores, byte 31 holds the life count, and
	 * bytes 32-35 hold itemCount. currentLevel, difficultyLevel, unlockedLevels and lifeCount are cut to
	 * one byte each.
	 */
	public static void saveSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore("/mum", true);
			// 36-byte record: settings, six level scores, lives and item count
			int idx = 0;
			settingsRecord[idx++] = (byte) (skipHintShown ? 1 : 0);
			settingsRecord[idx++] = (byte) (firstRun ? 1 : 0);
			settingsRecord[idx++] = (byte) currentLevel;
			settingsRecord[idx++] = (byte) difficultyLevel;
			settingsRecord[idx++] = (byte) (hardModeUnlocked ? 1 : 0);
			settingsRecord[idx++] = (byte) unlockedLevels;
			settingsRecord[idx++] = (byte) (effectsOn ? 1 : 0);
			for (int i = 0; i < 6; i++) {
				settingsRecord[idx++] = (byte) levelScores[i];
				settingsRecord[idx++] = (byte) (levelScores[i] >> 8);
				settingsRecord[idx++] = (byte) (levelScores[i] >> 16);
				settingsRecord[idx++] = (byte) (levelScores[i] >> 24);
			}

			settingsRecord[idx++] = (byte) lifeCount;
			settingsRecord[idx++] = (byte) itemCount;
			settingsRecord[idx++] = (byte) (itemCount >> 8);
			settingsRecord[idx++] = (byte) (itemCount >> 16);
			settingsRecord[idx] = (byte) (itemCount >> 24);
			store.setRecord(1, settingsRecord, 0, 36);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * On a first run no record exists yet, so the current in-memory defaults are written as record
	 * 1. When livesAndItemsOnly is set, only the lives and item count are taken from an existing record and
	 * every other setting is kept as it is in memory.
	 */
	private static void loadSettings(boolean livesAndItemsOnly) {
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore("/mum", true)) != null && store.getNumRecords() > 0) {
				store.getRecord(1, settingsRecord, 0);
				int idx = 0;
				if (livesAndItemsOnly) {
					lifeCount = settingsRecord[31] & 0xff;
					itemCount = (settingsRecord[32] & 0xff) + ((settingsRecord[33] & 0xff) << 8)
							+ ((settingsRecord[34] & 0xff) << 16) + ((settingsRecord[35] & 0xff) << 24);
				} else {
					skipHintShown = (settingsRecord[idx++] & 0xff) != 0;
					firstRun = (settingsRecord[idx++] & 0xff) != 0;
					// This is read without the 0xff mask, so a stored currentLevel is sign-extended,
					// while difficultyLevel and unlockedLevels are read as 0-255.
					currentLevel = settingsRecord[idx++];
					difficultyLevel = settingsRecord[idx++] & 0xff;
					hardModeUnlocked = (settingsRecord[idx++] & 0xff) != 0;
					unlockedLevels = settingsRecord[idx++] & 0xff;
					effectsOn = (settingsRecord[idx++] & 0xff) != 0;
					for (int i = 0; i < 6; i++) {
						levelScores[i] = (settingsRecord[idx++] & 0xff) + ((settingsRecord[idx++] & 0xff) << 8)
								+ ((settingsRecord[idx++] & 0xff) << 16) + ((settingsRecord[idx++] & 0xff) << 24);
					}
				}
			} else {
				store.addRecord(settingsRecord, 0, 36);
				saveSettings();
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static final boolean isFinalStage() {
		if (6 == currentLevel) {
			return true;
		}
		return false;
	}

	static void drawThickLine(int x1, int y1, int x2, int y2, int penSize, int color) {
		int xs = (cameraX / 16) << 4, ys = (cameraY / 16) << 4;
		int dx = (x2 - x1) >> 8, dy = (y2 - y1) >> 8;
		x1 = (x1 >> 8) - xs;
		y1 = (y1 >> 8) - ys;
		xs %= 192;
		ys %= 208;
		x1 += xs;
		y1 += ys;
		x2 = x1 + dx;
		y2 = y1 + dy;
		bufferGraphics.setColor(color);
		bufferGraphics.setClip(xs, ys, 192 - xs, 208 - ys);
		for (int i = 0; i < penSize; i++)
			bufferGraphics.drawLine(x1 + i, y1 + (i >> 1), x2 + i, y2 + (i >> 1));

		if (x1 > 192 - xs || x2 > 192 - xs) {
			bufferGraphics.setClip(0, ys, xs, 208 - ys);
			for (int i = 0; i < penSize; i++)
				bufferGraphics.drawLine(x1 + i - 192, y1 + (i >> 1), x2 + i - 192, y2 + (i >> 1));

			if (y1 > 208 - ys || y2 > 208 - ys) {
				bufferGraphics.setClip(0, 0, xs, ys);
				for (int i = 0; i < penSize; i++)
					bufferGraphics.drawLine(x1 + i - 192, y1 + (i >> 1) - 208, x2 + i - 192, y2 + (i >> 1) - 208);

			}
		}

		if (y1 > 208 - ys || y2 > 208 - ys) {
			bufferGraphics.setClip(xs, 0, 192 - xs, ys);
			for (int i = 0; i < penSize; i++)
				bufferGraphics.drawLine(x1 + i, y1 + (i >> 1) - 208, x2 + i, y2 + (i >> 1) - 208);

		}
		// The full-buffer clip is restored so that later drawing into bufferGraphics is not limited
		// to the last corner block.
		bufferGraphics.setClip(0, 0, 192, 208);
	}

	private static String formatThousands(int value) {
		String text = "";
		int rest = value;
		// Integer.MIN_VALUE stays negative after this negation, so rest % 10 would give a negative
		// digit for that input.
		if (value <= 0)
			rest = -rest;
		int groupDigits = 0;
		do {
			if (groupDigits == 3) {
				text = new StringBuffer().append(",").append(text).toString();
				groupDigits = 0;
			}
			text = new StringBuffer().append(rest % 10).append(text).toString();
			groupDigits++;
		} while ((rest /= 10) > 0);
		if (value < 0)
			text = new StringBuffer().append("-").append(text).toString();

		return text;
	}

	private static void loadSounds() {
		DataInputStream dis = null;
		try {
			if (player != null)
				try {
					player.close();
				} catch (Exception e) {
				}
			musicTracks = null;
			player = null;
			dis = new DataInputStream("/sound".getClass().getResourceAsStream("/sound"));
			musicTracks = new byte[dis.readUnsignedByte()][];
			for (int i = 0; i < musicTracks.length; i++) {
				int len = dis.readInt();
				musicTracks[i] = new byte[len];
				dis.readFully(musicTracks[i], 0, len);
			}
			dis.close();
			currentTrack = -1;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				dis.close();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Does nothing while music is off or the index is negative. A track that is already playing is
	 * not interrupted by a request for the same or a higher index.
	 */
	public static void playTrack(int track) {
		if (!musicOn || track < 0)
			return;
		try {
			if (musicTracks[track] == null || (player != null && player.getState() == Player.STARTED && currentTrack <= track))
				return;
			try {
				if (currentTrack != track) {
					InputStream midiStream;
					if (player != null)
						stopMusic();
					midiStream = new ByteArrayInputStream(musicTracks[track]);
					player = Manager.createPlayer(midiStream, "audio/midi");
					player.prefetch();
					player.realize();
					try {
						midiStream.close();
					} catch (Exception e2) {
					}
				} else {
					player.stop();
				}
				player.start();
				currentTrack = track;
			} catch (Exception e) {
				// On failure the player is released. A failed restart of the same track is retried
				// once with a new player, because stopMusic resets currentTrack.
				int failed = currentTrack;
				stopMusic();
				if (failed == track)
					playTrack(track);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static int stopMusic() {
		try {
			if (player == null)
				return -1;
			try {
				player.stop();
				player.deallocate();
				player.close();
			} catch (Exception e) {
			}
			player = null;
			currentTrack = -1;
		} catch (Exception e) {
		}
		return -1;
	}

	private static void playPendingTrack() {
		if (pendingTrackId >= 0) {
			playTrack(pendingTrackId);
			pendingTrackId = -1;
		}
	}

	private static void adjustPalettes(int sheetIndex, SpriteSheet sheet) {
		if (sheetIndex == 0) {
			for (int i = 0; i < sheet.palettes.length; i++) {
				sheet.palettes[i][0] = sheet.palettes[i][3];
				sheet.palettes[i][1] = sheet.palettes[i][4];
			}
		} else if (sheetIndex == 8) {
			for (int i = 0; i < sheet.palettes.length; i++) {
				sheet.palettes[i][0] = sheet.palettes[i][3];
				sheet.palettes[i][1] = sheet.palettes[i][4];
			}
		} else if (sheetIndex == 9) {
			for (int i = 0; i < sheet.palettes.length; i++) {
				sheet.palettes[i][0] = sheet.palettes[i][1];
			}
		}
	}

	private static void scrollCredits() {
		if (!needsRedraw)
			return;
		screenGraphics.setClip(0, 0, 176, 220);
		screenGraphics.setColor(0x000000);
		screenGraphics.fillRect(0, 0, 176, 220);
		screenGraphics.setColor(0xFFFFFF);
		int lineHeight = font.wrapText("A", 176);

		for (int i = 0; i < creditLines.length; i++) {
			if (lineHeight * i - creditScroll > scrollMargin && lineHeight * i - creditScroll < 220 - scrollMargin) {
				font.drawText(screenGraphics, creditLines[i], 88, lineHeight * i - creditScroll, 17);
			}
		}
		// When the last line has scrolled past, redrawing stops and the left soft-key label
		// becomes 1037.
		if (lineHeight * creditLines.length + scrollMargin - 220 < creditScroll) {
			needsRedraw = false;
			setSoftKeys(1037, -1);
		}
		creditScroll += 1;
	}

    // Advances the camera and sprites, then executes script opcodes until a wait or the end of the script.
    private static void runScriptStep() {
        if (scriptPos == scriptEnd && scriptWait == 0) {
            endTask();
            return;
        }
        if (camSteps > 0) {
            camCurX = ((camSteps - 1) * camCurX + camTargetX) / camSteps;
            camCurY = ((camSteps - 1) * camCurY + camTargetY) / camSteps;
            camSteps--;
        }
        for (int i = 0; i < 40; i++) {
            Sprite sprite;
            if ((sprite = taskSprites[i]) != null && (sprite.flags & 0x20000000) == 0) {
                // Velocity set by opcode 31 is held in attributes[0] and attributes[1] in 8.8 fixed point and
                // is applied once per tick until both are zero.
                if (sprite.attributes != null && (sprite.attributes[0] != 0 || sprite.attributes[1] != 0)) {
                    sprite.posX += sprite.attributes[0];
                    sprite.posY += sprite.attributes[1];
                    sprite.getBounds();
                }
                if ((sprite.flags & 0x8000000) != 0 && sprite.isLastFrame()) {
                    sprite.applyFrameOffset();
                    sprite.dx = 0;
                    sprite.dy = 0;
                }
            }
        }
        do {
            if (scriptWait > 0) {
                --scriptWait;
                return;
            }
            if (scriptPos >= scriptEnd) {
                return;
            }
            int opPos = scriptPos;
            byte opcode = scriptData[scriptPos++];
            ++instrCount;
            switch (opcode) {
                case 11: {
                    int posX = getUShortLEUnsigned(scriptData, scriptPos);
                    scriptPos += 2;
                    int posY = getUShortLEUnsigned(scriptData, scriptPos);
                    scriptPos += 2;
                    int speed = scriptData[scriptPos++] & 0xFF;
                    camTargetX = posX << 8;
                    camTargetY = posY << 8;
                    if (speed == 0) {
                        camCurX = camTargetX;
                        camCurY = camTargetY;
                    }
                    camSteps = speed;
                    break;
                }
                case 21: {
                    int index = scriptData[scriptPos++] & 0xFF;
                    int layer = scriptData[scriptPos++] & 0xFF;
                    int sheetIndex = scriptData[scriptPos++] & 0xFF;
                    int posX = getUShortLEUnsigned(scriptData, scriptPos);
                    scriptPos += 2;
                    int posY = getUShortLEUnsigned(scriptData, scriptPos);
                    scriptPos += 2;
                    int drawLayer = scriptData[scriptPos++] & 0xFF;
                    taskSprites[index] = new Sprite(sheetIndex, posX, posY, drawLayer);
                    // An entity built from sheet 0 always gets flag 0x4000000 when it is created.
                    if (sheetIndex == 0) {
                        taskSprites[index].flags |= 0x4000000;
                    }
                    break;
                }
                case 22: {
                    int index = scriptData[scriptPos++] & 0xFF;
                    taskSprites[index] = null;
                    break;
                }
                case 23: {
                    int index = scriptData[scriptPos++] & 0xFF;
                    int mask = getIntLE(scriptData, scriptPos);
                    scriptPos += 4;
                    taskSprites[index].flags |= mask;
                    break;
                }
                case 24: {
                    int index = scriptData[scriptPos++] & 0xFF;
                    int mask = getIntLE(scriptData, scriptPos);
                    scriptPos += 4;
                    taskSprites[index].flags &= ~mask;
                    break;
                }
                case 25: {
                    int index = scriptData[scriptPos++] & 0xFF;
                    int anim;
                    // An operand byte of 255 stands for -1. When both are -1, the frame freeze
                    // is lifted (frameTimer 0) and animIndex and frameIndex are left unchanged.
                    if ((anim = scriptData[scriptPos++] & 0xFF) == 255) {
                        anim = -1;
                    }
                    int frame = scriptData[scriptPos++] & 0xFF;
                    if (frame == 255) {
                        frame = -1;
                    }
                    if (anim < 0 && frame < 0) {
                        taskSprites[index].frameTimer = 0;
                        break;
                    }
                    taskSprites[index].animIndex = anim;
                    taskSprites[index].frameIndex = frame;
                    taskSprites[index].frameTimer = -1;
                    break;
                }
                case 26: {
                    int index = scriptData[scriptPos++] & 0xFF;
                    int anim = scriptData[scriptPos++] & 0xFF;
                    taskSprites[index].setFrame(anim);
                    break;
                }
                case 27: {
                    int index = scriptData[scriptPos++] & 0xFF;
                    int anim = scriptData[scriptPos++] & 0xFF;
                    int slot = scriptData[scriptPos++] & 0xFF;
                    taskSprites[index].setFrame(anim + animBases[slot]);
                    break;
                }
                case 29: {
                    int index = scriptData[scriptPos++] & 0xFF;
                    taskSprites[index].applyFrameOffset();
                    break;
                }
                case 30: {
                    int index = scriptData[scriptPos++] & 0xFF;
                    int posX = getUShortLEUnsigned(scriptData, scriptPos);
                    scriptPos += 2;
                    int posY = getUShortLEUnsigned(scriptData, scriptPos);
                    taskSprites[index].posX = posX << 8;
                    taskSprites[index].posY = posY << 8;
                    scriptPos += 2;
                    break;
                }
                case 31: {
                    int index = scriptData[scriptPos++] & 0xFF;
                    // Velocity is read with getShortLE rather than the unsigned variant used for
                    // positions.
                    int vx = getShortLE(scriptData, scriptPos);
                    scriptPos += 2;
                    int vy = getShortLE(scriptData, scriptPos);
                    scriptPos += 2;
                    if (taskSprites[index].attributes == null) {
                        taskSprites[index].attributes = new int[2];
                    }
                    taskSprites[index].attributes[0] = vx << 8;
                    taskSprites[index].attributes[1] = vy << 8;
                    break;
                }
                case 33: {
                    int index = scriptData[scriptPos++] & 0xFF;
                    int layer = scriptData[scriptPos++] & 0xFF;
                    taskSprites[index].layer = layer;
                    break;
                }
                case 41: {
                    int index = scriptData[scriptPos++] & 0xFF;
                    if (!taskSprites[index].isLastFrame()) {
                        scriptPos = opPos;
                        --instrCount;
                        return;
                    }
                    break;
                }
                case 42: {
                    scriptWait = scriptData[scriptPos++] & 0xFF;
                    break;
                }
                case 43: {
                    int group = scriptData[scriptPos++] & 0xFF;
                    int value = scriptData[scriptPos++] & 0xFF;
                    if (group == 20) {
                        nextLevel();
                    }
                    if (group == 0) {
                        switch (value) {
                            case 0: {
                                Hero.ignoreMask = 0;
                                break;
                            }
                            case 1: {
                                Hero.ignoreMask = 294911;
                                break;
                            }
                            case 2: {
                                Sprite.player.flags &= ~8388608;
                                break;
                            }
                            case 3: {
                                Sprite.player.flags |= 8388608;
                                break;
                            }
                            case 4: {
                                Sprite.player.flags &= ~8388608;
                                Hero.ignoreMask = 0;
                                break;
                            }
                            case 5: {
                                Sprite.player.attributes[32] = 1;
                                break;
                            }
                            case 6: {
                                Sprite hero;
                                (hero = Sprite.player).attributes[32] = 0;
                                hero.state = 1;
                                hero.layer = 0;
                                break;
                            }
                            default:
                                break;
                        }
                    } else if (group == 4) {
                        switch (value) {
                            case 0: {
                                // Fade values change only the fade fields. Some cases leave
                                // letterboxHeight untouched, so the earlier start value carries over.
                                letterboxMode = 0;
                                letterboxTarget = 0;
                                letterboxHeight = 0;
                                break;
                            }
                            case 1: {
                                letterboxTarget = 40;
                                letterboxMode = 1;
                                letterboxHeight = 40;
                                break;
                            }
                            case 2: {
                                letterboxTarget = 40;
                                letterboxMode = 2;
                                break;
                            }
                            case 3: {
                                letterboxTarget = 40;
                                letterboxMode = 3;
                                break;
                            }
                            case 4: {
                                letterboxTarget = 40;
                                letterboxMode = 4;
                                letterboxHeight = 40;
                                break;
                            }
                            case 5: {
                                letterboxTarget = 40;
                                letterboxMode = 5;
                                break;
                            }
                            case 6: {
                                letterboxTarget = 40;
                                letterboxMode = 3;
                                break;
                            }
                            default:
                                break;
                        }
                    } else if (group == 3) {
                        GameCanvas.runSpriteEvent(value);
                    } else if (group == 6) {
                        Sprite sprite;
                        if ((sprite = findItemById(value)) != null) {
                            sprite.deactivate();
                        }
                    } else if (group == 11) {
                        GameCanvas.setTilePaletteSet(value);
                    } else if (group == 2) {
                        cameraMode = value;
                    } else if (group == 21 || group == 22 || group == 23 || group == 24 || group == 25) {
                        // Groups 21 to 25 start a portrait dialog. The group is kept in portraitKind
                        // as the portrait kind that drawPortrait uses, and the dialog timer
                        // restarts.
                        dialogMode = 0;
                        dialogTextId = value;
                        portraitKind = group;
                        dialogTimer = 0;
                    } else if (group == 26) {
                        dialogMode = 1;
                    } else if (group == 15) {
                        startShake(value);
                    } else if (group == 16) {
                        hudFlags = 0;
                    } else if (group == 17) {
                        hudFlags = 983055;
                    } else if (group == 18) {
                        if (value == 0) {
                            Sprite.player.attributes[11] = 1;
                        } else if (value == 1) {
                            Sprite.player.attributes[11] = 0;
                        }
                    } else if (group == 30) {
                        setScreen(9);
                        // Values below 10 are shifted up by 10, so puzzleRound is always 10 or
                        // more.
                        if (value < 10) {
                            puzzleRound = value + 10;
                        } else {
                            puzzleRound = value;
                        }
                    } else if (group == 31) {
                        dialogMode = 2;
                        dialogTextId = value;
                        Hero.ignoreMask = 16416;
                        textStep = 0;
                        pageState = -1;
                    } else if (group == 32) {
                        int id = value;
                        Sprite.player.posX = (taskSprites[id]).posX;
                        Sprite.player.posY = (taskSprites[id]).posY;
                    } else if (group == 19) {
                        taskSkippable = true;
                        GameCanvas.setSoftKeys(1036, -1);
                    } else if (group == 35) {
                        GameCanvas.playTrack(value);
                    } else if (group == 36) {
                        Sprite.player.attributes[45]++;
                    } else if (group == 41) {
                        endFlag = 1;
                    }
                    break;
                }
                case 46: {
                    int index = scriptData[scriptPos++] & 0xFF;
                    int base = scriptData[scriptPos++] & 0xFF;
                    animBases[index] = base;
                    break;
                }
                default: {
                    break;
                }
            }
        } while (scriptPos != scriptEnd);
    }

    static void runSpriteEvent(int id) {
        Sprite sprite;
        if ((sprite = findItemById(id)) != null) {
            sprite.activate();
        }
    }

    private static void drawPortrait(int textId, int kind) {
        int align = 0;
        int textX = 0;
        int textY = 0;
        // Each portrait kind chooses the text box: textX and textY are the x and y passed to
        // drawWrappedText, and align is its last argument. Any other kind draws at 0,0 with 0.
        if (kind == 21) {
            align = 17;
            textX = 88;
            textY = 23;
        } else if (kind == 22) {
            align = 17;
            textX = 88;
            textY = 37;
        } else if (kind == 23) {
            align = 3;
            textX = 88;
            textY = 90;
        } else if (kind == 24) {
            align = 36;
            textX = 5;
            textY = 141;
        } else if (kind == 25) {
            align = 40;
            textX = 171;
            textY = 141;
        }
        if (dialogMode == 0) {
            // For the first 9 timer ticks the palette set steps down through 8, 7 and 6 (one
            // every 3 ticks), then it stays at 0.
            if (dialogTimer < 9) {
                font.paletteSet = 8 - dialogTimer / 3;
            } else if (dialogTimer >= 9) {
                font.paletteSet = 0;
            }
        }
        font.drawWrappedText(screenGraphics, getString(textId), textX, textY, 168, align);
    }

    private static void drawTextPage(String text, int x, int y, int maxWidth, int maxHeight) {
        int step;
        int scan;
        // Reveals text a word at a time between pageStart and pageEnd. pageState < 0 means still
        // revealing, 0 means the page is full and waiting, and 1 means turn the page.
        if (pageEnd < text.length() - 1 && textStep < textStepLimit) {
            step = 3;
            scan = pageEnd + 1;
            // Find the end of the next word.
            while (scan < text.length()) {
                char c;
                if ((c = text.charAt(scan)) == ' ' ||
                        c == '/' ||
                        c == '-' ||
                        c == '\n' ||
                        scan == text.length() - 1) {
                    step = scan - pageEnd;
                    break;
                }
                ++scan;
            }
            if (scan == text.length() - 1) {
                step = scan - pageEnd + 1;
            }
            if (pageState < 0) {
                pageEnd += step;
                if (pageEnd > text.length() - 1) {
                    pageEnd = text.length();
                }
                // If the grown substring would wrap past maxHeight - 6, the step is taken back and
                // the page is marked full.
                if (font.wrapText(text.substring(pageStart, pageEnd), maxWidth) > maxHeight - 6) {
                    pageState = 0;
                    pageEnd -= step;
                }
            } else if (pageState == 1) {
                pageState = -1;
                int next = pageEnd + 1;
                pageEnd = next;
                pageStart = next;
                if (next >= text.length()) {
                    pageStart = pageEnd = text.length() - 1;
                }
            }
        } else {
            // When the text is all shown or textStep reaches textStepLimit, the dialog task ends.
            textStep = textStepLimit;
            dialogMode = -1;
            pageState = -1;
        }
        screenGraphics.setClip(0, 181, 176, 38);
        font.drawWrappedText(screenGraphics, text.substring(pageStart, pageEnd), x, y, maxWidth, 20);
        screenGraphics.setClip(0, 0, 176, 220);
    }

    private static void drawPanel() {
        backgroundSprite.drawFrame(screenGraphics, 1, 0, 88, 110, 0, 0, 0);
    }

    // Moves the value by 2 and reverses direction at the bounds 20 and 55.
    private static int stepHighlightAlpha(int value, int max, int min) {
        if (highlightRising) {
            value += 2;
        } else {
            value -= 2;
        }
        if (value >= 55 || value <= 20) {
            value = highlightRising ? 55 : 20;
            highlightRising = !highlightRising;
        }
        return value;
    }

    static boolean isGameInProgress() {
        // True for any currentLevel of 0 or more, and false for -1 or lower.
        if ((1 + GameCanvas.currentLevel) > 0) {
            return true;
        }
        return false;
    }

    private static short[] removeShortValue(short[] values, int value) {
        short[] result = new short[values.length - 1];
        int r = 0;
        int w = 0;
        while (r < values.length) {
            if (values[r] == value) {
                ++r;
            }
            if (r < values.length) {
                result[w] = values[r];
            }
            ++r;
            ++w;
        }
        return result;
    }

    private static void drawMainMenu() {
        highlightAlpha = stepHighlightAlpha(highlightAlpha, 55, 20);
        int startY = 110 - (menuCodes.length - 1) * 11 / 2;
        int i;
        if (!redrawPending) {
            // When redrawPending is false, only a narrow strip around menuX is repainted.
            screenGraphics.setClip(menuX - 10, startY - 20, 20, menuCodes.length * 11 + 90);
            drawPanel();
            screenGraphics.setClip(0, 0, 176, 220);
        }
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 176, 220);
            if (redrawPending) {
                drawPanel();
            }
            for (i = 0; i < menuCodes.length; i++) {
                font.paletteSet = 0;
                if (i == menuIndex) {
                    drawMenuRow(screenGraphics, 0, startY + 15 * i - 5, 176, 11, 16411947, highlightAlpha);
                } else {
                    drawMenuRow(screenGraphics, 0, startY + 15 * i - 5, 176, 11, 0, 20);
                }
                if (menuCodes[i] == 1027 && !skipHintShown) {
                    drawLabel(screenGraphics, getString(menuCodes[i]), 88, startY + 15 * i, 3);
                } else {
                    font.drawText(screenGraphics, getString(menuCodes[i]), 88, startY + 15 * i, 3);
                }
            }
            needsRedraw = false;
            redrawPending = false;
        }
        screenGraphics.setClip(0, startY + 15 * menuIndex - 5, 176, 11);
        drawPanel();
        drawMenuRow(screenGraphics, 0, startY + 15 * menuIndex - 5, 176, 11, 16411947, highlightAlpha);
        font.drawText(screenGraphics, getString(menuCodes[menuIndex]), 88, startY + 15 * menuIndex, 3);
    }

    private static void drawScrollList() {
        highlightAlpha = stepHighlightAlpha(highlightAlpha, 55, 20);
        if (!redrawPending) {
            screenGraphics.setClip(menuX - 10, 30, 20, menuCodes.length * 11 + 50);
            drawPanel();
            screenGraphics.setClip(0, 0, 176, 220);
        }
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 176, 220);
            if (redrawPending) {
                drawPanel();
            }
            int i = 0;
            // Only the first unlockedLevels codes are listed, so codes beyond that stay hidden.
            while (i < unlockedLevels) {
                // This clip uses menuIndex rather than i, so the panel behind the selected row is
                // repainted on each pass.
                screenGraphics.setClip(0, 50 + 13 * menuIndex - 5, 176, 11);
                drawPanel();
                screenGraphics.setClip(0, 0, 176, 220);
                if (i == menuIndex) {
                    drawMenuRow(screenGraphics, 0, 50 + 13 * i - 5, 176, 11, 16411947, highlightAlpha);
                } else {
                    drawMenuRow(screenGraphics, 0, 50 + 13 * i - 5, 176, 11, 0, 20);
                }
                screenGraphics.setClip(20, 0, 136, 220);
                font.paletteSet = 0;
                font.drawText(screenGraphics, getString(menuCodes[i]), 20, 50 + 13 * i, 6);
                ++i;
            }
            needsRedraw = false;
            redrawPending = false;
        }
        screenGraphics.setClip(0, 50 + 13 * menuIndex - 5, 176, 11);
        drawPanel();
        screenGraphics.setClip(0, 0, 176, 220);
        drawMenuRow(screenGraphics, 0, 50 + 13 * menuIndex - 5, 176, 11, 16411947, highlightAlpha);
        drawLabel(screenGraphics, getString(menuCodes[menuIndex]), 20, 50 + 13 * menuIndex, 6);
    }

    // Draws a label, scrolling it horizontally when it is wider than the available space.
    private static void drawLabel(Graphics graphics, String text, int x, int y, int flags) {
        int drawX;
        if (!text.equals(lastLabel)) {
            labelScroll = 0;
        }
        lastLabel = text;
        font.measureText(text);
        labelWidth = SpriteSheet.textMaxWidth;
        drawX = x;
        if ((flags & 8) != 0) {
            drawX -= labelWidth;
        } else if ((flags & 1) != 0) {
            drawX -= labelWidth >> 1;
        }
        if (gameState == 6 && labelWidth > 116) {
            font.drawText(graphics, text, 142 - labelWidth / 2, y, flags);
            return;
        }
        if (gameState != 6 && labelWidth > 176 - (drawX << 1)) {
            screenGraphics.setClip(20, 0, 136, 220);
            font.drawText(graphics, text, x - labelScroll, y, flags);
            labelScroll += 2;
            if (-labelScroll + labelWidth <= 0) {
                labelScroll = -136;
            }
        } else {
            font.drawText(graphics, text, x, y, flags);
        }
    }

    private static void drawBackground() {
        if (11 == GameCanvas.gameState || 11 == lastState) {
            GameCanvas.redrawScreen();
            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, 176, 221);
            screenGraphics.fillRect(0, 0, 176, 40);
            screenGraphics.fillRect(0, 181, 176, 40);
        } else if (18 == GameCanvas.gameState || 18 == lastState) {
            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, 176, 221);
            screenGraphics.fillRect(0, 0, 176, 221);
        }
        font.paletteSet = 0;
        font.drawText(screenGraphics, getString(1028), 88, 22, 3);
    }

    private static void drawSimpleList() {
        highlightAlpha = stepHighlightAlpha(highlightAlpha, 55, 20);
        int startY = 110 - (pauseMenuCodes.length - 1) * 11 / 2;
        screenGraphics.clipRect(0, 0, 176, 220);
        drawBackground();
        for (int i = 0; i < pauseMenuCodes.length; i++) {
            if (i == menuIndex) {
                drawMenuRow(screenGraphics, 0, startY + 15 * i - 5, 176, 11, 16411947, highlightAlpha);
            } else {
                drawMenuRow(screenGraphics, 0, startY + 15 * i - 5, 176, 11, 0, 20);
            }
            font.drawText(screenGraphics, getString(pauseMenuCodes[i]), 88, startY + 15 * i, 3);
        }
    }

    // Approximates the length of the vector (x, y) using shifts only.
    static int approximateMagnitude(int x, int y) {
        int absX;
        int absY;
        int minAbs;
        absX = x >= 0 ? x : -x;
        absY = y >= 0 ? y : -y;
        minAbs = absX > absY ? absY : absX;
        return absX + absY - (minAbs >> 1) - (minAbs >> 2) + (minAbs >> 3);
    }

    private static void drawMenuCursor(int y, int width, int height, int color) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // Only the highlight colour draws the animated cursor, using sequence 20 of the UI
        // sprite cycled by frameCounter. The y argument is used only for this cursor, and width
        // and height only to skip empty areas.
        if (color == 16411947) {
            font.paletteSet = 3;
            uiSprite.sheet.drawFrame(screenGraphics, 20, frameCounter % uiSprite.sheet.getAnimLength(20),
                    menuX, y + 5, 0, 0, 0);
        } else {
            font.paletteSet = 0;
        }
    }
}
