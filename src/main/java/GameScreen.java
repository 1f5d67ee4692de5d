/*
 * Drives a 240×320 game canvas as a numbered state machine. Each frame, render calls updateState,
 * which runs a state's entry code once and then its per-tick update, and drawState paints that
 * state into backBuffer once entry has run. Most state switches go through setState, which lets
 * leaveState tear down the old state and prepare the new one, then sets stateStep to 0 so the next
 * tick enters. Static bit flags gate every draw and update routine, and shared fields hold the two
 * soft-key sprites, the loading script and an 18-byte save image kept in a record store. Menu
 * choices come back from Backdrop through the on…Choice handlers, and longer transitions pass
 * through the loading state, which runs a phased script and then enters its target.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends BaseCanvas {

    static {
        // Fixes the logical screen size before any instance exists; the layout code below uses the
        // same literal 240 and 320.
        setScreenWidth(240);
        setScreenHeight(320);
    }

    /**
     * Each flag is a distinct power of two, so flags can be OR-ed into stateFlags or redrawFlags
     * and masked out independently.
     */
    public static int FLAG_SPLASH = 1;
    public static int FLAG_HELP = 2;
    public static int FLAG_ROUND = 4;
    public static int FLAG_LOADING = 8;
    public static int FLAG_TITLE = 16;
    public static int FLAG_RESERVED = 32;
    public static int FLAG_MENU = 64;
    public static int FLAG_128 = 128;
    public static int FLAG_256 = 256;
    public static int FLAG_RECORDS = 512;
    public static int FLAG_INTRO = 1024;
    /**
     * Each draw and update routine returns at once unless the flag set by its matching enter
     * routine is present here.
     */
    public static int stateFlags = 0;
    /**
     * One-shot repaint requests: drawLoading and drawTitle clear their bit after painting, so each
     * raise gives one repaint.
     */
    public static int redrawFlags = 0;
    public static int pendingAction = 0;
    /**
     * The state that was active before the last setState; menus read it to choose where to return.
     */
    private static int previousState = 0;
    private static int stateTimer = 0;
    /**
     * Entry protocol: 0 means run full entry on the next updateState, 512 means run the resume
     * branch (set by restorePreviousState and updateScreen), and 513 means entered; drawState
     * paints only above 512.
     */
    private static int stateStep = 0;
    private static long splashStartMillis = 0L;
    private static Sprite splashLogo = null;
    private static Sprite splashBackground = null;
    /**
     * Slot 0 holds the overlay sprite from ensureLoadingSprite and slot 1 the progress animation
     * placed by setupLoadingSprites.
     */
    private static Sprite[] loadingSprites = new Sprite[2];
    /**
     * loadingPhase selects the script in updateLoading, loadingProgress counts from 0 to 100, and
     * loadingTarget is the state entered when the script finishes.
     */
    private static int loadingPhase = 0;
    private static int loadingProgress = 0;
    private static int loadingTarget = 0;
    private static int loadingTextY;
    private static Image titleImage = null;
    /**
     * Save image: selectedSlot is written at offset 0, a zero at offset 8, and the one save slot
     * fills offsets 12 to 17.
     */
    static byte[] saveBuffer = new byte[18];
    private static boolean hasExtraRecord = false;
    private static int midColX;
    private static int rightColX;
    private static int columnWidth;
    public static Sprite[] menuSprites = null;
    /**
     * Axis code for each soft-key sprite (index 0 left, index 1 right) that toFrameIndex turns
     * into a frame; 0 or -1 means the button is not shown.
     */
    private static int[] menuAxes = {-1, -1};
    /**
     * Set while a pointer press that began on that button is still held.
     */
    private static boolean[] menuPressed = {false, false};
    private static int textBaseY = 213;
    private static int textBaseY2 = 213;
    private static GameSession introFigure;
    private static int introTitleX;
    private static int introTitleY;
    private static int introBoxLeft = 0;
    private static int introBoxTop = 0;
    private static int introBoxRight = 0;
    private static int introBoxBottom = 0;
    private static int introBoxWidth = 0;
    private static int introStep = 0;

    /**
     * Chosen once in the constructor; selects the touch wording (texts 15 and 26) over the key
     * wording (texts 14 and 25).
     */
    private static boolean pointerMode = false;
    /**
     * Raised while the start-up caption in render is shown, so showNotify runs exactly once after
     * the caption is dismissed.
     */
    private static boolean notifyPending = false;
    /**
     * Item id lists handed to Backdrop.setup for each menu state; Backdrop.selectedIndex later
     * indexes into the shown list.
     */
    private static final int[] languageMenuIds = {4, 5, 7};
    private static final int[] soundMenuIds = {19, 18};
    public static final int[] mainMenuIds = {13, 16, 0};
    public static int[] optionsMenuIds = {10, 2, 21};
    public static final int[] backdropIdsE = {18, 19};
    public static final int[] pauseMenuIds = {20, 40, 8};
    private static final int[] exitMenuIds = {19, 18};
    /**
     * Index chosen in the language menu and stored at save offset 0; -1 means none yet, which
     * sends the first start-up to the language menu.
     */
    private static int selectedSlot = -1;
    private static int textBaseX = 160;
    private static int textStep = 1;
    private static int scrollOffset = 0;
    private static int scrollMax = 0;
    private static int lineHeight = 35;

    private static boolean messageShown = false;
    private static String pendingText;
    private static String statusText = "";
    /**
     * Tables for the single save slot, written into saveBuffer by packSave and filled from it by
     * unpackSave.
     */
    private static final byte[] saveSlotKinds = new byte[1];
    private static final int[] saveSlotScores = new int[1];
    private static final byte[] saveSlotFlags = new byte[1];

    /**
     * Builds the key table: each raw key code or game action maps to a small index that the base
     * class's isKeyDown and isKeyReleased queries use.
     */
    public void init() {
        super.init();
        resetKeyBindings();
        // Digits 1 to 9 (codes 49 to 57) become indexes 7 to 15, so isKeyReleased(11) in
        // updateLoading means key 5.
        bindKey(false, 49, 7);
        bindKey(false, 50, 8);
        bindKey(false, 51, 9);
        bindKey(false, 52, 10);
        bindKey(false, 53, 11);
        bindKey(false, 54, 12);
        bindKey(false, 55, 13);
        bindKey(false, 56, 14);
        bindKey(false, 57, 15);
        // The # key becomes index 17 and the * key index 16.
        bindKey(false, 35, 17);
        bindKey(false, 42, 16);
        // Game actions UP, DOWN, LEFT, RIGHT and FIRE (1, 6, 2, 5, 8, as mapKey returns them)
        // become indexes 1 to 5.
        bindKey(false, 1, 1);
        bindKey(false, 6, 2);
        bindKey(false, 2, 3);
        bindKey(false, 5, 4);
        bindKey(false, 8, 5);
        // Key codes -6 and -7 become indexes 18 and 19; the left and right on-screen soft buttons
        // fake these same two codes in updateMenuPressed.
        bindKey(false, -6, 18);
        bindKey(false, -7, 19);

        setFrameRate(30);
        setTickInterval(1000);
    }

    public GameScreen(Object leftSoft, Object rightSoft) {
        super(leftSoft, rightSoft);
        // Pointer support is sampled once here and reused by every later prompt.
        pointerMode = hasPointerEvents();
    }

    /**
     * Every time the canvas is shown, held keys are dropped and all sound sessions are stopped.
     */
    public void onShow() {
        super.onShow();
        clearKeyStates();
        GameSession.stopAll();
    }

    /**
     * Any state that has already entered (step 512 or above) gets a black back buffer and step
     * 512, so the next updateState reruns the resume branch of its entry code.
     */
    public void updateScreen() {
        super.updateScreen();
        if (stateStep >= 512) {
            UiText.clearArea(backBuffer, 0, 0, 240, 320);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 240, 320);
            stateStep = 512;
        }
        // A round in progress is moved to the pause state instead of being resumed.
        if (currentState == 10) {
            setState(8);
            PlayerProgress.setPaused(true);
        }
        switch (currentState) {
            case 3:
                // The title falls through to the shared sound call after asking for its image to
                // be repainted.
                redrawFlags |= FLAG_TITLE;
            case 4:
            case 6:
            case 7:
            case 11:
                playSound(1, 0);
                break;
            case 10:
                setState(8);
                PlayerProgress.setPaused(true);
                break;
        }
    }

    public void keyPressed(int keyCode) {
        // All three key callbacks translate through mapKey, so the base-class bindings see game
        // actions instead of device-specific codes.
        super.keyPressed(mapKey(keyCode, -6, -7));
    }

    public void keyRepeated(int keyCode) {
        super.keyRepeated(mapKey(keyCode, -6, -7));
    }

    public void keyReleased(int keyCode) {
        super.keyReleased(mapKey(keyCode, -6, -7));
    }

    // Digit keys and the soft keys pass through; other keys become their game action
    // when it is one of up, down, left, right or fire.
    private final int mapKey(int keyCode, int left, int right) {
        if (keyCode == left || keyCode == right)
            return keyCode;
        // getGameAction throws IllegalArgumentException for codes that are not valid keys; the
        // catch hands such codes back unchanged.
        try {
            switch (keyCode) {
                case 35: // '#'
                case 42: // '*'
                case 48: // '0'
                case 49: // '1'
                case 50: // '2'
                case 51: // '3'
                case 52: // '4'
                case 53: // '5'
                case 54: // '6'
                case 55: // '7'
                case 56: // '8'
                case 57: // '9'
                    return keyCode;

                default:
                    int gameAction = getGameAction(keyCode);
                    switch (gameAction) {
                        case 1:
                        case 2:
                        case 5:
                        case 6:
                        case 8:
                            return gameAction;
                    }
                    // Any other action, or none (0), keeps the raw code, so a binding made on that
                    // raw code still matches.
                    return keyCode;
            }
        } catch (Exception exception) {
            return keyCode;
        }
    }

    /**
     * Each frame shows a blocking start-up caption until it is dismissed, then runs one update
     * tick and, once the state has entered, one draw into backBuffer.
     */
    public void render() {
        // Until the key target is reported displayed, this paints a full-screen caption and
        // returns every frame; a tap anywhere or FIRE sets currentState to -1 and lets this frame
        // continue.
        if (currentState != -1 && !UiText.isDisplayed(keyTarget)) {
            notifyPending = true;
            backBuffer.setClip(0, 0, getWidth(), getHeight());
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, getWidth(), getHeight());
            UiText.loadTexts(0);
            if (!UiText.hasLanguage())
                UiText.setLanguage(0);
            UiText.setFont(0);
            int captionKey = 25;
            if (pointerMode)
                captionKey = 26;
            UiText.drawText(UiText.getText(captionKey), backBuffer, getWidth(), getWidth() / 2, getHeight() / 2, 3);
            if (!isPointerReleasedIn(0, 0, getWidth(), getHeight()) && !isFirePressed())
                return;
            currentState = -1;
        }
        // Raised by the caption branch, so showNotify runs once on the first frame after the
        // caption.
        if (notifyPending) {
            notifyPending = false;
            showNotify();
        }
        updateState();
        // At step 512 or below, entry has not run yet in this cycle, so nothing is painted.
        if (stateStep > 512)
            drawState(backBuffer);
    }

    /**
     * Paints by currentState; states 10 and 9 also draw the soft-key sprites over the round or
     * loading screen, and the menu states draw Backdrop first and then overlay their header text.
     */
    static final void drawState(Graphics g) {
        switch (currentState) {
            case 0:
                drawSplash(g);
                break;
            case 3:
                drawTitle(g);
                break;
            case 10:
                drawRound(g);
                drawMenuSprites(g);
                break;
            case 9:
                drawLoading(g);
                drawMenuSprites(g);
                break;
            case 11:
                drawMessage(g);
                break;
            case 14:
                drawRecords(g);
                break;
            case 15:
                drawIntro(g);
                break;
            case 1:
                Backdrop.draw(g);
                UiText.setFont(0);
                // Clears a band two line heights tall at the top, then centres the header text at
                // x 120.
                UiText.clearArea(g, 0, 0, 240, UiText.getLineHeight() * 2);
                UiText.drawText(UiText.getText(23), g, 240, 120, UiText.getLineHeight(), 3);
                // Soft-key axes are reapplied on every frame: when opened from options both
                // buttons show (right axis 3, left axis 2), otherwise only the left one does.
                if (previousState == 6) {
                    enterMenu(3, 2);
                    drawMenuSprites(g);
                    break;
                }
                enterMenu(-1, 2);
                drawMenuSprites(g);
                break;
            case 2:
                Backdrop.draw(g);
                UiText.setFont(0);
                UiText.clearArea(g, 0, 0, 240, UiText.getLineHeight() * 2);
                UiText.drawText(UiText.getText(24), g, 240, 120, UiText.getLineHeight(), 3);
                drawMenuSprites(g);
                break;
            case 13:
                Backdrop.draw(g);
                UiText.setFont(0);
                // The exit prompt clears the whole screen before drawing text 27 near the top.
                UiText.clearArea(g, 0, 0, 240, 320);
                UiText.drawText(UiText.getText(27), g, 240, 120, UiText.getLineHeight(), 17);
                drawMenuSprites(g);
                break;
            case 6:
                Backdrop.draw(g);
                drawMenuSprites(g);
                break;
            case 8:
                Backdrop.draw(g);
                break;
            case 4:
                Backdrop.draw(g);
                drawMenuSprites(g);
                break;
        }
    }

    /**
     * For each state, entry code runs when stateStep is 0 (for most states also at 512), then
     * stateStep becomes 513 and the state's per-tick update runs.
     */
    static final void updateState() {
        switch (currentState) {
            case 0:
                if (stateStep == 0) {
                    stateStep = 513;
                    enterSplash();
                }
                updateSplash();
                break;
            case 3:
                // Re-entering the title only repaints and replays the sound; enterTitle itself is
                // called by phase 6 of the loading script.
                if (stateStep == 0 || stateStep == 512) {
                    stateStep = 513;
                    drawTitle(backBuffer);
                    playSound(1, 0);
                }
                updateTitle();
                break;
            case 10:
            case 12:
                // Fresh entry sets the round flag through enterRound; the 512 resume path, taken
                // after a pause or updateScreen, sets the flag again and reactivates
                // PlayerProgress without starting a new round.
                if (stateStep == 0) {
                    stateStep = 513;
                    enterRound();
                    playSound(1, 0);
                } else if (stateStep == 512) {
                    stateStep = 513;
                    stateFlags |= FLAG_ROUND;
                    markRoundDirty();
                    PlayerProgress.setActive(true);
                    playSound(1, 0);
                }
                updateRound();
                break;
            case 9:
                // Loading has no entry work of its own: the script must already be primed by
                // enterLoading.
                if (stateStep == 0 || stateStep == 512) {
                    stateStep = 513;
                }
                updateLoading();
                break;
            case 1:
                if (stateStep == 0 || stateStep == 512) {
                    stateStep = 513;
                    // The language menu follows loading directly, so splash leftovers are cleared
                    // here as well.
                    leaveSplash();
                    Backdrop.setup(0, 0, 240, 320, languageMenuIds, false);
                    if (previousState == 6)
                        enterMenu(3, 2);
                    else
                        enterMenu(-1, 2);
                }
                Backdrop.update();
                updateMenu();
                break;
            case 2:
                if (stateStep == 0 || stateStep == 512) {
                    stateStep = 513;
                    Backdrop.setup(0, 0, 240, 320, soundMenuIds, false);
                    enterMenu(-1, 2);
                }
                Backdrop.update();
                updateMenu();
                break;
            case 13:
                if (stateStep == 0 || stateStep == 512) {
                    stateStep = 513;
                    Backdrop.setup(0, 0, 240, 320, exitMenuIds, false);
                    enterMenu(3, 2);
                }
                Backdrop.update();
                updateMenu();
                break;
            case 6:
                if (stateStep == 0 || stateStep == 512) {
                    stateStep = 513;
                    Backdrop.setup(0, 0, 240, 320, optionsMenuIds, false);
                    enterMenu(3, 2);
                }
                Backdrop.update();
                updateMenu();
                break;
            case 4:
                if (stateStep == 0 || stateStep == 512) {
                    stateStep = 513;
                    Backdrop.setup(0, 0, 240, 320, mainMenuIds, false);
                    UiText.loadTexts(0);
                    enterMenu(-1, 2);
                    // The menu sound starts only if session slot 0 is idle, so coming back from a
                    // submenu does not restart it; any exception from the sound layer is ignored.
                    try {
                        if (!GameSession.isPlaying(0))
                            playSound(1, 0);
                    } catch (Exception ignored) {
                    }
                }
                Backdrop.update();
                updateMenu();
                break;
            case 5:
                // No update or draw case matches -1, so only GameSession.updateAll keeps running
                // after this.
                currentState = -1;
                break;
            case 14:
                // Records and intro react only to step 0, so a step of 512 skips their entry code.
                if (stateStep == 0) {
                    enterRecords();
                    stateStep = 513;
                }
                updateRecords();
                break;
            case 8:
                if (stateStep == 0 || stateStep == 512) {
                    stateStep = 513;
                    UiText.loadTexts(0);
                    // The pause menu is set up with the true option and silences every sound
                    // session.
                    Backdrop.setup(0, 0, 240, 320, pauseMenuIds, true);
                    GameSession.stopAll();
                }
                Backdrop.update();
                break;
            case 15:
                if (stateStep == 0) {
                    enterIntro();
                    stateStep = 513;
                }
                updateIntro();
                break;
            case 11:
                if (stateStep == 0 || stateStep == 512) {
                    stateStep = 513;
                    enterMessage();
                }
                updateMessage();
                break;
        }
        // Sound sessions advance on every tick, whatever the state.
        GameSession.updateAll();
    }

    /**
     * Order matters: leaveState reads currentState as the state being left, so it must run before
     * currentState changes; stateStep 0 then makes the next updateState run the new state's entry
     * code.
     */
    public static final void setState(int nextState) {
        clearKeyStates();
        clearPointerState();
        leaveState(nextState);
        stateStep = 0;
        previousState = currentState;
        currentState = nextState;
        stateTimer = 0;
    }

    /**
     * Goes back to where a menu was opened from, with step 512 so the target resumes instead of
     * starting over. Options always go back to the main menu (4), and the pause menu goes to the
     * round (10) while FLAG_ROUND is still set.
     */
    private static final void restorePreviousState() {
        if (currentState == 6)
            previousState = 4;
        if (currentState == 8)
            if ((stateFlags & FLAG_ROUND) != 0)
                previousState = 10;
        setState(previousState);
        // Overrides the 0 that setState has just written.
        stateStep = 512;
    }

    /**
     * Runs two passes: the first tears down what the state being left owns, the second prepares
     * what the next state needs.
     */
    private static final void leaveState(int nextState) {
        switch (currentState) {
            // Leaving the splash reads the save. With a stored language choice, that language is
            // applied and loading targets the sound menu (2); with selectedSlot still -1, loading
            // targets the language menu (1). Both run loading phase 1.
            case 0:
                leaveSplash();
                int loadTarget = 2;
                loadSave(false);
                if (selectedSlot != -1)
                    UiText.setLanguage(selectedSlot);
                else
                    loadTarget = 1;
                enterLoading(loadTarget, 1);
                break;
            case 3:
                leaveTitle();
                break;
            case 10:
                // Round data is kept while pausing, so the round can be resumed.
                if (nextState != 8)
                    PlayerProgress.release();
                break;
            case 9:
                leaveLoading();
                break;
            case 8:
                // Quitting from pause to the main menu is where the paused round's data is
                // dropped.
                if (nextState == 4)
                    PlayerProgress.release();
                break;
            case 2:
                Backdrop.release();
                Sprite.sharedImage = null;
                break;
            case 14:
                leaveRecords();
                break;
            case 15:
                leaveIntro();
                break;
        }
        switch (nextState) {
            case 10:
                // Entering a round frees the shared image, the soft-key sprites, frame set 2 and
                // the text memory.
                Sprite.sharedImage = null;
                leaveMenu();
                break;
            case 4:
                PlayerProgress.release();
                PlayerProgress.reset();
                break;
        }
    }

    private static final void enterSplash() {
        // Records the start time for the 3-second timer in updateSplash, then builds the logo and
        // a full-screen white backing.
        splashStartMillis = System.currentTimeMillis();
        short params[] = new short[4];
        params[0] = 103;
        splashLogo = new Sprite(params);
        // Centres the logo horizontally and a third of the way down: a 120×60 logo lands at (60,
        // 86).
        splashLogo.setPosition((240 - splashLogo.image.getWidth()) / 2, (320 - splashLogo.image.getHeight()) / 3);
        params = new short[5];
        params[0] = 100;
        params[3] = 240;
        params[4] = 320;
        splashBackground = new Sprite(params);
        splashBackground.setColor(0xffffff);
        splashBackground.setFlag(256);
        UiText.setLanguage(0);
        stateFlags |= FLAG_SPLASH;
    }

    /**
     * Called from leaveState and again when the language menu enters; the second call only repeats
     * the clearing.
     */
    private static final void leaveSplash() {
        stateFlags &= ~FLAG_SPLASH;
        splashLogo = null;
        splashBackground = null;
        UiText.freeMemory();
    }

    private static final void drawSplash(Graphics g) {
        if ((stateFlags & FLAG_SPLASH) == 0)
            return;
        else
            splashBackground.paint(backBuffer, 0, 0);
        splashLogo.paint(backBuffer, 0, 0);
    }

    private static final void updateSplash() {
        if ((stateFlags & FLAG_SPLASH) == 0)
            return;
        splashBackground.update();
        splashLogo.update();
        // The splash ends by wall-clock time, not by frame count, after 3000 ms.
        if (System.currentTimeMillis() >= splashStartMillis + 3000L)
            setState(9);
    }

    /**
     * Callers prime the script before setState(9), or from inside leaveState, because state 9's
     * entry code does not reset it.
     */
    private static final void enterLoading(int target, int phase) {
        loadingTarget = target;
        setupLoadingSprites();
        loadingPhase = phase;
        loadingProgress = 0;
        // Passing -1 for both axes hides both soft-key buttons during loading, creating the
        // sprites first if they are missing.
        enterMenu(-1, -1);
        stateFlags |= FLAG_LOADING;
        // Requests one draw of the loading text.
        redrawFlags |= FLAG_LOADING;
    }

    private static final void leaveLoading() {
        stateFlags &= ~FLAG_LOADING;
        loadingPhase = 0;
        // The whole sprite array is dropped here; setupLoadingSprites recreates it on the next
        // enterLoading.
        loadingSprites = null;
        PlayerProgress.unloadFrames(0);
        UiText.freeMemory();
    }

    private static final void setupLoadingSprites() {
        if (loadingSprites == null)
            loadingSprites = new Sprite[2];
        if (loadingSprites[1] == null) {
            short params[] = new short[3];
            params[0] = 2;
            loadingSprites[1] = new Sprite(params);
        }
        UiText.loadTexts(0);
        FrameSet frameData = loadingSprites[1].frames;
        loadingSprites[1].setAnimation(0, 1);
        loadingSprites[1].posX = (short) (120 - frameData.getFrameWidth(0) / 2);
        loadingSprites[1].posY = (short) (320 - 16 - frameData.getFrameHeight(0));
        loadingSprites[1].lastX = loadingSprites[1].posX;
        loadingSprites[1].lastY = loadingSprites[1].posY;
        loadingSprites[1].setFlag(256);
        ensureLoadingSprite();
        loadingTextY = (loadingSprites[1].posY - UiText.getLineHeight()) - 2 - 1;
        UiText.setTextStyle(10, 0, 0);
    }

    private static final void drawLoading(Graphics g) {
        if ((stateFlags & FLAG_LOADING) == 0)
            return;
        // The screen is blacked out first only when loading into a round while the overlay sprite
        // exists.
        if (loadingTarget == 10 && loadingSprites[0] != null) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        for (int i1 = 0; i1 < loadingSprites.length; i1++)
            if (loadingSprites[i1] != null)
                loadingSprites[i1].paint(g, 0, 0);

        // The text is redrawn only on request and the request is then cleared, so it is painted
        // once each time FLAG_LOADING is raised.
        if ((redrawFlags & FLAG_LOADING) != 0) {
            String text = "Loading";
            UiText.setFont(0);
            // Before any language is chosen the literal "Loading" is shown, because the translated
            // text 17 needs a selected language.
            if (selectedSlot != -1) {
                UiText.setFont(0);
                text = UiText.getText(17);
            }
            // At 100% with the animation finished, a load into a round shows a waiting prompt
            // (text 14, or 15 in pointer mode) instead of the progress text, blacking out a strip
            // one line plus 2 px tall unless UiText.skipTextBackground is set.
            if (loadingProgress >= 100 && loadingSprites[1].isAnimationDone() && loadingTarget == 10) {
                String holdText = UiText.texts[14];
                if (pointerMode)
                    holdText = UiText.texts[15];
                if (!UiText.skipTextBackground) {
                    g.setColor(0);
                    g.fillRect(0, loadingTextY - 1, 240, UiText.getLineHeight() + 2);
                }
                UiText.drawString(g, holdText, 120, loadingTextY, 1);
            } else {
                UiText.drawText(text, g, 240, 120, loadingTextY, 1);
            }
            redrawFlags &= ~FLAG_LOADING;
        }
    }

    /**
     * Creates overlay sprite 0 only when absent, clearing Sprite.sharedImage first; flag 256 is
     * set on every call.
     */
    public static final void ensureLoadingSprite() {
        if (loadingSprites[0] == null) {
            Sprite.sharedImage = null;
            short params[] = new short[4];
            params[0] = 5;
            params[3] = 2;
            loadingSprites[0] = new Sprite(params);
        }
        loadingSprites[0].setFlag(256);
    }

    public static final void releaseLoadingSprite() {
        // Does nothing without sprite 0; otherwise it also clears the shared image and releases
        // Backdrop.
        if (loadingSprites[0] != null) {
            loadingSprites[0] = null;
            Sprite.sharedImage = null;
            Backdrop.release();
        }
    }

    /**
     * Advances the selected phase script by one step per tick, then checks whether loading has
     * finished.
     */
    private static final void updateLoading() {
        if ((stateFlags & FLAG_LOADING) == 0)
            return;
        switch (loadingPhase) {
            case 0:
                // Phase 0 only counts: ten ticks from 0 reach 100.
                loadingProgress += 10;
                break;
            case 1:
                // From 0, phase 1 goes 0, 20, 30, 50, 70, 100: texts load on the first two ticks,
                // resources and two sound sessions at 30, then two plain steps reach 100.
                if (0 <= loadingProgress && loadingProgress < 20) {
                    UiText.loadTexts(0);
                    loadingProgress += 20;
                } else if (20 <= loadingProgress && loadingProgress < 30) {
                    UiText.loadTexts(0);
                    loadingProgress += 10;
                } else if (30 <= loadingProgress && loadingProgress < 40) {
                    try {
                        loadResources("/0");
                        GameSession.allocate(2);
                        GameSession.load("/5", 0);
                        GameSession.load("/5", 1);
                    } catch (Exception exception) {
                        // A failure is printed and the script still advances, so loading does not
                        // stall at this step.
                        exception.printStackTrace();
                    }
                    loadingProgress += 20;
                } else if (40 <= loadingProgress && loadingProgress < 60) {
                    loadingProgress += 20;
                } else if (60 <= loadingProgress && loadingProgress < 100) {
                    loadingProgress = 100;
                }
                break;
            case 4:
                // Phase 4 calls PlayerProgress.loadStep(0) to loadStep(9) on ten consecutive
                // ticks, one per 10% band, before reaching 100.
                if (loadingProgress == 0)
                    PlayerProgress.loadStep(0);
                else if (loadingProgress >= 10 && loadingProgress < 20)
                    PlayerProgress.loadStep(1);
                else if (loadingProgress >= 20 && loadingProgress < 30)
                    PlayerProgress.loadStep(2);
                else if (loadingProgress >= 30 && loadingProgress < 40)
                    PlayerProgress.loadStep(3);
                else if (loadingProgress >= 40 && loadingProgress < 50)
                    PlayerProgress.loadStep(4);
                else if (loadingProgress >= 50 && loadingProgress < 60)
                    PlayerProgress.loadStep(5);
                else if (loadingProgress >= 60 && loadingProgress < 70)
                    PlayerProgress.loadStep(6);
                else if (loadingProgress >= 70 && loadingProgress < 80)
                    PlayerProgress.loadStep(7);
                else if (loadingProgress >= 80 && loadingProgress < 90)
                    PlayerProgress.loadStep(8);
                else if (loadingProgress >= 90 && loadingProgress < 100)
                    PlayerProgress.loadStep(9);
                loadingProgress += 10;
                break;
            case 6:
                // From 0, phase 6 loads texts and moves to 20; the next tick falls through to the
                // else branch, which enters the title and sets 100.
                if (0 <= loadingProgress && loadingProgress < 20) {
                    UiText.loadTexts(0);
                    loadingProgress += 20;
                } else if (40 <= loadingProgress && loadingProgress < 60) {
                    loadingProgress += 20;
                    UiText.freeMemory();
                } else {
                    enterTitle();
                    loadingProgress = 100;
                }
                break;
        }
        // Finishing needs both 100% progress and the progress animation to be done.
        if (loadingProgress >= 100 && loadingSprites[1] != null && loadingSprites[1].isAnimationDone()) {
            // A load into a round waits for FIRE, any key or a release of key 5; meanwhile flag 64
            // is set on the progress sprite and the prompt is requested again on every tick.
            if (loadingTarget == 10 && !isFirePressed() && !isAnyKeyPressed() && !isKeyReleased(11)) {
                if (!loadingSprites[1].hasFlag(64))
                    loadingSprites[1].setFlag(64);
                redrawFlags |= FLAG_LOADING;
            } else {
                // Otherwise the overlay is dropped and the target state is entered; setState runs
                // leaveLoading, which nulls loadingSprites, so the return skips the sprite loop
                // below that would read it.
                loadingSprites[0] = null;
                Sprite.sharedImage = null;
                setState(loadingTarget);
                clearPointerState();
                return;
            }
        }
        for (int i1 = 0; i1 < loadingSprites.length; i1++)
            if (loadingSprites[i1] != null)
                loadingSprites[i1].update();

    }

    private static final void enterTitle() {
        // Loads variant 1 of image "/2" as the full-screen title picture and asks for it to be
        // painted.
        titleImage = UiText.loadImage("/2", 1);
        UiText.setTextStyle(10, 0, 0);
        stateFlags |= FLAG_TITLE;
        redrawFlags |= FLAG_TITLE;
    }

    private static final void leaveTitle() {
        stateFlags &= ~FLAG_TITLE;
        titleImage = null;
        UiText.freeMemory();
    }

    /**
     * The full image is drawn only while FLAG_TITLE is in redrawFlags; every call repaints the
     * bottom strip from the image under the prompt. With a 14 px line, y1 is 292 and the strip is
     * 28 px tall.
     */
    private static final void drawTitle(Graphics g) {
        if ((stateFlags & FLAG_TITLE) == 0)
            return;
        UiText.clearArea(g, 0, 0, 240, 320);
        if ((redrawFlags & FLAG_TITLE) != 0 && titleImage != null)
            g.drawImage(titleImage, 120, 160, 3);
        redrawFlags &= ~FLAG_TITLE;
        String promptText = UiText.texts[14];
        if (pointerMode)
            promptText = UiText.texts[15];
        int y1 = 320 - UiText.getLineHeight() * 2;
        if (!UiText.skipTextBackground)
            g.drawRegion(titleImage, 0, y1, 240, 320 - y1, 0, 0, y1, 0);
        UiText.drawString(g, promptText, 120, y1, 17);
    }

    private static final void updateTitle() {
        if ((stateFlags & FLAG_TITLE) == 0)
            return;
        // Any key or FIRE on the title goes to the main menu.
        if (isFirePressed() || isAnyKeyPressed()) {
            setState(4);
            clearKeyStates();
            clearPointerState();
        }
    }

    /**
     * Handles the main menu: item 0 starts a new game and goes straight to the intro, item 1 opens
     * options (6) and item 2 the exit prompt (13).
     */
    public static final void onMenuChoice() {
        switch (Backdrop.selectedIndex) {
            case 0:
                // Progress is zeroed and PlayerProgress reset before level 0 is selected for the
                // new game.
                PlayerProgress.progress = 0;
                PlayerProgress.reset();
                PlayerProgress.setLevel(0);
                setState(15);
                GameSession.stopAll();
                break;
            case 1:
                setState(6);
                break;
            case 2:
                setState(13);
                break;
        }
    }

    public static final void playSound(int sound, int loop) {
        // All sound goes through session slot 0 with the fixed trailing arguments 100 and 1.
        GameSession.play(0, sound, loop, 100, 1);
    }

    /**
     * Handles the sound menu shown on first start-up: item 0 turns sound off, item 1 turns it on
     * and plays sound 0 with loop 1. Either way, loading runs phase 6 into the title (3).
     */
    public static final void onSoundChoice() {
        switch (Backdrop.selectedIndex) {
            case 0:
                setSoundEnabled(false);
                stateStep = 513;
                break;
            case 1:
                setSoundEnabled(true);
                playSound(0, 1);
                stateStep = 513;
                break;
        }
        enterLoading(3, 6);
        setState(9);
    }

    /**
     * Item 0 toggles sound: turning it off stops and releases every session before the flag
     * changes, and turning it on sets the flag before playSound is called. Items 1 and 2 open the
     * language menu and the message screen (11).
     */
    public static final void onOptionsChoice() {
        switch (Backdrop.selectedIndex) {
            case 0:
                boolean enable = !isSoundEnabled();
                if (enable) {
                    setSoundEnabled(enable);
                    playSound(1, 0);
                } else {
                    GameSession.stopAll();
                    GameSession.releaseAll();
                    setSoundEnabled(enable);
                }
                Backdrop.needsRefresh = true;
                break;
            case 1:
                setState(1);
                break;
            case 2:
                setState(11);
                break;
        }
    }

    public static final void onLanguageChoice() {
        // selectedSlot must be set before loadSave(true), which writes it at save offset 0. The
        // menu returns to options when it was opened from there, otherwise it moves on to the
        // sound menu as in first start-up.
        selectedSlot = Backdrop.selectedIndex;
        loadSave(true);
        UiText.setLanguage(selectedSlot);
        if (previousState == 6)
            setState(6);
        else
            setState(2);
    }

    /**
     * Item 0 resumes: FLAG_ROUND is cleared first, so restorePreviousState uses previousState as
     * it stands (10 after pausing a round), and the resume entry branch sets the flag again. Item
     * 1 reloads the intro for the current level, and item 2 quits to the main menu, where
     * leaveState releases the round.
     */
    public static final void onPauseChoice() {
        switch (Backdrop.selectedIndex) {
            case 0:
                stateFlags &= ~FLAG_ROUND;
                restorePreviousState();
                PlayerProgress.setActive(true);
                PlayerProgress.setPaused(false);
                break;
            case 1:
                startIntro(PlayerProgress.getLevel());
                break;
            case 2:
                setState(4);
                break;
        }
    }

    /**
     * Item 0 goes back to where the prompt was opened from; item 1 enters state 5, which ends with
     * currentState -1.
     */
    public static final void onExitChoice() {
        switch (Backdrop.selectedIndex) {
            case 0:
                restorePreviousState();
                break;
            case 1:
                setState(5);
                break;
        }
    }

    /**
     * Maps a button's axis code to a frame index, with pressed choosing the second of each pair:
     * axis 2 gives 0 or 1, axes 3 and 4 give 6 or 7, and axis 5 gives 4 or 5. Axis 1 and unknown
     * codes give -1.
     */
    private static int toFrameIndex(int axis, boolean pressed) {
        switch (axis) {
            case 1:
                return -1;

            case 2:
                return pressed ? 1 : 0;

            case 3:
                return pressed ? 7 : 6;

            case 4:
                return pressed ? 7 : 6;

            case 5:
                return pressed ? 5 : 4;
        }
        return -1;
    }

    /**
     * axisA goes to the right sprite (index 1) and axisB to the left one (index 0). A button with
     * a positive axis gets its unpressed frame, loses flag 64 and gains flag 256; any other button
     * gets flag 64.
     */
    private static void applyMenuAxes(int axisA, int axisB, int state) {
        if (menuAxes == null) {
            menuAxes = new int[]{axisB, axisA};
        } else {
            menuAxes[0] = axisB;
            menuAxes[1] = axisA;
        }
        for (int index = 0; index < menuSprites.length; index++) {
            Sprite sprite = menuSprites[index];
            if (sprite != null)
                if (menuAxes[index] > 0) {
                    int frameIndex = toFrameIndex(menuAxes[index], false);
                    menuSprites[index].setFrame(frameIndex);
                    menuSprites[index].clearFlag(64);
                    sprite.clearFlag(64);
                    menuSprites[index].setFlag(256);
                    sprite.setFlag(256);
                } else {
                    menuSprites[index].setFlag(64);
                    sprite.setFlag(64);
                }
        }
    }

    private static void enterMenu(int axisA, int axisB) {
        setupMenu(axisA, axisB, -1);
    }

    /**
     * The sprites are built only once and kept until leaveMenu, so later calls only change the
     * axes. Sizes come from frame 4 of frame set 2: with a 48×32 frame, params[1] and params[2]
     * come to 0 and 288 for the left sprite and to 192 and 288 for the right one.
     */
    private static void setupMenu(int axisA, int axisB, int state) {
        PlayerProgress.loadFrames(2);
        FrameSet frameB = PlayerProgress.frameSets[2];
        int outerHeight = 0;
        int outerWidth = 0;
        int innerHeight = 0;
        int innerWidth = 0;
        // Without frame set 2, every size stays 0.
        if (frameB != null) {
            outerHeight = frameB.getFrameHeight(4);
            outerWidth = frameB.getFrameWidth(4);
            innerHeight = frameB.getFrameHeight(4);
            innerWidth = frameB.getFrameWidth(4);
        }
        if (menuSprites == null) {
            menuSprites = new Sprite[2];
            short params[] = new short[4];
            params[0] = 3;
            params[1] = (short) ((outerWidth - innerWidth) / 2);
            params[2] = (short) ((320 - outerHeight) + (outerHeight - innerHeight) / 2);
            menuSprites[0] = new Sprite(params);
            params = new short[4];
            params[0] = 3;
            params[1] = (short) (240 - outerWidth + (outerWidth - innerWidth) / 2);
            params[2] = (short) ((320 - outerHeight) + (outerHeight - innerHeight) / 2);
            params[3] = 6;
            menuSprites[1] = new Sprite(params);
        }
        applyMenuAxes(axisA, axisB, state);
        stateFlags |= FLAG_MENU;
    }

    private static void leaveMenu() {
        menuSprites = null;
        stateFlags &= ~FLAG_MENU;
        PlayerProgress.unloadFrames(2);
        UiText.freeMemory();
    }

    /**
     * Sets flag 256 on every shown button; the message and intro screens call it on each draw.
     */
    public static void refreshMenuSprites() {
        for (int i1 = 0; i1 < menuSprites.length; i1++) {
            Sprite sprite = menuSprites[i1];
            if (sprite != null)
                sprite.setFlag(256);
        }
    }

    private static void drawMenuSprites(Graphics g) {
        if ((stateFlags & FLAG_MENU) == 0)
            return;
        UiText.setFont(0);
        for (int i1 = 0; i1 < menuSprites.length; i1++) {
            Sprite sprite = menuSprites[i1];
            if (sprite != null)
                sprite.paint(g, 0, 0);
        }
    }

    /**
     * Soft-key handling shared by the menu states. Releasing a shown button acts at once and
     * consumes the keys, holding its key shows the pressed frame, and a drag off a held button
     * (pressed true) restores both unpressed frames.
     */
    private static final void updateMenu() {
        if ((stateFlags & FLAG_MENU) == 0)
            return;
        boolean pressed = updateMenuPressed();
        boolean hasRight = menuAxes[1] != 0 && menuAxes[1] != -1;
        boolean hasLeft = menuAxes[0] != 0 && menuAxes[0] != -1;
        if (isKeyReleased(19) && hasRight) {
            // Right soft key: the language menu returns only when it was opened from options;
            // states 6, 7, 11 and 13 go to the main menu; the intro starts the round for the
            // current level.
            switch (currentState) {
                case 1:
                    if (previousState == 6)
                        restorePreviousState();
                    break;
                case 6:
                case 7:
                case 11:
                    setState(4);
                    break;
                case 13:
                    setState(4);
                    break;
                case 15:
                    startRound(PlayerProgress.getLevel());
                    break;
            }
            clearKeyStates();
            return;
        }
        if (isKeyReleased(18) && hasLeft) {
            // Left soft key confirms the highlighted Backdrop item in the menu states, or pauses a
            // round.
            switch (currentState) {
                case 1:
                case 2:
                case 13:
                case 6:
                case 4:
                    Backdrop.confirmed = true;
                    break;
                case 10:
                    pauseRoundIfRunning();
                    break;
            }
            clearKeyStates();
            return;
        }
        if (isKeyDown(19) && hasRight && !pressed) {
            menuSprites[1].setFrame(toFrameIndex(menuAxes[1], true));
            menuSprites[1].setFlag(256);
            return;
        }
        if (isKeyDown(18) && hasLeft && !pressed) {
            menuSprites[0].setFrame(toFrameIndex(menuAxes[0], true));
            menuSprites[0].setFlag(256);
            return;
        }
        if (pressed) {
            menuSprites[0].setFrame(toFrameIndex(menuAxes[0], false));
            menuSprites[0].setFlag(256);
            menuSprites[1].setFrame(toFrameIndex(menuAxes[1], false));
            menuSprites[1].setFlag(256);
            clearKeyStates();
        }
    }

    public static void pauseRoundIfRunning() {
        // A PlayerProgress status of 2 or 3 leaves the round unpaused.
        if (PlayerProgress.getStatus() != 2 && PlayerProgress.getStatus() != 3) {
            setState(8);
            PlayerProgress.setPaused(true);
        }
    }

    // Turns taps on the soft-key sprites into soft-key presses and releases.
    private static final boolean updateMenuPressed() {
        boolean anyPressed = false;
        for (int i1 = 0; i1 < menuSprites.length; i1++) {
            Sprite sprite = menuSprites[i1];
            if (sprite == null)
                continue;
            // Bounds come as x1, y1, x2, y2 and are turned into a width and height for the hit
            // tests.
            int[] bounds = sprite.getBounds();
            // A hidden button cannot stay pressed.
            if (menuAxes[i1] == 0 || menuAxes[i1] == -1) {
                menuPressed[i1] = false;
                continue;
            }
            if (isPointerPressedIn(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1])) {
                menuPressed[i1] = true;
                // Index 0 fakes -6 and index 1 fakes -7, which init binds to indexes 18 and 19.
                if (i1 == 0)
                    keyTarget.keyPressed(-6);
                else
                    keyTarget.keyPressed(-7);
            }
            boolean released = isPointerReleasedIn(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
            // anyPressed is OR-ed across buttons, so once the pointer leaves a held button, that
            // button and every later one in the loop are reset; the result tells updateMenu this
            // happened.
            anyPressed = anyPressed
                    || !isPointerInside(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]) && menuPressed[i1];
            if (released || anyPressed) {
                menuPressed[i1] = false;
                if (released)
                    if (i1 == 0)
                        keyTarget.keyReleased(-6);
                    else
                        keyTarget.keyReleased(-7);
                // Pointer state is cleared after a release or a drag-off.
                clearPointerState();
            }
        }

        return anyPressed;
    }

    /**
     * Shows only the right button (axis 3) and wraps text 22 to a width of 213.
     */
    private static void enterMessage() {
        stateFlags |= FLAG_HELP;
        enterMenu(3, -1);
        pendingText = UiText.formatText(UiText.getText(22));
        UiText.wrapText(pendingText, 213);
    }

    private static void drawMessage(Graphics g) {
        if ((stateFlags & FLAG_HELP) == 0)
            return;
        // The text is drawn only once wrapping is reported done, inside the area
        // Backdrop.areas[0].
        if (UiText.isTextWrapped())
            UiText.drawWrappedText(pendingText, g, Backdrop.areas[0], null);
        refreshMenuSprites();
        drawMenuSprites(g);
    }

    private static void updateMessage() {
        if ((stateFlags & FLAG_HELP) == 0)
            return;
        updateMenu();
    }

    /**
     * Stops sound, sets the level, primes loading phase 0 with the intro (15) as target, then
     * enters loading.
     */
    private static final void startIntro(int level) {
        GameSession.stopAll();
        PlayerProgress.setLevel(level);
        enterLoading(15, 0);
        setState(9);
    }

    /**
     * Same as startIntro, but uses phase 4 so the level's ten load steps run before the round
     * (10).
     */
    private static final void startRound(int level) {
        GameSession.stopAll();
        PlayerProgress.setLevel(level);
        enterLoading(10, 4);
        setState(9);
    }

    private static final void enterRound() {
        // enterRound and markRoundDirty both only set FLAG_ROUND.
        stateFlags |= FLAG_ROUND;
    }

    private static final void markRoundDirty() {
        stateFlags |= FLAG_ROUND;
    }

    private static final void drawRound(Graphics g) {
        if ((stateFlags & FLAG_ROUND) == 0)
            return;
        else
            PlayerProgress.draw(g);
    }

    private static final void updateRound() {
        if ((stateFlags & FLAG_ROUND) == 0)
            return;
        int bounds[] = LayoutHelper.getSoftKeyBounds();
        // The left soft key, or a release inside the soft-key bounds from LayoutHelper, pauses;
        // PlayerProgress.update still runs in that same tick.
        if (isKeyReleased(18) || isPointerReleasedIn(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1])) {
            setState(8);
            PlayerProgress.setPaused(true);
        }
        PlayerProgress.update();
    }

    public static final void setSaveSlot(int slot, byte kind, int score) {
        // Only slot 0 exists, so any slot of 1 or more is ignored.
        if (slot < 1) {
            saveSlotKinds[slot] = kind;
            saveSlotScores[slot] = score;
        }
    }

    public static final int getSaveSlotScore() {
        // The index is fixed at 0, so this always returns slot 0's score.
        int index = 0;
        if (index < 1)
            return saveSlotScores[index];
        else
            return 0;
    }

    public static final void setSaveSlotFlag(int offset) {
        // An offset of -1 sets slot 0's flag; an offset of 0 or more writes nothing.
        int index = offset + 1 ;
        if (index < 1)
            saveSlotFlags[index] = 1;
    }

    // Slot entries start at offset 12, six bytes each.
    public static final void packSave() {
        // Slot 0's flag is forced to 1 before packing; the kind goes at +0, the flag at +1 and the
        // score at +2.
        saveSlotFlags[0] = 1;
        for (int i1 = 0; i1 < 1; i1++) {
            writeData(saveBuffer, 12 + 6 * i1, saveSlotKinds[i1]);
            writeData(saveBuffer, 12 + 6 * i1 + 1, saveSlotFlags[i1]);
            writeData(saveBuffer, 12 + 6 * i1 + 2, saveSlotScores[i1]);
        }
    }

    public static final void unpackSave() {
        for (int i1 = 0; i1 < 1; i1++) {
            saveSlotKinds[i1] = readByte(saveBuffer, 12 + 6 * i1);
            saveSlotFlags[i1] = readByte(saveBuffer, 12 + 6 * i1 + 1);
            saveSlotScores[i1] = readInt(saveBuffer, 12 + 6 * i1 + 2);
        }
        // Slot 0's flag reads as 1 whatever the stored byte was.
        saveSlotFlags[0] = 1;
    }

    /**
     * With true, this packs the current choice and slot into saveBuffer and writes it as record 1;
     * with false, it reads record 1 into saveBuffer and parses it.
     */
    public static void loadSave(boolean save) {
        if (save) {
            writeData(saveBuffer, 0, selectedSlot);
            writeData(saveBuffer, 8, 0);
            packSave();
        }
        try {
            RecordStore store = RecordStore.openRecordStore("/bb_rec.sav", true);
            int records = store.getNumRecords();
            // On an empty store, a load closes and returns without touching selectedSlot, while a
            // save adds the buffer as the store's first record.
            if(records<=0){
                if(!save){
                    store.closeRecordStore();
                    return;
                }
                store.addRecord(saveBuffer,0,saveBuffer.length);
            }else{
                if(save){
                    store.setRecord(1, saveBuffer, 0, saveBuffer.length);
                }else{
                    store.getRecord(1,saveBuffer,0);
                }
            }
            store.closeRecordStore();
            store=null;
        } catch (Exception exception) {
        }
        if (!save) {
            selectedSlot = readInt(saveBuffer, 0);
            unpackSave();
        }
    }

    /**
     * Maps selectedSlot to a PlayerProgress frame set index: 0 gives 4, 1 gives 6 and 2 gives 5,
     * while -1 or any other value also gives 4.
     */
    public static int getSelectedSlotIndex() {
        switch (selectedSlot) {
            case 0:
                return 4;
            case 1:
                return 6;
            case 2:
                return 5;
        }
        return 4;
    }

    private static void showSelectedSlot() {
        PlayerProgress.loadFrames(getSelectedSlotIndex());
    }

    private static void hideSelectedSlot() {
        PlayerProgress.unloadFrames(getSelectedSlotIndex());
    }

    private static FrameSet getSelectedSprite() {
        return PlayerProgress.frameSets[getSelectedSlotIndex()];
    }

    /**
     * Sets the button axes (left 4, right 5), loads frame set 3, the selected set and variant 2 of
     * image "/2" as the shared background, and puts the cursor on item 0 before layout.
     */
    private static void enterRecords() {
        stateFlags |= FLAG_RECORDS;
        enterMenu(5, 4);
        UiText.loadTexts(0);
        Sprite.sharedImage = UiText.loadImage("/2", 2);
        PlayerProgress.loadFrames(3);
        showSelectedSlot();
        recordsCursor = 0;
        FrameSet frames = PlayerProgress.frameSets[3];
        recordsDirty = false;
        hasExtraRecord = false;
        layoutRecords();
    }

    private static void leaveRecords() {
        stateFlags &= ~FLAG_RECORDS;
        Sprite.sharedImage = null;
        PlayerProgress.unloadFrames(3);
        hideSelectedSlot();
    }

    /**
     * Draws the background, then a box from frame set 3 spanning x 1 to 238 between offsetY and
     * footerY, the selected set's frame 1 centred, the score and high-score lines, and two
     * buttons.
     */
    private static void drawRecords(Graphics g) {
        if ((stateFlags & FLAG_RECORDS) == 0)
            return;
        g.drawImage(Sprite.sharedImage, 0, 0, 0);
        FrameSet frames = PlayerProgress.frameSets[3];
        GameSession.drawBox(g, frames, 1, offsetY, 240 - 2, footerY, 8, 0, 1, 2, 3, 4, 6, 5, 7);
        FrameSet selected = getSelectedSprite();
        selected.drawFrame(g, 1, (240 - selected.getFrameWidth(1)) / 2, titleY, 0);
        UiText.drawText((" " + UiText.getText(35)) + ": " + PlayerProgress.getScore(), g, 240, 240 / 2, scoreLabelY, 1);
        UiText.drawText((UiText.getText(28) + ": ") + PlayerProgress.getHighScore(), g, 240, 240 / 2, scoreValueY, 1);
        // The button under recordsCursor uses the next frame: 10 instead of 9, and 12 instead of
        // 11.
        int i1 = 9;
        if (recordsCursor == 0)
            i1++;
        frames.drawFrame(g, i1, leftColX, buttonRowY, 0);
        i1 = 11;
        if (recordsCursor == 1)
            i1++;
        frames.drawFrame(g, i1, midColX, buttonRowY, 0);
    }

    /**
     * A pointer press on a button moves the cursor to it and a release on it activates it; prev
     * and next move the cursor and FIRE activates the current item.
     */
    private static void updateRecords() {
        if ((stateFlags & FLAG_RECORDS) == 0)
            return;
        if (isPointerPressedIn(leftColX, buttonRowY, columnWidth, columnWidth))
            recordsCursor = 0;
        else if (isPointerReleasedIn(leftColX, buttonRowY, columnWidth, columnWidth))
            activateRecordsItem();
        if (isPointerPressedIn(midColX, buttonRowY, columnWidth, columnWidth))
            recordsCursor = 1;
        else if (isPointerReleasedIn(midColX, buttonRowY, columnWidth, columnWidth) || isFirePressed())
            activateRecordsItem();
        if (hasExtraRecord) {
            if (isPointerPressedIn(rightColX, buttonRowY, columnWidth, columnWidth))
                recordsCursor = 2;
            else if (isPointerReleasedIn(rightColX, buttonRowY, columnWidth, columnWidth))
                activateRecordsItem();
        }
        if (isPrevPressed()) {
            if (recordsCursor > 0)
                recordsCursor--;
        } else if (isNextPressed()) {
            int maxIndex = 3;
            // hasExtraRecord is false after entry, so the cursor stays within 0 and 1.
            if (!hasExtraRecord)
                maxIndex = 2;
            if (1 + recordsCursor < maxIndex)
                recordsCursor++;
        } else if (isFirePressed())
            activateRecordsItem();
    }

    private static void activateRecordsItem() {
        if (recordsCursor == 0) {
            startIntro(PlayerProgress.getLevel());
        } else if (recordsCursor == 1) {
            setState(4);
        } else if (recordsCursor == 2) {
            // Level 0 gives nextSlot 1, which is not below 1, so state 12 is entered; startIntro
            // is taken only when the level is below 0.
            int nextSlot = 1 + PlayerProgress.getLevel();
            if (nextSlot < 1)
                startIntro(nextSlot);
            else
                setState(12);
        }
    }

    /**
     * Record screen positions, in pixels, filled in by layoutRecords.
     */
    private static int recordsCursor = 0;
    private static boolean recordsDirty = false;
    private static int headerRowY = 0;
    private static int footerY = 0;
    private static int titleY = 0;
    private static int headerX = 0;
    private static int leftColX = 0;
    private static int buttonRowY = 0;
    private static int offsetY = 0;
    private static int rowBaseY = 0;
    private static int scoreRowY = 0;
    private static int scoreValueY = 0;
    private static int scoreLabelY = 0;
    private static int extraOffsetY = 0;

    /**
     * Stacks the rows from the top using frame heights and the line height, places square button
     * columns at the bottom, then centres the stack vertically in the space above the buttons.
     */
    private static void layoutRecords() {
        FrameSet slotFrames = PlayerProgress.frameSets[3];
        FrameSet selected = getSelectedSprite();
        headerX = slotFrames.getFrameHeight(4);
        headerRowY = 6;
        // With frame 4 height 16, selected frame 1 height 30 and a 14 px line, the rows come to
        // title 28, label 64, value 84, base 98 and footer 104 before centring.
        int rowY = headerX + 12;
        titleY = rowY;
        rowY += 6 + selected.getFrameHeight(1);
        int fontHeight = UiText.getLineHeight();
        scoreLabelY = rowY;
        rowY += 6 + fontHeight;
        scoreValueY = rowY;
        rowY = rowY + fontHeight;
        rowBaseY = rowY;
        scoreRowY = rowY;
        rowY += 6;
        footerY = rowY;
        columnWidth = slotFrames.getFrameWidth(11);
        buttonRowY = 320 - columnWidth;
        int gap = columnWidth / 2;
        // Columns of width w with gaps of w/2 are centred as a group of three: w 40 gives x 40,
        // 100 and 160.
        leftColX = (240 - (columnWidth * 2 + gap * 2 + columnWidth)) / 2;
        midColX = leftColX + columnWidth + gap;
        rightColX = midColX + columnWidth + gap;
        // With w 40 and footer 104, offsetY is 88 and every row moves down by it; a stack taller
        // than the space keeps offsetY at 0 and is not shifted.
        offsetY = (320 - columnWidth - footerY) / 2;
        if (offsetY > 0) {
            footerY += offsetY;
            titleY += offsetY;
            scoreLabelY += offsetY;
            scoreValueY += offsetY;
            rowBaseY += offsetY;
            scoreRowY += offsetY;
            extraOffsetY += offsetY;
        } else {
            offsetY = 0;
        }
        // Pulls the box bottom back up by the 6 px of padding added below the rows.
        footerY -= 6;
        recordsDirty = false;
        hasExtraRecord = false;
    }

    /**
     * Shows only the right button (axis 5), loads frame sets 8 and 3 and the selected set, and
     * loads the shared background only if it is not already loaded.
     */
    public static void enterIntro() {
        stateFlags |= FLAG_INTRO;
        enterMenu(5, 0);
        PlayerProgress.loadFrames(8);
        PlayerProgress.loadFrames(3);
        PlayerProgress.loadFrames(getSelectedSlotIndex());
        UiText.loadTexts(0);
        if (Sprite.sharedImage == null)
            Sprite.sharedImage = UiText.loadImage("/2", 2);
        // The figure animates frame set 8, animation 0, with timing 24 and 10, starting at (80,
        // 160).
        introFigure = new GameSession();
        introFigure.setFrames(PlayerProgress.frameSets[8]);
        introFigure.selectAnimation(0);
        introFigure.setTiming(24, 10);
        introFigure.posX = 80;
        introFigure.posY = 160;
        // The box spans x 24 to 216 and y 80 to 240; introStep is 192 / 30 = 6 by integer
        // division.
        introBoxLeft = 24;
        introBoxRight = 240 - introBoxLeft;
        introBoxTop = 80;
        introBoxBottom = 240;
        introBoxWidth = introBoxRight - introBoxLeft;
        introStep = introBoxWidth / 30;
        FrameSet selected = PlayerProgress.frameSets[getSelectedSlotIndex()];
        int[] bounds = new int[4];
        selected.getFrameBounds(bounds, 0, 0, 0, 0);
        introTitleX = (240 - bounds[2]) / 2;
        // Taking bounds[2] and bounds[3] as the frame's width and height, the title is centred
        // horizontally and ends a quarter of its height above the box: height 40 gives y 30.
        introTitleY = (introBoxTop - bounds[3]) - bounds[3] / 4;
    }

    public static void drawIntro(Graphics g) {
        if ((stateFlags & FLAG_INTRO) == 0)
            return;
        g.drawImage(Sprite.sharedImage, 0, 0, 0);
        // The box uses the same frame set 3 and frame order as the records screen.
        GameSession.drawBox(g, PlayerProgress.frameSets[3], introBoxLeft, introBoxTop, introBoxRight, introBoxBottom, 8, 0, 1, 2, 3, 4, 6, 5, 7);
        FrameSet selected = PlayerProgress.frameSets[getSelectedSlotIndex()];
        if (selected != null)
            selected.drawFrame(g, 0, introTitleX, introTitleY, 0);
        introFigure.paint();
        refreshMenuSprites();
        drawMenuSprites(g);
    }

    public static void updateIntro() {
        // Either the right soft key, through updateMenu, or FIRE starts the round load for the
        // current level.
        introFigure.tick();
        updateMenu();
        if (isFirePressed())
            startRound(PlayerProgress.getLevel());
    }

    public static void leaveIntro() {
        // Frees everything enterIntro loaded and clears the intro flag, so drawIntro stops
        // painting.
        Sprite.sharedImage = null;
        PlayerProgress.unloadFrames(8);
        PlayerProgress.unloadFrames(3);
        introFigure = null;
        stateFlags &= ~FLAG_INTRO;
    }


}
