import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

// Game canvas: the per-frame run loop advances the screen state machine,
// moves the camera and repaints the screen.
final class GameCanvas extends Canvas implements Runnable {
    private static final int KEY_UP = 1028;
    private static final int KEY_DOWN = 2304;
    private static final int KEY_LEFT = 4112;
    private static final int KEY_RIGHT = 8256;
    private static final int KEY_BACK = 65536;
    private static int defaultStep = 4;
    private static int barRightInset;
    private static DataInputStream dataStream;
    private static String[] text;
    private static int currentTask;
    private static short[] levelData;
    private static short[] layoutTable;
    private static short[] frameTable;
    private static short[] auxTable;
    private static short[] extraData;
    static int gameState;
    private static int nextState;
    private static int returnState;
    private static int loadProgress;
    static boolean optionEnabled;
    static boolean needsRedraw;
    private static byte[][] bankBase;
    static SpriteSheet[] fonts;
    private static SpriteSheet font;
    private static Sprite activeSprite;
    private static Sprite hoverSprite;
    private static boolean exitRequested;
    private static boolean suspended;
    private static boolean auxFlag;
    private static volatile boolean running;
    static int frameCounter;
    public static int cursorCol;
    public static int cursorRow;
    private static SpriteSheet[] tileSprites;
    private static byte[] buffer;
    public static byte[][] levelRecords;
    private static int pendingReset;
    public static boolean dirty;
    public static int cameraX;
    public static int cameraY;
    private static int prevVelX;
    private static int prevVelY;
    private static int targetX;
    private static int targetY;
    private static int velX;
    private static int velY;
    public static int boundMaxX;
    public static int boundMaxY;
    public static int boundX;
    public static int boundY;
    static int[] viewBounds;
    static int[] clipBounds;
    static Sprite focusActor;
    static int cameraMode;
    public static Sprite[] actorPool;
    public static int actorCount;
    private static Sprite[] activeItems;
    public static Monster[] characters;
    public static int effectCount;
    private static int gameMode;
    private static int baseLevel;
    private static int hintsCount;
    static int playerLevel;
    static int difficultyLevel;
    private static boolean bonusMode;
    private static short[] menuData;
    private static int menuSelection;
    private static int lastMenuSelection;
    private static int confirmIndex;
    private static short[] menuData2;
    static int musicId;
    static int patchId;
    static int delayFrames;
    private static int leftSoftKey;
    private static int shakeStep;
    private static int shakeDuration;
    private static boolean shaking;
    public static long frameElapsedMs;
    private static long frameDeltaMs;
    private static int[][] mapGrid;
    private static Display display;
    private static long lastFrameTime;
    private static int pendingKeys;
    private static int prevKeys;
    public static int heldKeys;
    private static int lockedKeys;
    public static int pressedKeys;
    static int releasedKeys;
    private static int frameCountdown;
    private static SpriteSheet titleMap;
    private static Sprite menuSprite;
    private static int loadStep;
    static int focusX;
    static int focusY;
    static int focusCount;
    private static boolean active;
    private static int camCurX;
    private static int camCurY;
    static int cursorY;
    static int pathStep;
    static int pathMax;
    static int blink;
    private static boolean hasText;
    static Sprite hudSprite;
    static int hiScore;
    private static int idleTicks;
    private static int rerollCounter;
    private static int retryCount;
    private static long levelTimeMs;
    private static int introTicks;
    public static int inputFlags;
    private static int puzzleRound;
    private static int bonusTime;
    private static boolean bossMode;
    private static long timeBudget;
    private static boolean boardReady;
    private static int subState;
    private static int tickPlaying;
    private static int bannerId;
    private static byte[] boardData;
    private static boolean[] visited;
    private static int boardRow;
    private static int boardCol;
    private static int prevBoardRow;
    private static int prevBoardCol;
    private static int[] scoreTable;
    private static int boardWidth;
    private static int boardHeight;
    private static int selCol;
    private static int selRow;
    private static int selRotation;
    private static boolean selecting;
    private static int hintDir;
    private static boolean confirming;
    private static int angle;
    private static int chargeLimit;
    private static boolean gameOver;
    private static int playerRow;
    private static int playerCol;
    private static int creditScroll;
    private static String[] creditLines;
    private static int creditFirst;
    private static int[] levelScores;
    private static int nextMenuId;
    private static boolean musicOn;
    public static int endFlag;

    public final void run() {
        if (!exitRequested) {
            frameCounter++;
            // keep the frame period near 83 ms
            if (lastFrameTime != 0L) {
                frameElapsedMs = System.currentTimeMillis() - lastFrameTime;
                if (83L - frameElapsedMs > 2L) {
                    try {
                        Thread.sleep(Math.max(1L, 83L - frameElapsedMs));
                    } catch (Exception e) {
                    }
                }
            }
            long now = System.currentTimeMillis();
            // On the first frame lastFrameTime is still 0, so frameDeltaMs becomes the full clock
            // value. That makes the stall check at the end of this frame fire once at startup.
            frameDeltaMs = now - lastFrameTime;
            lastFrameTime = now;

            try {
                if (!suspended) {
                    // derive newly pressed and released keys for this frame
                    heldKeys &= ~prevKeys;
                    prevKeys = pendingKeys;
                    pendingKeys = 0;
                    // pressedKeys holds bits that are held now but were not held last frame.
                    // releasedKeys holds the reverse. lockedKeys must be overwritten only after
                    // both are computed, or every edge would read as zero.
                    pressedKeys = ~lockedKeys & heldKeys;
                    releasedKeys = lockedKeys & ~heldKeys;
                    lockedKeys = heldKeys;
                    frameCountdown--;

                    switch (gameState) {
                        case 0: {
                            switch (loadProgress) {
                                case 0:
                                    // The resource stays open across several frames. Cases 1 and 3
                                    // read the next blocks from the same dataStream, and case 4
                                    // reads the last block before closing it. The steps must stay
                                    // in this order, because each readInt skips a header the next
                                    // load expects.
                                    openResource("/cm");
                                    titleMap = new SpriteSheet();
                                    dataStream.readInt();
                                    titleMap.load(dataStream);
                                    titleMap.buildImages(0, 0, -1, -1);
                                    titleMap.releasePixels();

                                    menuSprite = new Sprite();
                                    menuSprite.sheet = titleMap;
                                    // Positions are fixed point with 8 fraction bits. 22528 is 88
                                    // << 8, which is pixel 88. On the next line the shift applies
                                    // to the whole difference, because subtraction binds tighter
                                    // than <<, giving (110 - groundY) * 256.
                                    menuSprite.x = 22528;
                                    menuSprite.y = 110 - Sprite.groundY << 8;
                                    menuSprite.setAnimation(1);
                                    menuSprite.timer = 60;
                                    lastMenuSelection = 0;
                                    break;
                                case 1:
                                    dataStream.readInt();
                                    font = new SpriteSheet();
                                    font.load(dataStream);
                                    font.setCacheBase(2);
                                    break;
                                case 3:
                                    dataStream.readInt();
                                    activeSprite = new Sprite();
                                    hoverSprite = new Sprite();
                                    hudSprite = new Sprite();
                                    activeSprite.sheet = new SpriteSheet();
                                    activeSprite.sheet.load(dataStream);
                                    activeSprite.sheet.setCacheBase(2);
                                    hoverSprite.sheet = activeSprite.sheet;
                                    hudSprite.sheet = activeSprite.sheet;
                                    hudSprite.frameData = null;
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

                            // The check uses a post-increment, so the counter keeps rising even
                            // while a redraw is pending. The switch above acts only at values 0 to
                            // 7. The move to screen 26 happens on the first frame where the old
                            // value exceeds 50 and needsRedraw is false. That is at least 52
                            // frames after loading starts.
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
                            if (isKeyPressed(KEY_UP)) {
                                playTrack(3);
                                // Two-option confirm lists wrap in both directions. Up from 0 goes
                                // to 1, and down from 1 goes to 0.
                                if (--confirmIndex < 0) {
                                    confirmIndex = 1;
                                }
                                needsRedraw = true;
                            } else if (isKeyPressed(KEY_DOWN)) {
                                playTrack(3);
                                if (++confirmIndex > 1) {
                                    confirmIndex = 0;
                                }
                                needsRedraw = true;
                            } else if (isKeyPressed(49184)) {
                                if (confirmIndex == 1) {
                                    musicOn = false;
                                } else {
                                    musicOn = true;
                                }
                                // The confirm choice must set musicOn before the sheet loads and
                                // the tracks start.
                                loadSpriteSheet();
                                playTrack(9);
                                changeScreen(3);
                                playTrack(0);
                            }
                            break;
                        case 3:
                            if (isKeyPressed(-1)) {
                                changeScreen(99);
                            }
                            break;
                        case 4:
                            changeScreen(6);
                            break;
                        case 5: {
                            if (active) {
                                updateActive();
                            }
                            if (!dirty) {
                                // screen shake
                                if (shaking) {
                                    // The shake offset is a sine wave whose amplitude decays
                                    // linearly to zero at step == shakeDuration. The >> 8 treats
                                    // the sine value as 8-bit fixed point. For example, with
                                    // duration 4, step 1 and a wave of 256, the offset is 7 * 3 *
                                    // 256 >> 8 = 21, then 21 / 4 = 5 pixels. shakeDuration must be
                                    // nonzero while shaking.
                                    int wave = sinDegrees(90 * shakeStep);
                                    cameraY = (7 * (shakeDuration - shakeStep) * wave >> 8) / shakeDuration + cameraY
                                            + randomInRange(0, 0);
                                    if (++shakeStep > shakeDuration) {
                                        stopShake();
                                    }
                                }
                                // A focus actor that has died is released and dropped here. This
                                // happens before the camera code reads it again.
                                if (focusActor != null && !focusActor.isAlive()) {
                                    focusActor.release();
                                    focusActor.action = 0;
                                    focusActor = null;
                                }
                                switch (cameraMode) {
                                    case 0: {
                                        // follow the player
                                        if (isFinalStage()) {
                                            // motionData[8] selects the horizontal lead on the
                                            // final stage. Values 7 to 9 place the camera 135 px
                                            // left of the player. The values 0, 1 and 15 use 44
                                            // px, and everything else uses 88 px.
                                            if (Sprite.player.motionData[8] != 15 && Sprite.player.motionData[8] != 1
                                                    && Sprite.player.motionData[8] != 0) {
                                                if (Sprite.player.motionData[8] >= 7 && Sprite.player.motionData[8] <= 9) {
                                                    targetX = (Sprite.player.x >> 8) - 135;
                                                } else {
                                                    targetX = (Sprite.player.x >> 8) - 88;
                                                }
                                            } else {
                                                targetX = (Sprite.player.x >> 8) - 44;
                                            }
                                        } else {
                                            if (focusCount == 0) {
                                                // With no focus points, focusX is the midpoint of
                                                // player.x and anchor[2]. Otherwise focusX and
                                                // focusY hold sums that are divided here by
                                                // focusCount. The division overwrites the statics in
                                                // place.
                                                focusX = (Sprite.player.x + Sprite.player.anchor[2]) / 2;
                                                focusY = Sprite.player.anchor[3];
                                            } else {
                                                focusX /= focusCount;
                                                focusY /= focusCount;
                                            }
                                            if ((Sprite.player.flags & 1) == 0) {
                                                // The horizontal target blends 65% of the player
                                                // midpoint with 35% of the focus point, converts to
                                                // pixels, then subtracts a facing-dependent lead.
                                                // For example, a midpoint of 25600 (pixel 100) with
                                                // focusX equal to it gives 100 - 68 = 32 with flag
                                                // bit 0 clear.
                                                targetX = ((Sprite.player.x + Sprite.player.anchor[2]) / 2 * 65 / 100
                                                        + focusX * 35 / 100 >> 8) - 68;
                                            } else {
                                                targetX = ((Sprite.player.x + Sprite.player.anchor[2]) / 2 * 65 / 100
                                                        + focusX * 35 / 100 >> 8) - 107;
                                            }
                                            // While linked, the linked sprite's facing overrides
                                            // the blended target. The lead is 35 px or 140 px.
                                            if (Sprite.player.isLinked()) {
                                                if ((Sprite.player.linked.flags & 1) == 0) {
                                                    targetX = (Sprite.player.x >> 8) - 35;
                                                } else {
                                                    targetX = (Sprite.player.x >> 8) - 140;
                                                }
                                            }
                                        }
                                        if (isFinalStage()) {
                                            if (Sprite.player.motionData[8] >= 3 && Sprite.player.motionData[8] <= 5) {
                                                targetY = (Sprite.player.y >> 8) - 139;
                                            } else if (Sprite.player.motionData[8] >= 11 && Sprite.player.motionData[8] <= 13) {
                                                targetY = (Sprite.player.y >> 8) - 45;
                                            } else {
                                                targetY = (Sprite.player.y >> 8) - 90;
                                            }
                                        } else if (Sprite.player.action == 16) {
                                            targetY = (Sprite.player.y >> 8) - 90;
                                        } else {
                                            // The vertical target uses the same 65/35 blend of
                                            // anchor[3] and focusY, raised by 108 px.
                                            targetY = (Sprite.player.anchor[3] * 65 / 100 + focusY * 35 / 100 >> 8) - 108;
                                        }
                                        // Targets are clamped to the level's scroll bounds before
                                        // the distance is measured. The velocity limits below
                                        // therefore never aim past the bounds.
                                        targetX = clampInt(targetX, boundX, boundMaxX);
                                        targetY = clampInt(targetY, boundY, boundMaxY);
                                        int dx = targetX - cameraX;
                                        int dy = targetY - cameraY;
                                        int curveX = signedCurve(dx);
                                        int curveY = signedCurve(dy);
                                        if (isFinalStage()) {
                                            // On the final stage the camera speed comes from the
                                            // player's motion values, scaled by 100/65536. Each
                                            // axis moves |vel| + 4 px per frame and snaps to the
                                            // target once within that step, so it never
                                            // overshoots.
                                            velX = Sprite.player.motionData[14] * 100 >> 8 >> 8;
                                            velY = Sprite.player.motionData[15] * 100 >> 8 >> 8;
                                            if (Math.abs(cameraX - targetX) > Math.abs(velX) + 4) {
                                                if (cameraX < targetX) {
                                                    cameraX += Math.abs(velX) + 4;
                                                } else {
                                                    cameraX -= Math.abs(velX) + 4;
                                                }
                                            } else {
                                                cameraX = targetX;
                                            }
                                            if (Math.abs(cameraY - targetY) > Math.abs(velY) + 4) {
                                                if (cameraY < targetY) {
                                                    cameraY += Math.abs(velY) + 4;
                                                    // These breaks leave the cameraMode switch. The
                                                    // final stage skips the easing and follow logic
                                                    // below, but still gets the map clamp and bounds
                                                    // update after the switch.
                                                    break;
                                                }
                                                cameraY -= Math.abs(velY) + 4;
                                                break;
                                            }
                                            cameraY = targetY;
                                            break;
                                        }
                                        // The camera accelerates by 3 px per frame toward the
                                        // target, capped by the shaped distance from signedCurve.
                                        // For actions 19 and 4 it takes the capped value at once,
                                        // with no ramp.
                                        if (Sprite.player.action != 19 && Sprite.player.action != 4) {
                                            velX += curveX > 0 ? 3 : -3;
                                            velX = clampInt(velX, -Math.abs(curveX), Math.abs(curveX));
                                            velY += curveY > 0 ? 3 : -3;
                                            velY = clampInt(velY, -Math.abs(curveY), Math.abs(curveY));
                                        } else {
                                            velX = curveX;
                                            velY = curveY;
                                        }
                                        // The minor axis speed is scaled by the ratio of the
                                        // distances so the camera moves along the straight line to
                                        // the target. For example, with dx = 40 and dy = 10, velY
                                        // becomes velY * 10 / 40. When both distances are 0,
                                        // neither velocity is scaled.
                                        if (Math.abs(dx) > Math.abs(dy)) {
                                            velY = velY * Math.abs(dy) / Math.abs(dx);
                                        } else if (dy != 0) {
                                            velX = velX * Math.abs(dx) / Math.abs(dy);
                                        }
                                        boolean followX;
                                        Player player = Sprite.player;
                                        // Horizontal follow stays on while the player stands in an
                                        // ordinary pose. It is also forced on for a scroll lock, a
                                        // non-null sheet, linking, the final stage, a lock, or
                                        // when the player is within 16 px (4096 fixed) of any view
                                        // edge.
                                        if (Player.isStandingAction(((Sprite) player).frameData[25])
                                                && Player.isStandingAction(player.action)
                                                && player.animation != 7 && player.animation != 1
                                                && !(player.animation == 50 || player.animation == 53
                                                        || (player.animation >= 189 && player.animation <= 202)
                                                        || (player.animation >= 130 && player.animation <= 157))
                                                && !player.isAirborne() && player.animation != 53
                                                && player.animation != 90) {
                                            followX = true;
                                        } else {
                                            followX = isScrollLocked(0) || player.sheet != null || player.isLinked()
                                                    || isFinalStage() || Player.isLocked()
                                                    || !Sprite.isInside(player.x, player.y, viewBounds[0] + 4096,
                                                            viewBounds[2] - 4096, viewBounds[1] + 4096,
                                                            viewBounds[3] - 4096);
                                        }
                                        // ease off horizontally while the player stays well inside the view
                                        if (!followX && focusCount == 0) {
                                            velX = prevVelX = prevVelX * 3 / 4;
                                        } else {
                                            prevVelX = velX;
                                        }
                                        player = Sprite.player;
                                        // Vertical follow is on when the player is grounded,
                                        // unless action 9 is running with no sheet. It is forced
                                        // on for the final stage, a lock, or being near a view
                                        // edge. Otherwise it uses the same 3/4 decay as the
                                        // horizontal axis.
                                        boolean followY = !player.isAirborne() && (player.action != 9 || player.sheet != null)
                                                || isFinalStage() || Player.isLocked()
                                                || !Sprite.isInside(player.x, player.y, viewBounds[0] + 4096,
                                                        viewBounds[2] - 4096, viewBounds[1] + 4096, viewBounds[3] - 4096);
                                        if (!followY) {
                                            velY = prevVelY = prevVelY * 3 / 4;
                                        } else {
                                            prevVelY = velY;
                                        }
                                        // The camera moves only when both clamped targets are
                                        // nonnegative.
                                        if (targetX >= 0 && targetY >= 0) {
                                            cameraX += velX;
                                            cameraY += velY;
                                        }
                                        break;
                                    }
                                    case 1:
                                        cameraX = camCurX >> 8;
                                        cameraY = camCurY >> 8;
                                        break;
                                    default:
                                        break;
                                }
                                // The map is cursorCol by cursorRow tiles of 16 px. The view is
                                // 176 by 181 px, so the largest camera origin is the map size
                                // minus the view.
                                cameraX = clampInt(cameraX, 0, (cursorCol << 4) - 176);
                                cameraY = clampInt(cameraY, 0, (cursorRow << 4) - 181);
                                // viewBounds is the visible rectangle in fixed point, in the order
                                // left, top, right, bottom. The edge tests above read it from the
                                // previous frame.
                                viewBounds[0] = cameraX << 8;
                                viewBounds[1] = cameraY << 8;
                                viewBounds[2] = cameraX + 176 << 8;
                                viewBounds[3] = cameraY + 181 << 8;
                                // clipBounds extends the view by 123 px on every side. This gives
                                // a wider fixed-point rectangle around the visible area.
                                clipBounds[0] = cameraX - 123 << 8;
                                clipBounds[1] = cameraY - 123 << 8;
                                clipBounds[2] = cameraX + 176 + 123 << 8;
                                clipBounds[3] = cameraY + 181 + 123 << 8;
                            }
                            // The scroll update, tick and level timer run even while dirty skips
                            // the camera update. levelTimeMs therefore counts every frame in this
                            // state.
                            updateScroll(cameraX, cameraY, 1, 0, 16, 16, 12, 13);
                            tick();
                            levelTimeMs += frameDeltaMs;
                            break;
                        }
                        case 6:
                            if (isKeyPressed(49184)) {
                                playTrack(9);
                                lastMenuSelection = menuSelection;
                                // Menu entries are matched by their text id, not their position,
                                // so the menu order can change without changing these branches.
                                // Selections that end in break keep menuSelection. The others
                                // reset it to 0.
                                if (menuData[menuSelection] == 1022) {
                                    if (!hasSavedGame()) {
                                        changeScreen(21);
                                        break;
                                    }
                                    changeScreen(14);
                                    nextMenuId = 1071;
                                    break;
                                }
                                if (menuData[menuSelection] == 1025) {
                                    changeScreen(13);
                                } else if (menuData[menuSelection] == 1026) {
                                    changeScreen(14);
                                    nextMenuId = 1067;
                                    break;
                                } else if (menuData[menuSelection] == 1037) {
                                    changeScreen(12);
                                } else if (menuData[menuSelection] == 1023) {
                                    changeScreen(16);
                                } else if (menuData[menuSelection] == 1024) {
                                    changeScreen(22);
                                } else if (menuData[menuSelection] == 1059) {
                                    bossMode = true;
                                    setScreen(9);
                                    puzzleRound = 10;
                                } else if (menuData[menuSelection] == 1038) {
                                    changeScreen(20);
                                }
                                menuSelection = 0;
                            } else if (isKeyPressed(KEY_UP)) {
                                playTrack(3);
                                // Menu movement wraps at both ends of menuData. An empty menuData
                                // would leave the selection at -1 when moving up.
                                if (--menuSelection < 0) {
                                    menuSelection = menuData.length - 1;
                                }
                            } else if (isKeyPressed(KEY_DOWN)) {
                                playTrack(3);
                                if (++menuSelection > menuData.length - 1) {
                                    menuSelection = 0;
                                }
                            } else {
                                break;
                            }
                            needsRedraw = true;
                            break;
                        case 7:
                            tick();
                            // The result screen moves on after a confirm press, or once idleTicks
                            // exceeds 105.
                            if (isKeyPressed(49184) || idleTicks > 105) {
                                clearLevelData(false);
                                loadSpriteSheet();
                                changeScreen(15);
                            }
                            break;
                        case 8:
                            setSoftKeys(1014, 1015);
                            if (isKeyPressed(49184)) {
                                retryCount++;
                                restoreSnapshot();
                                changeScreen(5);
                                if (mapGrid != null && isFinalStage()) {
                                    stopMusic();
                                    playTrack(-1);
                                } else {
                                    playTrack(9);
                                }
                                clearKeys();
                            } else if (isKeyPressed(KEY_BACK)) {
                                playTrack(9);
                                changeScreen(6);
                            }
                            break;
                        case 9:
                            // The exit soft key is honoured only while 1019 is the left label,
                            // which is set when a round starts.
                            if (leftSoftKey == 1019 && isKeyPressed(32768)) {
                                changeScreen(18);
                            } else if (puzzleRound >= 10) {
                                switch (subState) {
                                    case 0:
                                        // In the briefing, the first press sets blink. Later
                                        // presses alternate bannerId. Pressing while it shows 2005
                                        // starts play with a cleared time budget.
                                        if (isKeyPressed(16416)) {
                                            if (blink == 0) {
                                                blink = 1;
                                            } else {
                                                if (bannerId == 2005) {
                                                    setPuzzleState(1);
                                                    setSoftKeys(1019, -1);
                                                    timeBudget = 0L;
                                                    bannerId = -1;
                                                } else {
                                                    bannerId = 2005;
                                                }
                                                resetCursor();
                                            }
                                        }
                                        break;
                                    case 1:
                                        tickPlaying++;
                                        // timeBudget totals real milliseconds of play, not frames.
                                        // After 50 s the round ends without a solved board.
                                        timeBudget += frameDeltaMs;
                                        if (timeBudget >= 50000L) {
                                            setPuzzleState(2);
                                            setSoftKeys(-1, -1);
                                            boardReady = false;
                                            angle = randomInRange(0, 180);
                                            chargeLimit = 220;
                                            gameOver = false;
                                            playerRow = 0;
                                            playerCol = 0;
                                            scoreTable = new int[5];
                                            stopMusic();
                                            playTrack(-1);
                                        } else if (isKeyPressed(KEY_RIGHT)) {
                                            if (boardCol < boardWidth - 1) {
                                                prevBoardCol = boardCol;
                                                boardCol++;
                                            }
                                        } else if (isKeyPressed(KEY_LEFT)) {
                                            if (boardCol > 0) {
                                                prevBoardCol = boardCol;
                                                boardCol--;
                                            }
                                        } else if (isKeyPressed(KEY_UP)) {
                                            if (boardRow > 0) {
                                                prevBoardRow = boardRow;
                                                boardRow--;
                                            }
                                        } else if (isKeyPressed(KEY_DOWN)) {
                                            if (boardRow < boardHeight - 1) {
                                                prevBoardRow = boardRow;
                                                boardRow++;
                                            }
                                        } else if (isKeyPressed(16416)) {
                                            playTrack(3);
                                            // The confirm key rotates the bits of the cell under
                                            // the cursor by one. The visited marks are cleared so
                                            // the path search starts fresh.
                                            boardData[boardRow * boardWidth + boardCol] = rotateBits(boardData[boardRow * boardWidth + boardCol], 1);
                                            clearVisited();
                                            // A random banner can appear only when more than 15
                                            // presses of play have passed since the last one. The
                                            // odds are about even on each press.
                                            if (randomInRange(0, 100) < 50 && tickPlaying > 15) {
                                                tickPlaying = 0;
                                                currentTask = 2;
                                                bannerId = 2006 + randomInRange(0, 4);
                                                pathMax = 0;
                                                blink = -1;
                                            }
                                            // The board counts as solved when a walk from the last
                                            // cell reaches cell (0, 0). The reverse walk is run
                                            // afterwards either way.
                                            if (walkTo(boardWidth - 1, boardHeight - 1, 1, 0, 0, 4)) {
                                                boardReady = true;
                                                stopMusic();
                                                playTrack(-1);
                                                setPuzzleState(2);
                                                setSoftKeys(-1, -1);
                                            }
                                            walkTo(0, 0, 4, boardWidth - 1, boardHeight - 1, 1);
                                        }
                                        break;
                                    case 2:
                                        setPuzzleState(3);
                                        // Every cell's visited flag is cleared explicitly before
                                        // the walker is placed and the hint is computed. This
                                        // state lasts one frame, then moves to 3.
                                        for (int row = 0; row < boardHeight; row++) {
                                            for (int col = 0; col < boardWidth; col++) {
                                                visited[row * boardWidth + col] = false;
                                            }
                                        }
                                        clearVisited();
                                        setWalker(boardWidth - 1, boardHeight - 1, 1);
                                        hintDir = checkCell(selCol, selRow, selRotation);
                                        selecting = false;
                                        confirming = false;
                                        walkTo(boardWidth - 1, boardHeight - 1, 1, 0, 0, 4);
                                        clearVisited();
                                        setSoftKeys(-1, -1);
                                        break;
                                    case 4:
                                        if (bossMode) {
                                            if (boardReady) {
                                                puzzleRound++;
                                                if (puzzleRound > 17) {
                                                    // After the last boss round the bonus is whole
                                                    // seconds: the time left plus 15 s for each round
                                                    // past 11. For example, timeBudget 20000 at round 18
                                                    // gives (20000 + 105000) / 1000 = 125.
                                                    bonusTime = (int) ((timeBudget + 15000 * (puzzleRound - 11)) / 1000L);
                                                    setPuzzleState(8);
                                                    setSoftKeys(1037, -1);
                                                    break;
                                                }
                                                setPuzzleState(7);
                                            } else {
                                                setPuzzleState(6);
                                            }
                                            setSoftKeys(1037, 1013);
                                        } else if (isKeyPressed(16416)) {
                                            if (blink == 0) {
                                                blink = 1;
                                            } else {
                                                setPuzzleState(5);
                                                setSoftKeys(-1, -1);
                                                resetCursor();
                                            }
                                        }
                                        break;
                                    case 5:
                                        if (boardReady) {
                                            changeScreen(5);
                                        } else {
                                            returnToMenu();
                                        }
                                        stopMusic();
                                        clearBuffers();
                                        clearPieces();
                                        bossMode = false;
                                        break;
                                    case 6:
                                        if (isKeyPressed(32768)) {
                                            stopMusic();
                                            puzzleRound = 10;
                                            clearBuffers();
                                            setSoftKeys(-1, -1);
                                            buildBoard();
                                            setPuzzleState(1);
                                            setSoftKeys(1019, -1);
                                            bannerId = -1;
                                            timeBudget = 0L;
                                        } else if (isKeyPressed(KEY_BACK)) {
                                            stopMusic();
                                            clearPieces();
                                            changeScreen(6);
                                            bossMode = false;
                                        }
                                        break;
                                    case 7:
                                        if (isKeyPressed(32768)) {
                                            stopMusic();
                                            // Each retry after a solved round takes 15 s off the
                                            // remaining budget, never going below 0.
                                            timeBudget -= 15000L;
                                            if (timeBudget < 0L) {
                                                timeBudget = 0L;
                                            }
                                            clearBuffers();
                                            setSoftKeys(-1, -1);
                                            buildBoard();
                                            setPuzzleState(1);
                                            setSoftKeys(1019, -1);
                                            bannerId = -1;
                                        } else if (isKeyPressed(KEY_BACK)) {
                                            stopMusic();
                                            clearPieces();
                                            changeScreen(6);
                                            bossMode = false;
                                        }
                                        break;
                                    case 8:
                                        if (isKeyPressed(32768)) {
                                            stopMusic();
                                            clearPieces();
                                            changeScreen(6);
                                            bossMode = false;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 11:
                        case 18:
                            if (isKeyPressed(49184)) {
                                playTrack(9);
                                if (menuData2[menuSelection] == 1018) {
                                    // States 11 and 18 share this menu. They differ only in where
                                    // resume and back return to, and 18 restores the round's soft
                                    // keys.
                                    if (gameState == 11) {
                                        changeScreen(5);
                                    } else {
                                        changeScreen(9);
                                        setSoftKeys(1019, -1);
                                    }
                                } else if (menuData2[menuSelection] == 1014) {
                                    changeScreen(14);
                                    nextMenuId = 1080;
                                    break;
                                } else if (menuData2[menuSelection] == 1015) {
                                    changeScreen(14);
                                    nextMenuId = 1068;
                                    break;
                                } else if (menuData2[menuSelection] == 1026) {
                                    changeScreen(14);
                                    nextMenuId = 1067;
                                    break;
                                } else if (menuData2[menuSelection] == 1023) {
                                    changeScreen(16);
                                    break;
                                } else if (menuData2[menuSelection] == 1024) {
                                    changeScreen(22);
                                }
                                menuSelection = 0;
                                needsRedraw = true;
                            } else if (isKeyPressed(KEY_UP)) {
                                playTrack(3);
                                if (--menuSelection < 0) {
                                    menuSelection = menuData2.length - 1;
                                }
                                needsRedraw = true;
                            } else if (isKeyPressed(KEY_DOWN)) {
                                playTrack(3);
                                if (++menuSelection > menuData2.length - 1) {
                                    menuSelection = 0;
                                }
                                needsRedraw = true;
                            } else if (isKeyPressed(KEY_BACK)) {
                                playTrack(9);
                                menuSelection = 0;
                                if (gameState == 11) {
                                    changeScreen(5);
                                } else {
                                    changeScreen(9);
                                    setSoftKeys(1019, -1);
                                }
                            }
                            break;
                        case 12:
                            if (isKeyPressed(49184)) {
                                playTrack(9);
                                gameMode = menuSelection;
                                setScreen(5);
                                menuSelection = 0;
                                needsRedraw = true;
                            } else if (isKeyPressed(KEY_UP)) {
                                playTrack(3);
                                if (--menuSelection < 0) {
                                    // With baseLevel 0 the wrap would give -1, so the second check
                                    // holds the selection at 0. Down with baseLevel 0 also lands
                                    // on 0.
                                    menuSelection = baseLevel - 1;
                                }
                                if (menuSelection < 0) {
                                    menuSelection = 0;
                                }
                                needsRedraw = true;
                                hasText = true;
                            } else if (isKeyPressed(KEY_DOWN)) {
                                playTrack(3);
                                if (++menuSelection > baseLevel - 1) {
                                    menuSelection = 0;
                                }
                                needsRedraw = true;
                                hasText = true;
                            } else if (isKeyPressed(KEY_BACK)) {
                                playTrack(9);
                                menuSelection = 0;
                                changeScreen(6);
                                needsRedraw = true;
                            }
                            break;
                        case 13:
                            if (isKeyPressed(KEY_BACK)) {
                                changeScreen(6);
                                creditLines = null;
                                creditScroll = 0;
                            } else if (isKeyPressed(32768)) {
                                // Credits advance 20 lines per press and return to the first page
                                // once past the end. creditLines must be set while this screen is
                                // showing.
                                creditFirst += 20;
                                if (creditFirst > creditLines.length) {
                                    creditFirst = 0;
                                }
                                needsRedraw = true;
                            }
                            break;
                        case 14:
                            if (isKeyPressed(KEY_UP)) {
                                playTrack(3);
                                if (--confirmIndex < 0) {
                                    confirmIndex = 1;
                                }
                                needsRedraw = true;
                            } else if (isKeyPressed(KEY_DOWN)) {
                                playTrack(3);
                                if (++confirmIndex > 1) {
                                    confirmIndex = 0;
                                }
                                needsRedraw = true;
                            } else if (isKeyPressed(49184)) {
                                clearKeys();
                                playTrack(9);
                                if (confirmIndex == 1) {
                                    changeScreen(returnState);
                                } else if (returnState == 6) {
                                    if (menuData[menuSelection] == 1026) {
                                        exitRequested = true;
                                    } else if (menuData[menuSelection] == 1022) {
                                        changeScreen(21);
                                        // A new game resets progress and saves it. When a save
                                        // exists, the remembered menu position moves up one.
                                        if (hasSavedGame() && lastMenuSelection > 0) {
                                            lastMenuSelection--;
                                        }
                                        gameMode = -1;
                                        hintsCount = 3;
                                        playerLevel = 0;
                                        baseLevel = 0;
                                        difficultyLevel = 1;
                                        for (int idx = 0; idx < levelScores.length; idx++) {
                                            levelScores[idx] = 0;
                                        }
                                        optionEnabled = true;
                                        saveSettings();
                                    }
                                } else if (returnState == 11 || returnState == 18) {
                                    if (menuData2[menuSelection] == 1026) {
                                        exitRequested = true;
                                    } else if (menuData2[menuSelection] == 1015) {
                                        if (returnState == 18) {
                                            bossMode = false;
                                        }
                                        nextState = 6;
                                        // Leaving to the menu runs the state 99 loader starting at
                                        // progress 10.
                                        loadProgress = 10;
                                        changeScreen(99);
                                    } else if (menuData2[menuSelection] == 1014) {
                                        clearSnapshot();
                                        retryCount++;
                                        levelTimeMs = 0L;
                                        restoreSnapshot();
                                        changeScreen(5);
                                    }
                                } else if (returnState == 16) {
                                    changeScreen(19);
                                    if (hasSavedGame() && lastMenuSelection > 0) {
                                        lastMenuSelection--;
                                    }
                                    gameMode = -1;
                                    hintsCount = 3;
                                    playerLevel = 0;
                                    baseLevel = 0;
                                    difficultyLevel = 1;
                                    bonusMode = false;
                                    for (int idx = 0; idx < levelScores.length; idx++) {
                                        levelScores[idx] = 0;
                                    }
                                    optionEnabled = true;
                                    saveSettings();
                                }
                            } else if (isKeyPressed(KEY_BACK)) {
                                playTrack(9);
                                changeScreen(returnState);
                            }
                            break;
                        case 15:
                            // During the first 20 ticks a confirm press only jumps the intro to
                            // its end. The soft keys appear from tick 20, and the screen redraws
                            // every 5 ticks until then.
                            if (++introTicks < 20) {
                                if (isKeyPressed(49184)) {
                                    playTrack(9);
                                    introTicks = 20;
                                    break;
                                }
                            } else {
                                if (isKeyPressed(49184)) {
                                    playTrack(9);
                                    if (gameMode == 6) {
                                        // Finishing mode 6 for the first time opens bonus mode and
                                        // sets difficulty 2. Both routes go through screen 97 with
                                        // nextState chosen here.
                                        if (!bonusMode) {
                                            nextState = 23;
                                            changeScreen(97);
                                            bonusMode = true;
                                            difficultyLevel = 2;
                                            saveSettings();
                                        } else {
                                            nextState = 6;
                                        }
                                        changeScreen(97);
                                    } else {
                                        nextLevel();
                                    }
                                    retryCount = 0;
                                    rerollCounter = 0;
                                    levelTimeMs = 0L;
                                    break;
                                }
                                if (isKeyPressed(KEY_BACK) && gameMode != 6) {
                                    playTrack(9);
                                    changeScreen(6);
                                    retryCount = 0;
                                    break;
                                }
                            }
                            if (introTicks % 5 == 0 && introTicks <= 20) {
                                needsRedraw = true;
                            }
                            if (introTicks >= 20) {
                                if (gameMode == 6) {
                                    setSoftKeys(1037, -1);
                                    break;
                                }
                                setSoftKeys(1037, 1013);
                            }
                            break;
                        case 16:
                            if (isKeyPressed(KEY_BACK)) {
                                if (returnState == 11) {
                                    changeScreen(11);
                                } else if (returnState == 18) {
                                    changeScreen(18);
                                } else {
                                    changeScreen(6);
                                }
                                saveSettings();
                            } else if (isKeyPressed(49184)) {
                                if (menuData[menuSelection] == 1055) {
                                    musicOn = !musicOn;
                                    if (musicOn) {
                                        playTrack(3);
                                    } else {
                                        stopMusic();
                                    }
                                } else if (menuData[menuSelection] == 1056) {
                                    optionEnabled = !optionEnabled;
                                } else if (menuData[menuSelection] == 1065) {
                                    difficultyLevel++;
                                    // Difficulty cycles 0 to 1, or 0 to 2 once bonus mode is open.
                                    if (difficultyLevel > (bonusMode ? 2 : 1)) {
                                        difficultyLevel = 0;
                                    }
                                } else if (menuData[menuSelection] == 1077) {
                                    changeScreen(14);
                                    nextMenuId = 1078;
                                }
                                needsRedraw = true;
                                if (menuData[menuSelection] != 1055) {
                                    // The music toggle plays its own sound, so the generic confirm
                                    // sound is skipped for it.
                                    playTrack(9);
                                }
                            } else if (isKeyPressed(KEY_UP)) {
                                playTrack(3);
                                if (--menuSelection < 0) {
                                    menuSelection = menuData.length - 1;
                                }
                                needsRedraw = true;
                            } else if (isKeyPressed(KEY_DOWN)) {
                                playTrack(3);
                                if (++menuSelection > menuData.length - 1) {
                                    menuSelection = 0;
                                }
                                needsRedraw = true;
                            }
                            break;
                        case 17:
                            if (isKeyPressed(KEY_BACK)) {
                                playTrack(9);
                                changeScreen(6);
                            } else if (isKeyPressed(49184)) {
                                playTrack(9);
                                bossMode = true;
                                setScreen(9);
                                puzzleRound = 10;
                            }
                            break;
                        case 19:
                            if (isKeyPressed(KEY_BACK)) {
                                changeScreen(16);
                            }
                            break;
                        case 20:
                            if (isKeyPressed(KEY_BACK)) {
                                changeScreen(6);
                            }
                            break;
                        case 21:
                            if (isKeyPressed(KEY_UP)) {
                                playTrack(3);
                                if (--menuSelection < 0) {
                                    menuSelection = menuData.length - 1;
                                }
                                needsRedraw = true;
                            } else if (isKeyPressed(KEY_DOWN)) {
                                playTrack(3);
                                if (++menuSelection > menuData.length - 1) {
                                    menuSelection = 0;
                                }
                                needsRedraw = true;
                            } else if (isKeyPressed(KEY_BACK)) {
                                playTrack(9);
                                changeScreen(6);
                            } else if (isKeyPressed(49184)) {
                                playTrack(9);
                                gameMode = 0;
                                // The difficulty is the chosen row index.
                                difficultyLevel = menuSelection;
                                setScreen(5);
                                menuSelection = 0;
                                needsRedraw = true;
                            }
                            break;
                        case 22:
                            if (isKeyPressed(KEY_LEFT)) {
                                menuSelection--;
                                if (menuSelection < 0) {
                                    // This screen pages left and right through defaultStep pages
                                    // and wraps at both ends.
                                    menuSelection = defaultStep - 1;
                                }
                                needsRedraw = true;
                            } else if (isKeyPressed(KEY_RIGHT)) {
                                menuSelection++;
                                if (menuSelection > defaultStep - 1) {
                                    menuSelection = 0;
                                }
                                needsRedraw = true;
                            } else if (isKeyPressed(KEY_BACK)) {
                                changeScreen(returnState);
                            }
                            break;
                        case 23:
                            if (isKeyPressed(49184)) {
                                playTrack(9);
                                changeScreen(6);
                            }
                            break;
                        case 26:
                            // Screens 26 and 27 are timed splashes of 27 and 14 frames, reusing
                            // loadProgress as the counter and resetting it on exit.
                            if (loadProgress++ > 25) {
                                loadSpriteSheet();
                                changeScreen(27);
                                titleMap = null;
                                menuSprite = null;
                                loadProgress = 0;
                            }
                            break;
                        case 27:
                            if (loadProgress++ > 12) {
                                changeScreen(2);
                                titleMap = null;
                                menuSprite = null;
                                loadProgress = 0;
                            }
                            break;
                        case 97:
                            // The key is ignored until a pending redraw has been shown.
                            if (!needsRedraw && isKeyPressed(49184)) {
                                creditLines = null;
                                changeScreen(nextState);
                            }
                            break;
                        case 99:
                            // The state 99 loader advances 10 per frame. It clears the level at
                            // 30, loads sheets at 50, and opens the menu at 100. Starting from 0
                            // this takes 10 frames.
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
                            // The boot steps allocate one pool per frame. Steps 1 and 2 do
                            // nothing, and step 6 hands over to the state 0 loader.
                            if (loadStep != 1 && loadStep != 2) {
                                if (loadStep == 3) {
                                    fonts = new SpriteSheet[64];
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
                    // A confirm press during any state dismisses the active task-2 message.
                    if (currentTask == 2 && isKeyPressed(49184)) {
                        currentTask = -1;
                    }
                }

                repaint();
                // Every 50th frame requests a collection and sleeps an extra 5 ms. This comes on
                // top of the 5 ms that every frame already yields.
                if (frameCounter % 50 == 0) {
                    System.gc();
                    Thread.sleep(5L);
                }
                Thread.sleep(5L);
            } catch (Exception e) {
            }

            // recover after a long stall
            if (frameDeltaMs > 2000L) {
                hideNotify();
                showNotify();
            }
            // The loop is not a thread loop. Each frame queues this same Runnable again through
            // callSerially, so it runs on the display event thread. Every path through the frame
            // must reach this line, or the game stops ticking.
            display.callSerially(this);
        } else {
            // Once exit is requested, no further frame is scheduled and the application is
            // destroyed.
            GloftMUM3.instance.destroyApp(false);
        }
    }

}
