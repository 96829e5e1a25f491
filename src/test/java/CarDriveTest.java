import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CarDriveTest {

    /**
     * Polls every 20 ms and fails with the message once the time is up.
     */
    private static void until(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    @Test
    public void theCarSteersSpeedsUpBrakesAndItsWreckLeadsToTheRetry() throws Exception {
        Phone.toMainMenu();
        // #37# opens every level, so level 7 can be played at once.
        Phone.type("#37#");
        Thread.sleep(300);
        Phone.playLevel7();

        // A car worn down to its last 10 health drives straight on into the barrel: wrecked.
        java.lang.reflect.Field health = Phone.gameClass("Sprite").getDeclaredField("health");
        health.setAccessible(true);
        health.setInt(Phone.get("Sprite", "player"), 10);
        Phone.expectScreen(8, 5000);
        Phone.press(Phone.FIRE);
        Phone.expectScreen(5, 30000);
        assertEquals(100, Phone.heroInt("health"));
        // Positions are in 1/256 pixel: the retry puts the car back within 240 pixels of the
        // start.
        assertTrue("back at the start", Phone.heroInt("posX") < 240 << 8);

        // Left held, the car turns left of east; Up speeds it up, Down brakes; the top wall hurts.
        Phone.display().keyPressed(Phone.LEFT);
        Phone.display().keyPressed(Phone.UP);
        until("turns", 3000, () -> Phone.carPhysics(8) == 1);
        until("speeds up", 3000, () -> Phone.carPhysics(13) > 3000);
        Phone.display().keyReleased(Phone.UP);
        // Speed is read after Up is released, so braking must bring it below this.
        int fast = Phone.carPhysics(13);
        Phone.display().keyPressed(Phone.DOWN);
        until("brakes", 3000, () -> Phone.carPhysics(13) < fast);
        Phone.display().keyReleased(Phone.DOWN);
        until("the wall hurts", 3000, () -> Phone.heroInt("health") < 100);
        Phone.display().keyReleased(Phone.LEFT);

        // Restarted: Right held at once steers the car into the other car beside it; both are hurt.
        Phone.press(Phone.SOFT_LEFT);
        // On screen 14, Up then Fire accepts the restart, while Fire alone goes back (see
        // ExitTest).
        Phone.choose(1014);
        Phone.expectScreen(14, 5000);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.expectScreen(5, 10000);
        Object other = Phone.sprite(101);
        Phone.display().keyPressed(Phone.RIGHT);
        // The other car counts as hurt once its health is below 30.
        until("the cars meet", 3000, () -> Phone.intOf(other, "health") < 30);
        Phone.display().keyReleased(Phone.RIGHT);
        assertTrue("the other car hurts", Phone.heroInt("health") < 100);
    }
}
