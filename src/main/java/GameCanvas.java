/*
 * Runs the game loop on its own thread and paints each frame. Two values steer it: gameState (1
 * loads the sound tracks, 2 runs, 3 is paused, 4 exits) and screenMode, which picks what each
 * frame updates and draws. Key events arrive on the system thread and are parked in static fields
 * that run reads once per frame, and shared key state is read and cleared under the canvas lock.
 * After each update, run calls repaint and serviceRepaints, so paint draws the state just updated
 * before the frame is timed and sleeps. Pause and resume pass a cause code to SoundManager: 0 from
 * visibility notifications, 2 from a frame gap over a second, 3 from paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullScreenCanvas implements Runnable {
    /**
     * Key code treated as held; keyPressed sets it, keyReleased zeroes it, and run may restore a
     * tap into it for one frame.
     */
    public static int lastKey;
    /**
     * Latest press not yet seen by a frame; run copies it into lastKey when no key is held, then
     * clears it each frame.
     */
    private static int keyBuffer;
    private static boolean tapped;   // lastKey was restored from keyBuffer for the last frame
    private static int pendingKey;   // last pressed key, handed to Config once per frame
    public static ProjectMain midlet;
    /**
     * The loop in run continues only while this is non-null, so stop ends it after the current
     * iteration.
     */
    private static Thread gameThread;
    /**
     * Set only by setState(1); paint draws nothing until then.
     */
    private static boolean canPaint;
    /**
     * Assigned only through setState.
     */
    private static int gameState;
    /**
     * Selects the per-frame work in run and the drawing in paint; setScreenMode assigns it along
     * with the fields that mode needs.
     */
    public static int screenMode;
    private static Image logoImage;
    /**
     * Number of the logo being shown; setScreenMode(2) sets -1 so the next logo frame loads logo 1
     * at once.
     */
    private static int logoIndex;
    private static int logoTimer;
    /**
     * Step of a loading sequence (modes 0, 3 and 5); it starts at -2 and is incremented before
     * use, and a step may OR in 15 to skip to the end of its 16-frame block.
     */
    private static int frameCounter;
    /**
     * Mode entered when the loading sequence finishes.
     */
    private static int nextMode;
    /**
     * Screen id passed to GameLogic.enterState during loading.
     */
    private static int loadScreen;
    private static int selectedIndex = -1;
    private static int loadFailed;   // 1 if a loading step failed; the loading sequence is restarted
    /**
     * Start in ms of the current one-second window in which frameCount is tallied into fps.
     */
    private static long fpsWindowStart;
    private static int frameCount;
    private static int fps;
    public static boolean showFps = false;
    private static long lastFrameTime; // time (ms) when the last frame ended
    /**
     * The elapsed value of the previous frame, kept to spot gaps of more than a second.
     */
    private static int lastElapsed;
    /**
     * Set while paint is drawing, so a nested paint call skips drawing.
     */
    private static volatile boolean isPainting;
    /**
     * Track names handed to SoundManager.loadTracks on the first frame of gameState 1.
     */
    private static final String[] soundNames = {
        "title",
        "ballhit",
        "ballhitcushion",
        "ballhitsoft",
        "break2",
        "cuehitball",
        "placecueontable",
        "pocket1",
        "spreadshot",
        "twoballshit"
    };
    /**
     * GameLogic.subState at the last full redraw in mode 7; -1 forces a redraw on the first frame.
     */
    private static int lastCursor = -1;
    /**
     * Frames completed since start, incremented after each sleep.
     */
    public static int totalFrames;

    private static long startTime = -1L; // time (ms) when the sounds finished loading
    /**
     * Milliseconds from startTime to the end of the latest frame, refreshed once per frame.
     */
    public static int elapsedMs = 0;
    /**
     * Cleared when mode 5 is entered or its load restarts; while set, paint draws the game over
     * the mode 5 loading screen.
     */
    public static boolean overlayVisible;
    /**
     * Wrapped text drawn under the second logo; null means GameLogic.wrapMessage rebuilds it on
     * the next logo frame.
     */
    private static short[] messageLines;

    /**
     * Initialises the subsystems, then selects screen mode 0 and gameState 1, which turns painting
     * on; the sounds themselves load on the loop thread once start runs.
     */
    public GameCanvas(ProjectMain midlet) {
        this.midlet = midlet;
        SoundManager.init(midlet);
        ResourceLoader.init(midlet);
        GameLogic.initialize(this);
        Config.load();
        MathTables.initTables();
        GameSync.init();
        GameCanvas.setScreenMode(0);
        GameCanvas.setState(1);
    }

    /**
     * Synchronized with stop, so at most one loop thread is created; calling it while the loop
     * runs does nothing.
     */
    public final synchronized void start() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * The while test in run then fails, so the thread ends after its current frame; a later start
     * creates a fresh thread.
     */
    public final synchronized void stop() {
        gameThread = null;
    }

    public final void keyRepeated(int keyCode) {
    }

    /**
     * Zeroing lastKey ends the held key, but a press not yet seen by a frame stays in keyBuffer
     * and pendingKey.
     */
    public final void keyReleased(int keyCode) {
        SoundManager.updateKeyState(keyCode, false);
        lastKey = 0;
    }

    /**
     * Fills all three key fields under the canvas lock, so run never reads a half-written press;
     * in mode 8 the menu also gets the key at once on this thread.
     */
    public final void keyPressed(int keyCode) {
        synchronized (this) {
            SoundManager.updateKeyState(keyCode, true);
            lastKey = keyCode;
            keyBuffer = keyCode;
            pendingKey = keyCode;
        }
        if (screenMode == 8) {
            GameLogic.menuScreen.consumeKey(keyCode);
        }
    }

    public final void pointerPressed(int px, int py) {
    }

    public final void pointerReleased(int px, int py) {
    }

    public final void pointerDragged(int px, int py) {
    }

    /**
     * Stops the music, waits 20 ms, then pauses with cause 0; showNotify undoes this through
     * resume(0).
     */
    public final void hideNotify() {
        SoundManager.stopTrack();
        try {
            Thread.sleep(20L);
        } catch (Exception ignored) {
        }
        pause(0);
    }

    public final void showNotify() {
        resume(0);
    }

    /**
     * Acts only while running and only if SoundManager.stopIfZero accepts the cause; on screen 1
     * it also cancels the pending autoExit, which resume re-arms.
     */
    public static void pause(int cause) {
        if (gameState == 2 && SoundManager.stopIfZero(cause)) {
            setState(3);
            SoundManager.stopTrack();
            if (GameLogic.screenId == 1) {
                GameLogic.autoExit = false;
            }
        }
    }

    /**
     * Resuming the main screen re-arms autoExit with a 10-frame delay. The logo screen's message
     * lines are dropped so they are rebuilt on the next frame. repaintFlag = 2 forces a full redraw even when no resume
     * happened.
     */
    public static void resume(int cause) {
        // Only the paused state can resume, and only when SoundManager.replayIfZero accepts the
        // cause.
        if (gameState == 3 && SoundManager.replayIfZero(cause)) {
            setState(2);
            if (GameLogic.screenId == 1) {
                GameLogic.autoExit = true;
                GameLogic.autoExitDelay = 10;
            }
            if (screenMode == 2) {
                messageLines = null;
            }
        }
        GameLogic.repaintFlag = 2;
    }

    /**
     * Each iteration is one frame: update by gameState and screenMode, paint, then measure time
     * and sleep. An Exception in the update is printed and the frame still paints, so a failing
     * update is retried on every frame.
     */
    public final void run() {
        while (gameThread != null) {
            try {

                if (gameState == 1) {
                    // Sound loading blocks this frame; startTime is taken afterwards, so elapsed
                    // times count from when the tracks are ready.
                    SoundManager.loadTracks(soundNames, soundNames.length);
                    startTime = System.currentTimeMillis();
                    setState(2);
                }

                if (gameState == 2) {
                    boolean stopFlag = SoundManager.consumeStopFlag();

                    // If the key was pressed and released between two frames, keyReleased has
                    // already zeroed lastKey. Restoring it from keyBuffer lets the tap count for
                    // one frame, and clearing keyBuffer keeps it from counting again. A tap
                    // restored on the last frame is cleared now, unless a key went down since.
                    if (tapped && keyBuffer == 0) {
                        lastKey = 0;
                    }
                    // Example: if key K is pressed and released before a frame, lastKey is 0 and
                    // keyBuffer is K, so this frame sees K with tapped true. On the next frame
                    // keyBuffer is 0, so lastKey returns to 0. A held key keeps lastKey at K, so
                    // tapped stays false.
                    tapped = lastKey == 0 && keyBuffer != 0;
                    if (lastKey == 0) {
                        lastKey = keyBuffer;
                    }

                    keyBuffer = 0;

                    // Config sees each press at most once per frame, and only the latest press if
                    // several arrive. Here and for the menus, a key state is read and cleared
                    // under the lock that keyPressed takes, so a press that arrives meanwhile is
                    // not cleared unseen.
                    synchronized (this) {
                        if (pendingKey != 0) {
                            Config.handleKey(pendingKey);
                            pendingKey = 0;
                        }
                    }

                    int d;
                    switch (screenMode) {
                        case 0:
                        case 3:
                        case 5:
                            // Example for mode 0: setScreenMode leaves frameCounter at -2, so
                            // frames give d = -1, 0, 1 and so on. Steps run for d 0 to 15, d 16
                            // and 17 do nothing, and d 18 switches to nextMode.
                            d = ++frameCounter;

                            int splashLength = screenMode == 5 ? 128 : 16;

                            // On the first step frame, earlier resources and models are dropped
                            // and Config is applied before memory is collected; a failure here is
                            // ignored and loadFailed is cleared.
                            if (d == 0) {
                                try {
                                    GameLogic.releaseResources();
                                    SplashScreen.unloadModels();
                                    Config.apply();
                                } catch (Exception ignored) {
                                }
                                loadFailed = 0;
                                System.gc();
                                try {
                                    Thread.sleep(100L);
                                    Thread.yield();
                                } catch (Exception ignored) {
                                }
                            }

                            // A step failed on the previous frame; setting frameCounter to -2
                            // replays the whole sequence, including the cleanup at d 0.
                            if (loadFailed != 0) {
                                loadFailed = 0;
                                frameCounter = -2;
                                overlayVisible = false;
                                break;
                            }

                            // Mode 5 resets Config before leaving; autoExit is armed only when the
                            // target is mode 4, which follows mode 3.
                            if (d == splashLength + 2) {
                                if (screenMode == 5) {
                                    Config.reset();
                                }

                                selectedIndex = -1;
                                setScreenMode(nextMode);
                                if (nextMode == 4) {
                                    GameLogic.autoExit = true;
                                } else {
                                    GameLogic.autoExit = false;
                                }
                            } else if (d >= 0 && d < splashLength) {
                                // Any Throwable from a step is printed and sets loadFailed, which
                                // the next frame turns into a restart.
                                try {
                                    switch (screenMode) {
                                        case 0:
                                        case 3:
                                            GameLogic.enterState(loadScreen, d, selectedIndex);
                                            break;
                                        case 5:
                                            if (d == 0) {
                                                SoundManager.stopTrack();
                                            }
                                            // Mode 5 spends its 128 steps in 16-frame blocks
                                            // chosen by d >> 4, with d & 15 as the index inside
                                            // the block. Block 0 enters the loading screen, block
                                            // 1 polls Config options, blocks 2 to 6 run
                                            // SplashScreen steps 0 to 79, and block 7 loads
                                            // sprites 0 to 15.
                                            switch (d >> 4) {
                                                case 0:
                                                    GameLogic.enterState(loadScreen, d & 15, selectedIndex);
                                                    break;
                                                case 1:
                                                    // A true result ORs 15 into frameCounter and ends
                                                    // the block early: at d 17, frameCounter becomes 31,
                                                    // so the next frame starts at d 32.
                                                    if (Config.pollOption(d & 15)) {
                                                        frameCounter |= 15;
                                                    }
                                                    break;
                                                case 2:
                                                case 3:
                                                case 4:
                                                case 5:
                                                case 6:
                                                    try {
                                                        // Here a true result skips only the rest of the
                                                        // current 16-frame block: at d 40, frameCounter
                                                        // becomes 47, so the next step is loadStep(16), not
                                                        // the end of all SplashScreen steps.
                                                        if (SplashScreen.loadStep(d - 32)) {
                                                            frameCounter |= 15;
                                                        }
                                                    } catch (ArrayIndexOutOfBoundsException t) {
                                                        // Rethrown unchanged, so the outer catch records it
                                                        // as a failed step.
                                                        throw t;
                                                    }
                                                    break;
                                                case 7:
                                                    HudRenderer.loadSprite(d & 15);
                                                    break;
                                            }
                                            break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    loadFailed = 1;
                                } catch (OutOfMemoryError oom) {
                                    oom.printStackTrace();
                                    loadFailed = 1;
                                } catch (Error err) {
                                    err.printStackTrace();
                                    loadFailed = 1;
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                    loadFailed = 1;
                                }
                            }
                            break;

                        case 1:
                        case 4:
                        case 7:
                            int keys;
                            // The key bits are copied and cleared in one locked step, so a press
                            // that keyPressed records is either in this copy or kept for the next
                            // frame.
                            synchronized (this) {
                                keys = SoundManager.keyState;
                                SoundManager.keyState = 0;
                            }
                            GameLogic.tick(keys, stopFlag);
                            break;

                        case 2: // logo
                            d = -1;
                            // Both times are truncated to int; their int difference stays correct
                            // as long as the real gap fits in an int.
                            int now = (int) System.currentTimeMillis();
                            int elapsed = now - logoTimer;

                            if (messageLines == null) {
                                messageLines = GameLogic.wrapMessage();
                            }

                            // Advances when a logo has shown for over 4 s, or at once after
                            // setScreenMode(2). From -1, next becomes 0 and is bumped to 1, so
                            // logo1.png comes first, then logo2.png, and the third advance ends
                            // the slideshow.
                            if (elapsed > 4000 || logoIndex < 0) {
                                int next = ++logoIndex;
                                if (next == 0) {
                                    logoIndex = ++next;
                                }

                                // The old image is dropped and memory collected before the next
                                // image is loaded.
                                logoImage = null;
                                System.gc();
                                if (next >= 3) {
                                    d = 3;
                                } else {
                                    logoImage = ResourceLoader.loadImage(new StringBuffer().append("/logo").append(logoIndex).append(".png").toString());
                                }

                                logoTimer = (int) System.currentTimeMillis();
                            }

                            // d stays -1 unless the slideshow ended, in which case mode 3 starts
                            // loading.
                            if (d >= 0) {
                                messageLines = null;
                                setScreenMode(3);
                            }
                            break;

                        case 6:
                            Config.update(stopFlag);
                            break;

                        case 8:
                            // Keys already went to the menu in keyPressed; handleKeys processes
                            // them here. Example for autoExit: with a delay of 10, the countdown
                            // reaches -1 on the 11th ready frame, which plays track 0 and disarms
                            // autoExit.
                            if (GameLogic.menuScreen.isReady()) {
                                GameLogic.menuScreen.handleKeys();
                                if (GameLogic.autoExit && --GameLogic.autoExitDelay < 0) {
                                    SoundManager.playTrack(0, 2);
                                    GameLogic.autoExitDelay = 10;
                                    GameLogic.autoExit = false;
                                }
                            } else {
                                // Once the menu reports it is not ready, control returns to mode 4
                                // with GameLogic screen 0 and a full redraw.
                                setScreenMode(4);
                                GameLogic.changeScreen(0, false);
                                GameLogic.repaintFlag = 2;
                            }
                    }
                }

                // On exit the midlet is told to exit, and the loop stops after this frame.
                if (gameState == 4) {
                    midlet.exit();
                    stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // serviceRepaints waits for the pending paint to finish, so drawing happens inside
            // this frame and counts toward its timing.
            GameCanvas.this.repaint();
            GameCanvas.this.serviceRepaints();

            long now = System.currentTimeMillis();
            // elapsed counts from startTime. A jump of more than a second between frames, such as a
            // stall or suspend, runs a pause then resume with cause 2, the same path hideNotify
            // and showNotify use.
            int elapsed = (int) (now - startTime);
            // Time since the end of the previous frame's sleep, which is the update and paint work
            // of this frame.
            long frameDt = now - lastFrameTime;
            int gap = elapsed - lastElapsed;
            lastElapsed = elapsed;
            if (gap > 1000) {
                pause(2);
                resume(2);
            }
            // fpsWindowStart starts at 0, so the first frame closes a window at once and fps reads
            // 0 until a full second has been counted.
            if (now - fpsWindowStart >= 1000L) {
                fps = frameCount;
                frameCount = 0;
                fpsWindowStart = now;
            }
            frameCount++;
            long sleepMs = 1L;
            // Mode 6 is paced to about 34 ms a frame, so 20 ms of work gives a 14 ms sleep. Other
            // modes, and a late mode 6 frame, sleep 1 ms.
            if (screenMode == 6) {
                sleepMs = 34L - frameDt;
            }
            if (sleepMs < 1L) {
                sleepMs = 1L;
            }
            try {
                Thread.yield();
                if (sleepMs > 0L) {
                    Thread.sleep(sleepMs);
                }
            } catch (Exception ignored) {
            }
            // Taken after the sleep, so the next frameDt measures only update and paint time.
            lastFrameTime = System.currentTimeMillis();
            ++totalFrames;

            elapsedMs = (int) (lastFrameTime - startTime);
        }
    }

    public final void paint(Graphics g) {
        // Painting begins once setState(1) has run, which the constructor does.
        if (canPaint) {
            // Paint also tracks visibility: a hidden canvas pauses with cause 3, and a paused
            // canvas that is shown resumes with cause 3.
            if (!isShown()) {
                pause(3);
            } else if (gameState == 3) {
                resume(3);
            }

            if (!isPainting) {
                isPainting = true;

                Backdrop.setGraphics(g);

                // Only gameState 2 draws content; the sound loading, paused and exiting states
                // draw a black screen.
                switch (gameState) {
                    case 2:
                        switch (screenMode) {
                            case 0:
                            case 3:
                                GameLogic.paintLoading(g, frameCounter, 16);
                                break;

                            case 1:
                            case 4:
                                GameLogic.paint(g);
                                break;

                            case 2:
                                // The screen is treated as 240 by 304. Anchor 3 combines HCENTER
                                // and VCENTER, which centres the image on 120, 152.
                                g.setGrayScale(255); // white
                                g.fillRect(0, 0, 240, 304);

                                if (logoImage != null) {
                                    g.drawImage(logoImage, 120, 152, 3);
                                }

                                // The wrapped message appears only with the second logo.
                                if (logoIndex == 2 && messageLines != null) {
                                    GameLogic.drawMessage(messageLines);
                                }
                                break;

                            case 5:
                                GameLogic.paintLoading(g, frameCounter, 128);
                                if (overlayVisible) {
                                    GameLogic.repaintFlag = 1;
                                    GameLogic.paint(g);
                                }
                                break;

                            case 6:
                                SplashScreen.render(g);
                                break;

                            case 7:
                                // The SplashScreen backdrop is redrawn only when subState changed
                                // or GameLogic asks for a repaint; otherwise only GameLogic
                                // paints.
                                if (GameLogic.subState != lastCursor || GameLogic.repaintFlag > 0) {
                                    lastCursor = GameLogic.subState;
                                    SplashScreen.render(g);
                                    GameLogic.paint(g);
                                } else {
                                    GameLogic.paint(g);
                                }
                                break;

                            case 8:
                                if (GameLogic.menuScreen.isReady()) {
                                    GameLogic.menuScreen.paint(g);
                                }
                                break;
                        }

                        // Shows the frame rate in white on a black 48 by 16 box at the top left,
                        // using the LEFT and TOP anchors.
                        if (showFps) {
                            g.setClip(0, 0, 240, 304);
                            g.setColor(0);
                            g.fillRect(0, 0, 48, 16);
                            g.setColor(16777215);
                            g.drawString(new StringBuffer().append("").append(fps).toString(), 0, 0, 4 | 16);
                        }
                        break;

                    default:
                        g.setColor(0);
                        g.setClip(0, 0, 240, 304);
                        g.fillRect(0, 0, 240, 304);
                        break;
                }

                // Debug marker: a 2 by 2 magenta square in the corner, after which the clip is set
                // back to the full screen.
                if (Config.debugFlags[0]) {
                    g.setClip(0, 0, 2, 2);
                    g.setColor(0xFF00FF);
                    g.fillRect(0, 0, 2, 2);
                    g.setClip(0, 0, 240, 304);
                }
            }

            isPainting = false;
        }
    }

    public static void setState(int state) {
        // Both setters clear SoundManager.keyState, so keys pressed under the previous state or
        // mode are not applied to the new one.
        SoundManager.keyState = 0;

        gameState = state;

        switch (state) {
            case 1:
                // The only state that enables painting, and painting stays on through later
                // states.
                canPaint = true;
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                break;
        }
    }

    public static void setScreenMode(int mode) {
        SoundManager.keyState = 0;

        screenMode = mode;

        switch (mode) {
            case 0:
                // Each loading mode sets its step counter, a screen id for enterState and a
                // follow-up mode. Mode 0 loads screen 2 and then goes to 1, mode 3 loads screen 1
                // and then goes to 4, and mode 5 loads screen 3 and then goes to 6.
                frameCounter = -2;
                loadScreen = 2;
                nextMode = 1;
                break;

            case 1:
                break;

            case 2: // logo
                // -1 makes the next logo frame move to logo 1 without waiting; the image and
                // message are cleared so nothing from earlier shows.
                logoIndex = -1;
                logoImage = null;
                messageLines = null;
                break;

            case 3:
                frameCounter = -2;
                loadScreen = 1;
                nextMode = 4;
                break;

            case 4:
                break;

            case 5:
                frameCounter = -2;
                loadScreen = 3;
                nextMode = 6;
                overlayVisible = false;
                break;

            case 6:
                break;

            case 7:
                GameLogic.changeScreen(1, true);
                break;

            case 8:
                // Backdrop mode 1 is set before the menu is initialised; run leaves this mode when
                // the menu reports it is not ready.
                Backdrop.setMode(1);
                GameLogic.menuScreen.init();
                break;

        }
    }

    public static int elapsedMillis() {
        // Computed on each call from the current clock, while elapsedMs is refreshed only at the
        // end of each frame.
        return (int) (System.currentTimeMillis() - startTime);
    }
}
