import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends GameTest {

    // Job 1, then job 12: the splash, hidden past its 3 s, waits; shown again, it goes on to loading
    // and, on a first start, to the language question.
    @Test
    public void splashWaitsWhileNotShownThenLoads() {
        assertEquals(0, BaseCanvas.currentState);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form(""));
        pause(4000);
        assertEquals(0, BaseCanvas.currentState);
        display.setCurrent(BaseCanvas.keyTarget);
        waitFor(9);
        waitFor(1);
    }
}
