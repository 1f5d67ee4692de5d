import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A thing on the screen, by its kind (params[0]), at params[1], params[2]: 2 the loading animation
// (frame set 0), 3 a soft-key label (frame set 2, params[3] its first frame), 5 the full-screen
// picture params[3] of "/2", also kept in sharedImage, 100 a rectangle params[3] x params[4] filled with
// its colour, 103 the picture params[3] of "/2". Flag 64 hides it; 256 marks it changed: paint draws
// it only then.
public class Sprite {

    public static Image sharedImage = null;
    private static final int UPDATES_PER_FRAME = 3;
    public Image image;
    public FrameSet frames;
    public short posX;
    public short posY;
    public short lastX;
    public short lastY;
    private int kind;
    private int width;
    private int height;
    private int color;
    /**
     * Marked changed from the start, so the first paint draws it.
     */
    private int flags = 256;
    private int frame = -1;
    private int firstFrame;
    private int loopsLeft = 0;
    private int updates;

    public Sprite(short[] params) {
        kind = params[0];
        posX = lastX = params[1];
        posY = lastY = params[2];
        switch (kind) {
            case 2:
                PlayerProgress.loadFrames(0);
                frames = PlayerProgress.frameSets[0];
                frame = 0;
                break;
            case 3:
                // Frame set 2 is not loaded here; it must be loaded before such a sprite is made.
                frames = PlayerProgress.frameSets[2];
                frame = params[3];
                break;
            case 5:
                // The newest sprite of kind 5 replaces sharedImage.
                image = sharedImage = UiText.loadImage("/2", params[3]);
                break;
            case 100:
                width = params[3];
                height = params[4];
                break;
            case 103:
                image = UiText.loadImage("/2", params[3]);
                break;
        }
    }

    public void setPosition(int x, int y) {
        lastX = posX;
        lastY = posY;
        posX = (short) x;
        posY = (short) y;
        flags |= 256;
    }

    public void setColor(int rgb) {
        color = rgb;
    }

    public void setFlag(int flag) {
        flags |= flag;
    }

    public void clearFlag(int flag) {
        flags &= ~flag;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public void setFrame(int index) {
        frame = index;
    }

    // Plays the frames from frame anim to the last of the set, loops times.
    public void setAnimation(int anim, int loops) {
        frame = firstFrame = anim;
        loopsLeft = loops;
        updates = 0;
        flags |= 256;
    }

    public boolean isAnimationDone() {
        return loopsLeft == 0;
    }

    // A playing animation changes with each update.
    public void update() {
        // With no loops left the sprite is not marked changed, so a still sprite is not drawn
        // again.
        if (loopsLeft == 0)
            return;
        flags |= 256;
        // A frame lasts 3 updates; past the last frame a loop is used up, and the last loop stays
        // on the last frame. Example: 5 frames, anim 2, loops 1: frames 2, 3, 4, then 4 stays.
        // Negative loops never reach 0 and play forever.
        if (++updates % UPDATES_PER_FRAME == 0 && ++frame == frames.count)
            frame = --loopsLeft == 0 ? frames.count - 1 : firstFrame;
    }

    public void paint(Graphics g, int dx, int dy) {
        // A hidden sprite keeps its mark, so it is drawn when shown again.
        if (hasFlag(64) || !hasFlag(256))
            return;
        // Drawn once per change.
        flags &= ~256;
        int[] bounds = getBounds();
        // Only the new bounds are drawn; the old place is not cleared here.
        g.setClip(bounds[0] + dx, bounds[1] + dy, bounds[2] - bounds[0], bounds[3] - bounds[1]);
        if (frames != null) {
            if (frame >= 0)
                frames.drawFrame(g, frame, posX + dx, posY + dy, 0);
        } else if (kind == 100) {
            g.setColor(color);
            g.fillRect(posX + dx, posY + dy, width, height);
        } else {
            g.drawImage(image, posX + dx, posY + dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    // {x1, y1, x2, y2}.
    public int[] getBounds() {
        int w = width;
        int h = height;
        if (frames != null) {
            // A sprite with no frame has empty bounds.
            w = frame >= 0 ? frames.getFrameWidth(frame) : 0;
            h = frame >= 0 ? frames.getFrameHeight(frame) : 0;
        } else if (image != null) {
            w = image.getWidth();
            h = image.getHeight();
        }
        return new int[]{posX, posY, posX + w, posY + h};
    }
}
