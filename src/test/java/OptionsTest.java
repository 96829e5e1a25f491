/*
 * Toggles music, effects and difficulty in the options screen and checks that Reset data follows
 * its confirmation. It then changes the settings again and restarts the MIDlet to see effects and
 * difficulty read back from the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void optionsChangeLiveAndSurviveARestart() throws Exception {
        Phone.toMainMenu();
        Phone.choose(1023);
        Phone.expectScreen(16, 5000);
        Phone.choose(1055);
        assertTrue((Boolean) Phone.get("GameCanvas", "musicOn"));
        Phone.choose(1056);
        assertFalse((Boolean) Phone.get("GameCanvas", "effectsOn"));
        Phone.choose(1065);
        assertEquals(0, Phone.getInt("GameCanvas", "difficultyLevel"));

        // Reset data asks first: No keeps the settings, Yes erases them.
        Phone.choose(1077);
        Phone.expectScreen(14, 5000);
        Phone.press(Phone.FIRE);
        Phone.expectScreen(16, 5000);
        assertEquals(0, Phone.getInt("GameCanvas", "difficultyLevel"));
        Phone.choose(1077);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.expectScreen(19, 5000);
        // After Yes, difficulty is back at 1, and screen 19 needs SOFT_RIGHT to return to the
        // options.
        assertEquals(1, Phone.getInt("GameCanvas", "difficultyLevel"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.expectScreen(16, 5000);

        Phone.choose(1056);
        Phone.choose(1065);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.expectScreen(6, 5000);

        // The record store stays under the test home across a restart, so the effects and
        // difficulty just chosen must come back.
        Phone.restart();
        Phone.expectScreen(2, 30000);
        assertFalse((Boolean) Phone.get("GameCanvas", "effectsOn"));
        assertEquals(0, Phone.getInt("GameCanvas", "difficultyLevel"));
    }
}
