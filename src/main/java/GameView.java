/*
 * Runs a full-screen canvas whose frame loop, key queues and background loading tasks all share
 * static state in Game. The constructor starts a thread that calls run; run either runs one
 * loading task or loops, calling repaint about every 15 ms. Game.drawState and the Game.gameThread
 * monitor form a handshake so that only one paint does game work at a time. Inside paint,
 * processState applies any mode change, one queued key press is handled, the scene is drawn, and
 * then one queued key release is handled. Key and pointer callbacks only fill one queued slot and
 * one pending slot for presses and for releases, and paint drains them in that order.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView extends Canvas implements Runnable {

    public App app;

    /**
     * These settings are copied into the new GameCanvas by loading task 3.
     */
    public boolean musicOn = true;
    public boolean vibrateOn = false;
    public short levelSpeed = 231;
    public byte levelCount = 5;
    public int selectedLevel = 0;
    public int[] scores = new int[5];
    /**
     * The cached rotation hint is cleared once the screen is back to 640x360, and imageX and
     * imageY hold its centred position.
     */
    public Image rotationImage = null;
    public int imageX = 0;
    public int imageY = 0;

    public GameView(boolean running, App app) {
        this.setFullScreenMode(true);
        // -1 matches no mode in drawScene, so nothing is drawn until processState copies
        // Game.menuDepth into gameMode.
        Game.gameMode = -1;
        Game.running = running;
        // With -1, the thread started below runs the frame loop and not a loading task.
        Game.pendingThreadId = -1;
        Game.gameView = this;
        (Game.gameThread = new Thread(this)).start();
        this.app = app;
        Game.primaryUrl = this.readProperty(Game.primaryUrlKey);
        Game.secondaryUrl = this.readProperty(Game.secondaryUrlKey);
        // Locked whenever the primary URL property is present.
        Game.isLocked = Game.primaryUrl != null;
        // the property holds seconds
        Game.timeoutMillis = this.readProperty(Game.timeoutKey) == null ? Game.timeoutMillis : Integer.parseInt(this.readProperty(Game.timeoutKey)) * 1000;
    }

    public final void run() {
        // The id is read before notifyAll, so whoever waits on Game.gameView may reuse
        // pendingThreadId without affecting this thread.
        int taskId = Game.pendingThreadId;
        synchronized (Game.gameView) { Game.gameView.notifyAll(); }
        // a thread started with a task id runs that loading task once
        if (taskId >= 0) {
            try { this.runTask(taskId); } catch (Throwable e) { Game.reportError(); }
            return;
        }
        while (!Game.exitRequested) {
            if (!this.isShown()) { Game.pauseGame(); }
            synchronized (Game.gameThread) {
                // While running, the wait lasts at most 1 ms; when stopped, the thread blocks
                // until it is notified.
                try { if (!Game.threadNotified) { if (Game.running) { Game.gameThread.wait(1L); } else { Game.gameThread.wait(); } } } catch (Exception e) {}
            }
            // A frame is skipped when the game is idle and was not notified, or while a paint is
            // still in progress (drawState 1); waitAgain records that case so paint's finally
            // block wakes this thread.
            if (!Game.running && !Game.threadNotified || (Game.waitAgain = Game.drawState == 1)) {
                continue;
            }
            // Resetting drawState to 0 is what lets paint accept this repaint.
            Game.drawState = 0;
            if (this.getWidth() == 640 && this.getHeight() == 360) {
                this.repaint(0, 0, 640, 360);
            } else {
                this.repaint(0, 0, this.getWidth(), this.getHeight());
            }
            // The 15 ms sleep caps the loop at roughly 66 repaints per second.
            try { Thread.sleep(15L); } catch (Exception e) {}
        }
    }

    public final void paint(Graphics graphics) {
        // any screen size other than 640x360 shows the rotation hint instead of the game
        if (this.getWidth() != 640 || this.getHeight() != 360) {
            // The game stays paused for as long as the screen has the wrong size.
            Game.pauseGame();
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            if (this.rotationImage != null) {
                graphics.drawImage(this.rotationImage, this.imageX, this.imageY, 0);
                return;
            }
            try {
                this.rotationImage = Image.createImage("/rotation.png");
                // The subtraction binds before the shift, so a 100 px wide image on a 360 px wide
                // screen gives x = 260 >> 1 = 130.
                this.imageX = this.getWidth() - this.rotationImage.getWidth() >> 1;
                this.imageY = this.getHeight() - this.rotationImage.getHeight() >> 1;
                return;
            } catch (Exception e) {
                // If loading fails, the screen stays black and the load is tried again on the next
                // paint.
                return;
            }
        }
        if (this.rotationImage != null) {
            this.rotationImage = null;
        }
        // Only a repaint requested by run (drawState 0) does game work.
        if ((Game.running || Game.threadNotified) && Game.drawState == 0) {
            try {
                // Setting drawState to 1 under the lock lets run see that a paint is in progress.
                synchronized (Game.gameThread) { Game.drawState = 1; }
                this.processState();
                // A press waiting in the pending slot moves into the queued slot once that slot is
                // free.
                if (!Game.pressQueued && Game.pressPending) { Game.pressQueued = true; Game.pressPending = false; Game.loadProfile = Game.initSounds; }
                if (Game.pressQueued) { this.handleKeyEvent(Game.loadProfile, this.mapKey(Game.loadProfile)); Game.pressQueued = false; }
                // The press is handled before drawing and the release after it, so a tap that
                // arrives within one frame still has its press drawn.
                this.drawScene(graphics);
                if (!Game.releaseQueued && Game.releasePending) { Game.releaseQueued = true; Game.releasePending = false; Game.frameCounter2 = Game.lastKey; }
                if (Game.releaseQueued) { this.onKey(Game.frameCounter2, this.mapKey(Game.frameCounter2)); Game.releaseQueued = false; }
            } catch (Throwable e) {
                Game.reportError();
            } finally {
                // The finally block always ends the paint with drawState 2, even after an error,
                // and wakes run if it skipped a frame meanwhile.
                synchronized (Game.gameThread) {
                    Game.threadNotified = false;
                    Game.drawState = 2;
                    if (Game.waitAgain && !Game.threadNotified) { Game.gameThread.notify(); }
                }
            }
        }
    }

    public final void hideNotify() { Game.pauseGame(); }

    public final void showNotify() {}

    /**
     * Repeats pass the same filters as presses; if Game.canHandleKey allows it, keyHeld is set so
     * the next onKey keeps focusIndex, and the key is fed back through keyPressed.
     */
    public final void keyRepeated(int keyCode) {
        if (keyCode != -7 && keyCode != -6) {
            // These four key codes are ignored unless Game.screenState() is 15.
            if (Game.screenState() != 15 && (keyCode == 100 || keyCode == 114 || keyCode == 103 || keyCode == 99)) { return; }
            Game.canRepeat = false;
            if (Game.canHandleKey()) { Game.keyHeld = true; this.keyPressed(keyCode); }
        }
    }

    public final void keyPressed(int keyCode) {
        if (keyCode == -7 || keyCode == -6) return;
        if (Game.screenState() != 15 && (keyCode == 100 || keyCode == 114 || keyCode == 103 || keyCode == 99)) return;
        Game.canRepeat = false;
        if (keyCode == 35) return;
        // The first press goes into the queued slot; while that slot is full, a later press
        // overwrites the single pending slot, so only the newest one is kept.
        if (!Game.pressQueued) { Game.pressQueued = true; Game.loadProfile = keyCode; return; }
        Game.pressPending = true; Game.initSounds = keyCode;
    }

    public final void keyReleased(int keyCode) {
        if (keyCode == -7 || keyCode == -6) return;
        if (Game.screenState() != 15 && (keyCode == 100 || keyCode == 114 || keyCode == 103 || keyCode == 99)) return;
        // Every accepted release resets focusIndex and clears keyHeld.
        Game.focusIndex = 16777215; Game.keyHeld = false;
        if (keyCode == 35) return;
        if (!Game.releaseQueued) { Game.releaseQueued = true; Game.frameCounter2 = keyCode; return; }
        Game.releasePending = true; Game.lastKey = keyCode;
    }

    /**
     * The pointer handlers set canRepeat on press and drag and clear it on release; in mode 3 they
     * forward coordinates to the game canvas, with (-1, -1) meaning released.
     */
    public final void pointerPressed(int x, int y) { Game.canRepeat = true; Game.pressTime = System.currentTimeMillis(); Game.handlePointer(x, y, false); if (Game.gameMode == 3 && Game.gameCanvas != null) { Game.gameCanvas.handlePointer(x, y); } }

    public final void pointerReleased(int x, int y) { Game.canRepeat = false; Game.handlePointer(x, y, true); if (Game.gameMode == 3 && Game.gameCanvas != null) { Game.gameCanvas.handlePointer(-1, -1); } }

    public final void pointerDragged(int x, int y) { Game.canRepeat = true; Game.handlePointer(x, y, false); if (Game.gameMode == 3 && Game.gameCanvas != null) { Game.gameCanvas.handlePointer(x, y); } }

    /**
     * Returns MIDP game action codes: for example, 50 returns 1 (UP) without calling
     * getGameAction, and -5 or 53 return 8 (FIRE); listed keys with no action return 0.
     */
    private int mapKey(int keyCode) {
        int action = 0;
        if (Game.screenState() != 15 && keyCode == 32) return 0;
        switch (keyCode) {
        case -10: return 0;
        case -7: return -7;
        case -5:
        case 53: return 8;
        case 35:
        case 42:
        case 55:
        case 57: return 0;
        case 50: return 1;
        case 52: return 2;
        case 54: return 5;
        case 56: return 6;
        // getGameAction throws for codes it does not know, and such codes then map to 0.
        default: try { action = this.getGameAction(keyCode); break; } catch (Exception e) {}
        }
        return action;
    }

    public final void processState() throws Exception {
        // The loop repeats because a case can change menuDepth; for example, case 4 or 5 may set
        // it to 1, and the next pass then settles on mode 1.
        while (Game.gameMode != Game.menuDepth) {
            switch (Game.gameMode = Game.menuDepth) {
            case 0: Game.startMenu(); break;
            case 4:
            case 5:
                // When no secondary URL is set or it fails to open, a sound plays and menuAction
                // becomes 11 before the view returns to mode 1.
                if (Game.forceRedraw) {
                    if (Game.secondaryUrl == null) { Game.openOptions(false); }
                    else { this.openUrl(Game.secondaryUrl); }
                    Game.forceRedraw = false;
                    if (!Game.urlOpened) {
                        Game.playSoundOpt(Game.soundIds[5], 0, false);
                        Game.menuAction = 11;
                        Game.playSoundAt(Game.soundIds[5], 0);
                    }
                    Game.menuDepth = 1;
                } else if (Game.redrawPending) {
                    if (Game.primaryUrl == null) { Game.openOptions(false); }
                    else { this.openUrl(Game.primaryUrl); }
                } else { Game.openOptions(false); }
                break;
            default: break;
            }
            // Clearing all four key slots keeps keys pressed in the old mode from reaching the new
            // one.
            Game.releaseQueued = false; Game.releasePending = false;
            Game.pressQueued = false; Game.pressPending = false;
        }
    }

    private void runTask(int taskId) throws Exception {
        // The flag is set for the whole task; any Exception inside the labelled block is
        // swallowed, so the flag is reset afterwards.
        Game.threadsDisabled = true;
        // "break task" skips the shared menu-building code after the switch, while a plain "break"
        // falls through to it.
        task: {
            try {
                switch (taskId) {
                case 0:
                    Game.fadeDuration = 5;
                    // itemLimit is the number of progress steps for the load, and previewCount
                    // counts up to it.
                    if (Game.languageIndex != -1) { Game.itemLimit = 14; }
                    else { Game.itemLimit = 5; }
                    Game.previewCount = 0;
                    Game.loadMenu();
                    if (Game.languageIndex != -1) break;
                    Game.previewCount = Game.itemLimit;
                    // Setting previewCount to itemLimit marks the load as complete; the thread
                    // then wakes the frame loop and pauses for 500 ms before the sound plays.
                    Game.wakeThread(); Thread.sleep(500L);
                    Game.previewCount = 0;
                    Game.playSoundAt(Game.soundIds[0], 4);
                    break task;
                case 1:
                    break;
                case 3:
                    Game.fadeDuration = 5; Game.itemLimit = 21;
                    Game.previewCount = 0;
                    Game.hidePreview();
                    Game.toggleMode = Game.actionIndex;
                    Game.gameCanvas = new GameCanvas();
                    Game.gameCanvas.firstFrame = this.musicOn;
                    Game.gameCanvas.vibrateOn = this.vibrateOn;
                    Game.gameCanvas.levelSpeed = this.levelSpeed;
                    Game.gameCanvas.levelCount = this.levelCount;
                    Game.savedLevel = this.selectedLevel;
                    // The scores array is shared by reference, so changes the canvas makes are
                    // visible through this view.
                    Game.gameCanvas.scores = this.scores;
                    Game.gameCanvas.loadLevel();
                    Game.previewCount = Game.itemLimit;
                    Game.wakeThread(); Thread.sleep(500L);
                    // menuDepth 3 makes the next processState switch into game mode.
                    Game.menuDepth = 3;
                    Game.menuFlags[8][4] = 1;
                    break task;
                case 4:
                    Game.fadeDuration = 5; Game.itemLimit = 9;
                    Game.previewCount = 0;
                    // The level is unloaded before the menu is shown again, and a primary URL is
                    // opened if options were active.
                    if (Game.gameCanvas != null) { Game.gameCanvas.unloadLevel(); Game.gameCanvas = null; }
                    Game.showPreview();
                    Game.setState(Game.menuState2);
                    Game.previewCount = Game.itemLimit;
                    Game.wakeThread(); Thread.sleep(500L);
                    Game.menuFlags[8][4] = 0;
                    if (Game.inOptions) { this.openUrl(Game.primaryUrl); }
                    break task;
                case 6:
                    Game.fadeDuration = 5; Game.itemLimit = 9;
                    Game.previewCount = 0;
                    // Sprite ids depend on the language: for languageIndex 2 they are 130 and 131.
                    Game.loadSprites(new int[]{126 + (Game.languageIndex << 1), 127 + (Game.languageIndex << 1)}, 1);
                    // Each step advances the progress count by one, and previewCount is then set
                    // to the full itemLimit.
                    Game.clearScreen(); ++Game.previewCount;
                    Game.labelWhite = Game.createLabel(Game.getImage(127 + (Game.languageIndex << 1)), 18, -2, 0, 16777215); ++Game.previewCount;
                    Game.labelRed = Game.createLabel(Game.getImage(127 + (Game.languageIndex << 1)), 18, -2, 0, 16729671); ++Game.previewCount;
                    Game.fontPlain = Game.createLabel(Game.getImage(127 + (Game.languageIndex << 1)), 18, -2, 0, 13421772); ++Game.previewCount;
                    Game.fontHighlight = Game.createLabel(Game.getImage(127 + (Game.languageIndex << 1)), 18, -2, 0, 13515068); ++Game.previewCount;
                    Game.fontTitle = Game.createLabel(Game.getImage(126 + (Game.languageIndex << 1)), 20, -2, 0, 16777215); ++Game.previewCount;
                    // The sprites can be released here because the labels have already been built
                    // from them.
                    Game.releaseSprites(new int[]{126 + (Game.languageIndex << 1), 127 + (Game.languageIndex << 1)}, 1);
                    Game.setTone(0, Game.languageIndex); ++Game.previewCount;
                    Game.loadPageTable(); ++Game.previewCount;
                    Game.previewCount = Game.itemLimit;
                    Game.wakeThread(); Thread.sleep(500L);
                    Game.playSound(Game.soundIds[3]);
                    break task;
                default:
                    break task;
                }
                // task 1, and task 0 once a language is chosen, build the main menu
                Game.fadeDuration = 5; Game.itemLimit = 9;
                Game.buildMenu();
                Game.previewCount = Game.itemLimit;
                Game.wakeThread(); Thread.sleep(500L);
                Game.playSoundAt(Game.soundIds[1], 4);
            } catch (Exception e) { }
        }
        Game.threadsDisabled = false;
    }

    public final void drawScene(Graphics graphics) {
        switch (Game.gameMode) {
        case 0: return;
        case 1:
            try { Game.paintItems(graphics); } catch (Exception e) { e.printStackTrace(); }
            return;
        case 3:
            // drawnOnce is set on the first game frame drawn while locked.
            if (Game.isLocked && !Game.drawnOnce) { Game.drawnOnce = true; }
            Game.gameCanvas.drawFrame(graphics);
            return;
        case 4:
        case 5:
            return;
        default: return;
        }
    }

    public final void handleKeyEvent(int keyCode, int action) {
        Game.focusIndex = keyCode;
        switch (Game.gameMode) {
        case 3:
            Game.gameCanvas.handleKey(keyCode, action);
            if (keyCode == -7) { Game.gameCanvas.captureScreen = true; }
            break;
        default: break;
        }
    }

    public final void onKey(int keyCode, int action) {
        // A release that follows a repeat only clears keyHeld; any other release resets
        // focusIndex.
        if (Game.keyHeld) { Game.keyHeld = false; } else { Game.focusIndex = 16777215; }
        switch (Game.gameMode) {
        case 0: return;
        case 1:
            try {
                // In mode 1, key code -6 is always treated as action 8.
                if (keyCode == -6) { action = 8; }
                Game.handleKeyAt(keyCode, action);
            } catch (Exception e) {}
            return;
        case 4:
        case 5:
            if (keyCode == -7) { Game.openOptions(false); }
            if (keyCode == -6) {
                if (Game.primaryUrl == null) { Game.openOptions(false); }
                else { this.openUrl(Game.primaryUrl); }
            }
            break;
        default: break;
        }
    }

    public final String getLanguageName() {
        // -1 means no language has been chosen yet, so the first name is returned.
        if (Game.languageIndex != -1) { return Game.languageNames[Game.languageIndex]; }
        return Game.languageNames[0];
    }

    /**
     * The constructor treats a null result as a missing property.
     */
    public final String readProperty(String key) { return this.app.getAppProperty(key); }

    public final void openUrl(String url) {
        try {
            HttpConnection connection;
            (connection = (HttpConnection) Connector.open(url)).close();
            this.app.platformRequest(url);
            Game.urlOpened = true;
        } catch (ConnectionNotFoundException e) { Game.urlOpened = false; }
        catch (SecurityException e) { Game.urlOpened = false; }
        catch (Exception e) { Game.urlOpened = false; }
    }
}
