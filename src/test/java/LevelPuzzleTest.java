import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelPuzzleTest {

    @Test
    public void levelOnesBoardGoesOnInTheLevelWhenSolvedAndToGameOverWhenNot() throws Exception {
        Phone.toLevel1();

        // Walking right into level 1's puzzle zone opens one board; out of time, game over.
        walkRight();
        Phone.expectScreen(9, 10000);
        toPlay();
        // Setting puzzleTimeMs to 49000 runs the board out of time, as in PuzzleTest.
        Phone.set("GameCanvas", "puzzleTimeMs", 49000L);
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
        Phone.hold(Phone.RIGHT, 500);
        assertEquals(5, Phone.getInt("GameCanvas", "gameState"));
        // The hero must walk on past the board's spot instead of opening the board again.
        assertTrue(heroX() > x);
    }

    /** Holds Right for up to 15 s, until the screen changes. */
    private static void walkRight() throws Exception {
        // Right is released as soon as the state leaves 5, so the key is not still down on the
        // next screen.
        Phone.display().keyPressed(Phone.RIGHT);
        long end = System.currentTimeMillis() + 15000;
        while (Phone.getInt("GameCanvas", "gameState") == 5 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Phone.display().keyReleased(Phone.RIGHT);
    }

    private static int heroX() throws Exception {
        return Phone.heroInt("posX");
    }

    private static void toPlay() throws Exception {
        // Fire turns the briefing pages until subState leaves 0 and play on the board starts.
        while (Phone.getInt("GameCanvas", "subState") == 0) {
            Phone.press(Phone.FIRE);
        }
    }
}
