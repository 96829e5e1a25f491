import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class LevelPuzzleTest {

    @Test
    public void levelOnesBoardGoesOnInTheLevelWhenSolvedAndToGameOverWhenNot() throws Exception {
        Phone.toMainMenu();
        Phone.choose(1022);
        Phone.expectScreen(21, 5000);
        Phone.press(Phone.FIRE);
        Phone.expectScreen(5, 30000);

        // Walking right into level 1's puzzle zone opens one board; out of time, game over.
        walkRight();
        Phone.expectScreen(9, 10000);
        toPlay();
        Phone.set("GameCanvas", "timeBudget", 49000L);
        Phone.expect("subState", 4, 10000);
        while (Phone.getInt("GameCanvas", "gameState") == 9) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(8, Phone.getInt("GameCanvas", "gameState"));

        // Retry: the level again, the board again; solved, play goes on in the level.
        Phone.press(Phone.FIRE);
        Phone.expectScreen(5, 30000);
        walkRight();
        Phone.expectScreen(9, 10000);
        toPlay();
        Phone.solveBoard();
        Phone.expect("subState", 4, 10000);
        while (Phone.getInt("GameCanvas", "gameState") == 9) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(5, Phone.getInt("GameCanvas", "gameState"));
        int x = heroX();
        walkRight();
        assertEquals(5, Phone.getInt("GameCanvas", "gameState"));
        assertTrue(heroX() > x);
    }

    /** Holds Right for up to 3 s, until the screen changes. */
    private static void walkRight() throws Exception {
        Phone.display().keyPressed(Phone.RIGHT);
        Phone.waitForScreen(1, 3000);
        Phone.display().keyReleased(Phone.RIGHT);
    }

    private static int heroX() throws Exception {
        Field posX = Phone.gameClass("Sprite").getDeclaredField("posX");
        posX.setAccessible(true);
        return posX.getInt(Phone.get("Sprite", "player"));
    }

    private static void toPlay() throws Exception {
        while (Phone.getInt("GameCanvas", "subState") == 0) {
            Phone.press(Phone.FIRE);
        }
    }
}
