/*
 * Runs a full-screen canvas whose frame loop, key queues and background loading tasks all share
 * static state in MenuScreen. The constructor starts a thread that calls run; run either runs one
 * loading task or loops, calling repaint about every 15 ms. MenuScreen.threadState and the
 * MenuScreen.mainThread monitor form a handshake so that only one paint does game work at a
 * time. Inside paint, processState applies any mode change, one queued key press is handled, the
 * scene is drawn, and then one queued key release is handled. Key and pointer callbacks only fill
 * one queued slot and one pending slot for presses and for releases, and paint drains them in that
 * order.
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
     * These settings are copied into the new GameScreen by loading task 3.
     */
    public boolean addEffect = true;
    public boolean rainbowMode = false;
    public short levelSpeed = 231;
    public byte startingLives = 5;
    public int gameType = 0;
    public int[] levelIds = new int[5];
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
        // MenuScreen.requestedMode into gameMode.
        MenuScreen.gameMode = -1;
        MenuScreen.gameStarted = running;
        // With -1, the thread started below runs the frame loop and not a loading task.
        MenuScreen.threadMode = -1;
        MenuScreen.matchConfig = this;
        (MenuScreen.mainThread = new Thread(this)).start();
        this.app = app;
        MenuScreen.extraText = this.readProperty(MenuScreen.trialHtmlName);
        MenuScreen.moreGamesUrl = this.readProperty(MenuScreen.moreGamesUrlKey);
        // Locked whenever the primary URL property is present.
        MenuScreen.demoMode = MenuScreen.extraText != null;
        // the property holds seconds
        MenuScreen.hiscoreTimeout = this.readProperty(MenuScreen.trialTimeKey) == null ? MenuScreen.hiscoreTimeout : Integer.parseInt(this.readProperty(MenuScreen.trialTimeKey)) * 1000;
    }

    public final void run() {
        // The id is read before notifyAll, so whoever waits on MenuScreen.matchConfig may reuse
        // threadMode without affecting this thread.
        int taskId = MenuScreen.threadMode;
        synchronized (MenuScreen.matchConfig) { MenuScreen.matchConfig.notifyAll(); }
        // a thread started with a task id runs that loading task once
        if (taskId >= 0) {
            try { this.runTask(taskId); } catch (Throwable e) { MenuScreen.reportError(); }
            return;
        }
        while (!MenuScreen.exitRequested) {
            if (!this.isShown()) { MenuScreen.pauseGame(); }
            synchronized (MenuScreen.mainThread) {
                // While running, the wait lasts at most 1 ms; when stopped, the thread blocks
                // until it is notified.
                try { if (!MenuScreen.wakeRequested) { if (MenuScreen.gameStarted) { MenuScreen.mainThread.wait(1L); } else { MenuScreen.mainThread.wait(); } } } catch (Exception e) {}
            }
            // A frame is skipped when the game is idle and was not notified, or while a paint is
            // still in progress (threadState 1); resumeRequested records that case so paint's
            // finally block wakes this thread.
            if (!MenuScreen.gameStarted && !MenuScreen.wakeRequested || (MenuScreen.resumeRequested = MenuScreen.threadState == 1)) {
                continue;
            }
            // Resetting threadState to 0 is what lets paint accept this repaint.
            MenuScreen.threadState = 0;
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
            MenuScreen.pauseGame();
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
        // Only a repaint requested by run (threadState 0) does game work.
        if ((MenuScreen.gameStarted || MenuScreen.wakeRequested) && MenuScreen.threadState == 0) {
            try {
                // Setting threadState to 1 under the lock lets run see that a paint is in progress.
                synchronized (MenuScreen.mainThread) { MenuScreen.threadState = 1; }
                this.processState();
                // A press waiting in the pending slot moves into the queued slot once that slot is
                // free.
                if (!MenuScreen.pressQueued && MenuScreen.pressPending) { MenuScreen.pressQueued = true; MenuScreen.pressPending = false; MenuScreen.queuedPressKey = MenuScreen.pendingPressKey; }
                if (MenuScreen.pressQueued) { this.handleKeyEvent(MenuScreen.queuedPressKey, this.mapKey(MenuScreen.queuedPressKey)); MenuScreen.pressQueued = false; }
                // The press is handled before drawing and the release after it, so a tap that
                // arrives within one frame still has its press drawn.
                this.drawScene(graphics);
                if (!MenuScreen.releaseQueued && MenuScreen.releasePending) { MenuScreen.releaseQueued = true; MenuScreen.releasePending = false; MenuScreen.queuedReleaseKey = MenuScreen.pendingReleaseKey; }
                if (MenuScreen.releaseQueued) { this.onKey(MenuScreen.queuedReleaseKey, this.mapKey(MenuScreen.queuedReleaseKey)); MenuScreen.releaseQueued = false; }
            } catch (Throwable e) {
                MenuScreen.reportError();
            } finally {
                // The finally block always ends the paint with threadState 2, even after an error,
                // and wakes run if it skipped a frame meanwhile.
                synchronized (MenuScreen.mainThread) {
                    MenuScreen.wakeRequested = false;
                    MenuScreen.threadState = 2;
                    if (MenuScreen.resumeRequested && !MenuScreen.wakeRequested) { MenuScreen.mainThread.notify(); }
                }
            }
        }
    }

    public final void hideNotify() { MenuScreen.pauseGame(); }

    public final void showNotify() {}

    /**
     * Repeats pass the same filters as presses; if MenuScreen.isExtraScreen allows it, keyHeld is
     * set so the next onKey keeps heldKey, and the key is fed back through keyPressed.
     */
    public final void keyRepeated(int keyCode) {
        if (keyCode != -7 && keyCode != -6) {
            // These four key codes are ignored unless MenuScreen.currentScreenIndex() is 15.
            if (MenuScreen.currentScreenIndex() != 15 && (keyCode == 100 || keyCode == 114 || keyCode == 103 || keyCode == 99)) { return; }
            MenuScreen.canRepeat = false;
            if (MenuScreen.isExtraScreen()) { MenuScreen.keyHeld = true; this.keyPressed(keyCode); }
        }
    }

    public final void keyPressed(int keyCode) {
        if (keyCode == -7 || keyCode == -6) return;
        if (MenuScreen.currentScreenIndex() != 15 && (keyCode == 100 || keyCode == 114 || keyCode == 103 || keyCode == 99)) return;
        MenuScreen.canRepeat = false;
        if (keyCode == 35) return;
        // The first press goes into the queued slot; while that slot is full, a later press
        // overwrites the single pending slot, so only the newest one is kept.
        if (!MenuScreen.pressQueued) { MenuScreen.pressQueued = true; MenuScreen.queuedPressKey = keyCode; return; }
        MenuScreen.pressPending = true; MenuScreen.pendingPressKey = keyCode;
    }

    public final void keyReleased(int keyCode) {
        if (keyCode == -7 || keyCode == -6) return;
        if (MenuScreen.currentScreenIndex() != 15 && (keyCode == 100 || keyCode == 114 || keyCode == 103 || keyCode == 99)) return;
        // Every accepted release resets heldKey and clears keyHeld.
        MenuScreen.heldKey = 16777215; MenuScreen.keyHeld = false;
        if (keyCode == 35) return;
        if (!MenuScreen.releaseQueued) { MenuScreen.releaseQueued = true; MenuScreen.queuedReleaseKey = keyCode; return; }
        MenuScreen.releasePending = true; MenuScreen.pendingReleaseKey = keyCode;
    }

    /**
     * The pointer handlers set canRepeat on press and drag and clear it on release; in mode 3 they
     * forward coordinates to the game canvas, with (-1, -1) meaning released.
     */
    public final void pointerPressed(int x, int y) { MenuScreen.canRepeat = true; MenuScreen.holdStartTime = System.currentTimeMillis(); MenuScreen.handlePointer(x, y, false); if (MenuScreen.gameMode == 3 && MenuScreen.gameView != null) { MenuScreen.gameView.handleTouch(x, y); } }

    public final void pointerReleased(int x, int y) { MenuScreen.canRepeat = false; MenuScreen.handlePointer(x, y, true); if (MenuScreen.gameMode == 3 && MenuScreen.gameView != null) { MenuScreen.gameView.handleTouch(-1, -1); } }

    public final void pointerDragged(int x, int y) { MenuScreen.canRepeat = true; MenuScreen.handlePointer(x, y, false); if (MenuScreen.gameMode == 3 && MenuScreen.gameView != null) { MenuScreen.gameView.handleTouch(x, y); } }

    /**
     * Returns MIDP game action codes: for example, 50 returns 1 (UP) without calling
     * getGameAction, and -5 or 53 return 8 (FIRE); listed keys with no action return 0.
     */
    private int mapKey(int keyCode) {
        int action = 0;
        if (MenuScreen.currentScreenIndex() != 15 && keyCode == 32) return 0;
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
        // The loop repeats because a case can change requestedMode; for example, case 4 or 5 may set
        // it to 1, and the next pass then settles on mode 1.
        while (MenuScreen.gameMode != MenuScreen.requestedMode) {
            switch (MenuScreen.gameMode = MenuScreen.requestedMode) {
            case 0: MenuScreen.initMenu(); break;
            case 4:
            case 5:
                // When no secondary URL is set or it fails to open, a sound plays and
                // messageSlot becomes 11 before the view returns to mode 1.
                if (MenuScreen.quitToMenu) {
                    if (MenuScreen.moreGamesUrl == null) { MenuScreen.openOptions(false); }
                    else { this.openUrl(MenuScreen.moreGamesUrl); }
                    MenuScreen.quitToMenu = false;
                    if (!MenuScreen.urlOpened) {
                        MenuScreen.setCheckbox(MenuScreen.menuScreens[5], 0, false);
                        MenuScreen.messageSlot = 11;
                        MenuScreen.showScreen(MenuScreen.menuScreens[5], 0);
                    }
                    MenuScreen.requestedMode = 1;
                } else if (MenuScreen.quitFlag) {
                    if (MenuScreen.extraText == null) { MenuScreen.openOptions(false); }
                    else { this.openUrl(MenuScreen.extraText); }
                } else { MenuScreen.openOptions(false); }
                break;
            default: break;
            }
            // Clearing all four key slots keeps keys pressed in the old mode from reaching the new
            // one.
            MenuScreen.releaseQueued = false; MenuScreen.releasePending = false;
            MenuScreen.pressQueued = false; MenuScreen.pressPending = false;
        }
    }

    private void runTask(int taskId) throws Exception {
        // The flag is set for the whole task; any Exception inside the labelled block is
        // swallowed, so the flag is reset afterwards.
        MenuScreen.disableSound = true;
        // "break task" skips the shared menu-building code after the switch, while a plain "break"
        // falls through to it.
        task: {
            try {
                switch (taskId) {
                case 0:
                    MenuScreen.nextState = 5;
                    // maxProgress is the number of progress steps for the load, and loadProgress
                    // counts up to it.
                    if (MenuScreen.languageIndex != -1) { MenuScreen.maxProgress = 14; }
                    else { MenuScreen.maxProgress = 5; }
                    MenuScreen.loadProgress = 0;
                    MenuScreen.loadMenu();
                    if (MenuScreen.languageIndex != -1) break;
                    MenuScreen.loadProgress = MenuScreen.maxProgress;
                    // Setting loadProgress to maxProgress marks the load as complete; the thread
                    // then wakes the frame loop and pauses for 500 ms before the sound plays.
                    MenuScreen.wakeMainThread(); Thread.sleep(500L);
                    MenuScreen.loadProgress = 0;
                    MenuScreen.showScreen(MenuScreen.menuScreens[0], 4);
                    break task;
                case 1:
                    break;
                case 3:
                    MenuScreen.nextState = 5; MenuScreen.maxProgress = 21;
                    MenuScreen.loadProgress = 0;
                    MenuScreen.hidePreview();
                    MenuScreen.inputMode = MenuScreen.inputModeIndex;
                    MenuScreen.gameView = new GameScreen();
                    MenuScreen.gameView.backdropEffect = this.addEffect;
                    MenuScreen.gameView.rainbowMode = this.rainbowMode;
                    MenuScreen.gameView.levelSpeed = this.levelSpeed;
                    MenuScreen.gameView.startingLives = this.startingLives;
                    MenuScreen.saveSlot = this.gameType;
                    // The levelIds array is shared by reference, so changes the canvas makes are
                    // visible through this view.
                    MenuScreen.gameView.levelIds = this.levelIds;
                    MenuScreen.gameView.loadResources();
                    MenuScreen.loadProgress = MenuScreen.maxProgress;
                    MenuScreen.wakeMainThread(); Thread.sleep(500L);
                    // requestedMode 3 makes the next processState switch into game mode.
                    MenuScreen.requestedMode = 3;
                    MenuScreen.menuRows[8][4] = 1;
                    break task;
                case 4:
                    MenuScreen.nextState = 5; MenuScreen.maxProgress = 9;
                    MenuScreen.loadProgress = 0;
                    // The level is unloaded before the menu is shown again, and a primary URL is
                    // opened if options were active.
                    if (MenuScreen.gameView != null) { MenuScreen.gameView.unloadLevel(); MenuScreen.gameView = null; }
                    MenuScreen.showPreview();
                    MenuScreen.showNode(MenuScreen.screenAfterGame);
                    MenuScreen.loadProgress = MenuScreen.maxProgress;
                    MenuScreen.wakeMainThread(); Thread.sleep(500L);
                    MenuScreen.menuRows[8][4] = 0;
                    if (MenuScreen.inOptions) { this.openUrl(MenuScreen.extraText); }
                    break task;
                case 6:
                    MenuScreen.nextState = 5; MenuScreen.maxProgress = 9;
                    MenuScreen.loadProgress = 0;
                    // Sprite ids depend on the language: for languageIndex 2 they are 130 and 131.
                    MenuScreen.loadGroup(new int[]{126 + (MenuScreen.languageIndex << 1), 127 + (MenuScreen.languageIndex << 1)}, 1);
                    // Each step advances the progress count by one, and loadProgress is then set
                    // to the full maxProgress.
                    MenuScreen.commitLoad(); ++MenuScreen.loadProgress;
                    MenuScreen.textFont = MenuScreen.createFont(MenuScreen.loadBytes(127 + (MenuScreen.languageIndex << 1)), 18, -2, 0, 16777215); ++MenuScreen.loadProgress;
                    MenuScreen.accentFont = MenuScreen.createFont(MenuScreen.loadBytes(127 + (MenuScreen.languageIndex << 1)), 18, -2, 0, 16729671); ++MenuScreen.loadProgress;
                    MenuScreen.fontPlain = MenuScreen.createFont(MenuScreen.loadBytes(127 + (MenuScreen.languageIndex << 1)), 18, -2, 0, 13421772); ++MenuScreen.loadProgress;
                    MenuScreen.fontHighlight = MenuScreen.createFont(MenuScreen.loadBytes(127 + (MenuScreen.languageIndex << 1)), 18, -2, 0, 13515068); ++MenuScreen.loadProgress;
                    MenuScreen.fontTitle = MenuScreen.createFont(MenuScreen.loadBytes(126 + (MenuScreen.languageIndex << 1)), 20, -2, 0, 16777215); ++MenuScreen.loadProgress;
                    // The sprites can be released here because the labels have already been built
                    // from them.
                    MenuScreen.unloadGroup(new int[]{126 + (MenuScreen.languageIndex << 1), 127 + (MenuScreen.languageIndex << 1)}, 1);
                    MenuScreen.setLanguage(0, MenuScreen.languageIndex); ++MenuScreen.loadProgress;
                    MenuScreen.loadPageTable(); ++MenuScreen.loadProgress;
                    MenuScreen.loadProgress = MenuScreen.maxProgress;
                    MenuScreen.wakeMainThread(); Thread.sleep(500L);
                    MenuScreen.goToScreen(MenuScreen.menuScreens[3]);
                    break task;
                default:
                    break task;
                }
                // task 1, and task 0 once a language is chosen, build the main menu
                MenuScreen.nextState = 5; MenuScreen.maxProgress = 9;
                MenuScreen.buildMenu();
                MenuScreen.loadProgress = MenuScreen.maxProgress;
                MenuScreen.wakeMainThread(); Thread.sleep(500L);
                MenuScreen.showScreen(MenuScreen.menuScreens[1], 4);
            } catch (Exception e) { }
        }
        MenuScreen.disableSound = false;
    }

    public final void drawScene(Graphics graphics) {
        switch (MenuScreen.gameMode) {
        case 0: return;
        case 1:
            try { MenuScreen.updateTransition(graphics); } catch (Exception e) { e.printStackTrace(); }
            return;
        case 3:
            // drawnOnce is set on the first game frame drawn while locked.
            if (MenuScreen.demoMode && !MenuScreen.drawnOnce) { MenuScreen.drawnOnce = true; }
            MenuScreen.gameView.render(graphics);
            return;
        case 4:
        case 5:
            return;
        default: return;
        }
    }

    public final void handleKeyEvent(int keyCode, int action) {
        MenuScreen.heldKey = keyCode;
        switch (MenuScreen.gameMode) {
        case 3:
            MenuScreen.gameView.handleKey(keyCode, action);
            if (keyCode == -7) { MenuScreen.gameView.captureScreen = true; }
            break;
        default: break;
        }
    }

    public final void onKey(int keyCode, int action) {
        // A release that follows a repeat only clears keyHeld; any other release resets
        // heldKey.
        if (MenuScreen.keyHeld) { MenuScreen.keyHeld = false; } else { MenuScreen.heldKey = 16777215; }
        switch (MenuScreen.gameMode) {
        case 0: return;
        case 1:
            try {
                // In mode 1, key code -6 is always treated as action 8.
                if (keyCode == -6) { action = 8; }
                MenuScreen.doGameAction(keyCode, action);
            } catch (Exception e) {}
            return;
        case 4:
        case 5:
            if (keyCode == -7) { MenuScreen.openOptions(false); }
            if (keyCode == -6) {
                if (MenuScreen.extraText == null) { MenuScreen.openOptions(false); }
                else { this.openUrl(MenuScreen.extraText); }
            }
            break;
        default: break;
        }
    }

    public final String getLanguageName() {
        // -1 means no language has been chosen yet, so the first name is returned.
        if (MenuScreen.languageIndex != -1) { return MenuScreen.languageCodes[MenuScreen.languageIndex]; }
        return MenuScreen.languageCodes[0];
    }

    /**
     * The constructor treats a null result as a missing property.
     */
    public final String readProperty(String key) { return this.app.getAppProperty(key); }

    public final void openUrl(String url) {
        try {
            ((HttpConnection) Connector.open(url)).close();
            this.app.platformRequest(url);
            MenuScreen.urlOpened = true;
        } catch (ConnectionNotFoundException e) { MenuScreen.urlOpened = false; }
        catch (SecurityException e) { MenuScreen.urlOpened = false; }
        catch (Exception e) { MenuScreen.urlOpened = false; }
    }
}
