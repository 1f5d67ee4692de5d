/*
 * Checks the key and pointer flags that BaseCanvas keeps, in the game already started by GameTest.
 * Each test feeds events and reads the flags while holding the canvas lock, so no frame runs in
 * between to consume them.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// The rules the menus rest on; checked between two frames of the running game.
public class KeyStateTest extends GameTest {

    @Test
    public void keysPressReleaseAndClear() {
        BaseCanvas canvas = BaseCanvas.keyTarget;
        synchronized (canvas) {
            // Up is held as key 1 and counts as the previous-entry press.
            canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
            assertTrue(BaseCanvas.isKeyDown(1));
            assertTrue(BaseCanvas.isPrevPressed());
            assertFalse(BaseCanvas.isNextPressed());
            canvas.keyReleased(canvas.getKeyCode(Canvas.UP));
            assertFalse(BaseCanvas.isKeyDown(1));
            // Releasing clears the down state but leaves a released flag.
            assertTrue(BaseCanvas.isKeyReleased(1));
            canvas.keyPressed('0');
            assertTrue(BaseCanvas.isAnyKeyPressed());
            // The digit key counts as some key press, not fire.
            assertFalse(BaseCanvas.isFirePressed());
            BaseCanvas.clearKeyStates();
            assertFalse(BaseCanvas.isAnyKeyPressed() || BaseCanvas.isKeyReleased(1) || BaseCanvas.isKeyDown(0));
            canvas.keyPressed('1');
        }
        pause(100);
        // Once frames have run, the press has been used up, but key 7 stays down until released.
        assertFalse(BaseCanvas.isAnyKeyPressed());
        assertTrue(BaseCanvas.isKeyDown(7));
        canvas.keyReleased('1');
    }

    @Test
    public void pointerPressDragReleaseAndClear() {
        BaseCanvas canvas = BaseCanvas.keyTarget;
        synchronized (canvas) {
            canvas.pointerPressed(10, 10);
            assertTrue(BaseCanvas.isPointerPressedIn(0, 0, 20, 20));
            assertFalse(BaseCanvas.isPointerPressedIn(20, 0, 20, 20));
            assertTrue(BaseCanvas.isPointerInside(0, 0, 20, 20));
            canvas.pointerDragged(30, 10);
            // Dragging out of the box moves the pointer outside it.
            assertFalse(BaseCanvas.isPointerInside(0, 0, 20, 20));
            canvas.pointerReleased(30, 10);
            assertTrue(BaseCanvas.isPointerReleasedIn(20, 0, 20, 20));
            // After release, the pointer counts as outside even where it was let go.
            assertFalse(BaseCanvas.isPointerInside(20, 0, 20, 20));
            BaseCanvas.clearPointerState();
            assertFalse(BaseCanvas.isPointerPressedIn(0, 0, 20, 20) || BaseCanvas.isPointerReleasedIn(20, 0, 20, 20));
        }
    }
}
