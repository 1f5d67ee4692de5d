/*
 * Holds one menu at a time in static fields. setup lays out the entry areas and resets the
 * selection; update turns keys and taps into a new selection or a confirmed choice; draw repaints
 * only after setup or a change of selection. A confirmed choice goes to the GameScreen handler
 * picked by BaseCanvas.currentState, so setup must run for the current menu before draw or update
 * read areas and textIds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The list menus: entries of texts over the background picture (or over the round's last picture),
// chosen with up/down, fire, taps or the left soft key; the choice goes to GameScreen by the state.
public class Backdrop {

    private static final int ENTRY_HEIGHT = 36;
    private static final int ENTRY_GAP = 8;
    public static int selectedIndex = 0;
    public static boolean confirmed = false;
    public static boolean needsRefresh = false;
    // areas[0]: the menu's area {x, y, w, h}; areas[1 + i]: entry i's.
    public static int[][] areas = null;
    private static int[] textIds;
    private static boolean overRound;
    private static Image background = null;

    public static void setup(int x, int y, int w, int h, int[] ids, boolean overTheRound) {
        textIds = ids;
        overRound = overTheRound;
        // The picture is loaded once and kept across menus until release; menus drawn over the
        // round never load it.
        if (!overTheRound && background == null)
            background = UiText.loadImage("/2", 2);
        areas = new int[ids.length + 1][];
        areas[0] = new int[]{x, y, w, h};
        // Centres the column of entries, counting a gap after the last entry too. With h 320 and
        // three entries, 3 * 44 = 132, so the first entry starts at y + 94.
        int top = y + (h - ids.length * (ENTRY_HEIGHT + ENTRY_GAP)) / 2;
        // Each entry spans the middle two thirds of the width: with x 0 and w 240, it starts at 40
        // and is 160 wide.
        for (int i = 0; i < ids.length; i++)
            areas[1 + i] = new int[]{x + w / 6, top + i * (ENTRY_HEIGHT + ENTRY_GAP), w * 2 / 3, ENTRY_HEIGHT};
        selectedIndex = 0;
        confirmed = false;
        // The first draw after setup always paints.
        needsRefresh = true;
    }

    // Draws the menu when it has changed; the soft keys are drawn again over it.
    public static void draw(Graphics g) {
        if (!needsRefresh)
            return;
        needsRefresh = false;
        int[] area = areas[0];
        g.setClip(area[0], area[1], area[2], area[3]);
        if (!overRound)
            g.drawImage(background, area[0], area[1], Graphics.TOP | Graphics.LEFT);
        UiText.setFont(0);
        for (int i = 0; i < textIds.length; i++) {
            int[] entry = areas[1 + i];
            g.setClip(entry[0], entry[1], entry[2], entry[3]);
            g.setColor(i == selectedIndex ? 0x2060c0 : 0x303030);
            g.fillRect(entry[0], entry[1], entry[2], entry[3]);
            String text = UiText.getText(textIds[i]);
            // Entry text 10 also shows the sound setting, as text 18 or 19.
            if (textIds[i] == 10)
                text += ": " + UiText.getText(BaseCanvas.isSoundEnabled() ? 18 : 19);
            UiText.drawText(text, g, entry[2], entry[0] + entry[2] / 2, entry[1] + entry[3] / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (GameScreen.menuSprites != null)
            GameScreen.refreshMenuSprites();
    }

    public static void update() {
        int last = selectedIndex;
        // Keys stop at the first and last entries rather than wrapping around.
        if (BaseCanvas.isPrevPressed() && selectedIndex > 0)
            selectedIndex--;
        else if (BaseCanvas.isNextPressed() && selectedIndex < textIds.length - 1)
            selectedIndex++;
        for (int i = 0; i < textIds.length; i++) {
            int[] entry = areas[1 + i];
            if (BaseCanvas.isPointerPressedIn(entry[0], entry[1], entry[2], entry[3]))
                selectedIndex = i;
            // A release confirms the entry it happens in, even if the press began in another one.
            if (BaseCanvas.isPointerReleasedIn(entry[0], entry[1], entry[2], entry[3])) {
                selectedIndex = i;
                confirmed = true;
            }
        }
        // Only a change of selection asks for a redraw.
        needsRefresh |= selectedIndex != last;
        if (BaseCanvas.isFirePressed())
            confirmed = true;
        if (!confirmed)
            return;
        confirmed = false;
        // Clearing the input keeps this press from acting again on whatever screen the handler
        // opens.
        BaseCanvas.clearKeyStates();
        BaseCanvas.clearPointerState();
        // In any other state the choice is dropped, because confirmed is already cleared.
        switch (BaseCanvas.currentState) {
            case 1:
                GameScreen.onLanguageChoice();
                break;
            case 2:
                GameScreen.onSoundChoice();
                break;
            case 4:
                GameScreen.onMenuChoice();
                break;
            case 6:
                GameScreen.onOptionsChoice();
                break;
            case 8:
                GameScreen.onPauseChoice();
                break;
            case 13:
                GameScreen.onExitChoice();
                break;
        }
    }

    public static void release() {
        // The next setup of a menu that is not over the round loads the picture again.
        background = null;
    }
}
