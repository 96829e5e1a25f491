import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 6: the hero steps off a ledge onto a moving platform, which carries it over the pit. */
public class PlatformTest {

    @Test
    public void movingPlatformCarriesTheHero() throws Exception {
        Phone.toLevel(6);
        Object hero = Phone.get("Sprite", "player");
        Object platform = Phone.sprite(48);
        Phone.hold(Phone.RIGHT, 1500);
        // On the ledge, wait for the platform at the near end of its run, then step off.
        for (int i = 0; i < 100 && Phone.intOf(platform, "posX") > 121 << 8; i++) {
            Thread.sleep(100);
        }
        Phone.hold(Phone.RIGHT, 400);
        // Stepping off the ledge must land the hero on the platform, which becomes its companion.
        assertSame(platform, Phone.field(hero, "companion"));
        int x = Phone.intOf(hero, "posX");
        int px = Phone.intOf(platform, "posX");
        Thread.sleep(1500);
        assertEquals(3, Phone.intOf(hero, "state"));
        int moved = Phone.intOf(platform, "posX") - px;
        assertTrue(moved != 0);
        // The hero must move as far as the platform did, within 4 pixels (4 << 8).
        assertEquals(moved, Phone.intOf(hero, "posX") - x, 4 << 8);
    }
}
