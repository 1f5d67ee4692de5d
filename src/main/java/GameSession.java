import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Sounds on channels (MMAPI players), boxes drawn of frame pieces, and the intro's animated figure.
public class GameSession {

    private static byte[][] sounds = new byte[0][];
    private static Player[] players = new Player[0];
    private static int[] priorities = new int[0];

    public int posX;
    public int posY;
    private FrameSet frames;
    private int animation;
    private int startDelay;
    private int frameDelay = 1;
    private int time;

    // Room for count sounds and as many channels.
    public static void allocate(int count) {
        // The old players are closed before their array is replaced.
        releaseAll();
        sounds = new byte[count][];
        players = new Player[count];
        priorities = new int[count];
    }

    public static void load(String pack, int index) {
        sounds[index] = BaseCanvas.readResource(pack, index);
    }

    // Plays a sound on a channel, loop times (0: until stopped), while sound is on; a sound of a
    // higher priority on the channel is not cut off.
    public static void play(int channel, int sound, int loop, int volume, int priority) {
        // A channel past the allocated count is ignored; a negative one throws.
        if (!BaseCanvas.isSoundEnabled() || channel >= players.length || sounds[sound] == null)
            return;
        // A sound of equal priority does replace the one playing.
        if (isPlaying(channel) && priorities[channel] > priority)
            return;
        release(channel);
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[sound]), "audio/midi");
            players[channel] = player;
            player.realize();
            // MMAPI plays a loop count of -1 forever, so 0 or less loops until stopped.
            player.setLoopCount(loop > 0 ? loop : -1);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            // setLevel takes 0 to 100; a player without a VolumeControl plays at its own level.
            if (control != null)
                control.setLevel(volume);
            player.start();
            // The priority is kept only once the player has started.
            priorities[channel] = priority;
        } catch (Exception exception) {
            // A failed start leaves the channel free.
            release(channel);
            exception.printStackTrace();
        }
    }

    public static boolean isPlaying(int channel) {
        return players[channel] != null && players[channel].getState() == Player.STARTED;
    }

    private static void release(int channel) {
        if (players[channel] != null) {
            players[channel].close();
            players[channel] = null;
        }
    }

    public static void stopAll() {
        for (int i = 0; i < players.length; i++) {
            try {
                // Stopped players stay on their channels; the next updateAll frees them, as they
                // are no longer STARTED.
                if (players[i] != null)
                    players[i].stop();
            } catch (MediaException exception) {
            }
        }
    }

    public static void releaseAll() {
        for (int i = 0; i < players.length; i++)
            release(i);
    }

    // Each frame: a channel whose sound has ended is freed.
    public static void updateAll() {
        for (int i = 0; i < players.length; i++)
            if (players[i] != null && !isPlaying(i))
                release(i);
    }

    // A box from x1, y1 to x2, y2: the centre piece tiled inside, the edges along the sides, the corners.
    public static void drawBox(Graphics g, FrameSet f, int x1, int y1, int x2, int y2, int centre, int topLeft,
                               int top, int topRight, int left, int right, int bottom, int bottomLeft, int bottomRight) {
        // The corners' sizes fix the inner area; every piece must be larger than 0, or the loops
        // below never end.
        int innerX = x1 + f.getFrameWidth(topLeft);
        int innerY = y1 + f.getFrameHeight(topLeft);
        int rightX = x2 - f.getFrameWidth(topRight);
        int bottomY = y2 - f.getFrameHeight(bottomLeft);
        // The last centre tile may reach past the inner area; the edges and corners, drawn after
        // it, cover it.
        for (int y = innerY; y < bottomY; y += f.getFrameHeight(centre))
            for (int x = innerX; x < rightX; x += f.getFrameWidth(centre))
                f.drawFrame(g, centre, x, y, 0);
        for (int x = innerX; x < rightX; x += f.getFrameWidth(top)) {
            f.drawFrame(g, top, x, y1, 0);
            // The bottom row stands at the height of the bottom-left corner.
            f.drawFrame(g, bottom, x, bottomY, 0);
        }
        for (int y = innerY; y < bottomY; y += f.getFrameHeight(left)) {
            f.drawFrame(g, left, x1, y, 0);
            f.drawFrame(g, right, rightX, y, 0);
        }
        f.drawFrame(g, topLeft, x1, y1, 0);
        f.drawFrame(g, topRight, rightX, y1, 0);
        f.drawFrame(g, bottomLeft, x1, bottomY, 0);
        f.drawFrame(g, bottomRight, rightX, bottomY, 0);
    }

    public void setFrames(FrameSet frameSet) {
        frames = frameSet;
    }

    // Animation a plays the frames from frame a to the last of the set, over and over.
    public void selectAnimation(int a) {
        animation = a;
        time = 0;
    }

    // The figure stands startDelay ticks on its first frame, then shows a frame for frameDelay ticks each.
    public void setTiming(int startDelay, int frameDelay) {
        this.startDelay = startDelay;
        this.frameDelay = frameDelay;
    }

    public void tick() {
        time++;
    }

    public void paint() {
        // Example: startDelay 10, frameDelay 5: ticks 0 to 14 show the first frame, 15 to 19 the
        // next. A frameDelay of 0 divides by zero.
        int step = time < startDelay ? 0 : (time - startDelay) / frameDelay;
        // With 8 frames and animation 5, steps 0, 1, 2, 3 show frames 5, 6, 7, 5.
        frames.drawFrame(BaseCanvas.backBuffer, animation + step % (frames.count - animation), posX, posY, 0);
    }
}
