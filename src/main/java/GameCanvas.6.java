import javax.microedition.lcdui.Canvas;

final class GameCanvas extends Canvas implements Runnable
{
    private static int currentTask;
    private static short[] menuLayoutE;
    private static short[] extraData;
    static boolean repaintNeeded;
    private static byte[][] bankData;
    static SpriteSheet[] fonts;
    private static Sprite activeSprite;
    private static SpriteSheet[] tileSprites;
    public static int cameraX;
    public static int cameraY;
    private static long spawnMask;
    private static Sprite[] entityPool;
    private static int entityCount;
    public static Monster[] characters;
    public static int effectCount;
    private static int fadeStep;
    static int spare;
    private static int entityIndex;
    private static byte[] animationData;
    private static boolean active;
    private static boolean needsReset;
    private static int taskStep;
    private static int taskPos;
    private static int scriptLength;
    private static int scriptPos;
    private static int instrCount;
    private static int scratchB;
    private static int camCurX;
    private static int camCurY;
    private static int camTargetX;
    private static int camTargetY;
    private static int camSteps;
    static Sprite[] activeEntities;
    private static int[] animBases;
    static int hiScore;

    // Each record: a count byte, then that many little-endian shorts:
    // type, variant, x, y, extra, followed by the type's parameters.
    private static void parseTasks(final byte[] array)
    {
        try
        {
            // Each parse starts with a new 300-slot pool and resets both counters.
            GameCanvas.entityPool = new Sprite[300];
            GameCanvas.entityIndex = 0;
            GameCanvas.entityCount = 0;
            short n2 = 0;
            while (n2 < array.length)
            {
                final int count = array[n2++] & 0xFF;
                final short[] array2 = new short[count];
                for (int i = 0; i < count; i++)
                {
                    // Two bytes form one little-endian short, low byte first: bytes 0x34, 0x12
                    // give 0x1234. The result is signed, so values of 0x8000 and above read as
                    // negative.
                    array2[i] = (short)((array[n2++] & 0xFF) | (array[n2++] & 0xFF) << 8);
                }
                int n4 = 0;
                short n6 = array2[n4++];
                final short n8 = array2[n4++];
                final short n10 = array2[n4++];
                final short n12 = array2[n4++];
                final short n14 = array2[n4++];
                // The type's parameters are whatever follows the five header shorts. A record with
                // a count below 5 gives a negative length here, which throws and ends parsing for
                // the rest of the array.
                final short[] array3 = new short[array2.length - 5];
                for (int j = 0; j < array3.length; ++j)
                {
                    array3[j] = array2[n4++];
                }
                Sprite sprite = null;
                switch (n6)
                {
                    case 0:
                    {
                        // Hero records replace the shared Sprite.hero. If a later hero record
                        // appears, it wins.
                        sprite = (Sprite.hero = new Hero());
                        Sprite.hero.init(18954, n10, n12, array3[0] != 0, array3[1], array3[4]);
                        break;
                    }
                    case 27:
                    {
                        if (array3[0] == 0)
                        {
                            sprite = new Sprite(42, n6, n10, n12, array3);
                        }
                        else if (array3[0] != 25 && array3[0] != 38 && array3[0] != 39)
                        {
                            sprite = new Sprite(9, n6, n10, n12, array3);
                        }
                        else
                        {
                            sprite = new Sprite(56, n6, n10, n12, array3);
                        }
                        break;
                    }
                    case 8:
                    case 31:
                    {
                        int n16 = 19211;
                        if (n6 == 31)
                        {
                            n16 = 19212;
                        }
                        sprite = new Monster();
                        final short[] array4 = array3;
                        final int n17 = n16;
                        final Sprite sprite2 = sprite;
                        sprite2.attrs = new int[23];
                        sprite2.kind = n17;
                        sprite2.variant = n8;
                        // Positions are stored in 8.8 fixed point, so a tile value of 10 becomes
                        // 2560.
                        sprite2.posX = n10 << 8;
                        sprite2.posY = n12 << 8;
                        sprite2.param = array4[1];
                        sprite2.attrs[11] = array4[2];
                        sprite2.attrs[8] = 0;
                        // Only a value of exactly 1 sets bit 0. Every other value clears it.
                        if (array4[0] == 1)
                        {
                            final Sprite sprite3 = sprite2;
                            sprite3.flags |= 0x1;
                        }
                        else
                        {
                            final Sprite sprite4 = sprite2;
                            sprite4.flags &= 0xFFFFFFFE;
                        }
                        switch (sprite2.kind)
                        {
                            case 19211:
                            {
                                if (array4[6] == 0)
                                {
                                    // A zero parameter means a random value from randomInRange(0,
                                    // 3). Any other value is used as given.
                                    sprite2.attrs[7] = randomInRange(0, 3);
                                }
                                else
                                {
                                    sprite2.attrs[7] = array4[6];
                                }
                                sprite2.attrs[13] = array4[3];
                                if (array4[7] == 2)
                                {
                                    sprite2.mode = 11;
                                }
                                else if (array4[7] == 4 || array4[7] == 3)
                                {
                                    sprite2.mode = 8;
                                }
                                else if (array4[7] == 5)
                                {
                                    sprite2.mode = 14;
                                    // Mode 14 always replaces attrs[7] with a random value from 4
                                    // to 6, ignoring the value set above.
                                    sprite2.attrs[7] = randomInRange(4, 6);
                                }
                                sprite2.subtype = array4[10];
                                if (sprite2.subtype == 34)
                                {
                                    sprite2.attrs[9] = 3;
                                }
                            }
                            // There is no break after the 19211 block, so kind 19211 runs this
                            // block too. Both monster kinds therefore get attrs 3, 4, 14 and 15,
                            // flag 0x2000000 and timer 20. A mode set above can be replaced here
                            // when array4[7] is 0 or 1.
                            case 19212:
                            {
                                // The 8.8 fixed-point scaling applies to these two parameters as
                                // well.
                                sprite2.attrs[3] = array4[4] << 8;
                                sprite2.attrs[4] = array4[5] << 8;
                                sprite2.attrs[14] = array4[8];
                                sprite2.attrs[15] = array4[9];
                                final Sprite sprite5 = sprite2;
                                sprite5.flags |= 0x2000000;
                                sprite2.timer = 20;
                                if (array4[7] == 0)
                                {
                                    sprite2.mode = 2;
                                }
                                else if (array4[7] == 1)
                                {
                                    sprite2.mode = 8;
                                    // Only kind 19212 takes its subtype from parameter 3. Kind
                                    // 19211 already set its subtype from parameter 10.
                                    if (sprite2.kind == 19212)
                                    {
                                        sprite2.subtype = array4[3];
                                    }
                                    if (sprite2.param == 0 && sprite2.kind == 19212)
                                    {
                                        sprite2.timer = 10;
                                    }
                                }
                                if (sprite2.kind == 19212)
                                {
                                    sprite2.attrs[16] = array4[6];
                                    sprite2.attrs[21] = sprite2.param;
                                    if (sprite2.subtype >= 43)
                                    {
                                        sprite2.attrs[9] = 3;
                                    }
                                }
                                // This runs after every earlier assignment, so attrs[9] always
                                // ends as array4[7]. The 3 stored for subtype 34 or subtype 43 and
                                // up does not survive.
                                sprite2.attrs[9] = array4[7];
                                break;
                            }
                        }
                        addItem(sprite2);
                        // The monster is also put into characters at slot effectCount, and the
                        // counter is then advanced. The counter is not reset at the start of this
                        // method, so repeated parses keep appending.
                        insertItem(GameCanvas.characters, sprite, GameCanvas.effectCount, GameCanvas.effectCount);
                        ++GameCanvas.effectCount;
                        break;
                    }
                    case 6:
                    {
                        sprite = new Sprite(9, n6, n10, n12, array3);
                        break;
                    }
                    case 9:
                    {
                        sprite = new Sprite(17168, n6, n10, n12, array3);
                        break;
                    }
                    case 10:
                    {
                        sprite = new Sprite(17169, n6, n10, n12, array3);
                        break;
                    }
                    case 11:
                    {
                        sprite = new Sprite(22, n6, n10, n12, array3);
                        break;
                    }
                    case 12:
                    {
                        if (array3[0] == 25 || array3[0] == 36 || array3[0] == 41)
                        {
                            sprite = new Sprite(45, n6, n10, n12, array3);
                        }
                        else if (array3[0] == 10 || array3[0] == 11)
                        {
                            sprite = new Sprite(62, n6, n10, n12, array3);
                        }
                        else
                        {
                            sprite = new Sprite(9, n6, n10, n12, array3);
                        }
                        break;
                    }
                    case 24:
                    {
                        sprite = new Sprite(33, n6, n10, n12, array3);
                        break;
                    }
                    case 26:
                    {
                        sprite = new Sprite(36, n6, n10, n12, array3);
                        break;
                    }
                    case 33:
                    {
                        sprite = new Sprite(40, n6, n10, n12, array3);
                        break;
                    }
                    case 35:
                    {
                        // The type is remapped to 11 before the sprite is built. The sheet lookup
                        // and the spawnMask bit below therefore use 11, not 35.
                        n6 = 11;
                        sprite = new Sprite(44, 11, n10, n12, array3);
                        break;
                    }
                    case 36:
                    {
                        sprite = new Sprite(48, n6, n10, n12, array3);
                        break;
                    }
                    case 34:
                    {
                        sprite = new Sprite(43, n6, n10, n12, array3);
                        break;
                    }
                    case 38:
                    {
                        sprite = new Sprite(50, n6, n10, n12, array3);
                        break;
                    }
                    case 49:
                    {
                        sprite = new Sprite(57, n6, n10, n12, array3);
                        break;
                    }
                    case 39:
                    {
                        // These types pass -1 as the type to the constructor. The sheet lookup
                        // below still uses the original type number.
                        sprite = new Sprite(53, -1, n10, n12, array3);
                        break;
                    }
                    case 41:
                    {
                        sprite = (Sprite.hero = new Hero());
                        Sprite.hero.init(100, n10, n12, false, array3[0], array3[1]);
                        break;
                    }
                    case 42:
                    {
                        sprite = new Sprite(54, n6, n10, n12, array3);
                        break;
                    }
                    case 45:
                    {
                        sprite = new Sprite(55, n6, n10, n12, array3);
                        break;
                    }
                    case 101:
                    {
                        sprite = new Sprite(19, -1, n10, n12, array3);
                        break;
                    }
                    case 102:
                    {
                        sprite = new Sprite(20, -1, n10, n12, array3);
                        break;
                    }
                    case 28:
                    {
                        sprite = new Sprite(29, n6, n10, n12, array3);
                        break;
                    }
                    case 109:
                    {
                        sprite = new Sprite(35, n6, n10, n12, array3);
                        break;
                    }
                    case 110:
                    {
                        sprite = new Sprite(37, n6, n10, n12, array3);
                        break;
                    }
                    case 112:
                    {
                        sprite = new Sprite(41, n6, n10, n12, array3);
                        break;
                    }
                    case 121:
                    {
                        sprite = new Sprite(58, n6, n10, n12, array3);
                        break;
                    }
                    case 122:
                    {
                        sprite = new Sprite(59, n6, n10, n12, array3);
                        break;
                    }
                    case 123:
                    {
                        sprite = new Sprite(137, n6, n10, n12, array3);
                        break;
                    }
                    case 48:
                    {
                        sprite = new Sprite(101, n6, n10, n12, array3);
                        break;
                    }
                    case 47:
                    {
                        if (array3[0] >= 6)
                        {
                            sprite = new Sprite(136, n6, n10, n12, array3);
                        }
                        else
                        {
                            sprite = new Sprite(111, n6, n10, n12, array3);
                        }
                        break;
                    }
                    case 54:
                    {
                        sprite = new Sprite(133, n6, n10, n12, array3);
                        break;
                    }
                    case 43:
                    {
                        sprite = new Sprite(102, n6, n10, n12, array3);
                        break;
                    }
                    case 23:
                    case 108:
                    case 113:
                    case 115:
                    case 116:
                    {
                        // these record types create no sprite
                        break;
                    }
                    case 104:
                    {
                        sprite = new Sprite(24, n6, n10, n12, array3);
                        break;
                    }
                    case 105:
                    {
                        sprite = new Sprite(25, n6, n10, n12, array3);
                        break;
                    }
                    case 106:
                    {
                        sprite = new Sprite(27, n6, n10, n12, array3);
                        break;
                    }
                    case 107:
                    {
                        sprite = new Sprite(28, n6, n10, n12, array3);
                        break;
                    }
                    case 118:
                    {
                        sprite = new Sprite(113, n6, n10, n12, array3);
                        break;
                    }
                    case 119:
                    {
                        sprite = new Sprite(118, n6, n10, n12, array3);
                        break;
                    }
                    case 117:
                    {
                        sprite = new Sprite(119, n6, n10, n12, array3);
                        break;
                    }
                    case 114:
                    {
                        sprite = new Sprite(103, n6, n10, n12, array3);
                        break;
                    }
                    default:
                    {
                        sprite = new Sprite(9, n6, n10, n12, array3);
                        break;
                    }
                }
                // Record types that build no sprite skip this block. They take no index, no sheet
                // and no spawnMask bit.
                if (sprite != null)
                {
                    sprite.setExtra(n14);
                    sprite.variant = n8;
                    final Sprite sprite6 = sprite;
                    final int n18 = n6;
                    // A sheet is attached only when the type number is a valid index into fonts.
                    // Each such type sets its bit in spawnMask. Java shifts a long by the low 6
                    // bits only, so types from 64 up would reuse bits 0 to 63.
                    if (n18 < GameCanvas.fonts.length)
                    {
                        sprite6.sheet = GameCanvas.fonts[n18];
                        GameCanvas.spawnMask |= 1L << n18;
                    }
                    // Indices count only the sprites actually created, in record order, starting
                    // at 0.
                    sprite.index = GameCanvas.entityIndex++;
                }
            }
        }
        catch (final Exception ex)
        {
        }
    }

    private static void releaseSlots()
    {
        // The last slot is left out of the release loop, and empty slots are skipped.
        for (int i = 0; i < GameCanvas.tileSprites.length - 1; ++i)
        {
            if (GameCanvas.tileSprites[i] != null)
            {
                GameCanvas.tileSprites[i].buildImages(0, 0, -1, -1);
                GameCanvas.tileSprites[i].releasePixels();
            }
        }
    }

    static boolean startTask(final int n)
    {
        new StringBuffer().append("StartTask(").append(n).append(")").toString();
        if (!GameCanvas.active)
        {
            GameCanvas.active = true;
        }
        // A negative task number still leaves the canvas active. It clears the step and the camera
        // pan and reports failure.
        if (n < 0)
        {
            GameCanvas.taskStep = -1;
            camTargetY = (camTargetX = 0);
            GameCanvas.camSteps = 0;
            return false;
        }
        GameCanvas.taskStep = 0;
        // The animation data starts with one byte that is skipped. After it come entries, each a
        // little-endian unsigned length followed by that many bytes. The loop skips n entries.
        // Example: with lengths 10 then 4, task 1 skips to position 1 + 2 + 10 = 13.
        for (GameCanvas.taskPos = 1, GameCanvas.scriptLength = getUShortLEUnsigned(GameCanvas.animationData, GameCanvas.taskPos); GameCanvas.taskStep < n; GameCanvas.scriptLength = getUShortLEUnsigned(GameCanvas.animationData, GameCanvas.taskPos))
        {
            ++GameCanvas.taskStep;
            GameCanvas.taskPos += 2 + GameCanvas.scriptLength;
        }
        // taskPos now points past the length field to the first script byte. For task 1 in the
        // example that is 15.
        GameCanvas.taskPos += 2;
        new StringBuffer().append("TaskLength: ").append(GameCanvas.scriptLength).append(" bytes").toString();
        // From here scriptLength holds the exclusive end position, not a size. In the example it
        // is 15 + 4 = 19.
        GameCanvas.scriptLength += GameCanvas.taskPos;
        GameCanvas.scriptPos = GameCanvas.taskPos;
        GameCanvas.instrCount = 0;
        GameCanvas.scratchB = 0;
        camTargetY = (camTargetX = 0);
        GameCanvas.camSteps = 0;
        // Each started task gets a fresh 40-entry entity table and 32 animation bases. endTask
        // releases them.
        GameCanvas.activeEntities = new Sprite[40];
        GameCanvas.animBases = new int[32];
        // The current camera is kept in 8.8 fixed point, matching sprite positions.
        GameCanvas.camCurX = GameCanvas.cameraX << 8;
        GameCanvas.camCurY = GameCanvas.cameraY << 8;
        GameCanvas.needsReset = false;
        return true;
    }

    static void endTask()
    {
        // Calling this again after the task has ended does nothing.
        if (!GameCanvas.active)
        {
            return;
        }
        GameCanvas.active = false;
        GameCanvas.currentTask = -1;
        GameCanvas.activeEntities = null;
        GameCanvas.animBases = null;
        // The pointer reset happens only if the task set needsReset. The flag is then cleared for
        // the next task.
        if (GameCanvas.needsReset)
        {
            setPointer(1019, -1);
        }
        GameCanvas.needsReset = false;
        GameCanvas.fadeStep = 0;
        // Ending a task always requests a repaint and resets fadeStep, currentTask and hiScore.
        GameCanvas.repaintNeeded = true;
        GameCanvas.hiScore = -1;
    }
}
