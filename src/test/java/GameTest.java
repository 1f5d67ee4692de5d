import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

// Starts the game's MIDlet in MicroEmulator with no window, in this JVM, and drives its canvas as a
// player would: keys, soft keys and taps. Each test class runs in a JVM of its own.
public abstract class GameTest {

    static void start() {
        // The record store lives in memory, so each JVM begins with no save and so with the
        // language question.
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "GameMIDlet"});
    }

    // Started and loaded: the first start's language question.
    @BeforeClass
    public static void startGame() {
        start();
        waitFor(1);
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
            // An interrupt fails the test instead of cutting the wait short.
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

    static void startRound() {
        goTo(4);
        choose(0);
        waitFor(15);
        action(Canvas.FIRE);
        waitFor(9);
        // '0' is pressed again every 80 ms while state 9 lasts, at most 10 s, and state 10 must
        // follow.
        for (long end = System.currentTimeMillis() + 10000; BaseCanvas.currentState == 9 && System.currentTimeMillis() < end; )
            key('0');
        waitFor(10);
    }

    static void choose(int index) {
        // Counts from the highlighted entry; index is the position from the first entry only when
        // the menu opens on it.
        for (int i = 0; i < index; i++)
            action(Canvas.DOWN);
        action(Canvas.FIRE);
    }
}
