import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game jar in MicroEmulator (no window) and drives it as a player would: keys in, the
 * game's own state out. Game classes live in the MIDlet's class loader, so they are read by name.
 */
final class Phone {

    /**
     * Negative codes are for the navigation and soft keys. Digits, '*' and '#' are passed as their
     * chars (see type).
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static MIDlet midlet;
    private static String home;

    private Phone() {
    }

    /** Starts the game once per test JVM. */
    static synchronized void start() throws IOException {
        // A call while the game runs does nothing, so every test may begin with it.
        if (midlet == null) {
            if (home == null) {
                // The record store lives in files under a home of this test JVM's own, so it
                // survives a restart of the game and no other test sees it.
                home = Files.createTempDirectory("phone").toString();
                // The home is set only once, so restart keeps the same home and the stored
                // settings carry over.
                System.setProperty("user.home", home);
            }
            // The game.jar property overrides the default jar path.
            Headless.main(new String[] {"--rms", "file", System.getProperty("game.jar", "target/gloftmum3.jar")});
            // Every helper below reaches the game through this field.
            midlet = MIDletBridge.getCurrentMIDlet();
        }
    }

    /** Closes the MIDlet and starts the game anew; the record store stays, as on a phone. */
    static synchronized void restart() throws Exception {
        // midlet is cleared so that start launches again instead of returning at once.
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        midlet = null;
        start();
    }

    /** From the launch: the sound question (No), the title, any key, the main menu. */
    static void toMainMenu() throws Exception {
        start();
        expectScreen(2, 30000);
        press(FIRE);
        expectScreen(3, 5000);
        press(FIRE);
        expectScreen(6, 10000);
    }

    /** From the launch: New game, the preselected difficulty, level 1 in play. */
    static void toLevel1() throws Exception {
        toMainMenu();
        choose(1022);
        expectScreen(21, 5000);
        press(FIRE);
        expectScreen(5, 30000);
    }

    /** From the main menu: Continue, the level list's last row (Up wraps to it), level 7, the car. */
    static void playLevel7() throws Exception {
        choose(1037);
        expectScreen(12, 5000);
        press(UP);
        press(FIRE);
        expectScreen(5, 30000);
    }

    /** The player's sprite, Sprite.player. */
    static Object hero() throws Exception {
        return get("Sprite", "player");
    }

    static Object heroField(String field) throws Exception {
        return field(hero(), field);
    }

    static int heroInt(String field) throws Exception {
        return ((Number) heroField(field)).intValue();
    }

    /** Holds a key down for the given time, as a thumb on the keypad would. */
    static void hold(int keyCode, long millis) throws InterruptedException {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        Thread.sleep(millis);
        display.keyReleased(keyCode);
        // The pause after release lets the game see the release before the next step.
        Thread.sleep(200);
    }

    /** The car's physics slot i: 8 heading (0 east, 1 a step left of it), 13 speed. */
    static int carPhysics(int i) throws Exception {
        return ((int[]) heroField("carStats"))[i];
    }

    /** Moves the menu cursor onto the row showing the text id and selects it. */
    static void choose(int textId) throws Exception {
        int screen = getInt("GameCanvas", "gameState");
        // The pause menus (11, 18) keep their rows in a separate array.
        short[] rows = (short[]) get("GameCanvas", screen == 11 || screen == 18 ? "pauseMenuCodes" : "menuCodes");
        int row = 0;
        // A text id missing from the rows ends in ArrayIndexOutOfBoundsException.
        while (rows[row] != textId) {
            row++;
        }
        // Only Down is pressed, so rows above the cursor are reached through the wrap from the
        // last row.
        while (getInt("GameCanvas", "menuIndex") != row) {
            press(DOWN);
        }
        press(FIRE);
    }

    static MIDlet midlet() {
        return midlet;
    }

    static Class<?> gameClass(String name) throws ClassNotFoundException {
        // Loading through the MIDlet's class loader gives the very classes the running game uses,
        // so static fields show live state.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Object get(String cls, String field) throws Exception {
        Field f = gameClass(cls).getDeclaredField(field);
        f.setAccessible(true);
        // A null target means only static fields can be read.
        return f.get(null);
    }

    static void set(String cls, String field, Object value) throws Exception {
        Field f = gameClass(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static int getInt(String cls, String field) throws Exception {
        return ((Number) get(cls, field)).intValue();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key, holding it a few frames so the game's loop sees it. */
    static void press(int keyCode) throws InterruptedException {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        // 200 ms each way lets the game loop see both the press and the release.
        Thread.sleep(200);
        display.keyReleased(keyCode);
        Thread.sleep(200);
    }

    /** Types keys given as characters: digits, '*' and '#'. */
    static void type(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            // A char widens to its code; for example, '#' is 35.
            press(keys.charAt(i));
        }
    }

    /** From the launch into level n (1-6), through the level list that code #37# opens. */
    static void toLevel(int level) throws Exception {
        toMainMenu();
        type("#37#");
        Thread.sleep(300);
        choose(1037);
        expectScreen(12, 5000);
        // Row 0 of the level list is level 1, so level n is reached after n - 1 presses of Down.
        for (int i = 1; i < level; i++) {
            press(DOWN);
        }
        press(FIRE);
        expectScreen(5, 30000);
    }

    /** A field of a game object (a sprite), read by name up its class chain. */
    static Object field(Object object, String name) throws Exception {
        // The loop has no condition: it ends by returning, or by rethrowing once the top class
        // lacks the field.
        for (Class<?> c = object.getClass();; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    static int intOf(Object object, String name) throws Exception {
        return ((Number) field(object, name)).intValue();
    }

    /** The first level object of the kind (GameCanvas.entityPool), or null. */
    static Object sprite(int kind) throws Exception {
        Object[] pool = (Object[]) get("GameCanvas", "entityPool");
        // Only the first entityCount slots are live.
        for (int i = 0; i < getInt("GameCanvas", "entityCount"); i++) {
            if (intOf(pool[i], "kind") == kind) {
                return pool[i];
            }
        }
        return null;
    }

    static void expectScreen(int state, long millis) throws Exception {
        if (!waitForScreen(state, millis)) {
            throw new AssertionError("screen " + getInt("GameCanvas", "gameState") + ", expected " + state);
        }
    }

    /** Waits up to the given time for the screen state (GameCanvas.gameState) to become the one given. */
    static boolean waitForScreen(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (getInt("GameCanvas", "gameState") == state) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Waits up to the given time for the GameCanvas field to hold the value given. */
    static void expect(String field, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (getInt("GameCanvas", field) != value) {
            // The value is checked before the clock, so a value already in place passes even with
            // 0 ms.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " " + getInt("GameCanvas", field) + ", expected " + value);
            }
            Thread.sleep(50);
        }
    }

    /**
     * On a puzzle board in play, turns the cells of the route the game's own path search laid
     * (pathDirs: the move out of each cell, 1 down, 2 left, 4 up, 8 right) until each shows the
     * piece laid there, moving the cursor along the route.
     */
    static void solveBoard() throws Exception {
        byte[] dirs = (byte[]) get("GameCanvas", "pathDirs");
        int width = getInt("GameCanvas", "boardWidth");
        // The route is assumed to start at the top-left cell.
        int x = 0, y = 0;
        // Stops early once the board leaves play, for instance when the route is joined.
        for (int i = 1; i < getInt("GameCanvas", "pathLength") && getInt("GameCanvas", "subState") == 1; i++) {
            // Swapping the bit pairs of the previous move gives the side it entered by: right (8)
            // becomes left (2) and down (1) becomes up (4). Adding the next move gives the piece.
            // For example, entering moving right and leaving down gives 2 | 1 = 3.
            int piece = (dirs[i - 1] << 2 | dirs[i - 1] >> 2) & 15 | dirs[i];
            int col = getInt("GameCanvas", "boardCol"), row = getInt("GameCanvas", "boardRow");
            if (col != x || row != y) {
                // One step toward the cell is enough, since the route moves a single cell at a
                // time.
                press(col < x ? RIGHT : col > x ? LEFT : row < y ? DOWN : UP);
            }
            // Fire turns the cell until it shows the piece; this stops early if the board ends.
            while (getInt("GameCanvas", "subState") == 1 && ((byte[]) get("GameCanvas", "boardData"))[y * width + x] != piece) {
                press(FIRE);
            }
            x += dirs[i] == 8 ? 1 : dirs[i] == 2 ? -1 : 0;
            y += dirs[i] == 1 ? 1 : dirs[i] == 4 ? -1 : 0;
        }
    }
}
