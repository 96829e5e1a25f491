import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it makes the one GameCanvas, whose own loop then runs the game.
 */
public class GloftMUM3 extends MIDlet {

    static GloftMUM3 instance;

    private GameCanvas canvas;

    public GloftMUM3() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a pause: the canvas is made once, and later calls only show it
        // again.
        if (canvas == null) {
            canvas = new GameCanvas();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
