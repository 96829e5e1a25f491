import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 3: a zone starts a script with a portrait dialog; the left soft key skips the cutscene. */
public class CutsceneTest {

    @Test
    public void dialogShowsAndTheLeftSoftKeySkipsTheCutscene() throws Exception {
        Phone.toLevel(3);
        // The zone at the sixth column starts task 1: skippable (the left label reads "Skip").
        for (int i = 0; i < 10 && Phone.getInt("GameCanvas", "leftSoftKeyId") != 1036; i++) {
            Phone.hold(Phone.RIGHT, 300);
        }
        assertTrue((Boolean) Phone.get("GameCanvas", "taskActive"));
        assertEquals(1036, Phone.getInt("GameCanvas", "leftSoftKeyId"));
        // 294911 is the mask a script sets while it drives the hero.
        assertEquals(294911, Phone.getInt("Hero", "ignoreMask"));
        // Gives the script two seconds to open the dialog.
        Thread.sleep(2000);
        assertEquals(0, Phone.getInt("GameCanvas", "dialogMode"));
        assertEquals(1, Phone.getInt("GameCanvas", "dialogTextId"));
        // Portrait kind 23 centres the text at y 90, between the letterbox bars.
        assertEquals(23, Phone.getInt("GameCanvas", "portraitKind"));

        Phone.press(Phone.SOFT_LEFT);
        assertFalse((Boolean) Phone.get("GameCanvas", "taskActive"));
        assertEquals(5, Phone.getInt("GameCanvas", "gameState"));
        // After the skip, the label returns to 1019, the keys are freed and the camera mode is
        // back to 0.
        assertEquals(1019, Phone.getInt("GameCanvas", "leftSoftKeyId"));
        assertEquals(0, Phone.getInt("Hero", "ignoreMask"));
        assertEquals(0, Phone.getInt("GameCanvas", "cameraMode"));
    }
}
