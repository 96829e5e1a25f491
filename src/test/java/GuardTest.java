import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 2: the checkpoint, the sign and the guard (monster type 8). */
public class GuardTest {

    @Test
    public void checkpointSavesSignTurnsPagesAndTheGuardFights() throws Exception {
        Phone.toLevel(2);
        Object hero = Phone.get("Sprite", "player");
        Object checkpoint = Phone.sprite(50);
        Object guard = Phone.sprite(19211);
        Phone.hold(Phone.RIGHT, 2600);
        // Animation 1 marks a passed checkpoint; the snapshot is kept for level index 1.
        assertEquals(1, Phone.intOf(checkpoint, "animIndex"));
        assertNotNull(Phone.get("GameCanvas", "savedSprites"));
        assertEquals(1, Phone.getInt("GameCanvas", "snapshotLevel"));

        // The sign holds the hero and shows pages 1..3; fire turns them.
        assertEquals(294911, Phone.getInt("Hero", "ignoreMask"));
        Object caption = Phone.get("GameCanvas", "hudSprite");
        // attributes[6] of the caption is the page shown.
        assertEquals(1, ((int[]) Phone.field(caption, "attributes"))[6]);
        for (int page = 2; page <= 3; page++) {
            Phone.press(Phone.FIRE);
            assertEquals(page, ((int[]) Phone.field(caption, "attributes"))[6]);
        }
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.getInt("Hero", "ignoreMask"));

        // The guard strikes the hero near it; the hero strikes back until it falls.
        for (int i = 0; i < 20 && Phone.intOf(hero, "health") == 100; i++) {
            Phone.hold(Phone.RIGHT, 300);
        }
        // One guard strike costs the hero 10 of its 100 health.
        assertEquals(90, Phone.intOf(hero, "health"));
        for (int i = 0; i < 8 && Phone.intOf(guard, "health") > 0; i++) {
            Phone.hold(Phone.RIGHT, 700);
            Phone.press(Phone.FIRE);
        }
        assertEquals(0, Phone.intOf(guard, "health"));
        Thread.sleep(2000);
        // Within two seconds the fallen guard gets flag 0x40000.
        assertTrue((Phone.intOf(guard, "flags") & 0x40000) != 0);
    }
}
