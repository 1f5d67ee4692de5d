import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

// Starts the game's MIDlet in MicroEmulator with no window, in this JVM, and drives its canvas as a
// player would: keys, soft keys and taps. Each test class runs in a JVM of its own.
public abstract class GameTest {

    @BeforeClass
    public static void startGame() {
        if (BaseCanvas.keyTarget == null)
            Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "GameMIDlet"});
    }

    static void waitFor(int state) {
        long end = System.currentTimeMillis() + 15000;
        while (BaseCanvas.currentState != state && System.currentTimeMillis() < end)
            pause(20);
        assertEquals(state, BaseCanvas.currentState);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            throw new RuntimeException(exception);
        }
    }

    // A key pressed and released, then two frames' time for the game to take it.
    static void key(int keyCode) {
        BaseCanvas.keyTarget.keyPressed(keyCode);
        BaseCanvas.keyTarget.keyReleased(keyCode);
        pause(80);
    }

    static void action(int gameAction) {
        key(BaseCanvas.keyTarget.getKeyCode(gameAction));
    }

    static void tap(int x, int y) {
        BaseCanvas.keyTarget.pointerPressed(x, y);
        BaseCanvas.keyTarget.pointerReleased(x, y);
        pause(80);
    }

    // Goes to a state the way the game itself does, between two frames.
    static void goTo(int state) {
        synchronized (BaseCanvas.keyTarget) {
            GameScreen.setState(state);
        }
        pause(80);
    }

    static void choose(int index) {
        for (int i = 0; i < index; i++)
            action(Canvas.DOWN);
        action(Canvas.FIRE);
    }
}
