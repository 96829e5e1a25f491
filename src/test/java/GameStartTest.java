/*
 * Starts the emulator and checks that the MIDlet is GloftMUM3 and that GameCanvas.frameCounter
 * grows by more than five in 1.5 seconds, which shows its game loop is running.
 */
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest {

    @Test
    public void theGameLoopRunsInTheEmulator() throws Exception {
        Phone.start();
        assertTrue(Phone.midlet().getClass().getName().equals("GloftMUM3"));
        int first = Phone.getInt("GameCanvas", "frameCounter");
        Thread.sleep(1500);
        int later = Phone.getInt("GameCanvas", "frameCounter");
        assertTrue("frames " + first + " -> " + later, later > first + 5);
        // The boot leaves screen 100 for the loader of /cm.
        assertNotEquals(100, Phone.getInt("GameCanvas", "gameState"));
    }
}
