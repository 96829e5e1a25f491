public class Sprite {

    int posX;
    int posY;
    int delay;
    int kind;
    int flags;
    
    int attributes2; // bit 0: takes part in collisions
    int targetIndex = -1;
    int state;
    int health;
    SpriteSheet collider;
    int animIndex;
    int actionArg1;
    int actionArg2;
    int[] attributes;
    int[] animFrames; //0: car set, 3: length, 4: width, 7: angle, 8: active frame, 9: gear, 13: speed, 14 and 15: drift, 18: spin, 19: id of the last sprite hit
    private int[][] tileGrid;
    static Hero player;
    static int bobAmplitude = 8;
    /**
     * Rows are car sets (animFrames[0]) and columns are gears 0 to 6. These values are speed
     * thresholds per gear and set the skid-mark limits.
     */
    static private short[][]arcTable={{2500,2800,3100,3500,3900,4400,4400},{-2200,0,1000,1500,2200,3300,3800}};
    static private short[][]accelTable={{180,180,180,175,115,85,40},{-196,0,213,201,120,90,42}};
    private static final int[] cornerXs = new int[3];
    private static final int[] cornerYs = new int[3];
    private static int cornerCount = 0;
    private static int flagB = 0;
    private static int flagC = 0;
    private static int bobCounter = 0;
    private static int boxHeight = 0;
    private static int centerX = 0;
    private static int centerY = 0;
    private static int baseSpeed = 0;
    private static final int[] otherXs = new int[4];
    private static final int[] gunScratch = new int[4];
    static boolean blinking;
    static int focusX;
    static int focusY;

    /**
     * One physics step: slide from speed and frame, drift, collisions with actors, spin, skid
     * marks, grip, and frame. The scratch state lives in static fields shared by all sprites, so
     * two calls must not interleave.
     */
    final void updatePhysics() {
        int slideX = 0;
        int slideY = 0;
        if (kind == 100 || kind == 123 || kind == 101) {
            steerToTrack();
        }
        // slide
        if (animFrames[13] != 0) {
            slideX = animFrames[13] * GameCanvas.cosAngle256(256 - 16 * animFrames[8]) / 133;
            slideY = animFrames[13] * GameCanvas.sinAngle256(256 - 16 * animFrames[8]) / 133;
            int z1 = slideX;
            int z2 = slideY;
            if ((flags & 0x1000) != 0) {
                z1 >>= 2;
                z2 >>= 2;
            }
            // The product test runs first, so a zero drift never reaches the division. The
            // division is positive only when both have the same sign and the target is at least as
            // large as the drift. So drift grows by about a tenth of the target (z1 * 100 >> 10)
            // and stops once it reaches the target.
            if (z1 != 0 && animFrames[14] != z1 && (z1 * animFrames[14] <= 0 || z1 / animFrames[14] > 0)) {
                animFrames[14] += z1 * 100 >> 10;
            }
            if (z2 != 0 && animFrames[15] != z2 && (z2 * animFrames[15] <= 0 || z2 / animFrames[15] > 0)) {
                animFrames[15] += z2 * 100 >> 10;
            }
        }
        // Drift of cars
        int transformedSlip = animFrames[18] * 100 / 133;
        if (animFrames[14] != 0 || animFrames[15] != 0) {
            // The start position is kept for the skid marks, which are drawn from here to the
            // position after moving.
            centerX = posX;
            centerY = posY;
            if (animFrames[13] == 0 && animFrames[14] == 0 && animFrames[15] == 0 && animFrames[18] == 0) {
                moveWithCollision(true);
                flags &= ~0x100;
            } else {
                switch (kind) {
                case 100:
                case 101:
                case 122:
                case 123:
                case 133:
                    updatePosition();
                    // The heading before spin is kept so the skid marks can rotate the wheel
                    // offsets by both the old and new heading.
                    baseSpeed = animFrames[7];
                    flagB = flagC = animFrames[3] / 2;
                    flags &= ~0x600;
                    cornerCount = 3;
                    int trackPlayer = animFrames[4] * GameCanvas.cosAngle256(256 - (animFrames[8] << 4)) / (kind == 134 ? 10 : 3) >> 8;
                    int straightPlayer = animFrames[4] * GameCanvas.sinAngle256(256 - (animFrames[8] << 4)) / 3 >> 8;
                    int octant = animFrames[8] % 8;
                    // shrink the box on diagonal frames
                    if (octant == 2 || octant == 6) {
                        straightPlayer = straightPlayer * 90 / 100;
                        flagC -= 256;
                        flagB -= 256;
                    } else if (octant == 1 || octant == 7) {
                        straightPlayer = straightPlayer * 95 / 100;
                        flagC -= 256;
                    } else if (octant == 3 || octant == 5) {
                        straightPlayer = straightPlayer * 85 / 100;
                        flagB -= 256;
                    } else if (octant == 4) {
                        straightPlayer = straightPlayer * 80 / 100;
                    }
                    // These hold the width and height of each of this sprite's three boxes. The
                    // corner arrays hold their top-left points.
                    bobCounter = flagB << 1;
                    boxHeight = flagC << 1;
                    int lift = kind == 134 ? animFrames[4] / 2 : 0;
                    cornerXs[0] = posX - flagB;
                    cornerYs[0] = posY + lift - flagC;
                    // Boxes 1 and 2 are mirror images, so the gear sign only swaps them. Because
                    // the corner loop tests the highest index first and stops at the first
                    // overlap, it decides which end is tested first.
                    cornerXs[1] = posX + (animFrames[9] >= 0 ? 1 : -1) * trackPlayer - flagB;
                    cornerYs[1] = posY + (animFrames[9] >= 0 ? 1 : -1) * straightPlayer + lift - flagC;
                    cornerXs[2] = posX - (animFrames[9] >= 0 ? 1 : -1) * trackPlayer - flagB;
                    cornerYs[2] = posY - (animFrames[9] >= 0 ? 1 : -1) * straightPlayer + lift - flagC;
                    moveWithCollision(true);
                    for (int n = 0; n < GameCanvas.actorCount; n++) {
                        Sprite other = GameCanvas.actorPool[n];
                        if ((other.attributes2 & 1) != 0) {
                            boolean hit;
                            collision: {
                                if (other == null) {
                                    hit = false;
                                } else if (other.kind == 100 && other.state == 4) {
                                    hit = false;
                                } else if (cornerCount == 3 && animFrames[13] == 0 && animFrames[14] == 0
                                        && animFrames[15] == 0 && animFrames[18] == 0) {
                                    hit = false;
                                } else {
                                    boolean touched = false;
                                    if (other == this) {
                                        hit = false;
                                    } else {
                                        // This is a cheap proximity test on the averaged smaller
                                        // extents of both sprites, done before any box is built.
                                        int blendedX = (Math.min(getStat(4), getStat(5))
                                                + Math.min(other.getStat(4), other.getStat(5))) / 2;
                                        int blendedY = (Math.min(getStat(4), getStat(6))
                                                + Math.min(other.getStat(4), other.getStat(6))) / 2;
                                        if (Math.abs(posX - other.posX) <= blendedX && Math.abs(posY - other.posY) <= blendedY) {
                                            int boxCount;
                                            int otherHeight;
                                            int otherWidth;
                                            if ((other.flags & 0x4000) != 0) {
                                                // turret: three boxes along its barrel
                                                boxCount = 3;
                                                int length = other.animFrames[4];
                                                int turretYaw = length
                                                        * GameCanvas.sinDegrees(90 - (256 - (other.animFrames[8] << 4))) / 3 >> 8;
                                                int turretPitch = length
                                                        * GameCanvas.sinDegrees(256 - (other.animFrames[8] << 4)) / 3 >> 8;
                                                int halfY = other.animFrames[3] / 2;
                                                int halfX = halfY;
                                                // The other's boxes shrink by one unit, and the
                                                // choice comes from this sprite's octant, not the
                                                // other's.
                                                int ownOctant = animFrames[8] % 8;
                                                if (ownOctant == 2 || ownOctant == 6) {
                                                    halfY--;
                                                    halfX--;
                                                } else if (ownOctant == 1 || ownOctant == 7) {
                                                    halfY--;
                                                } else if (ownOctant == 3 || ownOctant == 5) {
                                                    halfX--;
                                                }
                                                otherHeight = halfY << 1;
                                                otherWidth = halfX << 1;
                                                int otherLift = other.kind == 123 ? player.animFrames[4] / 2 : 0;
                                                otherXs[0] = other.posX - halfX;
                                                gunScratch[0] = other.posY - halfY + otherLift;
                                                otherXs[1] = other.posX + turretYaw - halfX;
                                                gunScratch[1] = other.posY + turretPitch - halfY + otherLift;
                                                otherXs[2] = other.posX - turretYaw - halfX;
                                                gunScratch[2] = other.posY - turretPitch - halfY + otherLift;
                                            } else {
                                                int[] arr = getBounds();
                                                gunScratch[0] = arr[1];
                                                otherHeight = arr[3] - arr[1];
                                                otherXs[0] = arr[0];
                                                otherWidth = arr[2] - arr[0];
                                                boxCount = 1;
                                            }
                                            for (int r = cornerCount - 1; r >= 0; r--) {
                                                int left = cornerXs[r];
                                                int top = cornerYs[r];
                                                int right = left + bobCounter;
                                                int bottom = top + boxHeight;
                                                for (int box = boxCount - 1; box >= 0; box--) {
                                                    if (otherXs[box] <= right && otherXs[box] + otherWidth >= left
                                                            && gunScratch[box] <= bottom && gunScratch[box] + otherHeight >= top) {
                                                        if (cornerCount == 3) {
                                                            touched = true;
                                                            if (kind == 100 || kind == 101) {
                                                                focusX = cornerXs[r] + bobCounter / 2;
                                                                focusY = cornerYs[r] + boxHeight / 2;
                                                            }
                                                        }
                                                        // The faster sprite is marked with 0x800, and equal
                                                        // speeds mark this sprite.
                                                        if (animFrames[13] >= other.getStat(13)) {
                                                            flags |= 0x800;
                                                        } else {
                                                            other.flags |= 0x800;
                                                        }
                                                        // The momentum exchange happens only against
                                                        // three-box sprites and never for kind 122. Every
                                                        // other overlap falls through to the kind-102 check.
                                                        if (boxCount == 3 && kind != 122) {
                                                            int var27 = cornerXs[r] - otherXs[0];
                                                            int var24 = gunScratch[0] - cornerYs[r];
                                                            if ((otherXs[box] - cornerXs[r]) * animFrames[14] < 0) {
                                                                var27 /= 4;
                                                            }
                                                            if ((gunScratch[box] - cornerYs[r]) * animFrames[15] < 0) {
                                                                var24 /= 4;
                                                            }
                                                            int avgWidth = (other.animFrames[4] + animFrames[4]) / 2;
                                                            int speed = Math.abs(animFrames[14]) + Math.abs(animFrames[15]);
                                                            int ownMomentum = speed + 1;
                                                            // The average of both animFrames[4] values must not
                                                            // be zero, or this division throws.
                                                            int spin = (animFrames[15] * var27 + animFrames[14] * var24) / avgWidth;
                                                            if ((other.flags & 0x200) == 0 && (flags & 0x200) == 0) {
                                                                other.animFrames[18] = spin;
                                                            }
                                                            int otherMomentum = Math.abs(other.animFrames[14])
                                                                    + Math.abs(other.animFrames[15]) + 1;
                                                            // Mass is momentum shifted right by 16 bits, raised
                                                            // to at least 1 so the share divisions below never
                                                            // divide by zero. For example, 0x30000 gives 3, and
                                                            // anything below 0x10000 gives 1.
                                                            int ownMass = ownMomentum >> 8 >> 8;
                                                            int otherMass = otherMomentum >> 8 >> 8;
                                                            if (ownMass == 0) {
                                                                ownMass = 1;
                                                            }
                                                            if (otherMass == 0) {
                                                                otherMass = 1;
                                                            }
                                                            // Each share is a velocity weight, so the weights
                                                            // end up in the ratio of the squared masses. For
                                                            // example, with ownMass 2 and otherMass 1,
                                                            // otherShare is 50 and ownShare is 200, so own
                                                            // velocity counts four times as much in the blend
                                                            // below.
                                                            int otherShare = otherMass * 100 / ownMass;
                                                            int ownShare = ownMass * 100 / otherMass;
                                                            if ((other.flags & 0x200) == 0 && (flags & 0x200) == 0) {
                                                                if ((otherXs[0] - cornerXs[0]) * animFrames[14] > 0) {
                                                                    // Both sprites leave with the same x velocity. The
                                                                    // |spin| part keeps own velocity, and the rest, out
                                                                    // of speed + 1, is the mass-weighted average. This
                                                                    // only applies when the other's first box lies ahead
                                                                    // in the direction of travel.
                                                                    int y = (animFrames[14] * Math.abs(spin)
                                                                            + (other.animFrames[14] * otherShare + animFrames[14] * ownShare)
                                                                            / (otherShare + ownShare)
                                                                            * (speed + 1 - Math.abs(spin))) / (speed + 1);
                                                                    other.animFrames[14] = y;
                                                                    animFrames[14] = y;
                                                                }
                                                            } else {
                                                                animFrames[14] = 0;
                                                                other.animFrames[14] = 0;
                                                            }
                                                            if ((other.flags & 0x400) == 0 && (flags & 0x400) == 0) {
                                                                if ((gunScratch[0] - cornerYs[0]) * animFrames[15] > 0) {
                                                                    int y = (animFrames[15] * Math.abs(spin)
                                                                            + (other.animFrames[15] * otherShare + animFrames[15] * ownShare)
                                                                            / (otherShare + ownShare)
                                                                            * (speed + 1 - Math.abs(spin))) / (speed + 1);
                                                                    other.animFrames[15] = y;
                                                                    animFrames[15] = y;
                                                                }
                                                            } else {
                                                                animFrames[15] = 0;
                                                                other.animFrames[15] = 0;
                                                            }
                                                            // Speed is rebuilt as the velocity projected on the
                                                            // heading times 133, the inverse of the division by
                                                            // 133 used when slide is derived from speed. This
                                                            // keeps speed and drift consistent after the impact.
                                                            other.animFrames[13] = (other.animFrames[15]
                                                                    * GameCanvas.sinAngle256(256 - (other.animFrames[8] << 4))
                                                                    + other.animFrames[14] * GameCanvas.cosAngle256(256 - (other.animFrames[8] << 4))
                                                                    >> 8 >> 8) * 133;
                                                            animFrames[13] = (animFrames[15]
                                                                    * GameCanvas.sinAngle256(256 - (animFrames[8] << 4))
                                                                    + animFrames[14] * GameCanvas.cosAngle256(256 - (animFrames[8] << 4))
                                                                    >> 8 >> 8) * 133;
                                                            if (kind == 100) {
                                                                Hero.hitPlayer(4);
                                                            }
                                                            if (kind == 100 || kind == 101) {
                                                                if (animFrames[9] > 0) {
                                                                    // After an impact, the gear drops until its arcTable
                                                                    // threshold no longer exceeds the new speed. A
                                                                    // negative gear is reset to 0. animFrames[0] must be
                                                                    // 0 or 1, and the gear at most 6.
                                                                    while (animFrames[9] > 0
                                                                            && arcTable[animFrames[0]][animFrames[9]] > animFrames[13]) {
                                                                        animFrames[9]--;
                                                                    }
                                                                } else if (animFrames[9] < 0) {
                                                                    animFrames[9] = 0;
                                                                }
                                                            }
                                                            // This is the overlap depth on each axis. It is
                                                            // positive when the other box starts at or right of
                                                            // (below) own left (top) edge, and negative
                                                            // otherwise.
                                                            int pushX;
                                                            if (otherXs[box] >= left) {
                                                                pushX = -(otherXs[box] - right);
                                                            } else {
                                                                pushX = -(otherXs[box] + otherWidth - left);
                                                            }
                                                            int pushY;
                                                            if (gunScratch[box] >= top) {
                                                                pushY = -(gunScratch[box] - bottom);
                                                            } else {
                                                                pushY = -(gunScratch[box] + otherHeight - top);
                                                            }
                                                            int trackEnemy = Math.abs(pushX);
                                                            int straightEnemy = Math.abs(pushY);
                                                            // push out along the shorter overlap
                                                            if (trackEnemy <= straightEnemy) {
                                                                resolveOverlap(other, pushX, trackEnemy * (pushY >= 0 ? 1 : -1),
                                                                        otherShare, ownShare);
                                                            } else {
                                                                resolveOverlap(other, straightEnemy * (pushX >= 0 ? 1 : -1), pushY,
                                                                        otherShare, ownShare);
                                                            }
                                                            hit = true;
                                                            break collision;
                                                        }
                                                        if (cornerCount == 3 && (other.flags & 0x4000) == 0 && other.kind == 102
                                                                && other.state == 0) {
                                                            if (kind == 100) {
                                                                Hero.hitPlayer(4);
                                                                if (player.animFrames[9] > 0) {
                                                                    player.animFrames[9]--;
                                                                    player.setSpeed(arcTable[0][player.animFrames[9]] / 2);
                                                                }
                                                            }
                                                            // Setting the state to 1 stops the same kind-102
                                                            // sprite from being knocked again, since the check
                                                            // requires state 0.
                                                            other.state = 1;
                                                            if (other.animIndex == 6) {
                                                                createCar(0, other.posX, other.posY);
                                                            }
                                                            other.setFrame(other.attributes[0] + 1);
                                                            if (kind == 101 && (state == 0 || state == 2)) {
                                                                onHit(0, 0, 0);
                                                            }
                                                            hit = touched;
                                                            break collision;
                                                        }
                                                        // leave both loops
                                                        r = -1;
                                                        box = -1;
                                                    }
                                                }
                                            }
                                        }
                                        hit = touched;
                                    }
                                }
                            }
                            if (hit) {
                                if (kind == 100 && other.kind == 133) {
                                    // animFrames[19] remembers the last sprite hit, so a kind-115
                                    // hit costs health only once per distinct sprite. Touching a
                                    // kind 133 sprite resets this memory without damage.
                                    animFrames[19] = other.targetIndex;
                                    blinking = true;
                                }
                                if (kind == 100 && other.kind == 115 && other.animIndex == 27 && state != 4
                                        && animFrames[19] != other.targetIndex) {
                                    Hero.hitPlayer(0);
                                    animFrames[19] = other.targetIndex;
                                    blinking = true;
                                }
                                if (kind == 100 && other.kind == 101) {
                                    other.onHit(0, 0, 0);
                                }
                                if (kind == 123 && other.kind == 126 && other.animIndex == 1 && other.actionArg1 == 1) {
                                    Hero.hitPlayer(0);
                                    setSpeed(2500);
                                }
                                if (kind == 133 || kind == 122 || kind == 126 && animIndex == 1) {
                                    other.setState(1);
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
                }
            }
            if (animFrames[18] != 0) {
                int oldFrame = animFrames[8];
                // Spin turns the heading, which stays in 0..65535. For example, 65500 + 100 wraps
                // to 64. One correction is enough only while |transformedSlip| is below 65536.
                animFrames[7] += transformedSlip;
                if (animFrames[7] < 0) {
                    animFrames[7] = animFrames[7] + 65536;
                } else if (animFrames[7] >= 65536) {
                    animFrames[7] = animFrames[7] - 65536;
                }
                // Each frame spans 16 of the 256 heading units. The frame check at the end
                // recomputes it with its own rounding and can differ by one. For example, heading
                // 0 gives 15 here and 0 there.
                animFrames[8] = (byte) ((256 - (animFrames[7] >> 8) + 256 - 8) / 16 & 0xf);
                if (animFrames[8] != oldFrame) {
                    updateFrame();
                }
                // Spin decays by transformedSlip / 16 per call, or twice that without flag 0x1000,
                // and snaps to 0 once its magnitude is 32 or less. For example, spin 1330 gives
                // slip 1000 and a decrease of 125 without the flag.
                if (Math.abs(animFrames[18]) > 32) {
                    if ((flags & 0x1000) != 0) {
                        animFrames[18] -= transformedSlip / 16;
                    } else {
                        animFrames[18] -= (transformedSlip << 1) / 16;
                    }
                } else {
                    animFrames[18] = 0;
                }
            }
            int deltaX = animFrames[14] - slideX;
            int deltaY = animFrames[15] - slideY;
            int absDeltaX = Math.abs(deltaX);
            int absDeltaY = Math.abs(deltaY);
            if (deltaX != 0 || deltaY != 0) {
                // This is the sideways velocity component times 133. enemyStat is forward speed
                // divided by lateral speed, with a default of 10 when there is no sideways motion.
                int lateral = ((animFrames[15] >> 8) * GameCanvas.cosAngle256(256 - (animFrames[8] << 4))
                        - (animFrames[14] >> 8) * GameCanvas.sinAngle256(256 - (animFrames[8] << 4)) >> 8) * 133;
                int enemyStat = 10;
                if (lateral != 0) {
                    enemyStat = Math.abs(animFrames[13]) / Math.abs(lateral);
                }
                // tyre marks while sliding sideways
                if ((Math.abs(lateral) > arcTable[animFrames[0]][2] / 2 && enemyStat < 4 || enemyStat <= 1)
                        && Math.abs(lateral) < arcTable[animFrames[0]][3]) {
                    int cosOld = GameCanvas.cosAngle256(baseSpeed >> 8);
                    int sinOld = GameCanvas.sinAngle256(baseSpeed >> 8);
                    int cosNew = GameCanvas.cosAngle256(animFrames[7] >> 8);
                    int sinNew = GameCanvas.sinAngle256(animFrames[7] >> 8);
                    //Left wheels corners
                    int leftOldX = (animFrames[4] * cosOld - animFrames[3] * sinOld) / 3 >> 8;
                    int leftOldY = (animFrames[3] * cosOld + animFrames[4] * sinOld) / 3 >> 8;
                    int leftNewX = (animFrames[4] * cosNew - animFrames[3] * sinNew) / 3 >> 8;
                    int leftNewY = (animFrames[3] * cosNew + animFrames[4] * sinNew) / 3 >> 8;
                    //Right wheels corners
                    int rightOldX = (animFrames[4] * cosOld + animFrames[3] * sinOld) / 3 >> 8;
                    int rightOldY = (-animFrames[3] * cosOld + animFrames[4] * sinOld) / 3 >> 8;
                    int rightNewX = (animFrames[4] * cosNew + animFrames[3] * sinNew) / 3 >> 8;
                    int rightNewY = (-animFrames[3] * cosNew + animFrames[4] * sinNew) / 3 >> 8;
                    // Since lateral stays below arcTable[set][3], shade stays below 153, and the
                    // equal RGB parts make it grey. For example, for set 0 with lateral 1750: 1750
                    // * 76 / 3500 = 38.
                    int shade = Math.abs(lateral) * (Math.abs(lateral) * 153 / arcTable[animFrames[0]][3])
                            / arcTable[animFrames[0]][3];
                    int colorPart = shade | shade << 8 | shade << 16;
                    // The positive-offset pair is drawn only while not spinning. Each mirrored
                    // mark is drawn for one spin sign. enemyStat 0 draws all four.
                    if (animFrames[18] == 0 || enemyStat == 0) {
                        GameCanvas.drawThickLine(centerX + leftOldX, centerY + leftOldY, posX + leftNewX, posY + leftNewY, 2, colorPart);
                        GameCanvas.drawThickLine(centerX + rightOldX, centerY + rightOldY, posX + rightNewX, posY + rightNewY, 2, colorPart);
                    }
                    if (animFrames[18] <= 0 || enemyStat == 0) {
                        GameCanvas.drawThickLine(centerX - rightOldX, centerY - rightOldY, posX - rightNewX, posY - rightNewY, 3, colorPart);
                    }
                    if (animFrames[18] >= 0 || enemyStat == 0) {
                        GameCanvas.drawThickLine(centerX - leftOldX, centerY - leftOldY, posX - leftNewX, posY - leftNewY, 3, colorPart);
                    }
                }
                // Grip comes from column 2 of accelTable, times 4, and is cut to 2/3 under flag
                // 0x1000.
                int grip = accelTable[animFrames[0]][2] << 2;
                if ((flags & 0x1000) != 0) {
                    grip = (grip << 1) / 3;
                }
                // Grip is split by the share of each axis in |deltaX| + |deltaY|. That sum is
                // non-zero here because at least one delta is. For example, with grip 720, deltaX
                // 3000 and deltaY 1000, brakeX is 406 and brakeY is 135.
                int brakeX = deltaX * grip * 100 / (133 * (absDeltaY + absDeltaX));
                int brakeY = deltaY * grip * 100 / (133 * (absDeltaY + absDeltaX));
                // Drift within 1024 of the slide target snaps to it. Otherwise it moves by twice
                // the brake.
                if (absDeltaX < 1024) {
                    animFrames[14] = slideX;
                } else {
                    animFrames[14] -= brakeX << 1;
                }
                if (absDeltaY < 1024) {
                    animFrames[15] = slideY;
                } else {
                    animFrames[15] -= brakeY << 1;
                }
                // |brakeX| + |brakeY| is close to grip * 100 / 133, and times 3/2 that is about
                // 1.13 grip. So apart from rounding at small grip, the flag follows a negative
                // speed.
                if (animFrames[13] < 0 && (Math.abs(brakeX) + Math.abs(brakeY)) * 3 / 2 > grip) {
                    flags |= 0x1000;
                } else {
                    flags &= ~0x1000;
                }
            } else {
                animFrames[18] = 0;
                flags &= ~0x1000;
            }
        } else {
            flags &= ~0x1000;
        }
        // This rounds the heading to the nearest of 16 frames. For example, heading 0x4000 gives
        // (256 - 64 + 7) >> 4 = 12. Kind 101 in state 2 refreshes its frame every call, and a
        // sprite with no health keeps its frame.
        int frame = (256 - (animFrames[7] >> 8) + 7) >> 4 & 0xf;
        if ((animFrames[8] != frame || kind == 101 && state == 2) && health > 0) {
            animFrames[8] = (byte) frame;
            updateFrame();
        }
        if (kind == 100 || kind == 123 || kind == 101) {
            steerToTrack();
        }
    }
}
