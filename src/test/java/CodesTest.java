/*
 * Types codes at the main menu and reads GameCanvas.inputFlags: #79# sets bit 5 and #78# sets bit
 * 6. A second #79# clears bit 5, so that code toggles it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CodesTest {

    private static int flags() throws Exception {
        return Phone.getInt("GameCanvas", "inputFlags");
    }

    @Test
    public void codes79And78SwitchTheReadoutsOnAndOff() throws Exception {
        Phone.toMainMenu();
        Phone.type("#79#");
        // Gives the running game time to act on the typed code before the flags are read.
        Thread.sleep(300);
        assertEquals(1 << 5, flags() & (1 << 5));
        Phone.type("#78#");
        Thread.sleep(300);
        assertEquals(1 << 6, flags() & (1 << 6));
        Phone.type("#79#");
        Thread.sleep(300);
        assertEquals(0, flags() & (1 << 5));
    }
}
