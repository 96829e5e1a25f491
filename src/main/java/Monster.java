/*
 * Runs the per-tick behaviour and drawing of hostile sprites of two kinds, 19211 and 19212, which
 * share one state machine. update() first records the tick-start position and keeps the static
 * leftNearest and rightNearest slots pointing at the closest live monster on each side of the
 * player. It then forces state 6 on wall overlap and pushes the player and monster apart when they
 * touch. After that it dispatches on state, with nextState acting as a sub-state and attributes
 * holding per-monster counters, bounds and variant numbers. die() clears those shared slots and
 * compacts GameCanvas.characters, and paint() reads the flash counter that update() counts down.
 */
import javax.microedition.lcdui.Graphics;

final class Monster extends Sprite {
    /**
     * Horizontal trigger distances in the same 8-bit fixed-point units as posX, indexed by the
     * variant number in attributes[16] and compared against the absolute x gap to the player.
     */
    private static int[] attackRange = Assets.attackRanges;
    /**
     * Seven action rows of lengths 6, 6, 9, 9, 6, 5 and 5. Each row wraps by its own length, so
     * the rows need not match. No row contains action 3, which only arises when an action 0 is
     * upgraded to a melee strike.
     */
    private static int[][] attackPatterns = new int[][]{new int[]{0, 1, 0, 2, 0, 0}, new int[]{1, 0, 1, 0, 1, 0}, new int[]{0, 1, 0, 0, 0, 2, 1, 0, 0}, new int[]{2, 1, 2, 2, 2, 2, 1, 2, 2}, new int[]{1, 0, 0, 0, 0, 0}, new int[]{0, 1, 0, 0, 0}, new int[]{0, 0, 0, 1, 0}};
    /**
     * Ascending thresholds compared with slope(), which returns rise over run times 256. A value
     * of 256 therefore means a 1:1 rise, and each threshold marks a steeper aim step.
     */
    private static int[] aimSlopes = new int[]{0, 36, 106, 171, 256, 383, 618, 1287};

    /**
     * The four-element bounds array is what Sprite.overlaps compares with player.bounds during the
     * kind 19212 strike.
     */
    Monster() {
        super();
        this.bounds = new int[4];
    }

    /**
     * Nothing is drawn once health is negative. At health 0 the sprite is still drawn but always
     * with palette 0.
     */
    public final void paint(Graphics g) {
        if (this.health >= 0) {
            // 闪烁效果
            if (this.kind == 19211) {
                // With attributes[22] at 7, 6, 5, 4 the remainders are 3, 2, 1, 0, giving palette
                // 1, 1, 0, 0. That is a four-tick cycle with two ticks in each palette.
                if (this.attributes[22] % 4 >= 2 && this.health > 0) {
                    this.sheet.paletteSet = 1;
                    // 关闭闪烁标志位
                    this.sheet.flags &= ~0x4000;
                } else {
                    this.sheet.paletteSet = 0;
                    // 启用闪烁标志位
                    this.sheet.flags |= 0x4000;
                }
            }

            super.paint(g);
        }
    }

    /**
     * Called once per tick. Apart from the early return for the listed attack animations, it
     * always ends by adding camera weight, even on a tick when the monster was removed.
     */
    final void update() {
        // These are written before any push or fall below moves the monster, so they hold where
        // the tick began.
        this.attributes[0] = this.posX;
        this.attributes[1] = this.posY;
        // These flag bits are set again every tick, whatever the state.
        this.flags |= 0x2018000;
        // This counter drives the palette alternation in paint() and stops at 0.
        if (this.kind == 19211 && this.attributes[22] > 0) {
            this.attributes[22]--;
        }

        // 如果在视野中
        if (this.posX >= GameCanvas.viewBounds[0] && this.posX <= GameCanvas.viewBounds[2] && this.posY >= GameCanvas.viewBounds[1] && this.posY <= GameCanvas.viewBounds[3]) {
            // 记录玩家左右两侧最近的怪兽
            if (this.state != 6 && this.health != 0) {
                if (this.kind != 19212 || this.state != 8) {
                    // A monster exactly level with player.posX competes for the right-hand slot.
                    Sprite nearest = this.posX < player.posX ? leftNearest : rightNearest;
                    // 计算怪兽和玩家的距离
                    if (nearest == null || GameCanvas.approximateMagnitude(player.posX - nearest.posX, player.posY - nearest.posY) > GameCanvas.approximateMagnitude(player.posX - this.posX, player.posY - this.posY)) {
                        // The slot is replaced only when this monster's approximate distance to
                        // the player is smaller than the current holder's distance.
                        if (this.posX < player.posX) {
                            leftNearest = this;
                        } else {
                            rightNearest = this;
                        }

                        // Validation runs only after a replacement. A right slot holder must sit
                        // at or right of the player, less than 8192 (32 px) away vertically and
                        // within 45056 (176 px) horizontally. Otherwise the slot is emptied.
                        if (rightNearest != null && (rightNearest.posX < player.posX || Math.abs(rightNearest.posY - player.posY) >= 8192 || Math.abs(rightNearest.posX - player.posX) > 45056)) {
                            rightNearest = null;
                        }

                        if (leftNearest != null && (leftNearest.posX > player.posX || Math.abs(leftNearest.posY - player.posY) >= 8192 || Math.abs(player.posX - leftNearest.posX) > 45056)) {
                            leftNearest = null;
                        }
                    }
                }
            } else {
                // A monster in state 6 or at zero health gives up whichever slot it held, so a
                // dying monster never stays the nearest target.
                if (rightNearest == this) {
                    rightNearest = null;
                } else if (this == leftNearest) {
                    leftNearest = null;
                }
            }
        }

        // 判断当前帧是否撞墙
        int column = (this.posX + 2048 >> 8) / 16;
        // The row is taken 256 units (1 px) above posY, using 4096 units per 16-px tile.
        int row = (this.posY - 256) / 4096;
        // Overlapping a wall tile switches the monster to state 6, the death and fall handling.
        if (Sprite.isWallType(GameCanvas.cellValue(column, row)) || Sprite.isWallType(GameCanvas.cellValue(column - 1, row))) {
            this.state = 6;
        }

        // 重力状态
        if (this.kind == 19211 && (this.animIndex == 18 || this.animIndex == 14 || this.animIndex == 17 || this.animIndex == 15 || this.animIndex == 16 || this.animIndex == 35) || this.kind == 19212 && (this.animIndex < 43 || this.animIndex == 44 || this.animIndex == 46 || this.animIndex == 48) && this.isLastFrame() && this.attributes[9] < 4) {
            // Because && binds tighter than ||, the last-frame and attributes[9] < 4 conditions
            // apply only to kind 19212. Kind 19211 snaps in any of its listed animations.
            this.snapY();
        }

        // 攻击状态
        if ((this.kind == 19211 && (this.animIndex == 9 || this.animIndex == 10 || this.animIndex == 66) || this.kind == 19212 && (this.animIndex == 24 || this.animIndex == 25 || this.animIndex == 21 || this.animIndex == 21)) && !this.isLastFrame()) {
            // Returning here skips the push, the whole state machine and addCameraWeight until the
            // attack animation reaches its last frame.
            return;
        }

        // pushState becomes 1 only for a live monster outside states 6 and 7, with neither side in
        // a listed exempt animation and the player not in state 2. State 8 blocks pushing until
        // its animation ends, and for kind 19212 it blocks it entirely.
        int pushState = 0;
        if (player.state != 2 && (this.kind != 19211 || this.animIndex != 14 && this.animIndex != 17 && this.animIndex != 15 && this.animIndex != 16 && this.animIndex != 32) && (this.kind != 19211 || this.animIndex != 18) && (this.kind != 19212 || this.animIndex != 40)) {
            int playerAnim = player.animIndex;
            if (playerAnim != 15 && playerAnim != 16 && playerAnim != 104 && playerAnim != 163 && playerAnim != 165 && playerAnim != 166 && playerAnim != 69 && playerAnim != 65 && playerAnim != 68 && playerAnim != 66 && playerAnim != 67 && playerAnim != 92 && playerAnim != 93 && playerAnim != 94 && playerAnim != 95 && playerAnim != 96 && playerAnim != 97) {
                if (this.state != 6 && this.state != 7 && this.health > 0) {
                    if (this.state == 8 && !this.isLastFrame()) {
                        pushState = 0;
                    } else if (this.kind == 19212 && this.state == 8) {
                        pushState = 0;
                    } else {
                        pushState = 1;
                    }
                }
            }
        }

        // 玩家贴近时把玩家推开
        int targetX;
        // Contact means less than 7447 units apart vertically and less than 8192 (32 px)
        // horizontally. The player is then placed 32 px from the monster on its own side. For
        // example, a monster at 10000 with the player at 9000 gives a target of 10000 - 8192 =
        // 1808.
        if (pushState != 0 && Math.abs(player.posY - this.posY) < 7447 && Math.abs(player.posX - this.posX) < 8192) {
            targetX = 0;
            if (pushState == 1) {
                targetX = 8192;
                if (player.posX < this.posX) {
                    targetX = -8192;
                } else if (player.posX == this.posX && (this.flags & 1) != 0) {
                    targetX = -8192;
                }

                targetX += this.posX;
            }

            Sprite target = player;
            // The player may move only if neither of the two tiles at its feet row, at the new x,
            // is solid.
            int targetRow = (target.posY >> 8) / 16;
            int targetColumn = (targetX + 2048 >> 8) / 16;
            boolean moved;
            if (!Sprite.isSolidType(GameCanvas.cellValue(targetColumn, targetRow)) && !Sprite.isSolidType(GameCanvas.cellValue(targetColumn - 1, targetRow))) {
                // With this player attribute at 1, the push must stay at least 4096 (16 px) inside
                // the view bounds or it is refused.
                if (target.attributes[11] == 1) {
                    if (targetX < GameCanvas.viewBounds[0] + 4096 || targetX > GameCanvas.viewBounds[2] - 4096) {
                        moved = false;
                    } else {
                        target.posX = targetX;
                        moved = true;
                    }
                } else if (GameCanvas.cameraZone != null && GameCanvas.cameraZone.state == 1) {
                    // 镜头锁定时不能推出锁定的边界
                    int lockedSides = GameCanvas.cameraZone.attributes[2];
                    // Bit 0 (value 1) locks the left edge and bit 2 (value 4) locks the right edge. A 24 px margin is
                    // kept inside each locked edge.
                    if ((lockedSides & 1) != 0 && targetX < (GameCanvas.cameraX << 8) + 6144) {
                        moved = false;
                    } else if ((lockedSides & 4) != 0 && targetX > (GameCanvas.cameraX + 176 << 8) - 6144) {
                        moved = false;
                    } else {
                        target.posX = targetX;
                        moved = true;
                    }
                } else {
                    target.posX = targetX;
                    moved = true;
                }
            } else {
                moved = false;
            }

            // When the player cannot be moved, the monster moves instead, to 32 px on its own side
            // of the player. For example, a player at 20000 to the right puts the monster at 20000
            // - 8192 = 11808. The monster's new position is not checked against tiles.
            if (!moved) {
                targetX = 8192;
                if (player.posX > this.posX) {
                    targetX = -8192;
                } else if (player.posX == this.posX && (this.flags & 1) == 0) {
                    targetX = -8192;
                }

                this.posX = player.posX + targetX;
            }
        }

        // Only states 0, 2, 3, 4, 6, 7, 8, 10, 11, 13 and 14 act here. Any other state does
        // nothing this tick.
        switch (this.state) {
            case 0:
                this.commitState();
                // commitState() may switch this kind to state 12. When it does, it scatters 2–4 pieces and
                // is removed at once, counting as a kill.
                if (this.state == 12 && this.kind == 19212) {
                    int count = GameCanvas.randomInRange(2, 4);

                    for (int index = 0; index < count; ++index) {
                        this.spawnChild(5, GameCanvas.randomInRange(-5, 5), GameCanvas.randomInRange(0, -5));
                    }

                    // The break still falls through to addCameraWeight after removal.
                    this.die(true);
                }
                break;
            case 2:
                // This clears the top two flag bits that state 4 sets when it drops back to patrol.
                this.flags &= 0x3fffffff;
                this.attributes[5] = 22528;
                // The patrol logic runs only while isInRange() returns false. Otherwise this state
                // does nothing more this tick.
                if (!this.isInRange()) {
                    // Equal patrol bounds mean there is no patrol. The monster only restarts its
                    // idle frame each time the current animation ends.
                    if (this.attributes[4] == this.attributes[3]) {
                        if (this.isLastFrame()) {
                            if (this.kind == 19211) {
                                this.setFrame(1);
                            } else if (this.kind == 19212) {
                                this.setFrame(6 + this.attributes[16]);
                            }
                        }
                        break;
                    }

                    // Sub-states 0 and 1 pause at the right and left ends. Sub-states 2 and 3 walk
                    // right and left, and 4 picks the leg again from the facing.
                    switch (this.nextState) {
                        case 0:
                            if (this.kind == 19211) {
                                this.setFrame(0);
                            } else if (this.kind == 19212) {
                                this.setFrame(3 + this.attributes[16]);
                            }

                            // The pause at the right end faces right and counts attributes[6]
                            // down. At zero or below it faces left, plays the turn frame and
                            // switches to the left walk. A negative counter is not touched, so the
                            // pause then never ends here.
                            this.flags &= ~1;
                            if (this.attributes[6] >= 0) {
                                --this.attributes[6];
                                if (this.attributes[6] <= 0) {
                                    this.flags |= 1;
                                    this.nextState = 3;
                                    if (this.kind == 19211) {
                                        this.setFrame(7);
                                    } else if (this.kind == 19212) {
                                        this.setFrame(12 + this.attributes[16]);
                                    }
                                }
                            }
                            break;
                        case 1:
                            if (this.kind == 19211) {
                                this.setFrame(0);
                            } else if (this.kind == 19212) {
                                this.setFrame(3 + this.attributes[16]);
                            }

                            // This mirrors the right-end pause: it faces left, then turns right
                            // and heads for the right walk.
                            this.flags |= 1;
                            if (this.attributes[6] >= 0) {
                                --this.attributes[6];
                                if (this.attributes[6] <= 0) {
                                    this.flags &= ~1;
                                    this.nextState = 2;
                                    if (this.kind == 19211) {
                                        this.setFrame(7);
                                    } else if (this.kind == 19212) {
                                        this.setFrame(12 + this.attributes[16]);
                                    }
                                }
                            }
                            break;
                        case 2:
                            // The walk waits for the turn animation (7, or 12 plus the variant) to
                            // finish before it checks the bound or sets the walk frame.
                            if (this.kind != 19211 || this.animIndex != 7 || this.isLastFrame()) {
                                if (this.kind != 19212 || this.animIndex != 12 + this.attributes[16] || this.isLastFrame()) {
                                    // The monster walks right until it reaches attributes[4], then
                                    // pauses for 10 ticks. The case 3 branch below mirrors this
                                    // leftwards towards attributes[3].
                                    if (this.posX >= this.attributes[4]) {
                                        this.nextState = 0;
                                        this.attributes[6] = 10;
                                    } else {
                                        this.flags &= ~1;
                                        if (this.kind == 19211) {
                                            this.setFrame(8);
                                        } else if (this.kind == 19212) {
                                            this.setFrame(9 + this.attributes[16]);
                                        }
                                    }
                                }
                            }
                            break;
                        case 3:
                            if (this.kind != 19211 || this.animIndex != 7 || this.isLastFrame()) {
                                if (this.kind != 19212 || this.animIndex != 12 + this.attributes[16] || this.isLastFrame()) {
                                    if (this.posX <= this.attributes[3]) {
                                        this.nextState = 1;
                                        this.attributes[6] = 10;
                                    } else {
                                        this.flags |= 1;
                                        if (this.kind == 19211) {
                                            this.setFrame(8);
                                        } else if (this.kind == 19212) {
                                            this.setFrame(9 + this.attributes[16]);
                                        }
                                    }
                                }
                            }
                            break;
                        case 4:
                            if (this.kind == 19211) {
                                this.setFrame(0);
                            } else if (this.kind == 19212) {
                                this.setFrame(3 + this.attributes[16]);
                            }

                            // Resuming patrol picks the leg from the current facing. Flags bit 0 set
                            // means facing left.
                            if ((this.flags & 1) == 0) {
                                // For example, a monster facing right that already stands at or
                                // beyond attributes[4] starts a 10-tick pause instead of walking.
                                if (this.posX < this.attributes[4]) {
                                    this.nextState = 2;
                                } else {
                                    this.nextState = 0;
                                    this.attributes[6] = 10;
                                }
                            } else if (this.posX > this.attributes[3]) {
                                this.nextState = 3;
                            } else {
                                this.nextState = 1;
                                this.attributes[6] = 10;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                // Kind 19211 picks its alert frame from attributes[9]. Values 0 and 5 have their
                // own frames and every other value uses frame 0.
                if (this.kind == 19211) {
                    if (this.attributes[9] == 0) {
                        this.setFrame(30);
                    } else if (this.attributes[9] == 5) {
                        this.setFrame(67);
                    } else {
                        this.setFrame(0);
                    }
                } else if (this.kind == 19212) {
                    this.setFrame(6 + this.attributes[16]);
                }

                this.faceTarget(player);
                --this.attributes[6];
                // The engage delay must run out and the current animation must finish before the
                // state changes. A monster that is not busy returns to patrol through nextState 4,
                // which re-derives its direction.
                if (this.attributes[6] <= 0 && this.isLastFrame()) {
                    if (!this.isInRange()) {
                        this.state = 2;
                        this.nextState = 4;
                        break;
                    }

                    // Kind 19211 enters with a delay of 1, so its first pattern action fires on
                    // the second tick, when the counter drops below zero.
                    this.state = 4;
                    if (this.kind == 19211) {
                        this.nextState = 0;
                        this.attributes[6] = 1;
                    } else if (this.kind == 19212) {
                        this.nextState = 0;
                    }
                }
                break;
            case 4:
                if (this.kind == 19211) {
                    if (this.nextState == 0) {
                        --this.attributes[6];
                        if (this.attributes[9] == 5) {
                            this.faceTarget(player);
                            // The aim runs from 16 px above the monster's posY to 30 px above the
                            // player's posY.
                            int fromX = this.posX;
                            int fromY = this.posY - 4096;
                            int toX = player.posX;
                            int toY = player.posY - 7680;
                            // 按玩家所在的斜率选择瞄准角度
                            int step = 0;
                            // The loop takes the first threshold the slope is below. For example,
                            // a player as far above as to the side gives slope 256, which first
                            // falls below 383 at index 5.
                            for (int index = 0; index < aimSlopes.length; ++index) {
                                if (slope(fromX, fromY, toX, toY) < aimSlopes[index]) {
                                    step = index;
                                    break;
                                }

                                if (slope(fromX, fromY, toX, toY) > aimSlopes[aimSlopes.length - 1]) {
                                    step = aimSlopes.length - 1;
                                }
                            }

                            // Steps 0 to 6 halve into aim indexes 0 to 3, and step 7 maps to 4, so
                            // attributes[20] stays in 0 to 4. In the example above, step 5 gives
                            // index 2 and frame 49.
                            this.attributes[20] = step == aimSlopes.length - 1 ? 4 : step / 2;
                            this.setFrame(47 + this.attributes[20]);
                        } else {
                            this.setFrame(0);
                        }

                        // Once the step delay goes negative and the monster is not busy, this
                        // variant begins its aimed shot (state 14). The others go back to the alert
                        // state for 24 ticks.
                        if (!this.isInRange() && this.attributes[6] < 0) {
                            if (this.attributes[9] == 5) {
                                this.state = 14;
                                break;
                            }

                            this.state = 3;
                            this.attributes[6] = 24;
                            this.flags |= 0xc0000000;
                            this.flags |= this.flags & 0x20000;
                        }

                        // Pattern actions are read only after the delay goes negative, and each
                        // action resets the delay to 5 ticks.
                        if (this.attributes[6] < 0) {
                            // attributes[7] must be a row index from 0 to 6, and attributes[8]
                            // must lie within that row.
                            int index = this.attributes[8];
                            // attributes[7] selects a row of attackPatterns and attributes[8] is the cursor within
                            // it; the cursor wraps with modulo. Action 2 sets crouch, 0 clears it,
                            // 1 starts a volley, and 3 becomes a melee strike when the player is
                            // close and in sight.
                            int action = attackPatterns[this.attributes[7]][index];
                            if (action == 2) {
                                this.attributes[6] = 5;
                                this.flags |= 0x20000;
                                ++index;
                                index %= attackPatterns[this.attributes[7]].length;
                            } else if (action == 0) {
                                this.attributes[6] = 5;
                                this.flags &= ~0x20000;
                                ++index;
                                index %= attackPatterns[this.attributes[7]].length;
                                // The melee upgrade needs variant 0, 1, 3 or 4, at most 13056 (51
                                // px) horizontally and 2560 (10 px) vertically, and the monster
                                // facing the player. The cursor has already moved past this
                                // action.
                                if ((this.attributes[9] == 0 || this.attributes[9] == 1 || this.attributes[9] == 3 || this.attributes[9] == 4) && Math.abs(this.posX - player.posX) <= 13056 && Math.abs(this.posY - player.posY) <= 2560 && this.isFacing(player)) {
                                    action = 3;
                                }
                            } else if (action == 1) {
                                this.attributes[6] = 5;
                                // Toggling bit 0 turns the monster toward the player before the
                                // volley starts.
                                if (!this.isFacing(player)) {
                                    this.flags ^= 1;
                                }

                                this.nextState = 2;
                                // A volley reloads its shot count from attributes[13]. Each shot
                                // decrements attributes[12], and the phase ends when the count reaches
                                // 0.
                                this.attributes[12] = this.attributes[13];
                                ++index;
                                index %= attackPatterns[this.attributes[7]].length;
                            }

                            if (action == 3) {
                                this.attributes[6] = 5;
                                // The strike in sub-state 4 sets its own frame and hit checks. The
                                // 5-tick delay set here is replaced when the strike ends.
                                this.nextState = 4;
                            }

                            this.attributes[8] = index;
                        }
                    } else if (this.nextState == 2) {
                        // The firing frame is 19 when crouched, 52 plus the aim index for the
                        // aimed variant, and 13 otherwise.
                        if ((this.flags & 0x20000) != 0) {
                            this.setFrame(19);
                        } else if (this.attributes[9] == 5) {
                            this.setFrame(52 + this.attributes[20]);
                        } else {
                            this.setFrame(13);
                        }

                        if (player.state != 2 && player.animIndex != 65 && player.animIndex != 66 && player.animIndex != 67 && player.animIndex != 68 && player.animIndex != 69) {
                            // A shot is spawned once, on the first tick of hit frame 1. It is
                            // skipped while the player is in state 2 or in one of the listed
                            // animations.
                            if (this.frameIndex == 1 && this.frameTimer == 0) {
                                GameCanvas.playTrack(8);
                                // shotY starts in pixels, 5 below posY. It is then raised by 23
                                // for the aimed variant, 29 when crouched, or 40 when standing.
                                int shotY = (this.posY >> 8) + 5;
                                int shotX;
                                if (this.attributes[9] == 5) {
                                    shotY -= 23;
                                    // The shot offset lies on a 34-pixel radius at angle
                                    // attributes[20]*22 degrees (90/4 with integer division). The sin
                                    // values are scaled by 256, so shifting right by 8 brings them
                                    // back to pixels.
                                    shotY += 34 * GameCanvas.sinDegrees(this.attributes[20] * 90 / 4) >> 8;
                                    // The aim angle is attributes[20] times 90 / 4, giving 0, 22,
                                    // 45, 67 or 90 degrees. The x offset uses sin(90 - angle) as
                                    // the cosine and is mirrored by the facing bit.
                                    shotX = (this.posX >> 8) + (((this.flags & 1) != 0 ? -34 * GameCanvas.sinDegrees(90 - this.attributes[20] * 90 / 4) : 34 * GameCanvas.sinDegrees(90 - this.attributes[20] * 90 / 4)) >> 8);
                                    // At 90 degrees the cosine term is zero, so a 4-px nudge keeps
                                    // the shot on the facing side.
                                    if (this.attributes[20] == 4) {
                                        shotX += (this.flags & 1) != 0 ? -4 : 4;
                                    }
                                } else {
                                    if ((this.flags & 0x20000) != 0) {
                                        shotY -= 29;
                                    } else {
                                        shotY -= 40;
                                    }

                                    int muzzleX = (this.posX >> 8) + ((this.flags & 1) != 0 ? -34 : 34);
                                    // The level shot starts 34 px in front of the monster and is
                                    // then adjusted by findClearX at that height.
                                    shotX = this.findClearX(muzzleX, shotY);
                                }

                                int speedY;
                                int speedX;
                                int angle;
                                if (this.attributes[9] == 5) {
                                    // Shifting ±2816 right by 8 gives ±11. Multiplying by sin
                                    // values scaled by 256 returns to the 2816 scale. At aim index
                                    // 0 this gives speedX = 11 × 256 = 2816, the same as the level
                                    // shot.
                                    int direction = ((this.flags & 1) != 0 ? -2816 : 2816) >> 8;
                                    speedY = Math.abs(direction * GameCanvas.sinDegrees(this.attributes[20] * 90 / 4));
                                    speedX = direction * GameCanvas.sinDegrees(90 - this.attributes[20] * 90 / 4);
                                    angle = this.attributes[20] * 90 / 4;
                                } else {
                                    speedX = (this.flags & 1) != 0 ? -2816 : 2816;
                                    speedY = 0;
                                    angle = 0;
                                }

                                // The parameters pass the shot's x and y speeds, a 4 in slot 4 and
                                // the aim index in slot 7.
                                int[] params = new int[]{speedX, speedY, 0, 0, 0, 0, 0, angle};
                                params[4] = 4;
                                params[7] = this.attributes[20];
                                Sprite shot = new Sprite(7, 6, shotX, shotY, params);
                                shot.flags |= this.flags & 1;
                                shot.owner = this;
                                // The new shot inherits the monster's facing and owner and is
                                // updated once at once, so it acts on the tick it is spawned.
                                shot.update();
                                --this.attributes[12];
                            }
                        } else if (this.attributes[9] != 5) {
                            this.setFrame(11);
                        }

                        // A finished volley returns to step mode with delay 0, so the next pattern
                        // action comes on the following tick.
                        if (this.attributes[12] == 0) {
                            this.nextState = 0;
                            this.attributes[6] = 0;
                        }
                    } else if (this.nextState == 4) {
                        this.setFrame(32);
                        // The strike checks for a hit every tick of frame 32 while the player is
                        // within 20480 (80 px) horizontally. It then returns to step mode with a
                        // 5-tick delay.
                        if (Math.abs(this.posX - player.posX) < 20480) {
                            player.onHit(this.attributes[11], this.flags & 1, 14);
                        }

                        if (this.isLastFrame()) {
                            this.nextState = 0;
                            this.attributes[6] = 5;
                        }
                    }
                    break;
                }

                if (this.kind == 19212) {
                    // Sub-states for kind 19212 are 0 approach, 3 wind-up, 4 strike and 5 held at
                    // the player. Facing follows the player only in animations below 35, and never
                    // while held.
                    this.flags &= 0x3fffffff;
                    if (this.animIndex < 35 && this.nextState != 5) {
                        this.faceTarget(player);
                    }

                    switch (this.nextState) {
                        case 0:
                            if (this.isLastFrame()) {
                                if (GameCanvas.randomInRange(0, 5) == 1) {
                                    this.setFrame(30 + this.attributes[16]);
                                } else {
                                    this.setFrame(9 + this.attributes[16]);
                                }
                            }

                            // Each variant (attributes[16]) has its own trigger distance, taken from
                            // attackRange.
                            if (Math.abs(this.posX - player.posX) < attackRange[this.attributes[16]]) {
                                this.nextState = 3;
                                this.setFrame(15 + this.attributes[16]);
                            }
                            break;
                        case 3:
                            this.setFrame(15 + this.attributes[16]);
                            if (this.isLastFrame()) {
                                this.nextState = 4;
                            }
                            break;
                        case 4:
                            // Variants 0 and 1 use strike frames 18 and 19. Variants 2 and above
                            // loop frame 30 plus the variant and never reach the onHit call below.
                            if (2 > this.attributes[16]) {
                                this.setFrame(18 + this.attributes[16]);
                            } else if (this.animIndex != 38) {
                                this.setFrame(30 + this.attributes[16]);
                            }

                            // In animation 18 a hit counts only after frame 1.
                            if (Sprite.overlaps(player.bounds, this.bounds) && player.animIndex != 92 && player.animIndex != 93 && player.animIndex != 94 && (this.animIndex == 18 && this.frameIndex > 1 || this.animIndex != 18) && 2 > this.attributes[16]) {
                                player.onHit(this.attributes[11], this.flags & 1, 3);
                            }

                            // Each strike ends by winding up again if the player is still within
                            // the variant's range. Otherwise the monster goes back to the
                            // approach.
                            if (this.isLastFrame()) {
                                this.nextState = 3;
                                if (Math.abs(this.posX - player.posX) >= attackRange[this.attributes[16]]) {
                                    this.nextState = 0;
                                    this.setFrame(9 + this.attributes[16]);
                                }
                            }
                            break;
                        case 5:
                            // The monster is pinned at a fixed offset from the player every tick
                            // and drawn on layer 30.
                            this.posX = player.posX + 1489;
                            this.posY = player.posY + 2234;
                            if (player.state == 2) {
                                this.setFrame(30 + this.attributes[16]);
                            } else {
                                this.setFrame(40);
                            }

                            this.layer = 30;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 6:
                // Kind 19211 keeps animation 69 if it is already playing. Otherwise its death
                // frame is 65 for variant 5, or 6 after resetting attributes[9] to 0.
                if (this.kind == 19211 && this.animIndex != 69) {
                    if (this.attributes[9] == 5) {
                        if (this.attributes[9] == 5) {
                            this.setFrame(65);
                        }
                    } else {
                        this.attributes[9] = 0;
                        this.setFrame(6);
                    }
                } else if (this.kind == 19212) {
                    this.setFrame(26 + this.attributes[16]);
                } else {
                    this.setFrame(6);
                }

                // Falling applies only when attributes[9] is below 5, which covers all variants
                // except 5 and any higher value.
                if (this.attributes[9] < 5) {
                    // 脚下没有支撑时下落
                    int footColumn = (this.posX + 2048 >> 8) / 16;
                    int footRow = (this.posY >> 8) / 16;
                    boolean rightSupported = Sprite.isSupportType(GameCanvas.cellValue(footColumn, footRow + 1));
                    boolean leftSupported = Sprite.isSupportType(GameCanvas.cellValue(footColumn - 1, footRow + 1));
                    boolean falling;
                    // With support only on one side, the body shifts 8 px toward the unsupported
                    // side and falls, so it slides off ledges.
                    if (rightSupported && !leftSupported) {
                        this.posX -= 2048;
                        int fallSpeed = this.attributes[2];
                        // The drop is the stored speed plus 512, and the speed then grows by 1024
                        // up to 4096. Starting from 0, the drops are 512, 1536, 2560, 3584, then
                        // 4608 (18 px) every tick after that.
                        this.posY += fallSpeed + 512;
                        fallSpeed += 1024;
                        if (fallSpeed > 4096) {
                            fallSpeed = 4096;
                        }

                        this.attributes[2] = fallSpeed;
                        falling = true;
                    } else if (!rightSupported && leftSupported) {
                        this.posX += 2048;
                        int fallSpeed = this.attributes[2];
                        this.posY += fallSpeed + 512;
                        fallSpeed += 1024;
                        if (fallSpeed > 4096) {
                            fallSpeed = 4096;
                        }

                        this.attributes[2] = fallSpeed;
                        falling = true;
                    } else if (!rightSupported && !leftSupported) {
                        int fallSpeed = this.attributes[2];
                        this.posY += fallSpeed + 512;
                        fallSpeed += 1024;
                        if (fallSpeed > 4096) {
                            fallSpeed = 4096;
                        }

                        this.attributes[2] = fallSpeed;
                        falling = true;
                    } else {
                        falling = false;
                    }

                    // A falling body breaks here, so the death count and removal timer start only
                    // once it has landed.
                    if (falling) {
                        break;
                    }
                }

                if (this.attributes[9] != 5) {
                    this.snapY();
                }

                // The death is counted once. attributes[10] latches, and the body lingers for 10 more
                // ticks before removal.
                if (this.attributes[10] == 0) {
                    // This first pass removes the monster from the characters list and the nearest
                    // slots without counting a kill.
                    this.die(false);
                    this.attributes[10] = 1;
                    this.attributes[6] = 10;
                }

                --this.attributes[6];
                // After the 10-tick linger, die(true) counts the kill and removes the item.
                if (this.attributes[6] <= 0) {
                    // An attributes[15] value of -1 means nothing is dropped on removal.
                    if (this.attributes[15] != -1) {
                        this.spawnChild(this.attributes[15], 0, -16);
                    }

                    this.die(true);
                    this.flags &= 0xbfffffff;
                }
                break;
            case 7:
                // Landing puts the monster in state 0 with sub-state 3 and a 2-tick delay.
                if (!this.tryFall()) {
                    this.snapY();
                    this.setFrame(36);
                    this.state = 0;
                    this.nextState = 3;
                    this.attributes[6] = 2;
                } else {
                    this.setFrame(37);
                }
                break;
            case 8:
                // Kind 19211 finishing animation 34 drops into state 7. Kind 19212 chains 43 to 44
                // and 45 to 46, and any other ending resumes at state 0.
                if (this.kind == 19211 && this.animIndex == 34 || this.kind == 19212 && this.animIndex >= 43) {
                    if (this.isLastFrame()) {
                        if (this.kind == 19211) {
                            this.state = 7;
                        } else if (this.animIndex == 43) {
                            this.setFrame(44);
                        } else if (this.animIndex == 45) {
                            this.setFrame(46);
                        } else {
                            this.setFrame(0);
                            this.state = 0;
                            this.nextState = 3;
                            this.attributes[6] = 2;
                        }
                    }
                    break;
                }

                // Kind 19211 activates regardless of health, while 19212 needs nonzero health.
                // Both must be under 37632 (147 px) from the player horizontally and strictly
                // inside the view's x bounds. Every other kind stays in state 8.
                if (this.kind != 19211 && (this.kind != 19212 || this.health == 0) || Math.abs(this.posX - player.posX) >= 37632 || this.posX <= GameCanvas.viewBounds[0] || this.posX >= GameCanvas.viewBounds[2]) {
                    break;
                }

                if (this.kind == 19211) {
                    this.setFrame(23);
                } else if (this.kind == 19212) {
                    this.setFrame(29);
                }

                this.state = 0;
                this.nextState = 3;
                this.attributes[6] = 2;
                break;
            case 10:
                this.setFrame(this.animIndex);
                break;
            case 11:
                if (this.animIndex == 28) {
                    this.setFrame(28);
                    // isInRange() is called here for its effect only, and its result is not used.
                    this.isInRange();
                } else {
                    this.setFrame(this.animIndex);
                    this.layer = 10;
                }
                break;
            case 13:
                // Leaving for state 4 does not stop the hit test below from running on the same
                // tick.
                if (this.isLastFrame() || Math.abs(this.posX - player.posX) >= 20480) {
                    this.state = 4;
                    this.nextState = 0;
                }

                // The hit applies only while this player attribute is 0 and the player is within
                // 80 px.
                if (player.attributes[26] == 0 && Math.abs(this.posX - player.posX) < 20480) {
                    this.setFrame(32);
                    player.onHit(this.attributes[11], this.flags & 1, 14);
                }
                break;
            case 14:
                this.setFrame(this.animIndex);
                // The animation keeps running unchanged until isInRange() returns true, and then
                // the monster drops back to alert state 3.
                if (this.isInRange()) {
                    this.state = 3;
                }
                break;
            default:
                break;
        }

        this.addCameraWeight();
    }

    /**
     * Returns the absolute rise over run scaled by 256, and 0 when both x values are equal. For
     * example, dx 100 and dy 50 give 12800 / 100 = 128. Shifting |dy| left by 8 overflows int once
     * it exceeds 2^23 units.
     */
    private static int slope(int fromX, int fromY, int toX, int toY) {
        if (toX == fromX) {
            return 0;
        } else {
            return (Math.abs(toY - fromY) << 8) / Math.abs(toX - fromX);
        }
    }

    /**
     * Called twice on the normal death path: first with false to leave the list and slots, then
     * with true to count the kill in player.attributes[45] and call removeItem.
     */
    private void die(boolean countKill) {
        if (countKill) {
            player.attributes[45]++;
            GameCanvas.removeItem(this);
        }

        if (leftNearest == this) {
            leftNearest = null;
        }

        if (rightNearest == this) {
            rightNearest = null;
        }

        // 从列表中移除自己并压缩剩余元素
        int kept = 0;
        // Compaction keeps the order of the remaining entries and removes every occurrence of this
        // monster. For example, with [A, M, B] and a count of 3, the result is [A, B, null] with a
        // count of 2. If the monster is absent, the count stays the same.
        for (int index = 0; index < GameCanvas.characterCount; ++index) {
            if (this == GameCanvas.characters[index]) {
                GameCanvas.characters[index] = null;
            } else {
                if (kept != index) {
                    GameCanvas.characters[kept] = GameCanvas.characters[index];
                    GameCanvas.characters[index] = null;
                }

                ++kept;
            }
        }

        GameCanvas.characterCount = kept;
    }

    /**
     * Zero health already counts as dead here, even though paint() still draws the monster at
     * zero.
     */
    final boolean isDead() {
        if (this.health <= 0) {
            return true;
        } else {
            return false;
        }
    }
}
