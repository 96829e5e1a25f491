/*
 * Plays level 1 to its exit and checks the results: unlocked levels, the row labels, the score and
 * the record flag, then that two FIREs lead into level index 1. A loop holds Right while in play,
 * waits through screen 1 and solves any puzzle board met on the way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelEndTest {

    @Test
    public void theExitEndsTheLevelWithResultsThenTheNextLevel() throws Exception {
        Phone.toLevel1();
        long end = System.currentTimeMillis() + 60000;
        // The loop stops on any screen other than 5, 1 or 9, or after a minute; the screen reached
        // must then be 7.
        for (int screen = 5; (screen == 5 || screen == 1 || screen == 9) && System.currentTimeMillis() < end;
                screen = Phone.getInt("GameCanvas", "gameState")) {
            if (screen == 5) {
                Phone.hold(Phone.RIGHT, 1000);
            } else if (screen == 1) {
                Thread.sleep(100);
            } else {
                // The board on the way to the exit: solved, play goes on.
                while (Phone.getInt("GameCanvas", "subState") == 0) {
                    Phone.press(Phone.FIRE);
                }
                Phone.solveBoard();
                Phone.expect("subState", 4, 10000);
                while (Phone.getInt("GameCanvas", "gameState") == 9) {
                    Phone.press(Phone.FIRE);
                }
            }
        }
        Phone.expectScreen(7, 1000);
        Phone.expectScreen(15, 10000);
        assertTrue(Phone.getInt("GameCanvas", "unlockedLevels") >= 2);
        // The rows are named for what they count: defeated enemies (45) and items (44).
        java.lang.reflect.Method text = Phone.gameClass("GameCanvas").getDeclaredMethod("getString", int.class);
        text.setAccessible(true);
        assertEquals("Enemies", text.invoke(null, 1041));
        assertEquals("Items", text.invoke(null, 1076));
        // Normal difficulty: 200 an enemy, 100 an item, less 500 a retry and a point a second.
        int seconds = Phone.getInt("GameCanvas", "levelSeconds");
        int[] stats = (int[]) Phone.heroField("attributes");
        // Worked example: 3 enemies, 2 items and 40 s give 600 + 200 - 40 = 760, while Math.max
        // holds a slow run at 0. The retry term is left out because this run never restarts.
        int expected = Math.max(0, stats[45] * 200 + stats[44] * 100 - seconds);
        assertEquals(expected, Phone.getInt("GameCanvas", "lastScore"));
        // newRecord must be true exactly when the score is positive.
        assertEquals(expected > 0, ((Boolean) Phone.get("GameCanvas", "newRecord")).booleanValue());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.expectScreen(5, 30000);
        assertEquals(1, Phone.getInt("GameCanvas", "currentLevel"));
    }
}
