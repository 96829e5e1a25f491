/*
 * Checks that hiding the game while Right is held lands in the pause menu (screen 11) with no key
 * left held, and that Resume then leaves the hero standing.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class InterruptTest {

    @Test
    public void hidingTheGameInPlayReturnsToThePauseMenuWithNoKeyStuck() throws Exception {
        Phone.toLevel1();
        Display display = Display.getDisplay(Phone.midlet());
        Displayable game = display.getCurrent();
        // A call comes in while the hero walks: the key's release never reaches the game.
        Phone.display().keyPressed(Phone.RIGHT);
        Thread.sleep(300);
        display.setCurrent(new Form("Incoming call"));
        Thread.sleep(500);
        display.setCurrent(game);
        Phone.expectScreen(11, 5000);
        // heldKeys at 0 shows the game dropped the press it never saw released.
        assertEquals(0, Phone.getInt("GameCanvas", "heldKeys"));
        Phone.choose(1018);
        Phone.expectScreen(5, 5000);
        // An unchanged posX half a second after Resume means no stuck key is walking the hero.
        int x = Phone.heroInt("posX");
        Thread.sleep(500);
        assertEquals(x, Phone.heroInt("posX"));
    }
}
