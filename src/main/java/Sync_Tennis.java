import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. TennisCanvas reads midlet (getAppProperty, destroyApp) and display
 * (vibrate) through these static fields.
 */
public final class Sync_Tennis extends MIDlet {

    public static Sync_Tennis midlet;
    public static Display display;
    private TennisCanvas canvas;
    private boolean destroyed;

    public Sync_Tennis() {
        midlet = this;
    }

    protected void startApp() {
        display = Display.getDisplay(this);
        // run() starts at the loading check, so the game is started on the first call only; a
        // resumed MIDlet only shows the canvas again.
        if (canvas == null) {
            canvas = new TennisCanvas();
            display.setCurrent(canvas);
            canvas.startGame();
        } else {
            display.setCurrent(canvas);
        }
    }

    /** Pausing is left to the canvas's hideNotify and showNotify. */
    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // The exit state calls this from the game loop once a frame until the loop sees the stop.
        if (destroyed) {
            return;
        }
        destroyed = true;
        canvas.stopGame();
        notifyDestroyed();
    }
}
