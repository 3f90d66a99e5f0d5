/*
 * Runs one play screen of a two-sided track game on a 640 by 360 canvas. loadResources builds the
 * sprites and the GameLevel, render is called once per frame to advance the level and draw
 * everything, and restartLevel or unloadLevel reset or tear that state down. The touch and key
 * handlers only write a gesture code into the shared SwipeInput, and render hands each distinct
 * gesture to the level once. Level time comes from a synthetic clock that advances a fixed
 * tickDelay per frame, while the on-screen countdown uses wall-clock elapsed time. The end of a
 * run is a chain of level.state codes from 252 to 255, stepped by frame counters inside render,
 * and music is picked each frame by letting candidate track indices compete through
 * selectIfBetter.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Keeps all per-run state in public fields. Nearly every counter below is stepped once per render
 * call, so animation lengths are counted in frames rather than milliseconds; the level clock and
 * the countdown are the exceptions.
 */
public final class GameScreen {

    // ================================================================
    //  Input
    // ================================================================

    public boolean[] dirty = {false, false, false, false, false};
    /**
     * Forces backdrop.paintMarkers and paintTiles to repaint in full; it starts true so the first frame
     * paints everything. dirty[0] mirrors level.started, dirty[1] and dirty[2] mark the left and
     * right side as done, and dirty[3] and dirty[4] mark a pending track swap on each side. Each
     * flag requests a redraw only on the frame it flips, except dirty[3] and dirty[4], which keep
     * redraws on while they are set.
     */
    public boolean needsRedraw = true;
    /**
     * Only entry 0 is read: it is the GameLevel constructor argument and the seed that
     * restartLevel passes again.
     */
    public int[] levelIds = new int[5];

    // Timing
    public long elapsed = 0L;        // total elapsed game time in ms
    /**
     * Wall-clock stamp taken after each simulated frame. render adds the gap since this stamp to
     * elapsed, except on the frame right after a screen capture, so the gap that spans a capture
     * is not charged to the countdown.
     */
    public long lastFrameTime = 0L;  // timestamp of the previous frame

    /**
     * Shared input record. handleTouch and handleKey set direction to 1 and gesture to 8, 2, 1 or
     * 4 (negative y, positive y, negative x, positive x). render passes the record to
     * level.applyInput only when gesture differs from lastGesture.
     */
    public SwipeInput swipe = new SwipeInput();
    /**
     * The last gesture already passed to the level. 127 is the idle value set by restartLevel and
     * during the bonus effect; it matches swipe.gesture there, so nothing is applied until a real
     * gesture arrives.
     */
    public byte lastGesture = 0;

    // ================================================================
    //  Sound effects
    // ================================================================

    public short fallVibration = 1000;
    /**
     * fallVibration is played on the first frame of a fall and bonusVibration when a state-2 bonus burst
     * begins, both through MenuScreen.playFeedback.
     */
    public short bonusVibration = 100;
    /**
     * Never played here. render uses it as a 500 ms window and shows the exit sprite while
     * level.clock.timeLeft is above 0 and at most this value.
     */
    public short exitWindow = 500;

    // ================================================================
    //  Game timing & state
    // ================================================================

    public byte startingLives = 5;

    // Level state values
    public short STATE_RESULT_HOLD = 255;
    /**
     * These codes are written into level.state to run the end of a run. Time-up sets 252, the
     * banner fade moves it to 253, the hold moves it to 254, the score slide moves it to 255, and
     * the final hold saves and finishes. Running out of lives jumps straight to 254.
     */
    public short STATE_SCORE_SLIDE = 254;
    public short STATE_BANNER_HOLD = 253;
    public short STATE_TIME_UP = 252;
    /**
     * DIGIT_MARK_BASE is 242. In the last ten seconds render sets digitMark to DIGIT_MARK_BASE plus the seconds left
     * (243 to 252), and it runs the digit zoom while digitMark lies between DIGIT_MARK_BASE and DIGIT_MARK_BASE + 10.
     */
    public short DIGIT_MARK_BASE = (short) (STATE_TIME_UP - 10);
    public short digitMark = 0;
    /**
     * The last countdown digit shown. When the digit changes, fadeFrame resets so each new digit
     * gets its own zoom-in.
     */
    public short secondsLeft = 0;
    /**
     * Frame counts for the end holds: bannerHoldTimer counts to bannerHoldFrames in state 253 and
     * resultHoldTimer counts to resultHoldFrames in state 255. At 60 each, the holds last 60 rendered
     * frames, not 60 seconds.
     */
    public short bannerHoldFrames = 60;
    public short resultHoldFrames = 60;
    public short bannerHoldTimer = 0;
    public short resultHoldTimer = 0;

    // Countdown / overlay state
    public int endState = 0;

    /**
     * loadResources copies this into backdrop.rainbowMode once. Later writes to this field reach
     * the backdrop only when loadResources runs again.
     */
    public boolean rainbowMode;
    // Set by GameView's loading task 3; nothing reads it.
    public short levelSpeed;
    /**
     * The current score position while it slides from the HUD (hudX, hudY2) to the banner
     * (bannerX, bannerY). transitionStep counts the frames of that slide from 0 to slideFrames.
     */
    public int transX;
    public int transY;
    public int transitionStep;
    /**
     * Frame heights of the three laneSprites, which are 35, 53 and 70 after loading. render raises
     * each sprite by half of its extra height over spriteSize, so the taller frame is centred on
     * the car's cell.
     */
    public int lane0Height = 0;
    public int lane1Height = 0;
    public int lane2Height = 0;
    /**
     * lastLeftRemaining and lastRightRemaining hold level.leftRemaining and level.rightRemaining from the previous
     * frame; render compares them each frame to detect a change.
     */
    public int lastLeftRemaining;
    public int lastRightRemaining;
    /**
     * A ramp from 0 to 24 that restarts on each change of the remaining counts. It keeps track 28
     * selected while it climbs.
     */
    public int changeRamp = 0;

    /**
     * Recomputed every frame. It is true when any car is drawn in its kind 3 form, and it
     * makes track 23 a candidate.
     */
    public boolean flashing = false;
    /**
     * The music track chosen for this frame. 32 means none and is also the comparison base, so a
     * candidate must score at least MenuScreen.mazeSequence[32] to be chosen.
     */
    public int selectedIndex = 32;
    /**
     * Set when a state-2 bonus of exactly 3200 is seen; updateAchievements turns it into entry 8.
     */
    public boolean maxBonusReached = false;
    /**
     * Set while the exit sprite shows during the final 500 ms window; updateAchievements turns it
     * into entry 9.
     */
    public boolean hitFlag = false;

    // Pixel manipulation buffers used for fade effects on images
    public int[] pixelBuffer;
    /**
     * pixelBuffer (28800 ints) receives each faded frame before drawRGB, so every faded width
     * times height must fit in it. sourceRgb holds the ARGB pixels of the image being faded: the
     * title during the intro, then a countdown digit or the time-up banner.
     */
    public int[] sourceRgb;
    /**
     * ARGB pixels of the second language image, which zooms in at the end of the intro. render
     * drops it once play starts.
     */
    public int[] overlayRgb;

    // Image dimensions (in pixels)
    public short titleWidth = 122;
    /**
     * These are defaults only. loadResources and restartLevel overwrite the sprite and overlay
     * sizes from the language images, and render overwrites fadeWidth and fadeHeight with the size of
     * the digit or banner it is fading.
     */
    public short titleHeight = 29;
    public short fadeWidth = 126;
    public short fadeHeight = 28;
    public short overlayWidth = 108;
    public short overlayHeight = 40;

    // Countdown numbers and fade-in animation state
    public int slideOffset = 0;
    /**
     * Extra pixels added to the faded image's size. The intro grows them frame by frame; the digit
     * fade and the time-up fade shrink them toward zero.
     */
    public int zoomHeight = 0;
    public int zoomWidth = 0;
    /**
     * Intro frame counter. It counts down from 75 to 1 and holds at 1. Above 15 the title slides
     * in, from 15 to 2 it stretches, and at 1 the start overlay zooms in while countdownFrame runs
     * from 1 to 15.
     */
    public int countdown = 75;
    public int countdownFrame = 0;
    /**
     * A step counter shared by the time-up fade (capped at 15) and the per-digit fade (capped at
     * 4). The caps keep the divisors 16 - fadeFrame and 5 - fadeFrame at 1 or more.
     */
    public int fadeFrame = 0;
    /**
     * False during the intro. While it is false, render pins the level clock and keeps elapsed at
     * zero.
     */
    public boolean playing = false;

    // ================================================================
    //  Track / map rendering
    // ================================================================

    // Map grid
    public byte tileSize = 13;
    /**
     * tileSize, spriteSize and cellSize start at low-resolution values. loadResources overwrites
     * them, with the other layout fields, before anything is drawn.
     */
    public byte spriteSize = 16;
    /**
     * The milliseconds of level time simulated per rendered frame, however long the frame really
     * took.
     */
    public byte tickDelay = 57;

    // Track layout constants
    public int stackRowY = 330;
    /**
     * 24-frame timers for the tick sprite. leftTickTimer runs at the left goal cell (column 34) and
     * rightTickTimer at the right goal cell (column 22), each started by a goal on that side.
     */
    public short leftTickTimer = 0;
    public short rightTickTimer = 0;

    // Off-screen buffer for software rendering
    public Image backgroundImage;
    /**
     * A 640 by 360 off-screen image. On a capture frame render draws into it instead of the
     * screen, so the darkened result stays in the image.
     */
    public Graphics canvasGraphics;
    /**
     * A request flag: one render call draws into backgroundImage, shades it and saves, then clears the
     * flag. screenshotTaken then marks the following frame.
     */
    public boolean captureScreen = false;
    public boolean screenshotTaken = false;

    // UI scroll animation (sliding panels)
    public short scrollX = 360;
    /**
     * Backdrop scroll at the start of a lap. scrollMax is the scroll value before the level
     * starts, scrollDelta counts down from scrollSpeed over the first 3000 ms of a lap, and
     * scrollStep is its multiplier.
     */
    public short scrollSpeed = 30;
    public short scrollMax = 200;
    /**
     * Shift binds tighter than <, so this compares scrollMax with scrollX / 2. Here 200 < 180 is
     * false, giving -(160 / 30) = -5.
     */
    public int scrollStep = scrollMax < scrollX >> 1 ? (short) (scrollMax / scrollSpeed) : -(short) ((scrollX - scrollMax) / scrollSpeed);
    public short scrollDelta = scrollSpeed;

    // Player position on screen
    public byte cellSize = 6;
    /**
     * After loading, 209 and 411 are the resting x positions of the two goal-history rows drawn at
     * stackRowY. leftStackX and rightStackX ease back to these values after a goal shifts a
     * row.
     */
    public int leftStackRestX = 54;
    public int rightStackRestX = 170;
    /**
     * Map-to-screen layout after loading. offsetY (-40) is added to every drawn y and offsetX
     * (-10) to car x, and zoom scales map coordinates.
     */
    public byte offsetY = 0;
    public int offsetX = 0;
    /**
     * The scale is zoom/1024, computed as (v << 10) * zoom >> 20. After loading zoom is 1408: a
     * map x of 100 gives (102400 * 1408) >> 20 = 137, then offsetX brings it to 127. At 0, before
     * loading, every car collapses onto offsetX.
     */
    public int zoom = 0;

    // Screen-space offsets applied to drawn elements
    public byte mapOffsetX = 15;
    /**
     * Pixel offsets for the map grid. The map pair is used for kind 1 flags, the line pair for
     * kind 2 overlays, the label pair for kind 3 counters and the goal effects, and the mark pair
     * for zone nodes.
     */
    public byte mapOffsetY = 46;
    public byte lineOffsetX = 12;
    public byte lineOffsetY = 43;
    public byte labelOffsetX = 9;
    public byte labelOffsetY = 40;
    /**
     * Derived from the defaults above when the object is built; loadResources sets it to 7
     * directly.
     */
    public byte markOffsetX = (byte) (mapOffsetX - 2);
    public byte markOffsetY = mapOffsetY;

    // HUD panel position
    public short hudX = 100;
    /**
     * hudX and hudY2 place the running score; bannerX and bannerY are where the score ends after
     * the game-over slide.
     */
    public short hudY2 = 10;
    public short bannerX = 352;
    public short bannerY = 180;

    public short slideFrames = 120;
    /**
     * How render uses these: bestScoreX and bestScoreY are passed to drawScore as the position of the best
     * score, slideFrames is the frame count of the end score slide, and timerX with timerY go to
     * effects.paintTimer.
     */
    public short bestScoreX = 220;
    public short bestScoreY = 10;
    public short timerX = 86;
    public short timerY = 25;

    // Screen clipping bounds
    public int clipLeft = -spriteSize;
    /**
     * Horizontal cull window. After loading it spans -20 to 660, so sprites that are partly off
     * either edge are still drawn.
     */
    public int clipRight = spriteSize + 640;

    // Sprites: map elements and HUD icons
    public Sprite markerSprite;
    public Sprite arrowSprite;
    public Sprite carSprite;
    public Sprite menuSprite;
    /**
     * Drawn in place of a car while that car is inactive; each sprite covers one pair of laneState
     * values.
     */
    public Sprite[] laneSprites = new Sprite[3];
    /**
     * Three exit frames, cycled through turnSequence near the end of level.clock.timeLeft.
     */
    public Sprite[] turnSprites = new Sprite[3];

    /**
     * Index into turnSequence. It steps through 0 to 3 on each frame the exit sprite is shown.
     */
    public byte exitIndex = 0;
    public byte[] turnSequence = {0, 1, 2, 1};
    /**
     * One entry per car. It is -1 while the car is active. After the car is deactivated it rises
     * by one each frame of the fall, laneState / 2 picks laneSprites 0, 1 or 2, and from 6 on
     * nothing is drawn.
     */
    public byte[] laneState = {0, 0, 0, 0};

    // ================================================================
    //  Level & backdrop
    // ================================================================

    public BackdropRenderer backdrop;
    public GameLevel level;
    /**
     * flagImage is drawn for kind 1 map tiles and overlayImage for kind 2.
     */
    public Image flagImage;
    public Image overlayImage;

    /**
     * Eight trail points per car, oldest at index 0. Each point is a screen x and y before offsetY
     * is added; -50 parks a point off the left edge.
     */
    public int[][][] trailPos = new int[4][8][2];
    /**
     * True on every third frame (trailCounter 0, 1, 2). On those frames the trail shifts one place
     * and the newest point is written.
     */
    public boolean shiftTrail = true;
    public int trailCounter = 0;

    /**
     * Goal history per side. Entry 0 is the current count, entries 1 to 3 are earlier values, and
     * -1 means empty; only the first four of the eight entries are shifted or drawn.
     */
    public byte[] leftStack = {-1, -1, -1, -1, -1, -1, -1, -1};
    public byte[] rightStack = {-1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * leftStackX is where the rightStack row starts, running leftwards; rightStackX is where the
     * leftStack row starts, running rightwards. A goal moves the scoring side's row start by
     * spriteSize, and render eases it back one pixel per frame.
     */
    public int leftStackX = leftStackRestX;
    public int rightStackX = rightStackRestX;
    /**
     * Goals per side, capped at 21. The count is also the arrow frame for that side's counters.
     */
    public int leftCount = 0;
    public int rightCount = 0;
    /**
     * Latches once a goal arrives while that side's count is already 21.
     */
    public boolean stackFull = false;
    /**
     * Set when level.leftRemaining and leftPending both reach 0, and cleared by the next left
     * goal. While it is set, render draws the goal pulse and the edge pointer for that side.
     */
    public boolean leftCarDone = false;
    public boolean rightCarDone = false;
    /**
     * Counters that cycle 0 to 6 and time the edge-pointer blink; blinkLimit 3 splits each
     * seven-frame cycle.
     */
    public byte leftBlink = 0;
    public byte rightBlink = 0;
    public byte blinkLimit = 3;

    /**
     * Index 1 is drawn at the right edge (x 609) and index 0 at the left edge (x 0).
     */
    public Sprite[] edgeSprites = new Sprite[2];

    /**
     * After loading the track is 319 by 330. trackDoubled (638) is the distance to the second copy
     * of every map element and the width passed to backdrop.paintMarkers.
     */
    public int trackWidth;
    public int trackDoubled;
    public int trackHeight;

    // Track data (left and right alternate)
    public byte[] leftTrack;
    /**
     * leftTrack and rightTrack hold the current track data for each side. trackBuffer holds the
     * incoming track, read when a goal starts a swap and copied over that side's array when the
     * swap commits.
     */
    public byte[] rightTrack;
    public byte[] trackBuffer;

    public boolean backdropEffect = true;
    /**
     * It is 3 until the level starts. It becomes 1 on the first started frame and 2 once more than
     * 1000 ms of level time have passed, and it returns to 3 whenever level.started is false.
     */
    public byte startPhase = 3;
    public long phaseStartTime = 0L;
    /**
     * trackChanged, lastGoalSide and rightSide describe the swap in progress: the goal side that
     * started it and whether it targets the right track.
     */
    public boolean trackChanged = false;
    public int lastGoalSide = 0;
    public boolean rightSide = false;
    /**
     * Synthetic level time in milliseconds. It is set from the wall clock at load or restart, and
     * after that only the substep loop in render advances it.
     */
    public long levelTime;

    /**
     * When true, render skips the level update but still draws the frame.
     */
    public boolean paused = false;
    /**
     * When true, render skips the map tiles, the tick sprites, the goal rows, the best score and
     * the lives.
     */
    public boolean mapHidden = false;
    /**
     * Marks a swap that has started but still needs its buffer copied. The copy happens once the
     * backdrop animation finishes and goalSide is back to 0.
     */
    public boolean waitingForTrack = false;

    /**
     * These sprites are built in loadResources. tickSprite is also passed to every drawScore call
     * and to the goal tick animation.
     */
    public Sprite timerSprite;
    public Sprite tickSprite;
    public Sprite nodeSprite;
    public Sprite trailSprite;
    /**
     * Eight bonus labels indexed by bonus / 400 - 1, which covers bonuses 400 to 3200.
     */
    public Sprite[] comboSprites = new Sprite[8];
    public Sprite coinSprite;

    /**
     * Per-side frame count since that side finished, from 0 to 32. It drives the pulse size, and
     * only above 16 are that side's kind 3 counters drawn.
     */
    public byte leftFlash;
    public byte rightFlash;
    /**
     * Scratch values for the pulse of the side being drawn, recomputed for each side every frame.
     */
    public byte flashFrames;
    public byte flashHalf;

    // Status card animation (pulse effect)
    public int cardPhase = 0;

    // Per-car activation state
    public boolean[] laneActive = {true, true, true, true};

    // Turning & animation
    public byte fallEffectTimer = 0;
    /**
     * True while the spark effect after a fall plays. During it input is held at 127 and the
     * player sprite is not drawn.
     */
    public boolean fallEffectActive = false;
    /**
     * Walking step from 0 to 3, used as the column into turnFrames.
     */
    public byte turnStep = 0;

    // Turn direction animation frames: each direction cycles through 4 sprite frames
    public byte[][] turnFrames = {{40, 41, 42, 41}, {40, 45, 46, 45}, {40, 43, 44, 43}, {40, 47, 48, 47}};

    /**
     * Entry sparks, each an x, a y and a third value where 127 marks an empty slot. They are added
     * at growing intervals after the fall effect and shifted toward index 0.
     */
    public int[][] sparks = new int[8][3];

    // Spark entry animation
    public byte entryTicks = 0;
    /**
     * entryTicks counts frames. A spark is added when it equals entryGap, which then doubles, so
     * at most six sparks arrive, on ticks 1, 2, 4, 8, 16 and 32. entryTimer paces the shift to
     * once every seven frames.
     */
    public short entryGap = 1;
    public short entryTimer = 1;
    public byte entryCount = 0;
    /**
     * True from the end of the bonus effect until a shift finds slot 0 empty.
     */
    public boolean spawning;

    /**
     * Alternates between 0 and 1 every frame, choosing between the two frames in each frameTable
     * row.
     */
    public byte animFrame = 0;
    /**
     * render picks rows by index: 0 to 3 by facing, 4 to 7 as facing + 4 for the kind 3 form,
     * and 8 or 9 for the kind 2 form. Cars 1, 2 and 3 add 24, 8 and 16 to the frames taken from
     * rows 0 to 3.
     */
    public byte[][] frameTable = {{0, 1}, {4, 5}, {2, 3}, {6, 7}, {36, 36}, {38, 38}, {37, 37}, {39, 39}, {32, 33},
            {34, 35}};

    // ================================================================
    //  Visual effects
    // ================================================================

    public MenuScreen effects;

    /**
     * Burst state for a state-2 bonus. sparkPhase and labelFrame rise 0, 3, 6 and hold; sparkLoops
     * counts frames at phase 6; sparkLimit and sparkSize are rolled at random per burst. labelX
     * and labelY keep the label position so it can fade out after the state ends.
     */
    public int sparkPhase = 0;
    public int sparkLimit = 80;
    public int sparkSize = 16;
    public int sparkLoops = 0;
    public boolean sparkActive = false;
    public int labelFrame = 0;
    public int labelX = 0;
    public int labelY = 0;
    public int sparkIndex = 0;

    /**
     * Handed to effects.initParticles and effects.paintParticles; nothing here changes its values.
     */
    public byte[][] sparkSpec = {{0, 0, 10, 3, 4, 8}, {0, 0, 7, 5, 4, 8}, {0, 0, 4, -7, 4, 8}, {0, 0, -10, 3, 4, 8},
            {0, 0, -5, -8, 4, 8}, {0, 0, -8, 4, 4, 8}};

    /**
     * The best score for the save slot, copied from MenuScreen.scores at load and drawn
     * through drawScore.
     */
    public int bestScore;

    // Recent touch positions used for swipe detection
    public int[] recentX = {-1, -1, -1, -1, -1};
    /**
     * Five-sample touch history with the newest sample at index 4; -1 marks an empty slot.
     */
    public int[] recentY = {-1, -1, -1, -1, -1};

    /**
     * Makes index the chosen track when its MenuScreen.mazeSequence value is at least that of the
     * current choice. Ties go to the later call. Example: if mazeSequence[21] were 5 and mazeSequence[28] 3,
     * the frame ends on 21 whichever of the two is offered first.
     */
    public final void selectIfBetter(int index) {
        if (MenuScreen.mazeSequence[index] >= MenuScreen.mazeSequence[this.selectedIndex]) {
            this.selectedIndex = index;
        }
    }

    /**
     * Resets the choice to 32 only when index is the current choice. Withdrawing a candidate
     * therefore never cancels a different candidate that won earlier in the frame.
     */
    public final void clearSelection(int index) {
        if (this.selectedIndex == index) {
            this.selectedIndex = 32;
        }
    }

    // ================================================================
    //  Level update
    // ================================================================

    // Award achievements based on gameplay milestones
    public final void updateAchievements() {
        // achieved is rebuilt from scratch on each call, while stats entries are only ever set to
        // 1. So stats accumulates across runs and achieved reflects this run alone.
        for (int i = 0; i < 12; i++) {
            MenuScreen.achieved[i] = 0;
        }
        // Both score tiers can be earned in one call: a score of 450000 sets entries 0 and 1.
        if (this.level.score > 200000L) {
            MenuScreen.headerBytes[0] = 1;
            MenuScreen.achieved[0] = 1;
        }
        if (this.level.score > 400000L) {
            MenuScreen.headerBytes[1] = 1;
            MenuScreen.achieved[1] = 1;
        }
        // Integer division truncates toward zero, so this is true once less than a full second
        // remains; 999 ms left gives 0.
        if ((this.level.duration - this.elapsed) / 1000L <= 0L) {
            // The entry depends on the save slot: slot 0 uses entry 2 and slot 3 uses entry 5. A
            // slot of 6 or more would land on entries 8 to 11, which the checks below use.
            MenuScreen.headerBytes[2 + MenuScreen.saveSlot] = 1;
            MenuScreen.achieved[2 + MenuScreen.saveSlot] = 1;
        }
        if (this.maxBonusReached) {
            MenuScreen.headerBytes[8] = 1;
            MenuScreen.achieved[8] = 1;
        }
        if (this.hitFlag) {
            MenuScreen.headerBytes[9] = 1;
            MenuScreen.achieved[9] = 1;
        }
        // A goal count above 9 on either side earns entry 10.
        if (this.leftCount > 9 || this.rightCount > 9) {
            MenuScreen.headerBytes[10] = 1;
            MenuScreen.achieved[10] = 1;
        }
        if (this.stackFull) {
            MenuScreen.headerBytes[11] = 1;
            MenuScreen.achieved[11] = 1;
        }
    }

    /**
     * Builds everything render needs and must run before it: the off-screen canvas, the
     * high-resolution layout, all sprites, the backdrop and the GameLevel with its track data.
     * Every asset follows the same order: request it with loadGroup or setFlag, call
     * commitLoad, call getImage, wrap the image in a Sprite or copy its pixels, then call
     * unloadGroup or releaseSprite. loadProgress is increased between stages. Any exception is
     * printed, and the method returns with whatever had been built by then.
     */
    public final void loadResources() {
        try {
            // Create off-screen canvas for software rendering
            this.backgroundImage = Image.createImage(640, 360);
            this.canvasGraphics = this.backgroundImage.getGraphics();
            this.canvasGraphics.setColor(0);
            this.canvasGraphics.fillRect(0, 0, 640, 360);
            // Start with no music choice.
            this.selectedIndex = 32;

            // High-resolution layout
            this.spriteSize = 20;
            this.tileSize = 20;
            this.cellSize = 11;
            this.leftStackRestX = 209;
            this.rightStackRestX = 411;
            this.offsetY = -40;
            this.offsetX = -10;
            this.zoom = 1408;
            this.mapOffsetX = 10;
            this.mapOffsetY = 65;
            this.lineOffsetX = 7;
            this.lineOffsetY = 63;
            this.labelOffsetX = 4;
            this.labelOffsetY = 58;
            this.markOffsetX = 7;
            this.markOffsetY = 62;
            this.hudX = 119;
            this.hudY2 = 10;
            this.bannerX = 343;
            this.bannerY = 180;
            this.slideFrames = 120;
            this.bestScoreX = 602;
            this.bestScoreY = 10;
            this.timerX = 277;
            this.timerY = 25;
            MenuScreen.loadProgress++;
            // Images 93 to 102 stay loaded here: render reads image 93 + remaining - 1 for each
            // countdown digit from 10 down to 1.
            MenuScreen.loadGroup(new int[]{93, 94, 95, 96, 97, 98, 99, 100, 101, 102}, 2);
            // Three language images: the intro title, the start overlay and the time-up banner.
            // Only the first two are released below, so the banner stays available for the end of
            // the run.
            MenuScreen.loadGroup(new int[]{MenuScreen.langImageIds[MenuScreen.languageIndex], MenuScreen.langImageIds[MenuScreen.languageIndex] + 1, MenuScreen.langImageIds[MenuScreen.languageIndex] + 2}, 2);
            MenuScreen.commitLoad();
            MenuScreen.loadProgress++;
            // The sizes are read first because sourceRgb and overlayRgb are allocated as width
            // times height.
            this.titleWidth = (short) MenuScreen.getImage(MenuScreen.langImageIds[MenuScreen.languageIndex]).getWidth();
            this.titleHeight = (short) MenuScreen.getImage(MenuScreen.langImageIds[MenuScreen.languageIndex]).getHeight();
            this.overlayWidth = (short) MenuScreen.getImage(MenuScreen.langImageIds[MenuScreen.languageIndex] + 1).getWidth();
            this.overlayHeight = (short) MenuScreen.getImage(MenuScreen.langImageIds[MenuScreen.languageIndex] + 1).getHeight();
            // 28800 ints must hold the largest faded image. The biggest traced in render, the
            // start overlay at 221 by 75, needs 16575.
            this.pixelBuffer = new int[28800];
            this.sourceRgb = new int[this.titleWidth * this.titleHeight];
            this.overlayRgb = new int[this.overlayWidth * this.overlayHeight];
            // getRGB with a scanlength equal to the width packs the rows back to back, one image
            // row per width entries.
            MenuScreen.getImage(MenuScreen.langImageIds[MenuScreen.languageIndex]).getRGB(this.sourceRgb, 0, this.titleWidth, 0, 0, this.titleWidth, this.titleHeight);
            MenuScreen.getImage(MenuScreen.langImageIds[MenuScreen.languageIndex] + 1).getRGB(this.overlayRgb, 0, this.overlayWidth, 0, 0, this.overlayWidth, this.overlayHeight);
            // The pixel copies keep what the intro needs, so the title and overlay images are
            // released now.
            MenuScreen.unloadGroup(new int[]{MenuScreen.langImageIds[MenuScreen.languageIndex], MenuScreen.langImageIds[MenuScreen.languageIndex] + 1}, 2);
            MenuScreen.loadProgress++;
            MenuScreen.loadGroup(new int[]{54, 55, 56}, 2);
            MenuScreen.commitLoad();
            this.turnSprites[0] = new Sprite(MenuScreen.getImage(54));
            this.turnSprites[1] = new Sprite(MenuScreen.getImage(55));
            this.turnSprites[2] = new Sprite(MenuScreen.getImage(56));
            MenuScreen.unloadGroup(new int[]{54, 55, 56}, 2);
            MenuScreen.loadProgress++;
            // Recomputed now that spriteSize is 20, so the cull window becomes -20 to 660.
            this.clipLeft = -this.spriteSize;
            this.clipRight = this.spriteSize + 640;
            // Every car starts active, so no laneSprites entry is drawn until a fall begins.
            this.laneState[0] = -1;
            this.laneState[1] = -1;
            this.laneState[2] = -1;
            this.laneState[3] = -1;
            MenuScreen.loadGroup(new int[]{3, 4, 5}, 2);
            MenuScreen.commitLoad();
            this.lane0Height = 35;
            this.lane1Height = 53;
            this.lane2Height = 70;
            // Each frame is spriteSize wide and lane0Height, lane1Height or lane2Height tall; render uses the
            // same heights to compute the lift.
            this.laneSprites[0] = new Sprite(MenuScreen.getImage(3), this.spriteSize, this.lane0Height);
            this.laneSprites[1] = new Sprite(MenuScreen.getImage(4), this.spriteSize, this.lane1Height);
            this.laneSprites[2] = new Sprite(MenuScreen.getImage(5), this.spriteSize, this.lane2Height);
            MenuScreen.unloadGroup(new int[]{3, 4, 5}, 2);
            MenuScreen.loadProgress++;
            MenuScreen.loadGroup(new int[]{52, 53}, 2);
            MenuScreen.commitLoad();
            this.edgeSprites[0] = new Sprite(MenuScreen.getImage(52));
            this.edgeSprites[1] = new Sprite(MenuScreen.getImage(53));
            MenuScreen.unloadGroup(new int[]{52, 53}, 2);
            MenuScreen.setFlag(45, 1);
            MenuScreen.commitLoad();
            this.effects = new MenuScreen();
            // The effects object is enabled only if sprite 45 actually loaded; the sprite is
            // released right after the check.
            this.effects.enabled = (this.effects.sineTable = MenuScreen.loadBytes(45)) != null;
            this.effects.initParticles(this.sparkSpec);
            MenuScreen.releaseSprite(45, 1);
            MenuScreen.commitLoad();
            MenuScreen.loadProgress++;
            this.backdrop = new BackdropRenderer();
            // levelIds[0] selects the level. restartLevel repeats the steps from setStart down to
            // the two track reads in the same order.
            this.level = new GameLevel(this.levelIds[0]);
            this.level.setStart(this.startingLives);
            this.level.difficulty = 11;
            MenuScreen.loadProgress++;
            int[] comboIds;
            // comboIds is kept so that the same array can be passed to unloadGroup once the eight
            // sprites exist.
            MenuScreen.loadGroup(comboIds = new int[]{34, 35, 36, 37, 38, 39, 40, 41}, 2);
            MenuScreen.commitLoad();
            for (int i = 0; i < 8; i++) {
                this.comboSprites[i] = new Sprite(MenuScreen.getImage(comboIds[i]));
            }
            MenuScreen.unloadGroup(comboIds, 2);
            MenuScreen.setFlag(31, 2);
            MenuScreen.commitLoad();
            MenuScreen.loadProgress++;
            this.coinSprite = new Sprite(MenuScreen.getImage(31), 19, 20);
            MenuScreen.releaseSprite(31, 2);
            MenuScreen.setFlag(1, 2);
            MenuScreen.commitLoad();
            this.trailSprite = new Sprite(MenuScreen.getImage(1), this.spriteSize, this.spriteSize);
            MenuScreen.releaseSprite(1, 2);
            MenuScreen.commitLoad();
            MenuScreen.loadProgress++;
            MenuScreen.setFlag(44, 2);
            MenuScreen.commitLoad();
            // The node image goes through backdrop.createFadeFrames before being cut into 11 by 9 frames, so
            // the backdrop must already exist; it is created above.
            this.nodeSprite = new Sprite(this.backdrop.createFadeFrames(MenuScreen.getImage(44)), 11, 9);
            MenuScreen.releaseSprite(44, 2);
            MenuScreen.commitLoad();
            // The synthetic level clock starts here; render then advances it by tickDelay per
            // frame.
            this.levelTime = System.currentTimeMillis();
            MenuScreen.loadProgress++;
            this.level.setSize(240, 320);
            this.level.trackData.readLevel(MenuScreen.saveSlot, this.level);
            this.level.trackCount = this.level.trackData.count;
            this.level.trackIndex = 0;
            this.level.trackData.load(this.level.mapId, 29, 15, this.level.mapData);
            this.level.trackData.load(this.level.itemMapId, 29, 15, this.level.itemData);
            // Seeds the change detection in render with the current remaining counts.
            this.lastLeftRemaining = this.level.leftRemaining;
            this.lastRightRemaining = this.level.rightRemaining;
            this.level.setFlags(true, true);
            this.level.load(MenuScreen.saveSlot);
            MenuScreen.loadProgress++;
            MenuScreen.setFlag(42, 2);
            MenuScreen.commitLoad();
            this.tickSprite = new Sprite(MenuScreen.getImage(42), 8, 13);
            MenuScreen.setFlag(43, 2);
            MenuScreen.releaseSprite(42, 2);
            MenuScreen.commitLoad();
            this.timerSprite = new Sprite(MenuScreen.getImage(43), 21, 34);
            MenuScreen.loadProgress++;
            MenuScreen.releaseSprite(43, 2);
            MenuScreen.setFlag(2, 2);
            MenuScreen.commitLoad();
            this.arrowSprite = new Sprite(MenuScreen.getImage(2), this.spriteSize, this.spriteSize);
            MenuScreen.releaseSprite(2, 2);
            MenuScreen.commitLoad();
            MenuScreen.setFlag(11, 2);
            MenuScreen.commitLoad();
            this.menuSprite = new Sprite(MenuScreen.getImage(11), 72, 72);
            MenuScreen.releaseSprite(11, 2);
            MenuScreen.commitLoad();
            MenuScreen.loadProgress++;
            MenuScreen.setFlag(32, 2);
            MenuScreen.setFlag(33, 2);
            MenuScreen.commitLoad();
            this.flagImage = MenuScreen.getImage(32);
            this.overlayImage = MenuScreen.getImage(33);
            MenuScreen.releaseSprite(32, 2);
            MenuScreen.releaseSprite(33, 2);
            MenuScreen.commitLoad();
            MenuScreen.setFlag(30, 2);
            MenuScreen.commitLoad();
            this.carSprite = new Sprite(MenuScreen.getImage(30), this.spriteSize, this.spriteSize);
            MenuScreen.releaseSprite(30, 2);
            MenuScreen.commitLoad();
            MenuScreen.loadProgress++;
            // The backdrop starts at scrollMax, the scroll value render keeps while the level has
            // not started.
            this.backdrop.rainbowMode = this.rainbowMode;
            this.backdrop.setReferencePos(0, 0);
            this.backdrop.startScroll(false, 5, 0);
            this.backdrop.setHue(this.scrollMax);
            MenuScreen.loadProgress++;
            // Same formula as the field initialiser: with scrollX 360, scrollMax 200 and
            // scrollSpeed 30 it gives -5.
            this.scrollStep = this.scrollMax < this.scrollX >> 1 ? (short) (this.scrollMax / this.scrollSpeed) : -(short) ((this.scrollX - this.scrollMax) / this.scrollSpeed);
            this.scrollDelta = this.scrollSpeed;
            this.trackWidth = 319;
            this.trackHeight = 330;
            // 638 is the spacing of the wrapped copy; render passes (640 - 638) >> 1 = 1 as the
            // margin to backdrop.paintMarkers.
            this.trackDoubled = this.trackWidth * 2;
            // The track reads below replace leftTrack and rightTrack; trackBuffer keeps this
            // 435-byte array until the first goal swap.
            this.leftTrack = new byte[435];
            this.rightTrack = new byte[435];
            this.trackBuffer = new byte[435];
            MenuScreen.loadProgress++;
            // Track ids are 286 plus the left offset and 299 plus the right offset; render reads
            // the same ids when a goal swaps a side.
            this.leftTrack = this.level.trackData.read(286 + this.level.leftTrackOffset);
            this.rightTrack = this.level.trackData.read(299 + this.level.rightTrackOffset);
            MenuScreen.loadProgress++;
            this.backdrop.setAnchors(257, 388);
            this.backdrop.init(640, 360, 5, 6, 0);
            MenuScreen.loadProgress++;
            MenuScreen.setFlag(0, 2);
            MenuScreen.commitLoad();
            this.markerSprite = new Sprite(MenuScreen.getImage(0), 22, 22);
            MenuScreen.releaseSprite(0, 2);
            MenuScreen.commitLoad();
            MenuScreen.loadProgress++;
            // Every trail point is parked at -50, off the left edge for the 20-pixel trail frames,
            // so no trail shows before the cars move.
            for (int car = 0; car < 4; car++) {
                for (int point = 0; point <= 7; point++) {
                    this.trailPos[car][point][0] = -50;
                    this.trailPos[car][point][1] = -50;
                }
            }
            // bestScore shows the best score saved for this slot.
            this.bestScore = MenuScreen.scores[MenuScreen.saveSlot];
            this.lastGoalSide = 0;
            MenuScreen.loadProgress++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Free all level resources
    public final void unloadLevel() throws Exception {
        // Only a run that reached an end state (time up or out of lives) records its score and
        // achievements. Leaving earlier keeps the stored best as it was.
        if (this.level != null && this.endState > 0) {
            // scores holds the best score per save slot; the long score is cast to int
            // when it is stored.
            if (MenuScreen.scores[MenuScreen.saveSlot] < this.level.score) {
                MenuScreen.scores[MenuScreen.saveSlot] = (int) this.level.score;
            }
            this.updateAchievements();
        }
        MenuScreen.loadProgress++;
        // Dropping these references lets the System.gc call below reclaim the images; the
        // MenuScreen groups are released at the end.
        this.arrowSprite = null;
        this.carSprite = null;
        if (this.backdrop != null) {
            this.backdrop.release();
        }
        if (this.level != null) {
            this.level.release();
        }
        this.backdrop = null;
        this.level = null;
        this.flagImage = null;
        this.overlayImage = null;
        this.edgeSprites[0] = null;
        this.edgeSprites[1] = null;
        MenuScreen.loadProgress++;
        this.leftTrack = null;
        this.rightTrack = null;
        this.trackBuffer = null;
        this.tickSprite = null;
        this.nodeSprite = null;
        this.trailSprite = null;
        this.comboSprites[0] = null;
        this.comboSprites[1] = null;
        this.comboSprites[2] = null;
        this.comboSprites[3] = null;
        this.comboSprites[4] = null;
        this.comboSprites[5] = null;
        this.comboSprites[6] = null;
        this.comboSprites[7] = null;
        MenuScreen.loadProgress++;
        this.coinSprite = null;
        this.timerSprite = null;
        this.laneSprites[0] = null;
        this.laneSprites[1] = null;
        this.laneSprites[2] = null;
        this.turnSprites[0] = null;
        this.turnSprites[1] = null;
        this.turnSprites[2] = null;
        MenuScreen.loadProgress++;
        this.playing = true;
        this.pixelBuffer = null;
        this.overlayRgb = null;
        this.overlayRgb = null;
        this.backgroundImage = null;
        this.canvasGraphics = null;
        this.markerSprite = null;
        this.effects = null;
        try {
            System.gc();
        } catch (Exception e) {
        }
        MenuScreen.loadProgress++;
        // The resets from here mirror restartLevel, so a later loadResources starts from the same
        // state; backdropEffect is reset only in this method.
        this.maxBonusReached = false;
        this.hitFlag = false;
        this.leftTickTimer = 0;
        this.rightTickTimer = 0;
        this.laneActive[0] = true;
        this.laneActive[1] = true;
        this.laneActive[2] = true;
        this.laneActive[3] = true;
        this.laneState[0] = -1;
        this.laneState[1] = -1;
        this.laneState[2] = -1;
        this.laneState[3] = -1;
        this.zoomWidth = 0;
        this.zoomHeight = 0;
        this.slideOffset = 0;
        this.countdown = 75;
        this.countdownFrame = 0;
        this.fadeFrame = 0;
        MenuScreen.loadProgress++;
        this.playing = false;
        this.bannerHoldTimer = 0;
        this.resultHoldTimer = 0;
        this.endState = 0;
        this.rainbowMode = false;
        this.transX = 0;
        this.transY = 0;
        this.transitionStep = 0;
        this.shiftTrail = true;
        this.trailCounter = 0;
        this.leftStackX = this.leftStackRestX;
        this.rightStackX = this.rightStackRestX;
        this.leftCount = 0;
        this.rightCount = 0;
        this.stackFull = false;
        this.leftCarDone = false;
        this.rightCarDone = false;
        this.leftBlink = 0;
        this.rightBlink = 0;
        this.backdropEffect = true;
        this.startPhase = 3;
        this.phaseStartTime = 0L;
        this.trackChanged = false;
        this.rightSide = false;
        this.paused = false;
        this.mapHidden = false;
        this.waitingForTrack = false;
        this.cardPhase = 0;
        this.fallEffectTimer = 0;
        this.fallEffectActive = false;
        this.turnStep = 0;
        this.animFrame = 0;
        this.sparkPhase = 0;
        this.sparkLimit = 80;
        this.sparkSize = 16;
        this.sparkLoops = 0;
        this.sparkActive = false;
        this.labelFrame = 0;
        this.labelX = 0;
        this.labelY = 0;
        this.sparkIndex = 0;
        MenuScreen.loadProgress++;
        this.leftStack = null;
        // The tables are rebuilt from literals, which restores any entries changed during the run.
        this.leftStack = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};
        this.rightStack = null;
        this.rightStack = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};
        this.laneActive = new boolean[]{true, true, true, true};
        this.turnFrames = new byte[][]{{40, 41, 42, 41}, {40, 45, 46, 45}, {40, 43, 44, 43}, {40, 47, 48, 47}};
        this.frameTable = new byte[][]{{0, 1}, {4, 5}, {2, 3}, {6, 7}, {36, 36}, {38, 38}, {37, 37}, {39, 39}, {32, 33},
                {34, 35}};
        this.sparkSpec = new byte[][]{{0, 0, 10, 3, 4, 8}, {0, 0, 7, 5, 4, 8}, {0, 0, 4, -7, 4, 8}, {0, 0, -10, 3, 4, 8},
                {0, 0, -5, -8, 4, 8}, {0, 0, -8, 4, 4, 8}};
        for (int i = 0; i < 7; i++) {
            this.sparks[i][2] = 127;
        }
        MenuScreen.loadProgress++;
        // Releases the asset groups and sprites by the same ids and group numbers used when
        // loading them.
        MenuScreen.unloadGroup(new int[]{93, 94, 95, 96, 97, 98, 99, 100, 101, 102}, 2);
        MenuScreen.unloadGroup(new int[]{MenuScreen.langImageIds[MenuScreen.languageIndex], MenuScreen.langImageIds[MenuScreen.languageIndex] + 1, MenuScreen.langImageIds[MenuScreen.languageIndex] + 2}, 2);
        MenuScreen.unloadGroup(new int[]{247, 248, 249}, 1);
        MenuScreen.unloadGroup(new int[]{54, 55, 56}, 2);
        MenuScreen.unloadGroup(new int[]{52, 53}, 2);
        MenuScreen.releaseSprite(45, 1);
        MenuScreen.unloadGroup(new int[]{34, 35, 36, 37, 38, 39, 40, 41}, 2);
        MenuScreen.releaseSprite(31, 2);
        MenuScreen.releaseSprite(1, 2);
        MenuScreen.releaseSprite(44, 2);
        MenuScreen.releaseSprite(43, 2);
        MenuScreen.releaseSprite(42, 2);
        MenuScreen.releaseSprite(2, 2);
        MenuScreen.releaseSprite(11, 2);
        MenuScreen.releaseSprite(32, 2);
        MenuScreen.releaseSprite(33, 2);
        MenuScreen.releaseSprite(30, 2);
        MenuScreen.releaseSprite(29, 2);
        MenuScreen.releaseSprite(0, 2);
    }

    /**
     * Resets a run in place without rebuilding sprites. It clears the counters and trails, repeats
     * the level setup from loadResources, reloads the title and overlay that the intro released,
     * and restarts the synthetic clock. loadResources must have run first, because level, backdrop
     * and the sprites are reused.
     */
    public final void restartLevel() {
        this.lastGoalSide = 0;
        // Setting both the applied and the current gesture to 127 means no input reaches the level
        // until a new gesture arrives.
        this.lastGesture = 127;
        this.swipe.gesture = 127;
        this.digitMark = 0;
        this.secondsLeft = 0;
        this.maxBonusReached = false;
        this.hitFlag = false;
        this.leftTickTimer = 0;
        this.rightTickTimer = 0;
        this.laneActive[0] = true;
        this.laneActive[1] = true;
        this.laneActive[2] = true;
        this.laneActive[3] = true;
        this.laneState[0] = -1;
        this.laneState[1] = -1;
        this.laneState[2] = -1;
        this.laneState[3] = -1;
        this.zoomWidth = 0;
        this.zoomHeight = 0;
        this.slideOffset = 0;
        this.countdown = 75;
        this.countdownFrame = 0;
        this.fadeFrame = 0;
        this.playing = false;
        this.bannerHoldTimer = 0;
        this.resultHoldTimer = 0;
        this.endState = 0;
        this.rainbowMode = false;
        this.transX = 0;
        this.transY = 0;
        this.transitionStep = 0;
        this.shiftTrail = true;
        this.trailCounter = 0;
        this.leftStackX = this.leftStackRestX;
        this.rightStackX = this.rightStackRestX;
        this.leftCount = 0;
        this.rightCount = 0;
        this.stackFull = false;
        this.leftCarDone = false;
        this.rightCarDone = false;
        this.leftBlink = 0;
        this.rightBlink = 0;
        this.startPhase = 3;
        this.phaseStartTime = 0L;
        this.trackChanged = false;
        this.rightSide = false;
        this.paused = false;
        this.mapHidden = false;
        this.waitingForTrack = false;
        this.cardPhase = 0;
        this.fallEffectTimer = 0;
        this.fallEffectActive = false;
        this.turnStep = 0;
        this.animFrame = 0;
        this.sparkPhase = 0;
        this.sparkLimit = 80;
        this.sparkSize = 16;
        this.sparkLoops = 0;
        this.sparkActive = false;
        this.labelFrame = 0;
        this.labelX = 0;
        this.labelY = 0;
        this.sparkIndex = 0;
        this.leftStack = null;
        this.leftStack = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};
        this.rightStack = null;
        this.rightStack = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};
        this.laneActive = new boolean[]{true, true, true, true};
        this.turnFrames = new byte[][]{{40, 41, 42, 41}, {40, 45, 46, 45}, {40, 43, 44, 43}, {40, 47, 48, 47}};
        this.frameTable = new byte[][]{{0, 1}, {4, 5}, {2, 3}, {6, 7}, {36, 36}, {38, 38}, {37, 37}, {39, 39}, {32, 33},
                {34, 35}};
        this.sparkSpec = new byte[][]{{0, 0, 10, 3, 4, 8}, {0, 0, 7, 5, 4, 8}, {0, 0, 4, -7, 4, 8}, {0, 0, -10, 3, 4, 8},
                {0, 0, -5, -8, 4, 8}, {0, 0, -8, 4, 4, 8}};
        for (int i = 0; i < 7; i++) {
            this.sparks[i][2] = 127;
        }
        for (int car = 0; car < 4; car++) {
            for (int point = 0; point <= 7; point++) {
                this.trailPos[car][point][0] = -50;
                this.trailPos[car][point][1] = -50;
            }
        }
        // Turning setActive off and on, then reseeding with levelIds[0], resets the level before
        // the same setup steps that loadResources uses.
        this.level.setActive(false);
        this.level.setActive(true);
        this.level.setSeed(this.levelIds[0]);
        this.level.setStart(this.startingLives);
        this.level.setSize(240, 320);
        this.level.trackData.readLevel(MenuScreen.saveSlot, this.level);
        this.level.trackCount = this.level.trackData.count;
        this.level.trackIndex = 0;
        this.level.trackData.load(this.level.mapId, 29, 15, this.level.mapData);
        this.level.trackData.load(this.level.itemMapId, 29, 15, this.level.itemData);
        this.lastLeftRemaining = this.level.leftRemaining;
        this.lastRightRemaining = this.level.rightRemaining;
        this.level.setFlags(true, true);
        this.level.load(MenuScreen.saveSlot);
        this.leftTrack = this.level.trackData.read(286 + this.level.leftTrackOffset);
        this.rightTrack = this.level.trackData.read(299 + this.level.rightTrackOffset);

        try {
            // The intro released these images once play began, so they are requested again; a
            // failure in the load is swallowed.
            MenuScreen.loadGroup(new int[]{MenuScreen.langImageIds[MenuScreen.languageIndex], MenuScreen.langImageIds[MenuScreen.languageIndex] + 1, MenuScreen.langImageIds[MenuScreen.languageIndex] + 2}, 2);
            MenuScreen.commitLoad();
        } catch (Exception e) {
        }

        this.titleWidth = (short) MenuScreen.getImage(MenuScreen.langImageIds[MenuScreen.languageIndex]).getWidth();
        this.titleHeight = (short) MenuScreen.getImage(MenuScreen.langImageIds[MenuScreen.languageIndex]).getHeight();
        this.overlayWidth = (short) MenuScreen.getImage(MenuScreen.langImageIds[MenuScreen.languageIndex] + 1).getWidth();
        this.overlayHeight = (short) MenuScreen.getImage(MenuScreen.langImageIds[MenuScreen.languageIndex] + 1).getHeight();
        // pixelBuffer is dropped when play starts, so it is allocated again here if it is missing.
        if (this.pixelBuffer == null) {
            this.pixelBuffer = new int[28800];
        }
        if (this.sourceRgb != null) {
            this.sourceRgb = null;
        }
        if (this.overlayRgb != null) {
            this.overlayRgb = null;
        }
        // Allocated again at the current image sizes, because the digit and banner fades replaced
        // sourceRgb with arrays of other sizes.
        this.sourceRgb = new int[this.titleWidth * this.titleHeight];
        this.overlayRgb = new int[this.overlayWidth * this.overlayHeight];
        MenuScreen.getImage(MenuScreen.langImageIds[MenuScreen.languageIndex]).getRGB(this.sourceRgb, 0, this.titleWidth, 0, 0, this.titleWidth, this.titleHeight);
        MenuScreen.getImage(MenuScreen.langImageIds[MenuScreen.languageIndex] + 1).getRGB(this.overlayRgb, 0, this.overlayWidth, 0, 0, this.overlayWidth, this.overlayHeight);
        MenuScreen.unloadGroup(new int[]{MenuScreen.langImageIds[MenuScreen.languageIndex], MenuScreen.langImageIds[MenuScreen.languageIndex] + 1}, 2);

        try {
            MenuScreen.commitLoad();
        } catch (Exception e) {
        }

        // The level clock restarts from the wall clock; render resets elapsed while playing is
        // false.
        this.levelTime = System.currentTimeMillis();
        this.level.started = false;
        this.scrollDelta = this.scrollSpeed;
        // The backdrop's frame counter is cleared and its flags 0, 3 and 4 are set.
        if (this.backdrop != null) {
            this.backdrop.scrolling = false;
            this.backdrop.elapsedFrames = 0;
            this.backdrop.setFlag(0);
            this.backdrop.setFlag(3);
            this.backdrop.setFlag(4);
        }
        // Every dirty flag is cleared and a full redraw is requested, so the next frame repaints
        // both tracks.
        this.dirty[0] = false;
        this.dirty[1] = false;
        this.dirty[2] = false;
        this.dirty[3] = false;
        this.dirty[4] = false;
        this.needsRedraw = true;
    }

    /**
     * Advances and draws one frame. The order is: simulation, countdown and time-up checks, music
     * candidates, goal track swaps, backdrop and tracks, map tiles and HUD, trails and cars,
     * zones, exit and player sprites, spark effects, goal pulses, timer, intro, score or end
     * slide, end holds, music playback, menu icon, and an optional capture. Many steps read state
     * written earlier in the same call, so reordering them changes what a frame shows.
     */
    public final void render(Graphics graphics) {
        // Whenever MenuScreen.isPlaying() is true the choice restarts from 32, so this frame's
        // candidates compete from scratch.
        this.selectedIndex = MenuScreen.isPlaying() ? 32 : this.selectedIndex;
        Graphics target = graphics;
        // On a capture frame everything is drawn into backgroundImage, so it can be shaded and saved
        // at the end.
        if (this.captureScreen) {
            target = this.canvasGraphics;
        }
        if (!this.paused) {
            if (this.playing) {
                try {
                    if (this.endState == 0) {
                        // Input is applied only while level.state is 0, and only for a gesture
                        // different from the last one applied, so a repeated direction is sent
                        // once.
                        this.level.update();
                        if (this.level.state == 0 && this.swipe.gesture != this.lastGesture) {
                            this.level.applyInput(this.swipe);
                            this.lastGesture = (byte) this.swipe.gesture;
                            this.swipe.pending = 0;
                        }
                        // The substep count grows with stepRate: steps = stepRate * 57 / 8000 + 1,
                        // and never fewer than the previous frame's count. Example: stepRate 200
                        // gives 11400 / 8000 + 1 = 2 steps of 57 / 2 = 28 ms each. The clock then
                        // moves 56 ms, and the leftover millisecond is dropped.
                        int steps;
                        if ((steps = this.level.stepRate * this.tickDelay / 8000 + 1) < this.level.substeps) {
                            steps = this.level.substeps;
                        }
                        // Each substep moves the level clock's last time into prevTime, sets the
                        // new time, and runs one update with no new input.
                        for (int step = 0; step < steps; step++) {
                            this.level.clock.prevTime = this.level.clock.lastTime;
                            this.level.clock.lastTime = this.levelTime;
                            this.level.applyInput(null);
                            this.levelTime += this.tickDelay / steps;
                        }
                        // The count is stored back, so within this method it can rise but never
                        // fall.
                        this.level.substeps = steps;
                        this.level.setElapsed(this.tickDelay);
                        // elapsed is wall-clock time and drives the countdown, unlike the
                        // fixed-step level clock.
                        if (!this.screenshotTaken) {
                            this.elapsed += System.currentTimeMillis() - this.lastFrameTime;
                        }
                        this.lastFrameTime = System.currentTimeMillis();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // During the intro the level clock is pinned to levelTime and elapsed is held at
                // 0, so the intro uses no level time.
                this.level.clock.lastTime = this.levelTime;
                this.elapsed = 0L;
                this.lastFrameTime = System.currentTimeMillis();
            }
        }

        // When MenuScreen.isLocked is set and elapsed passes MenuScreen.timeLimit, scene 20 opens,
        // achievements and the best score are recorded, and onWin is called. Nothing latches this,
        // so it repeats on every frame the condition holds.
        if (MenuScreen.demoMode && this.elapsed > MenuScreen.hiscoreTimeout) {
            MenuScreen.quitToMenu = true;
            MenuScreen.showScreen(MenuScreen.menuScreens[20], 0);
            this.updateAchievements();
            if (MenuScreen.scores[MenuScreen.saveSlot] < this.level.score) {
                MenuScreen.scores[MenuScreen.saveSlot] = (int) this.level.score;
            }
            MenuScreen.stopAudio();
        }

        // Final ten seconds: show the countdown number
        int remaining;
        // Whole seconds left. Between 1 and 10, with the level phase not negative and no end
        // state, the digit image 93 + remaining - 1 is prepared. Its size and pixels are read
        // again on every such frame, and the zoom excess is reset to 160 by 10 each time before
        // the fade below shrinks it.
        if ((remaining = (int) ((this.level.duration - this.elapsed) / 1000L)) > 0 && remaining < 11 && this.level.phase > -1 && this.endState == 0) {
            // Puts digitMark between 243 and 252 so the digit fade block further down runs.
            this.digitMark = (short) (this.DIGIT_MARK_BASE + remaining);
            if (this.secondsLeft != remaining) {
                this.fadeFrame = 0;
                this.secondsLeft = (short) remaining;
            }
            this.zoomHeight = 10;
            this.zoomWidth = 160;
            this.fadeWidth = (short) MenuScreen.getImage(93 + remaining - 1).getWidth();
            this.fadeHeight = (short) MenuScreen.getImage(93 + remaining - 1).getHeight();
            if (this.pixelBuffer == null) {
                this.pixelBuffer = new int[28800];
            }
            this.sourceRgb = new int[this.fadeWidth * this.fadeHeight];
            MenuScreen.getImage(93 + remaining - 1).getRGB(this.sourceRgb, 0, this.fadeWidth, 0, 0, this.fadeWidth, this.fadeHeight);
        }

        // Time is up
        if (remaining == 0 && this.level.phase > -1 && this.endState == 0) {
            // Time is up. endState 2 blocks a second trigger, and level.state 252 starts the
            // banner fade with the third language image. Because division truncates toward zero,
            // remaining is 0 for any difference from -999 to 999 ms.
            this.endState = 2;
            this.level.state = this.STATE_TIME_UP;
            this.fadeFrame = 0;
            this.digitMark = 0;
            this.zoomHeight = 60;
            this.zoomWidth = 30;
            this.fadeWidth = (short) MenuScreen.getImage(MenuScreen.langImageIds[MenuScreen.languageIndex] + 2).getWidth();
            this.fadeHeight = (short) MenuScreen.getImage(MenuScreen.langImageIds[MenuScreen.languageIndex] + 2).getHeight();
            if (this.pixelBuffer == null) {
                this.pixelBuffer = new int[28800];
            }
            this.sourceRgb = new int[this.fadeWidth * this.fadeHeight];
            MenuScreen.getImage(MenuScreen.langImageIds[MenuScreen.languageIndex] + 2).getRGB(this.sourceRgb, 0, this.fadeWidth, 0, 0, this.fadeWidth, this.fadeHeight);
        }

        // A change in either remaining count restarts the ramp and selects track 28.
        if (this.lastLeftRemaining != this.level.leftRemaining || this.lastRightRemaining != this.level.rightRemaining) {
            this.selectIfBetter(28);
            this.changeRamp = 0;
        }
        // After a change the ramp climbs by road.speed * 57 / 1000 per frame, up to 24. Example:
        // speed 100 adds 5 per frame and reaches 24 after five frames. Once the ramp is at 24 with
        // no change, track 28 is withdrawn.
        if (this.lastLeftRemaining == this.level.leftRemaining && this.lastRightRemaining == this.level.rightRemaining && this.changeRamp >= 24) {
            this.clearSelection(28);
            this.changeRamp = 24;
        } else {
            this.selectIfBetter(28);
            int next = this.changeRamp + this.level.road.speed * this.tickDelay / 1000;
            this.changeRamp = next < 24 ? next : 24;
        }
        this.lastLeftRemaining = this.level.leftRemaining;
        this.lastRightRemaining = this.level.rightRemaining;

        // wrapX is the distance to the second copy of every map element; render culls each copy
        // separately against clipLeft and clipRight.
        int wrapX = this.trackDoubled;
        this.backdrop.setReferencePos(319, 0);
        if (this.level.started) {
            // dirty[0] follows level.started, and each flip requests one full redraw.
            if (!this.dirty[0]) {
                this.dirty[0] = true;
                this.needsRedraw = true;
            }
            if (this.level.state != 1) {
                this.selectIfBetter(21);
            }
            // In the first 3000 ms of a lap the scroll moves from scrollMax toward 359 +
            // scrollStep * scrollDelta. scroll is computed from the previous scrollDelta before
            // that value is updated. On the first frame scrollDelta still equals scrollSpeed, so
            // scrollMax (200) is used. At 1000 ms scrollDelta becomes 30 - 10 = 20, and the next
            // frame scrolls to 359 - 5 * 20 = 259.
            if (this.level.nowTime - this.level.lapStart < 3000L) {
                int scroll = this.scrollStep > 0 ? this.scrollStep * this.scrollDelta : 359 + this.scrollStep * this.scrollDelta;
                this.scrollDelta = (short) (this.scrollSpeed - (this.level.nowTime - this.level.lapStart) / 100L);
                this.backdrop.setHue(this.scrollDelta == this.scrollSpeed ? this.scrollMax : scroll);
            } else {
                this.backdrop.setHue(0);
                this.scrollDelta = 0;
            }
            // On the first started frame startPhase goes from 3 to 1 and the level time is
            // stamped; it goes to 2 once more than 1000 ms of level time have passed.
            if (this.startPhase == 3) {
                this.startPhase = 1;
                this.phaseStartTime = this.levelTime;
            }
            if (this.startPhase == 1 && this.levelTime - this.phaseStartTime > 1000L) {
                this.startPhase = 2;
            }
        } else {
            if (this.dirty[0]) {
                this.dirty[0] = false;
                this.needsRedraw = true;
            }
            this.clearSelection(21);
            this.backdrop.setHue(this.scrollMax);
            this.startPhase = 3;
        }

        // A car reached a goal: switch the track on that side
        if (this.level.goalSide != 0 && this.lastGoalSide != this.level.goalSide) {
            // A new goal while another swap is pending commits that swap at once. Its buffered
            // track is copied into the side it was read for and that side's dirty flags are
            // cleared, all before trackBuffer is replaced below.
            if (this.trackChanged && this.lastGoalSide != 0) {
                if (this.rightSide) {
                    this.backdrop.setFlag(4);
                    System.arraycopy(this.trackBuffer, 0, this.rightTrack, 0, this.trackBuffer.length);
                    this.dirty[2] = false;
                    this.dirty[4] = false;
                } else {
                    this.backdrop.setFlag(3);
                    System.arraycopy(this.trackBuffer, 0, this.leftTrack, 0, this.trackBuffer.length);
                    this.dirty[1] = false;
                    this.dirty[3] = false;
                }
            }
            // Remembered so that the same goalSide does not start another swap on later frames.
            this.lastGoalSide = this.level.goalSide;
            this.selectIfBetter(26);
            int trackId = 0;
            // Left goal: start the backdrop swap animation, queue track 286 + leftTrackOffset, and
            // record the goal in the left history.
            if (this.level.goalSide == 1) {
                this.rightSide = false;
                this.backdrop.startScroll(this.rightSide, 20, this.trackDoubled);
                this.backdrop.markFrameReady();
                this.trackChanged = true;
                trackId = 286 + this.level.leftTrackOffset;
                this.waitingForTrack = true;
                // Entries 0 to 2 move down to 1 to 3, then entry 0 rises, capped at 21. Example:
                // from all -1, the first goal gives [0,-1,-1,-1] and the second gives [1,0,-1,-1].
                for (int i = 3; i > 0; i--) {
                    this.leftStack[i] = this.leftStack[i - 1];
                }
                if (this.leftStack[0] < 21) {
                    this.leftStack[0]++;
                }
                // Moves the start of the leftStack row back by one slot; the easing below walks it
                // forward one pixel per frame, which takes 20 frames at spriteSize 20.
                this.rightStackX = this.rightStackRestX - this.spriteSize;
                // stackFull latches when a goal arrives with the count already at 21; the count
                // itself stays at 21.
                if (this.leftCount + 1 > 21 && !this.stackFull) {
                    this.stackFull = true;
                }
                if (this.leftCount < 21) {
                    this.leftCount++;
                }
                this.leftCarDone = false;
                // Restarts the left pulse counter and the 24-frame tick animation at the left
                // goal.
                this.leftFlash = 0;
                this.leftTickTimer = 24;
                if (!this.dirty[3]) {
                    this.dirty[3] = true;
                    this.needsRedraw = true;
                }
            }
            if (this.level.goalSide == 2) {
                this.rightSide = true;
                this.backdrop.startScroll(this.rightSide, 20, this.trackDoubled);
                this.backdrop.markFrameReady();
                this.trackChanged = true;
                trackId = 299 + this.level.rightTrackOffset;
                this.waitingForTrack = true;
                for (int i = 3; i > 0; i--) {
                    this.rightStack[i] = this.rightStack[i - 1];
                }
                if (this.rightStack[0] < 21) {
                    this.rightStack[0]++;
                }
                this.leftStackX = this.leftStackRestX + this.spriteSize;
                if (this.rightCount + 1 > 21 && !this.stackFull) {
                    this.stackFull = true;
                }
                if (this.rightCount < 21) {
                    this.rightCount++;
                }
                this.rightCarDone = false;
                this.rightFlash = 0;
                this.rightTickTimer = 24;
                if (!this.dirty[4]) {
                    this.dirty[4] = true;
                    this.needsRedraw = true;
                }
            }
            // The new track is only buffered here; the side's track is overwritten when the swap
            // commits.
            this.trackBuffer = this.level.trackData.read(trackId);
        } else if (this.waitingForTrack && this.backdrop.isIdle()) {
            // The swap commits once the backdrop animation has finished and goalSide is back to 0.
            // The buffered track is then copied over the side it was read for, so that side's
            // array must be at least trackBuffer.length long.
            if (this.level.goalSide == 0) {
                this.lastGoalSide = this.level.goalSide;
                if (this.rightSide) {
                    System.arraycopy(this.trackBuffer, 0, this.rightTrack, 0, this.trackBuffer.length);
                    this.dirty[2] = false;
                    this.dirty[4] = false;
                    this.needsRedraw = true;
                } else {
                    System.arraycopy(this.trackBuffer, 0, this.leftTrack, 0, this.trackBuffer.length);
                    this.dirty[1] = false;
                    this.dirty[3] = false;
                    this.needsRedraw = true;
                }
                this.trackChanged = false;
                this.waitingForTrack = false;
            }
        }

        // A side with no cars remaining or pending is marked done. This runs on every frame while
        // the condition holds, but the dirty flags limit the redraw request to the first such
        // frame.
        if (this.level.leftRemaining == 0 && this.level.leftPending == 0) {
            this.leftCarDone = true;
            this.backdrop.setFlag(1);
            if (!this.dirty[1]) {
                this.dirty[1] = true;
                this.needsRedraw = true;
            }
        }
        if (this.level.rightRemaining == 0 && this.level.rightPending == 0) {
            this.rightCarDone = true;
            this.backdrop.setFlag(2);
            if (!this.dirty[2]) {
                this.dirty[2] = true;
                this.needsRedraw = true;
            }
        }

        // The last argument is (640 - trackDoubled) >> 1 = 1, since subtraction binds before the
        // shift.
        this.backdrop.paintMarkers(target, this.backdropEffect, 0, wrapX, this.clipLeft, this.clipRight, this.trackDoubled, 640 - this.trackDoubled >> 1, this.needsRedraw);
        // While a swap is pending on either side, the tracks are redrawn in full every frame.
        this.needsRedraw = !this.dirty[3] && !this.dirty[4] ? this.needsRedraw : true;
        this.backdrop.paintTiles(target, this.leftTrack, this.rightTrack, this.trackBuffer, this.rightSide, this.trackWidth, this.trackHeight, this.needsRedraw, this.markerSprite);
        // Cleared after both draws, so only a frame with a new change repaints in full.
        this.needsRedraw = false;

        // Two rounded frames pulse on a 15-frame cycle; each step moves both edges 1 pixel inward
        // and lowers the blue by 7. Example: at cardPhase 14 the outer frame spans y 29 to 331
        // with blue 157.
        int inset = 2 * this.cardPhase;
        target.setColor(0, 0, 255 - this.cardPhase * 7);
        target.drawRoundRect(-10, 15 + this.cardPhase, 660, 330 - inset, 10, 10);
        target.setColor(0, 0, 155 - this.cardPhase * 7);
        target.drawRoundRect(-10, 30 + this.cardPhase, 660, 300 - inset, 10, 10);
        this.cardPhase = this.cardPhase < 14 ? this.cardPhase + 1 : 0;

        if (!this.mapHidden) {
            int index = 0;
            try {
                // Walks the level's 29 by 57 tile grid in row-major order. Bit 0x40 marks a
                // drawable tile, and masking with 0xbf clears that bit to leave the tile's kind.
                for (int row = 0; row < 29; row++) {
                    for (int col = 0; col < 57; col++) {
                        byte tile;
                        if (((tile = this.level.tiles[index]) & 0x40) != 0) {
                            byte kind;
                            // Each kind is drawn at x and again at x + wrapX, and each copy is
                            // culled against the clip window on its own.
                            if ((kind = (byte) (tile & 0xbf)) == 1) {
                                int x = col * this.cellSize + this.mapOffsetX;
                                int y = row * this.cellSize + this.offsetY + this.mapOffsetY;
                                if (x > this.clipLeft && x < this.clipRight) {
                                    target.drawImage(this.flagImage, x, y, 0);
                                }
                                if (x + wrapX > this.clipLeft && x + wrapX < this.clipRight) {
                                    target.drawImage(this.flagImage, x + wrapX, y, 0);
                                }
                            }
                            if (kind == 2) {
                                int x = col * this.cellSize + this.lineOffsetX;
                                int y = row * this.cellSize + this.offsetY + this.lineOffsetY;
                                if (x > this.clipLeft && x < this.clipRight) {
                                    target.drawImage(this.overlayImage, x, y, 0);
                                }
                                if (x + wrapX > this.clipLeft && x + wrapX < this.clipRight) {
                                    target.drawImage(this.overlayImage, x + wrapX, y, 0);
                                }
                            }
                            if (kind == 3) {
                                int x = col * this.cellSize + this.labelOffsetX;
                                int y = row * this.cellSize + this.offsetY + this.labelOffsetY;
                                // Kind 3 tiles show a goal counter. Columns right of 29 show the
                                // left count and the others show the right count. A counter is
                                // painted only while that side's flash counter is above 16, which
                                // takes 17 frames after the side is done.
                                if (col > 29) {
                                    this.arrowSprite.setFrame(this.leftCount);
                                    if (x > this.clipLeft && x < this.clipRight) {
                                        this.arrowSprite.setPosition(x, y);
                                        if (this.leftFlash > 16) {
                                            this.arrowSprite.paint(target);
                                        }
                                    }
                                    if (x + wrapX > this.clipLeft && x + wrapX < this.clipRight) {
                                        this.arrowSprite.setPosition(x + wrapX, y);
                                        if (this.leftFlash > 16) {
                                            this.arrowSprite.paint(target);
                                        }
                                    }
                                } else {
                                    this.arrowSprite.setFrame(this.rightCount);
                                    if (x > this.clipLeft && x < this.clipRight) {
                                        this.arrowSprite.setPosition(x, y);
                                        if (this.rightFlash > 16) {
                                            this.arrowSprite.paint(target);
                                        }
                                    }
                                    if (x + wrapX > this.clipLeft && x + wrapX < this.clipRight) {
                                        this.arrowSprite.setPosition(x + wrapX, y);
                                        if (this.rightFlash > 16) {
                                            this.arrowSprite.paint(target);
                                        }
                                    }
                                }
                            }
                        }
                        index++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Tick animation at the left goal cell (column 34, row 14). Over 24 frames the frame
            // number rises from 0 to 12 and falls back to 1. Both copies are culled with a
            // spriteSize margin.
            if (this.leftTickTimer > 0) {
                int x = 34 * this.cellSize + this.labelOffsetX;
                int y = 14 * this.cellSize + this.offsetY + this.labelOffsetY;
                int frame = this.leftTickTimer > 12 ? 24 - this.leftTickTimer : this.leftTickTimer;
                if (x > this.clipLeft + this.spriteSize && x < this.clipRight - this.spriteSize) {
                    MenuScreen.drawSprite(target, x, y, frame, (int) this.level.goalBonus, this.tickSprite, 0);
                }
                if (x + wrapX > this.clipLeft + this.spriteSize && x + wrapX < this.clipRight - this.spriteSize) {
                    MenuScreen.drawSprite(target, x + wrapX, y, frame, (int) this.level.goalBonus, this.tickSprite, 0);
                }
                this.leftTickTimer--;
            }
            // The same tick animation at the right goal cell, column 22.
            if (this.rightTickTimer > 0) {
                int x = 22 * this.cellSize + this.labelOffsetX;
                int y = 14 * this.cellSize + this.offsetY + this.labelOffsetY;
                int frame = this.rightTickTimer > 12 ? 24 - this.rightTickTimer : this.rightTickTimer;
                if (x > this.clipLeft + this.spriteSize && x < this.clipRight - this.spriteSize) {
                    MenuScreen.drawSprite(target, x, y, frame, (int) this.level.goalBonus, this.tickSprite, 0);
                }
                if (x + wrapX > this.clipLeft + this.spriteSize && x + wrapX < this.clipRight - this.spriteSize) {
                    MenuScreen.drawSprite(target, x + wrapX, y, frame, (int) this.level.goalBonus, this.tickSprite, 0);
                }
                this.rightTickTimer--;
            }

            // Each row start eases back one pixel per frame toward its resting x.
            if (this.leftStackX > this.leftStackRestX) {
                this.leftStackX--;
            }
            if (this.rightStackX < this.rightStackRestX) {
                this.rightStackX++;
            }
            // Empty history entries (-1) are skipped but still advance the position, so a gap is
            // left in their place.
            int stackX = this.leftStackX;
            for (int i = 0; i <= 3; i++) {
                if (this.rightStack[i] != -1) {
                    this.arrowSprite.setFrame(this.rightStack[i]);
                    this.arrowSprite.setPosition(stackX, this.stackRowY);
                    this.arrowSprite.paint(target);
                }
                stackX -= this.spriteSize;
            }
            stackX = this.rightStackX;
            for (int i = 0; i <= 3; i++) {
                if (this.leftStack[i] != -1) {
                    this.arrowSprite.setFrame(this.leftStack[i]);
                    this.arrowSprite.setPosition(stackX, this.stackRowY);
                    this.arrowSprite.paint(target);
                }
                stackX += this.spriteSize;
            }
            MenuScreen.drawScore(target, this.bestScoreX, this.bestScoreY, this.bestScore, 7, this.tickSprite, 0, true);

            // Remaining lives as rows of up to five icons
            int lives;
            // Lives are shown in rows of five, rounded up and capped at three rows. Example:
            // road.lives 17 gives 4 rows; the cap removes 5 lives and keeps 3 rows, drawn as 5, 5
            // and 2 icons. A negative count draws nothing.
            int rows = (lives = this.level.road.lives) / 5;
            if (lives % 5 != 0) {
                rows++;
            }
            if (rows > 3) {
                lives -= (rows - 3) * 5;
                rows = 3;
            }
            int startX;
            // After loading, startX = 320 - (2 * 20 + 10) = 270, so five icons 20 apart span x 270
            // to 370.
            int iconX = startX = 320 - (2 * this.tileSize + (this.tileSize >> 1));
            // Rows are drawn from the bottom up. With 3 rows the first row is at y 355 - 40 + 20 =
            // 335, and each later row is 20 higher.
            int iconY = 355 - (this.spriteSize << 1) + ((rows - 1) * this.spriteSize >> 1);
            this.carSprite.setFrame(58);
            for (int row = rows; row > 0; row--) {
                for (int col = 0; col < 5 && lives > 0; lives--, col++) {
                    this.carSprite.setPosition(iconX, iconY);
                    this.carSprite.paint(target);
                    iconX += this.tileSize;
                }
                iconY -= this.tileSize;
                iconX = startX;
            }
        }

        this.flashing = false;
        // trailCounter cycles 0, 1, 2, so the trail shifts on every third frame.
        if (this.trailCounter < 2) {
            this.trailCounter++;
            this.shiftTrail = false;
        } else {
            this.trailCounter = 0;
            this.shiftTrail = true;
        }
        // Each trail moves toward index 0, dropping the oldest point and freeing index 7 for the
        // newest.
        if (this.shiftTrail) {
            for (int car = 0; car < 4; car++) {
                for (int point = 0; point < 7; point++) {
                    this.trailPos[car][point][0] = this.trailPos[car][point + 1][0];
                    this.trailPos[car][point][1] = this.trailPos[car][point + 1][1];
                }
            }
        }
        // While level.state is 1, every trail is parked and no new point is recorded on this
        // frame.
        if (this.level.state == 1) {
            for (int car = 0; car < 4; car++) {
                for (int point = 0; point <= 7; point++) {
                    this.trailPos[car][point][0] = -50;
                    this.trailPos[car][point][1] = -50;
                }
            }
            this.shiftTrail = false;
        }

        // Car 0
        boolean hidden = false;
        // Map to screen: (v << 10) * zoom >> 20 scales by zoom / 1024. offsetX is added here;
        // offsetY is added when drawing.
        int carY = ((this.level.cars[0].y + this.level.clock.offsetY) << 10) * this.zoom >> 20;
        int carX = (((this.level.cars[0].x + this.level.clock.offsetX) << 10) * this.zoom >> 20) + this.offsetX;
        if (this.laneActive[0]) {
            // A new trail point is recorded only on shift frames, and only while the car's state
            // kind is not 0.
            if (this.shiftTrail && this.level.carStates[0].kind != 0) {
                this.trailPos[0][7][0] = carX;
                this.trailPos[0][7][1] = carY;
            }
            int frame;
            boolean weak;
            // Light kind 2 uses frameTable row 8, or row 9 for a kind 1 car during the first 3000
            // ms of the lap, and switches the trail to frames 8 to 15.
            if (this.level.carStates[0].kind == 2) {
                if (this.level.cars[0].kind == 1) {
                    if (this.level.nowTime - this.level.lapStart < 3000L) {
                        frame = this.frameTable[9][this.animFrame];
                    } else {
                        frame = this.frameTable[8][this.animFrame];
                    }
                } else {
                    frame = this.frameTable[8][this.animFrame];
                }
                weak = true;
            } else {
                weak = false;
                // Light kind 3 clears and hides the trail and uses row slot + 4. Any other kind
                // uses row slot plus the car's frame offset, which is 0 for this car.
                if (hidden = this.level.carStates[0].kind == 3) {
                    for (int point = 0; point <= 7; point++) {
                        this.trailPos[0][point][0] = -50;
                        this.trailPos[0][point][1] = -50;
                    }
                    frame = this.frameTable[this.level.carStates[0].facing + 4][this.animFrame];
                } else {
                    frame = this.frameTable[this.level.carStates[0].facing][this.animFrame];
                }
            }
            this.carSprite.setFrame(frame);
            // The car and its trail are drawn at carX and again at carX + wrapX. Trail frames are
            // point plus an offset, so older points get lower frame numbers.
            if (carX > this.clipLeft && carX < this.clipRight) {
                if (!hidden) {
                    for (int point = 0; point <= 7; point++) {
                        if (weak) {
                            this.trailSprite.setFrame(point + 8);
                        } else {
                            this.trailSprite.setFrame(point);
                        }
                        this.trailSprite.setPosition(this.trailPos[0][point][0], this.trailPos[0][point][1] + this.offsetY);
                        this.trailSprite.paint(target);
                    }
                }
                this.carSprite.setPosition(carX, carY + this.offsetY);
                this.carSprite.paint(target);
            }
            if (carX + wrapX > this.clipLeft && carX + wrapX < this.clipRight) {
                if (!hidden) {
                    for (int point = 0; point <= 7; point++) {
                        if (weak) {
                            this.trailSprite.setFrame(point + 8);
                        } else {
                            this.trailSprite.setFrame(point);
                        }
                        this.trailSprite.setPosition(this.trailPos[0][point][0] + wrapX, this.trailPos[0][point][1] + this.offsetY);
                        this.trailSprite.paint(target);
                    }
                }
                this.carSprite.setPosition(carX + wrapX, carY + this.offsetY);
                this.carSprite.paint(target);
            }
        } else if (this.laneState[0] < 6) {
            // Inactive car: while laneState is below 6, laneSprites[laneState / 2] is drawn,
            // raised by half its extra height. Example: laneState 2 or 3 uses lane1Height 53, a lift of
            // (53 - 20) >> 1 = 16.
            int lift = this.lane0Height - this.spriteSize >> 1;
            if (this.laneState[0] / 2 == 1) {
                lift = this.lane1Height - this.spriteSize >> 1;
            }
            if (this.laneState[0] / 2 == 2) {
                lift = this.lane2Height - this.spriteSize >> 1;
            }
            this.laneSprites[this.laneState[0] / 2].setFrame(0);
            if (carX > this.clipLeft && carX < this.clipRight) {
                this.laneSprites[this.laneState[0] / 2].setPosition(carX, carY + this.offsetY - lift);
                this.laneSprites[this.laneState[0] / 2].paint(target);
            }
            if (carX + wrapX > this.clipLeft && carX + wrapX < this.clipRight) {
                this.laneSprites[this.laneState[0] / 2].setPosition(carX + wrapX, carY + this.offsetY - lift);
                this.laneSprites[this.laneState[0] / 2].paint(target);
            }
        }
        // flashing accumulates over the four cars. hidden is not reassigned for an inactive car,
        // so the previous car's value carries over.
        this.flashing = hidden ? true : this.flashing;

        // Car 1
        carY = ((this.level.cars[1].y + this.level.clock.offsetY) << 10) * this.zoom >> 20;
        // Car 1 repeats car 0's logic with base frames offset by 24 and trail frames point + 24;
        // its inactive laneSprites frame is 3.
        carX = (((this.level.cars[1].x + this.level.clock.offsetX) << 10) * this.zoom >> 20) + this.offsetX;
        if (this.laneActive[1]) {
            if (this.shiftTrail && this.level.carStates[1].kind != 0) {
                this.trailPos[1][7][0] = carX;
                this.trailPos[1][7][1] = carY;
            }
            int frame;
            boolean weak;
            if (this.level.carStates[1].kind == 2) {
                if (this.level.cars[1].kind == 1) {
                    if (this.level.nowTime - this.level.lapStart < 3000L) {
                        frame = this.frameTable[9][this.animFrame];
                    } else {
                        frame = this.frameTable[8][this.animFrame];
                    }
                } else {
                    frame = this.frameTable[8][this.animFrame];
                }
                hidden = false;
                weak = true;
            } else {
                weak = false;
                if (hidden = this.level.carStates[1].kind == 3) {
                    for (int point = 0; point <= 7; point++) {
                        this.trailPos[1][point][0] = -50;
                        this.trailPos[1][point][1] = -50;
                    }
                    frame = this.frameTable[this.level.carStates[1].facing + 4][this.animFrame];
                } else {
                    frame = 24 + this.frameTable[this.level.carStates[1].facing][this.animFrame];
                }
            }
            this.carSprite.setFrame(frame);
            if (carX > this.clipLeft && carX < this.clipRight) {
                if (!hidden) {
                    for (int point = 0; point <= 7; point++) {
                        if (weak) {
                            this.trailSprite.setFrame(point + 8);
                        } else {
                            this.trailSprite.setFrame(point + 24);
                        }
                        this.trailSprite.setPosition(this.trailPos[1][point][0], this.trailPos[1][point][1] + this.offsetY);
                        this.trailSprite.paint(target);
                    }
                }
                this.carSprite.setPosition(carX, carY + this.offsetY);
                this.carSprite.paint(target);
            }
            if (carX + wrapX > this.clipLeft && carX + wrapX < this.clipRight) {
                if (!hidden) {
                    for (int point = 0; point <= 7; point++) {
                        if (weak) {
                            this.trailSprite.setFrame(point + 8);
                        } else {
                            this.trailSprite.setFrame(point + 24);
                        }
                        this.trailSprite.setPosition(this.trailPos[1][point][0] + wrapX, this.trailPos[1][point][1] + this.offsetY);
                        this.trailSprite.paint(target);
                    }
                }
                this.carSprite.setPosition(carX + wrapX, carY + this.offsetY);
                this.carSprite.paint(target);
            }
        } else if (this.laneState[1] < 6) {
            int lift = this.lane0Height - this.spriteSize >> 1;
            if (this.laneState[1] / 2 == 1) {
                lift = this.lane1Height - this.spriteSize >> 1;
            }
            if (this.laneState[1] / 2 == 2) {
                lift = this.lane2Height - this.spriteSize >> 1;
            }
            this.laneSprites[this.laneState[1] / 2].setFrame(3);
            if (carX > this.clipLeft && carX < this.clipRight) {
                this.laneSprites[this.laneState[1] / 2].setPosition(carX, carY + this.offsetY - lift);
                this.laneSprites[this.laneState[1] / 2].paint(target);
            }
            if (carX + wrapX > this.clipLeft && carX + wrapX < this.clipRight) {
                this.laneSprites[this.laneState[1] / 2].setPosition(carX + wrapX, carY + this.offsetY - lift);
                this.laneSprites[this.laneState[1] / 2].paint(target);
            }
        }
        this.flashing = hidden ? true : this.flashing;

        // Car 2
        carY = ((this.level.cars[2].y + this.level.clock.offsetY) << 10) * this.zoom >> 20;
        // Car 2 uses base frames offset by 8, trail frames point + 8 in both branches, and
        // inactive laneSprites frame 1.
        carX = (((this.level.cars[2].x + this.level.clock.offsetX) << 10) * this.zoom >> 20) + this.offsetX;
        if (this.laneActive[2]) {
            if (this.shiftTrail && this.level.carStates[2].kind != 0) {
                this.trailPos[2][7][0] = carX;
                this.trailPos[2][7][1] = carY;
            }
            int frame;
            boolean weak;
            if (this.level.carStates[2].kind == 2) {
                if (this.level.cars[2].kind == 1) {
                    if (this.level.nowTime - this.level.lapStart < 3000L) {
                        frame = this.frameTable[9][this.animFrame];
                    } else {
                        frame = this.frameTable[8][this.animFrame];
                    }
                } else {
                    frame = this.frameTable[8][this.animFrame];
                }
                hidden = false;
                weak = true;
            } else {
                weak = false;
                if (hidden = this.level.carStates[2].kind == 3) {
                    for (int point = 0; point <= 7; point++) {
                        this.trailPos[2][point][0] = -50;
                        this.trailPos[2][point][1] = -50;
                    }
                    frame = this.frameTable[this.level.carStates[2].facing + 4][this.animFrame];
                } else {
                    frame = 8 + this.frameTable[this.level.carStates[2].facing][this.animFrame];
                }
            }
            this.carSprite.setFrame(frame);
            if (carX > this.clipLeft && carX < this.clipRight) {
                if (!hidden) {
                    for (int point = 0; point <= 7; point++) {
                        if (weak) {
                            this.trailSprite.setFrame(point + 8);
                        } else {
                            this.trailSprite.setFrame(point + 8);
                        }
                        this.trailSprite.setPosition(this.trailPos[2][point][0], this.trailPos[2][point][1] + this.offsetY);
                        this.trailSprite.paint(target);
                    }
                }
                this.carSprite.setPosition(carX, carY + this.offsetY);
                this.carSprite.paint(target);
            }
            if (carX + wrapX > this.clipLeft && carX + wrapX < this.clipRight) {
                if (!hidden) {
                    for (int point = 0; point <= 7; point++) {
                        if (weak) {
                            this.trailSprite.setFrame(point + 8);
                        } else {
                            this.trailSprite.setFrame(point + 8);
                        }
                        this.trailSprite.setPosition(this.trailPos[2][point][0] + wrapX, this.trailPos[2][point][1] + this.offsetY);
                        this.trailSprite.paint(target);
                    }
                }
                this.carSprite.setPosition(carX + wrapX, carY + this.offsetY);
                this.carSprite.paint(target);
            }
        } else if (this.laneState[2] < 6) {
            int lift = this.lane0Height - this.spriteSize >> 1;
            if (this.laneState[2] / 2 == 1) {
                lift = this.lane1Height - this.spriteSize >> 1;
            }
            if (this.laneState[2] / 2 == 2) {
                lift = this.lane2Height - this.spriteSize >> 1;
            }
            this.laneSprites[this.laneState[2] / 2].setFrame(1);
            if (carX > this.clipLeft && carX < this.clipRight) {
                this.laneSprites[this.laneState[2] / 2].setPosition(carX, carY + this.offsetY - lift);
                this.laneSprites[this.laneState[2] / 2].paint(target);
            }
            if (carX + wrapX > this.clipLeft && carX + wrapX < this.clipRight) {
                this.laneSprites[this.laneState[2] / 2].setPosition(carX + wrapX, carY + this.offsetY - lift);
                this.laneSprites[this.laneState[2] / 2].paint(target);
            }
        }
        this.flashing = hidden ? true : this.flashing;

        // Car 3
        carY = ((this.level.cars[3].y + this.level.clock.offsetY) << 10) * this.zoom >> 20;
        // Car 3 uses base frames offset by 16, trail frames point + 16, and inactive laneSprites
        // frame 2.
        carX = (((this.level.cars[3].x + this.level.clock.offsetX) << 10) * this.zoom >> 20) + this.offsetX;
        if (this.laneActive[3]) {
            if (this.shiftTrail && this.level.carStates[3].kind != 0) {
                this.trailPos[3][7][0] = carX;
                this.trailPos[3][7][1] = carY;
            }
            int frame;
            boolean weak;
            if (this.level.carStates[3].kind == 2) {
                if (this.level.cars[3].kind == 1) {
                    if (this.level.nowTime - this.level.lapStart < 3000L) {
                        frame = this.frameTable[9][this.animFrame];
                    } else {
                        frame = this.frameTable[8][this.animFrame];
                    }
                } else {
                    frame = this.frameTable[8][this.animFrame];
                }
                hidden = false;
                weak = true;
            } else {
                weak = false;
                if (hidden = this.level.carStates[3].kind == 3) {
                    for (int point = 0; point <= 7; point++) {
                        this.trailPos[3][point][0] = -50;
                        this.trailPos[3][point][1] = -50;
                    }
                    frame = this.frameTable[this.level.carStates[3].facing + 4][this.animFrame];
                } else {
                    frame = 16 + this.frameTable[this.level.carStates[3].facing][this.animFrame];
                }
            }
            this.carSprite.setFrame(frame);
            if (carX > this.clipLeft && carX < this.clipRight) {
                if (!hidden) {
                    for (int point = 0; point <= 7; point++) {
                        if (weak) {
                            this.trailSprite.setFrame(point + 8);
                        } else {
                            this.trailSprite.setFrame(point + 16);
                        }
                        this.trailSprite.setPosition(this.trailPos[3][point][0], this.trailPos[3][point][1] + this.offsetY);
                        this.trailSprite.paint(target);
                    }
                }
                this.carSprite.setPosition(carX, carY + this.offsetY);
                this.carSprite.paint(target);
            }
            if (carX + wrapX > this.clipLeft && carX + wrapX < this.clipRight) {
                if (!hidden) {
                    for (int point = 0; point <= 7; point++) {
                        if (weak) {
                            this.trailSprite.setFrame(point + 8);
                        } else {
                            this.trailSprite.setFrame(point + 16);
                        }
                        this.trailSprite.setPosition(this.trailPos[3][point][0] + wrapX, this.trailPos[3][point][1] + this.offsetY);
                        this.trailSprite.paint(target);
                    }
                }
                this.carSprite.setPosition(carX + wrapX, carY + this.offsetY);
                this.carSprite.paint(target);
            }
        } else if (this.laneState[3] < 6) {
            int lift = this.lane0Height - this.spriteSize >> 1;
            if (this.laneState[3] / 2 == 1) {
                lift = this.lane1Height - this.spriteSize >> 1;
            }
            if (this.laneState[3] / 2 == 2) {
                lift = this.lane2Height - this.spriteSize >> 1;
            }
            this.laneSprites[this.laneState[3] / 2].setFrame(2);
            if (carX > this.clipLeft && carX < this.clipRight) {
                this.laneSprites[this.laneState[3] / 2].setPosition(carX, carY + this.offsetY - lift);
                this.laneSprites[this.laneState[3] / 2].paint(target);
            }
            if (carX + wrapX > this.clipLeft && carX + wrapX < this.clipRight) {
                this.laneSprites[this.laneState[3] / 2].setPosition(carX + wrapX, carY + this.offsetY - lift);
                this.laneSprites[this.laneState[3] / 2].paint(target);
            }
        }
        this.flashing = hidden ? true : this.flashing;

        // Track 23 is a candidate while any car is shown in its kind 3 form.
        if (this.flashing) {
            this.selectIfBetter(23);
        } else {
            this.clearSelection(23);
        }

        // Seven zones, where a third value of 127 marks an empty zone. The frame is zone + 8 *
        // (value / 10 - 1), so value 10 uses frames 0 to 6 and value 20 uses frames 8 to 14.
        for (int zone = 0; zone < 7; zone++) {
            if (this.level.zones[zone][2] != 127) {
                int zoneX = this.level.zones[zone][0] * this.cellSize + this.markOffsetX;
                int zoneY = this.level.zones[zone][1] * this.cellSize + this.offsetY + this.markOffsetY;
                this.nodeSprite.setFrame(zone + 8 * (this.level.zones[zone][2] / 10 - 1));
                this.nodeSprite.setPosition(zoneX, zoneY);
                this.nodeSprite.paint(target);
            }
        }

        int playerY = ((this.level.player.y + this.level.clock.offsetY) << 10) * this.zoom >> 20;
        int playerX = (((this.level.player.x + this.level.clock.offsetX) << 10) * this.zoom >> 20) + this.offsetX;
        // Exit animation: while the level is in state 0 and level.clock.timeLeft is between 1 and
        // 500 ms, a turnSprites frame is drawn beside the player, oriented by road.direction and
        // clock.flip.
        if (this.level.state == 0 && this.level.clock.timeLeft > 0L && this.level.clock.timeLeft <= this.exitWindow) {
            this.hitFlag = true;
            int transform = 0;
            // The transform is reset before the size is read, because a MIDP Sprite reports its
            // width and height after the transform is applied.
            this.turnSprites[this.turnSequence[this.exitIndex]].setTransform(0);
            int height = this.turnSprites[this.turnSequence[this.exitIndex]].getHeight();
            int width = this.turnSprites[this.turnSequence[this.exitIndex]].getWidth();
            int drawX = 0;
            int drawY = 0;
            // The transform values are the MIDP Sprite constants: 0 none, 1 mirror-rotate-180, 2
            // mirror, 3 rotate-180, 4 mirror-rotate-270, 5 rotate-90, 6 rotate-270, 7
            // mirror-rotate-90. In the 90 and 270 cases the untransformed width and height swap on
            // screen, which is why these offsets mix height and width.
            switch (this.level.road.direction) {
                case 0:
                    if (this.level.clock.flip) {
                        transform = 0;
                        drawX = playerX + this.tileSize;
                        drawY = playerY + this.tileSize - height;
                        break;
                    }
                    transform = 1;
                    drawX = playerX + this.tileSize;
                    drawY = playerY;
                    break;
                case 1:
                    if (this.level.clock.flip) {
                        transform = 6;
                        drawX = playerX + height;
                        drawY = playerY - width;
                        break;
                    }
                    transform = 7;
                    drawX = playerX;
                    drawY = playerY - width;
                    break;
                case 2:
                    if (this.level.clock.flip) {
                        transform = 3;
                        drawX = playerX - width;
                        drawY = playerY;
                        break;
                    }
                    transform = 2;
                    drawX = playerX - width;
                    drawY = playerY + this.tileSize - height;
                    break;
                case 3:
                    if (this.level.clock.flip) {
                        transform = 5;
                        drawX = playerX;
                        drawY = playerY + this.tileSize;
                        break;
                    }
                    transform = 4;
                    drawX = playerX + this.tileSize - height;
                    drawY = playerY + this.tileSize;
                    break;
                default:
                    break;
            }
            this.turnSprites[this.turnSequence[this.exitIndex]].setTransform(transform);
            this.turnSprites[this.turnSequence[this.exitIndex]].setPosition(drawX, drawY + this.offsetY);
            this.turnSprites[this.turnSequence[this.exitIndex]].paint(target);
            // exitIndex walks turnSequence, so the shown frames go 0, 1, 2, 1 and repeat.
            this.exitIndex = this.exitIndex < 3 ? (byte) (this.exitIndex + 1) : 0;
        }

        int playerFrame;
        // Fall sequence in level.state 1, where fall = level.countdown - 20 when that is above 20.
        // The player frame is 47 + fall / 2, track 25 joins at frame 57, and any frame past 57
        // shows as 60. Example: fall 10 gives frame 52; fall 22 gives 58, shown as 60.
        if (this.level.state == 1) {
            int fall;
            if ((fall = this.level.countdown > 20 ? this.level.countdown - 20 : 0) > 0) {
                // Only on the first frame of the fall: select track 24 and play fallVibration.
                if (fall == 1) {
                    this.selectIfBetter(24);
                    MenuScreen.playFeedback(this.fallVibration);
                }
                if ((playerFrame = 47 + (fall >> 1)) == 57) {
                    this.selectIfBetter(25);
                }
                if (playerFrame > 57) {
                    playerFrame = 60;
                }
                // Cars drop out one per frame from fall 4 to fall 7, and each inactive car's
                // laneState then counts up through the laneSprites.
                if (fall > 3) {
                    this.laneActive[0] = false;
                    this.laneState[0]++;
                }
                if (fall > 4) {
                    this.laneActive[1] = false;
                    this.laneState[1]++;
                }
                if (fall > 5) {
                    this.laneActive[2] = false;
                    this.laneState[2]++;
                }
                if (fall > 6) {
                    this.laneActive[3] = false;
                    this.laneState[3]++;
                }
                // After fall 42 the spark effect starts once (fallEffectActive latches), with sparkSpec
                // loaded into effects again.
                if (fall > 42 && !this.fallEffectActive) {
                    this.effects.initParticles(this.sparkSpec);
                    this.fallEffectActive = true;
                    this.fallEffectTimer = 0;
                }
            } else {
                // Outside the fall, the player frame is turnFrames[direction][turnStep].
                playerFrame = this.turnFrames[this.level.road.direction][this.turnStep];
            }
        } else {
            playerFrame = this.turnFrames[this.level.road.direction][this.turnStep];
        }

        // If the level is back in state 0 while the effect is still on, the effect is cut short.
        // The cars restart with the entry sparks, the same reset as when the effect ends normally
        // below.
        if (this.fallEffectActive && this.level.state == 0) {
            this.fallEffectActive = false;
            this.laneActive[0] = true;
            this.laneActive[1] = true;
            this.laneActive[2] = true;
            this.laneActive[3] = true;
            this.laneState[0] = -1;
            this.laneState[1] = -1;
            this.laneState[2] = -1;
            this.laneState[3] = -1;
            this.spawning = true;
            this.entryGap = 1;
            this.entryTicks = 0;
            this.sparks[0][2] = 127;
            this.sparks[1][2] = 127;
            this.sparks[2][2] = 127;
            this.sparks[3][2] = 127;
            this.sparks[4][2] = 127;
            this.sparks[5][2] = 127;
            this.sparks[6][2] = 127;
            this.sparks[7][2] = 127;
            this.entryTimer = 0;
            this.entryCount = 0;
        }

        // While the effect plays, both gesture fields are held at 127, so input is discarded.
        if (this.fallEffectActive) {
            this.lastGesture = 127;
            this.swipe.gesture = 127;
            // With lives left (road.lives not negative) the spark effect runs for 33 frames.
            // Otherwise the run ends: endState 1 and level.state 254 go straight to the score
            // slide from the HUD position.
            if (this.level.road.lives > -1) {
                this.effects.paintParticles(target, playerX, playerY + this.offsetY, this.sparkSpec, this.coinSprite, 1);
                if (this.fallEffectTimer < 33) {
                    this.fallEffectTimer++;
                }
                this.fallEffectActive = this.fallEffectTimer == 33 ? false : this.fallEffectActive;
            } else {
                this.endState = 1;
                this.level.state = this.STATE_SCORE_SLIDE;
                this.digitMark = 0;
                this.transX = this.hudX;
                this.transY = this.hudY2;
            }
            if (!this.fallEffectActive) {
                this.laneActive[0] = true;
                this.laneActive[1] = true;
                this.laneActive[2] = true;
                this.laneActive[3] = true;
                this.laneState[0] = -1;
                this.laneState[1] = -1;
                this.laneState[2] = -1;
                this.laneState[3] = -1;
                this.spawning = true;
                this.entryGap = 1;
                this.entryTicks = 0;
                this.sparks[0][2] = 127;
                this.sparks[1][2] = 127;
                this.sparks[2][2] = 127;
                this.sparks[3][2] = 127;
                this.sparks[4][2] = 127;
                this.sparks[5][2] = 127;
                this.sparks[6][2] = 127;
                this.sparks[7][2] = 127;
                this.entryTimer = 0;
                this.entryCount = 0;
            }
        } else {
            // The player is drawn only when no spark effect is playing.
            this.carSprite.setFrame(playerFrame);
            this.carSprite.setPosition(playerX, playerY + this.offsetY);
            this.carSprite.paint(target);
        }

        if (this.spawning) {
            // Each spark starts at the player's map position plus a small random offset and is
            // scaled by the same zoom. offsetY is added here, so paintDots receives final screen
            // coordinates.
            if (this.entryTicks == this.entryGap && this.entryCount < 6) {
                this.sparks[this.entryCount][0] = (short) (this.level.player.x + this.level.clock.offsetX + MenuScreen.randomBelow(6) - 3);
                this.sparks[this.entryCount][1] = (short) (this.level.player.y + this.level.clock.offsetY + MenuScreen.randomBelow(6) - 3);
                this.sparks[this.entryCount][2] = 0;
                this.sparks[this.entryCount][0] <<= 10;
                this.sparks[this.entryCount][0] *= this.zoom;
                this.sparks[this.entryCount][0] >>= 20;
                this.sparks[this.entryCount][0] += this.offsetX;
                this.sparks[this.entryCount][1] <<= 10;
                this.sparks[this.entryCount][1] *= this.zoom;
                this.sparks[this.entryCount][1] >>= 20;
                this.sparks[this.entryCount][1] += this.offsetY;
                this.entryGap *= 2;
                this.entryCount++;
            }
            this.entryTicks++;
            // The queue shifts toward index 0 every seven frames, as entryTimer counts 0 to 6.
            // Spawning ends on a shift frame that finds slot 0 already empty.
            if (this.entryTimer > 5) {
                if (this.sparks[0][2] == 127) {
                    this.spawning = false;
                }
                for (int i = 0; i < 7; i++) {
                    this.sparks[i][0] = this.sparks[i + 1][0];
                    this.sparks[i][1] = this.sparks[i + 1][1];
                    this.sparks[i][2] = this.sparks[i + 1][2];
                }
                this.entryTimer = 0;
            } else {
                this.entryTimer++;
            }
            this.effects.paintDots(target, this.sparks, this.coinSprite, 0, 1);
        }

        // Advance the walking animation step
        if (this.playing && this.level.state == 0) {
            // The walking step always advances while the road is inactive. When the road is
            // active, directions 2 and 3 hold on steps 1 and 3, directions 0 and 1 hold on step 2,
            // and any other direction holds.
            boolean advance;
            if (!this.level.road.blocked) {
                advance = true;
            } else if (this.level.road.direction == 2 || this.level.road.direction == 3) {
                advance = this.turnStep != 1 && this.turnStep != 3;
            } else if (this.level.road.direction == 0 || this.level.road.direction == 1) {
                advance = this.turnStep != 2;
            } else {
                advance = false;
            }
            if (advance) {
                this.turnStep = this.turnStep < 3 ? (byte) (this.turnStep + 1) : 0;
            }
        }
        // animFrame flips every frame, whatever the state.
        this.animFrame = this.animFrame < 1 ? (byte) (this.animFrame + 1) : 0;

        // State 2 with a bonus. On the first frame it plays bonusVibration, resets effects and rolls a
        // random burst; a bonus of 3200 also sets maxBonusReached. sparkIndex = bonus / 400 - 1
        // picks the label, so a bonus of 800 uses comboSprites[1] and track 14. The bonus must lie
        // between 400 and 3200 to keep the index in 0 to 7.
        if (this.level.state == 2) {
            if (this.level.bonus > 0L) {
                if (!this.sparkActive) {
                    MenuScreen.playFeedback(this.bonusVibration);
                    this.effects.initStepTable();
                    this.sparkActive = true;
                    this.sparkPhase = 0;
                    this.sparkLimit = MenuScreen.randomBelow(255);
                    this.sparkSize = MenuScreen.randomBelow((int) this.level.bonus / 200) + 10;
                    this.sparkLoops = 2;
                    this.labelFrame = 0;
                    if (this.level.bonus == 3200L) {
                        this.maxBonusReached = true;
                    }
                    this.sparkIndex = (int) this.level.bonus / 400 - 1;
                    this.selectIfBetter(13 + this.sparkIndex);
                }
                this.sparkIndex = (int) this.level.bonus / 400 - 1;
                // The label position is stored so the fade-out branch below can keep drawing it
                // after state 2 ends.
                this.labelX = playerX - 8;
                this.labelY = playerY - 24 + this.offsetY;
                this.effects.drawRays(target, playerX + 8, playerY + 8 + this.offsetY, this.sparkPhase, this.sparkSize, this.sparkLimit, this.sparkLoops);
                this.effects.paintBar(target, this.labelX, this.labelY, this.labelFrame, this.comboSprites[this.sparkIndex], 0);
                // sparkPhase and labelFrame go 0, 3, 6 and then hold; sparkLoops counts the frames
                // spent at phase 6.
                this.sparkPhase = this.sparkPhase < 6 ? this.sparkPhase + 3 : this.sparkPhase;
                this.labelFrame = this.labelFrame < 6 ? this.labelFrame + 3 : this.labelFrame;
                this.sparkLoops = this.sparkPhase == 6 ? this.sparkLoops + 1 : this.sparkLoops;
            }
        } else if (this.level.bonus > 0L) {
            // After state 2 the label keeps drawing while labelFrame drops by 2 per frame (6, 4, 2,
            // 0). Clearing sparkActive makes the next burst roll new values.
            this.sparkActive = false;
            this.effects.paintBar(target, this.labelX, this.labelY, this.labelFrame, this.comboSprites[this.sparkIndex], 0);
            this.labelFrame = this.labelFrame > 0 ? this.labelFrame - 2 : this.labelFrame;
        }

        // The clip is reset to the full canvas before the overlays are drawn.
        target.setClip(0, 0, 640, 360);
        if (this.leftCarDone) {
            // Pulse at the left goal cell. While leftFlash is below 16, flashHalf = leftFlash / 2
            // and flashFrames = 5 * leftFlash / 2 grow; after that flashHalf is 16 and flashFrames
            // = 5 * (32 - leftFlash) / 2 shrinks. Examples: leftFlash 8 gives 4 and 20, leftFlash
            // 20 gives 16 and 30, leftFlash 32 gives flashFrames 0.
            int x = 34 * this.cellSize + this.labelOffsetX;
            int y = 14 * this.cellSize + this.offsetY + this.labelOffsetY;
            this.flashFrames = (byte) (16 - this.leftFlash);
            this.flashHalf = this.flashFrames > 0 ? (byte) (this.leftFlash / 2) : 16;
            this.flashFrames = this.flashFrames > 0 ? (byte) (5 * this.leftFlash / 2) : (byte) (5 * (this.flashHalf + this.flashFrames) / 2);
            boolean visible = false;
            if (x > this.clipLeft + this.spriteSize && x < this.clipRight - this.spriteSize) {
                this.effects.drawPulse(target, x, y, this.flashHalf / 2, this.flashFrames, this.coinSprite, 1);
                // Track 11 is offered only on the pulse's first frame.
                if (this.leftFlash == 0) {
                    this.selectIfBetter(11);
                }
                visible = true;
            }
            if (x + wrapX > this.clipLeft + this.spriteSize && x + wrapX < this.clipRight - this.spriteSize) {
                this.effects.drawPulse(target, x + wrapX, y, this.flashHalf / 2, this.flashFrames, this.coinSprite, 1);
                if (this.leftFlash == 0) {
                    this.selectIfBetter(11);
                }
                visible = true;
            }
            if (this.leftFlash < 32) {
                this.leftFlash++;
            }
            // When the goal cell is off-screen, an edge pointer shows on 3 of every 7 frames
            // (leftBlink 0 to 2).
            if (this.leftBlink < this.blinkLimit && !visible) {
                // Point to the goal from the screen edge
                int side = 0;
                // The pointer goes to the left edge (side 1) when the player's lane is past column
                // 34. If the gap exceeds 28 of the 57 columns the other edge is chosen, since the
                // map repeats at wrapX.
                if (34 - this.level.road.lane < 0) {
                    side = 1;
                }
                if (Math.abs(34 - this.level.road.lane) > 28) {
                    side = side == 0 ? 1 : 0;
                }
                // Side 0 draws edgeSprites[1] at the right edge with the count just left of it;
                // side 1 draws edgeSprites[0] at x 0 with the count at x 31. Both are centred on y
                // 180.
                if (side == 0) {
                    this.edgeSprites[1].setPosition(609, 167);
                    this.edgeSprites[1].paint(target);
                    this.arrowSprite.setFrame(this.leftCount);
                    this.arrowSprite.setPosition(609 - this.spriteSize, 180 - this.spriteSize / 2);
                    this.arrowSprite.paint(target);
                } else {
                    this.edgeSprites[0].setPosition(0, 167);
                    this.edgeSprites[0].paint(target);
                    this.arrowSprite.setFrame(this.leftCount);
                    this.arrowSprite.setPosition(31, 180 - this.spriteSize / 2);
                    this.arrowSprite.paint(target);
                }
            }
        }
        // The right side mirrors the left, using column 22 and rightFlash.
        if (this.rightCarDone) {
            int x = 22 * this.cellSize + this.labelOffsetX;
            int y = 14 * this.cellSize + this.offsetY + this.labelOffsetY;
            this.flashFrames = (byte) (16 - this.rightFlash);
            this.flashHalf = this.flashFrames > 0 ? (byte) (this.rightFlash / 2) : 16;
            this.flashFrames = this.flashFrames > 0 ? (byte) (5 * this.rightFlash / 2) : (byte) (5 * (this.flashHalf + this.flashFrames) / 2);
            boolean visible = false;
            if (x > this.clipLeft + this.spriteSize && x < this.clipRight - this.spriteSize) {
                this.effects.drawPulse(target, x, y, this.flashHalf / 2, this.flashFrames, this.coinSprite, 1);
                if (this.rightFlash == 0) {
                    this.selectIfBetter(11);
                }
                visible = true;
            }
            if (x + wrapX > this.clipLeft + this.spriteSize && x + wrapX < this.clipRight - this.spriteSize) {
                this.effects.drawPulse(target, x + wrapX, y, this.flashHalf / 2, this.flashFrames, this.coinSprite, 1);
                if (this.rightFlash == 0) {
                    this.selectIfBetter(11);
                }
                visible = true;
            }
            if (this.rightFlash < 32) {
                this.rightFlash++;
            }
            // This pointer shows while rightBlink is 3 to 6, which is 4 of every 7 frames, on the
            // frames the left pointer does not use.
            if (this.rightBlink >= this.blinkLimit && !visible) {
                int side = 0;
                if (22 - this.level.road.lane < 0) {
                    side = 1;
                }
                if (Math.abs(22 - this.level.road.lane) > 28) {
                    side = side == 0 ? 1 : 0;
                }
                target.setColor(0, 255, 255);
                if (side == 0) {
                    this.edgeSprites[1].setPosition(609, 167);
                    this.edgeSprites[1].paint(target);
                    this.arrowSprite.setFrame(this.rightCount);
                    this.arrowSprite.setPosition(609 - this.spriteSize, 180 - this.spriteSize / 2);
                    this.arrowSprite.paint(target);
                } else {
                    this.edgeSprites[0].setPosition(0, 167);
                    this.edgeSprites[0].paint(target);
                    this.arrowSprite.setFrame(this.rightCount);
                    this.arrowSprite.setPosition(31, 180 - this.spriteSize / 2);
                    this.arrowSprite.paint(target);
                }
            }
        }
        // Both blink counters cycle through 0 to 6.
        this.leftBlink = this.leftBlink < 6 ? (byte) (this.leftBlink + 1) : 0;
        this.rightBlink = this.rightBlink < 6 ? (byte) (this.rightBlink + 1) : 0;
        // The timer shows whole seconds left, computed from the wall-clock elapsed time.
        this.effects.paintTimer(target, this.timerX, this.timerY, (int) ((this.level.duration - this.elapsed) / 1000L), this.timerSprite, 0);

        // Intro: title slides in, then the start banner zooms
        if (!this.playing) {
            // Intro: level.state is forced to -1 so simulation and input stay idle, and track 27
            // is a candidate.
            this.selectIfBetter(27);
            this.level.state = -1;
            // countdown runs from 75 down to 1 and stays there. countdownFrame starts counting
            // only once countdown is below 2, and stops at 15.
            if (this.countdown > 1) {
                this.countdown--;
            }
            if (this.countdownFrame < 15 && this.countdown < 2) {
                this.countdownFrame++;
            }
            if (this.countdown > 0) {
                if (this.countdown > 15) {
                    // Title slide: the offset jumps to 180, then loses a fifteenth each frame
                    // (180, 168, 157, 147 and so on). Integer division stops the decay once the
                    // offset is below 15.
                    if (this.slideOffset == 0) {
                        this.slideOffset = 180;
                    } else {
                        this.slideOffset -= this.slideOffset / 15;
                    }
                    this.effects.fadeImage(target, this.pixelBuffer, this.titleWidth, this.titleHeight, this.sourceRgb, this.titleWidth, this.titleHeight, 0, 15);
                    // Centred horizontally at y = 180 + slideOffset - 14, so the title ends close
                    // to the vertical centre.
                    target.drawRGB(this.pixelBuffer, 0, this.titleWidth, 640 - this.titleWidth >> 1, 180 + this.slideOffset - 14, this.titleWidth, this.titleHeight, true);
                } else if (this.countdown > 1) {
                    // From countdown 15 to 2 the title fades into a taller buffer of height
                    // titleHeight + 2 * (15 - countdown), 26 pixels taller at countdown 2. Its y
                    // is (360 - extra) >> 1, because subtraction binds before the shift, which
                    // gives 167 at countdown 2.
                    int height = this.titleHeight + 2 * (15 - this.countdown);
                    this.effects.fadeImage(target, this.pixelBuffer, this.titleWidth, height, this.sourceRgb, this.titleWidth, this.titleHeight, 15 - this.countdown, 15);
                    target.drawRGB(this.pixelBuffer, 0, this.titleWidth, 640 - this.titleWidth >> 1, 360 - (height - this.titleHeight) >> 1, this.titleWidth, height, true);
                }
            }
            // Start overlay zoom: countdownFrame 1 to 15 each add 50 / (16 - frame) to the width
            // and 15 / (16 - frame) to the height. These total 161 and 45, so the last frame is
            // 221 by 75, which fits in the 28800-int buffer.
            if (this.countdown < 2) {
                this.zoomWidth += 50 / (16 - this.countdownFrame);
                this.zoomHeight += 15 / (16 - this.countdownFrame);
                int width = 60 + this.zoomWidth;
                int height = 30 + this.zoomHeight;
                this.effects.fadeImage(target, this.pixelBuffer, width, height, this.overlayRgb, this.overlayWidth, this.overlayHeight, this.countdownFrame, 10);
                target.drawRGB(this.pixelBuffer, 0, width, 640 - width >> 1, 355 - (height - this.overlayHeight) >> 1, width, height, true);
            }
            // The intro ends on the frame countdownFrame reaches 15. The language images are
            // released, the level clock is pinned to levelTime, the level is loaded again, and
            // play begins in state 0 with the intro counters reset.
            if (this.countdown == 1 && this.countdownFrame == 15) {
                MenuScreen.unloadGroup(new int[]{MenuScreen.langImageIds[MenuScreen.languageIndex], MenuScreen.langImageIds[MenuScreen.languageIndex] + 1}, 2);
                MenuScreen.unloadGroup(new int[]{MenuScreen.langImageIds[MenuScreen.languageIndex], MenuScreen.langImageIds[MenuScreen.languageIndex] + 1}, 2);
                try {
                    MenuScreen.commitLoad();
                } catch (Exception e) {
                }
                this.level.clock.lastTime = this.levelTime;
                this.level.load(MenuScreen.saveSlot);
                this.playing = true;
                this.pixelBuffer = null;
                this.overlayRgb = null;
                this.overlayRgb = null;
                this.level.state = 0;
                this.zoomWidth = 0;
                this.zoomHeight = 0;
                this.slideOffset = 0;
                this.countdown = 75;
                this.countdownFrame = 0;
            }
        }

        // The score stays at the HUD while level.state is neither 254 nor 255.
        if (this.level.state != this.STATE_SCORE_SLIDE && this.level.state != this.STATE_RESULT_HOLD) {
            MenuScreen.drawScore(target, this.hudX, this.hudY2, (int) this.level.score, 7, this.tickSprite, 0, false);
        } else {
            // Game over: move the score to the banner position
            target.setColor(0);
            // Game-over slide on a black screen: the score moves in a straight line from (hudX,
            // hudY2) to (bannerX, bannerY) over slideFrames = 120 frames, and the state becomes 255 on
            // the frame after transitionStep reaches 120. Example: step 60 puts it at x 119 + 224
            // * 60 / 120 = 231 and y 10 + 170 * 60 / 120 = 95.
            target.fillRect(0, 0, 640, 360);
            this.level.state = this.transitionStep == this.slideFrames ? this.STATE_RESULT_HOLD : this.level.state;
            if (this.transitionStep < this.slideFrames) {
                this.transitionStep++;
            }
            this.transX = this.hudX + (this.bannerX - this.hudX) * this.transitionStep / this.slideFrames;
            this.transY = this.hudY2 + (this.bannerY - this.hudY2) * this.transitionStep / this.slideFrames;
            MenuScreen.drawScore(target, this.transX, this.transY, (int) this.level.score, 7, this.tickSprite, 2, false);
        }

        // Time-up banner fade, starting 30 pixels wider and 60 taller than the banner. The extra
        // size loses 1 / (16 - fadeFrame) each frame; at fadeFrame 15 the divisor is 1, so the
        // banner lands at exactly its own size. That same frame switches to state 253, and the
        // banner keeps drawing at that size while 253 lasts.
        if (this.level.state == this.STATE_TIME_UP || this.level.state == this.STATE_BANNER_HOLD) {
            this.level.state = this.fadeFrame == 15 ? this.STATE_BANNER_HOLD : this.level.state;
            this.zoomWidth -= this.zoomWidth / (16 - this.fadeFrame);
            this.zoomHeight -= this.zoomHeight / (16 - this.fadeFrame);
            int width = this.fadeWidth + this.zoomWidth;
            int height = this.fadeHeight + this.zoomHeight;
            this.effects.fadeImage(target, this.pixelBuffer, width, height, this.sourceRgb, this.fadeWidth, this.fadeHeight, 15 - this.fadeFrame, 15);
            target.drawRGB(this.pixelBuffer, 0, width, 640 - width >> 1, 355 - (height - this.fadeHeight) >> 1, width, height, true);
            if (this.fadeFrame < 15) {
                this.fadeFrame++;
            }
        }
        // Per-digit fade. The extra size is reset to 160 by 10 on every frame above and then cut
        // by 1 / (5 - fadeFrame), giving widths 128, 120, 107, 80 and 0 over fadeFrame 0 to 4.
        if (this.digitMark >= this.DIGIT_MARK_BASE && this.digitMark <= this.DIGIT_MARK_BASE + 10) {
            this.zoomWidth -= this.zoomWidth / (5 - this.fadeFrame);
            this.zoomHeight -= this.zoomHeight / (5 - this.fadeFrame);
            int width = this.fadeWidth + this.zoomWidth;
            int height = this.fadeHeight + this.zoomHeight;
            this.effects.fadeImage(target, this.pixelBuffer, width, height, this.sourceRgb, this.fadeWidth, this.fadeHeight, 4 - this.fadeFrame, 50);
            target.drawRGB(this.pixelBuffer, 0, width, 640 - width >> 1, 355 - (height - this.fadeHeight) >> 1, width, height, true);
            if (this.fadeFrame < 4) {
                this.fadeFrame++;
            }
        }
        // State 253 holds for bannerHoldFrames (60) frames, then state 254 starts the score slide.
        if (this.level.state == this.STATE_BANNER_HOLD) {
            this.level.state = this.bannerHoldTimer == this.bannerHoldFrames ? this.STATE_SCORE_SLIDE : this.level.state;
            if (this.bannerHoldTimer < this.bannerHoldFrames) {
                this.bannerHoldTimer++;
            }
        }
        // State 255 counts resultHoldFrames frames. Once resultHoldTimer equals 60, the best score, the
        // achievements and openRestartMenu(true) run on that frame and on any later frame still in state
        // 255.
        if (this.level.state == this.STATE_RESULT_HOLD) {
            if (this.resultHoldTimer == this.resultHoldFrames) {
                if (MenuScreen.scores[MenuScreen.saveSlot] < this.level.score) {
                    MenuScreen.scores[MenuScreen.saveSlot] = (int) this.level.score;
                }
                this.updateAchievements();
                MenuScreen.openRestartMenu(true);
            }
            if (this.resultHoldTimer < this.resultHoldFrames) {
                this.resultHoldTimer++;
            }
        }

        // Background music selection
        if (MenuScreen.soundLabelIds[MenuScreen.soundIndex] == 171) {
            // Track 0 is a candidate only while the sound setting holds 171.
            this.selectIfBetter(0);
        } else {
            this.clearSelection(0);
        }
        // Unless the sound setting is 173, a chosen track starts when it is not already current
        // and level.state is below 252. The player is stopped when nothing is chosen or the end
        // sequence has passed 252. With 173, no track is chosen.
        if (MenuScreen.soundLabelIds[MenuScreen.soundIndex] != 173) {
            if (this.selectedIndex != 32 && MenuScreen.currentTrack != this.selectedIndex && this.level != null && this.level.state < this.STATE_TIME_UP) {
                MenuScreen.playTrack(this.selectedIndex);
            }
            if (MenuScreen.currentTrack != -1 && (this.selectedIndex == 32 || this.level != null && this.level.state > this.STATE_TIME_UP)) {
                MenuScreen.stopPlayer();
            }
        } else {
            this.selectedIndex = 32;
        }

        // The menu icon sits at the bottom-right corner, overhanging by 5 pixels. It is hidden
        // from state 254 on and on capture frames.
        this.menuSprite.setPosition(640 - this.menuSprite.getWidth() + 5, 360 - this.menuSprite.getHeight() + 5);
        if (this.level != null && this.level.state < this.STATE_SCORE_SLIDE && !this.captureScreen) {
            this.menuSprite.paint(target);
        }
        // screenshotTaken lasts exactly one frame, the one that skipped the elapsed update.
        if (this.screenshotTaken) {
            this.screenshotTaken = false;
        }
        // A capture shades the off-screen frame and then saves. Once the end sequence has begun
        // (state 252 or above) this is skipped and the flag is only cleared.
        if (this.captureScreen && this.level.state < this.STATE_TIME_UP) {
            // Darken the captured frame with translucent 8x8 tiles
            int[] shade;
            // Fills all 64 entries with shade[0] by doubling: copies of 1, 2, 4, 8, 16 and 32
            // entries.
            int length = (shade = new int[64]).length;
            shade[0] = 2063597568;
            for (int filled = 1; filled < length; filled += filled) {
                System.arraycopy(shade, 0, shade, filled, length - filled < filled ? length - filled : filled);
            }
            // 80 by 45 tiles of 8 pixels cover exactly 640 by 360: MicroEmulator's drawRGB throws past the
            // canvas; they are drawn with alpha.
            for (int row = 0; row < 45; row++) {
                for (int col = 0; col < 80; col++) {
                    this.canvasGraphics.drawRGB(shade, 0, 8, 8 * col, 8 * row, 8, 8, true);
                }
            }
            // Returns early, skipping the final clear below, so captureScreen is reset here
            // instead.
            MenuScreen.stopAudio();
            MenuScreen.openLevelSelect(true);
            this.captureScreen = false;
            this.screenshotTaken = true;
            return;
        }
        this.captureScreen = false;
    }

    /**
     * Turns touch samples into a gesture code in swipe. In input mode 0 the code comes from the
     * movement across recent samples; otherwise it comes from where a tap lands relative to the
     * screen centre. (-1, -1) signals a release.
     */
    public final void handleTouch(int x, int y) {
        if (MenuScreen.inputMode == 0) {
            // Swipe: sum the movement over the recent touch points
            int count = 0;
            int deltaX = 0;
            int deltaY = 0;
            // Sums the four consecutive differences of the stored samples, skipping pairs with an
            // empty slot, while shifting the history down one place. Each pair is read before its
            // left slot is overwritten, so the sums use the samples as they were before this call.
            for (int i = 0; i < 4; i++) {
                if (this.recentX[i + 1] != -1 && this.recentX[i] != -1) {
                    deltaX += this.recentX[i + 1] - this.recentX[i];
                    deltaY += this.recentY[i + 1] - this.recentY[i];
                    count++;
                }
                this.recentX[i] = this.recentX[i + 1];
                this.recentY[i] = this.recentY[i + 1];
            }
            // A gesture needs at least two valid pairs, some motion, and a current sample that is
            // not a release. The larger axis wins and ties go to x. Example: x samples 100, 110,
            // 125 with y 200, 200, 201 give deltaX 25, deltaY 1 and count 2, so gesture 4.
            if ((deltaX != 0 || deltaY != 0) && x != -1 && y != -1 && count > 1) {
                if (Math.abs(deltaY) > Math.abs(deltaX)) {
                    this.swipe.pending = 1;
                    if (deltaY < 0) {
                        this.swipe.gesture = 8;
                    } else {
                        this.swipe.gesture = 2;
                    }
                } else {
                    this.swipe.pending = 1;
                    if (deltaX < 0) {
                        this.swipe.gesture = 1;
                    } else {
                        this.swipe.gesture = 4;
                    }
                }
            }
            // The current sample always goes into slot 4. A release also clears slots 0 to 3, so
            // the next gesture needs fresh samples.
            this.recentX[4] = x;
            this.recentY[4] = y;
            if (x == -1 && y == -1) {
                this.recentX[0] = x;
                this.recentY[0] = y;
                this.recentX[1] = x;
                this.recentY[1] = y;
                this.recentX[2] = x;
                this.recentY[2] = y;
                this.recentX[3] = x;
                this.recentY[3] = y;
                return;
            }
        } else if (x > 0 && y > 0) {
            // Tap: direction from the screen centre
            this.swipe.pending = 1;
            // Tap mode: the boundary slope 576 / 1024 = 0.5625 equals 360 / 640, so the screen's
            // diagonals split it into four wedges. Example: a tap at (100, 50) has 180 - 50 = 130
            // above (220 * 576) >> 10 = 123, so gesture 8. A tap exactly on the centre row or
            // column sets direction but no gesture.
            int dx = x - 320;
            int dy = y - 180;
            if (dx < 0 && dy < 0) {
                if (180 - y > (320 - x) * 576 >> 10) {
                    this.swipe.gesture = 8;
                    return;
                }
                this.swipe.gesture = 1;
                return;
            }
            if (dx > 0 && dy < 0) {
                if (180 - y > (x - 320) * 576 >> 10) {
                    this.swipe.gesture = 8;
                    return;
                }
                this.swipe.gesture = 4;
                return;
            }
            if (dx < 0 && dy > 0) {
                if (y - 180 < (320 - x) * 576 >> 10) {
                    this.swipe.gesture = 1;
                    return;
                }
                this.swipe.gesture = 2;
                return;
            }
            if (dx > 0 && dy > 0) {
                if (y - 180 < (x - 320) * 576 >> 10) {
                    this.swipe.gesture = 4;
                    return;
                }
                this.swipe.gesture = 2;
            }
        }
    }

    /**
     * Maps game actions 1, 6, 2 and 5 to the gesture codes a swipe produces (8, 2, 1 and 4); other
     * actions are ignored, and render applies the gesture on its next frame.
     */
    public final void handleKey(int keyCode, int gameAction) {
        try {
            if (1 == gameAction) {
                this.swipe.pending = 1;
                this.swipe.gesture = 8;
            }
            if (6 == gameAction) {
                this.swipe.pending = 1;
                this.swipe.gesture = 2;
            }
            if (2 == gameAction) {
                this.swipe.pending = 1;
                this.swipe.gesture = 1;
            }
            if (5 == gameAction) {
                this.swipe.pending = 1;
                this.swipe.gesture = 4;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
