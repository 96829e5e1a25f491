import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class MainCanvas extends Canvas implements Runnable {
    private static String[] labels;
    private static int cursorX;
    private static int cursorY2;
    private static int currentTask;
    private static short[] menuLayoutE;
    private static short[] extraData;
    static int gameState;
    private static int lastScreen;
    static boolean flagA;
    static boolean needsRedraw;
    private static byte[][] bankBase;
    static Graphics screenGraphics;
    static SpriteSheet[] fonts;
    private static SpriteSheet font;
    private static GameSprite activeSprite;
    private static SpriteSheet backgroundSprite;
    private static boolean exitRequested;
    private static volatile boolean running;
    static int frameCounter;
    private static byte[] buffer;
    public static int[] counters;
    public static int boundX;
    public static int boundY;
    static int cameraMode;
    public static int actorCount;
    public static int effectCount;
    private static int gameMode;
    private static int bestLevelIndex;
    static int bestScore2;
    private static short[] menuCodes;
    private static int levelIndex;
    private static short[] menuCodes2;
    static int bonusPoints;
    private static int fadeStart;
    private static int fadeStep;
    private static int fadeEnd;
    static int musicId;
    static int delayFrames;
    static int clipFlags;
    private static boolean skipHintShown;
    public static int heldKeys;
    public static int bonusPoints2;
    static int blockedKeys;
    static int bonusPoints3;
    static int bgOffsetX;
    static int bgOffsetY;
    private static byte[] animationData;
    private static boolean needsReset;
    private static int scriptLength;
    private static int scriptPos;
    private static int instrCount;
    private static int scratchB;
    private static int camCurX;
    private static int camCurY;
    private static int camTargetX;
    private static int camTargetY;
    private static int camSteps;
    static GameSprite[] activeEntities;
    private static int[] animBases;
    private static int dialogTimer;
    static int cursorX2;
    static int cursorY;
    static int pathStep;
    private static int limit;
    static int blink;
    private static int cursorPhase;
    private static boolean cursorDirection;
    private static boolean hasText;
    private static int labelWidth;
    private static int labelScroll;
    private static String lastLabel;
    private static int menuX;
    private static int difficulty;
    public static int endFlag;

    // Advances the camera and sprites, then executes script opcodes until a wait or the end of the script.
    private static void runScriptStep() {
        // The task ends only when the script is exhausted and no wait ticks remain, so a trailing
        // wait opcode still delays the end.
        if (scriptPos == scriptLength && scratchB == 0) {
            endTask();
            return;
        }
        if (camSteps > 0) {
            // Eases the camera toward the target by 1/camSteps of the remaining distance per tick,
            // so it lands exactly on the target when camSteps reaches 1. For example, with camCurX
            // 0, target 800 and camSteps 4, successive values are 200, 400, 600, 800.
            camCurX = ((camSteps - 1) * camCurX + camTargetX) / camSteps;
            camCurY = ((camSteps - 1) * camCurY + camTargetY) / camSteps;
            camSteps--;
        }
        // Only the first 40 entity slots are updated, so script indices at or above 40 are never
        // moved or animated here.
        for (int i1 = 0; i1 < 40; i1++) {
            GameSprite sprite;
            // Sprites with bit 0x20000000 set are skipped entirely: no velocity is applied and no
            // finished animation is committed.
            if ((sprite = activeEntities[i1]) != null && (sprite.flags & 0x20000000) == 0) {
                GameSprite spr = sprite;
                // Velocity set by opcode 31 is held in vars[0] and vars[1] in 8.8 fixed point and
                // is applied once per tick until both are zero.
                if (sprite.vars != null && (spr.vars[0] != 0 || spr.vars[1] != 0)) {
                    spr.posX += spr.vars[0];
                    spr.posY += spr.vars[1];
                    spr.move();
                }
                // With flag 0x8000000 set, a finished animation's offset is folded into the
                // position and the pending offset is cleared, so it is not applied twice.
                if ((sprite.flags & 0x8000000) != 0 && sprite.isAnimDone()) {
                    sprite.applyAnimOffset();
                    sprite.pendingX = 0;
                    sprite.pendingY = 0;
                }
            }
        }
        do {
            // A pending wait consumes one tick and returns before any opcode runs. The loop below
            // ends only on a wait, a blocking opcode or the end of the script.
            if (scratchB > 0) {
                --scratchB;
                return;
            }
            if (scriptPos >= scriptLength) {
                return;
            }
            // The opcode's start is kept so a blocking opcode can rewind and run again next tick.
            int opPos = scriptPos;
            // Each opcode reads its operands inline and advances scriptPos. An unknown opcode
            // reads no operands, so the bytes that follow are read as the next opcode.
            byte opcode = animationData[scriptPos++];
            ++instrCount;
            switch (opcode) {
                case 11: {
                    int posX = getUShortLEUnsigned(animationData, scriptPos);
                    scriptPos += 2;
                    int posY = getUShortLEUnsigned(animationData, scriptPos);
                    scriptPos += 2;
                    int speed = animationData[scriptPos++] & 0xFF;
                    // Script coordinates are whole pixels and are stored shifted left by 8 for
                    // fixed point.
                    camTargetX = posX << 8;
                    camTargetY = posY << 8;
                    // A speed of 0 snaps the camera to the target, and camSteps of 0 then disables
                    // easing.
                    if (speed == 0) {
                        camCurX = camTargetX;
                        camCurY = camTargetY;
                    }
                    camSteps = speed;
                    break;
                }
                case 21: {
                    int index = animationData[scriptPos++] & 0xFF;
                    int layer = animationData[scriptPos++] & 0xFF;
                    int kind = animationData[scriptPos++] & 0xFF;
                    int posX = getUShortLEUnsigned(animationData, scriptPos);
                    scriptPos += 2;
                    int posY = getUShortLEUnsigned(animationData, scriptPos);
                    scriptPos += 2;
                    int palette = animationData[scriptPos++] & 0xFF;
                    // The index comes straight from a byte, 0 to 255, and is not range-checked
                    // against the entity array.
                    activeEntities[index] = new GameSprite(kind, posX, posY, palette);
                    // Kind 0 always gets flag 0x4000000 when it is created.
                    if (kind == 0) {
                        activeEntities[index].flags |= 0x4000000;
                    }
                    break;
                }
                case 22: {
                    int index = animationData[scriptPos++] & 0xFF;
                    activeEntities[index] = null;
                    break;
                }
                case 23: {
                    int index = animationData[scriptPos++] & 0xFF;
                    int mask = getIntLE(animationData, scriptPos);
                    scriptPos += 4;
                    // Opcodes 23 and 24 set or clear a 32-bit little-endian mask on an existing
                    // entity. An empty slot makes this throw.
                    activeEntities[index].flags |= mask;
                    break;
                }
                case 24: {
                    int index = animationData[scriptPos++] & 0xFF;
                    int mask = getIntLE(animationData, scriptPos);
                    scriptPos += 4;
                    activeEntities[index].flags &= ~mask;
                    break;
                }
                case 25: {
                    int index = animationData[scriptPos++] & 0xFF;
                    int moduleX;
                    // An operand byte of 255 stands for -1. When both are -1, module mode is
                    // switched off and the stored module coordinates are left unchanged.
                    if ((moduleX = animationData[scriptPos++] & 0xFF) == 255) {
                        moduleX = -1;
                    }
                    int moduleY = animationData[scriptPos++] & 0xFF;
                    if (moduleY == 255) {
                        moduleY = -1;
                    }
                    if (moduleX < 0 && moduleY < 0) {
                        activeEntities[index].moduleMode = 0;
                        break;
                    }
                    activeEntities[index].moduleX = moduleX;
                    activeEntities[index].moduleY = moduleY;
                    activeEntities[index].moduleMode = -1;
                    break;
                }
                case 26: {
                    int index = animationData[scriptPos++] & 0xFF;
                    int anim = animationData[scriptPos++] & 0xFF;
                    activeEntities[index].setAnimFrame(anim);
                    break;
                }
                case 27: {
                    int index = animationData[scriptPos++] & 0xFF;
                    int anim = animationData[scriptPos++] & 0xFF;
                    int slot = animationData[scriptPos++] & 0xFF;
                    // The frame is relative to a base that opcode 46 stores in animBases, so one
                    // script can serve several animation sets.
                    activeEntities[index].setAnimFrame(anim + animBases[slot]);
                    break;
                }
                case 29: {
                    int index = animationData[scriptPos++] & 0xFF;
                    activeEntities[index].applyAnimOffset();
                    break;
                }
                case 30: {
                    int index = animationData[scriptPos++] & 0xFF;
                    int posX = getUShortLEUnsigned(animationData, scriptPos);
                    scriptPos += 2;
                    int posY = getUShortLEUnsigned(animationData, scriptPos);
                    // Unlike the other multi-byte opcodes, scriptPos is advanced past posY after
                    // the assignment. The byte count consumed is the same.
                    activeEntities[index].posX = posX << 8;
                    activeEntities[index].posY = posY << 8;
                    scriptPos += 2;
                    break;
                }
                case 31: {
                    int index = animationData[scriptPos++] & 0xFF;
                    // Velocity is read with getUShortLE rather than the unsigned variant used for
                    // positions.
                    int vx = getUShortLE(animationData, scriptPos);
                    scriptPos += 2;
                    int vy = getUShortLE(animationData, scriptPos);
                    scriptPos += 2;
                    if (((GameSprite) activeEntities[index]).vars == null) {
                        ((GameSprite) activeEntities[index]).vars = new int[2];
                    }
                    ((GameSprite) activeEntities[index]).vars[0] = vx << 8;
                    ((GameSprite) activeEntities[index]).vars[1] = vy << 8;
                    break;
                }
                case 33: {
                    int index = animationData[scriptPos++] & 0xFF;
                    int palette = animationData[scriptPos++] & 0xFF;
                    activeEntities[index].palette = palette;
                    break;
                }
                case 41: {
                    int index = animationData[scriptPos++] & 0xFF;
                    // This blocks until the entity's animation finishes. Rewinding to opPos and
                    // undoing the instruction count makes the same opcode retry next tick without
                    // being counted twice.
                    if (!activeEntities[index].isAnimDone()) {
                        scriptPos = opPos;
                        --instrCount;
                        return;
                    }
                    break;
                }
                case 42: {
                    int ticks = animationData[scriptPos++] & 0xFF;
                    // The wait takes effect on the next pass of the loop, which returns
                    // immediately. A value of N therefore stops the script for N ticks, including
                    // the current one.
                    scratchB = ticks;
                    break;
                }
                case 43: {
                    int rawGroup = animationData[scriptPos++] & 0xFF;
                    int value = animationData[scriptPos++] & 0xFF;
                    int group = rawGroup;
                    // Group 20 advances the level and then falls through to the chain below. No
                    // other group in that chain is 20, so nothing else fires.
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
                                GameSprite.heroSprite.flags &= ~8388608;
                                break;
                            }
                            case 3: {
                                GameSprite.heroSprite.flags |= 8388608;
                                break;
                            }
                            case 4: {
                                GameSprite.heroSprite.flags &= ~8388608;
                                Hero.ignoreMask = 0;
                                break;
                            }
                            case 5: {
                                Hero hero;
                                ((GameSprite) (hero = GameSprite.heroSprite)).vars[32] = 1;
                                break;
                            }
                            case 6: {
                                GameSprite hero;
                                ((GameSprite) (hero = GameSprite.heroSprite)).vars[32] = 0;
                                hero.state = 1;
                                hero.palette = 0;
                                break;
                            }
                            default:
                                break;
                        }
                    } else if (group == 4) {
                        switch (value) {
                            case 0: {
                                // Fade values change only the fade fields. Some cases leave
                                // fadeStart untouched, so the earlier start value carries over.
                                fadeStep = 0;
                                fadeEnd = 0;
                                fadeStart = 0;
                                break;
                            }
                            case 1: {
                                fadeEnd = 40;
                                fadeStep = 1;
                                fadeStart = 40;
                                break;
                            }
                            case 2: {
                                fadeEnd = 40;
                                fadeStep = 2;
                                break;
                            }
                            case 3: {
                                fadeEnd = 40;
                                fadeStep = 3;
                                break;
                            }
                            case 4: {
                                fadeEnd = 40;
                                fadeStep = 4;
                                fadeStart = 40;
                                break;
                            }
                            case 5: {
                                fadeEnd = 40;
                                fadeStep = 5;
                                break;
                            }
                            case 6: {
                                fadeEnd = 40;
                                fadeStep = 3;
                                break;
                            }
                            default:
                                break;
                        }
                    } else if (group == 3) {
                        MainCanvas.runSpriteEvent(value);
                    } else if (group == 6) {
                        GameSprite sprite;
                        if ((sprite = findItemById(value)) != null) {
                            sprite.reset();
                        }
                    } else if (group == 11) {
                        MainCanvas.setAllSprites(value);
                    } else if (group == 2) {
                        cameraMode = value;
                    } else if (group == 21 || group == 22 || group == 23 || group == 24 || group == 25) {
                        // Groups 21 to 25 start a portrait dialog. The group is kept in cursorY2
                        // as the portrait kind that drawPortrait uses, and the dialog timer
                        // restarts.
                        currentTask = 0;
                        cursorX = value;
                        cursorY2 = group;
                        dialogTimer = 0;
                    } else if (group == 26) {
                        currentTask = 1;
                    } else if (group == 15) {
                        startMove(value);
                    } else if (group == 16) {
                        clipFlags = 0;
                    } else if (group == 17) {
                        clipFlags = 983055;
                    } else if (group == 18) {
                        if (value == 0) {
                            ((GameSprite) GameSprite.heroSprite).vars[11] = 1;
                        } else if (value == 1) {
                            ((GameSprite) GameSprite.heroSprite).vars[11] = 0;
                        }
                    } else if (group == 30) {
                        setScreen(9);
                        // Values below 10 are shifted up by 10, so difficulty is always 10 or
                        // more.
                        if (value < 10) {
                            difficulty = value + 10;
                        } else {
                            difficulty = value;
                        }
                    } else if (group == 31) {
                        currentTask = 2;
                        cursorX = value;
                        Hero.ignoreMask = 16416;
                        pathStep = 0;
                        blink = -1;
                    } else if (group == 32) {
                        int id = value;
                        // Moves the hero onto entity id's position. The slot must be occupied.
                        GameSprite.heroSprite.posX = (activeEntities[id]).posX;
                        GameSprite.heroSprite.posY = (activeEntities[id]).posY;
                    } else if (group == 19) {
                        needsReset = true;
                        MainCanvas.setPointer(1036, -1);
                    } else if (group == 35) {
                        MainCanvas.playTrack(value);
                    } else if (group == 36) {
                        ((GameSprite) GameSprite.heroSprite).vars[45]++;
                    } else if (group == 41) {
                        endFlag = 1;
                    }
                    break;
                }
                case 46: {
                    int index = animationData[scriptPos++] & 0xFF;
                    int base = animationData[scriptPos++] & 0xFF;
                    animBases[index] = base;
                    break;
                }
                default: {
                    break;
                }
            }
        } while (scriptPos != scriptLength);
    }

    static void runSpriteEvent(int index) {
        GameSprite sprite;
        if ((sprite = findItemById(index)) != null) {
            sprite.trigger();
        }
    }

    private static void drawPortrait(int index, int kind) {
        int by = 0;
        int bx = 0;
        int selectedId = 0;
        // Each portrait kind chooses the text box: bx and selectedId are the x and y passed to
        // drawWrappedText, and by is its last argument. Any other kind draws at 0,0 with 0.
        if (kind == 21) {
            by = 17;
            bx = 88;
            selectedId = 23;
        } else if (kind == 22) {
            by = 17;
            bx = 88;
            selectedId = 37;
        } else if (kind == 23) {
            by = 3;
            bx = 88;
            selectedId = 90;
        } else if (kind == 24) {
            by = 36;
            bx = 5;
            selectedId = 141;
        } else if (kind == 25) {
            by = 40;
            bx = 171;
            selectedId = 141;
        }
        if (currentTask == 0) {
            // For the first 9 timer ticks the frame steps down through 8, 7 and 6 (one every 3
            // ticks), then it stays at 0.
            if (dialogTimer < 9) {
                SpriteSheet current = font;
                int frame = 8 - dialogTimer / 3;
                SpriteSheet alias = current;
                current.currentFrame = frame;
            } else if (dialogTimer >= 9) {
                SpriteSheet current = font;
                int frame = 0;
                SpriteSheet alias = current;
                current.currentFrame = frame;
            }
        }
        font.drawWrappedText(screenGraphics, getString(index), bx, selectedId, 168, by);
    }

    private static void drawTextPage(String text, int x, int y, int color, int bottom) {
        int step;
        int lineWidth;
        int scan;
        // Reveals text a word at a time between cursorX2 and cursorY. blink < 0 means still
        // revealing, 0 means the page is full and waiting, and 1 means turn the page.
        if (cursorY < text.length() - 1 && pathStep < limit) {
            step = 3;
            scan = cursorY + 1;
            // Find the end of the next word.
            while (scan < text.length()) {
                char c;
                if ((c = text.charAt(scan)) == ' ' ||
                        c == '/' ||
                        c == '-' ||
                        c == '\n' ||
                        scan == text.length() - 1) {
                    // The step runs up to the delimiter but does not include it, so the delimiter
                    // is shown at the start of the next step.
                    step = scan - cursorY;
                    break;
                }
                ++scan;
            }
            // At the last character the step includes it, so the final character is shown.
            if (scan == text.length() - 1) {
                step = scan - cursorY + 1;
            }
            if (blink < 0) {
                cursorY += step;
                if (cursorY > text.length() - 1) {
                    cursorY = text.length();
                }
                // If the grown substring would wrap past bottom - 6, the step is taken back and
                // the page is marked full.
                if ((lineWidth = font.wrapText(text.substring(cursorX2, cursorY), color)) > bottom - 6) {
                    blink = 0;
                    cursorY -= step;
                }
            } else if (blink == 1) {
                blink = -1;
                int next = cursorY + 1;
                cursorY = next;
                cursorX2 = next;
                // The page start is clamped to the last index so that substring stays in range.
                if (next >= text.length()) {
                    cursorX2 = cursorY = text.length() - 1;
                }
            }
        } else {
            // When the text is all shown or pathStep reaches limit, the dialog task ends.
            pathStep = limit;
            currentTask = -1;
            blink = -1;
        }
        // Text is clipped to the 38-pixel strip starting at y 181, and then the full 176x220 clip
        // is restored.
        screenGraphics.setClip(0, 181, 176, 38);
        font.drawWrappedText(screenGraphics, text.substring(cursorX2, cursorY), x, y, color, 20);
        screenGraphics.setClip(0, 0, 176, 220);
    }

    private static void drawPanel() {
        backgroundSprite.drawFrame(screenGraphics, 1, 0, 88, 110, 0, 0, 0);
    }

    // Moves the value by 2 and reverses direction at the bounds 20 and 55.
    private static int stepCursor(int value, int max, int min) {
        if (cursorDirection) {
            value += 2;
        } else {
            value -= 2;
        }
        // This always bounces between 20 and 55; the max and min arguments are ignored. A value
        // that reaches a bound is set to that bound, and the direction reverses.
        if (value >= 55 || value <= 20) {
            value = cursorDirection ? 55 : 20;
            cursorDirection = !cursorDirection;
        }
        return value;
    }

    static boolean isTimerActive() {
        // True for any gameMode of 0 or more, and false for -1 or lower.
        if ((1 + MainCanvas.gameMode) > 0) {
            return true;
        }
        return false;
    }

    private static short[] removeShortValue(short[] values, int value) {
        // The result is always one element shorter than the input. It is meant for arrays that
        // contain the value exactly once.
        short[] result = new short[values.length - 1];
        int r = 0;
        int w = 0;
        while (r < values.length) {
            // Only the first match is skipped. A second match is copied, and an array with no
            // match loses its last element.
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

    private static void drawOptionList() {
        cursorPhase = stepCursor(cursorPhase, 55, 20);
        // Centres the rows on y 110 using an 11-pixel spacing, while rows are drawn 15 pixels
        // apart. For example, 3 codes give startY 99.
        int startY = 110 - (menuCodes.length - 1) * 11 / 2;
        int i;
        if (!hasText) {
            // When hasText is false, only a narrow strip around menuX is repainted.
            screenGraphics.setClip(menuX - 10, startY - 20, 20, menuCodes.length * 11 + 90);
            drawPanel();
            screenGraphics.setClip(0, 0, 176, 220);
        }
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 176, 220);
            if (hasText) {
                drawPanel();
            }
            for (i = 0; i < menuCodes.length; i++) {
                SpriteSheet current = font;
                int frame = 0;
                SpriteSheet alias = current;
                current.currentFrame = frame;
                if (i == levelIndex) {
                    drawSelectionBar(screenGraphics, 0, startY + 15 * i - 5, 176, 11, 16411947, cursorPhase);
                } else {
                    drawSelectionBar(screenGraphics, 0, startY + 15 * i - 5, 176, 11, 0, 20);
                }
                // Code 1027 goes through drawLabel, so it can scroll until skipHintShown is set.
                if (menuCodes[i] == 1027 && !skipHintShown) {
                    drawLabel(screenGraphics, getString(menuCodes[i]), 88, startY + 15 * i, 3);
                } else {
                    font.drawText(screenGraphics, getString(menuCodes[i]), 88, startY + 15 * i, 3);
                }
            }
            needsRedraw = false;
            hasText = false;
        }
        // Every frame, the selected row is redrawn by itself under its own clip, so the cursor
        // animates without a full redraw.
        screenGraphics.setClip(0, startY + 15 * levelIndex - 5, 176, 11);
        drawPanel();
        drawSelectionBar(screenGraphics, 0, startY + 15 * levelIndex - 5, 176, 11, 16411947, cursorPhase);
        font.drawText(screenGraphics, getString(menuCodes[levelIndex]), 88, startY + 15 * levelIndex, 3);
    }

    private static void drawScrollList() {
        cursorPhase = stepCursor(cursorPhase, 55, 20);
        if (!hasText) {
            screenGraphics.setClip(menuX - 10, 30, 20, menuCodes.length * 11 + 50);
            drawPanel();
            screenGraphics.setClip(0, 0, 176, 220);
        }
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 176, 220);
            if (hasText) {
                drawPanel();
            }
            int i = 0;
            // Only the first bestLevelIndex codes are listed, so codes beyond that stay hidden.
            while (i < bestLevelIndex) {
                // This clip uses levelIndex rather than i, so the panel behind the selected row is
                // repainted on each pass.
                screenGraphics.setClip(0, 50 + 13 * levelIndex - 5, 176, 11);
                drawPanel();
                screenGraphics.setClip(0, 0, 176, 220);
                if (i == levelIndex) {
                    drawSelectionBar(screenGraphics, 0, 50 + 13 * i - 5, 176, 11, 16411947, cursorPhase);
                } else {
                    drawSelectionBar(screenGraphics, 0, 50 + 13 * i - 5, 176, 11, 0, 20);
                }
                screenGraphics.setClip(20, 0, 136, 220);
                SpriteSheet current = font;
                int frame = 0;
                SpriteSheet alias = current;
                current.currentFrame = frame;
                font.drawText(screenGraphics, getString(menuCodes[i]), 20, 50 + 13 * i, 6);
                ++i;
            }
            needsRedraw = false;
            hasText = false;
        }
        screenGraphics.setClip(0, 50 + 13 * levelIndex - 5, 176, 11);
        drawPanel();
        screenGraphics.setClip(0, 0, 176, 220);
        drawSelectionBar(screenGraphics, 0, 50 + 13 * levelIndex - 5, 176, 11, 16411947, cursorPhase);
        drawLabel(screenGraphics, getString(menuCodes[levelIndex]), 20, 50 + 13 * levelIndex, 6);
    }

    // Draws a label, scrolling it horizontally when it is wider than the available space.
    private static void drawLabel(Graphics graphics, String text, int x, int y, int flags) {
        int drawX;
        int centerX;
        // Scrolling restarts whenever the text changes. The same text keeps its offset across
        // frames.
        if (!text.equals(lastLabel)) {
            labelScroll = 0;
        }
        lastLabel = text;
        SpriteSheet alias = font;
        alias.measureText(text);
        labelWidth = SpriteSheet.textMaxWidth;
        drawX = x;
        if ((flags & 8) != 0) {
            drawX -= labelWidth;
        } else if ((flags & 1) != 0) {
            drawX -= labelWidth >> 1;
        }
        // On screen 6, text wider than 116 is centred on x 142 and does not scroll.
        if (gameState == 6 && labelWidth > 116) {
            centerX = 142 - labelWidth / 2;
            alias = font;
            alias.drawText(graphics, text, centerX, y, flags);
            return;
        }
        // Text wider than the symmetric space around drawX scrolls 2 pixels per frame inside the
        // 136-wide clip starting at x 20. After scrolling fully off, it restarts at -136, which
        // means it comes back in from the right.
        if (gameState != 6 && labelWidth > 176 - (drawX << 1)) {
            screenGraphics.setClip(20, 0, 136, 220);
            alias = font;
            alias.drawText(graphics, text, x - labelScroll, y, flags);
            labelScroll += 2;
            if (-labelScroll + labelWidth <= 0) {
                labelScroll = -136;
            }
        } else {
            SpriteSheet alias2 = font;
            alias2.drawText(graphics, text, x, y, flags);
        }
    }

    private static void drawBackground() {
        // Screen 11 redraws the scene behind black bars 40 pixels high at the top and bottom.
        // Screen 18 clears everything to black. The clip height is 221, so the bottom bar reaches
        // y 221.
        if (11 == MainCanvas.gameState || 11 == lastScreen) {
            MainCanvas.redrawScreen();
            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, 176, 221);
            screenGraphics.fillRect(0, 0, 176, 40);
            screenGraphics.fillRect(0, 181, 176, 40);
        } else if (18 == MainCanvas.gameState || 18 == lastScreen) {
            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, 176, 221);
            screenGraphics.fillRect(0, 0, 176, 221);
        }
        SpriteSheet current = font;
        int frame = 0;
        SpriteSheet alias = current;
        current.currentFrame = frame;
        font.drawText(screenGraphics, getString(1028), 88, 22, 3);
    }

    private static void drawSimpleList() {
        cursorPhase = stepCursor(cursorPhase, 55, 20);
        int startY = 110 - (menuCodes2.length - 1) * 11 / 2;
        screenGraphics.clipRect(0, 0, 176, 220);
        drawBackground();
        for (int i = 0; i < menuCodes2.length; i++) {
            if (i == levelIndex) {
                drawSelectionBar(screenGraphics, 0, startY + 15 * i - 5, 176, 11, 16411947, cursorPhase);
            } else {
                drawSelectionBar(screenGraphics, 0, startY + 15 * i - 5, 176, 11, 0, 20);
            }
            font.drawText(screenGraphics, getString(menuCodes2[i]), 88, startY + 15 * i, 3);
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
        // This computes max + min*(1 - 1/2 - 1/4 + 1/8) = max + 3/8*min. For example, (3, 4) gives
        // 4 + 3 - 1 - 0 + 0 = 6, whereas the true length is 5.
        return absX + absY - (minAbs >> 1) - (minAbs >> 2) + (minAbs >> 3);
    }

    private static void drawTransition(int y, int width, int height, int color) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // Only the highlight colour draws the animated cursor, using sequence 20 of the active
        // sprite cycled by frameCounter. The y argument is used only for this cursor, and width
        // and height only to skip empty areas.
        if (color == 16411947) {
            SpriteSheet current = font;
            int frame = 3;
            SpriteSheet alias = current;
            current.currentFrame = frame;
            activeSprite.sheet.drawFrame(screenGraphics, 20, frameCounter % activeSprite.sheet.getSequenceLength(20),
                    menuX, y + 5, 0, 0, 0);
        } else {
            SpriteSheet current = font;
            int frame = 0;
            SpriteSheet alias = current;
            current.currentFrame = frame;
        }
    }
}
