/*
 * Walks the hero onto level 4's rope (kind 33) and checks that it is held in state 19 with the
 * rope as its owner and moves with the swing. After key '3' it must be in state 3 with no owner
 * and well to the right.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 4: the hero walks into a rope over a pit, hangs on it as it swings, and jumps off with 3. */
public class RopeTest {

    @Test
    public void ropeCarriesTheHeroUntilItJumpsOff() throws Exception {
        Phone.toLevel(4);
        Object hero = Phone.get("Sprite", "player");
        Object rope = Phone.sprite(33);
        Phone.hold(Phone.RIGHT, 4500);
        assertEquals(19, Phone.intOf(hero, "state"));
        assertSame(rope, Phone.field(hero, "owner"));
        int x = Phone.intOf(hero, "posX");
        Phone.hold(Phone.RIGHT, 600);
        Thread.sleep(300);
        assertEquals(19, Phone.intOf(hero, "state"));
        // posX changes while the hero is still in state 19, so the rope is carrying it.
        assertNotEquals(x, Phone.intOf(hero, "posX"));

        x = Phone.intOf(hero, "posX");
        Phone.press('3');
        Thread.sleep(1500);
        assertEquals(3, Phone.intOf(hero, "state"));
        assertEquals(null, Phone.field(hero, "owner"));
        // The jump must carry the hero more than 10 << 8 posX units to the right.
        assertTrue(Phone.intOf(hero, "posX") > x + (10 << 8));
    }
}
