import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Frames cut from one picture. An entry of the pack "/0": the number of frames, each frame's
// x, y, width and height (16-bit, big-endian), then the picture (PNG).
public class FrameSet {

    int count;
    private short[] rects;
    private Image image;

    public FrameSet(byte[] data) {
        // The count is unsigned 16-bit.
        count = (data[0] & 0xff) << 8 | data[1] & 0xff;
        rects = new short[count * 4];
        for (int i = 0; i < rects.length; i++)
            rects[i] = (short) ((data[2 + 2 * i] & 0xff) << 8 | data[3 + 2 * i] & 0xff);
        // The picture follows a header of 2 + 8 * count bytes: three frames put it at byte 26.
        int start = 2 + 2 * rects.length;
        image = Image.createImage(data, start, data.length - start);
    }

    public int getFrameWidth(int frame) {
        return rects[frame * 4 + 2];
    }

    public int getFrameHeight(int frame) {
        return rects[frame * 4 + 3];
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int transform) {
        int[] bounds = new int[4];
        getFrameBounds(bounds, frame, x, y, transform);
        // Limits drawing to the frame, so the rest of the picture stays undrawn.
        g.setClip(x, y, bounds[2] - x, bounds[3] - y);
        g.drawRegion(image, rects[frame * 4], rects[frame * 4 + 1], getFrameWidth(frame), getFrameHeight(frame),
                transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // {x1, y1, x2, y2} of the frame drawn at x, y.
    public void getFrameBounds(int[] bounds, int frame, int x, int y, int transform) {
        // Transforms 4 to 7 are the quarter turns, which swap the frame's width and height.
        boolean turned = transform >= 4;
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = x + (turned ? getFrameHeight(frame) : getFrameWidth(frame));
        bounds[3] = y + (turned ? getFrameWidth(frame) : getFrameHeight(frame));
    }
}
