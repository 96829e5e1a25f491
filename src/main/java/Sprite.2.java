import javax.microedition.lcdui.Graphics;

public class Sprite {

    final void render(Graphics graphics) {
        // Kind 48: platform that bobs, carries overlapping characters and can catch the player
        if (kind == 48) {
            // In mode 2, once the platform rests on a surface it stops carrying the player and
            // does nothing else this frame.
            if (attributes[3] == 2 && isTouchingSurface()) {
                if (player.collider == this) {
                    player.collider = null;
                    ((Sprite) player).attributes[24] = 0;
                }
                return;
            }
            Sprite target = this;
            // Bobbing pauses once the player has landed (attributes[13] set), except in mode 0.
            if (target.attributes[13] == 0 || target.attributes[3] == 0) {
                target.attributes[12]++;
                if (target.attributes[12] >= waveTable.length)
                    target.attributes[12] = 0;
                // waveTable holds pixel offsets 0 to -5, shifted into 1/256 units, so the platform
                // rises at most 5 px above its base y in attributes[8]. The index wraps after 10
                // steps.
                target.posY = target.attributes[8] + (waveTable[target.attributes[12]] << 8);
            }
            for (int index = 0; index < GameCanvas.effectCount; index++) {
                Sprite hit = GameCanvas.characters[index];
                if (overlaps(target.bounds, hit.getBounds2()) && hit.state != 6) {
                    hit.owner = target;
                    hit.attributes[19] = 1;
                    // Mode 0 carries overlapping characters sideways by attributes[10] and seats
                    // them 1 px (256) above the platform. Mode 1 moves them vertically by
                    // attributes[11]. They only move while the platform is visible.
                    if (target.attributes[3] == 0)
                        hit.setPosition(hit.posX + (GameCanvas.isVisibleItem(target) ? target.attributes[10] : 0),
                                target.posY - 256);
                    else if (target.attributes[3] == 1)
                        hit.setPosition(hit.posX,
                                hit.posY + (GameCanvas.isVisibleItem(target) ? target.attributes[11] : 0));
                }
            }
            if (target.attributes[3] != 2 || !target.isTouchingSurface()) {
                target.getBounds();
                int[] hbounds = Sprite.player.getBounds2();
                boolean active = false;
                if (((Sprite) Sprite.player).attributes[24] == 0
                        && (Sprite.player.animIndex == 15 || Sprite.player.animIndex == 13
                                || (target.kind == 48 && target.attributes[3] == 2 && target.attributes[14] > 135
                                        && target.attributes[14] < 270
                                        && (Sprite.player.state == 5 || Sprite.player.state == 1
                                                || Sprite.player.state == 6 || Sprite.player.animIndex == 45
                                                || Sprite.player.state == 7 || Sprite.player.state == 8)
                                        && !target.isTouchingSurface()))
                        && overlaps(target.getBounds(), hbounds) && Sprite.player.posY < target.bounds[3]) {
                    if (Sprite.player.state != 5 && Sprite.player.state != 1 && Sprite.player.state != 6
                            && Sprite.player.animIndex != 45 && Sprite.player.state != 7
                            && Sprite.player.state != 8)
                        ((Sprite) Sprite.player).setAnimationState();
                    // This seats the player 1 px above the platform top.
                    Sprite.player.posY = target.bounds[1] - 256;
                    ((Sprite) Sprite.player).attributes[24] = 1;
                    Sprite.player.collider = target;
                    active = true;
                } else if (Sprite.player.state == 5 || Sprite.player.state == 6 || Sprite.player.animIndex == 45
                        || Sprite.player.state == 7 || Sprite.player.state == 8) {
                    int[] tbounds = target.getBounds();
                    // The player must overlap horizontally, be within 768 (3 px) of the platform
                    // top and be above the platform's posY.
                    if (tbounds[0] <= hbounds[2] && tbounds[2] >= hbounds[0]
                            && (target.bounds[1] - Sprite.player.posY > 0
                                    ? target.bounds[1] - Sprite.player.posY
                                    : -(target.bounds[1] - Sprite.player.posY)) < 768
                            && Sprite.player.posY < target.posY) {
                        // Once the player already stands on a platform, only a platform whose
                        // minAbsDelta to the player's x is smaller takes over. This needs
                        // player.collider to be set whenever attributes[24] is 1, which every
                        // assignment here keeps.
                        if ((((Sprite) Sprite.player).attributes[24] == 0
                                || minAbsDelta(target.bounds[0], target.bounds[2], Sprite.player.posX) < minAbsDelta(
                                        Sprite.player.collider.bounds[0], Sprite.player.collider.bounds[2],
                                        Sprite.player.posX))) {
                            Sprite.player.posY = target.bounds[1] - 256;
                            ((Sprite) Sprite.player).attributes[24] = 1;
                            Sprite.player.collider = target;
                            active = true;
                        } else
                            active = false;
                    } else
                        active = false;
                } else
                    active = false;
                if (active) {
                    target.attributes[13] = 1;
                    // The frame advances only on every fourth animIndex.
                    if (target.animIndex % 4 == 0)
                        target.setFrame(1 + target.attributes[0]);
                }
            }
        }
        // The draw position is shifted 1 px left and moved down by bobAmplitude.
        int x = (posX >> 8) - 1 - GameCanvas.cameraX;
        int y = (this.posY >> 8) + bobAmplitude - GameCanvas.cameraY;
        // Kind 33: body drawn segment by segment along a curve
        if (kind == 33) {
            Graphics g = graphics;
            Sprite sprite = this;
            int ax = (posX >> 8) - GameCanvas.cameraX;
            int ay = (sprite.posY >> 8) - GameCanvas.cameraY;
            int facing = sprite.attributes[13];
            // 2304 is 9 px in 1/256 units, so this is the segment step split along the facing
            // angle.
            int spacingX = 2304 * GameCanvas.sinDegrees(facing >> 8) >> 8;
            int spacingY = 2304 * GameCanvas.sinDegrees(90 - (facing >> 8)) >> 8;
            // Facing is in 1/256 degree units: 5760 is 22.5 degrees, 23040 is 90 degrees and 2880
            // is half a step, so this rounds to the nearest 22.5 degree step. Facing 0 gives 25920
            // / 5760 = 4, and -90 degrees gives frame 0.
            int frameIndex = (facing + 23040 + 2880) / 5760;
            int pivotFrames = sprite.attributes[14];
            int tailFrames = sprite.attributes[3] - 1;
            int px = ax << 8;
            int py = ay << 8;
            sprite.collider.currentFrame = sprite.attributes[10];
            if (sprite.attributes[8] == 0)
                sprite.collider.drawFrame(g, 10, 0, ax, ay, sprite.flags, 0, 0);
            else
                sprite.collider.drawFrame(g, 23, 0, ax, ay, sprite.flags, 0, 0);
            py += 2304;
            for (int s = 1; s <= pivotFrames; s++) {
                // attributes[18] and [19] record this segment's world position, with the camera
                // offset added back.
                if (s == sprite.attributes[3] - 8) {
                    sprite.attributes[18] = (px >> 8) + GameCanvas.cameraX;
                    sprite.attributes[19] = (py >> 8) + GameCanvas.cameraY;
                    if (sprite.state == 2 && sprite.attributes[16] >= 0 && sprite.attributes[16] <= 20)
                        sprite.collider.drawFrame(g, 11,
                                GameCanvas.frameCounter % sprite.collider.getSequenceLength(11), px >> 8, py >> 8, 0, 0,
                                0);
                }
                if (sprite.attributes[8] == 0)
                    sprite.collider.drawFrame(g, 9 - frameIndex, 0, px >> 8, py >> 8, 0, 0, 0);
                else
                    sprite.collider.drawFrame(g, 22 - frameIndex, 0, px >> 8, py >> 8, 0, 0, 0);
                px += spacingX;
                // The divide by pivotFrames is only reached inside the loop, which never runs when
                // pivotFrames is below 1.
                px -= spacingX * GameCanvas.sinDegrees(90 - (s - 1) * 180 / pivotFrames) >> 9;
                py += spacingY;
            }
            int facing2 = sprite.attributes[22];
            // Tail segments bend back by at most 80 % of the body's horizontal step.
            int halfX = -spacingX * 80 / 100;
            int spacingY2 = 2304 * GameCanvas.sinDegrees(90 - (facing2 >> 8)) >> 8;
            // When attributes[8] is 0 the last tail segment is skipped here, because the end piece
            // is drawn after the loop instead.
            for (int s = pivotFrames + 1; s <= tailFrames && (sprite.attributes[8] != 0
                    || s != tailFrames); s++) {
                sprite.collider.drawFrame(g, 22 - frameIndex, 0, px >> 8, py >> 8, 0, 0, 0);
                if (pivotFrames + 1 != tailFrames)
                    px -= halfX * GameCanvas.sinDegrees(90 - (s - (pivotFrames + 1)) * 180
                            / (tailFrames - pivotFrames + 1)) >> 8;
                py += spacingY2;
                frameIndex = ((s - (pivotFrames + 1)) * 180 / (tailFrames - pivotFrames + 1) + 23040 + 2880)
                        / 5760;
            }
            int x2 = px >> 8;
            int y2 = py >> 8;
            if (sprite.attributes[8] == 0 && sprite.attributes[17] == 0)
                sprite.collider.drawFrame(g, 0, 0, x2, y2, sprite.flags, 0, 0);
            return;
        }
        // Kind 136 stays hidden while its kind-62 owner has attributes[7] below 3.
        if (kind == 136 && owner != null && owner.kind == 62 && owner.attributes[7] < 3)
            return;
        // Kind 53 is never drawn.
        if (collider == null || kind == 53)
            return;
        // Drawing priority is a frame of an animation, then a single image, then a sequence.
        if (actionArg2 >= 0) {
            collider.drawFrame(graphics, animIndex, actionArg1, x, y, flags, 0, 0);
            return;
        }
        if (animIndex >= 0) {
            collider.drawImage(graphics, animIndex, x, y, flags);
            return;
        }
        if (actionArg1 >= 0)
            collider.drawSequence(graphics, actionArg1, x, y, flags);
    }

    public void paint(Graphics graphics) {
        // Flag 0x800000 suppresses all drawing.
        if ((flags & 0x800000) != 0)
            return;
        if (GameCanvas.flagA || collider == null
                || collider != GameCanvas.fonts[14] || targetIndex == -1) {
            render(graphics);
            if (kind == 18954) {
                // Redraw tiles 40 and 41 lying under the sprite's area on top of it
                int left = (bounds[0] >> 8) - 8;
                int top = (bounds[1] >> 8) - 8;
                int right = (bounds[2] >> 8) + 8;
                int bottom = (bounds[3] >> 8) + 8;
                Graphics g = graphics;
                int maxX = (left / 16);
                int maxY = (top / 16);
                int minX = (right / 16);
                int minY = (bottom / 16);
                if (maxX < 0)
                    maxX = 0;
                else if (minX >= GameCanvas.counters[2])
                    minX = GameCanvas.counters[2] - 1;
                if (maxY < 0)
                    maxY = 0;
                else if (minY >= GameCanvas.bonusTimes[2])
                    minY = GameCanvas.bonusTimes[2] - 1;
                for (int tx = maxX; tx <= minX; tx++)
                    for (int ty = maxY; ty <= minY; ty++) {
                        // Tile ids run row-major, with counters[2] tiles per row.
                        int id = tx + ty * GameCanvas.counters[2];
                        int cx = (tx << 4) - GameCanvas.cameraX;
                        int cy = (ty << 4) - GameCanvas.cameraY;
                        int cell;
                        // The id is checked against the level record length before the cell is
                        // read.
                        if (GameCanvas.levelRecords[2] != null && id < GameCanvas.levelRecords[2].length
                                && ((cell = GameCanvas.cellValue(id % GameCanvas.counters[0],
                                        id / GameCanvas.counters[0])) == 40 || cell == 41))
                            GameCanvas.drawTile(g, id, cx, cy, 1);
                    }
            }
        }
    }

    static final boolean isHostileType(int id) {
        return (id >= 1 && id <= 6) || id == -1 || id == 11 || id == 41;
    }

    static final boolean isSolidType(int id) {
        // isSolidType is isHostileType without id 6.
        return (id >= 1 && id <= 5) || id == -1 || id == 11 || id == 41;
    }

    private static boolean isWalkableType(int id) {
        return (id >= 1 && id <= 5) || id == -1;
    }

    static final boolean isRangedType(int id) {
        return id >= 3 && id <= 5;
    }

    static final boolean isBossType(int id) {
        return id == 45;
    }

    static final boolean isTrapType(int id) {
        return id == 6;
    }

    static final boolean isItemType(int id) {
        return (id >= 20 && id <= 31) || (id >= 32 && id <= 35);
    }

    static final boolean isSpellType(int id) {
        return id == 25 || id == 31 || (id >= 32 && id <= 35);
    }

    static final boolean isCoinType(int id) {
        return id == 25 || (id >= 32 && id <= 33);
    }

    static final boolean isDoorType(int id) {
        return id == 31 || (id >= 34 && id <= 35);
    }

    static final boolean isKeyType(int id) {
        return id == 25 || id == 31;
    }

    static final boolean isPickupType(int id) {
        return id >= 32 && id <= 35;
    }

    static final boolean isPotionType(int id) {
        return id == 4;
    }

    private static boolean isTreasureType(int id) {
        return id == 7 || id == 8 || id == 9;
    }

    static final boolean isExitType(int id) {
        return id == 10 || id == 46;
    }

    static final boolean isSwitchType(int id) {
        return id == 46;
    }

    static final boolean isMineType(int id) {
        return id == 12;
    }

    final int[] getBounds() {
        if (bounds == null)
            bounds = new int[4];
        if (kind == 61) {
            // Kind 61 is centred on its position with half-extents in pixels. For example,
            // attributes[3] = 10 spans posX - 2560 to posX + 2560.
            bounds[0] = posX - (attributes[3] << 8);
            bounds[1] = posY - (attributes[4] << 8);
            bounds[2] = posX + (attributes[3] << 8);
            bounds[3] = posY + (attributes[4] << 8);
        } else if (kind == 19 || kind == 20 || kind == 24 || kind == 25 || kind == 28 || kind == 37 || kind == 119
                || kind == 113 || kind == 118 || kind == 58 || kind == 59 || kind == 137) {
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX + (attributes[0] << 8);
            bounds[3] = posY + (attributes[1] << 8);
        } else if (kind == 35) {
            bounds[0] = posX + (attributes[3] << 8);
            bounds[1] = posY + (attributes[4] << 8);
            bounds[2] = bounds[0] + (attributes[5] << 8);
            bounds[3] = bounds[1] + (attributes[6] << 8);
        } else if (kind == 27) {
            bounds[0] = posX;
            bounds[1] = posY;
            // 4096 is one 16 px tile in 1/256 units.
            bounds[2] = posX + 4096;
            bounds[3] = posY + 4096;
        } else if (kind == 41) {
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = bounds[0] + (attributes[0] << 8);
            bounds[3] = bounds[1] + (attributes[1] << 8);
        } else if (kind == 53) {
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = bounds[0] + (attributes[0] << 8);
            bounds[3] = bounds[1] + (attributes[1] << 8);
        } else if (collider != null && ((attributes2 & 0x1) != 0 || (flags & 0x40000000) != 0))
            updateBounds();
        return bounds;
    }

    final void updateBounds() {
        int px = 0;
        int py = 0;
        // This branch and the kind 54/42 branch read collider before the null check below, so they
        // require a collider.
        if ((flags & 0x2000000) != 0)
            collider.computeRegionBounds(bounds,
                    (collider.frameTable[5 * (collider.frameOffsets[animIndex] + actionArg1)] & 0xff)
                            | (collider.frameTable[5 * (collider.frameOffsets[animIndex] + actionArg1) + 4] & 0xc0)
                                    << 2,
                    px, py, flags, 0, 0);
        else if (kind == 54 || kind == 42)
            collider.computeGlyphBounds(bounds,
                    (collider.frameTable[5 * (collider.frameOffsets[animIndex] + actionArg1)] & 0xff)
                            | (collider.frameTable[5 * (collider.frameOffsets[animIndex] + actionArg1) + 4] & 0xc0)
                                    << 2,
                    px, py,
                    flags ^ collider.frameTable[5 * (collider.frameOffsets[animIndex] + actionArg1) + 4] & 0xf,
                    (flags & 0x1) != 0
                            ? px + collider.frameTable[5 * (collider.frameOffsets[animIndex] + actionArg1) + 2]
                            : px - collider.frameTable[5 * (collider.frameOffsets[animIndex] + actionArg1) + 2],
                    (flags & 0x2) != 0 ? py + collider.frameTable[5 * (collider.frameOffsets[animIndex] + actionArg1) + 3]
                            : py - collider.frameTable[5 * (collider.frameOffsets[animIndex] + actionArg1) + 3]);
        else if (collider == null)
            return;
        else if (actionArg2 >= 0)
            collider.computeFrameBounds(bounds, animIndex, actionArg1, px, py, flags, 0, 0);
        else if (animIndex >= 0) {
            bounds[0] = px;
            bounds[1] = py;
            bounds[2] = px + ((collider.widths[animIndex] & 0xff) << 8);
            bounds[3] = py + ((collider.heights[animIndex] & 0xff) << 8);
        } else if (actionArg1 >= 0)
            collider.computeRegionBounds(bounds, actionArg1, px, py, flags, 0, 0);
        // Every branch above builds bounds around the origin, and they are moved to the sprite
        // position here.
        bounds[0] = bounds[0] + posX;
        bounds[1] = bounds[1] + posY;
        bounds[2] = bounds[2] + posX;
        bounds[3] = bounds[3] + posY;
    }

    static final boolean overlaps(int[] box, int[] other) {
        return box[0] <= other[2] && box[2] >= other[0] && box[1] <= other[3] && box[3] >= other[1];
    }

    private static boolean containsPoint(int x, int y, int[] bounds) {
        return x >= bounds[0] && x <= bounds[2] && y >= bounds[1] && y <= bounds[3];
    }

    static final boolean inRange(int x, int y, int minX, int maxX, int minY, int maxY) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    final boolean isInsidePlayer() {
        return containsPoint(player.posX, player.posY, bounds);
    }

    final void updateProximity() {
        // The bounds are refreshed before attributes2 is reset, so getBounds still sees last
        // update's bit 0.
        getBounds();
        attributes2 = 0;
        hidden = false;
        if (overlaps(bounds, GameCanvas.viewBounds)
                || (kind == 43 && overlaps(bounds, GameCanvas.clipBounds))) {
            // 5 has bit 0 set, so on-screen sprites get their bounds recomputed by getBounds on
            // the next call. 1, for a position inside clipBounds only, has bit 0 set as well.
            attributes2 += 5;
            hidden = true;
        } else if (containsPoint(posX, posY, GameCanvas.clipBounds)) {
            attributes2++;
            hidden = true;
        }
    }

    final boolean isAheadOf(Sprite other) {
        // Flag bit 0 set means the sprite counts as facing toward smaller x.
        return (flags & 0x1) != 0 ? other.posX < posX : other.posX > posX;
    }

    final void faceTarget(Sprite other) {
        if (!isAheadOf(other))
            flags ^= 0x1;
    }

    private boolean isOnWalkableTile() {
        // Adding 2048 (half a tile) before dividing by 4096 picks the column under the sprite's
        // centre. For example, posX 5000 checks columns 1 and 0.
        return isItemType(GameCanvas.cellValue((posX + 2048) / 4096, posY / 4096))
                || isItemType(GameCanvas.cellValue((posX + 2048) / 4096 - 1, posY / 4096));
    }

    final boolean canStepAt(boolean canClip) {
        if (isSolidType(GameCanvas.cellValue((posX + 2048) / 4096, posY / 4096))
                || isSolidType(GameCanvas.cellValue((posX + 2048) / 4096 - 1, posY / 4096))) {
            // A solid tile only blocks the step if no item tile sits in those two cells.
            if (!isOnWalkableTile())
                return false;
        }
        if (canClip && !isOnWalkableTile()) {
            // Also check the tiles two rows above
            if (isSolidType(GameCanvas.cellValue((posX + 2048) / 4096, posY / 4096 - 2))
                    || isSolidType(GameCanvas.cellValue((posX + 2048) / 4096 - 1, posY / 4096 - 2))) {
                return false;
            }
        }
        return true;
    }

    final void tryMove(int frame) {
        int oldX = posX;
        int oldY = posY;
        setFrame(frame);
        if (!canStepAt((flags & 0x20000) == 0)) {
            posX = oldX;
            posY = oldY;
            // A rejected step restores the old position and clears flag 0x02000000.
            flags &= 0xfdffffff;
        }
    }

    int posX;
    int posY;
    int dy;
    int speedY;
    int delay;
    int kind;
    int flags;
    int cooldown = 999;
    int attributes2;
    int targetIndex = -1;
    int state;
    int facing;
    SpriteSheet collider;
    int animIndex;
    int actionArg1;
    int actionArg2;
    int[] bounds;
    int[] attributes;
    private int[][] tileGrid;
    Sprite owner;
    static Hero player;
    static Monster backdrop;
    private static Sprite currentEntity;
    boolean hidden = false;
    static int bobAmplitude = 8;
    private static int[] waveTable = new int[] { 0, -1, -2, -3, -4, -5, -4, -3, -2, -1 };
    private static int cachedIdx = -1;
    private static short[][] accelTable = new short[][] {
            new short[] { 180, 180, 180, 175, 115, 85, 40 },
            new short[] { -196, 0, 213, 201, 120, 90, 42 } };
    private static int bobCounter = 0;
    private static final int[] gunScratch = new int[4];
}
