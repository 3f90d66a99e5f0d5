/*
 * Runs a menu system whose screens are Vectors in the static screens array, with all state held in
 * static fields. Each frame, updateTransition either advances a pending change to nextScreen (a
 * fade, a counted delay or an immediate switch) or, when idle, calls updateTimers and then
 * paintScreen. enterScreen fills text lists, sprites and panel geometry for nextScreen, wrapping
 * each loadText or loadImage call between addFlags or setFlag plus flushSaves and the matching
 * removal plus flushSaves. Help pages are built by hintIndex and released by clearHelpText, which
 * expects a page to be loaded.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuScreen {

	public int[][] cellSizes = {{1, 1}, {4, 2}, {6, 2}, {20, 4}, {20, 4}, {20, 4}, {6, 6}, {6, 6}, {6, 6}, {6, 6}};
	public boolean selected;

	// menu screens
	public static Vector screens[];

	// timers
	public static long holdStartTime;
	private static long lastUpdateTime;
	public static boolean isHolding = false;

	// text lists
	public static Vector itemLists[] = new Vector[12];
	/**
	 * Chooses which itemLists entry the screens[5] block of enterScreen sizes its panel from;
	 * enterScreen sets it to 10 when entering screens[20].
	 */
	public static int itemListIndex = 0;
	/**
	 * Lines of the current help page; null means no page is loaded, and hintIndex only adds the
	 * text flags in that case.
	 */
	public static Vector textLines = null;
	/**
	 * Height of the help page in pixels: 20 per text line plus the height of each embedded image,
	 * reset together with scrollPos.
	 */
	public static int totalHeight;
	public static int scrollPos;

	// panel
	public static int panelX;
	/**
	 * Set by enterScreen for each screen; for most screens panelY is pageSeconds of that screen
	 * times 60, so a value of 2 gives 120.
	 */
	public static int panelY;

	public static boolean isReady = false;
	public static boolean hasUpdate = false;
	/**
	 * updateTimers sets hasUpdate once more than 3000 ms have passed since this time.
	 */
	public static long lastTouchTime = 0L;
	public static int hintOffsetX = 0;
	public static int frameCounter = 0;
	public static int animTicks = 0;
	public static int previewCount = 0;
	public static int visibleRows = 10;
	public static int scrollStep = 5;
	public static Sprite previewSprite;
	public static Sprite buttonSprite;
	public static byte framePairs[][] = {{0, 1}, {8, 9}, {20, 21}, {26, 27}};
	public static byte selectionMode = 0;
	public static int tickCount = 0;
	public static Sprite cursorSprite;
	public static Sprite cursorSprite2;
	public static long lastPressTime = -1L;
	public static byte firstKey = 110;
	public static byte secondKey = 114;
	public static boolean clipOpen = false;

	// delayed refresh
	public static boolean pendingRefresh = false;
	public static boolean canInput = true;
	/**
	 * pendingRefreshTime, refreshMode, refreshList and refreshIndex hold the arguments of a
	 * refreshItems call that updateTimers runs once 400 ms have passed.
	 */
	public static long pendingRefreshTime = -1L;
	public static int refreshMode;
	public static Vector refreshList;
	public static int refreshIndex;

	public static boolean hasFullVersion = false;
	public static boolean hasMoreGames = false;

	// transition
	public static int fadeMax = 32;
	/**
	 * Chooses a white or a black fade colour; entering screens[1] switches to black and shortens
	 * fadeMax, the number of frames in each half of a fade, to 4.
	 */
	public static boolean whiteFade = true;
	public static Vector currentScreen;
	public static Vector nextScreen;
	public static int currentMode;
	public static boolean isDisabled;
	public static Image fadeImage;
	public static Graphics fadeGraphics;
	public static int fadePixels[];
	/**
	 * Picks the transition kind in updateTransition: 1 fades, 0 waits for transitionFrames to run
	 * out, and 2 and 4 switch at once.
	 */
	public static int nextSelectedId;
	/**
	 * Counts a transition down; the idle branch of updateTransition takes it from 0 to -1, so its
	 * one-time mode-1 refresh runs once.
	 */
	public static int transitionFrames;

	public static byte menuLevel = 0;
	public static int selectedIndex;
	public static int menuState2 = 0;
	public static int focusIndex;
	public static boolean canRepeat = false;

	// language codes
	public static final String languageCodes[] = {"en", "fr", "it", "de", "es", "ru", "pl", "pt", "ab", "ct", "ce", "br"};
	/**
	 * enterScreen passes this value to setRowState as the row of screens[0] that is enabled only
	 * when languageIndex isn't -1.
	 */
	public static final int textIdCount = textIds.length;

	public static App app;
	public static GameFont fontBold;
	public static GameFont fontPlain;
	public static TextEntryField entryField;
	public static boolean hasStarted;
	public static int languageIndex;
	public static boolean isUnlocked;
	public static int refreshDelay;
	public static String version;
	public static long lastActivityTime;
	public static boolean refreshPending;
	public static int delayFrames;
	public static String hintText;

	/**
	 * Resets the cursor of screens[13] to row 0, shows it, and clears isDisabled so that input is
	 * accepted again.
	 */
	public static final void openLevelSelect(boolean paintNow) {
		currentScreen = null;
		setCursorRow(screens[13],0);
		showScreen(screens[13],0);
		isDisabled=false;
	}

	/**
	 * Marks the game as started, stops playback and clears the session before showing screens[7]
	 * with animTicks 4 and menuState2 17.
	 */
	public static final void openRestartMenu(boolean paintNow) {
		hasStarted = true;
		stopPlayer();
		currentScreen = null;
		clearSession();
		showScreen(screens[7],0);
		animTicks=4; menuState2=17;
		isDisabled=false;
	}

	public static final void openOptions(boolean paintNow) {
		currentScreen = null;
		showScreen(screens[7],0);
		// Flag 124 is cleared here; entering screens[20] sets it again.
		if (hasFlag(124)) removeFlag(124,2);
		animTicks=4; menuState2=2;
		isDisabled=false;
	}

	// update timers
	public static final void updateTimers(Vector activeScreen) throws Exception {
		// Runs before the null check on screens, so delayFrames is forced to 400 once more than
		// refreshDelay ms pass after lastActivityTime, even before any menu exists.
		if (refreshPending) {
			if (System.currentTimeMillis()-lastActivityTime>refreshDelay) delayFrames=400;
		}

		// wait for screens
		if (screens==null) return;

		// update refresh
		if (pendingRefresh) {
			// Both flags are cleared before refreshItems runs, so the deferred refresh fires only
			// once; pendingRefreshTime goes back to -1.
			if (System.currentTimeMillis()-pendingRefreshTime>400) {
				pendingRefresh=false; canInput=true;
				refreshItems(refreshMode,refreshList,refreshIndex);
				pendingRefreshTime=-1;
			}
		}

		// hint scrolling
		if (!hasUpdate && System.currentTimeMillis()-lastTouchTime>3*1000) {
			hasUpdate=true;
			// The hint starts at minus the width of image 48, so a 120-pixel image gives
			// hintOffsetX = -120.
			if (hasFlag(48)) hintOffsetX=-loadImage(48).getWidth();
		}

		// timed screens
		if (activeScreen==screens[8]) {
			if (holdStartTime==0) holdStartTime=System.currentTimeMillis();
			if (System.currentTimeMillis()-holdStartTime>500) {
				isHolding=true;
				animTicks=0;
				showScreen(screens[7],0);
				holdStartTime=0;
			}
			return;
		}else
		if (activeScreen==screens[9]) {
			if (holdStartTime==0) holdStartTime=System.currentTimeMillis();
			if (System.currentTimeMillis()-holdStartTime>3000) {
				showScreen(screens[2],0);
				holdStartTime=0;
			}
			return;
		}

		// check for hold down keys
		if (isCreditsScreen()) {
			// On the credits screen, rows 6 and 7 run their action (column 6) on every update
			// while focusIndex equals the row's id (column 5), with no delay.
			if (focusIndex==menuRows[6][5]) runAction(menuRows[6][5],menuRows[6][6]);
			if (focusIndex==menuRows[7][5]) runAction(menuRows[7][5],menuRows[7][6]);
		}

		// Auto-repeat: the actions of rows 0 and 1 run once 500 ms have passed, and the timer then
		// restarts, so they repeat every 500 ms while canRepeat holds.
		if (isRepeatScreen() && canRepeat && System.currentTimeMillis()-holdStartTime>500) {
			if (focusIndex==menuRows[0][5]) runAction(menuRows[0][5],menuRows[0][6]);
			if (focusIndex==menuRows[1][5]) runAction(menuRows[1][5],menuRows[1][6]);
			holdStartTime=System.currentTimeMillis();
		}

		// blinky cursor
		if (activeScreen == screens[15]) {
			entryField.update();
		}
	}

	// set up the next screen
	public static final void enterScreen() {
		// Resets focus and press time, then runs the block whose screen is nextScreen. The
		// comparisons are by reference, so nextScreen must be one of the objects in screens for
		// its block to run.
		focusIndex=16777215; lastPressTime = -1;

		if (nextScreen == screens[20]) {
			if (!hasFlag(124)) {
				setFlag(124,2);
				try { flushSaves(); }catch (Exception ignored) {}
			}
			itemListIndex = 10;
			if (hasMoreGames) itemLists[itemListIndex] = createText(fontBold,"GET MORE GAMES ?",410);
			else {
				stopPlayer();
				// The two texts are joined by a "#separator#" line. hasFullVersion is cleared
				// afterwards, so this two-part text is shown only on the first entry.
				if (hasFullVersion) itemLists[itemListIndex] = createText(fontBold,"" +
					loadText(278)+'\n'+"#separator#"+'\n'+loadText(279),410);
				else itemLists[itemListIndex] = createText(fontBold,loadText(250),410);
				hasFullVersion=false;
			}
		}

		if (nextScreen == screens[9]) {
			holdStartTime=0;
		}

		if (nextScreen == screens[21]) {
			panelX=130; panelY=pageSeconds(screens[21])*60;
		}

		if (nextScreen == screens[1]) {
			// screens[1] uses a black fade of 4 frames per half instead of the white default.
			whiteFade = false;
			fadeMax = 4;

			panelX=190; panelY=pageSeconds(screens[1])*60;
			itemLists[8]=createText(fontBold,loadText(170),410);
			if (hasFlag(49)) {
				try {
					removeFlag(49,2);
					removeFlag(50,2);
					flushSaves();
				}catch (Exception e) { e.printStackTrace(); }
			}
		}

		if (nextScreen == screens[2]) {
			if (hasFlag(51)) {
				try {
					removeFlag(51,2);
					flushSaves();
				}catch (Exception e) { e.printStackTrace(); }
			}

			itemLists[10]=createText(fontBold,loadText(250),410);
			panelX=130; panelY=pageSeconds(screens[2])*60;
		}

		if (nextScreen == screens[0]) {
			// Applies the rule described at textIdCount.
			setRowState(screens[0],textIdCount,languageIndex!=-1);
			panelX=130; panelY=pageSeconds(screens[0])*60;
		}

		if (nextScreen == screens[3]) {
			// The text flag is added and saved, then removed and saved again once itemLists[5] is
			// built. Exceptions are swallowed, so on failure itemLists[5] keeps its old content.
			try {
				addFlags(new int[]{276},1);
				flushSaves();
				itemLists[5] = createText(fontBold,loadText(276),410);
					removeFlags(new int[]{276},1);
					flushSaves();
			}catch (Exception e) { }

			// Row 2 is disabled before the first row is selected.
			setRowState(screens[3],2,false);
			selectFirstRow(screens[3]);
			panelX=130; panelY=pageSeconds(screens[3])*60;
		}

		if (nextScreen == screens[4]) {
			panelX=130; panelY=pageSeconds(screens[4])*60;
		}

		if (nextScreen == screens[6]) {
			// screens[6] and screens[19] build the same three lists and differ only in panelX (130
			// against 189).
			itemLists[4] = createText(fontBold,loadText(246),410);
			itemLists[6]=createText(fontBold,loadText(213),410);
			itemLists[9] = createText(fontBold,loadText(277),410);

			panelX=130; panelY=pageSeconds(screens[6])*60;
		}

		if (nextScreen == screens[14]) {
			clipOpen=true;
			try {
				// All seven texts are loaded inside one add/remove bracket and go to itemLists 0
				// to 3 and 7 to 9.
				addFlags(new int[]{236,237,274,275,243,272,273},1);
				removeFlag(6,2);
				if (!hasFlag(7)) setFlag(7,2);
				flushSaves();
					itemLists[0] = createText(fontBold,loadText(236),410);
					itemLists[1] = createText(fontBold,loadText(237),410);
					itemLists[2] = createText(fontBold,loadText(274),410);
					itemLists[3] = createText(fontBold,loadText(275),410);
					itemLists[7] = createText(fontBold,loadText(243),410);
					itemLists[8] = createText(fontBold,loadText(272),410);
					itemLists[9] = createText(fontBold,loadText(273),410);
					removeFlags(new int[]{236,237,274,275,243,272,273},1);
					flushSaves();
			}catch (Exception e) { }

			panelX=130; panelY=pageSeconds(screens[14])*60;
		}

		if (nextScreen == screens[10]) {
			panelX=130; panelY=pageSeconds(screens[10])*60;
		}

		if (nextScreen == screens[15]) {
			clipOpen=true;
			try {
				removeFlag(6,2);
				if (!hasFlag(7)) setFlag(7,2);
				flushSaves();
			}catch (Exception e) { }

			// A non-empty hintText moves the panel to (50,170) instead of (100,120). The null test
			// comes first because equals is called on hintText.
			if (hintText!=null && !hintText.equals(new String(""))) {
				panelX=50; panelY=170;
			}else {
				panelX=100; panelY=120;
			}
		}

		if (nextScreen == screens[16]) {
			try {
				removeFlag(6,2);
				setFlag(7,2);
				flushSaves();
			}catch (Exception e) { }

			// Sets column 4 of rows 4 and 5 to 1. screens[18] and screens[13] do the same for
			// their own rows, and screens[13] also clears row 8.
			menuRows[4][4]=1;
			menuRows[5][4]=1;
		}

		if (nextScreen == screens[17]) {
			panelX=64; panelY=205;
			// The cursor sprites are built only on the first entry, while both are null. Their
			// frames are 37x37 from image 19 and 55x56 from image 18.
			if (cursorSprite==null && cursorSprite2==null) {
				clipOpen=true;
				try {
						addFlags(new int[]{255,256,257,258,259,260,261,262,263,264,265,266,267},1);
						removeFlag(6,2);
						setFlag(7,2);
						setFlag(19,2);
						setFlag(18,2);
						flushSaves();
						cursorSprite = new Sprite(loadImage(19),37,37);
						cursorSprite2 = new Sprite(loadImage(18),55,56);
						removeFlag(19,2);
						removeFlag(18,2);
						flushSaves();
				}catch (Exception e) { }
			}
		}

		if (nextScreen == screens[18]) {
			try {
				setFlag(42,2);
				flushSaves();
				// The button sprite is rebuilt on every entry, with 8x13 frames.
				buttonSprite = new Sprite(loadImage(42),8,13);
				removeFlag(42,2);
				flushSaves();
			}catch (Exception e) { }

			panelX=145; panelY=80;
			menuRows[2][4]=1;
			menuRows[3][4]=1;
		}

		if (nextScreen == screens[13]) {
			menuRows[0][4]=1;
			menuRows[1][4]=1;
			menuRows[8][4]=0;

			panelX=130; panelY=pageSeconds(screens[13])*60;
		}

		if (nextScreen == screens[19]) {
			itemLists[4] = createText(fontBold,loadText(246),410);
			itemLists[6]=createText(fontBold,loadText(213),410);
			itemLists[9] = createText(fontBold,loadText(277),410);

			panelX=189; panelY=pageSeconds(screens[19])*60;
		}

		if (nextScreen == screens[7]) {
			frameCounter=0;
			previewCount=0;
		}

		// center the text panel vertically
		if (nextScreen == screens[5]) {
			int lines=itemLists[itemListIndex].size();
			// Uses 16 px per line, so 5 lines give panelY 80 and panelX 120 - 40 = 80.
			panelX=120-((16*lines)>>1); panelY=16*lines;
		}
	}

	// load a help page and measure its height
	public static final void hintIndex(int index) {
		// The text flags are added only while textLines is null. Page 5 instead gets the version
		// inserted, and its characters are reversed for language code "ab", so "v1.2" becomes
		// "2.1v".
		try {
			addFlags(new int[]{103,104,105,106,107,108,109,110,111,112,112,113,114,115,116,117,118,119,120,121,122,123,20},2);
			if (textLines==null) {
				addFlags(new int[]{238,239,240,242,241,284},1);
			}
			flushSaves();

			if (index==5) {
				String log=loadText(242);
				String versionText="v"+version;
				if (languageIndex>0 && languageCodes[languageIndex].equals(new String("ab"))) {
					String reverseVersion="";
					for (int c=versionText.length()-1; c>=0; --c) reverseVersion+=versionText.charAt(c);
					versionText=reverseVersion;
				}
				// Replaces the first "#MIDlet-Version#". If the marker is missing, indexOf returns
				// -1, substring throws, and the catch below leaves textLines and the height values
				// unchanged.
				log=log.substring(0,log.indexOf("#MIDlet-Version#"))+versionText+
					log.substring(log.indexOf("#MIDlet-Version#")+"#MIDlet-Version#".length());
				textLines = createText(fontBold,log,620);
			}else
			if (!isUnlocked && index==1) textLines=createText(fontPlain,loadText(284),620);
			else textLines=createText(fontPlain,loadText(238+index),620);

			scrollPos=0; totalHeight=0;
			for (int y=0,i; y<textLines.size(); y++) {
				if (textLines.elementAt(y).toString().startsWith("#image:")) {
					// "#image:N" lines are measured by image N+102, so "#image:3" adds the height
					// of image 105.
					i=Integer.parseInt(textLines.elementAt(y).toString().substring(7))-1;
					totalHeight+=loadImage(i+103).getHeight();
				}else totalHeight+=20;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		// Column 4 of rows 6 and 7 is set even when loading failed; clearHelpText sets it back to
		// 0.
		menuRows[6][4] = 1;
		menuRows[7][4] = 1;
	}


	/**
	 * Undoes hintIndex. If no page is loaded, removeAllElements throws and the catch skips the
	 * final flushSaves, though the flag removals have already run.
	 */
	public static final void clearHelpText() {
		try {
			removeFlags(new int[]{103,104,105,106,107,108,109,110,111,112,112,113,114,115,116,117,118,119,120,121,122,123,20},2);
			removeFlags(new int[]{238,239,240,242,241,284},1);
			textLines.removeAllElements();
			textLines=null;
			flushSaves();
		}catch (Exception ignored) { }

		menuRows[6][4] = 0;
		menuRows[7][4] = 0;
	}

	// draw panel border
	public static final void drawPanel(Graphics canvas,int panelY,int panelH,int panelBorder,int alignOffset) {
		// The top edge sits at panelY minus the height of image 15. Images 15 and 17 go at the top
		// left and right, 14 and 16 at the bottom left and right, image 12 is tiled one pixel at a
		// time along the top and bottom, and image 13 down both sides. panelBorder insets the left
		// side and alignOffset insets the right side from width 640.
		int arrowY=panelY-loadImage(15).getHeight();
		int borderH=panelH+loadImage(15).getHeight();
		canvas.drawImage(loadImage(15),0+panelBorder,arrowY,0);
		canvas.drawImage(loadImage(17),640-alignOffset-loadImage(17).getWidth(),arrowY,0);

		int x1=loadImage(15).getWidth()+panelBorder;
		int x2=640-loadImage(17).getWidth()-alignOffset;
		int y2=arrowY+borderH;
		for (int x = x1; x < x2; x++) {
			canvas.drawImage(loadImage(12),x,arrowY,0);
			canvas.drawImage(loadImage(12),x,y2,0);
		}
		int rightX=640-loadImage(13).getWidth()-alignOffset;
		for (int y = arrowY+loadImage(15).getHeight(); y < y2; y++) {
			canvas.drawImage(loadImage(13),0+panelBorder,y,0);
			canvas.drawImage(loadImage(13),rightX,y,0);
		}
		canvas.drawImage(loadImage(14),0+panelBorder,y2,0);
		canvas.drawImage(loadImage(16),640-loadImage(16).getWidth()-alignOffset,y2,0);
	}

	// is credits menu?
	public static final boolean isCreditsScreen() { return currentScreen==screens[11]; }

	// check if extra screen
	public static final boolean isExtraScreen() {
		return currentScreen==screens[11] || currentScreen==screens[17];
	}

	// is row used?
	public static final boolean isRowVisible(int selected) {
		// True only for the listed row indices of screens[1], screens[3] and screens[13]; every
		// other screen gives false.
		boolean identified=false;

		if (currentScreen==screens[1] && selected==0) identified=true;

		if (currentScreen==screens[3] && (selected==0||selected==1||selected==2||selected==5)) identified=true;

		if (currentScreen==screens[13] && (selected==2||selected==3||selected==4)) identified=true;

		return identified;
	}

	// disable the languages that are not in the given list
	public static final void addLanguageItems(Vector list,String languageNames) {
		// Row i of list matches languageCodes[i] through a substring test, so "en,fr" disables
		// rows 2 to 11. A null list leaves every row as it is.
		if (languageNames!=null) for (int i=0; i<languageCodes.length; i++)
			if (languageNames.indexOf(languageCodes[i])==-1) setRowState(list,i,false);
	}

	// hide preview picture
	public static final void hidePreview() {
		try {
			removeFlags(new int[]{6,46},2);
			flushSaves();
		}catch (Exception ignored) {}
		// previewCount counts both hides and shows; entering screens[7] resets it to 0.
		previewCount++; previewSprite=null;
	}

	// show preview image
	public static final void showPreview() {
		try {
			// Flag 30 is removed once the 20x20-frame sprite exists, while flags 6 and 46 stay
			// until hidePreview.
			addFlags(new int[]{6,46,30},2);
			flushSaves();
			previewSprite = new Sprite(loadImage(30),20,20);
			removeFlag(30,2);
			flushSaves();
		}catch (Exception ignored) {}
		previewCount++;
	}

	// prepare fade
	public static final void prepareFade() {
		// Runs only for fades. The 640x360 image is created once and reused, and the current
		// screen is captured into it. The 230400-entry buffer (640*360) is filled only when first
		// allocated; drawFadeFrame refills it on every frame.
		if (nextSelectedId==1) {
			if (fadeGraphics==null) {
				fadeImage=Image.createImage(640,360);
				fadeGraphics=fadeImage.getGraphics();
			}
			paintScreen(fadeGraphics);
			if (fadePixels==null) {
				if (fadePixels==null) fadePixels=new int[230400];

				// fill with color
				int step=1; int bufferLength=230400;
				if (whiteFade) fadePixels[0]=0xffffffff;
				else fadePixels[0]=0xff000000;
				while (step<bufferLength) {
					// Doubling fill: each pass copies the filled prefix onto the next stretch of
					// at most step entries, so 18 passes cover 230400 entries.
					System.arraycopy(fadePixels,0,fadePixels,step,(bufferLength-step<step?bufferLength-step:step));
					step+=step;
				}
			}
		}
	}

	// update transition
	public static final void updateTransition(Graphics canvas) throws Exception {
		// no transition running
		if (transitionFrames<=0 && nextScreen == null) {
			if (transitionFrames==0) {
				if (currentMode==1) refreshItems(5,currentScreen,-1);
				transitionFrames--;
			}

			updateTimers(currentScreen);
			paintScreen(canvas);
			return;
		}

		switch (nextSelectedId) {
			case 1: // fade
				// With fadeMax 32, the first capture happens at 66. x then runs from -32 through
				// 1, where the screen switches and is recaptured, up to 33. Its absolute value
				// makes the overlay rise to full colour and then fall away.
				if (transitionFrames==fadeMax*2+3-1) prepareFade();
				int x=(fadeMax+1-(--transitionFrames));
				if (transitionFrames==fadeMax) {switchScreen(); prepareFade(); }
				drawFadeFrame(canvas,x*(x<0?-1:1));
				break;
			case 0: // switch once the frames have run out
				// isDisabled stays true while frames remain, and the screen switches when the
				// count reaches zero.
				if (!(isDisabled=--transitionFrames>0)) switchScreen();
				paintScreen(canvas);
				break;
			case 2:
				switchScreen(); transitionFrames=0; paintScreen(canvas);
				break;
			case 4:
				transitionFrames=0;
				switchScreen();
				paintScreen(canvas);
				break;
		}
	}

	public static final void drawFadeFrame(Graphics canvas,int x) {
		canvas.drawImage(fadeImage,0,0,0);
		if (x<fadeMax+1) {
			canvas.drawRGB(fadePixels,0,640,0,0,640,360,true);

			int step=1; int bufferLength=230400;
			// With fadeMax 32 and x 16, opacity = 255*16/32 = 127. The buffer drawn above still
			// holds the previous call's alpha, so the overlay lags one frame.
			int opacity=(255*(fadeMax-x))/fadeMax;
			fadePixels[0]=opacity<<24;
			if (whiteFade) fadePixels[0]|=0x00ffffff;
			while (step<bufferLength) {
				System.arraycopy(fadePixels,0,fadePixels,step,(bufferLength-step<step?bufferLength-step:step));
				step+=step;
			}
		}
	}

	// repaint menu screen
	public static final void paintScreen(Graphics canvas) {
		// check for valid state
		if (currentScreen==null) return;

		// paint screen content
		if (canvas!=null) canvas.setClip(0,0,640,360);
		switch (currentMode) {
			case 0: paintItems(canvas); break;
			case 1: paintBackground(canvas); break;
		}
	}

}
