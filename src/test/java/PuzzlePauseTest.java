/*
 * Opens the puzzle mode (1059), pauses a board in play and checks that puzzleTimeMs stands still.
 * It then checks that Options and Help both return to the puzzle pause menu (18), and that Resume
 * restores the board, the cursor and a running timer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PuzzlePauseTest {

    @Test
    public void pauseStopsTheTimerAndItsOptionsAndHelpReturnToIt() throws Exception {
        Phone.toMainMenu();
        Phone.choose(1059);
        Phone.expectScreen(9, 10000);
        while (Phone.getInt("GameCanvas", "subState") == 0) {
            Phone.press(Phone.FIRE);
        }
        // The cursor is moved one column, so boardCol 1 after Resume shows it was kept.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.expectScreen(18, 2000);
        long used = (Long) Phone.get("GameCanvas", "puzzleTimeMs");
        Thread.sleep(1500);
        assertEquals(used, Phone.get("GameCanvas", "puzzleTimeMs"));

        Phone.choose(1023);
        Phone.expectScreen(16, 2000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.expectScreen(18, 2000);
        Phone.choose(1024);
        Phone.expectScreen(22, 2000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.expectScreen(18, 2000);

        // Resume: the same board and cursor, the timer going on from where it stood.
        Phone.choose(1018);
        Phone.expectScreen(9, 2000);
        assertEquals(1, Phone.getInt("GameCanvas", "subState"));
        assertEquals(1, Phone.getInt("GameCanvas", "boardCol"));
        long now = (Long) Phone.get("GameCanvas", "puzzleTimeMs");
        // Less than a second of drift allows for frames run between Resume and this read.
        assertTrue(now >= used && now < used + 1000);
        Phone.press(Phone.FIRE);
        assertTrue((Long) Phone.get("GameCanvas", "puzzleTimeMs") > now);
    }
}
