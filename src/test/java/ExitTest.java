import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameTest {

    // "No" returns to the main menu, "Yes" ends the loop and the MIDlet.
    @Test
    public void exitQuestion() {
        goTo(4);
        choose(2);
        waitFor(13);
        choose(0);
        waitFor(4);
        choose(2);
        waitFor(13);
        choose(1);
        waitFor(-1);
        // State -1 can come before the emulator lets the MIDlet go, so its disappearance is polled
        // for up to 5 s.
        for (long end = System.currentTimeMillis() + 5000; MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet
                && System.currentTimeMillis() < end; )
            pause(20);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
    }
}
