import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CarFinishTest {

    /** Level 7 driven to its finish line (the corners steer themselves), then the results. */
    private static void finish() throws Exception {
        Phone.playLevel7();
        Phone.expectScreen(15, 30000);
        Phone.press(Phone.FIRE);
        Thread.sleep(300);
    }

    /** Select once the credits have scrolled in (the left label 1037 shows). */
    private static void afterTheCredits() throws Exception {
        Phone.expectScreen(97, 5000);
        // Waits at most 300 × 100 ms for label 1037 before Select is pressed.
        for (int i = 0; Phone.getInt("GameCanvas", "leftSoftKeyId") != 1037; i++) {
            assertTrue("the credits end", i < 300);
            Thread.sleep(100);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void theFirstFinishRollsTheCreditsAndUnlocksHardLaterOnesGoToTheMenu() throws Exception {
        Phone.toMainMenu();
        Phone.type("#37#");
        Thread.sleep(300);
        finish();
        // No Back on the last level's results.
        assertEquals(-1, Phone.getInt("GameCanvas", "rightSoftKeyId"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.FIRE);
        // The credits take no key until they have scrolled by; then Select shows 1069, then the menu.
        Phone.expectScreen(97, 5000);
        // A Fire while the credits scroll is ignored: the screen stays 97.
        Phone.press(Phone.FIRE);
        assertEquals(97, Phone.getInt("GameCanvas", "gameState"));
        afterTheCredits();
        // Only the first finish passes through screen 23 before reaching the menu.
        Phone.expectScreen(23, 5000);
        Phone.press(Phone.FIRE);
        Phone.expectScreen(6, 5000);

        // Options: the difficulty now cycles through three values.
        Phone.choose(1023);
        int first = Phone.getInt("GameCanvas", "difficultyLevel");
        Phone.choose(1065);
        Phone.choose(1065);
        Phone.choose(1065);
        // Three presses bring the difficulty back to its start, so it cycles through three values.
        assertEquals(first, Phone.getInt("GameCanvas", "difficultyLevel"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.expectScreen(6, 5000);

        // A later finish: from the credits straight to the menu.
        finish();
        Phone.press(Phone.FIRE);
        afterTheCredits();
        Phone.expectScreen(6, 5000);

        // The difficulty list of a new game offers Hard (1064).
        Phone.choose(1022);
        Phone.expectScreen(14, 5000);
        // Up then Fire on screen 14 accepts the new game.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.expectScreen(21, 5000);
        short[] rows = (short[]) Phone.get("GameCanvas", "menuCodes");
        assertTrue(Arrays.toString(rows), Arrays.toString(rows).contains("1064"));
    }
}
