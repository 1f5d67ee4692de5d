// Where things stand on the 240x320 screen.
public class LayoutHelper {

    // The left soft key's area {x1, y1, x2, y2}: at the bottom left, as big as frame 4 of the soft-key labels.
    public static int[] getSoftKeyBounds() {
        // Loads the labels on first use, so this can be asked before any soft key is shown.
        PlayerProgress.loadFrames(2);
        FrameSet labels = PlayerProgress.frameSets[2];
        return new int[]{0, 320 - labels.getFrameHeight(4), labels.getFrameWidth(4), 320};
    }
}
