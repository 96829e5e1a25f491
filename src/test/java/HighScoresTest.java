/*
 * Puts 1234 into the third of the seven level scores and opens the high-score screen 20.
 * formatThousands must render it as "1,234" before the right soft key returns to menu 6.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoresTest {

    @Test
    public void sevenRowsOfBestTotals() throws Exception {
        Phone.toMainMenu();
        int[] scores = (int[]) Phone.get("GameCanvas", "levelScores");
        scores[2] = 1234;
        Phone.choose(1038);
        Phone.expectScreen(20, 5000);
        assertEquals(7, scores.length);
        Thread.sleep(300);
        java.lang.reflect.Method format = Phone.gameClass("GameCanvas").getDeclaredMethod("formatThousands", int.class);
        format.setAccessible(true);
        assertEquals("1,234", format.invoke(null, 1234));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.expectScreen(6, 5000);
    }
}
