import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Screen controller and game loop host. All state is static, so only one canvas is meaningful at a
 * time; gameState holds the current screen id and nextState the screen being loaded behind the
 * loading screen.
 */
final class GameCanvas extends Canvas implements Runnable {
    private static DataInputStream dataStream;

    private static String[] labels;
    private static short[] levelData;
    private static short[] layoutTable;
    private static short[] frameTable;
    private static short[] backupLevelData;
    private static short[] menuLayoutE;
    private static short[] extraData;
    private static short[] menuLayoutG;

    static int gameState;
    private static int nextState;
    private static int lastState;
    private static int loadProgress;
    static boolean repaintNeeded;

    private static byte[][] bankData;
    private static byte[][] bankExtra;

    static Graphics screenGraphics;

    static SpriteSheet[] fonts;
    private static SpriteSheet font;
    private static Sprite activeSprite;
    private static SpriteSheet backgroundSprite;
    private static boolean stateFlag;
    private static boolean modeFlag;
    private static volatile boolean gameLoopRunning;

    public static int cursorCol;
    public static int cursorRow;
    private static SpriteSheet[] tileSprites;
    private static byte[][] tileFlags;

    private static byte[] buffer;
    public static byte[][] levelRecords;
    public static int[] counters;
    public static int[] bonusTimes;
    private static int[] cellCounts;
    private static int pendingReset;
    public static byte[] mapCells;
    private static byte[] recordBuffer;
    private static int prevVelX;
    public static int boundX;
    public static int boundY;
    static int[] viewBounds;
    static int[] clipBounds;
    static int cameraMode;
    private static long spawnMask;
    public static int actorCount;
    public static int effectCount;

    private static int gameMode;
    private static int bestLevelIndex;
    static int bestScore2;
    static int languageId;
    private static boolean extraMode;
    private static short[] menuCodes;
    private static int levelIndex;
    private static int continueCount;
    private static int confirmIndex;
    private static short[] menuCodes2;
    static int bonusPoints;
    static int musicId;
    static int delayFrames;
    public static long frameElapsedMs;
    static int clipFlags;
    public static int bonusPoints2;
    private static Image backImage;
    private static Graphics backGraphics;
    static int bgOffsetY;
    private static byte[] animationData;
    static int cursorX2;
    static int cursorY;
    static int pathStep;
    static int pathMax;
    private static boolean hasText;
    private static int menuX;
    private static int rerollCounter;
    private static int bestScore;
    private static int lastScore;
    private static long levelTimeMs;
    private static int introTicks;
    private static boolean newRecord;
    public static int inputFlags;
    private static long timeBudget;
    private static Sprite cursorSpriteA;
    private static Sprite cursorSprite;
    private static Sprite confirmSprite;
    private static Sprite cancelSprite;
    private static String levelText;
    private static int creditScroll;
    private static String[] creditLines;
    private static int creditFirst;
    private static int listTop;
    private static int[] levelScores;
    private static boolean returnFlag;
    public static int endFlag;
    private static int scrollMargin;

    /**
     * Enters screen "state": clears keys, records the previous screen in lastState, applies
     * per-screen setup, then stores the new state and requests a repaint. gameState is assigned
     * only at the end, so setup code that reads gameState still sees the screen being left.
     */
    private static void changeScreen(int state) {
        clearKeys();
        lastState = gameState;
        hasText = true;
        menuX = 25;
        switch (state) {
            case 1:
                // Marks that music was stopped for loading, so entering screen 6 afterwards
                // restarts track 0 once and clears the mark.
                returnFlag = true;
                stopMusic();
                playTrack(-1);
                setPointer(-1, -1);
                break;
            case 2:
                menuX = 60;
                loadSettings(false);
                setPointer(1035, -1);
                break;
            case 3:
                setPointer(-1, -1);
                break;
            case 5:
                clearKeys();
                stopMusic();
                playPendingTrack();
                setPointer(1019, -1);
                break;
            case 6:
                // The menu cursor starts at continueCount, which screen 21 resets to 0.
                levelIndex = continueCount;
                levelTimeMs = 0L;
                if (returnFlag) {
                    playTrack(0);
                    returnFlag = false;
                }
                clearLevelData(true);
                clearPieces();
                loadSpriteSheet();
                // menuCodes points at the shared backupLevelData array. removeShortValue is
                // expected to return a new array, because assigning its result keeps the source
                // table intact for the next visit.
                menuCodes = backupLevelData;
                if (!isTimerActive()) {
                    menuCodes = removeShortValue(menuCodes, 1037);
                }
                setPointer(1035, -1);
                break;
            case 7:
            case 8:
                if (state == 8) {
                    playTrack(1);
                    Sprite.hero.score = 0;
                } else if (state == 7) {
                    playTrack(2);
                }
                setPointer(1037, -1);
                clipFlags = 0;
                break;
            case 9:
                clearKeys();
                playPendingTrack();
                resetCursor();
                break;
            case 11:
            case 18:
                stopMusic();
                setPointer(1035, 1013);
                if (state == 11) {
                    menuCodes2 = layoutTable;
                } else {
                    menuCodes2 = frameTable;
                }
                levelIndex = 0;
                break;
            case 12:
                menuX = 10;
                menuCodes = levelData;
                levelIndex = 0;
                setPointer(1035, 1013);
                break;
            case 13: {
                creditFirst = 0;
                levelText = getString(1030);
                int markerIndex;
                // substitute the MIDlet version for the placeholder
                if ((markerIndex = levelText.indexOf("X.X.X")) >= 0) {
                    levelText = new StringBuffer().append(levelText.substring(0, markerIndex)).append(((MIDlet) GloftMUM3.midlet).getAppProperty("MIDlet-Version")).append(levelText.substring(markerIndex + 5)).toString();
                }
                // wrapText fills SpriteSheet.lineBreaks for a 176-pixel width, and the loop below
                // slices the string at those break positions.
                font.wrapText(levelText, 176);
                int lineCount;
                creditLines = new String[lineCount = font.countLines(levelText, 176)];
                int textLength = levelText.length();
                for (int i = 0; i < lineCount; i++) {
                    // Each line starts one character past the previous break, which drops the
                    // break character itself.
                    int start = i > 0 ? SpriteSheet.lineBreaks[i - 1] + 1 : 0;
                    // A break that lands on '-' keeps the hyphen in the line. A break at or past
                    // the text length is used as the end index directly.
                    int end = SpriteSheet.lineBreaks[i] < textLength && levelText.charAt(SpriteSheet.lineBreaks[i]) == '-' ? SpriteSheet.lineBreaks[i] + 1 : SpriteSheet.lineBreaks[i];
                    creditLines[i] = levelText.substring(start, end);
                }
                // The full text is dropped once it has been split; only creditLines is kept.
                // textStart and textEnd are set to -1 to mark no text selection.
                levelText = null;
                SpriteSheet.textStart = -1;
                SpriteSheet.textEnd = -1;
                setPointer(1037, 1013);
                break;
            }
            case 14:
                setPointer(1035, 1013);
                confirmIndex = 1;
                break;
            case 15:
                introTicks = 0;
                // The elapsed level time is turned into whole seconds, which are subtracted from
                // the score. For example, 83,400 ms gives 83.
                rerollCounter = (int) levelTimeMs / 1000;
                // Score is stats[45]·200 + stats[44]·100 − bestScore·500 − seconds, clamped at 0.
                // For example, 3·200 + 5·100 − 1·500 − 83 = 517.
                if ((lastScore = ((Sprite) Sprite.hero).stats[45] * 200 + ((Sprite) Sprite.hero).stats[44] * 100 - bestScore * 500 - rerollCounter) < 0) {
                    lastScore = 0;
                }
                // The score is halved when languageId is 0 and doubled when it is 2, so the clamp
                // above runs first and the result is never negative.
                if (languageId == 0) {
                    lastScore >>= 1;
                } else if (languageId == 2) {
                    lastScore <<= 1;
                }
                // Only a strictly higher score replaces the stored best for this mode and is
                // saved. A tie leaves newRecord false.
                if (levelScores[gameMode] < lastScore) {
                    levelScores[gameMode] = lastScore;
                    newRecord = true;
                    saveRecords();
                } else {
                    newRecord = false;
                }
                setPointer(-1, -1);
                break;
            case 16:
                menuCodes = menuLayoutE;
                // Entries 1065 and 1077 are shown only when screen 16 is opened from screen 6, 14
                // or 19.
                if (lastState != 6 && lastState != 19 && lastState != 14) {
                    menuCodes = removeShortValue(menuCodes, 1065);
                    menuCodes = removeShortValue(menuCodes, 1077);
                }
                levelIndex = 0;
                setPointer(1035, 1013);
                break;
            case 17:
                menuCodes = extraData;
                levelIndex = 0;
                setPointer(1035, 1013);
                break;
            case 19:
                setPointer(-1, 1013);
                break;
            case 20:
                setPointer(-1, 1013);
                listTop = 34;
                break;
            case 21:
                continueCount = 0;
                menuCodes = menuLayoutG;
                if (!extraMode) {
                    menuCodes = removeShortValue(menuCodes, 1064);
                }
                // The cursor starts on the current languageId entry, so the list order is assumed
                // to match the language ids.
                levelIndex = languageId;
                setPointer(1035, 1013);
                break;
            case 22:
                setPointer(-1, 1013);
                break;
            case 23:
                setPointer(1037, -1);
                break;
            case 26:
            case 27:
                loadProgress = 0;
                break;
            case 97: {
                try {
                    openResource("/lv8");
                    // If loading the bank fails, bankData is left as it was and the text below is
                    // still built from getString.
                    bankData = readByteArrays(dataStream);
                    closeResource();
                } catch (Exception error) {
                    Exception error2 = error;
                    error.printStackTrace();
                }
                levelText = new StringBuffer().append(getString(0)).append("\n").append(getString(1)).append("\n").append(getString(2)).append("\n").toString();
                int lineCount;
                // This list is sliced without calling wrapText here first, so it uses whatever
                // SpriteSheet.lineBreaks currently holds from countLines.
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
                // Credits start scrolling 220 pixels before scrollMargin.
                creditScroll = scrollMargin - 220;
                setPointer(-1, -1);
                break;
            }
        }
        gameState = state;
        repaintNeeded = true;
    }

    /**
     * Any stream that is already open is closed first, so there is only one open stream at a time,
     * held in dataStream.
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
     * Queues "state" and shows the loading screen (1). advanceLoad then runs one step per call
     * until the target screen is entered.
     */
    private static void setScreen(int state) {
        nextState = state;
        changeScreen(1);
        loadProgress = 0;
    }

    // loads the pending screen's resources one step per call
    private void advanceLoad() {
        switch (nextState) {
            case 5:
                GameCanvas canvas = this;
                Object placeholder = null;
                try {
                    if (loadProgress == 2) {
                        backgroundSprite = null;
                        clearLevelData(true);
                        // 192×208 off-screen buffer that the background is drawn into.
                        backGraphics = (backImage = Image.createImage(192, 208)).getGraphics();
                        resetSlot(1);
                        if (isFinalStage()) {
                            Sprite.bgOffsetY = 0;
                        } else {
                            Sprite.bgOffsetY = 8;
                        }
                        // The trail palette is chosen by mode: modes 0 to 3, modes 4 to 6, and 7
                        // and above each get their own palette.
                        if (gameMode <= 3) {
                            Hero.trailColors = Hero.sparkColors;
                        } else if (gameMode <= 6) {
                            Hero.trailColors = Hero.glowColors;
                        } else {
                            Hero.trailColors = Hero.flameColors;
                        }
                    } else if (loadProgress == 4) {
                        loadSettings(true);
                        saveRecords();
                        if (bestLevelIndex < gameMode) {
                            bestLevelIndex = gameMode;
                        }
                        levelRecords = new byte[3][];
                        tileFlags = new byte[3][];
                        // Level files are named /lv1 and upward, one for each gameMode.
                        openResource(new StringBuffer().append("/lv").append(gameMode + 1).toString());
                        bankData = readByteArrays(dataStream);
                        pendingReset = dataStream.readUnsignedByte();
                        DataInputStream in = dataStream;
                        // A marker value of 99 means the rest of the level data lives in another
                        // resource. That resource's name follows the marker, and the real reset
                        // value is read from it.
                        if (pendingReset == 99) {
                            String path;
                            openResource(path = dataStream.readUTF());
                            in = dataStream;
                            pendingReset = dataStream.readUnsignedByte();
                        }
                        labels = new String[3];
                        counters = new int[3];
                        bonusTimes = new int[3];
                        cellCounts = new int[3];
                        // Layer 0's width and height set the cursor limits, and the cell count is
                        // their product.
                        cursorCol = counters[0] = readShortLE(in);
                        cursorRow = bonusTimes[0] = readShortLE(in);
                        cellCounts[0] = cursorCol * cursorRow;
                        int len = in.readInt();
                        levelRecords[0] = readBytes(in, len);
                        int len1 = in.readInt();
                        tileFlags[0] = readBytes(in, len1);
                        labels[0] = in.readUTF();
                        // The final stage has no layer 1. Its labels[1] stays null, so no tile
                        // sheet is built for it later.
                        if (!isFinalStage()) {
                            counters[1] = readShortLE(in);
                            bonusTimes[1] = readShortLE(in);
                            cellCounts[1] = counters[1] * bonusTimes[1];
                            int len2 = in.readInt();
                            levelRecords[1] = readBytes(in, len2);
                            int len3 = in.readInt();
                            tileFlags[1] = readBytes(in, len3);
                            labels[1] = in.readUTF();
                        }
                        counters[2] = readShortLE(in);
                        bonusTimes[2] = readShortLE(in);
                        cellCounts[2] = counters[2] * bonusTimes[2];
                        int len2 = in.readInt();
                        levelRecords[2] = readBytes(in, len2);
                    } else if (loadProgress == 6) {
                        int len;
                        // This step reads from dataStream, which the previous step left open.
                        recordBuffer = new byte[len = dataStream.readInt()];
                        dataStream.read(recordBuffer);
                        parseTasks(recordBuffer);
                        startTask(0);
                    } else if (loadProgress == 8) {
                        int len = dataStream.readInt();
                        animationData = readBytes(dataStream, len);
                    } else if (loadProgress == 10) {
                        closeResource();
                    } else if (loadProgress == 12) {
                        tileSprites = new SpriteSheet[3];
                        for (int i = 0; i < labels.length; i++) {
                            if (labels[i] != null) {
                                tileSprites[i] = new SpriteSheet();
                                // Tile sheets are read through streams of their own and do not use
                                // dataStream, so the step-10 close does not affect them.
                                tileSprites[i].parse(new DataInputStream(((Object) canvas).getClass().getResourceAsStream(labels[i])));
                            }
                        }
                        labels = null;
                    } else if (loadProgress != 14) {
                        if (loadProgress == 16) {
                            openResource("/phy");
                            DataInputStream in;
                            int len = (in = dataStream).readInt();
                            buffer = readBytes(in, len);
                        } else if (loadProgress == 18) {
                            buildTileMap();
                        } else if (loadProgress == 20) {
                            if (isFinalStage()) {
                                buffer = null;
                                levelRecords[2] = null;
                            }
                        } else if (loadProgress == 22) {
                            closeResource();
                        } else if (loadProgress != 24) {
                            // Each call in this range handles one record of the sprite pack. A
                            // record holds a sheet index, a length and its data. Negative codes
                            // switch files: −1 closes the stream, and −n opens "/spr" followed by
                            // n.
                            if (loadProgress >= 26 && loadProgress < 92) {
                                if (dataStream == null && loadProgress == 26) {
                                    openResource("/spr");
                                    if (isFinalStage()) {
                                        // These bits mark extra sheet indices to keep, depending
                                        // on whether this is the final stage.
                                        spawnMask |= 0x200004000000L;
                                    } else {
                                        spawnMask |= 0x14004040L;
                                    }
                                }
                                if (dataStream != null) {
                                    byte code;
                                    if ((code = dataStream.readByte()) >= 0) {
                                        int len;
                                        if ((len = dataStream.readInt()) > 0) {
                                            // A sheet is loaded only when its bit is set in
                                            // spawnMask and the index is inside fonts. If the
                                            // sheet is already loaded, its bytes are skipped so
                                            // the stream stays aligned.
                                            if ((spawnMask & 1L << code) != 0L && code < fonts.length) {
                                                if (fonts[code].flags == 0) {
                                                    fonts[code].load(dataStream);
                                                    fonts[code].setCacheBase(3);
                                                    // Sheets 0, 8 and 9, the bits of 0x301, also get
                                                    // advanceFrames right after loading.
                                                    if ((0x301L & 1L << code) != 0L) {
                                                        advanceFrames(code, fonts[code]);
                                                    }
                                                } else {
                                                    dataStream.skipBytes(len);
                                                }
                                            } else {
                                                // sheet not needed: release it and skip its data
                                                if (code < fonts.length) {
                                                    if (fonts[code] != null) {
                                                        SpriteSheet sprite;
                                                        (sprite = fonts[code]).flags = 0;
                                                        sprite.frameCount = 0;
                                                        sprite.paletteIndex = null;
                                                        sprite.offsetX = null;
                                                        sprite.offsetY = null;
                                                        sprite.widths = null;
                                                        sprite.heights = null;
                                                        sprite.tileIds = null;
                                                        sprite.offsetsX = null;
                                                        sprite.offsetsY = null;
                                                        sprite.tileFlags = null;
                                                        sprite.layerIndex = null;
                                                        sprite.frameRects = null;
                                                        sprite.rowCounts = null;
                                                        sprite.rowStart = null;
                                                        sprite.frameStart = null;
                                                        sprite.glyphMetrics = null;
                                                        sprite.frameTable = null;
                                                        sprite.sequenceLengths = null;
                                                        sprite.frameOffsets = null;
                                                        sprite.palettes = null;
                                                        sprite.packMode = 0;
                                                        sprite.pixelOffsets = null;
                                                        sprite.pixelData = null;
                                                        SpriteSheet sprite1;
                                                        (sprite1 = fonts[code]).images = null;
                                                    }
                                                    fonts[code] = null;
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
                                // The break skips the += 2 below, so the sprite records advance
                                // one by one. Without it, half of the records would not be
                                // processed.
                                loadProgress++;
                                break;
                            }
                            if (loadProgress == 92) {
                                SpriteSheet.initCache(3, 80);
                            } else if (loadProgress == 94) {
                                updateView();
                            } else if (loadProgress == 96) {
                                clearSnapshot();
                                releaseSlots();
                                restoreSnapshot();
                            } else if (loadProgress >= 100) {
                                closeResource();
                            }
                        }
                    }
                    System.gc();
                } catch (Exception error) {
                    Exception error2 = error;
                    error.printStackTrace();
                }
                loadProgress += 2;
                break;
            case 9:
                try {
                    if (loadProgress == 0) {
                        openResource("/minigame");
                        dataStream.readInt();
                        cursorSpriteA = new Sprite();
                        cursorSprite = new Sprite();
                        confirmSprite = new Sprite();
                        cancelSprite = new Sprite();
                        ((Sprite) cursorSpriteA).sheet = new SpriteSheet();
                        ((Sprite) cursorSpriteA).sheet.load(dataStream);
                        ((Sprite) cursorSpriteA).sheet.setCacheBase(4);
                        ((Sprite) cursorSprite).sheet = ((Sprite) cursorSpriteA).sheet;
                        ((Sprite) confirmSprite).sheet = ((Sprite) cursorSprite).sheet;
                        ((Sprite) cancelSprite).sheet = ((Sprite) cursorSprite).sheet;
                        SpriteSheet.initCache(3, 80);
                        ((Sprite) cursorSprite).sheet.setCacheBase(3);
                        SpriteSheet.initCache(3, 80);
                        ((Sprite) confirmSprite).sheet.setCacheBase(3);
                        SpriteSheet.initCache(3, 80);
                        ((Sprite) cancelSprite).sheet.setCacheBase(3);
                        SpriteSheet.initCache(3, 80);
                        bankExtra = readByteArrays(dataStream);
                        closeResource();
                    } else if (loadProgress != 1) {
                        if (loadProgress == 2) {
                            buildBoard();
                            timeBudget = 0L;
                        }
                    }
                    loadProgress++;
                    break;
                } catch (Exception exception1) {
                    break;
                }
        }
        // Screen 5 is entered only after step 100 has closed the stream. The two delay frames hold
        // off play right after the switch.
        if (loadProgress > 100 && nextState == 5) {
            changeScreen(nextState);
            delayFrames = 2;
            return;
        }
        // The minigame is ready after steps 0 to 2, so it is entered once the counter passes 3.
        if (nextState == 9 && loadProgress > 3) {
            changeScreen(nextState);
            SpriteSheet.initCache(4, 80);
        }
    }

    private static void nextLevel() {
        // Levels wrap around after mode 6 and return to mode 0.
        gameMode = ++gameMode % 7;
        setScreen(5);
    }

    private static void clearLevelData(boolean reset) {
        counters = null;
        bonusTimes = null;
        cellCounts = null;
        tileSprites = null;
        levelRecords = null;
        tileFlags = null;
        mapCells = null;
        buffer = null;
        recordBuffer = null;
        endTask();
        SpriteSheet.releaseCache(3);
        SpriteSheet.releaseCache(1);
        backImage = null;
        backGraphics = null;
        bankData = null;
        // Every slot gets a new empty sheet, so later code can read flags without checking for
        // null.
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = null;
            fonts[i] = new SpriteSheet();
        }
        if (reset) {
            resetGame();
        }
        animationData = null;
        spawnMask = 0L;
        clearSnapshot();
        System.gc();
    }

    /**
     * Loads the shared /sp sheet only once. If loading fails, backgroundSprite may stay null, so
     * the next call tries again.
     */
    private static void loadSpriteSheet() {
        if (backgroundSprite != null) {
            return;
        }
        try {
            openResource("/sp");
            dataStream.readInt();
            (backgroundSprite = new SpriteSheet()).load(dataStream);
            // Images are built once and the raw pixels are then released.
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
     * Each non-negative level byte, taken unsigned, indexes the buffer table. Negative bytes leave
     * the cell at 0. This needs levelRecords[2] and buffer to be loaded, so it runs before step 20
     * releases them.
     */
    private static void buildTileMap() {
        mapCells = new byte[levelRecords[2].length];
        for (int i = 0; i < mapCells.length; i++) {
            if (levelRecords[2][i] >= 0) {
                mapCells[i] = buffer[levelRecords[2][i] & 0xff];
            }
        }
    }
}
