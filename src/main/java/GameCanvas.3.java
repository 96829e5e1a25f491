import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Game canvas: draws every screen state and holds the shared game state.
final class GameCanvas extends Canvas implements Runnable {
    private static int levelCount = 4;
    private static int bottomBandHeight;
    private static int captionLeft;
    private static int captionRightInset;
    private static int captionHeight;
    private static int captionMargin;
    private static int cursorX;
    private static int cursorY2;
    private static int currentTask;
    private static short[] menuLayoutE;
    static int gameState;
    private static int nextState;
    private static int subScreen;
    private static int loadProgress;
    static boolean running;
    static boolean repaintNeeded;
    static Graphics graphics;
    private static SpriteSheet font;
    private static Sprite activeSprite;
    private static SpriteSheet backgroundSprite;
    private static boolean exitRequested;
    private static volatile boolean stopRequested;
    static int frameCounter;
    public static int cursorCol;
    private static SpriteSheet[] tileSprites;
    public static int[] counters;
    public static int[] bonusTimes;
    public static int cameraX;
    public static int cameraY;
    private static int autoTimer;
    public static int hoverIndex;
    public static int boundX;
    static int cameraMode;
    public static int actorCount;
    private static int gameMode;
    static int bestScore2;
    private static int levelIndex;
    private static int fadeStart;
    private static int fadeStep;
    private static int fadeEnd;
    static int delayFrames;
    private static int rightLabelId;
    private static int leftLabelId;
    static int clipFlags;
    private static final Random random;
    private static int[] sineTable;
    public static int bonusPoints2;
    static int blockedKeys;
    private static Sprite menuSprite;
    static int bonusPoints3;
    static int bgOffsetY;
    private static String[] loadingTexts;
    private static boolean active;
    private static int dialogTimer;
    static int progressCount;
    private static int limit;
    static int blink;
    private static int btnY;
    static Sprite hudSprite;
    static int lastShownScore;
    private static int lastBarWidth;
    private static int waitTicks;
    private static int idleTicks;
    private static int rerollCounter;
    private static int bestScore;
    private static int lastScore;
    private static int introTicks;
    private static boolean newRecord;
    static int blinkTimer;
    private static int bonusTime;
    private static boolean bossMode;
    private static boolean boardReady;
    private static int subState;
    private static Sprite cursorSpriteA;
    private static Sprite cursorSprite;
    private static Sprite confirmSprite;
    private static Sprite cancelSprite;
    private static int bannerId;
    private static byte[] boardData;
    private static int boardRow;
    private static int boardCol;
    private static int cellDir;
    private static int cellFlags;
    private static int boardWidth;
    private static int boardHeight;
    private static int boardOriginX;
    private static int boardOriginY;
    private static int selCol;
    private static int selRow;
    private static int selRotation;
    private static boolean selecting;
    private static int hintDir;
    private static boolean confirming;
    private static boolean gameOver;

    public final void paint(Graphics paintGraphics) {
        if (exitRequested) {
            return;
        }
        if (stopRequested) {
            return;
        }
        // Guard against re-entry: a paint that arrives while another is still drawing returns at
        // once. The flag is cleared again at the end of this method.
        stopRequested = true;
        // The first Graphics handed in is kept and reused for every later frame.
        if (graphics == null) {
            graphics = paintGraphics;
        }
        // The whole screen is 176 x 220. Each branch sets its own clip from this full-screen
        // default.
        graphics.setClip(0, 0, 176, 220);
        label0:
        switch (gameState) {
            case 0:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 176, 220);
                if (menuSprite != null) {
                    menuSprite.draw(graphics);
                    menuSprite.advance();
                    if (menuSprite.isFinished()) {
                        repaintNeeded = false;
                        menuSprite.setAnim(0);
                    }
                }
                break;

            case 1: {
                int percent;
                // Clamps progress to 0..100 so the bar drawn below never runs past its 172-pixel
                // frame.
                if ((percent = loadProgress) > 100) {
                    percent = 100;
                } else if (percent < 0) {
                    percent = 0;
                }
                graphics.setClip(0, 0, 176, 220);
                // The full screen is cleared only on a forced repaint. Otherwise only the bottom
                // band (y 179, height 41) is cleared, so the wrapped text drawn once above stays
                // visible.
                if (repaintNeeded) {
                    fillBand(0x000000, 0, 0, 176, 220);
                } else {
                    fillBand(0x000000, 0, 179, 176, 41);
                }
                // The caption at mid-screen is drawn once, on the first forced repaint. After that
                // only the bar and its label change.
                if (nextState == 5 && percent > 2 && percent < 100) {
                    if (repaintNeeded) {
                        font.drawWrappedText(
                                graphics, getString(1045 + gameMode + 1), 88, 90, 156, 3
                        );
                        repaintNeeded = false;
                    }
                    font.drawWrappedText(
                            graphics, (new StringBuffer()).append(getString(1029)).append(loadingTexts[percent % 3]).toString(),
                            5, 178, 172, 20
                    );
                    graphics.setColor(16737792);
                    // Bar width scales 0..100 onto 172 pixels, e.g. 50 percent gives 86.
                    graphics.fillRect(2, 191, (172 * percent) / 100, 5);
                    graphics.setColor(0xffffff);
                    graphics.drawRect(1, 190, 172, 6);
                } else if (nextState == 9) {
                    graphics.setColor(0xffffff);
                    fillBand(1613039, 0, 163, 176, 1);
                    fillBand(1613039, 0, 168, 176, 1);
                    // This bar fills the full 176 pixels after three steps: percent 1 gives 58
                    // pixels and 3 gives 176.
                    fillBand(0xffff00, 0, 165, (percent * 176) / 3, 2);
                    font.drawText(graphics, getString(1029), 88, 157, 3);
                }
                break;
            }

            case 2:
                drawTitleScreen();
                break;

            case 3:
                graphics.setClip(0, 0, 176, 220);
                backgroundSprite.drawFrame(graphics, 0, 0, 88, 110, 0, 0, 0);
                if (frameCounter % 10 < 5) {
                    font.drawText(graphics, getString(1021), 88, btnY, 17);
                }
                break;

            case 5:
            case 7:
            case 8:
                // Blank frames are shown while delayFrames counts down, before any world drawing
                // starts.
                if (delayFrames > 0) {
                    fillBand(0, 0, 0, 176, 220);
                    --delayFrames;
                    break;
                }
                // In state 8 with subScreen 9 the world and HUD are skipped and only the closing
                // overlay below is drawn.
                if (gameState != 8 || subScreen != 9) {
                    redrawScreen();
                    // World drawing is clipped to the 181 rows above the HUD strip.
                    graphics.setClip(0, 0, 176, 181);
                    drawActive();
                    // A non-negative blinkTimer shows the notice 4 frames on and 4 off. After 16
                    // frames it is set back to -1, which stops it.
                    if (blinkTimer >= 0) {
                        ++blinkTimer;
                        if (blinkTimer % 8 < 4) {
                            // The font frame is swapped for this text and restored afterwards, so
                            // other text keeps its style.
                            int prev = font.currentFrame;
                            font.currentFrame = 3;
                            font.drawWrappedText(
                                    graphics, getString(1020), 170, 18, 176,
                                    24
                            );
                            font.currentFrame = prev;
                        }
                        if (blinkTimer >= 16) {
                            blinkTimer = -1;
                        }
                    }
                    Player hero = Sprite.playerSprite;
                    if (running || Player.clearPending ||
                            Player.actionType != 7 && Player.actionType != 0) {
                        Player.player.draw(graphics);
                        if ((Player.player.flags & 0x800000) == 0 &&
                                Player.actionMode != 0) {
                            if (Player.flagC) {
                                hero.drawGauge(
                                        graphics,
                                        (Player.player.coords[0] >> 8) - cameraX,
                                        (Player.player.coords[1] >> 8) - cameraY - Sprite.y - 10,
                                        7, 28, true
                                );
                            } else {
                                hero.drawGauge(
                                        graphics,
                                        (Player.player.coords[0] >> 8) - cameraX - 14,
                                        (Player.player.coords[3] >> 8) - cameraY - 30 - Sprite.y,
                                        28, 7, false
                                );
                            }
                        }
                    }
                    if (active) {
                        if (currentTask == 0) {
                            ++dialogTimer;
                            drawPortrait(cursorX, cursorY2);
                        } else if (currentTask == 1) {
                            // Task 1 shows the portrait for 11 frames, then resets the timer and
                            // sets the task to -1, ending it.
                            if (dialogTimer < 11) {
                                ++dialogTimer;
                                drawPortrait(cursorX, cursorY2);
                            } else {
                                dialogTimer = 0;
                                currentTask = -1;
                            }
                        } else if (currentTask == 2) {
                            drawTextPage(
                                    getString(cursorX), 5, 5, 117, 50
                            );
                        }
                    }
                    // Overlay priority: a caption (0xf0 bits) wins over the vertical gauge
                    // (0xf00000), which wins over the normal HUD.
                    if ((clipFlags & 0xf0) != 0) {
                        graphics.setClip(0, 0, 176, 220);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 40);
                        graphics.fillRect(0, 180, 176, 40);
                        drawTextPage(
                                getString(((Sprite) hudSprite).stats[6]), (captionLeft * 176) / 240, 185,
                                176 - (captionRightInset * 176) / 240, (captionHeight * 220) / 320
                        );
                        if (progressCount >= limit || blink == 0) {
                            if (blink == 0) {
                                activeSprite.setAnim(4);
                            } else {
                                activeSprite.setAnim(3);
                            }
                            ((Sprite) activeSprite).sheet.drawFrame(
                                    graphics, activeSprite.animIndex,
                                    activeSprite.frameIndex, 161, 220, 0, 0, 0
                            );
                            activeSprite.advance();
                        }
                        // After a caption, the HUD must be rebuilt. The -1 forces the score digits
                        // to redraw even if the score did not change.
                        repaintNeeded = true;
                        lastShownScore = -1;
                    } else if ((clipFlags & 0xf00000) != 0) {
                        // The gauge maps stats[35] from 0..200 onto 0..64 pixels growing up from y
                        // 106, e.g. 100 gives 32.
                        int ly = (((Sprite) Sprite.playerSprite).stats[35] << 6) / 200;
                        graphics.setClip(163, 32, 11, 68);
                        graphics.setColor(1613039);
                        graphics.fillRect(165, 106 - ly, 5, ly);
                        ((Sprite) activeSprite).sheet.drawSequence(graphics, 0, 165, 34, 0);
                        graphics.setClip(0, 0, 176, 220);
                        // Once the value passes 200 the gauge flag is cleared and the gauge is no
                        // longer drawn.
                        if (((Sprite) Sprite.playerSprite).stats[35] > 200) {
                            clipFlags &= ~0xf00000;
                        }
                    } else {
                        if ((clipFlags & 0xf0000) != 0) {
                            graphics.setClip(0, 181, 176, 40);
                            // Health bar width is health scaled to Hud.sizes[3], e.g. health 50 of
                            // 100 with size 40 gives 20. Negative results are held at 0.
                            int w = (Sprite.playerSprite.health * Hud.sizes[3]) /
                                    Player.maxHealth;
                            if (w <= 0) {
                                w = 0;
                            }
                            // The bar is redrawn only when its width changes or a redraw is
                            // forced, which saves work on unchanged frames.
                            if (!active || repaintNeeded || w != lastBarWidth) {
                                lastBarWidth = w;
                                graphics.setColor(5777201);
                                graphics.fillRoundRect(22, 215, Hud.sizes[3], 5, 3, 3);
                                graphics.setColor(15745862);
                                graphics.fillRoundRect(22, 215, w, 5, 3, 3);
                            }
                            if (repaintNeeded) {
                                if (isFinalStage()) {
                                    ((Sprite) activeSprite).sheet.drawFrame(
                                            graphics, 18, 0, 88, 219,
                                            0, 0, 0
                                    );
                                } else {
                                    ((Sprite) activeSprite).sheet.drawFrame(
                                            graphics, 11, 0, 88, 219,
                                            0, 0, 0
                                    );
                                }
                                repaintNeeded = false;
                                lastShownScore = -1;
                            }
                        }
                        // Score digits are redrawn only when bestScore2 differs from the last
                        // value drawn.
                        if ((clipFlags & 0x80000) != 0 &&
                                lastShownScore != bestScore2) {
                            lastShownScore = bestScore2;
                            graphics.setClip(76, 185, 35, 20);
                            if (isFinalStage()) {
                                ((Sprite) activeSprite).sheet.drawFrame(
                                        graphics, 18, 0, 36, 219,
                                        0, 0, 0
                                );
                            } else {
                                ((Sprite) activeSprite).sheet.drawFrame(
                                        graphics, 11, 0, 36, 219,
                                        0, 0, 0
                                );
                            }
                            int y = 203;
                            int x = 76;
                            // Three digits: hundreds, tens, ones
                            int h = bestScore2 / 100;
                            int t = (bestScore2 - h * 100) / 10;
                            int o = bestScore2 % 10;
                            ((Sprite) activeSprite).sheet.drawSequence(graphics, h + 3, x, y, 0);
                            // Each digit is placed after the previous one's own glyph width, so
                            // digits of different widths line up.
                            int w = ((Sprite) activeSprite).sheet.getGlyphAdvance(h + 3);
                            ((Sprite) activeSprite).sheet.drawSequence(graphics, t + 3, x + w, y, 0);
                            ((Sprite) activeSprite).sheet.drawSequence(
                                    graphics, o + 3,
                                    x + w + ((Sprite) activeSprite).sheet
                                            .getGlyphAdvance(t + 3), y, 0
                            );
                        }
                        if ((clipFlags & 0xf00) != 0) {
                            graphics.setClip(0, 0, 176, 181);
                            ((Sprite) activeSprite).sheet.drawFrame(
                                    graphics, 25, frameCounter %
                                            ((Sprite) activeSprite).sheet.getSequenceLength(25), 154, 58,
                                    0, 0, 0
                            );
                            ((Sprite) activeSprite).sheet.drawFrame(
                                    graphics, 26, frameCounter %
                                            ((Sprite) activeSprite).sheet.getSequenceLength(26),
                                    154, 58 + (103 * (100 - Player.prevKeys)) / 100, 0, 0, 0
                            );
                        }
                    }
                    // Letterbox bars at top and bottom: hold, shrink or grow
                    switch (fadeStep) {
                        case 1:
                        case 4:
                            graphics.setColor(0);
                            // The clip is 221 rows so the bottom bar starting at 221 - height
                            // reaches the last row.
                            graphics.setClip(0, 0, 176, 221);
                            graphics.fillRect(0, 0, 176, fadeEnd);
                            graphics.fillRect(0, 221 - fadeEnd, 176, fadeEnd);
                            break;
                        case 2:
                        case 5:
                            if (fadeStart > 0) {
                                fadeStart--;
                            } else {
                                fadeStep = 0;
                            }
                            graphics.setColor(0);
                            graphics.setClip(0, 0, 176, 221);
                            graphics.fillRect(0, 0, 176, fadeStart);
                            graphics.fillRect(0, 221 - fadeStart, 176, fadeStart);
                            break;
                        case 3:
                        case 6:
                            if (fadeStart < fadeEnd) {
                                fadeStart++;
                            } else {
                                fadeStep = 1;
                            }
                            graphics.setColor(0);
                            graphics.setClip(0, 0, 176, 221);
                            graphics.fillRect(0, 0, 176, fadeStart);
                            graphics.fillRect(0, 221 - fadeStart, 176, fadeStart);
                            break;
                        default:
                            break;
                    }
                }
                if (gameState == 8) {
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    // The box grows 25 pixels per frame up to half the width, 88. Its height
                    // follows the 220/176 screen ratio, so at 88 it covers the full screen; the
                    // text appears once it is full.
                    if ((waitTicks += 25) > 88) {
                        waitTicks = 88;
                    }
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 176, 220);
                    graphics.fillRect(88 - waitTicks, 110 - waitTicks * 220 / 176, waitTicks << 1,
                            (waitTicks << 1) * 220 / 176);
                    if (waitTicks >= 88) {
                        font.drawWrappedText(graphics, getString(1081), 88, 110, 176, 17);
                    }
                }
                if (gameState == 7) {
                    graphics.setClip(0, 0, 176, 220);
                    // Bars close in from top and bottom by 4 pixels per frame. The extra 10 rows
                    // make them overlap at the edges.
                    idleTicks += 4;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, idleTicks + 10);
                    graphics.fillRect(0, 210 - idleTicks, 176, idleTicks + 10);
                }
                break;

            case 6:
                drawInfoScreen();
                break;

            case 9:
                if (subState == 0) {
                    drawBoardFrame();
                    drawBoard();
                    drawPlacedTiles(false);
                    drawBanner();
                } else if (subState == 1) {
                    drawBoardFrame();
                    drawBoard();
                    drawPlacedTiles(false);
                    // When the cursor moves, the old cell is refreshed first so no trace is left.
                    // Board cells are 19 pixels.
                    if (cellFlags != boardCol || cellDir != boardRow) {
                        refreshCell(cellDir, cellFlags);
                        cellFlags = boardCol;
                        cellDir = boardRow;
                    }
                    refreshCell(boardRow, boardCol);
                    drawItemAt(
                            graphics, cursorSprite, 24, boardOriginX + boardCol * 19,
                            boardOriginY + boardRow * 19
                    );
                    cursorSprite.advance();
                } else if (subState == 2) {
                    drawBoardFrame();
                    drawBoard();
                    drawPlacedTiles(false);
                    repaintNeeded = false;
                } else if (subState == 3) {
                    if (repaintNeeded) {
                        drawBoardFrame();
                        drawBoard();
                        repaintNeeded = false;
                    }
                    if (boardReady) {
                        if (!confirming) {
                            drawItemAt(
                                    graphics, confirmSprite, 51, boardOriginX + 57,
                                    boardOriginY + 14
                            );
                            confirmSprite.advance();
                            if (!confirmSprite.isFinished()) {
                                // Leaves the state switch until the confirm animation ends. The
                                // footer and overlays below still run.
                                break label0;
                            }
                            confirming = true;
                        }
                        boolean walkDone = false;
                        // While selecting, stepWalker returning true recomputes the hint for the
                        // new cell. Returning false ends the walk and shows the cancel animation
                        // instead.
                        if (selecting) {
                            if (stepWalker()) {
                                hintDir = checkCell(selCol, selRow, selRotation);
                                selecting = false;
                            } else {
                                walkDone = true;
                            }
                        }
                        if (!walkDone) {
                            drawItemAt(
                                    graphics, cursorSpriteA,
                                    maskIndex(boardData[selRow * boardWidth + selCol]) + hintDir,
                                    boardOriginX + selCol * 19, boardOriginY + selRow * 19
                            );
                            cursorSpriteA.advance();
                            if (cursorSpriteA.isFinished()) {
                                selecting = true;
                                cursorSpriteA.setAnim(0);
                            }
                        } else {
                            drawItemAt(
                                    graphics, cancelSprite, 53, boardOriginX + boardWidth * 19 - 57,
                                    boardOriginY + boardHeight * 19 - 62
                            );
                            cancelSprite.advance();
                            if (cancelSprite.isFinished()) {
                                setProgress(4);
                                // Confirming is reset so the confirm animation plays again the
                                // next time.
                                confirming = false;
                            }
                        }
                    } else {
                        drawWaves();
                        if (gameOver) {
                            setProgress(4);
                        }
                    }
                } else if (subState == 4) {
                    drawBoardFrame();
                    drawBoard();
                    if (!bossMode) {
                        if (boardReady) {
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
                drawScrollingText();
                break;

            case 14:
                drawSoundMenu();
                break;

            case 15:
                if (repaintNeeded) {
                    backgroundSprite.drawFrame(graphics, 2, 0, 88, 110, 0, 0, 0);
                    font.drawText(graphics, getString(1017), 88, 13, 17);
                    // Rows are revealed one at a time as introTicks passes 0, 5, 10, 15 and 20.
                    if (introTicks >= 0) {
                        graphics.setColor(-1);
                        graphics.drawRect(0, 72, 175, 69);
                        drawBox(73, 165, 65, 2630944);
                        font.drawText(graphics, getString(1040), 3, 76, 20);
                        font.drawText(
                                graphics,
                                (new StringBuffer()).append("").append(rerollCounter / 60 < 10 ? "0" : "")
                                        .append(rerollCounter / 60).append(":")
                                        .append(rerollCounter % 60 < 10 ? "0" : "")
                                        .append(rerollCounter % 60).toString(),
                                162, 76, 24
                        );
                        if (introTicks >= 5) {
                            font.drawText(graphics, getString(1041), 3, 93, 20);
                            font.drawText(
                                    graphics, formatThousands(((Sprite) Sprite.playerSprite).stats[45]), 162,
                                    93, 24
                            );
                            if (introTicks >= 10) {
                                font.drawText(graphics, getString(1076), 3, 110, 20);
                                font.drawText(
                                        graphics, formatThousands(((Sprite) Sprite.playerSprite).stats[44]),
                                        162, 110, 24
                                );
                                if (introTicks >= 15) {
                                    font.drawText(graphics, getString(1082), 3, 127, 20);
                                    font.drawText(graphics, formatThousands(bestScore), 162, 127, 24);
                                    if (introTicks >= 20) {
                                        graphics.setColor(-1);
                                        graphics.drawRect(0, 162, 175, 19);
                                        drawBox(164, 167, 3, 1193046);
                                        font.drawText(graphics, getString(1043), 3, 167, 20);
                                        font.drawText(graphics, formatThousands(lastScore), 162, 167, 24);
                                    }
                                    // The record notice blinks, 5 ticks on and 5 off.
                                    if (newRecord && introTicks % 10 < 5) {
                                        font.drawText(graphics, getString(1044), 88, 190, 17);
                                    }
                                }
                            }
                        }
                    }
                }
                break;

            case 16:
                drawMenuItems();
                break;

            case 17:
                drawMenu();
                break;

            case 19:
                if (repaintNeeded) {
                    drawPanel();
                    font.currentFrame = 0;
                    font.drawText(graphics, getString(1079), 88, 94, 33);
                }
                break;

            case 20:
                drawPauseMenu();
                break;

            case 21:
                drawOptionsMenu();
                break;

            case 22:
                if (repaintNeeded) {
                    if (subScreen == 6) {
                        drawPanel();
                    } else {
                        graphics.setClip(0, 0, 176, 221);
                        fillBand(0x000000, 0, 0, 176, 221);
                    }
                    font.drawWrappedText(graphics, getString(1072 + levelIndex), 88, 100, 140, 3);
                    font.drawText(
                            graphics,
                            (new StringBuffer()).append(levelIndex + 1).append("   ").append(levelCount)
                                    .toString(),
                            88, 198, 3
                    );
                    // The low byte of glyphMetrics[190] is used as a width, so halving it centres
                    // the glyph on x 88.
                    font.drawSequence(
                            graphics,
                            47,
                            88 - (font.glyphMetrics[190] & 0xff) / 2,
                            SpriteSheet.lastTextY,
                            0
                    );
                    ((Sprite) activeSprite).sheet.drawFrame(
                            graphics, 19, frameCounter % ((Sprite) activeSprite).sheet
                            .getSequenceLength(19),
                            88, 198, 0, 0, 0
                    );
                }
                break;

            case 23:
                if (repaintNeeded) {
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    font.currentFrame = 3;
                    font.drawWrappedText(graphics, getString(1069), 88, 73, 176, 17);
                }
                break;

            case 26:
                graphics.setClip(0, 0, 176, 221);
                fillBand(0xffffff, 0, 0, 176, 221);
                if (menuSprite != null) {
                    menuSprite.setAnim(2);
                    menuSprite.draw(graphics);
                    menuSprite.advance();
                }
                break;

            case 27:
                if (repaintNeeded) {
                    repaintNeeded = false;
                    graphics.setClip(0, 0, 176, 221);
                    fillBand(0xffffff, 0, 0, 176, 221);
                    font.currentFrame = 5;
                    font.drawWrappedText(
                            graphics,
                            (new StringBuffer()).append(getString(1084)).append("\n\n")
                                    .append(getString(1085)).toString(),
                            88, 110, 176, 3
                    );
                    font.currentFrame = 0;
                }
                break;

            case 97:
                drawSpecialScreen();
                break;

            case 99:
                setPointer(-1, -1);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                font.drawWrappedText(
                        graphics, (new StringBuffer()).append(getString(1029)).append(loadingTexts[loadProgress % 3]).toString(), 5,
                        178, 172, 20
                );
                graphics.setColor(16737792);
                graphics.fillRect(2, 191, (172 * loadProgress) / 100, 5);
                graphics.setColor(0xffffff);
                graphics.drawRect(1, 190, 172, 6);
                break;

            case 100:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                break;

            default:
                break;
        }

        if (gameState != 1) {
            graphics.setClip(0, 0, 176, 220);
            // These states get a black band at the bottom so the soft-key labels are drawn on a
            // clear background.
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
                font.currentFrame = 0;
            }
            if (leftLabelId >= 0) {
                // Label 1019 is drawn as an icon from the sprite sheet instead of as text.
                if (leftLabelId == 1019) {
                    ((Sprite) activeSprite).sheet.drawSequence(
                            graphics, 14, 2, 219,
                            36
                    );
                } else {
                    font.drawText(graphics, getString(leftLabelId), 2, 219, 36);
                }
            }
            if (rightLabelId >= 0) {
                font.drawText(graphics, getString(rightLabelId), 174, 219, 40);
            }
        }
        updateOverlays();
        graphics.setColor(0);
        // Rows from 220 are cleared to black after every frame.
        graphics.setClip(0, 220, 176, 4);
        graphics.fillRect(0, 220, 176, 4);
        stopRequested = false;
    }

    private static void fillBand(int color, int x, int y, int w, int h) {
        graphics.setColor(color);
        graphics.fillRect(0, y, w, h);
    }

    /**
     * Result lies in min..max with both ends included, e.g. 3..5 uses r % 3. When min equals max
     * the value is returned without drawing a random number.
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

    public static final int sinDegrees(int degrees) {
        // Reduces any angle to 0..359, e.g. -30 becomes 330.
        int angle = degrees % 360;
        if (angle < 0) {
            angle += 360;
        }
        // Folds each quadrant onto 0..90 by symmetry, negating for 180..360.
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
     * Angles here use 256 steps per turn, e.g. 64 is 90 degrees. The integer division truncates,
     * so step 1 becomes 1 degree.
     */
    public static final int cosAngle256(int n) {
        return sinDegrees(90 - n * 360 / 256);
    }

    public static final int sinAngle256(int n) {
        return sinDegrees(n * 360 / 256);
    }

    // Linear interpolation in a table of sines sampled every 9 degrees from 0 to 90
    private static int quarterSine(int deg) {
        // At 90 degrees, i + 1 would read past the last sample, index 10, so that sample is
        // returned directly.
        if (deg == 90) {
            return sineTable[10];
        }
        int i = deg / 9;
        int frac = deg % 9;
        int delta = sineTable[i + 1] - sineTable[i];
        // Example: 13 degrees gives i 1 and frac 4, so the result is sineTable[1] plus 4/9 of the
        // gap to sineTable[2].
        return sineTable[i] + frac * delta / 9;
    }
}
