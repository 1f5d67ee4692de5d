import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RoundTest extends GameTest {

    private static int cellX(int cell) {
        // Cells run row by row in a 3x3 field, each point 10 px inside its top-left corner; cell 4
        // is one step right and down.
        return PlayerProgress.FIELD_X + cell % 3 * (PlayerProgress.CELL + PlayerProgress.GAP) + 10;
    }

    private static int cellY(int cell) {
        return PlayerProgress.FIELD_Y + cell / 3 * (PlayerProgress.CELL + PlayerProgress.GAP) + 10;
    }

    private static void endRoundByTime() {
        synchronized (BaseCanvas.keyTarget) {
            // Set to its end under the lock, the clock is found run out on the next update.
            PlayerProgress.progress = PlayerProgress.ROUND_TICKS;
        }
        pause(100);
        assertEquals(3, PlayerProgress.getStatus());
        waitFor(14);
    }

    // The target's digit key and a tap on it score; a target let go is a miss; the third
    // miss loses the round (status 2) and the results follow; Retry goes to the intro.
    @Test
    public void hitsMissesAndLosing() {
        startRound();
        assertEquals(1, PlayerProgress.getStatus());
        // Keys '1' to '9' stand for cells 0 to 8.
        key('1' + PlayerProgress.target);
        assertEquals(1, PlayerProgress.getScore());
        tap(cellX(PlayerProgress.target), cellY(PlayerProgress.target));
        assertEquals(2, PlayerProgress.getScore());
        assertEquals(0, PlayerProgress.misses);
        pause(3000);
        assertTrue(PlayerProgress.misses >= 1);
        waitFor(14);
        assertEquals(2, PlayerProgress.getStatus());
        action(Canvas.FIRE);
        waitFor(9);
        waitFor(15);
    }

    // Time up ends the round (status 3); a beaten best is kept in the record (read back
    // from the store), a lower score leaves it; Menu opens the main menu.
    @Test
    public void timeUpAndBestScore() {
        startRound();
        key('1' + PlayerProgress.target);
        int best = PlayerProgress.getHighScore();
        endRoundByTime();
        // A single hit scores 1, so the best is 1 unless it was already higher.
        assertEquals(Math.max(best, 1), PlayerProgress.getHighScore());
        Arrays.fill(GameScreen.saveBuffer, (byte) 0);
        GameScreen.loadSave(false);
        assertEquals(Math.max(best, 1), GameScreen.getSaveSlotScore());
        startRound();
        // This round scores nothing, below the best, which stays.
        endRoundByTime();
        assertEquals(Math.max(best, 1), PlayerProgress.getHighScore());
        action(Canvas.RIGHT);
        action(Canvas.FIRE);
        waitFor(4);
    }

    // The left soft key or a tap on it pauses and stops the clock; Continue resumes it where
    // it was; hiding and showing the canvas pauses too; Restart goes to the intro, Main menu leaves.
    @Test
    public void pauseContinueRestartAndLeave() {
        startRound();
        key(-6);
        waitFor(8);
        int clock = PlayerProgress.progress;
        pause(2500);
        choose(0);
        waitFor(10);
        // At most one tick may pass; the paused 2.5 s add none.
        assertTrue(PlayerProgress.progress - clock <= 1);
        // The left soft key's corner of the 240x320 screen.
        tap(10, 310);
        waitFor(8);
        choose(1);
        waitFor(15);
        startRound();
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form(""));
        pause(300);
        display.setCurrent(BaseCanvas.keyTarget);
        waitFor(8);
        pause(500);
        choose(2);
        waitFor(4);
    }
}
