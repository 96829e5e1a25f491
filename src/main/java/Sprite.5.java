// Sprite movement, collision, spawning and tile helpers; the remaining members of the class
// are declared in its other parts.
public class Sprite {
    int posX;
    int posY;
    int dy;
    int kind;
    int flags;
    int attributes2;
    int state;
    int nextState;
    int dir;
    int health;
    SpriteSheet collider;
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
    static Monster gameScene;
    static Monster backdrop;

    boolean dying = false;

    boolean flipped = false;
    static int bobAmplitude = 4096 * 8 / 4096;

    private static int[] rect = new int[4];
    private static int[] boundsBuffer = new int[4];

    private static int cachedIndex = -1;

    private static short[][] arcTable = {
        {2500, 2800, 3100, 3500, 3900, 4400, 4400},
        {-2200, 0, 1000, 1500, 2200, 3300, 3800}
    };
    private static short[][] accelTable = {
        {180, 180, 180, 175, 115, 85, 40},
        {-196, 0, 213, 201, 120, 90, 42}
    };

    int[] animFrames;

    void commitState() {
        // The state changes only on the last frame, and nextState is reset to 0 once it has been
        // taken.
        if (isLastFrame()) {
            state = nextState;
            nextState = 0;
        }
    }

    // Adds this sprite's weighted position to the camera focus when it is near the player.
    final void applyAimForce() {
        Sprite self;
        int amount;

        self = this;

        if (kind == 19211) {
            amount = self.attributes[14];
        } else if (kind == 2112) {
            amount = 100;
        } else if (kind == 17168) {
            amount = self.attributes[8];
        } else if (kind == 19212) {
            amount = self.attributes[14];
        } else if (kind == 42) {
            amount = self.attributes[5];
        } else {
            amount = 0;
        }

        if (amount == 0) {
            return;
        }

        // Halved unless the player is grabbed by this sprite or the kind is 2112.
        if (!player.isGrabbedBy(this) && kind != 2112) {
            amount /= 2;
        }
        // Ignored when the player's bottom-centre is farther than 0x7500 units away, by
        // GameCanvas.distance.
        if (GameCanvas.distance(((player.bounds[0] + player.bounds[2]) / 2 - posX > 0 ? (player.bounds[0] + player.bounds[2]) / 2 - posX : -((player.bounds[0] + player.bounds[2]) / 2 - posX)),
                (player.bounds[3] - this.posY > 0 ? player.bounds[3] - this.posY : -(player.bounds[3] - this.posY))) > 0x7500) {
            return;
        }
        // Interpolates between the player's bottom-centre and this sprite by amount percent. With
        // the player at x 10000, posX at 20000 and amount 50, 15000 is added.
        GameCanvas.focusSumX += ((player.bounds[0] + player.bounds[2]) / 2 + (posX - (player.bounds[0] + player.bounds[2]) / 2) * amount / 100);
        GameCanvas.focusSumY += (player.bounds[3] + (this.posY - player.bounds[3]) * amount / 100);
        GameCanvas.focusCount += 1;
    }

    final boolean isVisible() {
        // Hidden when attributes2 bit 0 is clear. Otherwise an inactive sprite is shown only with
        // flag 0x40000000, which spawnChild sets on its children.
        if ((!isActive()
                && (flags & 0x40000000) == 0) || (attributes2 & 1) == 0) {
            return false;
        } else {
            return true;
        }
    }

    final Sprite spawnChild(int type, int dx, int dy) {
        Sprite sprite;
        int spawnX;
        int spawnY;
        int spriteType;
        int layer;
        // dx and dy are in pixels, and the spawn point is converted to pixels. Types outside 0..8
        // return null.
        spawnX = (posX >> 8) + dx;
        spawnY = (this.posY >> 8) + dy;
        spriteType = 0;
        layer = 0;
        if (type == 0) {
            spriteType = 0;
        } else if (type == 1) {
            spriteType = 6;
        } else if (type == 2) {
            spriteType = 0;
        } else if (type == 3) {
            spriteType = 4;
        } else if (type == 4) {
            int roll = GameCanvas.randomInt(0, 100);
            if (roll < 30) {
                spriteType = 15;
            } else if (roll > 60) {
                spriteType = 12;
            } else {
                spriteType = 18;
            }
        } else if (type == 5) {
            // 13 plus a multiple of 3 picked at random.
            spriteType = (13 + GameCanvas.randomInt(0, 2) * 3);
        } else if (type == 6) {
            spriteType = 22;
        } else if (type == 7) {
            spriteType = 26;
        } else if (type == 8) {
            spriteType = 28;
        } else {
            return null;
        }
        sprite = null;

        if (type == 5) {
            int lifetime = GameCanvas.randomInt(30, 40);
            // Horizontal speed has a random sign. Kind 19212 uses the wider range of 1024..2048;
            // every other kind uses 512..1024. Vertical speed is upward and doubled.
            int flipFlag = kind == 19212 ? 0 : 1;
            int vx = (((GameCanvas.randomInt(-3, 3) > 0) ? -1 : 1) * GameCanvas.randomInt(-2048, -1024));
            int vy = (-GameCanvas.randomInt(2048, 2560)) << 1;

            if (flipFlag == 1) {
                vx = (((GameCanvas.randomInt(-3, 3) > 0) ? -1 : 1) * GameCanvas.randomInt(-1024, -512));
            }
            int[] is = {
                spriteType, layer, 40, -1, vx, vy, lifetime, flipFlag};
            sprite = new Sprite(29, 28, spawnX, spawnY, is);
            sprite.flags |= 0x40000000;
            sprite.setFrame(attributes[0]);
            sprite.update();
        } else {
            int[] is = {
                spriteType, layer, 30, -1};
            sprite = new Sprite(29, 28, spawnX, spawnY, is);
            sprite.flags |= 0x40000000;
            sprite.setFrame(attributes[0]);
        }
        return sprite;
    }

    private void spawnSparks() {
        int count = GameCanvas.randomInt(2, 4);
        for (int i = 0; i < count; i++) {
            spawnChild(5, GameCanvas.randomInt(-4, 4), GameCanvas.randomInt(2, 4));
        }
    }

    /**
     * Actions other than 0, 1, 2 and 4 do nothing.
     */
    static void dispatchAction(int action) {
        if (action == 0) {
            GameCanvas.itemCount += 1;
            return;
        }
        if (action == 1) {
            GameCanvas.playTrack(-1);
            player.health = (Hero.maxHealth);
            return;
        }
        if (action == 4) {
            GameCanvas.playTrack(-1);
            GameCanvas.itemCount += 1;
            ((Sprite) player).attributes[44] += 1;
            return;
        }
        if (action == 2) {
            GameCanvas.playTrack(-1);
            ((Sprite) player).attributes[20] += 2;

        }
    }

    final void respawn() {
        attributes[3] -= 8;
        attributes[14] = (attributes[3] - 1);
        attributes[17] = (1);

        spawnSprite(24, attributes[15] > 0 ? 13 : 12,
                attributes[18], attributes[19], 10, 0);
    }

    public final void positionChild(Sprite other) {
        // Places other 3 tiles (12288 units) below the offset point computed from attributes[14]
        // and attributes[13].
        int speed = attributes[14] * 2304;
        int angle = attributes[13] >> 8;

        int dx = (speed * GameCanvas.max(angle)) >> 8;
        int dy = (speed * GameCanvas.max(90 - angle)) >> 8;

        other.posX = posX + dx;
        other.posY = this.posY + dy + 4096 * 3;
    }

    private static void markTiles(int value, int[] box) {
        // Box edges are fixed-point (>> 8 gives pixels, 16 pixels per tile). Each edge is moved
        // half a tile inward, so only tiles whose centre lies inside the box are marked. A left
        // edge at 20 px gives (20 + 8) / 16 = tile 1.
        int x0 = (((box[0] >> 8) + 8) / 16);
        int y0 = (((box[1] >> 8) + 8) / 16);
        int x1 = (((box[2] >> 8) - 8) / 16);
        int y1 = (((box[3] >> 8) - 8) / 16);
        if (x0 < 0) {
            x0 = 0;
        }
        if (y0 < 0) {
            y0 = 0;
        }
        if (x1 >= GameCanvas.counters[2]) {
            x1 = (GameCanvas.counters[2]) - 1;
        }
        if (y1 > GameCanvas.bonusTimes[2]) {
            y1 = GameCanvas.bonusTimes[2] - 1;
        }
        for (int tx = x0; tx <= x1; tx++) {
            for (int ty = y0; ty <= y1; ty++) {
                int cellValue = value;
                int index;
                // Cells for which cellIndex returns a negative index are skipped.
                if ((index = GameCanvas.cellIndex(2, tx, ty)) >= 0) {
                    GameCanvas.mapCells[index] = ((byte) cellValue);
                }
            }
        }
    }

    private void snapXToTile() {
        // One tile is 4096 units. This rounds to the nearest tile: 6200 becomes 8192.
        posX = ((posX + 2048) / 4096 << 12);
    }

    final void snapYToTile() {
        // Rounds to the nearest tile, then lifts the result 2 pixels (512 units) above that
        // boundary.
        posY = ((posY + 2048) / 4096 << 12) - 512;
    }

    private void alignBeside(Sprite other, int offset) {
        int sign;
        if ((posX - other.bounds[0] > 0 ? posX - other.bounds[0] : -(posX - other.bounds[0])) < (posX - other.bounds[2] > 0 ? posX - other.bounds[2] : -(posX - other.bounds[2]))) {
            sign = -1;
        } else {
            sign = 1;
        }
        // Places this sprite 11/4 tile (11264 units) from other's centre, on the side of whichever
        // of other's edges is nearer.
        posX = other.posX + sign * (4096 * 11 / 4);
    }

    /**
     * Returns the smaller of the two absolute distances from origin.
     */
    private static int minAbsDelta(int value, int other, int origin) {
        return Math.min((value - origin > 0 ? value - origin : -(value - origin)), (other - origin > 0 ? other - origin : -(other - origin)));
    }

    /**
     * Returns a shared static buffer that the next call overwrites. Spans ±2/3 tile (2730 units)
     * horizontally and ±1 tile vertically.
     */
    final int[] getBounds2() {
        boundsBuffer[0] = posX - 4096 * 2 / 3;
        boundsBuffer[2] = posX + 4096 * 2 / 3;
        boundsBuffer[1] = posY - 4096;
        boundsBuffer[3] = posY + 4096;
        return boundsBuffer;
    }

    public final void applyMoveFlags() {
        int flags;
        if (((flags = attributes[2]) & 1) != 0) {
            GameCanvas.scrollMinX = 0;
        }
        if ((flags & 4) != 0) {
            GameCanvas.hintsLeft = (GameCanvas.cursorCol << 4) - 176;
        }
        if ((flags & 2) != 0) {
            GameCanvas.scrollMinY = 0;
        }
        if ((flags & 8) != 0) {
            GameCanvas.hoverIndex = (GameCanvas.cursorRow << 4) - 181;
        }
        Sprite self = this;
        if (owner != null) {
            self.owner.state = 2;
        }
        if (self.companion != null) {
            self.companion.state = 2;
        }
    }

    // Lets the sprite fall while neither tile under it supports it; returns true while falling.
    final boolean tryClimb() {
        int tileX;
        int tileY;
        int tileY2;
        int tileX2;
        int centerHit;
        int centerBlocked;
        int leftHit;
        int leftBlocked;
        // Adding 2048 (half a tile) before the shift rounds to the nearest column. The probed row
        // is 38 pixels below posY.
        tileX = ((posX + 2048 >> 8) / 16);
        tileY = (((this.posY >> 8) + 38) / 16);
        tileY2 = tileY;
        tileX2 = (tileX);
        if (isHostileType(GameCanvas.tileAt(tileX, tileY2))) {
            centerHit = 1;
        } else if (isTreasureType(GameCanvas.tileAt(tileX, (tileY)))) {
            centerHit = 1;
        } else {
            centerHit = 0;
        }
        centerBlocked = centerHit;
        int leftX = (tileX - 1);
        int leftY = tileY;
        int leftX2 = leftX;
        if (isHostileType(GameCanvas.tileAt(leftX, leftY))) {
            leftHit = 1;
        } else if (isTreasureType(GameCanvas.tileAt((tileX - 1), (tileY)))) {
            leftHit = 1;
        } else {
            leftHit = 0;
        }
        leftBlocked = leftHit;

        // Kind 19211 with attributes[9] == 4 falls whatever the tiles are, unless its owner is
        // kind 48.
        if ((kind != 19211 && centerBlocked == 0 && leftBlocked == 0)
                || (kind == 19211 && (
                attributes[9] != 4 && centerBlocked == 0 && leftBlocked == 0
                || attributes[9] == 4 && (owner == null || owner.kind != 48)))) {

            int climb = 0;
            if (kind == 19211) {
                climb = attributes[2];
            } else if (kind == 42) {
                climb = attributes[6];
            } else if (kind == 62) {
                climb = attributes[4];
            }

            // Each kind keeps its fall speed in a different attribute slot; other kinds restart at
            // 0 every call. From a stored 0, the moves are 512, then 1536, then 2304 each frame,
            // because the stored value caps at 1792.
            this.posY += (climb + 512);
            climb += 1024;
            if (climb > 1792) {
                climb = 1792;
            }

            if (kind == 19211) {
                attributes[2] = (climb);
            } else if (kind == 42) {
                attributes[6] = climb;
            } else if (kind == 62) {
                attributes[4] = (climb);
            }

            return true;
        }

        return false;
    }

    final boolean isTouchingSurface() {
        int tileX;
        int tileY;
        int tileX2;
        int tileY2;
        int tileX3;
        tileY = (((this.posY >> 8)) / 16);
        tileX = (((posX + 2048) >> 8) / 16);
        tileX2 = tileX;
        tileY2 = tileY;
        tileX3 = (tileX);
        // Checks the tile containing posY in the rounded column and in the column to its left.
        // Either one being solid counts as contact.
        if (!isSolidType(GameCanvas.tileAt(tileX, tileY2))) {
            int leftX = (tileX2 - 1);
            int leftY = tileY;
            int leftX2 = leftX;
            if (!isSolidType(GameCanvas.tileAt(leftX, leftY))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Negative health also counts as dead.
     */
    boolean isDead() {
        if (health <= 0) {
            return true;
        } else {
            return false;
        }
    }

    private void setAnimationState() {
        if (state != 1) {
            state = 1;
            // The creation and frame change run only when entering state 1, not on every call.
            if (animIndex == 18 || animIndex == 6) {
                createCar(0, posX, posY);
            }
            setFrame(attributes[0] + 1);
        }
    }

    final void initStats() {
        flags |= 16384;
        // Sized 22 because slots up to 18 are used. getStat returns 0 until this array exists.
        animFrames = new int[22];
    }

    // Tests the box corners at each sampled position against solid tiles and pushes the sprite out.
    private boolean moveWithCollision(boolean force) {
        int hitY;
        int moveX;
        Sprite self;
        int dx;
        int dy;
        int offsetX;
        int offsetY;
        int pushX;
        int pushY;
        int cornerIndex;

        boolean hitResult;
        hitY = 0;
        moveX = 1;

        self = this;

        dx = 0;
        dy = 0;
        offsetX = 0;
        offsetY = 0;
        pushX = 0;
        pushY = 0;
        cornerIndex = 0;
        outer:
        do {
            if (cornerIndex < cornerCount - 1) {
                for (int k = 0; k < 4; k++) {
                    slotState[k] = 0;
                }
                int stepX = cornerXs[cornerIndex] - cornerXs[0];
                int stepY = cornerYs[cornerIndex] - cornerYs[0];
                for (int c = 0; c < 4; c++) {
                    int cx = cornerXs[cornerIndex] + c % 2 * bobCounter;
                    int cy = cornerYs[cornerIndex] + c / 2 * boxHeight;

                    int tx = cx >> 8;
                    int ty = cy >> 8;
                    int tileX;
                    int tileType;
                    if (isSolidType(tileType = GameCanvas.tileAt((tileX = tx / 16), (ty / 16)))) {

                        self.flags |= 2048;
                        if (moveX == 0) {
                            hitResult = true;
                            break outer;
                        }
                        // Adds one tile to negative coordinates so that the % 16 below works on a
                        // non-negative pixel value.
                        if (cx < 0) {
                            cx += 4096;
                        }
                        if (cy < 0) {
                            cy += 4096;
                        }
                        // Pixel distance from the corner to the far edge of its tile. A top corner
                        // is pushed down (positive) and a bottom corner is pushed up (negative).
                        int sideY = -((cy >> 8) % 16) + (1 - c / 2) * 16 - 1;
                        int sideX = -((cx >> 8) % 16) + (1 - c % 2) * 16 - 1;

                        // Slots 2 and 3 hold the vertical push for the left and right column, and
                        // slots 0 and 1 the horizontal push for the top and bottom row. A second
                        // hit in the same slot clears it, so two corners that both hit cancel out
                        // that push.
                        if (slotState[2 + c % 2] != 0) {
                            slotState[2 + c % 2] = 0;
                        } else {
                            slotState[2 + c % 2] = sideY;
                        }

                        if (slotState[c / 2] != 0) {
                            slotState[c / 2] = 0;
                        } else {
                            slotState[c / 2] = sideX;
                        }

                        hitY = 1;
                        if (self.kind == 100) {
                            focusX = cornerXs[cornerIndex] + bobCounter / 2;
                            focusY = cornerYs[cornerIndex] + boxHeight / 2;
                        }

                        int sign = (self.animFrames[13]) >= 0 ? 1 : -1;
                        int nextOffset;
                        if (c / 2 == 0) {
                            nextOffset = offsetX + stepX * sign / 2;
                        } else {
                            nextOffset = offsetX - stepX * sign / 2;
                        }

                        if (c % 2 == 0) {
                            offsetX = nextOffset - stepY * sign / 2;
                        } else {
                            offsetX = nextOffset + stepY * sign / 2;
                        }

                    }
                }

                if (hitY == 0) {
                    cornerIndex++;
                    continue;
                } else {
                    pushX = Math.abs(slotState[0]) > Math.abs(slotState[1]) ? slotState[0] : slotState[1];
                    pushY = Math.abs(slotState[2]) > Math.abs(slotState[3]) ? slotState[2] : slotState[3];
                    dx = Math.abs(pushX);
                    dy = Math.abs(pushY);
                }
            }

            if (hitY != 0) {
                if (pushX != 0 || pushY != 0) {
                    if (pushX != 0) {
                        self.flags |= 512;
                    }
                    if (pushY != 0) {
                        if (self.kind != 123) {
                            self.flags |= 1024;
                        } else {
                            // Kind 123 never gets flag 1024. It is shifted down by the push plus
                            // 20 pixels.
                            self.posY += (pushY + 20 << 8);
                            self.posX += (pushX != 0 ? 10 : 0);
                        }
                    }
                    // Moves along the axis with the smaller push, or horizontally when there is no
                    // vertical push. Horizontal resolution clears animFrames[14] and vertical
                    // resolution clears animFrames[15].
                    if (pushX != 0 && dx <= dy || pushY == 0) {
                        self.posX += (pushX << 8);
                        self.posY += ((dx << 8) * (pushY > 0 ? 1 : pushY == 0 ? 0 : -1));
                        self.animFrames[14] = 0;

                    } else {
                        self.posY += (pushY << 8);
                        self.posX += ((dy << 8) * (pushX > 0 ? 1 : pushX == 0 ? 0 : -1));
                        self.animFrames[15] = 0;
                    }
                }
                self.animFrames[7] = baseSpeed;

                if (offsetX != 0) {
                    self.animFrames[18] = ((self.animFrames[13]
                            * (offsetX >= 0 ? 1 : -1)));
                    self.animFrames[7] += self.animFrames[18];
                    self.updateFrame();
                    self.animFrames[18] /= 5;
                }

                // Projects animFrames[15] and animFrames[14] onto the angle from animFrames[8],
                // then scales by 133/256.
                if (cornerCount == 3 && self.kind != 122) {
                    self.animFrames[13] = (((self.animFrames[15]
                            * GameCanvas.sinFixed((256 - (self.animFrames[8] << 4)))
                            + self.animFrames[14]
                            * GameCanvas.cosFixed((256 - (self.animFrames[8] << 4)))) >> 8)
                            * 133) >> 8;
                }

                if (self.kind == 100) {
                    if (self.animFrames[9] > 0) {
                        // Kind 100 steps its arcTable index down until the threshold no longer
                        // exceeds animFrames[13]. An index below zero is reset to 0.
                        while (self.animFrames[9] > 0 && arcTable[self.animFrames[0]][self.animFrames[9]] > self.animFrames[13]) {
                            self.animFrames[9]--;
                        }
                    } else if (self.animFrames[9] < 0) {
                        self.animFrames[9] = (0);
                    }
                }

                self.flags |= 2048;
                hitResult = true;
                break;
            }
            // -2049 is ~2048, so this clears only the contact flag.
            self.flags &= -2049 /*~2048*/;
            hitResult = false;
            break;
        } while (true);
        boolean hit = hitResult;
        if (this == player || kind == 101) {
            if (hit) {
                // The player with animFrames[12] == 1 goes back to the saved position on both
                // axes. Otherwise only one tile on one axis is undone: animFrames[11] of 3 or 11
                // is horizontal, 0 or 7 is vertical, and any other value undoes nothing.
                if (this == player && animFrames[12] == 1) {
                    this.posY = savedY;
                    posX = savedX;
                } else {
                    if (animFrames[11] != 0 && animFrames[11] != 7) {
                        if (animFrames[11] == 3 || animFrames[11] == 11) {
                            posX -= ((posX - savedX > 0 ? 1 : -1) << 12);
                        }
                    } else {
                        this.posY -= ((this.posY - savedY > 0 ? 1 : -1) << 12);
                    }

                    setDirection(animFrames[11]);

                    if (this == player) {
                        GameCanvas.setBlockMask(294911, 5);
                    }
                }
                if (this == player && kind != 123) {
                    Hero.hitPlayer(4);
                    blinking = true;
                }
                if (kind == 101) {
                    onHit(0, 0, 2);
                    blinking = true;
                }
            } else {
                // savedX/savedY change only on frames with no hit, so they always hold the last
                // collision-free position.
                savedX = posX;
                savedY = this.posY;
            }
        }
        return hit;
    }

    private int getStat(int index) {
        if (animFrames == null) {
            return 0;
        }
        return animFrames[index];
    }

    private void resolveOverlap(
            Sprite other,
            int dx,
            int dy,
            int weightA,
            int weightB) {
        // Flags 512/1024 mark a sprite already pushed out of a wall on that axis. It is not moved
        // on that axis again, so the other sprite takes the whole offset. When both are
        // wall-blocked, the player keeps its place.
        if ((other.flags & 1536) != 0) {
            if ((other.flags & 512) != 0) {
                if (this == player && (flags & 512) != 0) {
                    other.posX += dx;
                } else {
                    posX -= dx;
                    flags |= 512;
                }
            }
            if ((other.flags & 1024) != 0) {
                if (this == player && (flags & 1024) != 0) {
                    other.posY += dy;
                } else {
                    this.posY -= dy;
                    flags |= 1024;
                }
            }
        } else if ((flags & 1536) != 0) {
            if ((flags & 512) != 0) {
                if (other == player && (other.flags & 512) != 0) {
                    posX -= dx;
                    flags |= 512;
                } else {
                    other.posX += dx;
                }
            }
            if ((flags & 1024) != 0) {
                if (other == player && (other.flags & 1024) != 0) {
                    this.posY -= dy;
                    flags |= 1024;
                } else {
                    other.posY += dy;
                }
            }
        } else if (this == player) {
            other.posX += dx;
            other.posY += dy;
        } else if (other == player) {
            posX -= dx;
            this.posY -= dy;
        } else {
            // Splits the offset by weight. With dx = 300, weightA = 1 and weightB = 2, other moves
            // +100 and this moves -200. weightA + weightB must not be zero.
            other.posX += dx * weightA / (weightA + weightB);
            other.posY += dy * weightA / (weightA + weightB);
            posX -= dx * weightB / (weightA + weightB);
            this.posY -= dy * weightB / (weightA + weightB);
        }
    }

    private static final int[] cornerXs = new int[3];
    private static final int[] cornerYs = new int[3];
    private static int cornerCount = 0;
    private static int flagB = 0;
    private static int bobCounter = 0;
    private static int boxHeight = 0;
    private static int baseSpeed = 0;
    private static final int[] gunScratch = new int[4];
    private static int[] slotState = new int[4];
    private int savedX;
    private int savedY;
    static boolean blinking;
    static int focusX;
    static int focusY;

    final void adjustSpeed(int input) {
        // animFrames[0] picks one of the two table rows and animFrames[9] indexes 0..6.
        // animFrames[10] is the highest index allowed and must stay within the tables.
        int index = (animFrames[9]);

        if (animFrames[9] == 0 && input > 0) {
            animFrames[9] = (input);
        }

        // Uses the index read before the bump above, so the first step out of index 0 accelerates
        // with entry 0. Scaled by 100/133: for example 180 * 100 / 133 = 135.
        int accelStep = accelTable[animFrames[0]][index] * 100 / 133;
        // Deceleration always uses entry 2 and is applied doubled: in row 0, 135 * 2 = 270 per
        // call.
        int decelStep = accelTable[animFrames[0]][2] * 100 / 133;

        if (input > 0) {
            animFrames[13] += accelStep;
            if (animFrames[13] >= arcTable[animFrames[0]][index]) {
                if (animFrames[9] < animFrames[10]) {
                    animFrames[9]++;
                } else {
                    animFrames[9] = (animFrames[10]);
                    animFrames[13] = arcTable[animFrames[0]][index];
                }
            }
        } else if (input < 0) {
            if (animFrames[9] == 0) {
                return;
            }
            animFrames[13] -= decelStep << 1;
            if (index >= 1 && animFrames[13] <= arcTable[animFrames[0]][index - 1]) {
                animFrames[13] = arcTable[animFrames[0]][index - 1];
                animFrames[9]--;
            }
        }
    }

    final void updateMomentum(int input) {
        if (input == 0) {
            animFrames[18] = 0;
            return;
        }
        int saved = animFrames[13];
        // Temporarily boosts animFrames[13] by 17/10 when it is negative, by 3/2 below entry 2 and
        // by 5/4 below entry 3. The saved value is restored at the end.
        if (animFrames[13] < 0) {
            animFrames[13] *= 17;
            animFrames[13] /= 10;
        } else if (animFrames[13] < arcTable[animFrames[0]][2]) {
            animFrames[13] *= 3;
            animFrames[13] /= 2;
        } else if (animFrames[13] < arcTable[animFrames[0]][3]) {
            animFrames[13] *= 5;
            animFrames[13] /= 4;
        }
        if (input > 0) {
            // Adds only while |animFrames[18]| is under 2/3 of the boosted value. For example,
            // 1000 is boosted to 1500 in row 0, the limit is 1000 and each call adds 1127.
            if (Math.abs(animFrames[18]) < Math.abs((animFrames[13] << 1) / 3)) {
                animFrames[18] += animFrames[13] * 100 / 133;
            }
        } else if (Math.abs(animFrames[18]) < Math.abs((animFrames[13] << 1) / 3)) {
            animFrames[18] -= animFrames[13] * 100 / 133;
        }
        animFrames[13] = saved;
    }

}
