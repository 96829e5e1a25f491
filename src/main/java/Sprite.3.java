/**
 * Game object whose per-update behaviour is chosen by kind. Positions are fixed point with 8
 * fraction bits, so posX >> 8 is in pixels. Most per-kind settings live in attributes and are read
 * by index. The static fields are shared by all sprites.
 */
public class Sprite {
    int posX;
    int posY;
    int tag;
    int delay;
    int kind;
    int flags;
    int cooldown = 999;
    int attributes2;
    int slot = -1;
    int state;
    int step, dir, health;
    Animation collider;
    int animIndex;
    int actionArg1;
    int actionArg2;
    int[] bounds;
    int[] attributes;
    private int[][] tileGrid;
    Sprite owner;
    Sprite companion;
    static Hero player;
    static boolean paused = false;
    static Monster backdrop;
    static Sprite focus;

    /**
     * A single slot shared by kinds 103 and 111.
     */
    private static Sprite currentEntity;

    boolean pendingRemove = false;
    boolean suspended = false;
    private static int[] boxBuffer = new int[4];
    private static int[] boxBuffer2 = new int[4];
    private static int[] bobOffsets = {0, -1, -2, -3, -4, -5, -4, -3, -2, -1};
    private static int cachedX = -1;
    private static int cachedY = -1;
    int[] animFrames;
    private static final int[] vecBuffer = new int[3];
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int scrollTimer = 0;
    private static final int[] clipRect = new int[4];
    private static final int[] viewRect = new int[4];

    /**
     * Update the sprite each frame: movement, animation, collision, and lifecycle.
     */
    void update() {
        // Sprites with bit 0x40000 set skip everything, including applyAimForce.
        if ((flags & 0x40000) != 0)
            return;

        // dir counts down every update. The dir == -1 tests below act on the first update when dir
        // starts at 0.
        dir--;
        switch (kind) {
            // Projectile. attributes[0],[1] are velocity, [2],[3] acceleration, [5],[6] the
            // position at the start of the update, and [4] picks the frame set. owner must be
            // non-null.
            case 7: {
                if (state == 1) {
                    Game.removeItem(this);
                    break;
                }
                if (attributes[4] == 0)
                    setFrame(6 + frameOffset(attributes[7]));
                if (attributes[4] == 9)
                    setFrame(10);
                if (attributes[4] == 4)
                    setFrame(16 + attributes[7]);
                int oldX = posX;
                int oldY = posY;
                attributes[5] = posX;
                attributes[6] = posY;
                // Bit 1 of attributes2 must stay set, or the projectile is removed before it
                // moves.
                if ((attributes2 & 1) == 0) {
                    Game.removeItem(this);
                    break;
                }
                // Position uses the velocity from before this update's acceleration.
                posX += attributes[0];
                posY += attributes[1];
                attributes[0] += attributes[2];
                attributes[1] += attributes[3];
                // When the owner is kind 19211 with attributes[19] of 1 and the shot has no
                // vertical acceleration, the shot is carried by owner.owner's attributes[10]. That
                // carry is 0 unless owner.owner is alive.
                if (owner.kind == 19211 && owner.attributes[19] == 1 && attributes[3] == 0) {
                    setPosition(posX + (Game.isAlive(owner.owner) ? owner.owner.attributes[10] : 0), posY);
                }
                // the midpoint is only tested when the start point is free
                if (!hitTest(oldX, oldY)) {
                    // A shot moving 9216 per update (36 pixels) is also checked 18 pixels along.
                    hitTest((oldX + posX) / 2, (oldY + posY) / 2);
                }
                break;
            }
            case 8: {
                if (attributes[1] == 0 && isLastFrame()) {
                    // The player's link is dropped before removal, so it never points at the
                    // removed sprite.
                    if (player.owner == this) {
                        player.owner = null;
                    }
                    Game.removeItem(this);
                }
                break;
            }
            case 9:
            case 102: {
                if (dir == -1)
                    setFrame(attributes[0]);
                setMirrored(attributes[1]);
                if (collider != null &&
                        collider == Game.animations[12] &&
                        animIndex == 17) {
                    // focus becomes the qualifying sprite nearest the player; a tie keeps the
                    // current one.
                    if (focus == null) {
                        focus = this;
                    } else {
                        int d1 = Game.fastSqrt(
                                posX - player.posX,
                                posY - player.posY);
                        int d2 = Game.fastSqrt(
                                focus.posX - player.posX,
                                focus.posY - player.posY);
                        if (d1 < d2)
                            focus = this;
                    }
                }
                break;
            }
            case 19:
                canAct2(false);
                break;
            case 20:
                canAct2(true);
                break;
            // Position is recomputed from the camera each update. With cameraX + 88 at 200,
            // attributes[2] at 1 and counters[0] at 2, pX is 100. With attributes[4] at 50 the
            // sprite sits at 200 + 50 - 100 = 150 pixels (38400). counters[0] and bonusTimes[0]
            // must be non-zero.
            case 22: {
                if (attributes[1] == 1) {
                    int pX = (Game.cameraX + 88) * attributes[2] / Game.counters[0];
                    int pY = (Game.cameraY + 90) * attributes[3] / Game.bonusTimes[0];
                    posX = ((Game.cameraX + 88) + (attributes[4] - pX)) << 8;
                    posY = ((Game.cameraY + 90) + (attributes[5] - pY)) << 8;
                    // Bounds are refreshed first, so the test below uses the new position.
                    updateBounds();
                    // The frame switches while the player's origin, or the point 64 pixels above
                    // it (0x4000), is inside.
                    if (containsPoint(player.posX, player.posY, bounds) ||
                            containsPoint(player.posX, player.posY - 0x4000, bounds)) {
                        setFrame(attributes[0] + 1);
                    } else {
                        setFrame(attributes[0]);
                    }

                } else {
                    setFrame(attributes[0]);
                }
                break;
            }
            case 24: {
                // With attributes[3] of 1 the zone writes its cooldown into player.attributes[9]
                // while overlapping. On leaving it clears that to -1 only if no other sprite has
                // replaced it.
                if (attributes[3] == 1) {
                    if (overlaps(getBounds(), player.getBounds())) {
                        player.attributes[9] = cooldown;
                    } else if (player.attributes[9] == cooldown) {
                        player.attributes[9] = -1;
                    }
                }
                // The owner is looked up by id on one update and used from the next.
                if (attributes[2] != -1 && owner == null) {
                    owner = Game.findItemById(attributes[2]);
                    break;
                }
                // A touch resets the owner and drops both the link and the id, so this fires once.
                if (owner != null && owner.kind == 19211 && overlaps(getBounds(), player.getBounds())) {
                    owner.state = 0;
                    owner.step = 3;
                    owner.delay = 20;
                    owner.setFrame(owner.animIndex + 1);
                    attributes[2] = -1;
                    owner = null;
                }
                break;
            }
            // Marks its tiles and removes itself on the same update.
            case 25:
                markTiles(attributes[2], bounds);
                Game.removeItem(this);
                break;
            case 26:
                if (isLastFrame()) {
                    Game.removeItem(this);
                }
                break;
            // Trigger. An attributes[0] of 10 or more disables instead of enabling, and its last
            // digit picks the test. 0/3 means watched sprites gone or dead, 1/4 active, 2/5
            // inactive, and 6/7 active on animation 12 frame 16 or 32. Digits 3, 4, 5 and 7 act on
            // tasks; the others act on sprites. attributes[1..3] are watched ids (negative ones
            // are skipped) and attributes[4..6] are targets. A value of 13 ends the task once the
            // watched sprites are gone.
            case 27: {
                Sprite[] aF = new Sprite[3];
                Sprite[] trg = new Sprite[3];
                for (int i = 0; i < 3; i++)
                    aF[i] = Game.findItemById(attributes[1 + i]);
                // With every watched id negative, satisfied stays false and the trigger never
                // fires. Last digits 8 and 9 never satisfy either.
                boolean satisfied = false;
                boolean enable = attributes[0] < 10;
                boolean useTasks = (attributes[0] % 10) > 2 && (attributes[0] % 10) != 6;
                int k = attributes[0] % 10;
                for (int i = 0; i < 3; i++) {
                    if (attributes[1 + i] < 0)
                        continue;
                    switch (k) {
                        case 0:
                        case 3:
                            satisfied = aF[i] == null || aF[i].isDead();
                            break;
                        case 1:
                        case 4:
                            satisfied = aF[i] != null && aF[i].isActive();
                            break;
                        case 2:
                        case 5:
                            satisfied = aF[i] != null && !aF[i].isActive();
                            break;
                        case 6:
                        case 7:
                            satisfied = aF[i] != null && aF[i].isActive() &&
                                    aF[i].collider != null && aF[i].collider == Game.animations[12]
                                    && (aF[i].animIndex == 32 || aF[i].animIndex == 16);
                            break;
                        default:
                            continue;
                    }
                    // the first unmet condition decides
                    if (!satisfied)
                        break;
                }
                if (satisfied) {
                    if (useTasks) {
                        // Only the first non-negative task id is used, and disabling ends a task
                        // without an id.
                        for (int i = 0; i < 3; i++) {
                            if (attributes[4 + i] >= 0) {
                                if (enable) {
                                    Game.startTask(attributes[4 + i]);
                                } else {
                                    Game.endTask();
                                }
                                break;
                            }
                        }
                    } else {
                        for (int i = 0; i < 3; i++) {
                            trg[i] = Game.findItemById(attributes[4 + i]);
                            if (trg[i] != null) {
                                if (enable) {
                                    trg[i].activate();
                                } else {
                                    trg[i].deactivate();
                                }
                            }
                        }
                    }
                    // The trigger removes itself after firing, so it acts once.
                    Game.removeItem(this);
                }
                break;
            }
            case 28: {
                int trn;
                // 12368 maps to 24; any other value maps to the floor log2 of its low ten bits,
                // e.g. 0x40 gives 6.
                if (attributes[2] == 12368)
                    trn = 24;
                else
                    trn = Game.floorLog2(attributes[2] & 0x3FF);
                if (overlaps(getBounds(), player.getBounds())) {
                    // The action starts once per entry, guarded by the player's owner link. On
                    // leaving it is cleared only if this sprite still holds that link.
                    if (Hero.player.owner != this) {
                        player.startAction(0, attributes[2], trn, false,
                                attributes[6], attributes[5], attributes[3] != 0, attributes[4] != 0);
                        Hero.player.owner = this;

                    }
                } else if (Hero.player.owner == this) {
                    Hero.player.owner = null;
                    Hero.clearAction();
                }

                break;
            }
            // Sprite whose behaviour is chosen by its current frame. For the bouncing frames,
            // attributes[6] is a timer, and attributes[7] blocks collection until the timer drops
            // to 26.
            case 29: {
                if (dir == -1)
                    setFrame(attributes[0]);
                if (animIndex == 15 || animIndex == 12 || animIndex == 18) {
                    // Shift binds looser than +, so this is the midpoint of the player's bounds.
                    int a = player.bounds[0] + player.bounds[2] >> 1;
                    int b = player.bounds[1] + player.bounds[3] >> 1;
                    a -= posX;
                    b -= posY;
                    // Within 9216 (36 pixels) the sprite is drawn toward the player by about 8
                    // pixels per update. The offset is scaled to at most 8 (a << 3 / distance) and
                    // then shifted up by 8. At 4608 away in x only, 4608 * 8 / 4608 = 8, so 2048
                    // is added. A zero distance is raised to 1 to keep the division defined.
                    int b_ = Game.fastSqrt(a, b);
                    if (b_ < 9216) {
                        if (b_ <= 0)
                            b_ = 1;
                        a = a << 3;
                        a /= b_;
                        a = a << 8;
                        posX += a;
                        a = b << 3;
                        a /= b_;
                        a = a << 8;
                        posY += a;
                    }
                }
                if (animIndex == 16 || animIndex == 13 || animIndex == 19) {
                    attributes[6]--;
                    boolean vel = attributes[6] <= 0;
                    int Xcel = ((posX >> 8) / 16);
                    int a = ((posY >> 8) / 16);
                    // e, h, g and f test the cells below, left, right and above the sprite's
                    // 16-pixel cell.
                    boolean e = isHostileType(Game.cellValue(Xcel, a + 1));
                    boolean h = isHostileType(Game.cellValue(Xcel - 1, a));
                    boolean g = isHostileType(Game.cellValue(Xcel + 1, a));
                    a -= 1;
                    boolean f = isHostileType(Game.cellValue(Xcel, a));
                    if (attributes[6] <= 26) {
                        attributes[7] = 0;
                    }
                    // Once the timer has run out and there is ground below, motion stops and the
                    // sprite rests 2 pixels (512) above the snapped position.
                    if (vel && e) {
                        attributes[4] = 0;
                        attributes[5] = 0;
                        snapY();
                        posY -= 512;
                    } else {
                        // Otherwise x speed is nudged against its current sign by 6 *
                        // rand(256..768) / 100, i.e. 15 to 46. Gravity adds 1024 to 1280 to y
                        // speed, capped at 5120.
                        int a_ = attributes[4] > 0 ? -6 : 6;
                        a_ *= Game.randomInRange(256, 768);
                        a_ /= 100;
                        attributes[4] += a_;
                        attributes[5] += Game.randomInRange(1024, 1280);
                        if (attributes[5] >= 5120) {
                            attributes[5] = 5120;
                        }
                    }
                    // Bounces keep 70 percent of speed, reversed, so 3000 becomes -2100. Only one
                    // axis bounces per update, tested in this order.
                    if (e && !vel && !f) {
                        if (attributes[5] > 0) {
                            attributes[5] = (-attributes[5] * 7) / 10;
                        }
                    } else if (!e && !vel && f) {
                        if (attributes[5] < 0) {
                            attributes[5] = (-attributes[5] * 7) / 10;
                        }
                    } else if (h && !vel) {
                        if (attributes[4] < 0) {
                            attributes[4] = -attributes[4];
                        }

                    } else if (g && !vel) {

                        if (attributes[4] > 0) {
                            attributes[4] = -attributes[4];
                        }
                    }
                    posX += attributes[4];
                    posY += attributes[5];
                }
                // Touching the player moves a resting frame to its partner. It then either
                // dispatches an action or stores this sprite's cooldown in player.attributes[9].
                if (overlaps(getBounds(), player.getBounds())) {
                    if (animIndex == 0) {
                        setFrame(1);
                        dispatchAction(0);
                    } else if (animIndex == 0) {
                        setFrame(0);
                        dispatchAction(2);
                    } else if (animIndex == 4) {
                        setFrame(5);
                        dispatchAction(3);
                    } else if (animIndex == 6) {
                        setFrame(7);
                        dispatchAction(1);
                    } else if (animIndex == 8) {
                        setFrame(9);
                        player.attributes[9] = cooldown;
                    } else if (animIndex == 0) {
                        setFrame(0);
                        player.attributes[9] = cooldown;
                    } else if ((animIndex == 15 || animIndex == 12 || animIndex == 18 ||
                            animIndex == 17 || animIndex == 14 || animIndex == 20) ||
                            (((animIndex == 16 || animIndex == 13 || animIndex == 19) &&
                                    attributes[7] == 0))) {
                        dispatchAction(4);
                        setFrame(21);
                    } else if (animIndex == 22) {
                        setFrame(23);
                        player.attributes[9] = cooldown;
                    }
                } else {
                    // Leaving clears player.attributes[9] only if it still holds this sprite's
                    // value, so another sprite's value is kept.
                    if (animIndex == 9) {
                        if (player.attributes[9] == cooldown) {
                            player.attributes[9] = -1;
                        }
                        setFrame(8);
                    }
                    if (animIndex == 0) {
                        if (player.attributes[9] == cooldown) {
                            player.attributes[9] = -1;
                        }
                        setFrame(0);
                    } else if ((animIndex == 16 || animIndex == 13 || animIndex == 19) &&
                            attributes[6] < -12) {
                        if (animIndex == 16)
                            setFrame(17);
                        else if (animIndex == 13)
                            setFrame(14);
                        else if (animIndex == 19)
                            setFrame(20);
                    } else if (animIndex == 23) {
                        if (player.attributes[9] == cooldown) {
                            player.attributes[9] = -1;
                        }
                        setFrame(22);
                    }
                }
                if (animIndex == 10 && actionArg1 == 0 && actionArg2 == 0) {
                    spawnChild(attributes[3], 0, 0);
                }
                if (animIndex == 0 && actionArg1 == 0 && actionArg2 == 0) {
                    spawnChild(attributes[3], 0, 0);
                }
                if (animIndex == 24 && actionArg2 == 0 && actionArg1 == 8) {
                    Game.playTrack(-1);
                }
                // On the last frame, the one-shot frames remove the sprite, and frame 24 chains to
                // 25.
                if (isLastFrame()) {
                    if (animIndex == 1 || animIndex == 3 || animIndex == 5 ||
                            animIndex == 7 || animIndex == 17 || animIndex == 14 ||
                            animIndex == 20 || animIndex == 21 || animIndex == 0) {
                        Game.removeItem(this);
                    }
                    if (animIndex == 24) {
                        setFrame(25);
                        startAnimSprite();
                    }
                }
                break;
            }
            // Particle emitter. Each non-null tileGrid slot is an int[14]: [0] slot index, [1],[2]
            // position, [3],[4] velocity, [5],[6] launch velocity, [7] life, [9] speed scale over
            // 256, [10],[11] position before this step. tileGrid must be non-null.
            case 30: {
                // empty reflects the slots before this update frees any. So the emitter is removed
                // one update after its last particle goes, and only once the spawn budget
                // attributes[0] is spent.
                boolean empty = true;
                for (int i = 0; i < tileGrid.length; i++) {
                    if (tileGrid[i] != null)
                        empty = false;
                    boolean alive = true;
                    int[] f = tileGrid[i];
                    if (f != null) {
                        f[10] = f[1];
                        f[11] = f[2];
                        // Acceleration from attributes[3] and attributes[4] is added first, then
                        // the speed is scaled by f[9] / 256. At the 269 set on spawn this grows
                        // speed by about 5 percent per update, e.g. 1000 becomes 1050.
                        f[3] += attributes[3];
                        f[3] = f[3] * f[9] / 256;
                        f[4] += attributes[4];
                        f[4] = f[4] * f[9] / 256;
                        // A particle dies as soon as its x speed points against the sign of
                        // attributes[5]. With attributes[5] at 0 this never applies.
                        if ((attributes[5] > 0 && f[3] < 0) ||
                                (attributes[5] < 0 && f[3] > 0)) {
                            f[8] = 0;
                            alive = false;
                        } else {
                            f[1] += f[3];
                            f[2] += f[4];
                            // Life drops by 12 per update, so the spawn range 55..255 lasts 5 to
                            // 22 updates.
                            f[7] -= 12;
                            if (f[7] <= 0) {
                                f[8] = 0;
                                alive = false;
                            } else {
                                // Tile collision happens only when attributes[2] is non-zero, and
                                // each axis is tested only from a non-solid cell. Cells are 4096
                                // units, 16 pixels. The x test uses the new x with the old y, and
                                // the y test the old x with the new y, so each axis bounces
                                // separately.
                                if (attributes[2] != 0) {
                                    if (!isSolidType(
                                            Game.cellValue(f[10] / 4096, f[11] / 4096))) {
                                        if (isSolidType(
                                                Game.cellValue(f[1] / 4096, f[11] / 4096))) {
                                            f[1] = f[10];
                                            // A side hit restores the old x and reverses speed at
                                            // the f[9] scale. A floor or ceiling hit restores the
                                            // old y and keeps half the speed, reversed.
                                            f[3] = -f[3] * f[9] / 256;
                                        }
                                    }
                                    if (!isSolidType(
                                            Game.cellValue(f[10] / 4096, f[11] / 4096))) {
                                        if (isSolidType(
                                                Game.cellValue(f[10] / 4096, f[2] / 4096))) {
                                            f[2] = f[11];
                                            f[4] = -f[4] * 50 / 100;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!alive) {
                        tileGrid[i] = null;
                    }
                }
                // At most attributes[1] particles start per update, only in free slots and while
                // the budget lasts. Each spawn uses one unit of budget.
                int toSpawn = attributes[1];
                for (int j = 0; j < tileGrid.length && toSpawn > 0 && attributes[0] > 0; j++) {
                    if (tileGrid[j] == null) {
                        int[] f = new int[14];
                        f[1] = posX;
                        f[2] = posY;
                        // Mode 0 gives each component -999 to 1001. Mode 1 gives x 3001 to 15001
                        // and y -2499 to 2501. Any other mode leaves both at 0.
                        if (attributes[6] == 0) {
                            f[5] = 2 *
                                    Game.randomInRange(1, 100) *
                                    Game.randomInRange(-5, 5) + 1;
                            f[6] = 2 *
                                    Game.randomInRange(1, 100) *
                                    Game.randomInRange(-5, 5) + 1;
                        } else if (attributes[6] == 1) {
                            f[5] = 30 *
                                    Game.randomInRange(20, 100) *
                                    5 + 1;
                            f[6] = 5 *
                                    Game.randomInRange(1, 100) *
                                    Game.randomInRange(-5, 5) + 1;
                        }
                        // The x launch speed is forced to the sign of attributes[5], matching the
                        // death rule above. A value of 0 leaves it unchanged.
                        if (attributes[5] > 0 && f[5] < 0) {
                            f[5] = -f[5];
                        }

                        if (attributes[5] < 0 && f[5] > 0) {
                            f[5] = -f[5];
                        }
                        f[7] = Game.randomInRange(0, 200) + 55;
                        f[3] = f[5];
                        f[4] = f[6];
                        f[8] = 256;
                        f[9] = 256 + 13;
                        tileGrid[j] = f;
                        tileGrid[j][0] = j;
                        attributes[0]--;
                        toSpawn--;
                    }
                }
                if (attributes[0] <= 0 && empty) {
                    Game.removeItem(this);
                }
                break;
            }
            case 32:
                setFrame(attributes[0]);
                if (attributes[5] != -1 && owner == null) {
                    owner = Game.findItemById(attributes[5]);
                }
                break;
            // Swinging rope. attributes[13] is the swing angle in degrees shifted left by 8, and
            // attributes[15] is its angular speed. attributes[22] and attributes[23] are a second
            // angle and speed, integrated the same way. attributes[9] is the angle limit in whole
            // degrees, attributes[3] the segment count and attributes[14] the segment the player
            // holds.
            case 33: {
                if (state != 0 && (attributes[15] != 0 || attributes[13] != 0 || attributes[22] != 0)) {
                    // prev keeps the speed from before integration, so a sign change (the turning
                    // point of a swing) can be detected below.
                    int prev = attributes[15];
                    // Mode 2 applies the sine restoring term twice per update, so the rope swings
                    // faster under the same angle.
                    if (attributes[8] == 2) {
                        attributes[13] += attributes[15] << 1;
                        attributes[15] -= Game.sinDegrees(attributes[13] >> 8) << 1;
                        attributes[22] += attributes[23] << 1;
                        attributes[23] -= Game.sinDegrees(attributes[22] >> 8) << 1;
                    } else {
                        attributes[13] += attributes[15];
                        attributes[15] -= Game.sinDegrees(attributes[13] >> 8);
                        attributes[22] += attributes[23];
                        attributes[23] -= Game.sinDegrees(attributes[22] >> 8);
                    }
                    // In mode 2 the held player is turned at each turning point. The rope's facing
                    // bit is set while the angle is negative. prev * attributes[15] < 0 holds only
                    // when the speed changes sign.
                    if (state == 2 && owner == player &&
                            attributes[8] == 2 &&
                            prev * attributes[15] < 0) {
                        if (attributes[13] < 0) {
                            flags |= 1;
                        } else {
                            flags &= ~1;
                        }
                        player.releaseTarget();
                    }
                    int prevStep = step;
                    // step records which side of vertical the rope is on, and an angle of exactly
                    // 0 counts as -1. Each crossing takes one eighth off both speeds, e.g. 800
                    // becomes 700.
                    step = attributes[13] > 0 ? 1 : -1;
                    if (prevStep != step) {
                        attributes[15] -= attributes[15] >> 3;
                        attributes[23] -= attributes[23] >> 3;
                    }
                }
                if (state == 2) {

                    if (attributes[16] > 0)
                        attributes[16]--;
                    int e = attributes[13] > 0 ? attributes[13] : -attributes[13];

                    // Release happens only once the hold timer has run out and the rope hangs
                    // within 8 degrees of vertical (2048 = 8 << 8).
                    if (attributes[16] == 0 && e < 2048) {
                        player.releaseHold();
                        respawn();
                        break;
                    }
                    if (owner == player) {
                        Hero hero = player;
                        if (hero.health <= 0 && hero.canAct2(true)) {

                            hero.finishHold(hero.owner);

                        } else {
                            Sprite h = hero.owner;
                            hero.attributes[38] = 0;
                            if (Hero.isReady(4112)) {
                                h.attributes[20] = 0;
                                hero.flags &= ~1;
                            } else if (Hero.isReady(8256)) {
                                h.attributes[20] = 0;
                                hero.flags |= 0x1;
                            } else if (Hero.isPressed(2)) {
                                h.attributes[20] = 0;
                                hero.flags |= 0x1;
                                hero.releaseTarget();
                            } else if (Hero.isPressed(8)) {
                                h.attributes[20] = 0;
                                hero.flags &= ~1;
                                hero.releaseTarget();
                            } else if (Hero.isPressed(1028)) {
                                hero.attributes[38] = 1;
                                if (h.attributes[8] == 0) {
                                    hero.releaseTarget();
                                } else if (hero.isLastFrame() ||
                                        hero.animIndex == 88 &&
                                                hero.actionArg1 == 0 &&
                                                hero.actionArg2 == 0) {
                                    Sprite rope = hero.owner;
                                    // Climbing is allowed only while the rope is completely still.
                                    // Otherwise attributes[20] turns on the damping at the end of
                                    // this case so the rope settles.
                                    if (rope.attributes[15] == 0 && rope.attributes[13] == 0) {
                                        if (hero.animIndex == 77 ||
                                                hero.animIndex == 178 ||
                                                hero.animIndex == 89 &&
                                                        hero.actionArg1 == 0 ||
                                                hero.animIndex == 88 &&
                                                        hero.actionArg1 == 0 &&
                                                        hero.actionArg2 == 0) {
                                            // The held segment moves two at a time and must stay
                                            // at 3 or more before moving up. From 4 the climb goes
                                            // to 2; from 2 it is refused.
                                            if (rope.attributes[14] - 3 >= 0) {
                                                rope.attributes[14] -= 2;
                                                rope.positionChild(hero);
                                                hero.setFrame(88);
                                            } else {
                                                hero.updateBehavior();
                                            }
                                        }
                                    } else {
                                        rope.attributes[20] = 1;
                                    }
                                }
                            } else if (Hero.isPressed(2304)) {
                                hero.attributes[38] = 1;
                                if (h.attributes[8] == 0) {
                                    hero.releaseHold();
                                } else if (hero.isLastFrame() ||
                                        hero.animIndex == 89 &&
                                                hero.actionArg1 == 0 &&
                                                hero.actionArg2 == 0) {
                                    Sprite rope = hero.owner;
                                    if (rope.attributes[15] == 0 && rope.attributes[13] == 0) {
                                        if (hero.animIndex == 77 ||
                                                hero.animIndex == 178 ||
                                                hero.animIndex == 88 &&
                                                        hero.actionArg1 == 0 ||
                                                hero.animIndex == 89 &&
                                                        hero.actionArg1 == 0 &&
                                                        hero.actionArg2 == 0) {
                                            // Descending requires attributes[14] + 3 to be at most
                                            // attributes[3] - 2. With 12 segments, 6 moves to 8
                                            // and 8 cannot go lower, so the player lets go.
                                            if (rope.attributes[14] + 3 <=
                                                    rope.attributes[3] - 2) {
                                                rope.attributes[14] += 2;
                                                rope.positionChild(hero);
                                                hero.setFrame(89);
                                            } else {
                                                hero.releaseHold();
                                            }
                                        }
                                    } else {
                                        rope.attributes[20] = 1;
                                    }
                                }
                            } else if (Hero.isPressed(8256)) {
                                h.attributes[20] = 0;
                                // Pumping works only on ropes allowed past 10 degrees, and only
                                // while the angle is zero or negative and the speed is not
                                // negative. A rope within 5 degrees is first set to -1280;
                                // otherwise it moves 512 further. The push adds ((limit << 8) +
                                // angle) / limit to the speed. With a limit of 30 and angle -1280
                                // that is 6400 / 30 = 213, and (213 << 1) / 3 = 142 comes off the
                                // second speed.
                                if (h.attributes[9] > 10) {
                                    if (h.attributes[13] <= 0 &&
                                            h.attributes[15] >= 0) {
                                        if (h.attributes[13] <= 0 &&
                                                h.attributes[13] > -1280) {
                                            h.attributes[13] = -1280;
                                        } else {
                                            h.attributes[13] += 512;
                                        }
                                        h.attributes[15] += ((h.attributes[9] << 8) + h.attributes[13]) /
                                                h.attributes[9];
                                        h.attributes[23] -= (((h.attributes[9] << 8) + h.attributes[13]) /
                                                h.attributes[9] << 1) / 3;
                                    }
                                    hero.setFrame(((hero.flags & 1) == 0) ? 78 : 79);

                                }
                            } else if (Hero.isPressed(4112)) {
                                h.attributes[20] = 0;
                                // This mirrors the branch above for the other side: the push
                                // subtracts ((limit << 8) - angle) / limit.
                                if (h.attributes[9] > 10) {
                                    if (h.attributes[13] >= 0 &&
                                            h.attributes[15] <= 0) {
                                        if (h.attributes[13] >= 0 &&
                                                h.attributes[13] < 1280) {
                                            h.attributes[13] = 1280;
                                        } else {
                                            h.attributes[13] -= 512;
                                        }
                                        h.attributes[15] -= ((h.attributes[9] << 8) - h.attributes[13]) /
                                                h.attributes[9];
                                        h.attributes[23] += (((h.attributes[9] << 8) - h.attributes[13]) /
                                                h.attributes[9] << 1) / 3;
                                    }
                                    hero.setFrame(((hero.flags & 1) != 0) ? 78 : 79);

                                }
                            } else if (hero.animIndex != 77 &&
                                    hero.isLastFrame()) {
                                player.updateBehavior();
                            }
                        }
                    }
                    if (state == 2) {
                        positionChild(owner);
                        if (player == owner && (
                                player.attributes[38] == 0 ||
                                        (player.animIndex != 89 &&
                                                player.animIndex != 88 &&
                                                player.attributes[38] == 1))) {
                            player.updateBehavior();
                        }
                    }
                } else {
                    // While not held, the hold timer is reloaded from attributes[7] every update,
                    // so it starts full on the next grab.
                    attributes[16] = attributes[7];
                }
                // A new grab is tried in two cases. The rope is swinging (state 1) and the player
                // is idle, or it hangs (state 0) and the player finishes animation 115. It is
                // never tried while the player already holds this rope, is in state 19, or has no
                // health.
                if (((state == 1 && Hero.isIdleAnim(player.animIndex)) ||
                        (state == 0 && player.animIndex == 115 &&
                                player.isLastFrame())) &&
                        player.owner != this && player.state != 19 && player.health > 0) {
                    // find the rope segment the player can grab, or -1
                    int grabIndex;
                    // A grab needs the player at or below the pivot and within reach. Reach is
                    // 2304 (9 pixels) per segment horizontally, and that plus 16384 (64 pixels)
                    // vertically.
                    if (player.posY < posY) {
                        grabIndex = -1;
                    } else {
                        int reach = 2304 * attributes[3];
                        if (player.posX > posX + reach) {
                            grabIndex = -1;
                        } else if (player.posX < posX - reach) {
                            grabIndex = -1;
                        } else if (player.posY > posY + reach + 16384) {
                            grabIndex = -1;
                        } else {
                            // The hand box is the player's bounds narrowed to 6144 (24 pixels) on
                            // one side. The side is chosen by this rope's facing bit, not the
                            // player's.
                            int[] handBounds = player.getBounds();
                            if ((flags & 1) != 0) {
                                handBounds[0] = player.posX - 6144;
                                handBounds[2] = player.posX;
                            } else {
                                handBounds[0] = player.posX;
                                handBounds[2] = player.posX + 6144;
                            }
                            // The rope box is rebuilt in bounds from the held length and current
                            // angle. dx = length * sin(angle) >> 8 and dy = length * sin(90 -
                            // angle) >> 8, with 1536 (6 pixels) of margin beside the swung end.
                            int length = 2304 * attributes[14];
                            int angle = attributes[13] >> 8;
                            int dx = length * Game.sinDegrees(angle) >> 8;
                            int dy = length * Game.sinDegrees(90 - angle) >> 8;
                            if (dx > 0) {
                                bounds[0] = posX - 1536;
                                bounds[2] = posX + dx + 1536;
                            } else {
                                bounds[0] = posX + dx - 1536;
                                bounds[2] = posX + 6;
                            }
                            bounds[1] = posY;
                            bounds[3] = posY + dy + reach - length;
                            if (!overlaps(handBounds, bounds)) {
                                grabIndex = -1;
                            } else {
                                // The segment index is the drop below the pivot, less 6144 (24
                                // pixels), in 2304 units. It is clamped to 0..attributes[3]-2 and
                                // rounded down to even. A player 60 pixels below (15360) gets
                                // (15360 - 6144) / 2304 = 4. With fewer than two segments the
                                // clamp goes negative and no grab happens.
                                int segment = (player.posY - posY - 6144) / 2304;
                                if (segment < 0) {
                                    segment = 0;
                                }
                                if (segment > attributes[3] - 2) {
                                    segment = attributes[3] - 2;
                                }
                                grabIndex = segment < 0 ? -1 : segment & 0xfffe;
                            }
                        }
                    }
                    int i = grabIndex;
                    if (grabIndex >= 0) {
                        Game.clearKeys();
                        if (attributes[11] > 0) {
                            // This uses the same action-number mapping as kind 28.
                            int trn;
                            if (attributes[11] == 12368)
                                trn = 24;
                            else
                                trn = Game.floorLog2(attributes[11] & 0x3FF);
                            player.startAction(0, attributes[11], trn, false, 0, -1, false, false);
                        }
                        // Mode 0 ropes always attach the player at segment attributes[3] - 4,
                        // wherever the grab landed.
                        if (attributes[8] == 0 && i != attributes[3] - 5 + 1) {
                            i = attributes[3] - 5 + 1;
                        }
                        attributes[14] = i;

                        owner = player;
                        player.owner = this;
                        // Grabbing nudges the rope 1 degree (256) and adds 512 of speed toward the
                        // player's facing side. The kick is tripled when the rope was hanging
                        // (state 0), and tripled again in mode 2 when the rope is within 1 degree
                        // of vertical.
                        if ((player.flags & 1) != 0) {
                            attributes[13] -= 256;
                            attributes[15] -= 512;
                        } else {
                            attributes[13] += 256;
                            attributes[15] += 512;
                        }
                        if (state == 0) {
                            attributes[15] *= 3;
                        }
                        if (attributes[8] == 2 && (attributes[13] > 0 ? attributes[13] : -attributes[13]) <= 256) {
                            attributes[15] *= 3;
                        }
                        state = 2;
                        // The second speed receives two thirds of the new speed, in the opposite
                        // direction. For example, 1536 of speed takes 1024 off attributes[23].
                        attributes[23] -= (attributes[15] << 1) / 3;
                        positionChild(player);
                        // Player state 19 blocks grabbing any rope, through the condition at the
                        // top of the grab test.
                        player.state = 19;
                        player.updateBehavior();
                    }
                }
                if (state != 0) {
                    // Both angles are clamped to ±attributes[9] degrees shifted by 8, and their
                    // speed stops at the limit. A limit of 30 gives ±7680.
                    if (attributes[13] < (-(attributes[9] << 8))) {
                        attributes[13] = (-(attributes[9] << 8));
                        attributes[15] = 0;
                    }
                    if (attributes[13] > (attributes[9] << 8)) {
                        attributes[13] = (attributes[9] << 8);
                        attributes[15] = 0;
                    }
                    if (attributes[22] < (-(attributes[9] << 8))) {
                        attributes[22] = (-(attributes[9] << 8));
                        attributes[23] = 0;
                    }
                    if (attributes[22] > (attributes[9] << 8)) {
                        attributes[22] = (attributes[9] << 8);
                        attributes[23] = 0;
                    }
                    // The mask test is true only for values 0 to 127, so a small positive angle
                    // and speed snap to rest. Negative values have high bits set and are left
                    // alone. Both operands of & are always evaluated.
                    if (((attributes[13] & (0xFFFFFF80)) == 0) & ((attributes[15] & (0xFFFFFF80)) == 0)) {
                        attributes[15] = 0;
                        attributes[13] = 0;
                    }
                    if (((attributes[22] & (-128)) == 0) & ((attributes[23] & (-128)) == 0)) {
                        attributes[23] = 0;
                        attributes[22] = 0;
                    }
                    // attributes[20] damps the first pair by a tenth and the second by a fifth
                    // each update, so 1000 becomes 900 and 800.
                    if (attributes[20] == 1) {
                        attributes[15] = (attributes[15]) * 9 / 10;
                        attributes[13] = (attributes[13]) * 9 / 10;
                        attributes[23] = (attributes[23] << 3) / 10;
                        attributes[22] = (attributes[22] << 3) / 10;
                    }

                }
                break;
            }
            // Camera zone, set to state 0 on its first update. Entering takes Game.focusActor;
            // leaving releases it only if it is still this zone.
            case 35: {
                if (dir == -1)
                    state = 0;
                if (state == 0) {
                    if (isInsidePlayer()) {
                        state = 1;
                        if (Game.focusActor != null) {
                            Game.releaseSelection();
                        }
                        Game.focusActor = this;
                        int h;
                        // Bits of attributes[2] choose which camera values this zone sets. Bits 4
                        // and 8 add width attributes[0] and height attributes[1] less fixed
                        // offsets. At posX 400 pixels and width 320, hintsLeft is 320 + 400 - 176
                        // = 544.
                        if ((h = attributes[2]) != 0) {
                            if ((h & 1) != 0)
                                Game.boundX = posX >> 8;
                            if ((h & 4) != 0)
                                Game.hintsLeft = attributes[0] + (posX >> 8) - 176;
                            if ((h & 2) != 0)
                                Game.boundY = (posY >> 8);
                            if ((h & 8) != 0)
                                Game.hoverIndex = (posY >> 8) + attributes[1] - 181;
                        }
                        // With attributes[7] of 1, kind 46 markers are created at a bound lying
                        // exactly on the zone's edge, halfway down its height.
                        if (attributes[7] == 1) {
                            if ((h = attributes[2]) != 0) {
                                if ((h & 1) != 0) {
                                    if (bounds[0] == posX) {
                                        int[] param = new int[]{29, 0, 10};
                                        owner = new Sprite(46, 12, bounds[0] >> 8, (posY >> 8) + attributes[1] / 2, param);

                                        owner.flags |= 0xc0000000;
                                    }
                                }
                                if ((h & 4) != 0) {
                                    if (bounds[2] == posX + (attributes[0] << 8)) {
                                        int[] param = new int[]{29, 1, 10};
                                        companion = new Sprite(46, 12, bounds[2] >> 8, (posY >> 8) + attributes[1] / 2, param);

                                        companion.flags |= 0xc0000000;
                                    }
                                }
                            }
                        }
                    }
                } else if (state == 1) {
                    if (!isInsidePlayer()) {
                        if (Game.focusActor == this) {
                            Game.releaseSelection();
                        }
                        // applyMoveFlags runs before the state returns to 0.
                        applyMoveFlags();
                        state = 0;
                    }
                }
                break;
            }
            // Every overlapping actor is hit on every update until the last frame, so damage
            // repeats while contact lasts.
            case 36: {
                if (isLastFrame()) {
                    Game.removeItem(this);
                } else {
                    for (int i = 0; i < Game.actorCount; i++) {
                        Sprite p3 = Game.actorPool[i];
                        if (overlaps(getBounds(), p3.getBounds())) {
                            if (Game.isFinalStage()) {
                                if (p3 == player) {
                                    Hero.hitPlayer(1);
                                } else if (p3.kind == 102 && p3.state == 0) {
                                    p3.state = 1;
                                    if (p3.animIndex == 6)
                                        createCar(0, p3.posX, p3.posY);
                                    p3.setFrame(p3.attributes[0] + 1);
                                } else if (p3.kind == 101) {
                                    p3.takeDamage(0, 0, 1);
                                }

                            } else {
                                if (p3 == player)
                                    player.takeDamage(20, (player.flags & 1) == 0 ? 1 : 0, 5);
                                else if (p3.kind == 19211 ||
                                        p3.kind == 19212) {
                                    p3.takeDamage(20, flags & 1, 5);
                                } else if (p3.kind == 102 && p3.state == 0) {
                                    p3.setAnimationState();
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 40:
                if (isLastFrame()) {
                    Game.removeItem(this);
                }
                break;
            case 42: {
                if (owner == null && attributes[3] != -1) {
                    owner = Game.findItemById(attributes[3]);
                }
                switch (state) {
                    case 0:
                        commitState();
                        break;
                    case 1:
                        if (owner != null &&
                                overlaps(player.bounds, owner.bounds)) {
                            state = 0;
                            step = 2;
                            animIndex = 22;
                        }
                        break;
                    case 2:
                        if (overlaps(player.bounds, bounds)) {
                            player.takeDamage(999, flags & 1, 1);
                        }
                        // Actors of kind 19211 and 19212 are tested with the top of their bounds
                        // raised by 2560 (10 pixels), written into p3.bounds.
                        for (int i = 0; i < Game.actorCount; i++) {
                            Sprite p3 = Game.actorPool[i];
                            if ((p3.kind == 19211) ||
                                    p3.kind == 19212) {
                                p3.bounds[1] -= 2560;
                                if (overlaps(p3.bounds, bounds)) {
                                    if (p3.kind == 19211)
                                        p3.takeDamage(999, flags & 1, 1);
                                    else if (p3.kind == 19212)
                                        p3.takeDamage(999, flags & 1, 1);
                                }
                            }
                        }
                        // When tryClimb fails the sprite lands: it is snapped, and set to state 0,
                        // step 3 and frame 23.
                        if (!tryClimb()) {
                            snapY();
                            state = 0;
                            step = 3;
                            animIndex = 23;
                        }
                        break;
                    case 3:
                        setFrame(24);
                        if (isLastFrame()) {
                            Game.removeItem(this);
                        }
                        break;
                }
                break;
            }
            case 44: {
                getBounds();
                switch (state) {
                    case 0:
                        setFrame(0);
                        if (isInsidePlayer() &&
                                Hero.isIdleAnim(player.animIndex)) {
                            state = 1;
                            if (isAheadOf(player)) {
                                flags ^= 1;
                            }
                            player.owner = this;
                            player.state = 26;
                        }
                        break;
                    case 1:
                        setFrame(0);
                        if (isLastFrame()) {
                            state = 2;
                        }
                        break;
                    case 2:
                        setFrame(0);
                        // On action value 5 the still-linked player is turned, snapped to the tile
                        // and reset. The link is dropped on the last frame.
                        if (actionArg1 == 5) {
                            if (player.owner == this) {
                                player.flags ^= 1;
                                player.snapYToTile();
                                player.resetToIdle();
                            }
                        }
                        if (isLastFrame()) {
                            if (player.owner == this) {
                                player.owner = null;
                            }
                            state = 0;
                        }
                        break;
                }
                break;
            }
            case 45: {
                switch (state) {
                    case 0:
                        setFrame(attributes[0]);
                        if (player.state == 10) {
                            // The probe is one 16-pixel cell three rows above the player, with x
                            // rounded to the nearest cell. It is one cell to the right when the
                            // facing bit is clear, two cells to the left otherwise. At posX 40960
                            // (160 pixels) the cell is 10, so the probe is 11 or 8.
                            int[] targetBounds = getBounds();
                            int[] playerBounds = new int[]{
                                    (((player.posX + 2048) / 4096) + (((player.flags & 0x1) == 0) ? 1 : -2)) << 12,
                                    ((player.posY / 4096) - 3) << 12,
                                    0,
                                    0
                            };
                            playerBounds[2] = playerBounds[0] + 4096;
                            playerBounds[3] = playerBounds[1] + 4096;
                            if (overlaps(targetBounds, playerBounds)) {
                                state = 1;
                                int cellX = ((player.posX + 2048) / 4096 + ((player.flags & 1) == 0 ? 1 : -2));
                                int cellY = player.posY / 4096 - 3;
                                // The cell's value is kept in attributes[3]. The tiles are marked
                                // 1 while open and get this value back when the cycle ends.
                                attributes[3] = Game.cellValue(cellX, cellY);
                            }
                        }
                        break;

                    case 1:
                        // States 1 to 3 use frames attributes[0] + 1, + 2 and + 3.
                        setFrame(26 + (attributes[0] - 25));
                        if (isLastFrame()) {
                            state = 2;
                            markTiles(1, bounds);
                        }
                        break;
                    case 2:
                        setFrame(27 + (attributes[0] - 25));
                        if (isLastFrame()) {
                            state = 3;
                        }
                        break;
                    case 3:
                        setFrame(28 + (attributes[0] - 25));
                        if (isLastFrame()) {
                            state = 0;
                            markTiles(attributes[3], bounds);
                        }
                        break;
                }
                break;
            }
            case 46:
                switch (state) {
                    case 0:
                        setFrame(29);
                        if (isLastFrame()) {
                            state = 1;
                        }
                        break;
                    case 1:

                        setFrame(30);
                        break;
                    case 2:
                        setFrame(31);
                        if (isLastFrame()) {
                            Game.removeItem(this);
                        }
                        break;
                }
                break;
            // Moving platform. attributes[3] picks the motion: 0 back and forth in x, 1 in y, 2
            // circling the sprite whose id is in attributes[6]. attributes[10] and attributes[11]
            // hold the actual move made this update.
            case 48: {
                if (dir == -1) {
                    setFrame(attributes[0]);

                    // Circular setup runs once. Speed attributes[4] and the owner id attributes[6]
                    // are stored shifted left by 8 and are shifted down here. attributes[5] is the
                    // starting angle, and the owner must exist by then. The offset is 69 *
                    // sinDegrees on each axis.
                    if (attributes[3] == 2) {
                        attributes[13] = 1;
                        attributes[4] = attributes[4] >> 8;
                        attributes[6] = attributes[6] >> 8;
                        attributes[14] = attributes[5];
                        owner = Game.findItemById(attributes[6]);
                        setPosition(owner.posX +
                                        69 *
                                                Game.sinDegrees(90 -
                                                        attributes[5]),
                                owner.posY +
                                        69 *
                                                Game.sinDegrees(attributes[5]));
                    }
                }
                if (isLastFrame()) {
                    // On the last frame the animation loops by its place in a group of four.
                    switch (animIndex % 4) {
                        case 0:
                        case 3:
                            setFrame(attributes[0]);
                            break;
                        case 1:
                            setFrame(attributes[0] + 2);
                            break;
                        case 2:
                            setFrame(attributes[0] + 3);
                            break;
                    }
                }
                switch (state) {
                    case 0:
                        // State 0 pauses for attributes[5] updates between legs; circular
                        // platforms never pause. The carried deltas are zero while paused.
                        attributes[9]++;
                        if (attributes[9] > attributes[5] ||
                                attributes[3] == 2) {
                            state = 1;
                            attributes[9] = 0;
                        }
                        attributes[10] = attributes[11] = 0;
                        break;
                    case 1:
                        if (attributes[3] == 0) {
                            attributes[11] = 0;
                            int dx = posX;
                            // i is the distance still to go, |pos - start| - |range|. The leg ends
                            // when that is within one step. The platform then snaps to start +
                            // range, that point becomes the new start, and the range flips sign.
                            // With start 0, range 25600 and speed 512, pos is 25088 after 49 steps
                            // and i is -512. The platform lands on 25600 and heads back with range
                            // -25600.
                            int i = (posX - attributes[7] > 0 ?
                                            posX - attributes[7] :
                                            -(posX - attributes[7])) -
                                    (attributes[6] > 0 ?
                                            attributes[6] :
                                            -attributes[6]);
                            if ((i > 0 ? i :
                                    -i) <= attributes[4]) {
                                state = 0;
                                posX = attributes[7] + attributes[6];
                                attributes[7] = posX;
                                attributes[6] = -attributes[6];
                            } else {
                                posX += (attributes[6] > 0 ?
                                        attributes[4] :
                                        -attributes[4]);
                            }
                            // The x distance actually moved this update, for riders.
                            attributes[10] = posX - dx;
                        } else if (attributes[3] == 1) {
                            attributes[10] = 0;
                            int dy = posY;
                            // This is the same leg logic as for x, with attributes[8] as the
                            // start.
                            int i = (posY - attributes[8] > 0 ?
                                            posY - attributes[8] :
                                            -(posY - attributes[8])) -
                                    (attributes[6] > 0 ?
                                            attributes[6] :
                                            -attributes[6]);
                            if ((i > 0 ? i :
                                    -i) <= attributes[4]) {
                                state = 0;
                                posY = attributes[8] + attributes[6];
                                attributes[8] = posY;
                                attributes[6] = -attributes[6];
                            } else {
                                posY += (attributes[6] > 0 ?
                                        attributes[4] :
                                        -attributes[4]);
                            }
                            attributes[11] = posY - dy;
                        } else if (attributes[3] == 2) {
                            if (owner != null) {
                                attributes[14] += attributes[4];
                                // The angle wraps past 360, and attributes[15] counts full turns.
                                while (attributes[14] > 360) {
                                    attributes[14] -= 360;
                                    attributes[15]++;
                                }
                                // This applies only when the start angle is 0. The companion
                                // appears when the angle lands on exactly 90 on every third turn,
                                // and is removed at 90 on the next turn.
                                if (attributes[5] == 0 &&
                                        attributes[14] == 90) {
                                    if (attributes[15] % 3 == 0) {
                                        if (companion == null) {
                                            companion = spawnChild(1, 0,
                                                    2048);
                                            if (companion != null) {
                                                companion.owner = this;
                                            }
                                        }
                                    } else if (attributes[15] % 3 == 1) {
                                        if (companion != null) {
                                            Game.removeItem(
                                                    companion);
                                            companion = null;
                                        }
                                    }
                                }
                                int cX = owner.posX +
                                        69 *
                                                Game.sinDegrees(90 -
                                                        attributes[14]);

                                int cY = owner.posY +
                                        69 *
                                                Game.sinDegrees(attributes[14]);

                                attributes[10] = cX - posX;
                                attributes[11] = cY - posY;
                                if (companion != null) {
                                    // A companion with bit 0x40000 set is dropped from the link;
                                    // such sprites skip update entirely.
                                    if ((companion.flags & 0x40000) != 0) {
                                        companion = null;
                                    } else {
                                        companion.setPosition(cX, cY + 2048);
                                        // Companion bit 0x800000 follows this platform's surface
                                        // contact. -8388609 is ~0x800000.
                                        if (isTouchingSurface()) {
                                            companion.flags |= 0x800000;
                                        } else {
                                            companion.flags &= -8388609;
                                        }
                                    }
                                }
                                setPosition(cX, cY);
                            }
                        }
                        break;
                }
                break;
            }
            case 50:
                if (dir == -1)
                    setFrame(attributes[0]);
                // The first overlap moves an even frame to its odd partner and saves. An odd frame
                // never matches again, so the save happens once.
                if (animIndex % 2 == 0 &&
                        overlaps(getBounds(), player.bounds)) {
                    setFrame(animIndex + 1);
                    Game.saveSnapshot();
                }
                break;
            // Once touched, attributes[7] latches the sequence even after the player leaves.
            // attributes[6] counts pages up to attributes[4], and -1 means finished.
            case 53:
                if ((overlaps(player.bounds, bounds)) ||
                        attributes[7] == 1) {
                    if (attributes[6] >= 0) {
                        // Input and clip flags are held while the sequence runs and released when
                        // it ends.
                        Hero.inputMask = 294911;
                        Game.clipFlags |= 0xf0;
                        attributes[7] = 1;
                        // hudSprite attributes are created on first use, sized like this sprite's.
                        if (Game.hudSprite.attributes == null) {
                            Game.hudSprite.attributes =
                                    new int[attributes.length];
                        }
                        // The first press only sets Game.blink; each later press advances a page.
                        if (Game.isFireHeld(16416)) {
                            if (Game.blink == 0) {
                                Game.blink = 1;
                            } else {
                                attributes[6]++;
                                // Successive base-5 digits of attributes[5] pick the page frame.
                                // From 38 the frames are 2 (7 left), 1 (1 left), then 0.
                                attributes[5] /= 5;
                                animIndex = attributes[5] % 5;
                                if (attributes[6] > attributes[4]) {
                                    attributes[6] = -1;
                                    Hero.inputMask = 0;
                                    Game.clipFlags &= ~0xf0;
                                    Game.hudSprite.animIndex = 0;
                                    Game.removeItem(this);
                                }
                                Game.pathMax = 0;
                                Game.pathStep = 0;
                                Game.cursorX2 = 0;
                                Game.cursorY = 0;
                                Game.blink = -1;
                            }
                            Game.clearKeys();
                        }
                        Game.hudSprite.attributes[6] =
                                attributes[6];
                        Game.hudSprite.animIndex = animIndex;
                    }
                }
                break;
            // Sliding hazard within attributes[5] ± attributes[3] pixels at attributes[2] pixels
            // per update. Frames 0 and 6 wait for the player to touch the owner; frames 1 and 7
            // move.
            case 54: {
                setFrame(attributes[0]);
                // Frame 2 turns into 3 after its last frame.
                if (attributes[0] == 2)
                    if (isLastFrame()) {
                        attributes[0] = 3;
                    }
                if (owner == null && attributes[4] != -1)
                    owner = Game.findItemById(attributes[4]);
                if (state == 0) {
                    if (owner != null) {
                        if (animIndex == 0 || animIndex == 6) {
                            if (overlaps(owner.bounds, player.bounds)) {
                                if (animIndex == 0)
                                    attributes[0] = 1;
                                else
                                    attributes[0] = 7;
                            }
                            if (overlaps(getBounds(), player.bounds)) {
                                player.takeDamage(999, (player.posX < posX ? 0 : 1), 1);
                            }
                        } else {
                            // Outside the clip area the hazard jumps to 9216 (36 pixels) beyond
                            // the view edge on its own side.
                            if (!overlaps(bounds, Game.clipBounds)) {
                                if (posX > Game.viewBounds[2])
                                    posX = Game.viewBounds[2] + 9216;
                                else
                                    posX = Game.viewBounds[0] - 9216;
                            }
                            int speed = attributes[2];
                            int range = attributes[3];
                            if (state == 0 && attributes[1] == 0 ||
                                    state == 1 && attributes[1] == 1) {
                                posX -= speed << 8;
                                if (posX <= attributes[5] -
                                        (range << 8)) {
                                    posX = attributes[5] -
                                            (range << 8);
                                    if (animIndex == 1)
                                        attributes[0] = 0;
                                    else if (animIndex == 7)
                                        attributes[0] = 6;

                                    if (state == 1)
                                        health = 0;
                                }
                            } else if (state == 0 &&
                                    attributes[1] == 1 ||
                                    state == 1 && attributes[1] == 0) {
                                posX += speed << 8;
                                if (posX >= attributes[5] +
                                        (range << 8)) {
                                    posX = attributes[5] +
                                            (range << 8);
                                    if (animIndex == 1)
                                        attributes[0] = 0;
                                    else if (animIndex == 7)
                                        attributes[0] = 6;
                                    if (state == 1)
                                        health = 0;
                                }
                            }

                            if (overlaps(getBounds(), player.bounds)) {
                                player.takeDamage(999, (player.posX < posX ? 0 : 1), 1);
                            }
                            for (int k = 0; k < Game.actorCount; k++) {
                                Sprite p3 = Game.actorPool[k];
                                if (p3.kind == 19211 || p3.kind == 19212) {
                                    if (overlaps(p3.bounds, bounds)) {
                                        if (p3.kind == 19211) {
                                            p3.takeDamage(999, flags & 1, 1);
                                        } else if (p3.kind == 19212) {
                                            p3.takeDamage(999, flags & 1, 1);
                                        }
                                    }
                                }
                            }
                            // Kind 9 sprites on animation 27 frame 26 that it touches are removed,
                            // with an effect in their place.
                            for (int k = 0; k < Game.actorCount; k++) {
                                Sprite p3 = Game.actorPool[k];
                                if (p3.collider != null &&
                                        p3.collider ==
                                                Game.animations[27] &&
                                        p3.kind == 9 &&
                                        p3.animIndex == 26) {
                                    if (overlaps(getBounds(),
                                            p3.getBounds())) {
                                        spawnEffect(27, 34, p3.posX >> 8, p3.posY >> 8, p3.delay, p3.flags);
                                        Game.removeItem(p3);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (isLastFrame()) {
                        health = 0;
                        Game.removeItem(this);
                    }
                }
                break;
            }
            // Thrown object. attributes[1..4] are start and target, and attributes[5] is progress
            // in steps of 10 up to 200, i.e. 20 updates of flight.
            case 55:
                switch (state) {
                    case 0:
                        attributes[5] += 10;
                        posX = attributes[1] +
                            (attributes[3] - attributes[1]) *
                                attributes[5] / 200;
                        posY = attributes[2] +
                            (attributes[4] - attributes[2]) *
                                attributes[5] / 200;
                        if (owner != null) {
                            // owner.animFrames[20] and [21] are added, doubled, every update, so
                            // the path shifts with them.
                            posX += owner.animFrames[20] << 1;
                            posY += owner.animFrames[21] << 1;
                        }
                        // parabolic arc over the flight
                        posY -= 10000 - (100 - attributes[5]) * (100 - attributes[5]);
                        if (attributes[5] >= 200) {
                            state = 1;
                            attributes[5] = 0;
                            delay = 10;
                            // Landing on the player creates createCar(0) and removes the object at
                            // once.
                            if (overlaps(bounds, player.bounds)) {
                                createCar(0, posX, posY);
                                Game.removeItem(this);
                            } else {
                                if (attributes[1] < attributes[3]) {
                                    if (attributes[2] < attributes[4]) {
                                        setFrame(6);
                                    } else {
                                        setFrame(4);
                                    }
                                } else {
                                    if (attributes[2] < attributes[4]) {
                                        setFrame(8);
                                    } else {
                                        setFrame(10);
                                    }
                                }
                            }
                        }
                        break;
                    // After landing away from the player, five more updates pass before
                    // createCar(1).
                    case 1:
                        attributes[5] += 10;
                        if (attributes[5] >= 50) {
                            attributes[5] = 0;
                            createCar(1, posX, posY);
                            Game.removeItem(this);
                        }
                        break;
                }
                break;

            case 56:
                if (dir == -1)
                    setFrame(attributes[0]);
                if (attributes[3] >= 0) {
                    if (player.attributes[39] == 0) {
                        if (isInsidePlayer()) {
                            player.attributes[39] = 1;
                            player.attributes[40] = attributes[3];
                            player.attributes[41] = attributes[4];
                        }
                    }
                }
                break;
            case 57:
                switch (state) {
                    case 0:
                        setFrame(0);
                        break;
                    case 1:
                        setFrame(1);
                        adjustSpeed(1);
                        updatePosition();
                        // The sprite bobs 1 pixel (256), two updates each way.
                        posY += Game.frameCounter % 4 < 2 ? 256 : -256;
                        getBounds();
                        for (int i = 0; i < Game.actorCount; i++) {
                            Sprite p3 = Game.actorPool[i];
                            if (overlaps(p3.getBounds(), bounds)) {
                                // Contact with a kind 19211 actor damages this sprite, not the
                                // other one.
                                if (p3.kind == 19211) {
                                    takeDamage(999, flags & 1, 15);
                                } else if (p3.kind == 102) {
                                    p3.setAnimationState();
                                }
                            }
                        }
                        if (owner != null) {
                            owner.setPosition(posX, posY);
                        }
                        break;
                }
                break;
            case 58:
                if (dir == -1) {
                    owner = Game.findItemById(attributes[3]);
                }
                if (owner != null &&
                        containsPoint(owner.posX, owner.posY, getBounds())) {
                    // A non-negative attributes[2] caps the owner's animFrames[10]. animFrames[9]
                    // is lowered to the cap, and animFrames[13] is read from arcTable. arcTable is
                    // two rows of seven, so animFrames[0] must be 0 or 1 and the cap 0 to 6. A
                    // negative attributes[2] puts the owner in state 0.
                    if (attributes[2] >= 0) {
                        owner.animFrames[10] = attributes[2];

                        if (owner.animFrames[9] > owner.animFrames[10]) {

                            owner.animFrames[9] =
                                    owner.animFrames[10];
                            owner.animFrames[13] =
                                    arcTable[owner.animFrames[0]][owner.animFrames[10]];

                        }
                        owner.state = 1;
                    } else {
                        owner.state = 0;
                    }
                    Game.removeItem(this);
                }
                break;
            case 59:
                owner = Game.findItemById(attributes[3]);
                if (owner != null) {
                    if (isInsidePlayer()) {
                        // attributes[2] of 0 attaches the player to the owner. The player is moved
                        // onto it when attributes[4] is 1; otherwise animation 203 plays. A value
                        // of 1 detaches both sides.
                        if (attributes[2] == 0) {
                            if (attributes[4] == 1) {
                                player.grab(owner);
                                player.setPosition(owner.posX, owner.posY);
                            } else {
                                player.grab(owner);
                                player.startAnim(203, 29);
                            }
                        } else if (attributes[2] == 1) {
                            player.attributes[42] = 0;
                            owner.state = 0;
                            owner.owner = null;
                            player.owner = null;
                            player.attributes[34] = 0;
                            player.startAnim(204, 1);
                        }
                        Game.removeItem(this);
                    }
                }
                break;
            // Falling hazard: attributes[7] counts down to the fall. After a landing or a hit,
            // state 1 sends it back on the next update to attributes[5], attributes[6], with the
            // timer reloaded from attributes[3].
            case 62:
                --attributes[7];
                if (state == 0) {
                    if (attributes[7] < 0) {
                        if (!tryClimb()) {
                            // Type 10 spawns an effect 20 pixels below on landing and deals 25;
                            // other types deal 10.
                            if (attributes[0] == 10)
                                spawnEffect(12, 12,
                                        (posX >> 8), ((posY >> 8) + 20),
                                        30, 0);
                            state = 1;
                        }
                        if (overlaps(player.bounds, bounds)) {
                            state = 1;
                            if (attributes[0] == 10)
                                player.takeDamage(25,
                                        (player.flags & 1) == 0 ? 1 : 0, 99);
                            else
                                player.takeDamage(10,
                                        (player.flags & 1) == 0 ? 1 : 0, 17);
                        }
                    }
                } else {
                    attributes[7] = attributes[3];
                    posX = attributes[5];
                    posY = attributes[6];
                    state = 0;
                }
                break;
            // Debris. attributes[1],[2] are speed, [3],[4] acceleration, [6] speed scale over 256,
            // [7],[8] previous position, and [10] bounce count.
            case 66:
                attributes[7] = posX;
                attributes[8] = posY;
                attributes[1] += attributes[3];
                attributes[1] =
                        attributes[1] * attributes[6] / 256;
                attributes[2] += attributes[4];
                attributes[2] =
                        attributes[2] * attributes[6] / 256;

                posX += attributes[1];
                posY += attributes[2];


                if (!isSolidType(
                        Game.cellValue(
                                attributes[7] / 4096,
                                attributes[8] / 4096))) {
                    // Side hits reverse x speed at 40 percent. Floor hits reverse y at 10 percent
                    // and cut x to 40 percent, so an x speed of 1000 becomes 400. As with kind 30,
                    // each axis is tested only from a non-solid cell.
                    if (isSolidType(
                            Game.cellValue(
                                    posX / 4096,
                                    attributes[8] / 4096))) {
                        posX = attributes[7];
                        attributes[1] =
                                (-attributes[1] * 40) / 100;
                        attributes[10]++;
                    }
                }
                if (!isSolidType(
                        Game.cellValue(
                                attributes[7] / 4096,
                                attributes[8] / 4096))) {

                    if (isSolidType(
                            Game.cellValue(
                                    attributes[7] / 4096,
                                    posY / 4096))) {
                        posY = attributes[8];
                        attributes[2] =
                                (-attributes[2] * 10) / 100;
                        attributes[1] =
                                (attributes[1] * 40) / 100;
                        attributes[10]++;
                    }

                }
                // The fourth bounce ends it with createCar(0).
                if (attributes[10] >= 4) {
                    createCar(0, posX, posY);
                    Game.removeItem(this);
                }

                break;
            // States 3 and 4 wait on the animation. State 4 returns to 0; state 3 adds one to
            // player.attributes[45] and removes the sprite. States other than 0 and 2 do nothing
            // more.
            case 101: {
                if (state != 0 && state != 2) {
                    if (state == 4) {
                        if (isLastFrame()) {
                            state = 0;
                            setFrame(animFrames[8]);
                        }
                        break;
                    }
                    if (state == 3 && isLastFrame()) {
                        player.attributes[45]++;
                        Game.removeItem(this);
                    }
                    break;
                }
                // The first update measures the frame. Width goes into animFrames[3] and [5],
                // height into [6], and four fifths of the height into [4]. The << 2 applies to the
                // difference, so a height of 8192 gives 32768 / 5 = 6553.
                if (dir == -1) {
                    collider.computeFrameBounds(bounds, 4, 0, 0, 0, flags, 0,
                            0);
                    animFrames[3] = bounds[2] - bounds[0];
                    animFrames[4] = bounds[3] - bounds[1] << 2;
                    animFrames[4] /= 5;
                    animFrames[5] = animFrames[3];
                    animFrames[6] = bounds[3] - bounds[1];
                }
                if (attributes[3] < 0)
                    attributes[3]++;
                Hero p4 = player;
                // Speed follows the player's animFrames[13] with up to ±3 pixels of noise. It is
                // then set 512 above or below that, depending on relative position and direction.
                if ((p4.animFrames[8] & 0x11) == 0) {
                    setSpeed(p4.animFrames[13]
                            + (Game.randomInRange(-3, 3) << 8));
                    if (animFrames[14] == 0) {
                        if (posY >= p4.posY + 9216) {
                            if (posY > p4.posY - 9216) {
                                if (animFrames[8] ==
                                        12) {
                                    setSpeed(
                                            p4.animFrames[13] -
                                                    512);

                                } else {
                                    setSpeed(
                                            p4.animFrames[13]
                                                    + 512);

                                }
                            }
                        } else if (animFrames[8] ==
                                12) {
                            setSpeed(
                                    p4.animFrames[13]
                                            + 512);

                        } else if (animFrames[8] ==
                                4) {
                            setSpeed(p4.animFrames[13]
                                    - 512);

                        }
                    } else if (animFrames[15] == 0) {
                        if (posX < p4.posX + 16640) {
                            if (animFrames[8] != 0) {
                                setSpeed(p4.animFrames[13] -
                                        512);

                            } else {
                                setSpeed(p4.animFrames[13] + 512);

                            }
                        } else if (posX > p4.posX - 16640) {
                            if (animFrames[8] ==
                                    0) {
                                setSpeed(p4.animFrames[13] -
                                        512);

                            } else {
                                setSpeed(p4.animFrames[13] + 512);

                            }
                        }
                    }
                }

                updateBehavior();
                if (state == 2) {
                    if (isLastFrame()) {
                        state = 0;
                        setFrame(animFrames[8]);
                    }
                }
                // The post-increment compares the old value, so a throw first becomes possible on
                // the 52nd update after the last throw. It also requires being within 36864 (144
                // pixels) of the player.
                if (attributes[1]++ > 50) {

                    int i = Game.fastSqrt(posX - p4.posX, posY - p4.posY);


                    if (i < 36864) {
                        int e = 0;
                        int fff = 0;
                        // The target lies 290 to 363 pixels from the player, toward a side chosen
                        // by which quarter of 0..15 animFrames[8] falls in. The other axis gets up
                        // to 14 pixels of spread.
                        if (p4.animFrames[8] < 4) {
                            e = Game.randomInRange(290, 363);

                            fff = Game.randomInRange(-14, 14);
                        } else if (p4.animFrames[8] < 8) {
                            e = Game.randomInRange(-14, 14);
                            fff = Game.randomInRange(-290, -363);
                        } else if (p4.animFrames[8] < 12) {
                            e = Game.randomInRange(-290, -363);
                            fff = Game.randomInRange(-14, 14);
                        } else if (p4.animFrames[8] < 16) {
                            e = Game.randomInRange(-14, 14);
                            fff = Game.randomInRange(290, 363);
                        }

                        attributes[1] = 0;
                        state = 2;
                        int startX = posX;
                        int startY = posY;
                        int targetX = p4.posX + (e << 8);
                        int targetY = p4.posY + (fff << 8);
                        int flaG = startX <= targetX ? 0 : 1;
                        // The thrown sprite gets facing, start and target in position units, and
                        // progress 0. It is updated at once, so it moves on the update it is
                        // created.
                        int[] epr = new int[]{flaG, startX, startY, targetX, targetY, 0};
                        Sprite thrown = new Sprite(55, 45, startX >> 8, startY >> 8,
                                epr);
                        thrown.owner = this;
                        thrown.state = 0;
                        thrown.update();
                    }
                }
                break;
            }
            // Zone of attributes[3] by attributes[4] pixels from the sprite's position. It sets
            // direction values on the player and on kind 101 sprites inside it.
            case 103:
                if (inRange(player.posX, player.posY,
                        posX, posX + (attributes[3] << 8),
                        posY, posY + (attributes[4] << 8))) {
                    player.animFrames[16] = attributes[1];
                    player.animFrames[17] = attributes[2];
                    // The next of 16 directions, wrapping: 15 gives 0.
                    player.animFrames[11] = (attributes[2] + 1) & 0xF;
                    // currentEntity is removed only if its cooldown equals attributes[5].
                    if (currentEntity != null) {
                        if (currentEntity.cooldown == attributes[5]) {
                            Game.removeItem(currentEntity);
                            currentEntity = null;
                        }
                    }
                    switch (attributes[0]) {
                        case 0:
                        case 4:
                            player.animFrames[12] = 1;
                            if (currentEntity != null) {
                                if (currentEntity.cooldown == attributes[5]) {
                                    Game.removeItem(currentEntity);
                                    currentEntity = null;
                                }
                            }
                            break;
                        default:
                            player.animFrames[12] = 0;
                            break;
                    }
                }
                for (int i = 0; i < Game.actorCount; i++) {
                    Sprite p3 = Game.actorPool[i];
                    if (p3.kind == 101) {
                        if (inRange(p3.posX, p3.posY,
                                posX, posX + (attributes[3] << 8),
                                posY, posY + (attributes[4] << 8))) {
                            p3.animFrames[16] = attributes[1];
                            p3.animFrames[17] = attributes[2];
                            p3.animFrames[11] = (attributes[2] + 1) & 0xF;
                            if (p3.kind == 101) {
                                p3.setDirection(p3.animFrames[11]);
                            }
                            p3.animFrames[12] = 1;
                        }
                    }
                }
                break;
            // Only one kind 111 sprite is current at a time, and a newer one removes the previous.
            case 111:
                if (dir == -1)
                    setFrame(attributes[0]);
                if (isDone()) {
                    if (dir != -1) {
                        if (currentEntity != null && currentEntity != this) {
                            Game.removeItem(currentEntity);
                        }
                        currentEntity = this;
                        // The sprite is placed 24576 (96 pixels) from the player according to
                        // animFrames[11]. Types 2 and 3 pair with directions 0 and 8 and go beside
                        // the player; types 0 and 1 pair with 4 and 12 and go above or below. Any
                        // other pairing sets bit 0x800000 and leaves the position. -8388609 is
                        // ~0x800000.
                        if (!(attributes[0] == 2 || attributes[0] == 3) ||
                                (player.animFrames[11] != 0 &&
                                        player.animFrames[11] != 8)) {
                            if (!(attributes[0] == 0 || attributes[0] == 1) ||
                                    (player.animFrames[11] != 4 &&
                                            player.animFrames[11] != 12)) {
                                flags |= 0x800000;
                            } else {
                                flags &= -8388609;
                                posX = player.posX;
                                posY =
                                        player.animFrames[11] == 12 ?
                                                player.posY + 24576 :
                                                player.posY - 24576;

                            }
                        } else {
                            flags &= -8388609;
                            posY = player.posY;
                            posX =
                                    player.animFrames[11] == 0 ?
                                            player.posX + 24576 :
                                            player.posX - 24576;

                        }
                    }
                } else {

                    if (player.animFrames[11] != 0 &&
                            player.animFrames[11] != 8) {
                        posY =
                                player.animFrames[11] == 12 ?
                                        player.posY + 24576 :
                                        player.posY - 24576;
                    } else {
                        posX =
                                player.animFrames[11] == 0 ? player.posX + 24576 :
                                        player.posX - 24576;
                    }

                    // The sprite removes itself once any actor whose cooldown equals attributes[2]
                    // has bit 4 of attributes2 set.
                    for (int i = 0; i < Game.actorCount; i++) {
                        if (Game.actorPool[i].cooldown == attributes[2]) {
                            if ((Game.actorPool[i].attributes2 & 4) != 0) {
                                Game.removeItem(this);
                                break;
                            }
                        }
                    }
                }
                break;
            case 113:
                if (overlaps(getBounds(), player.getBounds())) {
                    // This applies the same cap as kind 58 to the player.
                    player.animFrames[10] = attributes[2];
                    if (player.animFrames[9] > player.animFrames[10]) {
                        player.animFrames[9] = player.animFrames[10];
                        player.animFrames[13] = arcTable[player.animFrames[0]][player.animFrames[10]];

                    }
                    Game.removeItem(this);
                }
                break;
            case 118:
                if (overlaps(getBounds(), player.getBounds())) {
                    player.setState(4);
                    Game.removeItem(this);
                }
                break;
            case 119:
                if (overlaps(getBounds(), player.getBounds())) {
                    countdown = attributes[2];
                    player.setState(5);
                }
                break;
            case 133:
                updateBehavior();
                break;
            case 136:
                setFrame(attributes[0]);
                if (owner == null) {
                    owner = Game.findItemById(attributes[2]);
                }
                break;
            case 137:
                // interpolate across the area along the configured axis
                if (containsPoint(player.posX, player.posY, getBounds())) {
                    // Modes 0 and 1 interpolate from attributes[3] to attributes[4] over the
                    // height, 0 from the bottom edge and 1 from the top. Modes 2 and 3 use the
                    // width, 2 from the left and 3 from the right. Halfway between 0 and 100 gives
                    // 50. The area must have non-zero height or width.
                    if (attributes[2] == 0) {
                        Hero.prevKeys = attributes[3] +
                                ((attributes[4] - attributes[3]) *
                                        (bounds[3] - player.posY) /
                                        (bounds[3] - bounds[1]));

                    } else if (attributes[2] == 1) {
                        Hero.prevKeys = attributes[3] +
                                ((attributes[4] - attributes[3]) *
                                        (player.posY - bounds[1]) /
                                        (bounds[3] - bounds[1]));

                    } else if (attributes[2] == 2) {
                        Hero.prevKeys = attributes[3] +
                                ((attributes[4] - attributes[3]) *
                                        (player.posX - bounds[0]) /
                                        (bounds[2] - bounds[0]));

                    } else if (attributes[2] == 3) {
                        Hero.prevKeys = attributes[3] + ((attributes[4] - attributes[3]) * (bounds[2] - player.posX) / (bounds[2] - bounds[0]));
                    }
                }
                break;
            // Frame-driven cycle. Frames 0/4/8 wait, 1/5 are active, 2/6 and 3/7 recover, 9 fires
            // and 12 ends. attributes[7] is the wait counter.
            case 17168:
                switch (animIndex) {
                    case 0:
                    case 4:
                    case 8:
                        --attributes[7];
                        if (attributes[7] <= 0) {
                            if (isLastFrame()) {
                                // attributes[2] of 0 advances on the timer alone. A value of 1
                                // also needs the player inside the box at offset attributes[3],
                                // attributes[4] pixels with size attributes[5], attributes[6].
                                if (attributes[2] == 0) {
                                    setFrame(animIndex + 1);
                                } else if (attributes[2] == 1) {
                                    int[] b_ = new int[]{
                                            posX + (attributes[3] << 8),
                                            posY + (attributes[4] << 8),
                                            posX + ((attributes[3] + attributes[5]) << 8),
                                            posY + ((attributes[4] + attributes[6]) << 8)
                                    };
                                    if (overlaps(
                                            player.getBounds(), b_)) {
                                        setFrame(animIndex + 1);
                                    }
                                }
                            }
                        } else {
                            if (isLastFrame()) {
                                setFrame(animIndex);
                            }
                        }
                        break;
                    case 1:
                    case 5:
                        // Damage applies only on action values 1 and 2. Frame 1 deals 999 and
                        // frame 5 deals 35.
                        if (actionArg1 == 1 ||
                                actionArg1 == 2) {
                            if (actionArg1 == 1) {
                                if (actionArg2 == 0 && (attributes2 & 4) != 0) {
                                    Game.playTrack(9);
                                }
                            }
                            if (overlaps(player.getBounds(),
                                    getBounds())) {
                                if (1 == animIndex) {
                                    player.takeDamage(999, (player.posX < posX) ? 0 : 1, 1);
                                } else {
                                    player.takeDamage(35, 0, 5);
                                }
                            }
                        } else {
                            if (isLastFrame()) {
                                setFrame(animIndex + 1);
                                attributes[7] = 3;
                            }
                        }
                        break;
                    case 2:
                    case 6:
                        --attributes[7];
                        if (attributes[7] < 0) {
                            setFrame(animIndex + 1);
                            attributes[7] = 0;
                        }
                        break;
                    case 3:
                    case 7:
                        // Recovery ends on the last frame once attributes[7] goes below zero.
                        // Frame 3 returns to 0 with a wait of 25, frame 7 to 4 with 15.
                        if (isLastFrame()) {
                            --attributes[7];
                            if (attributes[7] < 0) {
                                setFrame(animIndex - 3);
                                if (animIndex == 3) {
                                    attributes[7] = 25;
                                } else {
                                    attributes[7] = 15;
                                }
                            }
                        }
                        break;
                    case 9:
                        if (isLastFrame()) {
                            setFrame(animIndex - 1);
                            attributes[7] = 40;
                            int e = posY >> 8;
                            int fff = (posX >> 8) + (((flags & 1) != 0) ? -4 : 4);
                            if ((attributes2 & 4) != 0) {
                                Game.playTrack(9);
                            }

                            // The shot is a kind 7 sprite with x speed ±9216 toward the facing
                            // side, starting 4 pixels ahead. attributes[4] of 9 makes it use frame
                            // 10. Its owner is set before the immediate update because kind 7
                            // reads it.
                            int[] epr = new int[]{(((flags & 1) != 0) ? -9216 : 9216),0,0,0,0,0,0,0};
                            epr[4] = 9;
                            Sprite shot = new Sprite(7, 9, fff, e,
                                epr);
                            shot.flags |= flags & 1;
                            shot.owner = this;
                            shot.update();
                        }
                        break;
                    case 12:
                        if (isLastFrame()) {
                            Game.removeItem(this);
                        }
                        break;
                }
                break;

        }
        // Runs for every kind, including updates where the sprite removed itself above, since
        // removal only breaks out of the switch.
        applyAimForce();
    }

    static boolean blinking = false;
    static int phase = 1;
    static int focusX, focusY;

    // ========================================================================
    // Static data tables
    // ========================================================================

    static final int[][] dirOffsets = { { 0, -4, 4, -2, 2 }, { -4, -2, -2, 4, 4 } };

    /**
     * Indexed [animFrames[0]][cap] by kinds 58 and 113.
     */
    private static short[][] arcTable = {
            {2500, 2800, 3100, 3500, 3900, 4400, 4400},
            {-2200, 0, 1000, 1500, 2200, 3300, 3800}
    };

    /**
     * Set by kind 119 from attributes[2].
     */
    static int countdown;

    static int activeCount = 0;
}
