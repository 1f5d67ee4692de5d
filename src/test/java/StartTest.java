import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Not a GameTest, so the MIDlet is started here and its first state can be seen.
 */
public class StartTest {

    // The splash, hidden past its 3 s, waits; shown again, it goes on to loading,
    // which ends only when its animation (8 frames of 3 updates) has played, and on a first start
    // to the language question.
    @Test
    public void splashWaitsWhileNotShownThenLoads() {
        GameTest.start();
        assertEquals(0, BaseCanvas.currentState);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form(""));
        GameTest.pause(4000);
        assertEquals(0, BaseCanvas.currentState);
        display.setCurrent(BaseCanvas.keyTarget);
        GameTest.waitFor(9);
        long loading = System.currentTimeMillis();
        GameTest.waitFor(1);
        // 8 x 3 = 24 updates; the 600 ms bound takes them to last at least 25 ms each.
        assertTrue(System.currentTimeMillis() - loading >= 600);
    }
}
