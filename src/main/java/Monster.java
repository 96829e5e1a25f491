import javax.microedition.lcdui.Graphics;

final class Monster extends Sprite {
    private static int[] attackRange = Assets.attackRanges;
    private static int[][] walkTable = new int[][]{new int[]{0, 1, 0, 2, 0, 0}, new int[]{1, 0, 1, 0, 1, 0}, new int[]{0, 1, 0, 0, 0, 2, 1, 0, 0}, new int[]{2, 1, 2, 2, 2, 2, 1, 2, 2}, new int[]{1, 0, 0, 0, 0, 0}, new int[]{0, 1, 0, 0, 0}, new int[]{0, 0, 0, 1, 0}};
    private static int[] rangeSteps = new int[]{0, 36, 106, 171, 256, 383, 618, 1287};

    Monster() {
        super();
        this.bounds = new int[4];
    }

    public final void paint(Graphics g) {
        // Negative health hides the monster entirely. Zero is still drawn, without the blink
        // frame.
        if (this.health >= 0) {
            // 闪烁效果
            if (this.kind == 19211) {
                if (this.vars[22] % 4 >= 2 && this.health > 0) {
                    this.sheet.currentFrame = 1;
                    // 关闭闪烁标志位
                    this.sheet.flags &= ~0x4000;
                } else {
                    this.sheet.currentFrame = 0;
                    // 启用闪烁标志位
                    this.sheet.flags |= 0x4000;
                }
            }

            super.paint(g);
        }
    }

    final void update() {
        this.vars[0] = this.posX;
        this.vars[1] = this.posY;
        this.flags |= 0x2018000;
        if (this.kind == 19211 && this.vars[22] > 0) {
            this.vars[22]--;
        }

        // 如果在视野中
        if (this.posX >= GameCanvas.viewBounds[0] && this.posX <= GameCanvas.viewBounds[2] && this.posY >= GameCanvas.viewBounds[1] && this.posY <= GameCanvas.viewBounds[3]) {
            // 记录玩家左右两侧最近的怪兽
            if (this.mode != 6 && this.health != 0) {
                if (this.kind != 19212 || this.mode != 8) {
                    // Only the slot on the monster's own side of the player is compared. A monster
                    // at the same x as the player counts as being on the right.
                    Sprite nearest = this.posX < ((Sprite) player).posX ? leftNearest : rightNearest;
                    // 计算怪兽和玩家的距离
                    if (nearest == null || GameCanvas.approximateMagnitude(((Sprite) player).posX - nearest.posX, ((Sprite) player).posY - nearest.posY) > GameCanvas.approximateMagnitude(((Sprite) player).posX - this.posX, ((Sprite) player).posY - this.posY)) {
                        if (this.posX < ((Sprite) player).posX) {
                            leftNearest = this;
                        } else {
                            rightNearest = this;
                        }

                        // Both slots are revalidated after every replacement. A candidate must be
                        // on its own side, within 8192 vertically (32 px) and within 45056
                        // horizontally (176 px), or the slot is cleared.
                        if (rightNearest != null && (rightNearest.posX < ((Sprite) player).posX || Math.abs(rightNearest.posY - ((Sprite) player).posY) >= 8192 || Math.abs(rightNearest.posX - ((Sprite) player).posX) > 45056)) {
                            rightNearest = null;
                        }

                        if (leftNearest != null && (leftNearest.posX > ((Sprite) player).posX || Math.abs(leftNearest.posY - ((Sprite) player).posY) >= 8192 || Math.abs(((Sprite) player).posX - leftNearest.posX) > 45056)) {
                            leftNearest = null;
                        }
                    }
                }
            } else {
                // Monsters that are dying or have no health give up their nearest slot, so
                // targeting never stays on them.
                if (rightNearest == this) {
                    rightNearest = null;
                } else if (this == leftNearest) {
                    leftNearest = null;
                }
            }
        }

        // 判断当前帧是否撞墙
        int column = (this.posX + 2048 >> 8) / 16;
        int row = (this.posY - 256) / 4096;
        // Overlapping a wall tile switches the monster to mode 6, the death and fall handling.
        if (Sprite.isWallTile(GameCanvas.cellValue(column, row)) || Sprite.isWallTile(GameCanvas.cellValue(column - 1, row))) {
            this.mode = 6;
        }

        // 重力状态
        if (this.kind == 19211 && (this.anim == 18 || this.anim == 14 || this.anim == 17 || this.anim == 15 || this.anim == 16 || this.anim == 35) || this.kind == 19212 && (this.anim < 43 || this.anim == 44 || this.anim == 46 || this.anim == 48) && this.frameEnded() && this.vars[9] < 4) {
            this.applyGravity();
        }

        // 攻击状态
        if ((this.kind == 19211 && (this.anim == 9 || this.anim == 10 || this.anim == 66) || this.kind == 19212 && (this.anim == 24 || this.anim == 25 || this.anim == 21 || this.anim == 21)) && !this.frameEnded()) {
            return;
        }

        int pushState = 0;
        if (((Sprite) player).mode != 2 && (this.kind != 19211 || this.anim != 14 && this.anim != 17 && this.anim != 15 && this.anim != 16 && this.anim != 32) && (this.kind != 19211 || this.anim != 18) && (this.kind != 19212 || this.anim != 40)) {
            int playerAnim = ((Sprite) player).anim;
            if (playerAnim != 15 && playerAnim != 16 && playerAnim != 104 && playerAnim != 163 && playerAnim != 165 && playerAnim != 166 && playerAnim != 69 && playerAnim != 65 && playerAnim != 68 && playerAnim != 66 && playerAnim != 67 && playerAnim != 92 && playerAnim != 93 && playerAnim != 94 && playerAnim != 95 && playerAnim != 96 && playerAnim != 97) {
                if (this.mode != 6 && this.mode != 7 && this.health > 0) {
                    if (this.mode == 8 && !this.frameEnded()) {
                        pushState = 0;
                    } else if (this.kind == 19212 && this.mode == 8) {
                        pushState = 0;
                    } else {
                        pushState = 1;
                    }
                }
            }
        }

        // 玩家贴近时把玩家推开
        int targetX;
        // The push fires only when the player is within 7447 vertically and within one tile-width
        // pair (8192) horizontally.
        if (pushState != 0 && Math.abs(((Sprite) player).posY - this.posY) < 7447 && Math.abs(((Sprite) player).posX - this.posX) < 8192) {
            targetX = 0;
            // The player is pushed to 32 px on the side it already stands on. When both x values
            // are equal, the side follows this monster's facing bit.
            if (pushState == 1) {
                targetX = 8192;
                if (((Sprite) player).posX < this.posX) {
                    targetX = -8192;
                } else if (((Sprite) player).posX == this.posX && (this.flags & 1) != 0) {
                    targetX = -8192;
                }

                targetX += this.posX;
            }

            Sprite target = (Sprite) player;
            int targetRow = (target.posY >> 8) / 16;
            int targetColumn = (targetX + 2048 >> 8) / 16;
            boolean moved;
            if (!Sprite.isSolidTile(GameCanvas.cellValue(targetColumn, targetRow)) && !Sprite.isSolidTile(GameCanvas.cellValue(targetColumn - 1, targetRow))) {
                if (target.vars[11] == 1) {
                    // Under this player state, the push is refused if it would land within one
                    // tile of the view edge.
                    if (targetX < GameCanvas.viewBounds[0] + 4096 || targetX > GameCanvas.viewBounds[2] - 4096) {
                        moved = false;
                    } else {
                        target.posX = targetX;
                        moved = true;
                    }
                } else if (GameCanvas.cameraLock != null && GameCanvas.cameraLock.mode == 1) {
                    // 镜头锁定时不能推出锁定的边界
                    int lockedSides = ((Sprite) GameCanvas.cameraLock).vars[2];
                    // Bit 1 locks the left edge and bit 4 locks the right edge. A 24 px margin is
                    // kept inside each locked edge.
                    if ((lockedSides & 1) != 0 && targetX < (GameCanvas.cameraX << 8) + 6144) {
                        moved = false;
                    } else if ((lockedSides & 4) != 0 && targetX > (GameCanvas.scrollX + 176 << 8) - 6144) {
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

            // If the player cannot be moved, this monster moves instead so it sits 32 px from the
            // player on the opposite side. The two therefore never overlap.
            if (!moved) {
                targetX = 8192;
                if (((Sprite) player).posX > this.posX) {
                    targetX = -8192;
                } else if (((Sprite) player).posX == this.posX && (this.flags & 1) == 0) {
                    targetX = -8192;
                }

                this.posX = ((Sprite) player).posX + targetX;
            }
        }

        switch (this.mode) {
            case 0:
                this.idle();
                // idle() may switch this kind to mode 12. When it does, it scatters 2–4 pieces and
                // is removed at once, counting as a kill.
                if (this.mode == 12 && this.kind == 19212) {
                    int count = GameCanvas.randomInRange(2, 4);

                    for (int index = 0; index < count; ++index) {
                        this.spawn(5, GameCanvas.randomInRange(-5, 5), GameCanvas.randomInRange(0, -5));
                    }

                    this.die(true);
                }
                break;
            case 2:
                // This clears the top two flag bits that mode 4 sets when it drops back to patrol.
                this.flags &= 0x3fffffff;
                this.vars[5] = 22528;
                if (!this.isBusy()) {
                    // A patrol range with equal ends means standing still. Only the resting
                    // animation is played.
                    if (this.vars[4] == this.vars[3]) {
                        if (this.frameEnded()) {
                            if (this.kind == 19211) {
                                this.setAnim(1);
                            } else if (this.kind == 19212) {
                                this.setAnim(6 + this.vars[16]);
                            }
                        }
                        break;
                    }

                    switch (this.phase) {
                        case 0:
                            if (this.kind == 19211) {
                                this.setAnim(0);
                            } else if (this.kind == 19212) {
                                this.setAnim(3 + this.vars[16]);
                            }

                            this.flags &= ~1;
                            // A negative pause counter means no timed turn at this end. When the
                            // counter reaches 0, the monster turns and walks back towards the
                            // other end.
                            if (this.vars[6] >= 0) {
                                --this.vars[6];
                                if (this.vars[6] <= 0) {
                                    this.flags |= 1;
                                    this.phase = 3;
                                    if (this.kind == 19211) {
                                        this.setAnim(7);
                                    } else if (this.kind == 19212) {
                                        this.setAnim(12 + this.vars[16]);
                                    }
                                }
                            }
                            break;
                        case 1:
                            if (this.kind == 19211) {
                                this.setAnim(0);
                            } else if (this.kind == 19212) {
                                this.setAnim(3 + this.vars[16]);
                            }

                            this.flags |= 1;
                            if (this.vars[6] >= 0) {
                                --this.vars[6];
                                if (this.vars[6] <= 0) {
                                    this.flags &= ~1;
                                    this.phase = 2;
                                    if (this.kind == 19211) {
                                        this.setAnim(7);
                                    } else if (this.kind == 19212) {
                                        this.setAnim(12 + this.vars[16]);
                                    }
                                }
                            }
                            break;
                        case 2:
                            if (this.kind != 19211 || this.anim != 7 || this.frameEnded()) {
                                if (this.kind != 19212 || this.anim != 12 + this.vars[16] || this.frameEnded()) {
                                    // The monster walks right until it reaches vars[4], then
                                    // pauses for 10 ticks. The case 3 branch below mirrors this
                                    // leftwards towards vars[3].
                                    if (this.posX >= this.vars[4]) {
                                        this.phase = 0;
                                        this.vars[6] = 10;
                                    } else {
                                        this.flags &= ~1;
                                        if (this.kind == 19211) {
                                            this.setAnim(8);
                                        } else if (this.kind == 19212) {
                                            this.setAnim(9 + this.vars[16]);
                                        }
                                    }
                                }
                            }
                            break;
                        case 3:
                            if (this.kind != 19211 || this.anim != 7 || this.frameEnded()) {
                                if (this.kind != 19212 || this.anim != 12 + this.vars[16] || this.frameEnded()) {
                                    if (this.posX <= this.vars[3]) {
                                        this.phase = 1;
                                        this.vars[6] = 10;
                                    } else {
                                        this.flags |= 1;
                                        if (this.kind == 19211) {
                                            this.setAnim(8);
                                        } else if (this.kind == 19212) {
                                            this.setAnim(9 + this.vars[16]);
                                        }
                                    }
                                }
                            }
                            break;
                        case 4:
                            if (this.kind == 19211) {
                                this.setAnim(0);
                            } else if (this.kind == 19212) {
                                this.setAnim(3 + this.vars[16]);
                            }

                            // Resuming patrol picks the leg from the current facing. Bit 1 set
                            // means facing left.
                            if ((this.flags & 1) == 0) {
                                if (this.posX < this.vars[4]) {
                                    this.phase = 2;
                                } else {
                                    this.phase = 0;
                                    this.vars[6] = 10;
                                }
                            } else if (this.posX > this.vars[3]) {
                                this.phase = 3;
                            } else {
                                this.phase = 1;
                                this.vars[6] = 10;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                if (this.kind == 19211) {
                    if (this.vars[9] == 0) {
                        this.setAnim(30);
                    } else if (this.vars[9] == 5) {
                        this.setAnim(67);
                    } else {
                        this.setAnim(0);
                    }
                } else if (this.kind == 19212) {
                    this.setAnim(6 + this.vars[16]);
                }

                this.faceTarget((Sprite) player);
                --this.vars[6];
                // The engage delay must run out and the current animation must finish before the
                // state changes. A monster that is not busy returns to patrol through phase 4,
                // which re-derives its direction.
                if (this.vars[6] <= 0 && this.frameEnded()) {
                    if (!this.isBusy()) {
                        this.mode = 2;
                        this.phase = 4;
                        break;
                    }

                    this.mode = 4;
                    if (this.kind == 19211) {
                        this.phase = 0;
                        this.vars[6] = 1;
                    } else if (this.kind == 19212) {
                        this.phase = 0;
                    }
                }
                break;
            case 4:
                if (this.kind == 19211) {
                    if (this.phase == 0) {
                        --this.vars[6];
                        if (this.vars[9] == 5) {
                            this.faceTarget((Sprite) player);
                            int fromX = this.posX;
                            int fromY = this.posY - 4096;
                            int toX = ((Sprite) player).posX;
                            int toY = ((Sprite) player).posY - 7680;
                            // 按玩家所在的斜率选择瞄准角度
                            int step = 0;
                            for (int index = 0; index < rangeSteps.length; ++index) {
                                // The thresholds are ascending, so the first one above the slope
                                // picks the step. A slope beyond the last threshold keeps the last
                                // step. A slope exactly equal to 1287 matches neither test, so it
                                // stays at step 0.
                                if (slope(fromX, fromY, toX, toY) < rangeSteps[index]) {
                                    step = index;
                                    break;
                                }

                                if (slope(fromX, fromY, toX, toY) > rangeSteps[rangeSteps.length - 1]) {
                                    step = rangeSteps.length - 1;
                                }
                            }

                            // Pick the aim pose from the slope bucket. The last bucket maps to
                            // pose 4; lower buckets pair up, so steps 0–1 give 0, 2–3 give 1, 4–5
                            // give 2, and step 6 gives 3. Poses 47+0 to 47+4 and 52+0 to 52+4
                            // follow this index.
                            this.vars[20] = step == rangeSteps.length - 1 ? 4 : step / 2;
                            this.setAnim(47 + this.vars[20]);
                        } else {
                            this.setAnim(0);
                        }

                        // Once the step delay goes negative and the monster is not busy, this
                        // variant begins its aimed shot (mode 14). The others go back to the alert
                        // state for 24 ticks.
                        if (!this.isBusy() && this.vars[6] < 0) {
                            if (this.vars[9] == 5) {
                                this.mode = 14;
                                break;
                            }

                            this.mode = 3;
                            this.vars[6] = 24;
                            this.flags |= 0xc0000000;
                            // OR-ing bit 0x20000 into itself changes nothing.
                            this.flags |= this.flags & 0x20000;
                        }

                        if (this.vars[6] < 0) {
                            int index = this.vars[8];
                            // vars[7] selects a row of walkTable and vars[8] is the cursor within
                            // it; the cursor wraps with modulo. Action 2 sets crouch, 0 clears it,
                            // 1 starts a volley, and 3 becomes a melee strike when the player is
                            // close and in sight.
                            int action = walkTable[this.vars[7]][index];
                            if (action == 2) {
                                this.vars[6] = 5;
                                this.flags |= 0x20000;
                                ++index;
                                index %= walkTable[this.vars[7]].length;
                            } else if (action == 0) {
                                this.vars[6] = 5;
                                this.flags &= ~0x20000;
                                ++index;
                                index %= walkTable[this.vars[7]].length;
                                if ((this.vars[9] == 0 || this.vars[9] == 1 || this.vars[9] == 3 || this.vars[9] == 4) && Math.abs(this.posX - ((Sprite) player).posX) <= 13056 && Math.abs(this.posY - ((Sprite) player).posY) <= 2560 && this.canSee((Sprite) player)) {
                                    action = 3;
                                }
                            } else if (action == 1) {
                                this.vars[6] = 5;
                                if (!this.canSee((Sprite) player)) {
                                    this.flags ^= 1;
                                }

                                this.phase = 2;
                                // A volley reloads its shot count from vars[13]. Each shot
                                // decrements vars[12], and the phase ends when the count reaches
                                // 0.
                                this.vars[12] = this.vars[13];
                                ++index;
                                index %= walkTable[this.vars[7]].length;
                            }

                            if (action == 3) {
                                this.vars[6] = 5;
                                this.phase = 4;
                            }

                            this.vars[8] = index;
                        }
                    } else if (this.phase == 2) {
                        if ((this.flags & 0x20000) != 0) {
                            this.setAnim(19);
                        } else if (this.vars[9] == 5) {
                            this.setAnim(52 + this.vars[20]);
                        } else {
                            this.setAnim(13);
                        }

                        if (((Sprite) player).mode != 2 && ((Sprite) player).anim != 65 && ((Sprite) player).anim != 66 && ((Sprite) player).anim != 67 && ((Sprite) player).anim != 68 && ((Sprite) player).anim != 69) {
                            // A shot is spawned once, on the first tick of hit frame 1. It is
                            // skipped while the player is in mode 2 or in one of the listed
                            // animations.
                            if (this.hitCount == 1 && this.hitDelay == 0) {
                                GameCanvas.playTrack(8);
                                int shotY = (this.posY >> 8) + 5;
                                int shotX;
                                if (this.vars[9] == 5) {
                                    shotY -= 23;
                                    // The shot offset lies on a 34-pixel radius at angle
                                    // vars[20]*22 degrees (90/4 with integer division). The sin
                                    // values are scaled by 256, so shifting right by 8 brings them
                                    // back to pixels.
                                    shotY += 34 * GameCanvas.sinDegrees(this.vars[20] * 90 / 4) >> 8;
                                    shotX = (this.posX >> 8) + (((this.flags & 1) != 0 ? -34 * GameCanvas.sinDegrees(90 - this.vars[20] * 90 / 4) : 34 * GameCanvas.sinDegrees(90 - this.vars[20] * 90 / 4)) >> 8);
                                    if (this.vars[20] == 4) {
                                        shotX += (this.flags & 1) != 0 ? -4 : 4;
                                    }
                                } else {
                                    if ((this.flags & 0x20000) != 0) {
                                        shotY -= 29;
                                    } else {
                                        shotY -= 40;
                                    }

                                    int muzzleX = (this.posX >> 8) + ((this.flags & 1) != 0 ? -34 : 34);
                                    shotX = this.findSpawnX(muzzleX, shotY);
                                }

                                int speedY;
                                int speedX;
                                int angle;
                                if (this.vars[9] == 5) {
                                    // The direction becomes ±11 pixels per tick after the shift.
                                    // Multiplying by a 256-scaled sine puts the speed back into
                                    // the same 8.8 units as the level shot's ±2816.
                                    int direction = ((this.flags & 1) != 0 ? -2816 : 2816) >> 8;
                                    speedY = Math.abs(direction * GameCanvas.sinDegrees(this.vars[20] * 90 / 4));
                                    speedX = direction * GameCanvas.sinDegrees(90 - this.vars[20] * 90 / 4);
                                    angle = this.vars[20] * 90 / 4;
                                } else {
                                    speedX = (this.flags & 1) != 0 ? -2816 : 2816;
                                    speedY = 0;
                                    angle = 0;
                                }

                                int[] params = new int[]{speedX, speedY, 0, 0, 0, 0, 0, angle};
                                params[4] = 4;
                                params[7] = this.vars[20];
                                Sprite shot = new Sprite(7, 6, shotX, shotY, params);
                                shot.flags |= this.flags & 1;
                                shot.owner = this;
                                // The shot is updated once at creation so it is placed before it
                                // is first drawn.
                                shot.update();
                                --this.vars[12];
                            }
                        } else if (this.vars[9] != 5) {
                            this.setAnim(11);
                        }

                        if (this.vars[12] == 0) {
                            this.phase = 0;
                            this.vars[6] = 0;
                        }
                    } else if (this.phase == 4) {
                        this.setAnim(32);
                        if (Math.abs(this.posX - ((Sprite) player).posX) < 20480) {
                            ((Sprite) player).hit(this.vars[11], this.flags & 1, 14);
                        }

                        if (this.frameEnded()) {
                            this.phase = 0;
                            this.vars[6] = 5;
                        }
                    }
                    break;
                }

                if (this.kind == 19212) {
                    this.flags &= 0x3fffffff;
                    if (this.anim < 35 && this.phase != 5) {
                        this.faceTarget((Sprite) player);
                    }

                    switch (this.phase) {
                        case 0:
                            if (this.frameEnded()) {
                                if (GameCanvas.randomInRange(0, 5) == 1) {
                                    this.setAnim(30 + this.vars[16]);
                                } else {
                                    this.setAnim(9 + this.vars[16]);
                                }
                            }

                            // Each variant (vars[16]) has its own trigger distance, taken from
                            // attackRange.
                            if (Math.abs(this.posX - ((Sprite) player).posX) < attackRange[this.vars[16]]) {
                                this.phase = 3;
                                this.setAnim(15 + this.vars[16]);
                            }
                            break;
                        case 3:
                            this.setAnim(15 + this.vars[16]);
                            if (this.frameEnded()) {
                                this.phase = 4;
                            }
                            break;
                        case 4:
                            if (2 > this.vars[16]) {
                                this.setAnim(18 + this.vars[16]);
                            } else if (this.anim != 38) {
                                this.setAnim(30 + this.vars[16]);
                            }

                            // Contact damage applies only to variants 0 and 1. In animation 18 it
                            // waits until past the first hit frame.
                            if (Sprite.overlaps(((Sprite) player).bounds, this.bounds) && ((Sprite) player).anim != 92 && ((Sprite) player).anim != 93 && ((Sprite) player).anim != 94 && (this.anim == 18 && this.hitCount > 1 || this.anim != 18) && 2 > this.vars[16]) {
                                ((Sprite) player).hit(this.vars[11], this.flags & 1, 3);
                            }

                            if (this.frameEnded()) {
                                this.phase = 3;
                                // The attack repeats while the player stays in range. Otherwise
                                // the monster returns to chasing.
                                if (Math.abs(this.posX - ((Sprite) player).posX) >= attackRange[this.vars[16]]) {
                                    this.phase = 0;
                                    this.setAnim(9 + this.vars[16]);
                                }
                            }
                            break;
                        case 5:
                            // This phase pins the monster at a fixed offset from the player.
                            this.posX = ((Sprite) player).posX + 1489;
                            this.posY = ((Sprite) player).posY + 2234;
                            if (((Sprite) player).mode == 2) {
                                this.setAnim(30 + this.vars[16]);
                            } else {
                                this.setAnim(40);
                            }

                            this.timer = 30;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 6:
                if (this.kind == 19211 && this.anim != 69) {
                    if (this.vars[9] == 5) {
                        if (this.vars[9] == 5) {
                            this.setAnim(65);
                        }
                    } else {
                        this.vars[9] = 0;
                        this.setAnim(6);
                    }
                } else if (this.kind == 19212) {
                    this.setAnim(26 + this.vars[16]);
                } else {
                    this.setAnim(6);
                }

                // When a body has ground under only one foot, it slides half a tile towards the
                // unsupported side. It falls at an accumulating speed of fallSpeed+512, with
                // fallSpeed growing by 1024 each tick up to a cap of 4096.
                if (this.vars[9] < 5) {
                    // 脚下没有支撑时下落
                    int footColumn = (this.posX + 2048 >> 8) / 16;
                    int footRow = (this.posY >> 8) / 16;
                    boolean rightSupported = Sprite.isSupportTile(GameCanvas.cellValue(footColumn, footRow + 1));
                    boolean leftSupported = Sprite.isSupportTile(GameCanvas.cellValue(footColumn - 1, footRow + 1));
                    boolean falling;
                    if (rightSupported && !leftSupported) {
                        this.posX -= 2048;
                        int fallSpeed = this.vars[2];
                        this.posY += fallSpeed + 512;
                        fallSpeed += 1024;
                        if (fallSpeed > 4096) {
                            fallSpeed = 4096;
                        }

                        this.vars[2] = fallSpeed;
                        falling = true;
                    } else if (!rightSupported && leftSupported) {
                        this.posX += 2048;
                        int fallSpeed = this.vars[2];
                        this.posY += fallSpeed + 512;
                        fallSpeed += 1024;
                        if (fallSpeed > 4096) {
                            fallSpeed = 4096;
                        }

                        this.vars[2] = fallSpeed;
                        falling = true;
                    } else if (!rightSupported && !leftSupported) {
                        int fallSpeed = this.vars[2];
                        this.posY += fallSpeed + 512;
                        fallSpeed += 1024;
                        if (fallSpeed > 4096) {
                            fallSpeed = 4096;
                        }

                        this.vars[2] = fallSpeed;
                        falling = true;
                    } else {
                        falling = false;
                    }

                    if (falling) {
                        break;
                    }
                }

                if (this.vars[9] != 5) {
                    this.applyGravity();
                }

                // The death is counted once. vars[10] latches, and the body lingers for 10 more
                // ticks before removal.
                if (this.vars[10] == 0) {
                    this.die(false);
                    this.vars[10] = 1;
                    this.vars[6] = 10;
                }

                --this.vars[6];
                if (this.vars[6] <= 0) {
                    // A vars[15] value of -1 means nothing is dropped on removal.
                    if (this.vars[15] != -1) {
                        this.spawn(this.vars[15], 0, -16);
                    }

                    this.die(true);
                    this.flags &= 0xbfffffff;
                }
                break;
            case 7:
                if (!this.canAct()) {
                    this.applyGravity();
                    this.setAnim(36);
                    this.mode = 0;
                    this.phase = 3;
                    this.vars[6] = 2;
                } else {
                    this.setAnim(37);
                }
                break;
            case 8:
                if (this.kind == 19211 && this.anim == 34 || this.kind == 19212 && this.anim >= 43) {
                    if (this.frameEnded()) {
                        if (this.kind == 19211) {
                            this.mode = 7;
                        } else if (this.anim == 43) {
                            this.setAnim(44);
                        } else if (this.anim == 45) {
                            this.setAnim(46);
                        } else {
                            this.setAnim(0);
                            this.mode = 0;
                            this.phase = 3;
                            this.vars[6] = 2;
                        }
                    }
                    break;
                }

                // The wake trigger ignores kinds that are not listed and dead 19212s. It fires
                // only within 37632 (147 px) of the player and strictly inside the view.
                if (this.kind != 19211 && (this.kind != 19212 || this.health == 0) || Math.abs(this.posX - ((Sprite) player).posX) >= 37632 || this.posX <= GameCanvas.viewBounds[0] || this.posX >= GameCanvas.viewBounds[2]) {
                    break;
                }

                if (this.kind == 19211) {
                    this.setAnim(23);
                } else if (this.kind == 19212) {
                    this.setAnim(29);
                }

                this.mode = 0;
                this.phase = 3;
                this.vars[6] = 2;
                break;
            case 10:
                this.setAnim(this.anim);
                break;
            case 11:
                if (this.anim == 28) {
                    this.setAnim(28);
                    this.isBusy();
                } else {
                    this.setAnim(this.anim);
                    this.timer = 10;
                }
                break;
            case 13:
                // The melee strike ends when its animation finishes or when the player moves 80 px
                // away.
                if (this.frameEnded() || Math.abs(this.posX - ((Sprite) player).posX) >= 20480) {
                    this.mode = 4;
                    this.phase = 0;
                }

                if (((Sprite) player).vars[26] == 0 && Math.abs(this.posX - ((Sprite) player).posX) < 20480) {
                    this.setAnim(32);
                    ((Sprite) player).hit(this.vars[11], this.flags & 1, 14);
                }
                break;
            case 14:
                this.setAnim(this.anim);
                if (this.isBusy()) {
                    this.mode = 3;
                }
                break;
            default:
                break;
        }

        this.checkBounds();
    }

    private static int slope(int fromX, int fromY, int toX, int toY) {
        if (toX == fromX) {
            return 0;
        } else {
            // The slope is |dy|/|dx| in 8.8 fixed point, so 256 means 45 degrees. For example,
            // dy=2048 and dx=4096 give (2048<<8)/4096 = 128. A vertical line (dx=0) returns 0
            // rather than dividing by zero, which the aiming code reads as level.
            return (Math.abs(toY - fromY) << 8) / Math.abs(toX - fromX);
        }
    }

    /**
     * The countKill flag counts the kill and removes this item from the world. Either way, both
     * nearest slots and the character list are cleared of this sprite.
     */
    private void die(boolean countKill) {
        if (countKill) {
            ((Sprite) player).vars[45]++;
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
        // This compacts the list in place. Every survivor slides down to the next free slot and
        // its old slot is nulled, so the first `kept` entries are always non-null and in the same
        // order. If this sprite is not in the list, the list is unchanged.
        for (int index = 0; index < GameCanvas.effectCount; ++index) {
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

        // The count shrinks only by the number of slots that held this sprite. It stays the same
        // when the sprite was not in the list.
        GameCanvas.effectCount = kept;
    }

    final boolean isDead() {
        if (this.health <= 0) {
            return true;
        } else {
            return false;
        }
    }
}
