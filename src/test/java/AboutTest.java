/*
 * Opens main-menu entry 1025 and checks that the joined GameCanvas.creditLines on screen 13 carry
 * "Version 1.0.0" and no X.X.X. The left soft key keeps screen 13; the right one returns to menu
 * 6.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {

    @Test
    public void aboutShowsTheManifestVersion() throws Exception {
        Phone.toMainMenu();
        Phone.choose(1025);
        Phone.expectScreen(13, 5000);
        String text = String.join("\n", (String[]) Phone.get("GameCanvas", "creditLines"));
        assertTrue(text, text.contains("Version 1.0.0"));
        assertFalse(text.contains("X.X.X"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.expectScreen(13, 1000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.expectScreen(6, 5000);
    }
}
