/*
 * After #37#, seven levels are unlocked. The level list (screen 12) shows exactly the seven
 * level-name ids of Assets.menuIds, in level order, and choosing a row loads that level into play
 * on screen 5.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void levelListShowsTheUnlockedLevelsAndLoadsOne() throws Exception {
        Phone.toMainMenu();
        // #37# opens every level and keeps a game in progress, so Continue is offered.
        Phone.type("#37#");
        Thread.sleep(300);
        assertEquals(7, Phone.getInt("GameCanvas", "unlockedLevels"));
        Phone.choose(1037);
        Phone.expectScreen(12, 5000);
        assertArrayEquals(new short[] {1046, 1047, 1048, 1049, 1050, 1051, 1052},
                (short[]) Phone.get("GameCanvas", "menuCodes"));
        // Two presses down from the first row select the third row, so the loaded level index is
        // 2.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.expectScreen(5, 30000);
        assertEquals(2, Phone.getInt("GameCanvas", "currentLevel"));
        // #38# ends the level at once.
        Phone.type("#38#");
        Phone.expectScreen(7, 3000);
    }
}
