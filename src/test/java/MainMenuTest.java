import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void cursorWrapsAndContinueShowsOnlyWithAGameInProgress() throws Exception {
        // The second launch reads the settings that the first one stored.
        Phone.toMainMenu();
        Phone.restart();
        Phone.toMainMenu();
        short[] rows = (short[]) Phone.get("GameCanvas", "menuCodes");
        // With no game in progress, New game (1022) heads the menu and Continue is absent.
        assertEquals(1022, rows[0]);
        // Up from row 0 wraps to the last row, and Down wraps back.
        Phone.press(Phone.UP);
        assertEquals(rows.length - 1, Phone.getInt("GameCanvas", "menuIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.getInt("GameCanvas", "menuIndex"));

        // New game, the difficulty list, level 1; then the pause menu's Main menu, confirmed.
        Phone.choose(1022);
        Phone.expectScreen(21, 5000);
        Phone.press(Phone.FIRE);
        Phone.expectScreen(5, 30000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.expectScreen(11, 5000);
        Phone.choose(1015);
        Phone.expectScreen(14, 5000);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.expectScreen(6, 10000);
        // After leaving a started level, Continue (1037) heads the menu.
        assertEquals(1037, ((short[]) Phone.get("GameCanvas", "menuCodes"))[0]);
    }
}
