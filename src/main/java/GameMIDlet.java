import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: shows the game's screen and runs its loop; the MIDlet ends when the loop does
// (state -1, "Yes" on the exit question).
public class GameMIDlet extends MIDlet implements Runnable {

    private GameScreen screen;

    protected void startApp() {
        // startApp runs again after a pause; only the first call builds the screen and starts the
        // loop.
        if (screen == null) {
            screen = new GameScreen(null, null);
            screen.init();
            screen.setFullScreenMode(true);
            new Thread(this).start();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    public void run() {
        screen.run();
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Ends the loop; its thread then calls notifyDestroyed.
        BaseCanvas.currentState = -1;
    }
}
