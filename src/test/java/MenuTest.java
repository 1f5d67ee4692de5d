import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest extends GameTest {

    // The language chosen is used and saved; on the next start the saved record (read again,
    // not the copy in memory) gives it, and the question is skipped for the sound question.
    @Test
    public void languageChoiceIsUsedAndComesBack() {
        goTo(1);
        choose(1);
        waitFor(2);
        assertEquals("Spielen", UiText.getText(13));
        Arrays.fill(GameScreen.saveBuffer, (byte) 0);
        // Restart from the splash: loading, then straight to the sound question, the saved
        // language skipping state 1.
        goTo(0);
        waitFor(9);
        waitFor(2);
        assertEquals("Spielen", UiText.getText(13));
    }

    // "No" leaves sound off, "Yes" turns it on and the title's music plays; the title
    // opens the main menu on a tap.
    @Test
    public void soundQuestionThenTitle() {
        goTo(2);
        choose(0);
        waitFor(3);
        assertFalse(BaseCanvas.isSoundEnabled() || GameSession.isPlaying(0));
        goTo(2);
        choose(1);
        waitFor(3);
        // The music can start after state 3, so it is polled for up to 2 s.
        for (long end = System.currentTimeMillis() + 2000; !GameSession.isPlaying(0) && System.currentTimeMillis() < end; )
            pause(20);
        assertTrue(BaseCanvas.isSoundEnabled() && GameSession.isPlaying(0));
        tap(120, 160);
        waitFor(4);
    }

    // A tap, the left soft key and fire choose; the right soft key goes back.
    @Test
    public void mainMenuChoices() {
        goTo(4);
        tap(120, 112); // Play, the first of three entries
        waitFor(15);
        goTo(4);
        action(Canvas.DOWN);
        // Down then the left soft key picks the second entry, Options.
        key(-6);
        waitFor(6);
        key(-7);
        waitFor(4);
        choose(2);
        waitFor(13);
    }

    // Sound toggles; Language comes back to Options in the new language; Help is wrapped
    // to lines no wider than 213.
    @Test
    public void optionsSoundLanguageHelp() {
        goTo(6);
        boolean sound = BaseCanvas.isSoundEnabled();
        // Sound is toggled in place; the menu stays open.
        choose(0);
        assertEquals(!sound, BaseCanvas.isSoundEnabled());
        choose(0);
        assertEquals(sound, BaseCanvas.isSoundEnabled());
        choose(1);
        waitFor(1);
        // The language question reached from Options returns to Options, not to the sound
        // question.
        choose(2);
        waitFor(6);
        assertEquals("Jouer", UiText.getText(13));
        choose(2);
        waitFor(11);
        assertTrue(UiText.wrappedLines.size() > 3);
        for (int i = 0; i < UiText.wrappedLines.size(); i++)
            assertTrue(UiText.font.stringWidth((String) UiText.wrappedLines.elementAt(i)) <= 213);
        // The right soft key leaves Help for the main menu, not Options.
        key(-7);
        waitFor(4);
    }
}
