import java.util.Random;

import javax.microedition.lcdui.Graphics;

// The round: a field of 3x3 cells, each answering to its digit key (actions 7..15) and to a tap. A
// target stands in one random cell at a time for a short while: hitting it scores, letting it go is a
// miss. The clock (progress) counts the canvas's ticks while the round is not paused. The round is
// lost at the third miss (status 2) or over when its time is up (status 3); status 1 while playing.
// Also the frame sets of the pack "/0".
public class PlayerProgress {

    public static final int ROUND_TICKS = 30;
    public static final int TARGET_FRAMES = 45;
    public static final int END_FRAMES = 30;
    public static final int MAX_MISSES = 3;
    private static final int FIELD_FRAMES = 1;
    static final int CELL = 64;
    static final int GAP = 8;
    static final int FIELD_X = 16;
    static final int FIELD_Y = 64;

    public static FrameSet[] frameSets = new FrameSet[9];
    public static int progress = 0;
    private static int level = 0;
    private static int status = 0;
    private static int score = 0;
    static int misses = 0;
    static int target = 0;
    private static int targetFrames = 0;
    private static int endFrames = 0;
    private static int lastTick = 0;
    private static boolean paused = false;
    private static boolean active = false;
    private static Random random = new Random();

    public static void loadFrames(int index) {
        if (frameSets[index] == null)
            frameSets[index] = new FrameSet(BaseCanvas.readResource("/0", index));
    }

    public static void unloadFrames(int index) {
        frameSets[index] = null;
    }

    public static void setLevel(int index) {
        level = index;
    }

    public static int getLevel() {
        return level;
    }

    public static void reset() {
        status = 0;
        score = 0;
        misses = 0;
        endFrames = 0;
    }

    public static void release() {
        unloadFrames(FIELD_FRAMES);
        active = false;
    }

    // The loading screen's ten steps: the last round dropped, the field's frames loaded, a fresh round.
    public static void loadStep(int step) {
        switch (step) {
            case 0:
                release();
                reset();
                break;
            case 1:
                loadFrames(FIELD_FRAMES);
                break;
            case 9:
                progress = 0;
                status = 1;
                paused = false;
                nextTarget();
                break;
        }
    }

    public static void setPaused(boolean pause) {
        paused = pause;
        // Restarting the count here keeps time spent paused out of progress.
        lastTick = BaseCanvas.ticks;
    }

    public static void setActive(boolean activate) {
        active = activate;
        lastTick = BaseCanvas.ticks;
    }

    public static int getStatus() {
        return status;
    }

    public static int getScore() {
        return score;
    }

    public static int getHighScore() {
        return GameScreen.getSaveSlotScore();
    }

    private static void nextTarget() {
        // Moves 1 to 8 cells on, wrapping at 9, so the target never stays in its cell; from 8, a
        // draw of 0 gives cell 0.
        target = (target + 1 + random.nextInt(8)) % 9;
        targetFrames = 0;
    }

    public static void update() {
        if (!active)
            setActive(true);
        if (paused)
            return;
        progress += BaseCanvas.ticks - lastTick;
        lastTick = BaseCanvas.ticks;
        if (status != 1) {
            // Once the round has ended, the results follow 30 frames later; finish runs only once,
            // as endFrames only grows past 30.
            if (++endFrames == END_FRAMES)
                finish();
            return;
        }
        // Running out of time only sets the status; the results follow END_FRAMES frames later.
        if (progress >= ROUND_TICKS) {
            status = 3;
            return;
        }
        // A digit key hits on its release, a tap on its press, and only in the target's cell.
        if (BaseCanvas.isKeyReleased(7 + target)
                || BaseCanvas.isPointerPressedIn(cellX(target), cellY(target), CELL, CELL)) {
            score++;
            nextTarget();
            return;
        }
        // The target stands 45 frames, counted only while not paused.
        if (++targetFrames < TARGET_FRAMES)
            return;
        // At the third miss the target stays where it is but is no longer drawn.
        if (++misses == MAX_MISSES)
            status = 2;
        else
            nextTarget();
    }

    // A beaten best is kept; then the results.
    private static void finish() {
        if (score > GameScreen.getSaveSlotScore()) {
            // The round's ending status is kept with the score.
            GameScreen.setSaveSlot(0, (byte) status, score);
            GameScreen.loadSave(true);
        }
        GameScreen.setState(14);
    }

    private static int cellX(int cell) {
        // Cell 5 stands at x = 16 + 2 * 72 = 160, y = 64 + 1 * 72 = 136.
        return FIELD_X + cell % 3 * (CELL + GAP);
    }

    private static int cellY(int cell) {
        return FIELD_Y + cell / 3 * (CELL + GAP);
    }

    public static void draw(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        FrameSet field = frameSets[FIELD_FRAMES];
        for (int i = 0; i < 9; i++)
            field.drawFrame(g, i == target && status == 1 ? 1 : 0, cellX(i), cellY(i), 0);
        int[] pauseKey = LayoutHelper.getSoftKeyBounds();
        field.drawFrame(g, 2, pauseKey[0], pauseKey[1], 0);
        UiText.setFont(0);
        UiText.drawString(g, UiText.getText(35) + ": " + score, 8, 8, Graphics.TOP | Graphics.LEFT);
        // Progress can pass the round's length, so the time left stops at 0.
        UiText.drawString(g, Math.max(0, ROUND_TICKS - progress) + "s", 232, 8, Graphics.TOP | Graphics.RIGHT);
        // One X per miss; misses never passes 3.
        UiText.drawString(g, "XXX".substring(0, misses), 120, 8 + UiText.getLineHeight(), Graphics.TOP | Graphics.HCENTER);
    }
}
