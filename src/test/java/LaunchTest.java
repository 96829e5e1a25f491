import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LaunchTest {

    @Test
    public void logosThenSoundQuestionThenTitleThenMainMenu() throws Exception {
        Phone.start();
        Phone.expectScreen(2, 30000);
        // No is highlighted; Up and Down move between the two answers.
        assertEquals(1, Phone.getInt("GameCanvas", "confirmIndex"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.getInt("GameCanvas", "confirmIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.getInt("GameCanvas", "confirmIndex"));
        Phone.press(Phone.FIRE);
        Phone.expectScreen(3, 5000);
        assertFalse((Boolean) Phone.get("GameCanvas", "musicOn"));
        Phone.press('7');
        Phone.expectScreen(6, 10000);
    }
}
