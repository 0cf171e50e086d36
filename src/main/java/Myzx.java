/*
 * Starts the game as a MIDlet: the first startApp builds the GameMenuCanvas and keeps it as
 * mainScreen, and later calls only show it again. A pause is passed on to the canvas's game view.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the MIDlet that the MIDP runtime loads. It shows the one GameMenuCanvas, whose loop
 * runs the whole game.
 */
public final class Myzx extends MIDlet {
    public static Myzx instance;
    public static GameMenuCanvas menuCanvas;
    public static boolean starPressed;
    public static final String saveStoreName = "myzxsave";
    public static final String settingsStoreName = "myzxsettings";
    public static final byte saveMarker = 7;
    public Displayable mainScreen;

    public Myzx() {
        instance = this;
    }

    protected final void startApp() {
        // startApp runs again after each pause, so the canvas is built once and its game survives.
        if (this.mainScreen == null) {
            menuCanvas = new GameMenuCanvas(this);
            this.mainScreen = menuCanvas;
        }
        Display.getDisplay(this).setCurrent(this.mainScreen);
    }

    protected final void pauseApp() {
        menuCanvas.pauseGameView();
    }

    protected final void destroyApp(boolean unconditional) {
    }

    public final void shutdown() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
