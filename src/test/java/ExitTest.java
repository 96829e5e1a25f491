/*
 * Exit entry 1026 opens the confirm screen 14. Fire there returns to menu 6, while Up then Fire
 * sets GameCanvas.exitRequested.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitAsksFirstThenClosesTheMidlet() throws Exception {
        Phone.toMainMenu();
        Phone.choose(1026);
        Phone.expectScreen(14, 5000);
        Phone.press(Phone.FIRE);
        Phone.expectScreen(6, 5000);
        Phone.choose(1026);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Thread.sleep(500);
        assertTrue((Boolean) Phone.get("GameCanvas", "exitRequested"));
    }
}
