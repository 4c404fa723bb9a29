import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The application's MIDlet
 */
public class AppMidlet extends MIDlet {

    //The display for showing items on the screen
    private static Display display;
    //The screen showing during the game
    private GameCanvas screen;
    //The running instance of the MIDlet
    public static AppMidlet main;

    /**
     * Initiates the startup of the MIDlet
     */
    public AppMidlet() {
        main = this;
        screen = new GameCanvas();
        display = Display.getDisplay(this);
    }

    /**
     * Callback for when the MIDlet is started
     */
    @Override protected void startApp() {
        display.setCurrent(screen);
        // showNotify is called directly after setCurrent, so the canvas runs its resume handling
        // on every startApp, including after a pause.
        screen.showNotify();
    }

    /**
     * Callback for when the MIDlet is paused
     */
    @Override protected void pauseApp() {
        // hideNotify is called directly on pause, so the canvas stops whatever showNotify started.
        screen.hideNotify();
    }

    /**
     * Callback for when the MIDlet is destroyed
     * @param unconditional whether the MIDlet must be destroyed
     */
    @Override protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Quits the MIDlet
     */
    public static void quitApp() {
        // Relies on main having been set in the constructor; destroyApp ends the MIDlet through
        // notifyDestroyed.
        main.destroyApp(true);
    }
}
