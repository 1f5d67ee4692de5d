/*
 * Runs a fixed-rate loop on its own thread. In each frame render draws into an off-screen image
 * under the canvas lock, the one-frame pressed and released flags are cleared, and paint copies
 * the image to the display. The input callbacks share that lock, so an event lands wholly before
 * or after a render and each press is seen by one frame. Keys reach the game as bits of their
 * bound actions, the pointer as press and release positions; resources are cached by name.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The canvas with the game loop: it renders into backBuffer at the frame rate, shows it, counts the
// ticks of the clock, and keeps the states of the keys (as actions) and of the pointer.
public class BaseCanvas extends Canvas implements Runnable {

    public static int currentState = 0;
    public static Graphics backBuffer;
    public static BaseCanvas keyTarget;
    static int ticks = 0;
    private static int screenWidth;
    private static int screenHeight;
    private static Image screen;
    private static int frameDelay = 33;
    private static int tickInterval = 1000;
    private static boolean soundEnabled = false;
    private static Hashtable keyBindings = new Hashtable();
    private static int keysDown = 0;
    private static int keysPressed = 0;
    private static int keysReleased = 0;
    private static boolean pointerPressed = false;
    private static boolean pointerReleased = false;
    private static boolean pointerDown = false;
    private static int pressX;
    private static int pressY;
    private static int pointerX;
    private static int pointerY;
    private static Hashtable resources = new Hashtable();

    // The soft keys reach the game as key codes -6 and -7; the labels are the game's own sprites.
    public BaseCanvas(Object leftSoft, Object rightSoft) {
        // The size comes from the static fields, so setScreenWidth and setScreenHeight must be
        // called before the canvas is built.
        screen = Image.createImage(screenWidth, screenHeight);
        backBuffer = screen.getGraphics();
    }

    public static void setScreenWidth(int width) {
        screenWidth = width;
    }

    public static void setScreenHeight(int height) {
        screenHeight = height;
    }

    public void init() {
        // Key events are delivered to this instance from here on, and the state machine starts at
        // 0.
        keyTarget = this;
        currentState = 0;
    }

    public void onShow() {
    }

    public void updateScreen() {
    }

    public void render() {
    }

    /**
     * Synchronized like the loop's render, so the screen is never updated while a frame is being
     * drawn.
     */
    protected synchronized void showNotify() {
        onShow();
        updateScreen();
    }

    // The loop: a frame at the frame rate until the state is -1.
    public void run() {
        // The first tick falls one interval after the loop starts.
        long nextTick = System.currentTimeMillis() + tickInterval;
        while (currentState != -1) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                backBuffer.setClip(0, 0, screenWidth, screenHeight);
                render();
                // Cleared right after render, under the same lock as the key and pointer
                // callbacks, so each press or release is seen by exactly one frame.
                keysPressed = 0;
                keysReleased = 0;
                pointerPressed = false;
                pointerReleased = false;
            }
            repaint();
            // Blocks until paint has copied the image, so the next render cannot draw over a frame
            // that is still being shown.
            serviceRepaints();
            // Catches up when a frame ran long: if start has passed two whole intervals, ticks
            // rises by two.
            while (start >= nextTick) {
                ticks++;
                nextTick += tickInterval;
            }
            // The time left in the frame. With frameDelay 33 and a frame that took 40 ms, wait is
            // -7, so the thread still sleeps 1 ms and yields.
            long wait = frameDelay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException exception) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public static void setFrameRate(int framesPerSecond) {
        // Integer division: 30 frames per second gives 33 ms; 0 would throw ArithmeticException.
        frameDelay = 1000 / framesPerSecond;
    }

    public static void setTickInterval(int millis) {
        tickInterval = millis;
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    public static void resetKeyBindings() {
        keyBindings.clear();
    }

    // Binds a key code to an action (1..31); a repeating binding presses the action again on key repeats.
    public static void bindKey(boolean repeating, int keyCode, int action) {
        // The action is a bit index in an int. Java shifts use only the low five bits, so action
        // 32 would land on bit 0, the same bit as unbound keys.
        keyBindings.put(new Integer(keyCode), new int[]{action, repeating ? 1 : 0});
    }

    // The binding of a key code; keys with no binding are action 0, which only counts as "any key".
    private static int[] binding(int keyCode) {
        int[] binding = (int[]) keyBindings.get(new Integer(keyCode));
        // An unbound key gets a fresh {0, 0}: action 0, not repeating.
        return binding != null ? binding : new int[]{0, 0};
    }

    public synchronized void keyPressed(int keyCode) {
        int bit = 1 << binding(keyCode)[0];
        keysDown |= bit;
        keysPressed |= bit;
    }

    public synchronized void keyRepeated(int keyCode) {
        int[] binding = binding(keyCode);
        // A repeat marks the action pressed again but leaves keysDown alone, since the key is
        // already held.
        if (binding[1] != 0)
            keysPressed |= 1 << binding[0];
    }

    public synchronized void keyReleased(int keyCode) {
        int bit = 1 << binding(keyCode)[0];
        keysDown &= ~bit;
        keysReleased |= bit;
    }

    public static boolean isKeyDown(int action) {
        // The shift binds tighter than &, so this tests bit number action.
        return (keysDown & 1 << action) != 0;
    }

    public static boolean isKeyReleased(int action) {
        return (keysReleased & 1 << action) != 0;
    }

    public static boolean isAnyKeyPressed() {
        return keysPressed != 0;
    }

    public static boolean isFirePressed() {
        // Fire is bound as action 5.
        return (keysPressed & 1 << 5) != 0;
    }

    // Up or left.
    public static boolean isPrevPressed() {
        // Actions 1 and 3.
        return (keysPressed & (1 << 1 | 1 << 3)) != 0;
    }

    // Down or right.
    public static boolean isNextPressed() {
        // Actions 2 and 4.
        return (keysPressed & (1 << 2 | 1 << 4)) != 0;
    }

    public static void clearKeyStates() {
        // Held keys are forgotten too, so a key still held reads as up until it is pressed again.
        keysDown = 0;
        keysPressed = 0;
        keysReleased = 0;
    }

    // A tap also counts as "any key".
    protected synchronized void pointerPressed(int x, int y) {
        // Bit 0, the same bit unbound keys use.
        keysPressed |= 1;
        pointerPressed = true;
        pointerDown = true;
        // The press position is kept apart from the current one: isPointerPressedIn tests where
        // the press began, while the release and inside checks test where the pointer is now.
        pressX = pointerX = x;
        pressY = pointerY = y;
    }

    protected synchronized void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    protected synchronized void pointerReleased(int x, int y) {
        pointerReleased = true;
        pointerDown = false;
        pointerX = x;
        pointerY = y;
    }

    private static boolean isIn(int px, int py, int x, int y, int w, int h) {
        // Half-open bounds: with x 0 and w 10, only 0 to 9 are inside.
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    public static boolean isPointerPressedIn(int x, int y, int w, int h) {
        return pointerPressed && isIn(pressX, pressY, x, y, w, h);
    }

    public static boolean isPointerReleasedIn(int x, int y, int w, int h) {
        return pointerReleased && isIn(pointerX, pointerY, x, y, w, h);
    }

    public static boolean isPointerInside(int x, int y, int w, int h) {
        return pointerDown && isIn(pointerX, pointerY, x, y, w, h);
    }

    public static void clearPointerState() {
        pointerPressed = false;
        pointerReleased = false;
        pointerDown = false;
    }

    // A pack "/N" holds the entries "/N/0", "/N/1", ...: this reads them all, so that later loads
    // take from memory; an entry not read yet is read on its first use.
    public static void loadResources(String pack) {
        // Reading stops at the first missing index, so entries after a gap in the numbering are
        // read only when first used.
        for (int i = 0; readResource(pack, i) != null; i++)
            ;
    }

    static byte[] readResource(String pack, int index) {
        String name = pack + "/" + index;
        byte[] data = (byte[]) resources.get(name);
        if (data != null)
            return data;
        InputStream in = BaseCanvas.class.getResourceAsStream(name);
        // A missing entry gives null, which is what ends the loop in loadResources.
        if (in == null)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream, which ends the copy.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer))
                out.write(buffer, 0, n);
            in.close();
            data = out.toByteArray();
        } catch (IOException exception) {
            // The entry's name is carried into the unchecked exception.
            throw new RuntimeException(name + ": " + exception);
        }
        resources.put(name, data);
        return data;
    }

    public static void writeData(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++)
            data[offset + i] = (byte) (value >> 24 - 8 * i);
    }

    public static void writeData(byte[] data, int offset, byte value) {
        data[offset] = value;
    }

    public static int readInt(byte[] data, int offset) {
        int value = 0;
        for (int i = 0; i < 4; i++)
            value = value << 8 | data[offset + i] & 0xff;
        return value;
    }

    public static byte readByte(byte[] data, int offset) {
        return data[offset];
    }
}
