/*
 * Help screen 22 keeps its four pages in menuIndex 0 to 3 and wraps. Left from 0 gives 3, then two
 * Rights give 0 and 1. The right soft key returns to menu 6.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {

    @Test
    public void fourPagesWrapAndBackReturns() throws Exception {
        Phone.toMainMenu();
        Phone.choose(1024);
        Phone.expectScreen(22, 5000);
        assertEquals(0, Phone.getInt("GameCanvas", "menuIndex"));
        Phone.press(Phone.LEFT);
        assertEquals(3, Phone.getInt("GameCanvas", "menuIndex"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.getInt("GameCanvas", "menuIndex"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.expectScreen(6, 5000);
    }
}
