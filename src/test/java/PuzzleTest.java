import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.junit.Test;

public class PuzzleTest {

    @Test
    public void solvedRoundsGrowFloodRetriesAndTheLastShowsTheTotal() throws Exception {
        Phone.toMainMenu();
        Phone.choose(1059);
        Phone.expectScreen(9, 10000);
        // The briefing: fire turns its pages, 2004 then 2005, then play starts.
        assertEquals(2004, Phone.getInt("GameCanvas", "bannerId"));
        boolean secondPage = false;
        while (Phone.getInt("GameCanvas", "subState") == 0) {
            Phone.press(Phone.FIRE);
            secondPage |= Phone.getInt("GameCanvas", "bannerId") == 2005;
        }
        assertTrue(secondPage);
        assertEquals(1, Phone.getInt("GameCanvas", "subState"));
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT);
        // Up and Left at the edge leave the cursor at 0,0, where solveBoard starts.
        assertEquals(0, Phone.getInt("GameCanvas", "boardRow") + Phone.getInt("GameCanvas", "boardCol"));

        // A joined route clears the round (2013); Continue brings a bigger board, 15 s given back.
        Phone.solveBoard();
        Phone.expect("subState", 7, 10000);
        long used = (Long) Phone.get("GameCanvas", "puzzleTimeMs");
        Phone.press(Phone.SOFT_LEFT);
        Phone.expect("subState", 1, 2000);
        // For example, with 32 s used the timer must read under 17 s + 1 s after Continue. It
        // clamps at 0 when less than 15 s was used.
        assertTrue((Long) Phone.get("GameCanvas", "puzzleTimeMs") < Math.max(0, used - 15000) + 1000);
        assertEquals(20, Phone.getInt("GameCanvas", "boardWidth") * Phone.getInt("GameCanvas", "boardHeight"));

        // Out of time the board floods (2014); Continue starts again from the first round.
        // While the water rises (held low here so that it takes longer), a bubble is let go at
        // once and then every 1.3 to 2 s: each one stores its time in lastBubbleTime.
        Phone.set("GameCanvas", "puzzleTimeMs", 49000L);
        Phone.expect("subState", 2, 10000);
        int bubbles = 0;
        // Only changes after this baseline count as new bubbles.
        int last = Phone.getInt("GameCanvas", "lastBubbleTime");
        // Three bubbles fit in 6 s: the first comes at once, and the next two at most 2 s apart
        // each.
        for (long end = System.currentTimeMillis() + 6000; bubbles < 3 && System.currentTimeMillis() < end; ) {
            if (Phone.getInt("GameCanvas", "lastBubbleTime") != last) {
                last = Phone.getInt("GameCanvas", "lastBubbleTime");
                bubbles++;
                // Lowering the water after each bubble keeps the flood from ending before three
                // bubbles have risen.
                Phone.set("GameCanvas", "waterTop", 440);
            }
            Thread.sleep(20);
        }
        assertEquals(3, bubbles);
        Phone.expect("subState", 6, 10000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.expect("subState", 1, 2000);
        // Rounds count from 10, so 10 is the first round again.
        assertEquals(10, Phone.getInt("GameCanvas", "puzzleRound"));
        assertTrue((Long) Phone.get("GameCanvas", "puzzleTimeMs") < 1000);

        // Clearing the last round (17; the rounds between stand skipped) shows 2015 and the total time.
        Phone.set("GameCanvas", "puzzleRound", 17);
        Phone.solveBoard();
        Phone.expect("subState", 8, 10000);
        assertTrue(Phone.getInt("GameCanvas", "bonusTime") >= 105);
        Phone.press(Phone.SOFT_LEFT);
        Phone.expectScreen(6, 5000);
    }

    @Test
    public void everyFirstRoundBoardHasARoute() throws Throwable {
        // A route search that leaves out a side now and then fails on about one board in a
        // thousand, and that board has no route.
        Phone.start();
        // Round 10 is the first round, whose boards the route search must always cover.
        Phone.set("GameCanvas", "puzzleRound", 10);
        Class<?> game = Phone.gameClass("GameCanvas");
        MethodHandle build = MethodHandles.privateLookupIn(game, MethodHandles.lookup())
                .findStatic(game, "buildBoard", MethodType.methodType(void.class));
        // Over 20000 boards, a failure on one board in a thousand would show about 20 times.
        for (int i = 0; i < 20000; i++) {
            build.invokeExact();
            // A route must be longer than two cells.
            assertTrue(Phone.getInt("GameCanvas", "pathLength") > 2);
        }
    }
}
