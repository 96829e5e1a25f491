import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {

    @Test
    public void pauseMenuResumesRestartsAndLeaves() throws Exception {
        Phone.toLevel1();
        Phone.hold(Phone.RIGHT, 1000);
        int x = Phone.heroInt("posX");
        Phone.press(Phone.SOFT_LEFT);
        Phone.expectScreen(11, 5000);
        Phone.choose(1018);
        Phone.expectScreen(5, 5000);
        // While paused the hero must not move, so posX is unchanged after resuming.
        assertEquals(x, Phone.heroInt("posX"));

        // Options from the pause menu hold only sound and 1056; Back returns to the pause menu.
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(1023);
        Phone.expectScreen(16, 5000);
        assertArrayEquals(new short[] {1055, 1056}, (short[]) Phone.get("GameCanvas", "menuCodes"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.expectScreen(11, 5000);
        // 1024 opens screen 22, and the right soft key returns to the pause menu.
        Phone.choose(1024);
        Phone.expectScreen(22, 5000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.expectScreen(11, 5000);

        // Restart asks first; Yes starts the level anew with a retry counted.
        Phone.choose(1014);
        Phone.expectScreen(14, 5000);
        // Up then Fire answers Yes, while Fire alone answers No.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.expectScreen(5, 10000);
        assertEquals(1, Phone.getInt("GameCanvas", "retryCount"));
        // The restarted hero must start left of where it had walked to.
        Thread.sleep(300);
        int start = Phone.heroInt("posX");
        assertEquals(true, start < x);

        // Exit from the pause menu asks too; No returns to it.
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(1026);
        Phone.expectScreen(14, 5000);
        Phone.press(Phone.FIRE);
        Phone.expectScreen(11, 5000);
        // Main menu from the pause menu, answered Yes, leads back to the main menu (6).
        Phone.choose(1015);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.expectScreen(6, 10000);
    }
}
