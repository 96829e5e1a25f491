import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 5: a door takes the walking hero and lets it go; a blade, set off by a plate, kills it. */
public class DoorAndHazardTest {

    private static int waitForState(Object hero, int state, boolean is) throws Exception {
        // Waits up to 120 × 50 ms for the hero's state to equal or to differ from the given one.
        for (int i = 0; i < 120 && (Phone.intOf(hero, "state") == state) != is; i++) {
            Thread.sleep(50);
        }
        return Phone.intOf(hero, "state");
    }

    @Test
    public void doorTakesTheHeroAndTheBladeKillsIt() throws Exception {
        Phone.toLevel(5);
        Object hero = Phone.get("Sprite", "player");
        Object blade = Phone.sprite(54);
        Phone.display().keyPressed(Phone.RIGHT);
        // 26 is the door state; once the door lets go, the hero is back on the ground (3).
        assertEquals(26, waitForState(hero, 26, true));
        assertEquals(3, waitForState(hero, 26, false));
        Phone.expectScreen(8, 10000);
        Phone.display().keyReleased(Phone.RIGHT);
        assertEquals(0, Phone.intOf(hero, "health"));
        // Below 248 pixels the blade has moved off its start.
        assertTrue(Phone.intOf(blade, "posX") < 248 << 8);
    }
}
