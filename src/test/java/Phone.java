import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game jar in MicroEmulator (no window) and drives it as a player would: keys in, the
 * game's own state out. Game classes live in the MIDlet's class loader, so they are read by name.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static MIDlet midlet;

    private Phone() {
    }

    /** Starts the game once per test JVM. */
    static synchronized void start() {
        if (midlet == null) {
            Headless.main(new String[] {System.getProperty("game.jar", "target/gloftmum3.jar")});
            midlet = MIDletBridge.getCurrentMIDlet();
        }
    }

    static MIDlet midlet() {
        return midlet;
    }

    static Class<?> gameClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Object get(String cls, String field) throws Exception {
        Field f = gameClass(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String cls, String field) throws Exception {
        return ((Number) get(cls, field)).intValue();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key, holding it a few frames so the game's loop sees it. */
    static void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(200);
        display().keyReleased(keyCode);
        Thread.sleep(200);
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
}
