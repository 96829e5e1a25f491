/*
 * Drives the level 1 hero with keys and reads its fields: a walk, a jump that lands on its start
 * row, a crouch, an attack, and a pickup that adds 2 to attributes[20].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class HeroMovesTest {

    @Test
    public void heroWalksJumpsLandsCrouchesAttacksAndPicksUp() throws Exception {
        Phone.toLevel(1);
        Object hero = Phone.get("Sprite", "player");
        int x = Phone.intOf(hero, "posX");
        int y = Phone.intOf(hero, "posY");
        Phone.hold(Phone.RIGHT, 600);
        // WALK_SPEED moves 3 pixels a frame, so the 12 pixels (12 << 8) need at least four frames
        // of Right held.
        assertTrue(Phone.intOf(hero, "posX") >= x + (12 << 8));
        assertEquals(y, Phone.intOf(hero, "posY"));

        // A jump rises, falls and lands on the same ground row.
        Phone.press(Phone.UP);
        // The jump sets STATE_AIR and a negative vy, so posY has already risen.
        assertEquals(1, Phone.intOf(hero, "state"));
        assertTrue(Phone.intOf(hero, "posY") < y);
        Thread.sleep(2000);
        assertEquals(3, Phone.intOf(hero, "state"));
        // Gravity of 1 pixel a frame against a 9-pixel jump brings the hero down, and fall snaps
        // its feet to the row above the ground cell, giving y back.
        assertEquals(y, Phone.intOf(hero, "posY"));

        Phone.display().keyPressed(Phone.DOWN);
        Thread.sleep(300);
        // Down held keeps the grounded hero crouching (11).
        assertEquals(11, Phone.intOf(hero, "state"));
        Phone.display().keyReleased(Phone.DOWN);
        Phone.display().keyPressed(Phone.FIRE);
        Thread.sleep(150);
        // Fire starts the attack (12) with a 6-frame timer.
        assertEquals(12, Phone.intOf(hero, "state"));
        Phone.display().keyReleased(Phone.FIRE);
        Thread.sleep(800);
        // Once that timer runs out, the hero is back on the ground (3).
        assertEquals(3, Phone.intOf(hero, "state"));

        // Of the two pickups on the ground, the first counts on the HUD; the second, put on
        // resting frame 2, turns to frame 3 and gives the hero 2 (attributes[20]).
        Object[] pool = (Object[]) Phone.get("GameCanvas", "entityPool");
        Object second = null;
        for (int i = 0; second == null; i++) {
            if (Phone.intOf(pool[i], "kind") == 29 && Phone.intOf(pool[i], "posX") == 120 << 8) {
                second = pool[i];
            }
        }
        // setFrame is not public in Sprite, so reflection opens it.
        Method setFrame = Phone.gameClass("Sprite").getDeclaredMethod("setFrame", int.class);
        setFrame.setAccessible(true);
        setFrame.invoke(second, 2);
        int[] attributes = (int[]) Phone.field(hero, "attributes");
        int before = attributes[20];
        Phone.hold(Phone.RIGHT, 1500);
        assertEquals(1, Phone.getInt("GameCanvas", "itemCount"));
        assertEquals(before + 2, attributes[20]);
    }
}
