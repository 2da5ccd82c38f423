import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game.
 *
 * Creates the game canvas once, shows it and starts its frame loop; the canvas calls exitGame
 * when the player leaves.
 */
public class GameMidlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again on every resume. The null check keeps a single canvas and a single
        // frame thread.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }
}
