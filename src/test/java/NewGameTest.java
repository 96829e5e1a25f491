/*
 * Starts a new game from the main menu, checking the two difficulty rows, level index 0 and the
 * hero's kind. It then leaves for the main menu and checks that New game now asks question 1071,
 * whose default answer keeps the game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameOffersTheDifficultiesAndAsksBeforeDroppingAGame() throws Exception {
        Phone.toMainMenu();
        Phone.choose(1022);
        Phone.expectScreen(21, 5000);
        assertArrayEquals(new short[] {1062, 1063}, (short[]) Phone.get("GameCanvas", "menuCodes"));
        Phone.press(Phone.FIRE);
        Phone.expectScreen(1, 2000);
        Phone.expectScreen(5, 30000);
        assertEquals(0, Phone.getInt("GameCanvas", "currentLevel"));
        assertEquals(18954, Phone.heroInt("kind"));

        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(1015);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.expectScreen(6, 10000);
        // A game is in progress now: New game asks first, and No keeps it.
        Phone.choose(1022);
        Phone.expectScreen(14, 5000);
        assertEquals(1071, Phone.getInt("GameCanvas", "questionId"));
        // FIRE takes the preselected No, so Continue (1037) still leads the menu.
        Phone.press(Phone.FIRE);
        Phone.expectScreen(6, 5000);
        assertEquals(1037, ((short[]) Phone.get("GameCanvas", "menuCodes"))[0]);
    }
}
