import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeroMovesTest {

    @Test
    public void heroWalksJumpsLandsCrouchesAttacksAndPicksUp() throws Exception {
        Phone.toLevel(1);
        Object hero = Phone.get("Sprite", "player");
        int x = Phone.intOf(hero, "posX");
        int y = Phone.intOf(hero, "posY");
        Phone.hold(Phone.RIGHT, 600);
        assertTrue(Phone.intOf(hero, "posX") >= x + (12 << 8));
        assertEquals(y, Phone.intOf(hero, "posY"));

        // A jump rises, falls and lands on the same ground row.
        Phone.press(Phone.UP);
        assertEquals(1, Phone.intOf(hero, "state"));
        assertTrue(Phone.intOf(hero, "posY") < y);
        Thread.sleep(2000);
        assertEquals(3, Phone.intOf(hero, "state"));
        assertEquals(y, Phone.intOf(hero, "posY"));

        Phone.display().keyPressed(Phone.DOWN);
        Thread.sleep(300);
        assertEquals(11, Phone.intOf(hero, "state"));
        Phone.display().keyReleased(Phone.DOWN);
        Phone.display().keyPressed(Phone.FIRE);
        Thread.sleep(150);
        assertEquals(12, Phone.intOf(hero, "state"));
        Phone.display().keyReleased(Phone.FIRE);
        Thread.sleep(800);
        assertEquals(3, Phone.intOf(hero, "state"));

        // The two pickups on the ground count on the HUD.
        Phone.hold(Phone.RIGHT, 1500);
        assertEquals(2, Phone.getInt("GameCanvas", "bestScore2"));
    }
}
