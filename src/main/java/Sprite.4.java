public class Sprite {

    static final int KIND_HERO_WEAKSHOT3 = 18954;
    private static final int KIND_HERO_STRIKE = 19211;
    private static final int KIND_HERO_HURT = 19212;
    private static final int KIND_HERO_SHOT = 19213;
    private static final int KIND_SPAWNER = 19215;
    public static final int KIND_CONE = 17168;
    private static final int KIND_PROJECTILE = 2112;

    private static final int STATE_SPAWNING = 3;
    private static final int STATE_DEAD = 6;

    private static final int ATTR_FACING = 9;
    private static final int ATTR_AI_SUBSTATE = 6;
    private static final int TIMER_INVULN = 22;
    private static final int DEATH_EXPLOSION_FRAME = 66;

    int posX;
    int posY;
    int spriteParam;
    int kind;
    int flags;
    int cooldown = 999;
    int delay;
    int targetIndex = -1;
    int state;
    int facing;
    int dir;
    int health;
    SpriteSheet collider;
    int animIndex;
    int actionArg1;
    int[] bounds;
    int[] attributes;
    private int[][] tileGrid;
    Sprite owner;
    Sprite companion;
    static Hero player;
    static Sprite focus;
    static int bobAmplitude = 8;
    private static int[] rect = new int[4];
    private static int[] boundsBuffer = new int[4];
    private static int[] waveTable = {0, -1, -2, -3, -4, -5, -4, -3, -2, -1};
    private static int lastIndex = -1;
    private static int lastValue = -1;
    private static short[][] kXQuadSolutions = {
        {2500, 2800, 3100, 3500, 3900, 4400, 4400},
        {-2200, 0, 1000, 1500, 2200, 3300, 3800}
    };
    int[] animFrames;
    private static int bobCounter = 0;
    static final int[][] pointOffsets = {{0, -4, 4, -2, 2}, {-4, -2, -2, 4, 4}};

    /**
     * Always builds a kind 26 sprite with no attribute array and sets bits 31 and 30 on top of
     * extraFlags. x and y are in pixels.
     */
    static Sprite createSprite(int variant, int frame, int x, int y, int param, int extraFlags) {
        Sprite afb = new Sprite(26, variant, x, y, (int[]) null);
        afb.spriteParam = param;
        afb.flags |= (1 << 31) | (1 << 30);
        afb.flags |= extraFlags;
        afb.setFrame(frame);
        return afb;
    }

    final void snapY() {
        if ((kind & 256) != 0 && kind == KIND_HERO_STRIKE && attributes[9] == 4) {
            posY = owner.bounds[1] - 256;
            return;
        }
        // Positions are fixed point with 8 fraction bits, and tiles are 16 px, so one tile is 4096
        // units. The 2048 added here is half a tile, so the centre column is probed.
        int tx = (posX + 2048 >> 8) / 16;
        int ty = (posY >> 8) / 16;
        // walk down until ground is reached
        do {
            int left = GameCanvas.cellValue(tx - 1, ty);
            int right = GameCanvas.cellValue(tx, ty);
            if (isSolidType(left) || isSolidType(right)) {
                break;
            }
            ty++;
        } while (ty < GameCanvas.cursorRow - 1);
        // then back up out of the ground
        int left;
        int right;
        // Climbs while either probe cell is solid, but never goes above row 0.
        do {
            left = GameCanvas.cellValue(tx - 1, ty);
            right = GameCanvas.cellValue(tx, ty);
        } while ((isSolidType(left) || isSolidType(right)) && --ty > 0);
        // Puts the sprite on the bottom pixel row of the first clear tile. For example, ty = 5
        // gives 5 * 4096 + 3840 = 24320, which is pixel 95.
        posY = (ty << 8 << 4) + 3840;
        followSlope();
    }

    static boolean isClearTile(int column, int row) {
        return isRangedType(GameCanvas.cellValue(column, row));
    }

    /**
     * The tile at (column, row) must be a ranged type. The three cells below it in bodyColumn must
     * not be solid.
     */
    static boolean isClearArea(int column, int bodyColumn, int row, int h) {
        if (isClearTile(column, row)
                && !isSolidType(GameCanvas.cellValue(bodyColumn, row + 1))
                && !isSolidType(GameCanvas.cellValue(bodyColumn, row + 2))
                && !isSolidType(GameCanvas.cellValue(bodyColumn, row + 3))) {
            return true;
        }
        return false;
    }

    /**
     * Passes when the tile is a ranged type and the two cells under it are not both solid.
     */
    static boolean isLandingSpot(int column, int row) {
        if (isRangedType(GameCanvas.cellValue(column, row))
                && !(isSolidType(GameCanvas.cellValue(column, row + 1))
                && isSolidType(GameCanvas.cellValue(column, row + 2)))) {
            return true;
        }
        return false;
    }

    /**
     * Scans sideways in one row of tiles, in the direction given by the mirror bit (flags bit 0).
     * It keeps scanning until a non-solid cell appears. The result is 1 px inside that cell's left
     * edge, or on its rightmost pixel when mirrored.
     */
    public final int findGroundY(int x, int y) {
        if ((flags & 1) == 0) {
            int col = x / 16;
            while (true) {
                int row = y / 16;
                if (!isSolidType(GameCanvas.cellValue(col, row))) {
                    return (col << 4) + 1;
                }
                col++;
            }
        }
        x += 3;
        int col = x / 16;
        while (true) {
            int row = y / 16;
            if (!isSolidType(GameCanvas.cellValue(col, row))) {
                return (col << 4) + 15;
            }
            col--;
        }
    }

    /**
     * Returns c/2 rounded up, where c = degrees * 16 / 90 truncated. For example, 45 gives c = 8
     * and a result of 4, while 56 gives c = 9 and a result of 5.
     */
    private static int degreesToCones(int degrees) {
        int a;
        int b = degrees << 4;
        int c = b / 90;
        a = c / 2;
        return a + c % 2;
    }

    /**
     * Probes this step from the current position to (targetX, targetY). It damages the hit sprite
     * whose posX is nearest targetX, then scans the tiles for a wall. Returns true when this
     * sprite was consumed or stopped.
     */
    private boolean seekTarget(int targetX, int targetY) {
        int startX = posX, startY = posY;
        Sprite bSprite = null;
        int reach = attributes[4];
        // The default hit box is 3 px either side of posX and sits at the bob height below posY.
        // Reach 9 widens it to 8 px either side and 3 px up and down.
        bounds[0] = posX - 768;
        bounds[2] = posX + 768;
        bounds[1] = posY + (bobAmplitude << 8);
        bounds[3] = posY + (bobAmplitude << 8);
        if (reach == 9) {
            bounds[0] = posX - 2048;
            bounds[2] = posX + 2048;
            bounds[1] = posY + (bobAmplitude << 8) - 768;
            bounds[3] = posY + (bobAmplitude << 8) + 768;
        }
        if (reach != 4) {
            // stretch the hit box over the whole distance of this step
            if (startX > targetX) {
                bounds[0] -= startX - targetX;
            } else {
                bounds[2] += targetX - startX;
            }
            if (startY > targetY) {
                bounds[1] -= startY - targetY;
            } else {
                bounds[3] += targetY - startY;
            }
        }
        // rect is shared scratch. For kinds 54 and 42 it holds the candidate's frame bounds
        // shifted to world position, and it is only read for the candidate that just filled it.
        for (int index = 0; index < GameCanvas.actorCount; index++) {
            Sprite candidate = GameCanvas.actorPool[index];
            if (!isTargetable(candidate)) {
                continue;
            }
            if (candidate.kind == KIND_HERO_STRIKE && candidate.state == 6) {
                continue;
            }
            if (candidate.kind == KIND_HERO_HURT && (candidate.state == 6 || candidate.state == 8 || candidate.animIndex == 38)) {
                continue;
            }
            if (!candidate.isVisible()) {
                continue;
            }
            Sprite afbeing = candidate;
            Sprite afb = this;
            boolean collision;
            if ((afbeing.kind != KIND_HERO_STRIKE && afbeing.kind != KIND_HERO_WEAKSHOT3
                    || afbeing.kind == KIND_HERO_WEAKSHOT3 && player.health > 0 && afbeing.animIndex != 206 && afbeing.animIndex != 207
                    || afbeing.kind == KIND_HERO_STRIKE && afbeing.health > 0
                    || afbeing.kind == KIND_HERO_HURT && afbeing.health > 0)
                    && (afb.owner == null || ((afb.flags & 1) == 0 ? afbeing.posX > afb.owner.posX : afbeing.posX < afb.owner.posX))) {
                int[] targetBounds = afbeing.getBounds();
                if (afbeing.kind == 54 || afbeing.kind == 42) {
                    afbeing.collider.computeFrameBounds(rect, afbeing.animIndex, afbeing.actionArg1, 0, 0, afbeing.flags, 0, 0);
                    rect[0] += afbeing.posX;
                    rect[1] += afbeing.posY;
                    rect[2] += afbeing.posX;
                    rect[3] += afbeing.posY;
                }
                if (isTargetable(afbeing)) {
                    targetBounds[0] = afbeing.posX - 2048;
                    targetBounds[2] = afbeing.posX + 2048;
                }
                if (afbeing.kind == 54 || afbeing.kind == 42) {
                    collision = overlaps(rect, afb.bounds);
                } else if (afbeing.kind == KIND_HERO_HURT) {
                    afbeing.collider.computeRegionBounds(rect, 0, afbeing.posX, afbeing.posY, afbeing.flags, 0, 0);
                    collision = overlaps(rect, afb.bounds);
                } else if (overlaps(afb.bounds, afbeing.getBounds())) {
                    collision = true;
                } else {
                    collision = false;
                }
            } else {
                collision = false;
            }
            if (collision) {
                // On a tie in horizontal distance, the candidate found earlier wins.
                if (bSprite == null || Math.abs(targetX - bSprite.posX) > Math.abs(targetX - candidate.posX)) {
                    bSprite = candidate;
                }
            }
        }
        if (bSprite != null) {
            // companion is set only for the duration of onHit, so the victim can read the
            // attacker's mirror bit and position. The KIND_HERO_HURT branch dereferences it.
            bSprite.companion = this;
            if (reach == 0) {
                bSprite.onHit(10, flags & 1, 5);
            } else if (reach == 4) {
                bSprite.onHit(10, flags & 1, 4);
            } else if (reach == 9) {
                bSprite.onHit(50, flags & 1, 4);
            }
            bSprite.companion = null;
            // Every reach except 9 ends here. Hitting a KIND_HERO_WEAKSHOT3 keeps this sprite with
            // state 1 and dir -1, and any other hit removes it.
            if (reach != 9) {
                if (bSprite.kind == KIND_HERO_WEAKSHOT3) {
                    state = 1;
                    dir = -1;
                    return true;
                }
                GameCanvas.removeItem(this);
                return true;
            }
            setFrame(11);
        }
        if (bSprite == null || (reach == 9 && animIndex == 11)) {
            // Columns are in tiles and the row is taken 5 px (1280 units) above targetY. Moving
            // endCol one step past the start column makes the loop include the start column.
            int startCol = targetX / 4096;
            int endCol = startX / 4096;
            int row = (targetY - 1280) / 4096;
            if (targetX > startX) {
                endCol--;
            } else {
                endCol++;
            }
            // scan the tiles back from the target towards the start for a wall
            for (int col = startCol; col != endCol; col += targetX > startX ? -1 : 1) {
                // Reach 9 checks the tile just ahead of the facing direction, col + 1 or col - 2.
                // It spawns a cone there instead of the impact sprites.
                if (reach == 9
                        && ((flags & 1) == 0 && isSolidType(GameCanvas.cellValue(col + 1, row))
                        || (flags & 1) != 0 && isSolidType(GameCanvas.cellValue(col - 2, row)))) {
                    int afMon[] = new int[owner.attributes.length];
                    // Sprite constructors here take pixel coordinates, hence col << 4 and posY >>
                    // 8.
                    Sprite bbSmi = new Sprite(KIND_CONE, 9, col << 4, posY >> 8, afMon);
                    bbSmi.setMirrored((flags & 1) != 0 ? 1 : 0);
                    bbSmi.setFlags(1);
                    bbSmi.setFrame(12);
                    GameCanvas.removeItem(this);
                    return true;
                }
                if (isSolidType(GameCanvas.cellValue(col, row))) {
                    int afMon[] = {31, 0, 1};
                    // Places the impact sprite on the wall face that is nearest the incoming
                    // direction.
                    int x = (flags & 1) != 0 ? (col + 1) << 4 : (col << 4) + 8;
                    Sprite afUFO = new Sprite(8, 6, x, posY >> 8, afMon);
                    afUFO.setMirrored((flags & 1) != 0 ? 1 : 0);
                    posX = -65535;
                    GameCanvas.removeItem(this);
                    int cX = (col + ((flags & 1) != 0 ? 1 : 0) << 4) - ((flags & 1) != 0 ? 0 : 1),
                            cY = posY >> 8;

                    int[] ba = new int[]{12, 4, 1, 0, 256, 0, 0};
                    Sprite lgLaser = new Sprite(30, -1, cX, cY, ba);
                    lgLaser.tileGrid = new int[12][];
                    lgLaser.update();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lists the kind and animation combinations that seekTarget may hit. onHit reacts to the same
     * kinds.
     */
    private static boolean isTargetable(Sprite s) {
        boolean isTargetable = false;
        if (s.kind == KIND_HERO_STRIKE && (s.state != 8) && (s.state != 11 || (s.state == 11 && (s.animIndex != 43 || s.animIndex != 45)))) {
            isTargetable = true;
        } else if (s.kind == KIND_HERO_WEAKSHOT3) {
            isTargetable = true;
        } else if (s.kind == KIND_HERO_HURT) {
            isTargetable = true;
        } else if (s.kind == 9 && s.collider == GameCanvas.fonts[12] && (s.animIndex == 33 || s.animIndex == 34)) {
            isTargetable = true;
        } else if (s.kind == 29 && (s.animIndex == 26 || s.animIndex == 28 || s.animIndex == 30 || s.animIndex == 32)) {
            isTargetable = true;
        } else if (s.kind == 42 && s.state == 1) {
            isTargetable = true;
        } else if (s.kind == 54 && s.animIndex == 1) {
            isTargetable = true;
        } else if (s.kind == 102) {
            isTargetable = true;
        }

        return isTargetable;
    }

    /**
     * Bit 22 is set only when fl >= 10. Bit 21, the active bit read by isActive, follows the
     * lowest bit of fl.
     */
    final void setFlags(int fl) {
        if (fl >= 10) {
            flags |= (1 << 22);
        } else {
            flags &= ~(1 << 22);
        }
        switch (fl & 1) {
        case 0:
            flags &= ~(1 << 21);
            break;
        case 1:
            flags |= (1 << 21);
            break;
        }
    }

    final void activate() {
        flags |= (1 << 21);
        // Refreshes bounds right after the sprite becomes active.
        getBounds();
    }

    final void deactivate() {
        flags &= ~(1 << 21);
        if (this == GameCanvas.focusActor) {
            GameCanvas.focusActor = null;
            // Clears the focus before applyMoveFlags runs.
            applyMoveFlags();
        }
    }

    final boolean isActive() {
        if ((flags & (1 << 21)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * attributes[3..5] hold the ids of sprites that must all overlap this one, and
     * attributes[6..8] hold the ids of the sprites to act on. Ids that resolve to null are
     * skipped. If all three required ids resolve to null, nothing happens.
     */
    private void tryAction(boolean activated) {
        Sprite ca[] = new Sprite[3];
        Sprite cb[] = new Sprite[3];
        boolean collides = false;

        for (int i = 0; i < cb.length; i++) {
            ca[i] = GameCanvas.findItemById(attributes[3 + i]);
        }

        for (int i = 0; i < cb.length; i++) {
            cb[i] = GameCanvas.findItemById(attributes[6 + i]);
        }

        for (int i = 0; i < ca.length; i++) {
            if (ca[i] != null) {
                if (overlaps(getBounds(), ca[i].getBounds())) {
                    collides = true;
                } else {
                    collides = false;
                    break;
                }
            }
        }

        // attributes[2] picks the mode. Mode 0 starts a task or activates the targets, and mode 1
        // ends a task or deactivates them. Mode 2 saves a snapshot, and mode 4 advances the level.
        // Every mode removes this sprite once it fires.
        if (collides) {
            switch (attributes[2]) {
            case 0:
            case 1:
                for (int i = 0; i < cb.length; i++) {
                    // When activated, only the first non-negative target id is used.
                    if (activated) {
                        if (attributes[6 + i] >= 0) {
                            if (attributes[2] == 0) {
                                GameCanvas.startTask(attributes[6 + i]);
                            } else if (attributes[2] == 1) {
                                GameCanvas.endTask();
                            }
                            break;
                        }
                    } else {
                        if (cb[i] != null) {
                            if (attributes[2] == 0) {
                                cb[i].activate();
                            } else {
                                cb[i].deactivate();
                            }
                        }
                    }
                }
                break;
            case 2:
                for (int i = 0; i < ca.length; i++) {
                    if (ca[i] == player) {
                        // No save happens while the player is in state 2 or 4 or has no health,
                        // unless this is the final stage. The trigger stays in place so it can
                        // fire later.
                        if (!GameCanvas.isFinalStage() && (player.state == 2 || player.state == 4 || player.health <= 0)) {
                            return;
                        }
                    }
                }
                GameCanvas.removeItem(this);
                GameCanvas.saveSnapshot();
                return;
            case 4:
                GameCanvas.advanceLevel();
            }
            GameCanvas.removeItem(this);
        }
    }

    final void setMirrored(int val) {
        if (val == 1) {
            flags |= 1;
        } else {
            flags &= ~1;
        }
    }

    final void startAnim(int animIndex, int facing) {
        setFrame(animIndex);
        state = 0;
        this.facing = facing;
        // A projectile started with facing 1 gets attributes[5] = 12.
        if (kind == KIND_PROJECTILE) {
            if (facing == 1) {
                attributes[5] = 12;
            }
        }
    }

    final boolean isInRange() {
        Hero hero = player;

        // Works in pixels, and the offsets move both points up to head height before measuring.
        int x = posX >> 8,
                y = posY >> 8;
        if (kind == KIND_HERO_STRIKE) {
            y -= 43;
        }
        if (kind == KIND_HERO_HURT) {
            y -= 36;
        }
        int heroX = hero.posX >> 8,
                heroY = hero.posY >> 8;
        if (player.state == 7 && player.state == 8) {
            heroY -= 21;
        } else {
            heroY -= 36;
        }

        boolean inAir = hero.animIndex == 35;
        // Strike and hurt kinds ignore a hero who is showing animation 35.
        if (!inAir || (kind != KIND_HERO_STRIKE && kind != KIND_HERO_HURT)) {
            if (isAheadOf(player) || attributes[9] == 5) {
                // Mode 5 (attributes[9] == 5) skips the facing check. It allows 160 px of height
                // difference and a distance of 197, against 64 and 132 otherwise.
                if ((attributes[9] != 5 && Math.abs(heroY - y) < 64) || (attributes[9] == 5 && Math.abs(heroY - y) <= 160)) {
                    if ((attributes[9] != 5 && GameCanvas.approximateMagnitude(x - heroX, y - heroY) <= 132) || (attributes[9] == 5 && GameCanvas.approximateMagnitude(x - heroX, y - heroY) <= 197)) {
                        if (isPathClear(x, y, heroX, heroY)) {
                            // State 3 and substate 2 are set only on entry, so repeated calls do
                            // not reset an attack that is already running.
                            if (state != 3 && state != 4) {
                                state = 3;
                                attributes[6] = 2;
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    void onHit(int damage, int fl, int attackType) {
        switch (kind) {
        case 9:
            if (animIndex == 33 || animIndex == 34) {
                setFrame(32);
            }
            break;
        case 102:
            setAnimationState();
            break;
        case 29:
            Sprite afBomb = this;
            afBomb.health = 0;
            switch (afBomb.animIndex) {
            case 26:
                afBomb.setFrame(27);
                afBomb.spawnSparks();
                break;
            case 28:
                afBomb.setFrame(29);
                afBomb.spawnSparks();
                break;
            case 30:
                afBomb.setFrame(31);
                afBomb.spawnSparks();
                break;
            case 32:
                afBomb.setFrame(33);
                afBomb.spawnSparks();
                break;
            }
            break;
        case 42:
            Sprite afBullet = this;
            if (state == 1) {
                afBullet.state = 0;
                afBullet.facing = 2;
                afBullet.animIndex = 22;
            }
            break;
        case 54:
            Sprite afZombie = this;
            if (state == 0) {
                afZombie.state = 1;
                afZombie.attributes[0] = 2;
            }
            break;
        case 101:
            Sprite afEgg = this;
            // Hit damage depends on attackType, giving 10, 20 or 30, and the damage argument is
            // ignored. Setting attributes[3] to -4 blocks further hits while it stays negative.
            if (attributes[3] >= 0) {
                switch (attackType) {
                case 0:
                    afEgg.health -= 10;
                    break;
                case 1:
                    afEgg.health -= 20;
                    break;
                case 2:
                    afEgg.health -= 30;
                    break;
                }
                if (afEgg.health <= 0) {
                    afEgg.setFrame(16);
                    afEgg.state = STATE_SPAWNING;
                    createCar(0, afEgg.posX, afEgg.posY);
                } else {
                    afEgg.setFrame(21 + afEgg.animFrames[8]);
                }
                afEgg.attributes[3] = -4;
            }
            break;
        case KIND_HERO_STRIKE:
        case KIND_SPAWNER:
            Sprite afAi = this;
            if (afAi.health <= 0 || afAi.state == STATE_DEAD) {
                break;
            }
            if ((afAi.state != 0) && (afAi.facing == 6)) {
                break;
            }
            // In this pose a hit does no damage and only starts a 12 tick timer, and only when no
            // timer is running.
            if (afAi.state == 7 && (afAi.attributes[ATTR_FACING] == 3 || afAi.attributes[ATTR_FACING] == 4)) {
                if (afAi.attributes[TIMER_INVULN] <= 0) {
                    afAi.attributes[TIMER_INVULN] = 12;
                }
                break;
            }
            // Hits are ignored during these animation frames.
            if (afAi.animIndex == 18 || afAi.animIndex == 14
                    || afAi.animIndex == 17 || afAi.animIndex == 15
                    || afAi.animIndex == 16 || afAi.animIndex == 33
                    || afAi.animIndex == 38) {
                break;
            }
            afAi.health -= damage;
            if (afAi.companion != null) {
                // Sets the mirror bit to the opposite of the attacker's.
                switch (fl & 1) {
                case 0:
                    afAi.flags |= (1 << 0);
                    break;
                default:
                    afAi.flags &= ~(1 << 0);
                }
            }
            if (afAi.health <= 0) {
                if (afAi.attributes[ATTR_FACING] == 5) {
                    afAi.setActionTimed(64, 6);
                } else {
                    // attackTypes 4, 5 and 1 play action 5 with facing 6, which also zeroes health
                    // and attributes[10]. Type 15 leaves the state unchanged, and any other type
                    // marks the sprite dead.
                    switch (attackType) {
                    case 5:
                    case 4:
                        afAi.setActionTimed(5, 6);
                        break;
                    case 15:
                        break;
                    case 1:
                        afAi.setActionTimed(5, 6);
                        break;
                    default:
                        afAi.state = STATE_DEAD;
                        afAi.attributes[10] = 0;
                        break;
                    }
                }
                afAi.flags |= (1 << 30);
                break;
            } else {
                if (afAi.state != 0) {
                    if (attackType == 16) {
                        afAi.setFrame(DEATH_EXPLOSION_FRAME);
                    } else if ((afAi.flags & (1 << 17)) == 0) {
                        if (afAi.companion != null && afAi.companion.kind == 7) {
                            afAi.setFrame(9);
                        } else {
                            afAi.setFrame(9);
                        }
                    } else {
                        afAi.setFrame(10);
                    }
                }
                if (afAi.state != 4) {
                    afAi.state = STATE_SPAWNING;
                    afAi.attributes[ATTR_AI_SUBSTATE] = 1;
                } else {
                    afAi.facing = 0;
                    afAi.attributes[ATTR_AI_SUBSTATE] = 3;
                }
            }
            break;
        case KIND_HERO_HURT:
            Sprite afAiShooted = this;
            if (afAiShooted.health <= 0 || afAiShooted.state == STATE_DEAD) {
                break;
            }
            // A sprite whose attributes[16] is 2 sometimes ignores a hit, when the random roll
            // from 0 to 100 comes out at 10 or lower.
            if (afAiShooted.attributes[16] == 2 && GameCanvas.randomInRange(0, 100) <= 10) {
                break;
            }
            afAiShooted.health -= damage;
            if (afAiShooted.health > 0) {
                if (attackType == 5) {
                    if (afAiShooted.state != 0) {
                        if (afAiShooted.attributes[16] == 0) {
                            // Checks for a quarter of attributes[21]. For example, a value of 80
                            // switches to frame 21 once health is 20 or less.
                            if (afAiShooted.health <= (afAiShooted.attributes[21] >> 2)) {
                                afAiShooted.setFrame(21);
                                afAiShooted.attributes[16] = 1;
                            } else {
                                createSprite(31, 23, afAiShooted.posX >> 8, afAiShooted.companion.posY >> 8, 30, ((afAiShooted.companion.flags & 1) | (1 << 25) | (1 << 15) | (1 << 16)));
                            }
                        } else {
                            afAiShooted.setFrame(23 + afAiShooted.attributes[16]);
                        }
                    }
                    if (afAiShooted.state != 4) {
                        afAiShooted.state = STATE_SPAWNING;
                        afAiShooted.attributes[ATTR_AI_SUBSTATE] = 1;
                    }
                    break;
                } else if (attackType == 1) {
                    if (afAiShooted.attributes[16] == 0) {
                        afAiShooted.attributes[16] = 1;
                    }
                } else {
                    break;
                }
            }
            // This point is reached on death or on attackType 1. Facing 12 zeroes health, so both
            // paths end the sprite.
            Sprite afCai = afAiShooted;
            afCai.setActionTimed(26 + afCai.attributes[16], 12);
            break;
        case KIND_HERO_SHOT:
            break;
        default:
        }
    }

    final void setActionTimed(int act, int fac) {
        tryMove(act);
        state = 0;
        facing = fac;
        // Facings 6 and 12 are terminal and force health and attributes[10] to zero.
        if (fac == 6 || fac == 12) {
            health = 0;
            attributes[10] = 0;
        }
    }

    static boolean isPathClear(int x, int y, int tx, int ty) {
        // Takes two samples per tile of the longer axis, and always at least one. The start point
        // is not tested but the end point is. For example, going from (0,0) to (64,16) takes 8
        // steps of 8 px across and 2 px down.
        int dist = Math.max(Math.abs((tx - x) / 16), Math.abs((ty - y) / 16));
        int steps = dist << 1;
        if (steps < 1) {
            steps = 1;
        }
        int dx = (tx - x << 8) / steps;
        int dy = (ty - y << 8) / steps;
        x <<= 8;
        y <<= 8;

        for (int a = 0; a < steps; a++) {
            x += dx;
            y += dy;
            int cx = (x >> 8) / 16;
            int cy = (y >> 8) / 16;
            int mask = GameCanvas.cellValue(cx, cy);
            if (isSolidType(mask)) {
                return false;
            }
        }
        return true;
    }
}
