import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {
    private static String[] labels;
    private static short[] levelData;
    private static short[] layoutTable;
    private static short[] menuLayoutE;
    private static short[] extraData;
    static int gameState;
    static boolean flagA;
    static boolean needsRedraw;
    private static byte[][] bankMain;
    static Graphics screenGraphics;
    static SpriteSheet[] fonts;
    private static boolean exitRequested;
    private static boolean flagF;
    private static boolean flagG;
    public static int cursorCol;
    public static int cursorRow;
    private static SpriteSheet[] tileSprites;
    private static byte[][] tileFlags;
    public static byte[][] levelRecords;
    public static int[] counters;
    public static int[] bonusTimes;
    public static byte[] mapCells;
    public static int cameraX;
    public static int cameraY;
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
    public static int effectCount;
    static int bestScore2;
    private static int fadeStep2;
    private static int fadeSteps;
    private static boolean fading;
    private static int flashTime;
    private static int flashCount;
    private static int liveCount;
    private static short[] liveIds;
    private static long[] keyTimes;
    static long[] keyDurations;
    private static int pendingKeys;
    private static int prevKeys;
    public static int heldKeys;
    private static int lockedKeys;
    public static int bonusPoints2;
    static int blockedKeys;
    private static int blockMask;
    private static int blockMaskValue;
    private static int[] lastX2;
    private static int[] lastY;
    private static int[] prevX;
    private static int[] prevY;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static Image backImage;
    private static Graphics backGraphics;
    private static boolean dirty2;
    private static int redrawCounter;
    public static boolean redrawNow;
    static int bonusPoints3;
    static int bgOffsetX;
    static int bgOffsetY;
    private static boolean active;
    private static boolean needsReset;
    private static int scriptLength;
    private static int scriptPos;
    private static int instrCount;
    static Sprite[] activeEntities;
    private static int[] keyDigits;
    private static boolean hashPressed;
    private static int historyIndex;

    // binary search for the highest set bit
    public static int floorLog2(int value) {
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
     * Two bytes, low byte first, give 0..65535. An end of stream reads as -1, which the mask turns
     * into 0xFF instead of failing.
     */
    public static int readUShortLE(DataInputStream in) throws IOException {
        return in.read() & 0xFF | (in.read() & 0xFF) << 8;
    }

    /**
     * Like readUShortLE, but the cast keeps only the low 16 bits, so bytes 0xFF 0xFF give -1.
     */
    public static short readShortLE(DataInputStream in) throws IOException {
        return (short)(in.read() & 0xFF | (in.read() & 0xFF) << 8);
    }

    /**
     * Four bytes, low byte first. The top byte reaches bit 31, so values from 0x80 in the last
     * byte come back negative.
     */
    public static int readIntLE(DataInputStream in) throws IOException {
        return in.read() & 0xFF | (in.read() & 0xFF) << 8 | (in.read() & 0xFF) << 16 | (in.read() & 0xFF) << 24;
    }

    /**
     * A single read may fill fewer than n bytes, and the rest of the array then stays zero.
     */
    private static byte[] readBytes(DataInputStream in, int n) {
        byte[] bar = new byte[n];
        try {
            in.read(bar);
        }
        catch (Exception exception) {
            // a failed read leaves the buffer zero-filled
        }
        return bar;
    }

    /**
     * The high byte is not masked, so it keeps its sign: bytes 0x00 0x80 give -32768, not 32768.
     * getUShortLEUnsigned masks both bytes.
     */
    private static int getUShortLE(byte[] data, int at) {
        return data[at++] & 0xFF | data[at] << 8;
    }

    private static int getUShortLEUnsigned(byte[] data, int at) {
        return data[at++] & 0xFF | (data[at] & 0xFF) << 8;
    }

    private static int getIntLE(byte[] data, int at) {
        return data[at++] & 0xFF | (data[at++] & 0xFF) << 8 | (data[at++] & 0xFF) << 16 | (data[at] & 0xFF) << 24;
    }

    /**
     * Keys that map to no flag give 0, and floorLog2(0) is 0, so they share slot 0 of the timing
     * arrays with the '0' key.
     */
    protected final void keyPressed(int key) {
        int flag = GameCanvas.keyToFlag(key);
        if (blockMask > 0 && (blockMaskValue & flag) != 0) {
            return;
        }
        GameCanvas.heldKeys |= flag;
        GameCanvas.prevKeys &= ~flag;
        int flagPos = GameCanvas.floorLog2(flag);
        long now = System.currentTimeMillis();
        // This is the time since the previous press of the same key, not how long it was held.
        // keyTimes starts at 0, so the first press stores the full clock value.
        GameCanvas.keyDurations[flagPos] = now - GameCanvas.keyTimes[flagPos];
        GameCanvas.keyTimes[flagPos] = now;
    }

    protected final void keyReleased(int key) {
        // Key codes of '0'..'9' give 0..9 here, and every other key gives an out-of-range value.
        // The buffer is written as a ring, and historyIndex wraps to 0 at the end.
        keyDigits[historyIndex] = key - 48;
        if (key == 35) {
            hashPressed = true;
        }
        if (++historyIndex >= keyDigits.length) {
            historyIndex = 0;
        }
        int flag = GameCanvas.keyToFlag(key);
        if (blockMask > 0 && (blockMaskValue & flag) != 0) {
            return;
        }
        // A locked key is dropped from heldKeys on release; any other key is left held and only
        // queued in pendingKeys.
        if ((flag & lockedKeys) == 0) {
            GameCanvas.pendingKeys |= flag;
        } else {
            GameCanvas.heldKeys &= ~flag;
        }
    }

    /**
     * This clears the masked bits from every key set, so a key that is blocked while down does not
     * stay stuck on. Blocking applies while maskCount is above 0.
     */
    public static void setBlockMask(int maskValue, int maskCount) {
        GameCanvas.blockMaskValue = maskValue;
        GameCanvas.blockMask = maskCount;
        int mask = blockMaskValue;
        GameCanvas.heldKeys &= ~mask;
        GameCanvas.lockedKeys &= ~mask;
        GameCanvas.bonusPoints2 &= ~mask;
        GameCanvas.blockedKeys &= ~mask;
        GameCanvas.prevKeys &= ~mask;
        GameCanvas.pendingKeys &= ~mask;
    }

    static public boolean isHeld(int flag) {
        return (heldKeys & flag) != 0;
    }

    public static boolean isFireHeld(int flag) {
        return (bonusPoints2 & flag) != 0;
    }

    public static void clearKeys() {
        GameCanvas.heldKeys = 0;
        GameCanvas.lockedKeys = 0;
        GameCanvas.bonusPoints2 = 0;
        GameCanvas.blockedKeys = 0;
        GameCanvas.prevKeys = 0;
        GameCanvas.pendingKeys = 0;
    }

    /**
     * Digits map to single bits ('0' is bit 0, '1'..'9' are bits 1..9), then '*' and '#' to bits
     * 18 and 19, and codes -1..-7 to bits 10..16. These are single bits so that floorLog2 of a
     * flag gives its slot in keyTimes.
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
     * Slots are set to -1 so that updateScroll sees "nothing drawn yet" and repaints the whole
     * view. This also resets the clip rectangle to the full 176x181 screen.
     */
    private static void resetSlot(int n) {
        GameCanvas.prevY[n] = -1;
        GameCanvas.prevX[n] = -1;
        GameCanvas.lastX2[n] = -1;
        GameCanvas.lastY[n] = -1;
        viewX = 0;
        viewY = 0;
        viewWidth = 176;
        viewHeight = 181;
    }

    /**
     * Only the end coordinates are clamped to the map size, and the start is not. Tiles land in
     * the 192x208 back buffer at (tile*16) modulo the buffer size, which is 12x13 tiles, so a
     * region wider than 12 columns overwrites itself.
     */
    private static void redrawRegion(int slot, int xStart, int yStart, int xEnd, int yEnd) {
        if (xEnd > counters[slot]) {
            xEnd = counters[slot];
        }
        if (yEnd > bonusTimes[slot]) {
            yEnd = bonusTimes[slot];
        }
        if (xStart == xEnd || yStart == yEnd) {
            return;
        }
        for (int x = xStart; x < xEnd; ++x) {
            for (int y = yStart; y < yEnd; ++y) {
                int i = x + y * counters[slot];
                int ox = (x << 4) % 192;
                int oy = (y << 4) % 208;
                GameCanvas.drawTile(backGraphics, i, ox, oy, 0);
                GameCanvas.drawTile(backGraphics, i, ox, oy, 1);
            }
        }
    }

    /**
     * Redraws only the tiles that scrolling exposed. Slot 1 holds the last pixel position
     * (lastX2/lastY) and the last tile (prevX/prevY). On the first call, or after a jump of 12
     * columns or 13 rows or more, the whole view is repainted. The slot, layer, size and count
     * parameters are ignored in favour of fixed values.
     */
    static void updateScroll(int x, int y, int slot, int layer, int tileWidth, int tileHeight, int cols, int rows) {
        int currCol = x / 16;
        int currRow = y / 16;
        int prevCol = lastX2[1] / 16;
        int prevRow = lastY[1] / 16;
        if (currCol == prevX[1] && currRow == prevY[1]) {
            lastX2[1] = x;
            lastY[1] = y;
            return;
        }
        // An absolute tile delta of at least the view size means no old tiles are still valid, so
        // the full 12x13 block is redrawn.
        if (prevX[1] == -1 && prevY[1] == -1 || (currCol - prevCol > 0 ? currCol - prevCol : -(currCol - prevCol)) >= 12
                || (currRow - prevRow > 0 ? currRow - prevRow : -(currRow - prevRow)) >= 13) {
            GameCanvas.redrawRegion(0, currCol, currRow, currCol + 12, currRow + 13);
        } else {
            // redraw only the newly exposed column strip and row strip
            int startX = x >= lastX2[1] ? prevCol : currCol;
            int startY = y >= lastY[1] ? prevRow : currRow;
            int endX = currCol + prevCol - startX;
            int endY = currRow + prevRow - startY;
            int firstPartBound = lastX2[1] < x ? startX + 12 : startX;
            int secondPartBound = firstPartBound - startX + endX;
            // When the column strip comes out empty it is widened by one column in the direction
            // of movement, so a pixel scroll inside the same tile still refreshes an edge.
            if (firstPartBound == secondPartBound) {
                if (x > lastX2[1]) {
                    --firstPartBound;
                } else if (x < lastX2[1]) {
                    ++secondPartBound;
                }
            }
            int stripTop = lastY[1] <= y ? endY : startY;
            GameCanvas.redrawRegion(0, firstPartBound, stripTop, secondPartBound, stripTop + 13);
            int rowStart = lastY[1] < y ? startY + 13 : startY;
            int rowEnd = lastY[1] < y ? endY + 13 : endY;
            if (rowStart == rowEnd) {
                if (y > lastY[1]) {
                    --rowStart;
                } else if (y < lastY[1]) {
                    ++rowEnd;
                }
            }
            GameCanvas.redrawRegion(0, endX, rowStart, startX + 12, rowEnd);
        }
        GameCanvas.prevX[1] = currCol;
        GameCanvas.prevY[1] = currRow;
        GameCanvas.lastX2[1] = x;
        GameCanvas.lastY[1] = y;
    }

    static void updateView() {
        GameCanvas.updateScroll(cameraX, cameraY, 1, 0, 16, 16, 12, 13);
    }

    /**
     * Cell 255 is an empty tile and is skipped. A cell outside the layer or a missing layer draws
     * nothing.
     */
    static public void drawTile(Graphics g, int cell, int px, int py, int layer) {
        if (levelRecords[layer] == null || cell >= levelRecords[layer].length || cell < 0) {
            return;
        }
        int tile = levelRecords[layer][cell] & 0xFF;
        if (tile == 255) {
            return;
        }
        int t = 0;
        int tx = px;
        int ty = py;
        byte bits = layer >= tileFlags.length || tileFlags[layer] == null ? (byte)0 : tileFlags[layer][cell >> 2];
        // two flip bits per cell, four cells per byte
        int shift = 7 - ((cell & 3) << 1);
        // With a vertical flip the tile is drawn 16 px lower, so that the flipped 16x16 tile stays
        // in the same cell; a horizontal flip shifts it 16 px right in the same way.
        if ((bits & 1 << shift) != 0) {
            t |= 2;
            ty += 16;
        }
        if ((bits & 1 << (shift - 1)) != 0) {
            t |= 1;
            tx += 16;
        }
        tileSprites[layer].drawSequence(g, tile, tx, ty, t);
    }

    /**
     * Clips the rectangle to the view area (viewWidth x viewHeight) and skips it when nothing is
     * left. The image is then drawn at drawX, drawY, with anchor 20, which is TOP|LEFT.
     */
    private static void drawClipped(int x, int y, int width, int height, int drawX, int drawY, Image im) {
        Graphics g = screenGraphics;
        int maxWidth = viewWidth;
        int maxHeight = viewHeight;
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
     * The level argument is overwritten with 2, so every lookup uses the size of map 2. Outside
     * the map it gives -1.
     */
    static public int cellIndex(int level, int x, int y) {
        int cy = y;
        int cx = x;
        level = 2;
        if (cx < 0 || cx >= counters[level] || cy < 0 || cy >= bonusTimes[level]) {
            return -1;
        }
        return cy * counters[level] + cx;
    }

    static int cellValue(int x, int y) {
        if ((x = GameCanvas.cellIndex(2, x, y)) < 0) {
            return -1;
        }
        // Values are signed bytes, so stored values of 128 and up come back negative, and they can
        // collide with the -1 used for "outside".
        return mapCells[x];
    }

    private static void setAllSprites(int frame) {
        for (int i = 0; i < tileSprites.length; ++i) {
            if (tileSprites[i] == null) continue;
            tileSprites[i].currentFrame = frame;
        }
        GameCanvas.resetSlot(0);
        GameCanvas.updateView();
    }

    /**
     * A simple exchange sort by id, ascending. findItemById needs this order for its binary
     * search; the key parameter is unused.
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
        // then the item with id k sits at index k or later.
        int hi = Math.min(entityCount - 1, key);
        while (lo <= hi) {
            int p;
            int mid = (lo + hi) / 2;
            if ((p = GameCanvas.entityPool[mid].id) > key) {
                hi = mid - 1;
                continue;
            }
            if (p < key) {
                lo = mid + 1;
                continue;
            }
            return GameCanvas.entityPool[mid];
        }
        return null;
    }

    /**
     * Shifts queue[pos..last-1] up by one. The caller keeps last below queue.length, so the top
     * element is overwritten once the array is full.
     */
    private static void insertItem(Sprite[] queue, Sprite Item, int pos, int last) {
        if (pos < 0 || pos >= queue.length) {
            return;
        }
        for (int i = last; i > pos; --i) {
            queue[i] = queue[i - 1];
        }
        queue[pos] = Item;
    }

    static void addItem(Sprite Item) {
        if (entityCount >= 300) {
            return;
        }
        GameCanvas.entityPool[entityCount++] = Item;
    }

    /**
     * Items are only marked here (flag 0x40000). They are removed from entityPool at the end of
     * the next tick, so iteration in progress is not disturbed. Their spawnId is kept in liveIds
     * while there is room.
     */
    static void removeItem(Sprite Item) {
        if (Item == null) {
            return;
        }
        if (Item.spawnId != -1 && liveCount < liveIds.length) {
            liveIds[liveCount++] = (short)Item.spawnId;
        }
        Item.flags |= 0x40000;
        dirty2 = true;
        if (Item.type == 35 && Item.state == 1 && focusActor == Item) {
            GameCanvas.focusActor.state = 0;
            focusActor = null;
            Item.release();
        }
    }

    private static void insertActive(Sprite p) {
        for (int i = 0; i < activeCount; ++i) {
            Sprite Item = activeItems[i];
            Sprite p2 = p;
            // Order for drawing: a lower layer goes first. Within a layer the final stage sorts by
            // y, and other stages by descending x.
            boolean insertBefore = p2.layer == Item.layer ? GameCanvas.isFinalStage() ? p.y <= Item.y : p.x >= Item.x : p.layer < Item.layer;
            if (!insertBefore) continue;
            GameCanvas.insertItem(activeItems, p, i, activeCount);
            // Once 50 items are reached, the count stays at 49, and further inserts overwrite the
            // last slot.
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

    static public boolean isVisibleItem(Sprite p) {
        if ((p.flags & 0x40000000) != 0) {
            return true;
        }
        if ((p.flags & 0x200000) != 0) {
            if ((p.extraFlags & 1) != 0) {
                return true;
            }
            if ((p.flags & 0x400000) != 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean needsUpdate(Sprite Item) {
        switch (Item.type) {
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
        if ((Item.flags & Integer.MIN_VALUE) != 0) {
            return true;
        }
        if ((Item.flags & 0x40000000) != 0) {
            return true;
        }
        if ((Item.flags & 0x200000) != 0) {
            if ((Item.extraFlags & 1) != 0) {
                return true;
            }
            if ((Item.flags & 0x400000) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs one frame. Ordinary entities update every 6th frame, and types 7, 45, 35 and 25 update
     * every frame. The order is draw list, then the acting list, then act(), and only after that
     * are removed entities compacted.
     */
    static public void tick() {
        if (++redrawCounter >= 6) {
            redrawCounter = 0;
            redrawNow = true;
        } else {
            redrawNow = false;
        }
        if (activeItems == null) {
            activeItems = new Sprite[50];
        }
        activeCount = 0;
        int n = 0;
        while (n < 50) {
            GameCanvas.activeItems[n] = null;
            ++n;
        }
        GameCanvas.bgOffsetX = 0;
        GameCanvas.bgOffsetY = 0;
        GameCanvas.bonusPoints3 = 0;
        actorCount = 0;
        if (active) {
            // Holding the key with flag 32768 fast-forwards the script: it runs steps until the
            // script ends or a step does nothing, then clears keys so the press does not leak into
            // the next screen.
            if (needsReset && GameCanvas.isFireHeld(32768)) {
                do {
                    GameCanvas.runScriptStep();
                    for (int i = 39; i >= 0; --i) {
                        Sprite p;
                        if ((p = activeEntities[i]) == null) continue;
                        p.advanceFrame();
                    }
                } while (scriptPos < scriptLength && instrCount != 0);
                GameCanvas.endTask();
                GameCanvas.clearKeys();
            } else {
                for (int i = 39; i >= 0; --i) {
                    Sprite p;
                    if ((p = activeEntities[i]) == null) continue;
                    p.updateState();
                    p.drawable = GameCanvas.needsUpdate(p);
                    if (!p.drawable) continue;
                    GameCanvas.insertActive(p);
                }
            }
        }
        for (int i = 0; i < entityCount; ++i) {
            Sprite p = GameCanvas.entityPool[i];
            if (redrawNow || p.type == 7 || p.type == 45 || p.type == 35 || p.type == 25) {
                p.updateState();
                p.drawable = GameCanvas.needsUpdate(p);
            }
            if (!p.enabled && p.type != 18954 && p.type != 33) {
                if (p.type != 7) continue;
                GameCanvas.removeItem(p);
                continue;
            }
            if (p.drawable) {
                GameCanvas.insertActive(p);
            }
            if ((p.flags & 0x40000) != 0 || !GameCanvas.isVisibleItem(p)) continue;
            Sprite Item = p;
            if (actorCount >= 100) continue;
            actorPool[actorCount] = Item;
            ++actorCount;
        }
        for (int i = 0; i < actorCount; ++i) {
            GameCanvas.actorPool[i].act();
        }
        // A stable compaction: surviving entities keep their relative order, so the id sort needed
        // by findItemById still holds.
        if (dirty2) {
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
        dirty2 = false;
        if (GameCanvas.isFireHeld(32768)) {
            if (gameState == 5) {
                GameCanvas.changeScreen(11);
            }
        }
    }

    private static void drawActive() {
        Sprite p = null;
        for (int i = 0; i < activeCount; ++i) {
            p = activeItems[i];
            p.draw(screenGraphics);
            p.advanceFrame();
        }
    }

    private static void drawItemAt(Graphics g, Sprite Item, int animation, int screenX, int screenY) {
        try {
            Item.setAnimation(animation);
            // Screen pixels are converted back to world 24.8 fixed point. Addition binds tighter
            // than the shift, so the camera offset is added before shifting.
            Item.x = screenX + cameraX << 8;
            Item.y = screenY + cameraY << 8;
            Item.drawFrame(g);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void redrawScreen() {
        screenGraphics.setClip(0, 0, 176, 181);
        int camX = cameraX;
        int camY = cameraY;
        Image img = backImage;
        // For example, camX=200 gives offsetX=8 and leftWidth=184: buffer columns 8..191 go to
        // screen 0..183, and columns 0..7 go from 184 on.
        int offsetX = camX % 192;
        int offsetY = camY % 208;
        int leftWidth = 192 - offsetX;
        int topHeight = 208 - offsetY;
        // the back buffer wraps around, so it is drawn in four pieces
        GameCanvas.drawClipped(0, 0, leftWidth, topHeight, 0 - offsetX, 0 - offsetY, img);
        GameCanvas.drawClipped(0 + leftWidth, 0, offsetX, topHeight, 0 + leftWidth, 0 - offsetY, img);
        GameCanvas.drawClipped(0, 0 + topHeight, leftWidth, offsetY, 0 - offsetX, 0 + topHeight, img);
        GameCanvas.drawClipped(0 + leftWidth, 0 + topHeight, offsetX, offsetY, 0 + leftWidth, 0 + topHeight, img);
    }

    private static int clampInt(int x, int low, int hi) {
        int k = Math.max(x, low);
        return Math.min(k, hi);
    }

    /**
     * Places the player 70 px from the left and 120 px from the top, then clamps so the view stays
     * inside the map (cursorCol x cursorRow tiles, minus the screen size). On a map smaller than
     * the screen, the max bound is negative and wins over 0.
     */
    public static void centerView() {
        GameCanvas.cameraX = (Sprite.player.x >> 8) - 70;
        GameCanvas.cameraY = (Sprite.player.y >> 8) - 120;
        GameCanvas.hintsLeft = cursorCol * 16 - 176;
        GameCanvas.hoverIndex = cursorRow * 16 - 181;
        GameCanvas.boundY = 0;
        GameCanvas.boundX = 0;
        GameCanvas.cameraX = GameCanvas.clampInt(cameraX, boundX, hintsLeft);
        GameCanvas.cameraY = GameCanvas.clampInt(cameraY, boundY, hoverIndex);
    }

    public static void startMove(int destX) {
        if (destX == -1) {
            GameCanvas.stopMove();
            return;
        }
        fading = true;
        fadeStep2 = 0;
        fadeSteps = destX;
        flashTime = cameraX;
        flashCount = cameraY;
    }

    private static void stopMove() {
        fadeStep2 = 0;
        fadeSteps = fadeStep2;
        fading = false;
    }

    /**
     * Maps a distance to a step size that keeps its sign: 1 gives 1, 2..3 give 1, 10 gives 5,
     * 16..32 give 12, and over 32 gives 16.
     */
    private static int signedCurve(int n) {
        int sign = n > 0 ? 1 : (n == 0 ? 0 : -1);
        n *= sign;
        n = n > 32 ? 16 : (n >= 16 ? 12 : (n >= 4 ? n * 40 / 100 + 1 : (n > 1 ? 1 : n)));
        return n * sign;
    }
}
