import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeathTest {

    /** A lethal hit, as a falling hazard deals it (999 kills). */
    private static void lethalHit() throws Exception {
        Object hero = Phone.hero();
        java.lang.reflect.Method onHit = Phone.gameClass("Hero").getDeclaredMethod("onHit", int.class, int.class, int.class);
        onHit.setAccessible(true);
        // Damage 999 at full health kills at once, whatever the hurt timer.
        onHit.invoke(hero, 999, 0, 1);
    }

    @Test
    public void deathLeadsToGameOverThenRetryOrTheMenu() throws Exception {
        Phone.toLevel1();
        int startX = Phone.heroInt("posX");
        // Walks first, so the restart must really move the hero back.
        Phone.hold(Phone.RIGHT, 1500);
        lethalHit();
        Phone.expectScreen(8, 5000);
        Phone.press(Phone.FIRE);
        Phone.expectScreen(5, 10000);
        // Back at the level's start with full health, and the retry counted.
        assertEquals(startX, Phone.heroInt("posX"));
        assertEquals(100, Phone.heroInt("health"));
        // One game over followed by a retry counts once.
        assertEquals(1, Phone.getInt("GameCanvas", "retryCount"));

        lethalHit();
        Phone.expectScreen(8, 5000);
        // The right soft key on game over (8) leads to the menu (6).
        Phone.press(Phone.SOFT_RIGHT);
        Phone.expectScreen(6, 10000);
    }
}
