import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable {
    // Board sizes per difficulty, as width/height pairs
    private static byte[] boardSizes = {4, 4, 5, 4, 6, 4, 5, 5, 7, 4, 6, 5, 7, 5, 6, 6};
    private static int defaultSetting = 4;
    private static int menuIndex;
    private static int menuTop;
    private static int menuSize;
    private static String[] menuItems;
    private static int currentTask;
    private static short[] levelData;
    private static short[] backupLevelData;
    private static short[] levelScores;
    private static short[] levelTimes;
    static int gameState;
    static boolean needsRedraw;
    private static byte[][] bankBase;
    private static byte[][] bankData;
    private static byte[][] bankExtra;
    static Graphics screenGraphics;
    private static SpriteSheet font;
    private static Sprite activeSprite;
    private static Sprite secondarySprite;
    private static boolean paused;
    private static boolean soundOn;
    private static volatile boolean running;
    static int frameCount;
    public static int keyCode;
    private static SpriteSheet[] sheets;
    public static byte[][] rawData;
    public static int[] intTable;
    public static byte[] byteTable;
    private static byte[] recordBuffer;
    public static boolean dirty;
    public static int cameraX;
    public static int cameraY;
    private static int savedRow;
    private static int savedCol;
    private static int savedPhase;
    private static int savedSlot;
    public static int hintsLeft;
    public static int hoverIndex;
    public static int boundX;
    public static int boundY;
    static Sprite focusActor;
    static int cameraMode;
    private static Sprite[] entityPool;
    private static int entityCount;
    public static Sprite[] actorPool;
    public static int actorCount;
    private static Sprite[] activeItems;
    private static int activeCount;
    public static Monster[] characters;
    public static int effectCount;
    private static int gameMode;
    private static int bestLevelIndex;
    static int bestScore2;
    private static short[] menuCodes;
    private static int fadeStart;
    private static int fadeStep;
    static int delayFrames;
    private static int anchorY;
    private static int anchorX;
    private static int fadeStep2;
    private static int fadeSteps;
    private static boolean fading;
    private static int flashTime;
    private static int flashCount;
    public static long frameElapsedMs;
    static int clipFlags;
    private static int ticks;
    private static int[] savedState;
    private static int[][] mapGrid;
    private static int savedSpriteCount;
    private static int savedCount;
    private static short[] snapshotIds;
    private static int snapshotRevision;
    private static int liveCount;
    private static short[] liveIds;
    private static int redrawCounter;
    private static int dialogTimer;
    static int cursorX2;
    static int cursorY;
    static int pathStep;
    static int cursorX;
    private static int limit;
    static int blink;
    private static boolean hasText;
    static int eventId;
    private static int waitTicks;
    private static int idleTicks;
    private static int lastScore;
    private static int blinkTimer;
    private static String keyBuffer;
    private static int[] keyDigits;
    private static boolean hashPressed;
    public static int inputFlags;
    private static int historyIndex;
    private static String[] keyPatterns;
    private static int difficulty;
    private static long timeBudget;
    private static boolean boardReady;
    private static int subState;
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
    private static int boardWidth;
    private static int boardHeight;
    private static int maxPath;
    private static int boardOriginX;
    private static int boardOriginY;
    private static int selCol;
    private static int selRow;
    private static int selRotation;
    public static int endFlag;

    private static void drawPanel(Graphics graphics, int x, int y, int width, int height, int color, int alpha) {
        fillBand(y, 176, height, color);
    }

    private static void setAnchor(int newAnchorX, int newAnchorY) {
        // Nothing is written when the anchor is unchanged.
        if (anchorX == newAnchorX && anchorY == newAnchorY)
            return;
        anchorX = newAnchorX;
        anchorY = newAnchorY;
    }

    static void returnToMenu() {
        if (gameState == 5
                || gameState == 9) {
            endTask();
            changeScreen(8);
        }
    }

    static void advanceLevel() {
        if (gameState == 5) {
            setBlockMask(294911, 0);
            idleTicks = 0;
            changeScreen(7);
            // The highest unlocked level is raised to the mode after next and capped at 7, so with
            // modes starting at 0 it stays in 2..7.
            if (bestLevelIndex < 1 + gameMode + 1)
                bestLevelIndex = 1 + gameMode + 1;
            if (bestLevelIndex >= 8)
                bestLevelIndex = 7;
            saveSettings();
        }
    }

    private static void resetGame() {

        actorPool = new Sprite[100];
        actorCount = 0;
        activeItems = new Sprite[50];
        activeCount = 0;
        characters = new Monster[30];
        effectCount = 0;
        entityPool = null;
        entityCount = 0;
        lastScore = 0;
        releaseSelection();
        dialogTimer = 0;
        currentTask = -1;
        resetCursor();
        Sprite.resetAll();
        Hero.reset();
        // Sprites are reset a second time after Hero.reset.
        Sprite.resetAll();
        cameraMode = 0;
        fadeStart = 0;
        fadeStep = 0;
        fadeStep2 = 0;
        fadeSteps = 0;
        fading = false;
        flashTime = 0;
        flashCount = 0;
        clipFlags = 983055;
        ticks = 0;
        cameraX = 0;
        cameraY = 0;
        savedRow = 0;
        savedCol = 0;
        savedPhase = 0;
        savedSlot = 0;
        dialogTimer = 0;
        blinkTimer = -1;
        dirty = false;
        endFlag = 0;
    }

    private static void resetCursor() {
        pathStep = 0;
        cursorX2 = 0;
        cursorY = 0;
        blink = -1;
    }

    static void releaseSelection() {
        if (focusActor != null) {
            focusActor.state = 0;
            focusActor.detach();
            focusActor = null;
        }
    }

    private static void restoreSnapshot() {
        releaseSelection();
        resetGame();
        // Settings are reloaded only when there is no snapshot for the current mode; with a
        // matching snapshot the saved state is overlaid below instead.
        if (snapshotRevision != gameMode || mapGrid == null)
            loadSettings(true);
        parseTasks(recordBuffer);
        sortItems(0);
        bestScore2 = 0;
        if (snapshotRevision == gameMode && mapGrid != null) {
            int i;
            for (i = 0; i < savedCount; i++)
                liveIds[i] = snapshotIds[i];
            liveCount = savedCount;
            for (i = 0; i < entityCount; i++) {
                int j = 0;
                for (; j < savedSpriteCount; j++) {
                    // Entities are matched to records by id, so entity ids must be unique within
                    // the pool.
                    if (mapGrid[j][0] == entityPool[i].id) {
                        int[] arr = mapGrid[j];
                        Sprite sprite = entityPool[i];
                        sprite.posX = arr[1];
                        sprite.posY = arr[2];
                        sprite.destX = arr[3];
                        sprite.destY = arr[4];
                        sprite.direction = arr[5];
                        sprite.state = arr[6];
                        sprite.stateTimer = arr[7];
                        sprite.animation = arr[9];
                        sprite.frame = arr[10];
                        sprite.frameTimer = arr[11];
                        sprite.flags = arr[12];
                        int len1 = sprite.values != null ? sprite.values.length : 0;
                        int len2 = sprite.counters != null ? sprite.counters.length
                                : 0;
                        for (int k = 0; k < len1; k++) {
                            sprite.values[k] = arr[13 + k];
                        }
                        for (int k = 0; k < len2; k++) {
                            sprite.counters[k] = arr[13 + len1 + k];
                        }
                        break;
                    }
                }
                int k_ = 0;
                for (; k_ < liveCount; k_++) {
                    // Entities whose id was in the saved live list are taken out of the item list
                    // after their state is restored.
                    if (liveIds[k_] == entityPool[i].id) {
                        removeItem(entityPool[i]);
                        break;
                    }
                }
            }

            Hero.ignoreMask = savedState[0];
            Hero.actionMode = savedState[1];
            Hero.actionFlags = savedState[2];
            Hero.actionType = savedState[3];
            Hero.clearPending = savedState[4] != 0;
            Hero.forcedFlag = savedState[5] != 0;
            Hero.actionTimer = savedState[6];
            Hero.flagC = savedState[7] != 0;
            cameraMode = savedState[8];
            fadeStart = savedState[9];
            fadeStep = savedState[10];
            fadeStep2 = savedState[13];
            fadeSteps = savedState[14];
            fading = savedState[15] != 0;
            flashTime = savedState[16];
            flashCount = savedState[17];
            clipFlags = savedState[18];
            ticks = savedState[19];
            cameraX = savedState[20];
            cameraY = savedState[21];
            savedRow = savedState[22];
            savedCol = savedState[23];
            savedPhase = savedState[24];
            savedSlot = savedState[25];
            hintsLeft = savedState[27];
            hoverIndex = savedState[29];
            boundX = savedState[26];
            boundY = savedState[28];
            bestScore2 = savedState[30];
        }
        SpriteSheet sheet = ((Sprite) Sprite.player).sheet;
        int zero = 0;
        SpriteSheet sheetCopy = sheet;
        sheet.currentFrame = zero;
        if (!hasTileMap())
            buildTileMap();
        if (snapshotRevision != gameMode || mapGrid == null)
            centerView();
        waitTicks = 0;
        delayFrames = 2;
        redrawCounter = 6;
        // redrawCounter is set both before and after tick, so the first frames after the restore
        // redraw even if tick changes the counter.
        tick();
        redrawCounter = 6;
    }

    public static void saveSnapshot() {
        snapshotRevision = gameMode;
        savedSpriteCount = 0;
        // Room is fixed at 300 records; more live entities with ids would overflow mapGrid.
        mapGrid = new int[300][];
        for (int i = 0; i < entityCount; i++) {
            Sprite sprite;
            // Entities with id -1 are never saved, and on restore they match no record.
            if ((sprite = entityPool[i]).id != -1) {
                // Record layout: id, state fields at 1..12, then values, then counters
                int len1 = sprite.values != null ? sprite.values.length : 0;
                int len2 = sprite.counters != null ? sprite.counters.length : 0;
                // Record layout is id at 0, state fields at 1..12 with slot 8 unused, then values,
                // then counters. restoreSnapshot reads it back in the same order, so the two must
                // change together.
                int[] arr = new int[13 + len1 + len2];
                arr[0] = sprite.id;
                arr[1] = sprite.posX;
                arr[2] = sprite.posY;
                arr[3] = sprite.destX;
                arr[4] = sprite.destY;
                arr[5] = sprite.direction;
                arr[6] = sprite.state;
                // Sprites of type 35 are always stored in state 0.
                if (sprite.type == 35)
                    arr[6] = 0;
                arr[7] = sprite.stateTimer;
                arr[9] = sprite.animation;
                arr[10] = sprite.frame;
                arr[11] = sprite.frameTimer;
                arr[12] = sprite.flags;
                for (int k = 0; k < len1; k++)
                    arr[13 + k] = sprite.values[k];
                for (int k = 0; k < len2; k++)
                    arr[13 + len1 + k] = sprite.counters[k];
                mapGrid[savedSpriteCount] = arr;
                savedSpriteCount++;
            }
        }

        for (int i = 0; i < liveCount; i++)
            snapshotIds[i] = liveIds[i];
        savedCount = liveCount;
        blinkTimer = 0;
        savedState = null;
        // Slots 11 and 12 are never written, and restore never reads them.
        savedState = new int[31];

        savedState[0] = Hero.ignoreMask;
        savedState[1] = Hero.actionMode;
        savedState[2] = Hero.actionFlags;
        savedState[3] = Hero.actionType;
        savedState[4] = Hero.clearPending ? 1 : 0;
        savedState[5] = Hero.forcedFlag ? 1 : 0;
        savedState[6] = Hero.actionTimer;
        savedState[7] = Hero.flagC ? 1 : 0;
        savedState[8] = cameraMode;
        savedState[9] = fadeStart;
        savedState[10] = fadeStep;
        savedState[13] = fadeStep2;
        savedState[14] = fadeSteps;
        savedState[15] = fading ? 1 : 0;
        savedState[16] = flashTime;
        savedState[17] = flashCount;
        savedState[18] = clipFlags;
        savedState[19] = ticks;
        savedState[20] = cameraX;
        savedState[21] = cameraY;
        savedState[22] = savedRow;
        savedState[23] = savedCol;
        savedState[24] = savedPhase;
        savedState[25] = savedSlot;
        savedState[27] = hintsLeft;
        savedState[29] = hoverIndex;
        savedState[26] = boundX;
        savedState[28] = boundY;
        savedState[30] = bestScore2;
    }

    private static void clearSnapshot() {
        mapGrid = null;
        liveCount = 0;
        savedSpriteCount = 0;
        savedCount = 0;
        savedState = null;
    }


    private static void updateOverlays() {
        if (hashPressed) {
            keyBuffer = "";
            // The last entered digit, the one taken before '#', is dropped; only the first
            // historyIndex-1 digits form the code.
            for (int i = 0; i < historyIndex - 1; i++)
                keyBuffer = new StringBuffer().append(keyBuffer)
                        .append(Integer.toString(keyDigits[i])).toString();
            historyIndex = 0;
            hashPressed = false;
            hasText = true;
        }
        for (int i = 0; i < keyPatterns.length; i++)
            if (keyBuffer.equals(keyPatterns[i])) {
                // A matching code toggles its own bit, so entering it again switches the feature
                // off.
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
            bestLevelIndex = levelData.length;
            needsRedraw = true;
            if (gameMode <= 0)
                gameMode = 1;
            if (gameState == 6)
                menuCodes = backupLevelData;
            // Bit 4 is cleared by XOR right after it acts, so the unlock runs once per entry. Bit
            // 8 below is handled the same way.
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
            // A negative count marks an absent table and gives null, as does any read failure
            // below.
            if ((len = readShortLE(in)) < 0)
                return null;
            byte[][] arrays_ = new byte[len][];
            for (int i = 0; i < len; i++) {
                int sz = in.readUnsignedShort();

                arrays_[i] = readBytes(in, sz);
            }

            return arrays_;
        } catch (Exception e) {
            return null;
        }
    }

    private static String getString(int id) {
        // IDs at 2000 and up use the extra bank, 1000..1999 the base bank, and 0..999 the data
        // bank. Example: 2016 is entry 16 of bankExtra. An id past the end of its bank gives null.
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
            // An out-of-range index gives "", while a decoding failure gives a single space, so
            // the two cases can be told apart.
            if (i < 0 || i >= strings.length)
                return "";
            return new String(strings[i], "UTF-8");
        } catch (Exception e) {
            return " ";
        }
    }

    private static void setProgress(int progress) {
        subState = progress;
        needsRedraw = true;
    }

    private static void clearBuffers() {
        boardData = null;
        visited = null;
        pathDirs = null;
        scoreTable = null;
        boardReady = false;
    }

    private static void clearPieces() {
        bankExtra = null;
        SpriteSheet.releaseCache(4);

        cursorSpriteA = null;
        cursorSprite = null;
        confirmSprite = null;
        cancelSprite = null;

    }


    private static void drawMessage(String msg) {
        screenGraphics.setColor(-16777216);
        int h = font.wrapText(msg, 169) + 8;
        screenGraphics.fillRect(0, 110 - h / 2 - 1, 176,
                h + 1);

        drawPanel(screenGraphics, 0, 110 - h / 2, 176, h, 5409140, 75);

        font.drawWrappedText(screenGraphics, msg,
                88, 110, 169, 3);
    }

    private static void buildBoard() {

        int idx;
        int d1;
        int d2;
        int curr;
        int x;
        int y;
        // difficulty must be 10..17 so that idx selects one of the eight width/height pairs in
        // boardSizes; other values overrun the table.
        idx = difficulty - 10;
        boardWidth = boardSizes[idx << 1];
        boardHeight = boardSizes[(idx << 1) + 1];
        // Upper bound on path length used both to size pathDirs and to cut off the search.
        // Example: 5x4 gives (5-1)*4 = 16 steps.
        maxPath = boardWidth >= boardHeight ?
                (boardWidth - 1) * boardHeight : boardWidth * (boardHeight - 1);
        // Centres the board horizontally for up to 6 columns at 18 px per column step; a width
        // above 6 moves the origin left of 28.
        boardOriginX = 28 + (6 - boardWidth) * 9;
        boardOriginY = 50 + (4 - boardHeight) * 9;
        boardData = new byte[boardWidth * boardHeight];
        visited = new boolean[boardWidth * boardHeight];
        pathDirs = new byte[maxPath + 1];
        // Fill every cell with a random piece joining two distinct sides
        for (y = 0; y < boardHeight; y++)
            for (x = 0; x < boardWidth; x++) {
                // If the second random side equals the first, it is bumped to the next side mod 4,
                // so every cell always has exactly two distinct bits set. Example: d1=3, d2=3
                // gives sides 3 and 0, mask 9.
                boardData[y * boardWidth + x] = (byte)
                        ((1 << (d1 = randomInRange(0, 4))) |
                                (1 << ((d2 = randomInRange(0, 4)) == d1 ? (d2 + 1) % 4 : d2)));
            }


        pathLength = 0;
        // The path starts with a virtual move of 1 into the top-left cell, so the first laid piece
        // opens on side 4 toward the board edge.
        pathDirs[pathLength++] = 1;
        // searchPath writes pathDirs only on success, back from the goal, at indices
        // 1..pathLength-1; index 0 is already the entry move, so the recursion depth starts at 1.
        searchPath(0, 0, pathLength, boardWidth - 1, boardHeight - 1);
        // The trailing 1 makes the bottom-right piece exit through side 1, matching the finalDir
        // the walk check expects.
        pathDirs[pathLength++] = 1;
        // Lay the solution path onto the board
        x = y = 0;
        for (int i = 1; i < pathLength; ++i) {
            // The entry side of a cell is the previous move direction turned half a turn, ORed
            // with the exit direction, so consecutive path cells share an edge. Example: previous
            // move 8 (right) rotated by 2 becomes 2, so the piece opens left.
            curr = rotateBits(pathDirs[i - 1], 2) | pathDirs[i];
            boardData[y * boardWidth + x] = (byte) curr;
            if (pathDirs[i] == 2)
                --x;
            else if (pathDirs[i] == 8)
                ++x;
            else if (pathDirs[i] == 4)
                --y;
            else if (pathDirs[i] == 1)
                ++y;
        }

        // visited was left partly set by searchPath, which only clears cells on backtracking, so
        // it is reset before the walk checks.
        clearVisited();
        for (int i = 0; i < boardHeight * boardWidth; i++)
            boardData[i] = rotateBits(boardData[i], randomInRange(0, 4));
        boardRow = 0;
        boardCol = 0;
        cellDir = 0;
        cellFlags = 0;

        // A second clear is redundant with the one above but keeps the walks independent of the
        // rotation loop.
        clearVisited();
        // Both walks run on the scrambled board; their results are ignored, and they only leave
        // visited set for the cells they reach from each corner.
        walkTo(boardWidth - 1, boardHeight - 1, 1, 0, 0, 4);
        walkTo(0, 0, 4, boardWidth - 1, boardHeight - 1, 1);
        setProgress(0);
        bannerId = 2004;
    }


    private static boolean searchPath(int x, int y, int checkpoints, int toX, int toY) {
        // Paths are capped at maxPath moves, so a search can fail on a valid layout and leave
        // pathLength at the value set before the call.
        if (checkpoints >= maxPath)
            return false;
        if (x < 0 || x >= boardWidth ||
                y < 0 || y >= boardHeight)
            return false;
        if (visited[y * boardWidth + x])
            return false;
        if (x == toX && y == toY) {
            pathLength = checkpoints;
            return true;
        }
        // The first direction tried is random, then the loop turns through all four, so each
        // branch is tried once in an order that varies per cell.
        byte dir = (byte) (1 << randomInRange(0, 4));
        // The cell is marked only while it is on the current path and unmarked on backtrack, which
        // stops the path crossing itself.
        visited[y * boardWidth + x] = true;
        for (int i = 0; i < 4; ++i) {
            switch (dir) {
                case 8:
                    if (searchPath(x + 1, y, checkpoints + 1, toX, toY)) {
                        pathDirs[checkpoints] = dir;
                        return true;
                    }
                    break;
                case 4:
                    if (searchPath(x, y - 1, checkpoints + 1, toX, toY)) {
                        pathDirs[checkpoints] = dir;
                        return true;
                    }
                    break;
                case 2:
                    if (searchPath(x - 1, y, checkpoints + 1, toX, toY)) {
                        pathDirs[checkpoints] = dir;
                        return true;
                    }
                    break;
                case 1:
                    if (searchPath(x, y + 1, checkpoints + 1, toX, toY)) {
                        pathDirs[checkpoints] = dir;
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

    private static void drawRing(int x, int y, int w, int h, int t, int a, int ringColor) {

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

            if (pathStep < limit && blink != 0)
                return;
            if (blink == 0)
                activeSprite.setAnimation(4);
            else
                activeSprite.setAnimation(3);
            ((Sprite) activeSprite).sheet.drawFrame(screenGraphics,
                    activeSprite.animation, activeSprite.frame, 161, 222, 0, 0, 0);

            activeSprite.nextFrame();

        }
    }

    private static void drawBoardFrame() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 15);
        screenGraphics.setClip(0, 0, 176, 220);
        if (needsRedraw) {
            drawItemAt(screenGraphics, cursorSpriteA, 25, 89, 82);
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
            // Bar width is the used share of a 50000 budget over 100 px. Example: timeBudget 20000
            // gives 100*30000/50000 = 60.
            int progressWidth = (int) ((long) 100 * (50000L - timeBudget) /
                    50000L);

            screenGraphics.setColor(16711680);
            screenGraphics.fillRect(50, 5, progressWidth, 2);

        }
    }

    private static void drawCell(int x, int y, boolean highlighted) {
        // The first parameter is used as the row and the second as the column here, in refreshCell
        // and in drawTile, despite the names x and y.
        byte data = boardData[x * boardWidth + y];
        int spriteId = maskIndex(data) >= 0 ?
                (maskIndex(data) + 26) : 0;
        if (highlighted && spriteId != 0) {
            drawItemAt(screenGraphics, cursorSpriteA, spriteId,
                    boardOriginX + y * 19, boardOriginY + x * 19);
        }
    }

    private static void drawVisited(boolean highlighted) {
        for (int x, y = 0; y < boardHeight; ++y)
            for (x = 0; x < boardWidth; ++x) {
                if (visited[y * boardWidth + x])
                    drawCell(y, x, true);
            }
    }

    private static void refreshCell(int x, int y) {
        drawTile(x, y, boardData[x * boardWidth + y]);
        drawCell(x, y, visited[x * boardWidth + y]);
    }

    private static void drawTile(int x, int y, int data) {
        int spriteId;
        if ((spriteId = maskIndex(data)) >= 0)
            drawItemAt(screenGraphics, cursorSpriteA, spriteId,
                    boardOriginX + y * 19, boardOriginY + x * 19);
    }

    private static void drawBoard() {
        int data;
        int x;
        int y;
        data = 0;
        for (y = 0; y < boardHeight; ++y)
            for (x = 0; x < boardWidth; ++x) {
                drawTile(y, x, boardData[data++]);
            }


        drawItemAt(screenGraphics, confirmSprite, 50, boardOriginX + 57,
                boardOriginY + 14);
        drawItemAt(screenGraphics, cancelSprite, 52,
                boardOriginX + boardWidth * 19 - 57,
                boardOriginY + boardHeight * 19 - 62);
    }

    // Rotates a 4-bit side mask left by n steps
    private static byte rotateBits(int value, int n) {
        // A negative n would leave a negative shift count after the modulo, so callers only pass
        // non-negative steps.
        n %= 4;
        int i;

        // Rotation stays within four bits: bits pushed above bit 3 wrap back to the bottom.
        // Example: value 9 (bits 0 and 3), n=1 gives 18, low nibble 2 plus 18>>4 = 1, so 3.
        // Callers pass n as 0..3 or a small positive count, and n%4 keeps a rotation of 4 the same
        // as 0.
        value = (i = value << n) & 15 | i >> 4 & 15;
        return (byte) value;
    }

    private static void clearVisited() {
        for (int x, y = 0; y < boardHeight; ++y)
            for (x = 0; x < boardWidth; ++x) {
                visited[y * boardWidth + x] = false;
            }
    }

    private static void setWalker(int col, int row, int dir) {
        selCol = col;
        selRow = row;
        selRotation = dir;
    }

    private static boolean stepWalker() {
        int index = selRow * boardWidth + selCol;
        // The walker may only enter a cell whose piece has an opening on the side it arrives from;
        // otherwise the walk stops.
        if ((boardData[index] & selRotation) != 0) {
            // The remaining bit is the exit side. This assumes the two-sided pieces built by
            // buildBoard; a piece with more bits would give a combined mask matching no case
            // below.
            selRotation = boardData[index] & ~selRotation;
            // A revisited cell ends the walk, which stops loops on closed circuits.
            if (visited[index])
                return false;
            visited[index] = true;
            switch (selRotation) {
                case 1:
                    if (selRow < boardHeight - 1) {
                        ++selRow;
                        break;
                    }
                    return false;
                case 2:
                    if (selCol > 0) {
                        --selCol;
                        break;
                    }
                    return false;
                case 4:
                    if (selRow > 0) {
                        --selRow;
                        break;
                    }
                    return false;
                case 8:
                    if (selCol < boardWidth - 1) {
                        ++selCol;
                        break;
                    }
                    return false;
            }

            // The exit side is turned half a turn to become the entry side seen from the next
            // cell.
            selRotation = rotateBits(selRotation, 2);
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
        // selRotation as the exit direction.
        if (selCol == toCol && selRow == toRow &&
                selRotation == finalDir)
            return true;
        return false;
    }

    private static int checkCell(int col, int row, int dir) {
        int data;
        int result = 0;
        // Compares the exit mask with the entry side as plain numbers, so the result depends on
        // which side bit is higher, not on the geometry.
        if (dir < (data = boardData[row * boardWidth + col] & ~dir))
            result = 2;
        else
            result = 3;
        return result;
    }

}
