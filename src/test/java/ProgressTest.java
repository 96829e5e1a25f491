/*
 * Clears level 1 on the other difficulty, picked with Up, by typing code #38#. It then restarts
 * and checks that Continue leads the menu, two levels are unlocked, the best score is kept and
 * difficulty is 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgressTest {

    @Test
    public void unlockedLevelsScoresAndDifficultySurviveARestart() throws Exception {
        Phone.toMainMenu();
        Phone.choose(1022);
        Phone.expectScreen(21, 5000);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.expectScreen(5, 30000);
        Phone.type("#38#");
        Phone.expectScreen(15, 10000);
        int best = ((int[]) Phone.get("GameCanvas", "levelScores"))[0];

        Phone.restart();
        Phone.toMainMenu();
        assertEquals(1037, ((short[]) Phone.get("GameCanvas", "menuCodes"))[0]);
        assertEquals(2, Phone.getInt("GameCanvas", "unlockedLevels"));
        assertEquals(best, ((int[]) Phone.get("GameCanvas", "levelScores"))[0]);
        assertEquals(0, Phone.getInt("GameCanvas", "difficultyLevel"));
    }
}
