/*
 * Holds the menu code's shared state in static fields and provides helpers for wrapping text,
 * painting sprite digits and drawing a burst of rays. The static initializer runs once, when the
 * class loads. It seeds the random generator and builds two identical CRC-32 lookup tables. It
 * then reads two counts and a list of byte entries from the /header resource, sets the PNG
 * template and calls allocate with a count and a label for each menu, then resets the session,
 * sound and network fields. drawRays takes its angle steps and length divisors from stepTable,
 * whose first column initStepTable rebuilds partly from randomBelow.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.media.Manager;

public final class MenuScreen {
	/**
	 * Each row is {angle step, length divisor} for one ray pair in drawRays; that loop reads rows
	 * 0 to 8, and initStepTable rewrites only the first column.
	 */
	public int[][] stepTable = { { 1, 1 }, { 4, 2 }, { 6, 2 }, { 20, 4 }, { 20, 4 }, { 20, 4 }, { 6, 6 }, { 6, 6 }, { 6, 6 }, { 6, 6 } };
	/**
	 * drawRays reads this with indexes 0 to 255; entries are signed bytes, so a length shifted
	 * left by 7, multiplied by an entry and shifted right by 14 becomes length * entry / 128.
	 * Read with indices masked to 0..255. Each entry is multiplied by a radius shifted left by 7,
	 * then shifted right by 14, which equals radius*entry/128.
	 */
	public byte[] sineTable;
	public boolean tableReady;
	public byte tableFlag;
	public static long lastPollTime;
	public static int pollCount;
	private static long lastFrameTime;
	public static Vector[] layerLists = new Vector[12];
	public static int layerCount = 0;
	public static Vector pendingEvents = null;
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	public static boolean fireHeld = false;
	public static boolean touchActive = false;

	// Nothing sets touchActive, so the wide layout is used.
	public static boolean isTouchMode() {
		return touchActive;
	}

	// Called from GameView's catch blocks; the error is dropped.
	public static void reportError() {
	}
	public static long frameStartTime = 0L;
	public static int scrollX = 0;
	public static int offsetX = 0;
	public static int loadProgress = 0;
	public static int lineSpacing = 10;
	public static int margin = 5;
	public static Image bufferImage;
	public static Sprite digitSprite;
	public static Sprite iconSprite;
	public static Sprite frameSprite;
	public static byte animFrame;
	/**
	 * Frames for the fifth animated sprite, cycled by animStep from 0 to 3.
	 */
	public static byte[] blinkFrames = { 40, 43, 44, 43 };
	public static byte[][] framePairs = { { 0, 1 }, { 8, 9 }, { 20, 21 }, { 26, 27 } };
	public static long animTimer = 0L;
	public static byte animDirection = 0;
	public static int cursorX = 0;
	public static int cursorY = 0;
	public static Sprite leftSoftkeySprite;
	public static Sprite rightSoftkeySprite;
	public static byte topItem = 0;
	public static byte visibleItems = 0;
	public static long keyRepeatTime = -1L;
	public static byte screenLogo = 101;
	public static byte screenSplash = 102;
	public static byte screenMainMenu = 103;
	public static byte screenResume = 104;
	public static byte screenGameType = 105;
	public static byte screenOptions = 106;
	public static byte screenLanguage = 107;
	public static byte screenHelp = 108;
	public static byte screenAbout = 109;
	public static byte screenQuit = 110;
	public static byte screenLeaderboard = 111;
	public static byte screenLeaderboardChoice = 112;
	public static byte screenAchievements = 113;
	public static byte screenSoundSetup = 114;
	public static byte screenQuitGame = 115;
	public static byte screenQuitApp = 116;
	public static byte screenGame = 117;
	public static int screenTimer = 0;
	public static boolean transitionActive = false;
	public static boolean menuLocked = false;
	public static boolean dialogOpen = false;
	public static boolean firstRun = true;
	public static long splashStartTime = -1L;
	public static int splashIndex;
	public static Vector helpLines;
	public static int helpScroll;
	public static boolean scrollUpEnabled = false;
	public static boolean scrollDownEnabled = false;
	public static Image titleImage;
	public static Image backgroundImage;
	public static boolean imagesLoaded = false;
	public static int marqueeX = 0;
	public static int marqueeY = 0;
	public static int marqueeStep = 32;
	public static boolean soundPromptPending = true;
	private static final int[] languageMenuCounts = { 6, 9, 5, 5, 7, 4, 1, 1, 7, 7, 7, 3 };
	public static Vector menuItems;
	public static Vector menuActions;
	public static int menuItemCount;
	public static int[] menuItemIds;
	public static Vector menuStack;
	public static int menuDepth;
	public static boolean showSoftkeys;
	public static boolean showArrows;
	public static boolean showTitle;
	public static Image backBuffer;
	public static Graphics backGraphics;
	public static int[] rgbBuffer;
	public static int rgbWidth;
	public static int rgbHeight;
	public static byte fadeLevel = 127;
	public static byte fadeDirection = 0;
	public static boolean fading = false;
	public static Vector messageQueue = new Vector();
	public static byte[] settings = new byte[23];
	public static boolean vibrationEnabled = true;
	public static boolean gameStarted;
	public static int tickCount;
	public static Thread gameThread;
	/**
	 * Declared volatile so that a write made by one thread is seen by reads in another.
	 */
	public static volatile int threadState;
	public static boolean pauseRequested;
	public static boolean resumeRequested;
	public static boolean exitRequested;
	public static int queuedPressKey;
	public static int pendingPressKey;
	public static int queuedReleaseKey;
	public static int pendingReleaseKey;
	public static boolean pressQueued;
	public static boolean pressPending;
	public static boolean releaseQueued;
	public static boolean releasePending;
	public static int dragDeltaX;
	public static int dragDeltaY;
	public static boolean touchScrolling = false;
	public static int touchScrollOffset = 0;
	public static int touchScrollLimit;
	public static GameScreen overlay;
	public static boolean overlayVisible = false;
	public static boolean overlayClosing = false;
	public static byte overlayResult = 0;
	public static boolean restartPending = false;
	public static boolean exitPending = false;
	/**
	 * Indexed in parallel with textIds and langImageIds; all three hold 12 entries,
	 * and languageCount is taken from textIds.length, so adding a language means growing
	 * all three arrays together.
	 * Indexed by languageIndex; only the code "ab" at an index above 0 switches painting to
	 * right-to-left.
	 // language codes
	 */
	public static final String[] languageCodes = { "en", "fr", "it", "de", "es", "ru", "pl", "pt", "ab", "ct", "ce", "br" };
    public static GameScreen canvas;
    /**
     * String ids of the language buttons, one per entry; the button whose id is 166 is always
     * drawn right-to-left, every other one left-to-right.
     */
    public static final int[] textIds = {151, 153, 155, 152, 154, 159, 162, 156, 166, 167, 168, 164};
    public static final int[] vibrationLabelIds = {175, 174};
    public static final int[] stateButtonIds = {209, 210};
  private static DataInputStream resourceStream;
    public static final int[] soundLabelIds = {173, 171};
	public static final int[] languageNameIds = { 151, 153, 155, 152, 154, 159, 162, 156, 166, 167, 168, 164 };
	public static final int[] langImageIds = { 57, 60, 63, 66, 69, 72, 75, 78, 81, 84, 87, 90 };
	public static final int[] layoutRows = { 2, 6 };
	public static final int languageCount = textIds.length;
	public static final int[] choiceTextIds = { 173, 171 };
	public static final int[] toggleTextIds = { 175, 174 };
	public static final int[] confirmTextIds = { 208, 207 };
	public static final int[] soundTextIds = { 209, 210 };
	public static final int choiceCount = soundLabelIds.length;
	public static final int toggleCount = vibrationLabelIds.length;
	public static final int soundChoiceCount = stateButtonIds.length;
	/**
	 * Holds 11 indexes covering 0 to 11 except 4, so one of the twelve languages is left out of
	 * this ordering.
	 */
	public static final byte[] languageOrder = { 0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11 };
	public static final byte[] mazeSequence = { 7, 1, 1, 1, 1, 1, 4, 0, 0, 4, 4, 3, 1, 3, 3, 3, 3, 3, 3, 3, 3, 2, 1, 2, 5, 6, 3,
			8, 1, 0, 0, 0, -1 };
	public static final short[][] pointPairs = { { 326, 253 }, { 331, 213 }, { 245, 126 }, { 160, 294 }, { 225, 256 } };

	public static final short[][] menuRows = {
			{ 560, 120, 640, 180, 1, -1, 1 },
			{ 560, 260, 640, 320, 1, -2, 6 },
			{ 85, 140, 165, 220, 0, -3, 2 },
			{ 475, 140, 555, 220, 0, -4, 5 },
			{ 5, 0, 85, 80, 0, -3, 2 },
			{ 555, 0, 635, 80, 0, -4, 5 },
			{ 280, 2, 360, 52, 0, -1, 1 },
			{ 280, 285, 360, 335, 0, -2, 6 },
			{ 568, 288, 640, 360, 0, -7, 8 },
	};

	/**
	 * The string has 26 letters, 10 digits and a space, 37 characters in all, so this value is 36,
	 * the index of the final space.
	 */
	public static final int charCount = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".length() - 1;
	/**
	 * Seed for nextRandom; a zero seed stays zero and makes every call return -1.
	 */
	public static int randomSeed;
	/**
	 * Table of 256 entries that crc32 indexes with a byte value; it must be filled before crc32
	 * runs.
	 */
	public static int[] crcTable;
	public static Image logoImage;
	public static Graphics screenGraphics;
	private static int extraCount;
	private static boolean initDone;
	/**
	 * Per-slot request bits: bit 0 keeps raw data and bit 1 keeps the decoded object. Bits 2 and 3,
	 * set through releaseSprite, mark those same two for release on the next loadUpTo pass.
	 */
	private static byte[] flagBytes;
	private static String[] resourceNames;
	/**
	 * Cumulative entry counts: resource file n holds slots offsetTable[n] up to offsetTable[n+1] -
	 * 1, so offsetTable[0] stays 0.
	 */
	private static int[] offsetTable;
	/**
	 * Decode type per keyed entry, read only when header bit 1 is set and otherwise 0, which
	 * decodeBlock treats as raw bytes.
	 */
	private static byte[] typeBytes;
	private static byte[][] stateTable;
	private static Object[] cacheObjects;
	/**
	 * Maps any id, masked to its low 16 bits, to a slot; keyed ids are refreshed by rebuildIndex and
	 * the rest map to themselves.
	 */
	private static int[] indexMap;
	/**
	 * Slot number of the next entry the open resourceStream would deliver; it only has meaning while
	 * that stream is open.
	 */
	private static int loadCursor;
	private static DataInputStream headerStream;
	/**
	 * Number of values each state key can take; a keyed entry's combination count is the product
	 * over its keys.
	 */
	private static byte[] dimensionBytes;
	private static byte[] stateBytes;
	private static byte[][] frameTable;
	private static byte[][] keyBlocks;
	/**
	 * baseIndex[e] is the first id at or past KEYED_ID_COUNT owned by keyed entry e, and
	 * baseIndex[e+1] ends its range.
	 */
	private static int[] baseIndex;
	/**
	 * Keyed entry that owns each slot, used by decodeBlock to find the slot's type.
	 */
	private static int[] ownerIndex;
	private static final byte[] pngTemplate;
	public static int[] crcTable2;
	/**
	 * Each constant below is the first id of a button range checked in paintMenu; their values are
	 * set outside paintMenu.
	 */
	public static final int menuBackButtonStart;
	public static final int menuOkButtonStart;
	public static final int levelButtonStart;
	public static final int resumeMenuButtonStart;
	public static final int gameTypeButtonStart;
	public static final int optionMenuButtonStart;
	public static final int textButtonStart;
	public static final int helpMenuButtonStart;
	public static final int leaderboardButtonStart;
	public static final int leaderboardChoiceButtonStart;
	public static final int soundSetupButtonStart;
	public static final int quitGameAskButtonStart;
	public static int menuLevel;
	public static App app;
	public static BitmapFont fontBig;
	public static BitmapFont fontMedium;
	public static BitmapFont fontSmall;
	public static BitmapFont fontSmallPlain;
	public static BitmapFont fontPlain;
	public static BitmapFont fontHighlight;
	public static BitmapFont fontTitle;
	public static Display display;
	public static TextEntryField textEntry;
	public static String appName;
	public static byte soundIndex;
	public static byte vibrationIndex;
	public static byte inputModeIndex;
	public static byte lastState;
	public static int[] optionSpriteIds;
	public static byte[] headerBytes;
	public static byte[] achieved;
	public static boolean hasStarted;
	public static Date startDate;
	public static Calendar calendar;
	public static long startupTime;
	/**
	 * playerNames and playerScores are parallel arrays indexed by rank, from 0 for first place.
	 */
	public static String[] playerNames;
	public static int[] playerScores;
	/**
	 * Rank painted in accentFont in the high score list; above 50 it also reserves the bottom row
	 * for the player's own entry.
	 */
	public static int bestIndex;
	public static int myScore;
	public static int count;
	public static int selectedColumn;
	public static int selectedRow;
	public static boolean canContinue;
	public static boolean nameChangePending;
	public static boolean nameEntered;
	public static boolean requestDone;
	public static boolean loadingPending;
	public static int onlineTask;
	public static String langPackName;
	/**
	 * Only checked against languageCodes when it is shorter than 4 characters.
	 */
	public static String locale;
	/**
	 * fireEvent treats -1 as "no language chosen yet". Menu 0 uses this to choose the first-run path,
	 * and back on menu 0 is ignored until a language has been picked.
	 */
	public static int languageIndex;
	public static String trialHtmlName;
	public static String extraText;
	public static String trialTimeKey;
	public static String hiscoreHtmlName;
	public static int hiscoreTimeout;
	public static boolean trialMode;
	public static boolean isLocked;
	public static boolean moreGamesEnabled;
	public static String leaderboardName;
	public static boolean hasFullVersion;
	public static String vendorKey;
	public static String vendorString;
	public static String moreGamesUrlKey;
	public static String moreGamesUrl;
	public static String moreGamesStatusKey;
	public static String connectionTimeoutKey;
	public static int connectionTimeout;
	public static long lastTimestamp;
	public static boolean refreshPending;
	public static boolean musicEnabled;
	public static boolean sfxEnabled;
	public static int volume;
	private static Player musicPlayer;
	private static VolumeControl volumeControl;
	public static int currentTrack;
	public static boolean soundLoaded;
	private static Player[] players;
	private static InputStream[] streams;
	public static boolean initialized;
	private static Object lock;
	private static String appId;
	public static String serverUrl;
	private static boolean hasResponse;
	private static String requestType;
	public static int delayFrames;
	public static boolean loaded;
	public static String profileName;
	/**
	 * The name typed on the name entry page; also printed on the extra "50+" row when bestIndex
	 * is above 50.
	 */
	public static String nickname;
	/**
	 * When non-empty, the name entry screen adds a caption and this text above the entry field.
	 */
	public static String hintText;

	static {
		crcTable = new int[256];
		// The outer loop retries with the current time as seed; everything else in the initializer
		// sits inside the successful branch, which ends with the break, so it runs exactly once.
		while (true) {
			randomSeed = (int) System.currentTimeMillis();
			// reseed until nextRandom() yields a non-negative value
			if (nextRandom() >= 0) {
				// CRC-32 lookup table (reversed polynomial 0xEDB88320)
				int index = 256;
				// Counts index down from 255 and decrements before the check, so entry 0 is still
				// filled and the loop ends only when index reaches -1.
				while (true) {
					index--;
					int crc = index;
					if (index < 0) {
						break;
					}
					int bit = 8;
					// Eight shift steps, one for each bit of the byte; the polynomial constant is
					// XORed in whenever the bit shifted out is 1.
					while (--bit >= 0) {
						crc = ((crc & 1) != 0 ? -306674912 : 0) ^ crc >>> 1;
					}
					crcTable[index] = crc;
				}
				// KEYED_ID_COUNT and RESOURCE_COUNT are final, and Java requires exactly one
				// assignment to each, so the values pass through locals that the catch also sets and
				// are assigned once after the try.
				int spriteAssetCount;
				int resourceCount;
				try {
					// The leading slash makes the resource name absolute. The expected layout is
					// two ints, then an unsigned byte count n, then n unsigned bytes.
					resourceStream = new DataInputStream("/header".getClass().getResourceAsStream("/header"));
					spriteAssetCount = resourceStream.readInt();
					resourceCount = resourceStream.readInt();
					int entryCount;
					dimensionBytes = new byte[entryCount = resourceStream.readUnsignedByte()];
					// stateBytes gets the same length as dimensionBytes and stays all zero here.
					stateBytes = new byte[entryCount];
					int entry = -1;
					while (++entry < entryCount) {
						dimensionBytes[entry] = (byte) resourceStream.readUnsignedByte();
					}
				} catch (Exception e1) {
					// Any failure, including a missing resource (a null stream makes readInt
					// throw) or a stream shorter than its count, leaves both counts at 0,
					// while dimensionBytes may be null or only partly filled.
					resourceCount = 0;
					spriteAssetCount = 0;
				}
				KEYED_ID_COUNT = spriteAssetCount;
				RESOURCE_COUNT = resourceCount;
				// PNG signature, IHDR chunk header and IEND chunk with its CRC
				pngTemplate = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 73, 69, 78,
						68, -82, 66, 96, -126 };
				// Built with the same loop as crcTable, so both tables end with identical
				// contents.
				crcTable2 = new int[256];
				int index2 = 256;
				while (true) {
					index2--;
					int crc = index2;
					if (index2 < 0) {
						break;
					}
					int bit = 8;
					while (--bit >= 0) {
						crc = ((crc & 1) != 0 ? -306674912 : 0) ^ crc >>> 1;
					}
					crcTable2[index2] = crc;
				}
				// Some allocate results are stored in final fields and others are discarded;
				// "game type" and "snd setup" are each passed twice.
				menuBackButtonStart = allocate(2, "menu back");
				menuOkButtonStart = allocate(2, "menu ok");
				levelButtonStart = allocate(20, "main menu");
				resumeMenuButtonStart = allocate(16, "resume menu");
				allocate(10, "game type");
				gameTypeButtonStart = allocate(20, "game type");
				optionMenuButtonStart = allocate(12, "option menu");
				textButtonStart = allocate(14, "lang menu");
				helpMenuButtonStart = allocate(12, "help menu");
				quitMenuButtonStart = allocate(6, "quit menu");
				iconSlotStart = allocate(6, "menu softkeys");
				leaderboardButtonStart = allocate(20, "leaderboard");
				leaderboardChoiceButtonStart = allocate(6, "leaderboard choice");
				allocate(12, "achivements");
				soundSetupButtonStart = allocate(6, "snd setup");
				allocate(6, "snd setup");
				quitGameAskButtonStart = allocate(8, "quit game ask");
				allocate(8, "quit game header");
				allocate(8, "quit app header");
				menuLevel = 1;
				nameInput = new TextEntryField();
				storeName = "PacmanCEJ2ME";
				soundIndex = 0;
				vibrationIndex = 0;
				inputModeIndex = 0;
				lastState = 0;
				scores = new int[6];
				headerBytes = new byte[12];
				achieved = new byte[12];
				fromPlayMenu = false;
				// Parallel arrays of 50 entries, where a name and its score share an index.
				playerNames = new String[50];
				playerScores = new int[50];
				bestIndex = 0;
				myScore = 0;
				count = 0;
				selectedMode = 0;
				selectedVariant = 0;
				canContinue = false;
				nameChangePending = false;
				nameRequired = false;
				requestDone = true;
				loadFinished = false;
				onlineTask = 0;
				langPackName = "NAMCO-LANG-PACK";
				locale = "";
				languageIndex = -1;
				trialHtmlName = "NAMCO-TRIAL-HTML";
				extraText = "";
				trialTimeKey = "TRIAL_TIME_LIMIT";
				hiscoreHtmlName = "NAMCO-HISCORE-HTML";
				hiscoreTimeout = 60000;
				trialMode = false;
				demoMode = false;
				moreGamesEnabled = false;
				leaderboardName = "NAMCO-LEADERBOARD";
				hasFullVersion = true;
				vendorKey = "NAMCO-VENDOR";
				vendor = "";
				moreGamesUrlKey = "more_games_url";
				moreGamesUrl = "";
				moreGamesStatusKey = "more_games_status";
				connectionTimeoutKey = "ConnectionTimeOut";
				connectionTimeout = 60000;
				lastActivityTime = 0L;
				refreshPending = false;
				musicEnabled = true;
				sfxEnabled = true;
				volume = 1;
				currentTrack = -1;
				setupDone = false;
				players = null;
				initialized = false;
				profileName = null;
				nickname = null;
				hintText = null;
				break;
			}
		}
	}

	// Splits text into lines no wider than maxWidth, breaking after spaces, commas and dots.
	public static final Vector createText(BitmapFont font, String text, int maxWidth) {
		// lineStart marks where the current line begins, breakPos is just past the last space,
		// comma, dot or newline that fit, and pos is the character being measured.
		int lineStart = 0;
		int breakPos = 0;
		int length = text.length();
		int lineWidth = 0;
		Vector lines = new Vector();
		int pos = 0;
		// Besides running out of characters, the loop stops as soon as a break point lands exactly
		// at the end of the text.
		while (breakPos != length && pos < length) {
			char ch;
			// Carriage returns are skipped and add no width, so "\r\n" behaves like "\n".
			if ((ch = text.charAt(pos)) != '\r') {
				// A character fits while the running width stays at or below maxWidth; with
				// 6-pixel characters and maxWidth 30, five fit and the sixth ends the line.
				if (lineWidth + font.measure(ch) <= maxWidth) {
					if (ch == ' ' || ch == ',' || ch == '.') {
						breakPos = pos + 1;
					}
					lineWidth += font.measure(ch);
					if (ch == '\n') {
						// force a break after an explicit newline
						lineWidth += maxWidth;
						breakPos = pos + 1;
					}
					pos++;
					continue;
				}
				// A break point lies inside this line, so the line is emitted up to it and pos
				// rewinds there; the characters after the break are measured again for the next
				// line, and the space left at its start is removed by trim.
				if (lineStart != breakPos) {
					lines.addElement(text.substring(lineStart, breakPos).replace('\n', ' ').trim());
					lineStart = breakPos;
					pos = breakPos;
					lineWidth = 0;
					continue;
				}
				// No break point fits, so the word is cut at pos; pos does not advance, so the
				// overflowing character is measured again as the first of the next line.
				lines.addElement(text.substring(lineStart, pos).replace('\n', ' ').trim());
				lineStart = pos;
				breakPos = pos;
				lineWidth = 0;
			} else {
				pos++;
			}
		}
		// After the loop, the remainder runs to pos if pos has passed the last break point.
		if (pos > breakPos) {
			breakPos = pos;
		}
		// Example: "AB CD EF" with 6-pixel characters and maxWidth 30 gives "AB", "CD" and "EF".
		// An empty string gives one empty line, because one of these two addElement calls always
		// runs.
		if (lineStart != breakPos) {
			lines.addElement(text.substring(lineStart, breakPos).replace('\n', ' ').trim());
		} else {
			lines.addElement(text.substring(lineStart, pos).replace('\n', ' ').trim());
		}
		return lines;
	}

	/**
	 * Resets the angle steps of rows 0 to 2 to their starting values and recomputes rows 3 to 9 as
	 * randomBelow results plus fixed offsets; the divisor column is not touched.
	 */
	public final void initStepTable() {
		this.stepTable[0][0] = 1;
		this.stepTable[1][0] = 4;
		this.stepTable[2][0] = 6;
		this.stepTable[3][0] = randomBelow(4) + 18;
		this.stepTable[4][0] = randomBelow(5) + 17;
		this.stepTable[5][0] = randomBelow(6) + 16;
		this.stepTable[6][0] = randomBelow(4) + 4;
		this.stepTable[7][0] = randomBelow(6) + 4;
		this.stepTable[8][0] = randomBelow(8) + 4;
		this.stepTable[9][0] = randomBelow(10) + 4;
	}

	// Draws nine pairs of opposite rays around (x, y); brightness fades as fade grows.
	public final void drawRays(Graphics graphics, int x, int y, int radius, int scale, int angle, int fade) {
		int clamped;
		// fade is clamped to 2..17 and the gray shade is 255 - (level - 2) * 16, so a fade of 2 or
		// less draws white (255) and a fade of 17 or more draws 15.
		int level = (clamped = fade < 2 ? 2 : fade) > 17 ? 17 : clamped;
		graphics.setColor(255 - (level - 2) * 16, 255 - (level - 2) * 16, 255 - (level - 2) * 16);
		// The first pair uses the full length radius * scale with a quarter of it as tail; radius
		// 10 and scale 2 give 20 and 5.
		int length = radius * scale;
		int tail = radius * scale / 4;
		// Shifting left by 7 here and right by 14 after the sine multiply leaves length * entry /
		// 128 pixels.
		int inner = length << 7;
		int outer = length + tail << 7;
		for (int ray = 0; ray < 9; ray++) {
			// x uses the entry at angle + 191 wrapped to 0..255, but y uses the entry at angle
			// itself, unwrapped, so angle must start within 0..255. The second drawLine mirrors
			// the segment through (x, y).
			graphics.drawLine(x + (outer * this.sineTable[angle + 191 & 0xff] >> 14), y + (outer * this.sineTable[angle] >> 14),
					x + (inner * this.sineTable[angle + 191 & 0xff] >> 14), y + (inner * this.sineTable[angle] >> 14));
			graphics.drawLine(x - (outer * this.sineTable[angle + 191 & 0xff] >> 14), y - (outer * this.sineTable[angle] >> 14),
					x - (inner * this.sineTable[angle + 191 & 0xff] >> 14), y - (inner * this.sineTable[angle] >> 14));
			// Lengths for the next pair: with radius 10, scale 2 and fade 5 (level 5), row 0 gives
			// length 20 and tail 20 / 5 = 4, and row 1 gives 10 and 20 / 10 = 2.
			int rayLength = radius * scale / this.stepTable[ray][1];
			int rayTail = radius * scale / (level * this.stepTable[ray][1]);
			inner = rayLength << 7;
			outer = rayLength + rayTail << 7;
			// The angle moves back by the row's step and wraps by adding 255; starting from 100,
			// rows 0 and 1 take it to 99 and then 95.
			angle = angle - this.stepTable[ray][0] < 0 ? 255 + angle - this.stepTable[ray][0] : angle - this.stepTable[ray][0];
		}
	}

	// Draws the lowest digits of value right to left (modes 0, 2) or bottom to top (modes 1, 3);
	// modes 0 and 1 add a prefix from frames 13, 12 or 11, 10, 1.
	public static final void drawScore(Graphics graphics, int x, int y, int value, int digits, Sprite sprite, int mode, boolean alternatePrefix) {
		// Each digit, value % 10, is used directly as a frame index, so frames 0 to 9 must hold
		// the digit images and value must not be negative. Digits beyond the count are dropped, so
		// 1234 with 3 digits draws 4, 3, 2.
		if (mode == 0) {
			int step = sprite.getWidth() + 1;
			// In mode 0, a 7-pixel-wide sprite gives a step of 8; at x 100, three digits land at
			// 100, 92 and 84, and x ends at 76.
			for (int n = 0; n < digits; n++) {
				int digit = value % 10;
				value /= 10;
				sprite.setPosition(x, y);
				x -= step;
				sprite.setFrame(digit);
				sprite.paint(graphics);
			}
			// Subtracting one more step leaves a one-step gap before the prefix, so in that
			// example the prefix frames start at 68, then 60, then 52.
			int prefixX = x - step;
			if (alternatePrefix) {
				sprite.setPosition(prefixX, y);
				int nextX = prefixX - step;
				sprite.setFrame(13);
				sprite.paint(graphics);
				sprite.setPosition(nextX, y);
				sprite.setFrame(12);
				sprite.paint(graphics);
				// Returns early so that the three-frame prefix below is not drawn as well.
				return;
			}
			sprite.setPosition(prefixX, y);
			int nextX = prefixX - step;
			sprite.setFrame(11);
			sprite.paint(graphics);
			sprite.setPosition(nextX, y);
			int lastX = nextX - step;
			sprite.setFrame(10);
			sprite.paint(graphics);
			sprite.setPosition(lastX, y);
			sprite.setFrame(1);
			sprite.paint(graphics);
			return;
		}
		if (mode == 1) {
			int step = sprite.getHeight() + 1;
			for (int n = 0; n < digits; n++) {
				int digit = value % 10;
				value /= 10;
				sprite.setPosition(x, y);
				y -= step;
				sprite.setFrame(digit);
				sprite.paint(graphics);
			}
			// The vertical layout leaves a fixed 9-pixel gap before the prefix rather than a step.
			y -= 9;
			if (alternatePrefix) {
				sprite.setPosition(x, y);
				int nextY = y - step;
				sprite.setFrame(13);
				sprite.paint(graphics);
				sprite.setPosition(x, nextY);
				sprite.setFrame(12);
				sprite.paint(graphics);
				return;
			}
			sprite.setPosition(x, y);
			int nextY = y - step;
			sprite.setFrame(11);
			sprite.paint(graphics);
			sprite.setPosition(x, nextY);
			int lastY = nextY - step;
			sprite.setFrame(10);
			sprite.paint(graphics);
			sprite.setPosition(x, lastY);
			sprite.setFrame(1);
			sprite.paint(graphics);
			return;
		}
		// Modes 2 and 3 draw digits only, and any other mode draws nothing; in every mode the
		// sprite keeps the last position and frame set here.
		if (mode == 2) {
			int step = sprite.getWidth() + 1;
			for (int n = 0; n < digits; n++) {
				int digit = value % 10;
				value /= 10;
				sprite.setPosition(x, y);
				x -= step;
				sprite.setFrame(digit);
				sprite.paint(graphics);
			}
		} else if (mode == 3) {
			int step = sprite.getHeight() + 1;
			for (int n = 0; n < digits; n++) {
				int digit = value % 10;
				value /= 10;
				sprite.setPosition(x, y);
				y -= step;
				sprite.setFrame(digit);
				sprite.paint(graphics);
			}
		}
	}

	/*
	 * Draws the animated widgets of a phone menu screen: a blinking minutes:seconds timer, bars and
	 * numbers revealed through a growing clip, sine-driven sparks and particles, marker dots, and a
	 * scaled, alpha-faded pixel buffer. It also builds the menu tree. initMenu must run before
	 * loadMenu, because it resolves the language and allocates the menuScreens array that loadMenu
	 * later fills at slot 0. The paint methods share sineTable and the blink state, so calling
	 * paintTimer once per frame gives a steady blink rhythm.
	 */
    /**
     * Never assigned or read: initMenu allocates the 23 slots of menuScreens instead and fills
     * only 7, 8 and 22; loadMenu fills 0.
     */
    public static Vector nodes[]; //the menu state
    public int[][] pairTable={
            {1,1},{4,2},{6,2},{20,4},{20,4},{20,4},{6,6},{6,6},{6,6},{6,6}
    };
    /**
     * Read before it is toggled, so each frame shows the blink state left by the previous call.
     */
    public boolean blinkOn; //alternate digit frames while blinking
    /**
     * Counts toggles while the seconds sit at zero. It resets to 0 whenever the seconds are
     * non-zero.
     */
    public byte blinkCount; //number of blink toggles so far
    public static boolean ready=false;
    public static int scoreValue,scoreSpare,scoreMax;
    public static long lastTick=0L;
    public static int previewCount=0;
    public static Sprite dotSprite;
    public static Sprite smallSprite;
    public static Sprite arrowSprite;
    public static Sprite barSprite;
    public static byte[] colorIds={40,43,44,43};
    /**
     * Button ids passed to addButton by initMenu and loadMenu.
     */
    public static byte iconBackdrop=101,whiteLogoScreenId=102,loadingAnimScreenId=104,gameTypePickScreenId=110,leftSoftkeyId=114,highTone=117;
    /**
     * Gap between the two state text ids of each panel: addPanel and addFlatPanel read it, so it
     * must be set to the size of a panel group before that group is added.
     */
    public static int stateIdGap=0;
    public static Image touchImage1;
    public static Image image;
    /**
     * loadMenu adds this many text rows to node 0, plus one extra row at index rowCount.
     */
    public static final int rowCount=textIds.length;
    private static Object cache[];

    /**
     * Draws value seconds as M:SS followed by frame 11. layout 0 lays the glyphs out left to right
     * from x; layout 1 stacks them downward from y. Frames 0-9 are digits, 10 is the
     * separator, and adding 12 selects the alternate digit frames. For example, value 125 gives
     * m1=2 and s1=5, so the frames are 2, 10, 0, 5, 11. Minutes use a single frame, so value 600
     * or more lands on frame 10 or higher.
     */
    public final void paintTimer(Graphics graphics, int x, int y, int value, Sprite sprite, int layout){
        int blinkOffset=0,x1,y1,stepx,stepy,s1,s2,m1;
        if (layout==0) {
            stepx=sprite.getWidth()+1;
            m1=value/60;
            s1=value%60;
            x1=x;
            // At a whole minute, the digits flip every call. Old counts 0..7 cause eight toggles,
            // then the display settles on the normal frames.
            if (s1==0) {
                if (blinkOn) {
                    blinkOffset=12;
                }
                if (blinkCount++<8) {
                    blinkOn=!blinkOn;
                } else {
                    blinkOn=false;
                }
            } else {
                blinkOn=false;
                blinkCount=0;
            }
            sprite.setFrame(m1+blinkOffset);
            y1=y;
            sprite.setPosition(x1,y1);
            sprite.paint(graphics);
            // Narrow glyphs advance 4/5 of a step; only the tens-to-units gap uses a full step.
            // With width 19, stepx is 20, so the advances are 16, 16, 20, 16.
            x1+=4*stepx/5;
            sprite.setFrame(10);
            sprite.setPosition(x1,y1);
            sprite.paint(graphics);
            x1+=4*stepx/5;
            s2=s1/10;
            s2+=blinkOffset;
            sprite.setFrame(s2);
            sprite.setPosition(x1,y1);
            sprite.paint(graphics);
            x1+=1*stepx;
            m1=s1%10;
            m1+=blinkOffset;
            sprite.setFrame(m1);
            sprite.setPosition(x1,y1);
            sprite.paint(graphics);
            x1+=4*stepx/5;
            sprite.setFrame(11);
            sprite.setPosition(x1,y1);
            sprite.paint(graphics);
        }
        if (layout==1) {
            x1=x;
            stepy=sprite.getHeight()+1;
            m1=value/60;
            s1=value%60;
            y1=y;
            if (s1==0) {
                if (blinkOn) {
                    blinkOffset=12;
                }
                if (blinkCount++<8) {
                    blinkOn=!blinkOn;
                } else {
                    blinkOn=false;
                }
            } else {
                blinkOn=false;
                blinkCount=0;
            }
            sprite.setFrame(m1+blinkOffset);
            sprite.setPosition(x1,y1);
            sprite.paint(graphics);
            y1+=4*stepy/5;
            sprite.setFrame(10);
            sprite.setPosition(x1,y1);
            sprite.paint(graphics);
            y1+=4*stepy/5;
            s2=s1/10;
            s2+=blinkOffset;
            sprite.setFrame(s2);
            sprite.setPosition(x1,y1);
            sprite.paint(graphics);
            y1+=1*stepy;
            m1=s1%10;
            m1+=blinkOffset;
            sprite.setFrame(m1);
            sprite.setPosition(x1,y1);
            sprite.paint(graphics);
            y1+=4*stepy/5;
            sprite.setFrame(11);
            sprite.setPosition(x1,y1);
            sprite.paint(graphics);
        }
    }

    /**
     * Shows the sprite through a clip band centred on it that widens with animationFrame. At frame
     * 6 the band covers the whole sprite: h/2-h*6/12=0 and bandSize=h. For example, h=34 at frame 3
     * gives bandStart=17-8=9 and bandSize=17, so sprite rows 9..25 show. Frame 0 draws nothing.
     */
    public final void paintBar(Graphics graphics, int x, int y, int animationFrame, Sprite sprite, int stage) {
        int bandStart,bandSize,activeframe,w,h,fx,fy,fwidth,fheight;
        if (animationFrame==0) {
            return;
        }
        if (stage==0) {
            activeframe=animationFrame;
            h=sprite.getHeight();
            w=sprite.getWidth();
            bandStart=h/2-h*activeframe/12;
            bandSize=h*activeframe/6;
            fx=graphics.getClipX();
            fy=graphics.getClipY();
            fwidth=graphics.getClipWidth();
            fheight=graphics.getClipHeight();
            graphics.setClip(x,y+bandStart,w,bandSize);
            sprite.setPosition(x, y);
            sprite.paint(graphics);
            graphics.setClip(fx, fy, fwidth, fheight);
        }
        // Same reveal turned sideways: the band grows horizontally from the sprite's centre
        // column.
        if (stage==1) {
            activeframe=animationFrame;
            h=sprite.getHeight();
            w=sprite.getWidth();
            bandStart=w/2-w*activeframe/12;
            bandSize=w*activeframe/6;
            fx=graphics.getClipX();
            fy=graphics.getClipY();
            fwidth=graphics.getClipWidth();
            fheight=graphics.getClipHeight();
            graphics.setClip(x+bandStart,y,bandSize,h);
            sprite.setPosition(x, y);
            sprite.paint(graphics);
            graphics.setClip(fx, fy, fwidth, fheight);
        }
    }

    /**
     * Draws value right to left with leading zeros, one sprite frame per digit. It shows 3 digits,
     * or 4 when value exceeds 999, so digits above the fourth are dropped. For example, 42 paints
     * frames 2, 4, 0 at x+3w, x+2w and x+w. The clip grows from the centre like paintBar.
     * Afterwards it is reset to a fixed 640x360 rectangle rather than the caller's clip.
     */
    public static final void drawSprite(Graphics graphics, int x, int y, int animationFrame, int value, Sprite sprite, int stage) {
        int bandStart,bandSize,activeframe,w,h,maxdigits;
        if (animationFrame==0) {
            return;
        }
        maxdigits=3;
        if (value>999) {
            maxdigits=4;
        }
        if (stage==0) {
            activeframe=animationFrame;
            h=sprite.getHeight();
            w=sprite.getWidth();
            bandStart=h/2-h*activeframe/12;
            bandSize=h*activeframe/6;
            bandStart=y+bandStart;
            graphics.setClip(x,bandStart, w*4,bandSize);
            x+=w*3;
            for (int i=0;i<maxdigits;i++) {
                sprite.setFrame(value%10);
                sprite.setPosition(x,y);
                sprite.paint(graphics);
                x-=w;
                value/=10;
            }
            graphics.setClip(0, 0, 640,360);
        }
        // Vertical variant: digits are stacked upward from y+3h, and the band widens
        // horizontally.
        if (stage==1) {
            activeframe=animationFrame;
            h=sprite.getHeight();
            w=sprite.getWidth();
            bandStart=w/2-w*activeframe/12;
            bandSize=w*activeframe/6;
            bandStart=x+bandStart;
            graphics.setClip(bandStart,y, bandSize,h*4);
            y+=h*3;
            for (int i=0;i<maxdigits;i++) {
                sprite.setFrame(value%10);
                sprite.setPosition(x,y);
                sprite.paint(graphics);
                y-=h;
                value/=10;
            }
            graphics.setClip(0, 0, 640,360);
        }
    }

    /**
     * Paints value sparks at random angles around (originX, originY). The radius is
     * randomBelow(5)+animationFrame, so the spread grows with the frame.
     */
    public final void drawPulse(Graphics graphics, int originX, int originY, int animationFrame, int value, Sprite sprite, int stage){
        int sparkCount,radius,angle,i;
        if (stage==1){
            sparkCount=value;
            i=0;
            sprite.setFrame(1);
            while (i<sparkCount){
                angle=randomBelow(255);
                radius=randomBelow(5)+animationFrame;
                radius=radius<<7;
                // The x offset reads the table 191 steps past the angle, and the y offset reads it
                // at the angle itself. Both offsets are radius*entry/128.
                sprite.setPosition(originX+(radius*sineTable[(angle+255-64)&255]>>14),originY+(radius*sineTable[angle]>>14));
                sprite.paint(graphics);
                i++;
            }
        }
    }

    /**
     * Each row holds an x angle, a y angle, an x radius and a y radius. Angles start at 0, and the
     * radius signs spread the six particles in different directions. Columns 4 and 5, which
     * paintParticles adds every frame, are not set here, so rows need at least six entries, set by
     * the caller.
     */
    public final void initParticles(byte[][] items){
        items[0][0]=0;
        items[0][1]=0;
        items[0][2]=(byte)(randomBelow(6)+13); //x
        items[0][3]=(byte)(randomBelow(2)+3); //y
        items[1][0]=0;
        items[1][1]=0;
        items[1][2]=(byte)(randomBelow(6)+7);
        items[1][3]=(byte)(randomBelow(6)+10);
        items[2][0]=0;
        items[2][1]=0;
        items[2][2]=(byte)(randomBelow(6)+7);
        items[2][3]=(byte)(-(randomBelow(6)+10)); //negative
        items[3][0]=0;
        items[3][1]=0;
        items[3][2]=(byte)(-(randomBelow(6)+13));
        items[3][3]=(byte)(-(randomBelow(1)+2));
        items[4][0]=0;
        items[4][1]=0;
        items[4][2]=(byte)(-(randomBelow(6)+7));
        items[4][3]=(byte)(randomBelow(6)+10);
        items[5][0]=0;
        items[5][1]=0;
        items[5][2]=(byte)(-(randomBelow(6)+7));
        items[5][3]=(byte)(-(randomBelow(6)+10));
    }

    /**
     * Positions each of the first six rows as a Lissajous-style point: x uses sine of the angle in
     * column 0 scaled by column 2, and y uses sine of the angle in column 1 scaled by column 3.
     * Masking with 255 keeps the byte angles usable as table indices after they wrap.
     */
    public final void paintParticles(Graphics graphics, int originX, int originY, byte[][] items, Sprite sprite, int stage){
        int angleY,angleX,i,x,y,anz;
        if (stage==1){
            sprite.setFrame(0);
            anz=6;
            i=0;
            while (i<anz) {
                x=items[i][2]; //scale/size
                y=items[i][3];
                x=x<<7;
                y=y<<7;
                angleX=items[i][0]&255; //angle
                angleY=items[i][1]&255;
                // The angles advance after painting, so each call moves every particle one step.
                sprite.setPosition(originX+(x*sineTable[angleX]>>14),originY+(y*sineTable[angleY]>>14));                sprite.paint(graphics);
                items[i][0]+=items[i][4]; //x rotation speed
                items[i][1]+=items[i][5];
                i++;
            }
        }
    }

    /**
     * Draws the first four targets, skipping rows whose third entry equals 127. Each is shifted
     * left by direction.
     */
    public final void paintDots(Graphics graphics, int[][] targets, Sprite sprite, int direction, int stage){
        int index;
        if (stage==1) {
            sprite.setFrame(1);
            for (int i=0;i<4;i++) {
                index=i;
                if (targets[index][2]!=127) {
                    sprite.setPosition(targets[index][0]-direction,targets[index][1]);
                    sprite.paint(graphics);
                }
            }
        }
    }

    /**
     * Clears target, copies a nearest-neighbour scaled image from background into it, then lowers
     * every non-zero alpha by line*linemax, clamped at 0. target must hold at least maxw*maxh
     * ints. srcWidth is the source row length, and srcHeight the number of source rows.
     */
    public final void fadeImage(Graphics graphics, int[] target, int maxw, int maxh, int[] background, int srcWidth, int srcHeight, int line, int linemax){
        int bw,bh,length,y2,i,p,alpha, n1,n2,x1;
        bw=maxw;
        bh=maxh;
        length=target.length;
        y2 = 0;
        if(length>0) target[0]=0;
        n1=1;
        // Each copy doubles the zeroed prefix. For length 10 the copies are 1, 2, 4, then the
        // remaining 2.
        while(n1<length) //clear target by doubling copies
        {
            n2=length-n1;
            if(n2>=n1)
                n2=n1;
            System.arraycopy(target, 0, target, n1, n2);
            n1+=n1;
        }
        i=0;
        while(y2<bh) { //scale background into target
            // Maps output row to source row. With bh=100 and srcHeight=50, row 10 reads source row 5;
            // columns scale by x1*srcWidth/bw.
            n1=y2*srcHeight/bh;
            x1=0;
            while(x1<bw) {
                target[y2*bw+x1]=background[n1*srcWidth+x1*srcWidth/bw];
                x1++;
            }
            y2++;
        }
        while(i<bw*bh) { //fade alpha of visible pixels
            alpha=target[i]>>24&255;
            // Fully transparent pixels stay transparent, so the fade never adds coverage.
            if(alpha!=0){
                alpha=alpha-line*linemax;
            }
            if(alpha<0) alpha=0;
            p=target[i]&16777215;
            target[i]=alpha<<24|p;
            i++;
        }
    }

    /**
     * Picks the language, loads the two menu fonts and the title image, then allocates the node
     * array. It fills nodes 7, 8 and 22 with one button each and opens node 8 at depth 1.
     */
    public static final void initMenu() throws Exception {
        setPageLimit((byte)3);
        int codeIndex,codeCount;
        if (locale!=null) {
            if (locale.length()<4) {
                languageIndex=0;
                codeIndex=0;
                codeCount=languageCodes.length;
                // Substring match over every code. The last matching code wins, so "de" gives
                // index 3. A locale of 4 or more characters leaves languageIndex at its previous
                // value.
                while (codeIndex<codeCount) {
                    if (locale.indexOf(languageCodes[codeIndex])!=-1) {
                        languageIndex=codeIndex;
                    }
                    codeIndex++;
                }
            }
        } else {
            languageIndex=0;
        }
        if (languageIndex!=-1) {
            setLanguage(0,languageIndex);
        }
        loadGroup(new int[]{253,254},1);
        loadGroup(new int[]{125},1);
        commitLoad();
        loadGroup(new int[]{49,6,32},2);
        commitLoad();
        // Both fonts come from resource 125 and differ only in colour: 0xFFFFFF for normal and
        // 0xCCCCCC for selected. The resource is unloaded once both exist.
        font=createFont(loadBytes(125),18,-2,0,16777215);
        fontSmallPlain=createFont(loadBytes(125),18,-2,0,13421772);
        unloadGroup(new int[]{125},1);
        animSprite=null;
        arrowSprite=null;
        tileImage=getImage(32);
        releaseSprite(32,2);
        commitLoad();
        menuScreens=new Vector[9+14];
        Vector entry=newList();
        menuScreens[7]=newPage();
        entry=newList();
        addButton(entry,loadingAnimScreenId,0,0,400,60,20);
        attach(menuScreens[7],entry);
        menuScreens[8]=newPage();
        entry=newList();
        addButton(entry,whiteLogoScreenId,0,0,400,60,20);
        attach(menuScreens[8],entry);
        menuScreens[22]=newPage();
        entry=newList();
        addButton(entry,darkLogoScreenId,0,0,400,60,20);
        attach(menuScreens[22],entry);
        showScreen(menuScreens[8],1);
        requestedMode=1;
    }

    /**
     * Passes menuScreens[node] as it is, so ids other than 0, 7, 8 and 22 hand a null list to
     * showScreen.
     */
    public static final void showNode(int node) throws Exception {
        showScreen(menuScreens[node],1);
    }

    /**
     * Needs menuScreens from initMenu. Builds animSprite, selector, arrowSprite and barSprite,
     * loads the two touch images, then fills node 0 with a backdrop button and the text rows.
     */
    public static final void loadMenu() throws Exception {
        loadProgress++;
        loadGroup(new int[]{6},2);
        commitLoad();
        loadGroup(new int[]{8,9,10,46,47,48,51,30,27,28,2},2);
        commitLoad();
        // Frame sizes are 20x20 for dots and small marks, and 34x34 for arrows and bars.
        animSprite= new Sprite(getImage(30),20,20);
        selector= new Sprite(getImage(2),20,20);
        arrowSprite= new Sprite(getImage(27),34,34);
        barSprite=  new Sprite(getImage(28),34,34);
        imageOff=Image.createImage("/select_touch1_big.png");
        image =Image.createImage("/select_touch2_big.png");
        unloadGroup(new int[]{30,27,2},2);
        commitLoad();
        initSounds();
        loadHints();
        Vector entry=newList();
        addButton(entry,iconBackdrop,0,0,400,60,20);
        menuScreens[0]=newPage();
        menuScreens[0]=makeGroup(160,60,true);
        attach(menuScreens[0],entry);
        // Holds textIdCount while the text rows are added, then 1 for the single small row that
        // follows.
        stateIdGap=textIdCount;
        int order=-1;
        while (++order<textIdCount)
        {
            addPanel (menuScreens[0],order,8,order,textButtonStart);
        }
        stateIdGap=1;
        // The extra row sits after the text rows at index textIdCount and reuses frame 0.
        addPanel(menuScreens[0],textIdCount,8,0,menuBackButtonStart);
        disableMissingLanguages(menuScreens[0],locale);
        // Runs last so that selection sees every row and the locale already applied.
        selectFirstVisible(menuScreens[0]);
    }

	/*
	 * Builds the menu pages once and then draws single menu entries from them. buildMenu loads fonts
	 * and resources for the current languageIndex. It then fills slots of the static menuScreens
	 * array, each with a group, header or backdrop lists, shared navigation lists and panels from
	 * addPanel or addFlatPanel. Panel text ids come from a base, an offset and the shared
	 * stateIdGap. drawButtonEx draws one entry with a background image, an optional selector
	 * sprite frame and its text, picking the font by text range and by active and highlighted state.
	 * Everything is static, so these steps share one set of fields across all pages.
	 */

    /**
     * Ten pairs of ints; no code here reads them.
     */
    public int[][] itemSpans = {{1, 1}, {4, 2}, {6, 2},
                {20, 4}, {20, 4}, {20, 4}, {6, 6}, {6, 6}, {6, 6}, {6, 6}};
    public byte[] dataBytes;
    public byte loadMode;
    public static Vector[] pages;
    public static Vector selectedList = null;
    public static int colCount, gridX, gridY;
    /**
     * pageIndex, stepCounter and lastTime are never read or written; buildMenu counts its stages in
     * loadProgress.
     */
    public static long lastTime = 0L;
    public static int pageIndex = 0;
    public static int stepCounter = 0;
    public static Sprite selector;
    public static byte[] sideIcons = {40, 43, 44, 43};
    public static byte splashImageScreenId = 103;
    public static byte resumeMenuScreenId = 105;
    public static byte nameInputScreenId = 106;
    public static byte iconQuit = 107;
    public static byte achievementGridScreenId = 108;
    public static byte messageLinesScreenId = 109;
    public static byte iconReset = 111;
    public static byte promptScreenId = 112;
    public static byte rightSoftkeyId = 115;
    public static byte iconInfo = 116;
    /**
     // delayed refresh
     */
    public static boolean pendingRefresh = false;
    /**
     * Flipped by drawButtonEx once for each active entry drawn while pendingRefresh is true; it picks
     * which background image an active entry shows.
     */
    public static boolean focusBlinkOn = true;
    public static Image imageOff;
    public static byte inputMode = 0;
    /**
     * The values isHighlightIndex tests against, 2 and 6.
     */
    public static final int[] highlightIndexes = {2, 6};
    private static Object[] resourceCache;
    public static final int iconSlotStart;
    public static BitmapFont fontNormal;
    public static BitmapFont fontFocus;
    public static TextEntryField entryField;

    /**
     * Each loadProgress++ marks a finished stage, thirteen in all, so adding or removing a stage
     * changes the final count. Resource ids for the fonts are 126 + 2*languageIndex and 127 +
     * 2*languageIndex; for example, languageIndex 1 gives 128 and 129.
     */
    public static final void buildMenu() throws Exception {
        loadProgress++;
        loadGroup(new int[]{126 + (languageIndex << 1), 127 + (languageIndex << 1)}, 1);
        commitLoad();
        loadProgress++;
        // The bytes for these ids are read only between the loadGroup call above and the
        // unloadGroup call below, so both calls must keep that order around the createFont calls.
        textFont = createFont(loadBytes(127 + (languageIndex << 1)), 18, -2, 0, 16777215);
        accentFont = createFont(loadBytes(127 + (languageIndex << 1)), 18, -2, 0, 16729671);
        fontPlain = createFont(loadBytes(127 + (languageIndex << 1)), 18, -2, 0, 13421772);
        fontHighlight = createFont(loadBytes(127 + (languageIndex << 1)), 18, -2, 0, 13515068);
        fontTitle = createFont(loadBytes(126 + (languageIndex << 1)), 20, -2, 0, 16777215);
        unloadGroup(new int[]{126 + (languageIndex << 1), 127 + (languageIndex << 1)}, 1);
        loadProgress++;
        // setLanguage runs only for a languageIndex other than -1.
        if (languageIndex != -1) {
            setLanguage(0, languageIndex);
        }
        loadPageTable();
        loadProgress++;
        nameInput.setup(20, 10, 16777215);
        // x is (640 - nameInput.getWidth()) >> 1; for example, if getWidth() returns 200, x is 220,
        // and y is fixed at 179.
        nameInput.setPosition((640 - nameInput.getWidth()) >> 1, 179);
        // Six icon slots, iconSlotStart through iconSlotStart + 5, take images 21 to 26 in order.
        addIcon(iconSlotStart, getImage(21));
        addIcon(iconSlotStart + 1, getImage(22));
        addIcon(iconSlotStart + 2, getImage(23));
        addIcon(iconSlotStart + 3, getImage(24));
        addIcon(iconSlotStart + 4, getImage(25));
        addIcon(iconSlotStart + 5, getImage(26));
        loadProgress++;
        // These button lists are built once and the same Vector objects are passed to attach on
        // many pages below; leftButtonCopy has the same arguments as leftButton but is a separate
        // list.
        Vector leftButton;
        addButton(leftButton = newList(), leftSoftkeyId, 5, 355, 40, 40, 36);
        Vector leftButtonCopy;
        addButton(leftButtonCopy = newList(), leftSoftkeyId, 5, 355, 40, 40, 36);
        Vector rightButton;
        addButton(rightButton = newList(), rightSoftkeyId, 635, 355, 40, 40, 40);
        Vector backdrop;
        addButton(backdrop = newList(), iconBackdrop, 0, 0, 400, 60, 20);
        menuScreens[2] = makeGroup(160, 60, true);
        attach(menuScreens[2], backdrop);
        // With stateIdGap 8, main menu panel n gets text id levelButtonStart + n for state 1 and
        // levelButtonStart + 8 + n for state 0; for example, panel 3 uses base + 3 and base + 11.
        stateIdGap = 8;
        int mainMenuSlot = -1;
        while (++mainMenuSlot < 8) {
            addPanel(menuScreens[2], mainMenuSlot, 8, mainMenuSlot, levelButtonStart);
        }
        attach(menuScreens[2], leftButton);
        attach(menuScreens[2], rightButton);
        setSelected(menuScreens[2], 0);
        setCheckbox(menuScreens[2], 6, demoMode);
        setCheckbox(menuScreens[2], 2, moreGamesEnabled);
        loadProgress++;
        menuScreens[3] = newPage();
        menuScreens[3] = makeGroup(160, 60, true);
        attach(menuScreens[3], backdrop);
        stateIdGap = 6;
        int optionSlot = -1;
        while (++optionSlot < 6) {
            addPanel(menuScreens[3], optionSlot, 8, optionSlot, optionMenuButtonStart);
        }
        // stateIdGap is reset to 1 for the single menuBackButtonStart panel, so its two state ids are
        // menuBackButtonStart and menuBackButtonStart + 1.
        stateIdGap = 1;
        addPanel(menuScreens[3], 6, 8, 0, menuBackButtonStart);
        attach(menuScreens[3], leftButton);
        attach(menuScreens[3], rightButton);
        setCheckbox(menuScreens[3], 2, false);
        selectFirstVisible(menuScreens[3]);
        loadProgress++;
        menuScreens[10] = newPage();
        menuScreens[10] = makeGroup(160, 60, true);
        attach(menuScreens[10], backdrop);
        stateIdGap = 6;
        int helpSlot = -1;
        while (++helpSlot < 6) {
            addPanel(menuScreens[10], helpSlot, 8, helpSlot, helpMenuButtonStart);
        }
        stateIdGap = 1;
        addPanel(menuScreens[10], 6, 8, 0, menuBackButtonStart);
        setCheckbox(menuScreens[3], 3, locale != null && locale.length() >= 4);
        attach(menuScreens[10], leftButton);
        attach(menuScreens[10], rightButton);
        setSelected(menuScreens[10], 0);
        setCheckbox(menuScreens[10], 4, false);
        menuScreens[6] = newPage();
        menuScreens[6] = makeGroup(160, 60, true);
        Vector quitBackdrop;
        addButton(quitBackdrop = newList(), iconBackdrop, 0, 0, 400, 60, 20);
        attach(menuScreens[6], quitBackdrop);
        Vector quitExtra = newList();
        attach(menuScreens[6], quitExtra);
        stateIdGap = 3;
        int quitSlot = -1;
        while (++quitSlot < 3) {
            addPanel(menuScreens[6], quitSlot, 8, quitSlot, quitMenuButtonStart);
        }
        attach(menuScreens[6], leftButton);
        attach(menuScreens[6], rightButton);
        setSelected(menuScreens[6], 0);
        setCheckbox(menuScreens[6], 1, moreGamesEnabled);
        loadProgress++;
        menuScreens[4] = newPage();
        menuScreens[4] = makeGroup(160, 60, true);
        Vector gameTypeBackdrop;
        addButton(gameTypeBackdrop = newList(), iconBackdrop, 0, 0, 400, 60, 20);
        attach(menuScreens[4], gameTypeBackdrop);
        stateIdGap = 6;
        int gameTypeSlot = -1;
        while (++gameTypeSlot < 6) {
            addPanel(menuScreens[4], gameTypeSlot, 8, gameTypeSlot, gameTypeButtonStart);
        }
        setCheckbox(menuScreens[4], 2, false);
        stateIdGap = 1;
        addPanel(menuScreens[4], 6, 8, 0, menuBackButtonStart);
        attach(menuScreens[4], leftButton);
        attach(menuScreens[4], rightButton);
        setSelected(menuScreens[4], 0);
        menuScreens[14] = newPage();
        menuScreens[14] = makeGroup(160, 60, true);
        Vector leaderboardBackdrop;
        addButton(leaderboardBackdrop = newList(), iconBackdrop, 0, 0, 400, 60, 20);
        attach(menuScreens[14], leaderboardBackdrop);
        stateIdGap = 8;
        int leaderboardSlot = -1;
        while (++leaderboardSlot < 8) {
            addPanel(menuScreens[14], leaderboardSlot, 8, leaderboardSlot, leaderboardButtonStart);
        }
        setCheckbox(menuScreens[14], 4, false);
        stateIdGap = 1;
        addPanel(menuScreens[14], 8, 8, 0, menuBackButtonStart);
        attach(menuScreens[14], leftButton);
        attach(menuScreens[14], rightButton);
        setSelected(menuScreens[14], 0);
        // Without the full version, entry 2 of this page gets setCheckbox with false.
        if (!hasFullVersion) {
            setCheckbox(menuScreens[14], 2, false);
        }
        loadProgress++;
        menuScreens[1] = newPage();
        menuScreens[1] = makeGroup(220, 60, true);
        Vector soundSetupBackdrop;
        addButton(soundSetupBackdrop = newList(), iconBackdrop, 0, 0, 400, 60, 20);
        attach(menuScreens[1], soundSetupBackdrop);
        stateIdGap = 3;
        int soundSetupSlot = -1;
        while (++soundSetupSlot < 3) {
            addPanel(menuScreens[1], soundSetupSlot, 8, soundSetupSlot, soundSetupButtonStart);
        }
        // This page starts with entry 2 selected and attaches only leftButtonCopy, not the right
        // button.
        setSelected(menuScreens[1], 2);
        setCheckbox(menuScreens[1], 1, false);
        attach(menuScreens[1], leftButtonCopy);
        // Header-and-text layout shared by pages 15, 5 and 20: a header list, the two navigation
        // lists, a menuOkButtonStart panel and a menuBackButtonStart panel, all with stateIdGap 1.
        menuScreens[15] = makeGroup(270, 60, true);
        Vector nameEntryHeader;
        addButton(nameEntryHeader = newList(), nameInputScreenId, 0, 0, 0, 0, 20);
        attach(menuScreens[15], nameEntryHeader);
        attach(menuScreens[15], leftButton);
        attach(menuScreens[15], rightButton);
        stateIdGap = 1;
        addPanel(menuScreens[15], 0, 8, 0, menuOkButtonStart);
        addPanel(menuScreens[15], 1, 8, 0, menuBackButtonStart);
        menuScreens[5] = makeGroup(270, 60, true);
        Vector messageBackdrop;
        addButton(messageBackdrop = newList(), iconBackdrop, 0, 0, 400, 60, 20);
        attach(menuScreens[5], messageBackdrop);
        Vector messageHeader;
        addButton(messageHeader = newList(), messageLinesScreenId, 0, 0, 0, 0, 20);
        attach(menuScreens[5], messageHeader);
        attach(menuScreens[5], leftButton);
        attach(menuScreens[5], rightButton);
        stateIdGap = 1;
        addPanel(menuScreens[5], 0, 8, 0, menuOkButtonStart);
        addPanel(menuScreens[5], 1, 8, 0, menuBackButtonStart);
        loadProgress++;
        // Page 19 attaches no navigation lists; its two quitGameAskButtonStart panels use ids quitGameAskButtonStart + 0
        // or 1 for state 1 and quitGameAskButtonStart + 2 or 3 for state 0.
        menuScreens[19] = newPage();
        menuScreens[19] = makeGroup(219, 60, true);
        Vector promptHeader;
        addButton(promptHeader = newList(), promptScreenId, 0, 0, 400, 60, 20);
        attach(menuScreens[19], promptHeader);
        stateIdGap = 2;
        int askSlot = -1;
        while (++askSlot < 2) {
            addPanel(menuScreens[19], askSlot, 8, askSlot, quitGameAskButtonStart);
        }
        setSelected(menuScreens[19], 0);
        menuScreens[11] = makeGroup(330, 60, true);
        Vector helpHeader = newList();
        attach(menuScreens[11], helpHeader);
        addButton(helpHeader, helpScreenId, 0, 0, 400, 60, 20);
        attach(menuScreens[11], helpHeader);
        attach(menuScreens[11], rightButton);
        stateIdGap = 1;
        // addFlatPanel places its labels at x 20 with last argument 6, where addPanel uses 320 and
        // 3.
        addFlatPanel(menuScreens[11], 0, 8, 0, menuBackButtonStart);
        menuScreens[9] = newPage();
        Vector splashHeader = newList();
        attach(menuScreens[9], splashHeader);
        addButton(splashHeader, splashImageScreenId, 0, 0, 400, 60, 20);
        attach(menuScreens[9], splashHeader);
        loadProgress++;
        menuScreens[16] = makeGroup(330, 60, true);
        Vector highScoreHeader;
        addButton(highScoreHeader = newList(), highScoreScreenId, 0, 0, 400, 60, 20);
        attach(menuScreens[16], highScoreHeader);
        attach(menuScreens[16], rightButton);
        stateIdGap = 1;
        addPanel(menuScreens[16], 0, 8, 0, menuBackButtonStart);
        menuScreens[17] = makeGroup(330, 60, true);
        Vector achievementHeader;
        addButton(achievementHeader = newList(), achievementGridScreenId, 0, 0, 400, 60, 20);
        attach(menuScreens[17], achievementHeader);
        attach(menuScreens[17], rightButton);
        stateIdGap = 1;
        addFlatPanel(menuScreens[17], 0, 8, 0, menuBackButtonStart);
        menuScreens[13] = newPage();
        // The only page whose group flag depends on state: it is true only when inputMode is 0 at
        // build time.
        menuScreens[13] = makeGroup(160, 60, inputMode == 0);
        Vector resumeHeader;
        addButton(resumeHeader = newList(), resumeMenuScreenId, 0, 0, 400, 60, 20);
        attach(menuScreens[13], resumeHeader);
        // Resume menu slots map to text ids with stateIdGap 8. Slots 0 to 4 use resumeMenuButtonStart
        // + slot. Slot 5 takes levelButtonStart + 2 (state 0: + 10). Slots 6 and 7 use
        // resumeMenuButtonStart + 5 and + 6, with state-0 ids + 13 and + 14.
        stateIdGap = 8;
        int resumeSlot = -1;
        while (++resumeSlot < 8) {
            if (resumeSlot > 5) {
                addPanel(menuScreens[13], resumeSlot, 8, resumeSlot - 1, resumeMenuButtonStart);
            }
            if (resumeSlot == 5) {
                addPanel(menuScreens[13], 5, 8, 2, levelButtonStart);
            }
            if (resumeSlot < 5) {
                addPanel(menuScreens[13], resumeSlot, 8, resumeSlot, resumeMenuButtonStart);
            }
        }
        setCheckbox(menuScreens[13], 5, moreGamesEnabled);
        selectFirstVisible(menuScreens[13]);
        loadProgress++;
        menuScreens[18] = makeGroup(330, 60, true);
        Vector gameTypePickBackdrop;
        addButton(gameTypePickBackdrop = newList(), iconBackdrop, 0, 0, 400, 60, 20);
        attach(menuScreens[18], gameTypePickBackdrop);
        Vector gameTypePickHeader;
        addButton(gameTypePickHeader = newList(), gameTypePickScreenId, 0, 0, 0, 0, 20);
        attach(menuScreens[18], gameTypePickHeader);
        attach(menuScreens[18], leftButtonCopy);
        attach(menuScreens[18], rightButton);
        attach(menuScreens[18], leftButtonCopy);
        attach(menuScreens[18], rightButton);
        stateIdGap = 1;
        addPanel(menuScreens[18], 0, 8, 0, menuBackButtonStart);
        loadProgress++;
        menuScreens[20] = makeGroup(270, 60, true);
        Vector creditsHeader;
        addButton(creditsHeader = newList(), creditsScreenId, 0, 0, 0, 0, 20);
        attach(menuScreens[20], creditsHeader);
        attach(menuScreens[20], leftButton);
        attach(menuScreens[20], rightButton);
        stateIdGap = 1;
        addPanel(menuScreens[20], 0, 8, 0, menuOkButtonStart);
        addPanel(menuScreens[20], 1, 8, 0, menuBackButtonStart);
        menuScreens[21] = makeGroup(160, 60, true);
        Vector leaderboardChoiceBackdrop;
        addButton(leaderboardChoiceBackdrop = newList(), iconBackdrop, 0, 0, 0, 0, 20);
        attach(menuScreens[21], leaderboardChoiceBackdrop);
        attach(menuScreens[21], leftButton);
        attach(menuScreens[21], rightButton);
        // Three leaderboardChoiceButtonStart panels use ids leaderboardChoiceButtonStart + 0..2 for state 1 and leaderboardChoiceButtonStart + 3..5 for state
        // 0.
        stateIdGap = 3;
        addPanel(menuScreens[21], 0, 8, 0, leaderboardChoiceButtonStart);
        addPanel(menuScreens[21], 1, 8, 1, leaderboardChoiceButtonStart);
        addPanel(menuScreens[21], 2, 8, 2, leaderboardChoiceButtonStart);
        stateIdGap = 1;
        addPanel(menuScreens[21], 3, 8, 0, menuBackButtonStart);
    }

    /**
     * Loads resources 151 to 168 and 12 to 17, then calls commitLoad; any exception from either
     * call is caught and dropped, so the caller always continues.
     */
    public static final void loadHints() {
        try {
            loadGroup(new int[]{151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161,
                        162, 163, 164, 165, 166, 167, 168, 12, 13, 14, 15, 16, 17}, 1);
            commitLoad();
        } catch (Exception ex) {
        }
    }

    /**
     * setLanguage runs before the try block, so it runs even when loading 253 and 254 fails.
     */
    public static final void loadLoadingText() {
        setLanguage(0, languageIndex);
        try {
            loadGroup(new int[]{253, 254}, 1);
            commitLoad();
        } catch (Exception ex) {
        }
    }

    /**
     * Loads the large id list, then loads id 237 by itself, wraps its string with textFont at
     * width 410 into itemLists[11], and unloads 237 again. An exception at any step skips the
     * rest, and itemLists[11] keeps its earlier value. textFont must already exist, so buildMenu
     * runs this only after creating the fonts.
     */
    public static final void loadPageTable() {
        try {
            loadGroup(new int[]{151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163,
                        164, 165, 166, 167, 168, 177, 178, 179, 180, 181, 182, 183, 184, 195, 196,
                        198, 199, 197, 200, 194, 186, 187, 188, 189, 190, 191, 192, 193, 208, 207,
                        251, 252, 213, 211, 212, 201, 202, 203, 206, 204, 204, 205, 253, 254, 21,
                        22, 23, 24, 25, 26, 218, 219, 220, 221, 222, 223, 224, 225, 226, 227, 228,
                        229, 230, 231, 232, 233, 235, 234, 246, 213, 243, 271, 173, 172, 171, 175,
                        174, 176, 170, 243, 250, 277, 278, 279, 216, 215, 210, 209, 268, 270, 12,
                        13, 14, 15, 16, 17}, 1);
            loadGroup(new int[]{237}, 1);
            commitLoad();
            itemLists[11] = createText(textFont, loadText(237), 410);
            unloadGroup(new int[]{237}, 1);
        } catch (Exception ex) {
        }
    }

    /**
     * Adds one item holding an empty content list and two single-button label lists, indexed by
     * state. State 1 uses text id textBase + textOffset and state 0 uses textBase + stateIdGap +
     * textOffset, both at x 320. For example, with textBase 40, textOffset 2 and stateIdGap 6,
     * the ids are 42 and 48. The layout argument is passed in but not read here.
     */
    public static final void addPanel(Vector page, int itemId, int layout, int textOffset, int textBase) {
        Vector content = newList();
        Vector[] states = new Vector[2];
        int state = 2;
        // Counts state down from 1 to 0, so states[1] is filled before states[0].
        while (--state >= 0) {
            Vector label = newList();
            if (state == 1) {
                addButton(label, textBase + textOffset, 320, 0, 400, 60, 3);
            } else {
                addButton(label, textBase + stateIdGap + textOffset, 320, 0, 400, 60, 3);
            }
            states[state] = label;
        }
        attach(page, makeItem(itemId, content, states));
    }

    /**
     * Same as addPanel except that the labels sit at x 20 with last argument 6; text ids follow
     * the same textBase + textOffset and textBase + stateIdGap + textOffset rule.
     */
    public static final void addFlatPanel(Vector page, int itemId, int layout, int textOffset, int textBase) {
        Vector content = newList();
        Vector[] states = new Vector[2];
        int state = 2;
        while (--state >= 0) {
            Vector label = newList();
            if (state == 1) {
                addButton(label, textBase + textOffset, 20, 0, 400, 60, 6);
            } else {
                addButton(label, textBase + stateIdGap + textOffset, 20, 0, 400, 60, 6);
            }
            states[state] = label;
        }
        attach(page, makeItem(itemId, content, states));
    }

    /**
     * Linear scan of highlightIndexes; returns true only for 2 or 6.
     */
    public static final boolean isHighlightIndex(int value) {
        for (int i = 0; i < highlightIndexes.length; i++) {
            if (value == highlightIndexes[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes textIndex again as the frame, so the selector sprite, when shown, uses frame number
     * textIndex.
     */
    public static final void drawButton(Graphics g, int textIndex, int x, int y, int width, int height, boolean active, int textBase, boolean highlighted, boolean alignRight) {
        drawButtonEx(g, textIndex, x, y, width, height, active, textBase, highlighted, textIndex, alignRight);
    }

    /**
     * Text x starts 30 pixels inside the left edge when a frame is given, or at 320 otherwise.
     * With alignRight and a frame it is 30 pixels inside the right edge instead. For example, x
     * 100 and width 300 give 130, or 370 when right-aligned. Anchor 4 or 1 has the same value as
     * Graphics.LEFT or HCENTER.
     */
    public static final void drawButtonEx(Graphics g, int textIndex, int x, int y, int width, int height, boolean active, int textBase, boolean highlighted, int frame, boolean alignRight) {
        // In touch mode the width is always 136, whatever the caller passes.
        if (isTouchMode()) {
            width = 136;
        }
        int offsetX = 0;
        int offsetY = 0;
        int textX = frame != -1 ? x + 20 + 10 : 320;
        int anchor = frame != -1 ? 4 : 1;
        if (alignRight && frame != -1) {
            textX = frame != -1 ? x + width - 20 - 10 : textX;
        }
        // The string drawn is entry textBase + textIndex; only its measured height from the font
        // is used below.
        int textId = textBase + textIndex;
        int marginTop = 0;
        int marginBottom = 0;
        int textHeight;
        // labels 151..168 use the small fonts
        if (textBase >= 151 && textBase <= 168) {
            font.measure(loadText(textId));
            textHeight = font.height;
        } else {
            textFont.measure(loadText(textId));
            textHeight = textFont.height;
        }
        int padding = 0;
        int textTop;
        // Touch mode then shifts text 10 left when right-aligned or 20 right otherwise; for
        // example, x 100 right-aligned gives 100 + 136 - 30 - 10 = 196.
        if (isTouchMode()) {
            if (alignRight) {
                textX -= 10;
            } else {
                textX += 20;
            }
            // With pendingRefresh set, every active entry drawn flips focusBlinkOn, so drawing two
            // active entries in one pass flips it twice.
            if (pendingRefresh && active) {
                focusBlinkOn = !focusBlinkOn;
            }
            if (active) {
                if (focusBlinkOn) {
                    g.drawImage(image, x, (y + ((height - image.getHeight()) >> 1)), 0x00);
                } else {
                    g.drawImage(imageOff, x, (y + ((height - imageOff.getHeight()) >> 1)), 0x00);
                }
            }
            if (!active) {
                g.drawImage(imageOff, x, (y + ((height - imageOff.getHeight()) >> 1)), 0x00);
            }
            // The text is vertically centered in the row; for example, height 60 and text height
            // 18 give an offset of 21.
            textTop = ((height - textHeight) >> 1);
            // The selector is drawn only when it exists and a frame is given; its x is 20 inside
            // the chosen edge here and 16 from the right or flush left in the other mode.
            if (selector != null && frame != -1) {
                selector.setFrame(0 + frame);
                if (alignRight) {
                    selector.setPosition(x + width - 20, (y + textTop));
                } else {
                    selector.setPosition(x + 20, (y + textTop));
                }
                selector.paint(g);
            }
        } else {
            // Image 10 is drawn under every entry, centered in the row. Inside the parentheses,
            // subtraction binds tighter than >>, so the y offset is (height - imageHeight) >> 1.
            g.drawImage(getImage(10), x + (width >> 1) - (getImage(10).getWidth() >> 1), y + (height - getImage(10).getHeight() >> 1), 0x00);
            if (pendingRefresh && active) {
                focusBlinkOn = !focusBlinkOn;
            }
            // Active entries show image 8 when focusBlinkOn is false and image 9 when it is true;
            // inactive entries always show image 8.
            int frameImage = active && !focusBlinkOn ? 8 : 9;
            if (active) {
                g.drawImage(getImage(frameImage), x + (width >> 1) - (getImage(frameImage).getWidth() >> 1), y + (height - getImage(frameImage).getHeight() >> 1), 0x00);
            }
            if (!active) {
                g.drawImage(getImage(8), x + (width >> 1) - (getImage(8).getWidth() >> 1), y + (height - getImage(8).getHeight() >> 1), 0x00);
            }
            textTop = ((height - textHeight) >> 1);
            if (selector != null && frame != -1) {
                selector.setFrame(0 + frame);
                if (alignRight) {
                    selector.setPosition(x + width - 16, (y + textTop));
                } else {
                    selector.setPosition(x, (y + textTop));
                }
                selector.paint(g);
            }
        }
        // Text bases 151 to 168 use the small fonts: font when active, fontSmallPlain when
        // not. The method then returns before the other font rules.
        if (textBase >= 151 && textBase <= 168) {
            if (active) {
                font.drawText(g, loadText(textId), textX, y + textTop, anchor, alignRight);
            } else {
                fontSmallPlain.drawText(g, loadText(textId), textX, y + textTop, anchor, alignRight);
            }
            return;
        }
        // Any other base except 186 picks one of four fonts from the active and highlighted flags:
        // accentFont, textFont, fontHighlight or fontPlain.
        if (textBase != 186) {
            if (active) {
                if (highlighted) {
                    accentFont.drawText(g, loadText(textId), textX, y + textTop, anchor, alignRight);
                } else {
                    textFont.drawText(g, loadText(textId), textX, y + textTop, anchor, alignRight);
                }
            } else if (highlighted) {
                fontHighlight.drawText(g, loadText(textId), textX, y + textTop, anchor, alignRight);
            } else {
                fontPlain.drawText(g, loadText(textId), textX, y + textTop, anchor, alignRight);
            }
        } else {
            // Base 186 draws two strings, the entry itself with anchor 4 and a suffix string with
            // anchor 8 (the value of Graphics.RIGHT). The suffix is entry 186 + 6 for textIndex 0
            // or 3, and 186 + 7 otherwise.
            int suffixOffset = 7;
            if (textIndex == 0 || textIndex == 3) {
                suffixOffset = 6;
            }
            if (active) {
                if (alignRight) {
                    textFont.drawText(g, loadText(textId), textX, y + textTop, 4, alignRight);
                    // When right-aligned, the suffix's x is x plus its width as measured by
                    // textFont, and it is passed with alignRight false; otherwise its x is the
                    // right edge, x + width.
                    textFont.drawText(g, loadText(textBase + suffixOffset), x + textFont.measure(loadText(textBase + suffixOffset)), y + textTop, 8, false);
                } else {
                    textFont.drawText(g, loadText(textId), textX, y + textTop, 4, alignRight);
                    textFont.drawText(g, loadText(textBase + suffixOffset), x + width, y + textTop, 8, alignRight);
                }
            } else if (alignRight) {
                fontPlain.drawText(g, loadText(textId), textX, y + textTop, 4, alignRight);
                // The inactive branch draws with fontPlain but still measures the suffix with
                // textFont for its position.
                fontPlain.drawText(g, loadText(textBase + suffixOffset), x + textFont.measure(loadText(textBase + suffixOffset)), y + textTop, 8, false);
            } else {
                fontPlain.drawText(g, loadText(textId), textX, y + textTop, 4, alignRight);
                fontPlain.drawText(g, loadText(textBase + suffixOffset), x + width, y + textTop, 8, alignRight);
            }
        }
    }


	/*
	 * Paints one piece of the menu system per call to paintMenu, chosen by the numeric id passed in.
	 * Ids in ranges above the constant starts draw a kind of button, usually in pairs of blocks: the
	 * lower block passes true to the button painter and, on rows with arrows, reacts to heldKey;
	 * the upper block passes false and always draws the plain arrow frames. Fixed ids 101 to 117 paint
	 * whole 640x360 screens such as logos, credits, help, high scores, the item grid, name entry,
	 * title and loading. All state is static and shared with the rest of the game, which sets indices,
	 * focus, scroll and screen vectors before painting. Some paints also change state: animation
	 * timers, the logo sweep, activeRow, the loading worker kick, and a high score fallback that opens
	 * another screen.
	 */
    public int[][] buttonSizes = {{1, 1}, {4, 2}, {6, 2}, {20, 4}, {20, 4}, {20, 4}, {6, 6}, {6, 6}, {6, 6}, {6, 6}};
    public byte[] enabledFlags;
    /**
     * Screen vectors compared by identity with currentScreen; slots 3, 5 and 13 change how several
     * ids are painted.
     */
    public static Vector[] screens;
    public static int resumeMode;
    private static long lastBlinkTime;
    public static boolean redrawPending = false;
    /**
     * Twelve slots of text lines; screenIndex picks the slot read by the credits, info and message
     * screens, slot 3 holds the high score fallback text and slot 8 the lines drawn above the info
     * buttons.
     */
    public static Vector[] screenItems = new Vector[12];
    public static int screenIndex = 0;
    /**
     * Full height of the help content; the lower scroll arrow shows while scrollY is below
     * textHeight - 245, the height of the visible band.
     */
    public static int textHeight;
    /**
     * Vertical offset subtracted from every help line position before the visibility test and the
     * draw.
     */
    public static int scrollY;
    /**
     * focusX and focusY are handed to drawPanelBorder on most full screens, together with a fixed 80x80
     * size.
     */
    public static int focusX;
    public static int focusY;
    public static boolean confirmed = false;
    /**
     * While true, each title paint moves the logo highlight 5 pixels right; it is cleared once the
     * sweep passes the logo width.
     */
    public static boolean logoSweepActive = false;
    /**
     * Stamped with the time at which the logo sweep finished.
     */
    public static long scrollDoneTime = 0L;
    /**
     * Counts loading screen paints; every fifth one starts the worker and resets the count to
     * zero.
     */
    public static int frameCounter = 0;
    public static int startDelay = 0;
    /**
     * progress out of maxProgress sets the loading bar length; maxProgress is a divisor, so it
     * must not be zero.
     */
    public static int progress = 0;
    public static int maxProgress = 10;
    /**
     * Pixel gap kept between the screen edges and the loading bar.
     */
    public static int edgeMargin = 5;
    public static Image tileImage;
    public static Sprite animSprite;
    public static Sprite buttonSprite;
    public static Sprite uiSprite;
    /**
     * Either 0 or 2; added to every animTable frame, and it flips every 2000 ms while the title or
     * loading screen is painted.
     */
    public static byte blinkState;
    /**
     * Four rows of two frames; animIndex, which is 0 or 1, picks the column for each row.
     */
    public static byte[][] animTable = {{0, 1}, {8, 9}, {20, 21}, {26, 27}};
    public static long lastAnimTime = 0L;
    public static byte animIndex = 0;
    public static byte animStep = 0;
    /**
     * firstItem is the rank shown at the top of the high score list and visibleCount how many rows
     * fit below it.
     */
    public static int firstItem = 0;
    public static int visibleCount = 0;
    public static Sprite cursorSprite;
    public static Sprite cursorSprite2;
    /**
     * Position in itemOrder of the highlighted grid cell; it also picks the description string
     * shown under the grid.
     */
    public static byte itemCursor = 0;
    public static byte selectedLevel = 0;
    public static byte menuIndex = 0;
    /**
     * Written during painting: -1 for small and plain bottom buttons, otherwise the row number of
     * the last option button painted by a lower block.
     * Selects which row's keys apply on screens 1, 3 and 13: 0 cycles soundIndex, 1 cycles
     * vibrationIndex, 5 cycles lastState.
     */
    public static long activeRow = -1L;
    /**
     * Fixed screen ids compared directly against the id passed to paintMenu; 114 and 115 are not
     * used here.
     */
    public static byte titleScreenId = 101;
    public static byte logoScreenId = 102;
    public static byte splashScreenId = 103;
    public static byte loadingScreenId = 104;
    public static byte selectionScreenId = 105;
    public static byte nameEntryScreenId = 106;
    public static byte highScoreScreenId = 107;
    public static byte itemGridScreenId = 108;
    public static byte messageScreenId = 109;
    public static byte optionScreenId = 110;
    public static byte helpScreenId = 111;
    public static byte infoScreenId = 112;
    public static byte blankScreenId = 113;
    public static byte creditsScreenId = 116;
    public static byte darkLogoScreenId = 117;
    /**
     * On the title screen, false selects the animated background and true the still image 7.
     */
    public static boolean clipOpen = false;
    /**
     * menuState 2 together with currentScreen being menuScreens[5] makes the title screen paint the
     * canvas background instead.
     */
    public static int menuState = 0;
    public static Vector currentScreen;
    public static int menuRow;
    /**
     * Negative values choose which arrow is drawn in its highlighted frame: -1 and -2 for the two
     * vertical scroll arrows, -3 and -4 for the left and right arrows of option rows.
     */
    public static int heldKey;
    /**
     * enterScreen passes this value to setCheckbox as the row of menuScreens[0] that is enabled
     * only when languageIndex isn't -1.
     */
    public static final int textIdCount = textIds.length;
    /**
     * soundLabelIds, vibrationLabelIds, inputModeLabelIds and stateButtonIds each hold two text ids,
     * chosen by soundIndex, vibrationIndex, inputModeIndex and lastState, so each of those must be 0 or
     * 1.
     */
    public static final int[] confirmKeys = {173, 171};
    public static final int[] inputModeLabelIds = {208, 207};
    /**
     * Order in which items appear in the grid; it skips item 4, so the 11 cells fill rows of 4, 4
     * and 3.
     * Eleven entries, so the four-wide grid on screen 17 has full rows at positions 0 to 7 and a
     * short last row at 8 to 10.
     */
    public static final byte[] itemOrder = {0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11};
    /**
     * Five x,y pairs: the first four place the animTable rows and the fifth places the blinkFrames
     * sprite.
     */
    public static final short[][] spritePositions = {{326, 253}, {331, 213}, {245, 126}, {160, 294}, {225, 256}};
    public static final int quitMenuButtonStart;
    public static BitmapFont textFont;
    public static BitmapFont accentFont;
    public static boolean isFullVersion;

    /**
     * Every range test below is independent rather than an else chain, so an id is painted by each
     * block whose range holds it. left, top, boxWidth and boxHeight describe the button box;
     * full-screen ids ignore them and paint from the origin.
     */
    public static final void paintMenu(Graphics graphics, int id, int left, int top, int boxWidth, int boxHeight) {
        // languages laid out right to left
        boolean rtl = false;
        // Index 0 never turns on right-to-left, even if its code were to match.
        if (languageIndex > 0 && languageCodes[languageIndex].equals("ab")) {
            rtl = true;
        }

        // On menuScreens[13] at requestedMode 3 nothing at all is painted for any id.
        if (currentScreen == menuScreens[13] && requestedMode == 3) {
            return;
        }
        // Three ids from leaderboardChoiceButtonStart map to string ids 218, 268 and 270, passing 0, 1 and 2 as the
        // extra index; the next block repeats them with false.
        if (id > leaderboardChoiceButtonStart - 1 && id < leaderboardChoiceButtonStart + 3) {
            switch (id - leaderboardChoiceButtonStart) {
                case 0:
                    drawButtonEx(graphics, 0, left, top, boxWidth, boxHeight, true, 218, false, 0, rtl);
                    break;
                case 1:
                    drawButtonEx(graphics, 0, left, top, boxWidth, boxHeight, true, 268, false, 1, rtl);
                    break;
                case 2:
                    drawButtonEx(graphics, 0, left, top, boxWidth, boxHeight, true, 270, false, 2, rtl);
                    break;
            }
        }

        if (id > leaderboardChoiceButtonStart + 3 - 1 && id < leaderboardChoiceButtonStart + 6) {

            switch (id - leaderboardChoiceButtonStart - 3) {
                case 0:
                    drawButtonEx(graphics, 0, left, top, boxWidth, boxHeight, false, 218, false, 0, rtl);
                    break;
                case 1:
                    drawButtonEx(graphics, 0, left, top, boxWidth, boxHeight, false, 268, false, 1, rtl);
                    break;
                case 2:
                    drawButtonEx(graphics, 0, left, top, boxWidth, boxHeight, false, 270, false, 2, rtl);
                    break;
            }
        }

        // Credits: stopPlayer runs first, then image 124 or a black fill forms the background.
        if (id == creditsScreenId) {
            stopPlayer();

            if (hasImage(124)) {
                graphics.drawImage(getImage(124), 0, 0, 0);

            } else {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 640, 360);
            }


            // Rows before a "#separator#" line use textFont at 150 + row*18; rows after it use
            // accentFont one row higher so the separator takes no space. With the separator at row
            // 2, row 3 lands at 150 + 2*18 = 186.
            int size = itemLists[messageSlot].size();
            int pos = 0;
            int sep = 0;
            for (int row = 0; row < size; row++) {
                if (itemLists[messageSlot].elementAt(row).toString().startsWith("#separator#")) {
                    sep = 1;
                } else if (sep != 0) {
                    accentFont.drawText(graphics, itemLists[messageSlot].elementAt(row).toString(), 320, 150 + (row - 1) * 18, 1, rtl);
                } else {
                    textFont.drawText(graphics, itemLists[messageSlot].elementAt(row).toString(), 320, 150 + row * 18, 1, rtl);
                }
            }

        }

        // This range holds only menuBackButtonStart itself and the next one only menuBackButtonStart + 1, so both
        // paint button index 0 with string 215; menuScreens[3] passes -1 as the extra index, any other
        // screen 20.
        if (id > menuBackButtonStart - 1 && id < menuBackButtonStart + 1) {
            activeRow = -1L;
            if (currentScreen == menuScreens[3]) {
                drawButtonEx(graphics, id - menuBackButtonStart, left, top, boxWidth, boxHeight, true, 215, isHighlightIndex(id - menuBackButtonStart), -1, rtl);
            } else {
                drawButtonEx(graphics, id - menuBackButtonStart, left, top, boxWidth, boxHeight, true, 215, isHighlightIndex(id - menuBackButtonStart), 20, rtl);
            }

        }

        if (id > menuBackButtonStart && id < menuBackButtonStart + 2) {
            if (currentScreen == menuScreens[3]) {
                drawButtonEx(graphics, id - menuBackButtonStart - 1, left, top, boxWidth, boxHeight, false, 215, isHighlightIndex(id - menuBackButtonStart - 1), -1, rtl);
            } else {
                drawButtonEx(graphics, id - menuBackButtonStart - 1, left, top, boxWidth, boxHeight, false, 215, isHighlightIndex(id - menuBackButtonStart - 1), 20, rtl);
            }
        }

        // Same pattern as menuBackButtonStart, with string 216 and extra index 21 on every screen.
        if (id > menuOkButtonStart - 1 && id < menuOkButtonStart + 1) {
            drawButtonEx(graphics, id - menuOkButtonStart, left, top, boxWidth, boxHeight, true, 216, isHighlightIndex(id - menuOkButtonStart), 21, rtl);

        }

        if (id > menuOkButtonStart && id < menuOkButtonStart + 2) {
            drawButtonEx(graphics, id - menuOkButtonStart - 1, left, top, boxWidth, boxHeight, false, 216, isHighlightIndex(id - menuOkButtonStart - 1), 21, rtl);
        }

        // Eight level buttons per block. Button 2 on menuScreens[13] goes through drawButtonEx with
        // -1; button 3 without the full version is replaced by button 0 with string 218, drawn not
        // enabled; all others use string 177 with their own enabled flag.
        if (id > levelButtonStart - 1 && id < levelButtonStart + 8) {
             if (id - levelButtonStart == 2 && currentScreen == menuScreens[13]) {
                drawButtonEx(graphics, id - levelButtonStart, left, top, boxWidth, boxHeight, true, 177, isHighlightIndex(id - levelButtonStart), -1, rtl);
            } else if (!hasFullVersion && id - levelButtonStart ==3) {
                     drawButton(graphics, 0, left, top, boxWidth, boxHeight, true, 218, false, rtl);
            } else {
                     drawButton(graphics, id - levelButtonStart, left, top, boxWidth, boxHeight, true, 177, isHighlightIndex(id - levelButtonStart), rtl);
            }

        }

        // Unfocused twins of the level buttons, offsets 8 to 15 mapped back to 0 to 7.
        if (id > levelButtonStart + 8 - 1 && id < levelButtonStart + 16) {

            if (id - levelButtonStart - 8 == 2 && currentScreen ==menuScreens[13]) {
                drawButtonEx(graphics, id - levelButtonStart - 8 , left, top, boxWidth, boxHeight, false, 177, isHighlightIndex(id- levelButtonStart - 8), -1, rtl);
            } else if (!hasFullVersion && id - levelButtonStart - 8 == 3) {
                drawButton(graphics, 0 , left, top, boxWidth, boxHeight, false, 218, false, rtl);
            } else {
                drawButton(graphics, id - levelButtonStart - 8, left, top, boxWidth, boxHeight, false, 177, isHighlightIndex(id - levelButtonStart - 8), rtl);
            }



        }

        // One id per textIds entry: id textButtonStart + 8 reads textIds[8] = 166, so that button
        // alone is drawn right-to-left.
        if (id > textButtonStart - 1 && id < textButtonStart + textIdCount) {
            if (textIds[id - textButtonStart] == 166) {
                drawButtonEx(graphics, 0, left, top, boxWidth, boxHeight, true, textIds[id - textButtonStart], false, id - textButtonStart, true);
            } else {
                drawButtonEx(graphics, 0, left, top, boxWidth, boxHeight, true, textIds[id - textButtonStart], false, id - textButtonStart, false);
            }

        }

        // Second run of textIdCount ids, shifted back by textIdCount, for the false variant.
        if (id > textButtonStart + textIdCount - 1 && id < textButtonStart + (textIdCount << 1)) {
            if (textIds[id - textButtonStart - textIdCount] == 166) {
                drawButtonEx(graphics, 0, left, top, boxWidth, boxHeight, false, textIds[id - textButtonStart - textIdCount], false, id - textButtonStart - textIdCount, true);
            } else {
                drawButtonEx(graphics, 0, left, top, boxWidth, boxHeight, false, textIds[id - textButtonStart - textIdCount], false, id - textButtonStart - textIdCount, false);
            }

        }

        // Six ids per block, all using string 186 and never enabled.
        if (id > gameTypeButtonStart - 1 && id < gameTypeButtonStart + 6) {
            drawButton(graphics, id - gameTypeButtonStart, left, top, boxWidth, boxHeight, true, 186, false, rtl);
        }

        if (id > gameTypeButtonStart + 6 - 1 && id < gameTypeButtonStart + 12) {
            drawButton(graphics, id - gameTypeButtonStart - 6, left, top, boxWidth, boxHeight, false, 186, false, rtl);
        }



        // Three ids map to strings 184, 179 and 215; only the middle one, offset 1, passes true as
        // the enabled flag.
        if (id > quitMenuButtonStart - 1 && id < quitMenuButtonStart + 3) {
            int textId = 0;

            switch (id - quitMenuButtonStart) {
                case 0:
                    textId = 184;
                    break;
                case 1:
                    textId = 179;
                    break;
                case 2:
                    textId = 215;
                    break;
            }
            drawButton(graphics, 0, left, top, boxWidth, boxHeight, true, textId, id - quitMenuButtonStart == 1, rtl);
        }

        if (id > quitMenuButtonStart + 3 - 1 && id < quitMenuButtonStart + 6) {
            int textId = 0;

            switch (id - quitMenuButtonStart - 3) {
                case 0:
                    textId = 184;
                    break;
                case 1:
                    textId = 179;
                    break;
                case 2:
                    textId = 215;
                    break;
            }
            drawButton(graphics, 0, left, top, boxWidth, boxHeight, false, textId, id - quitMenuButtonStart - 3 == 1, rtl);
        }

        // Eight card ids per block, all with string 219.
        if (id > leaderboardButtonStart - 1 && id < leaderboardButtonStart + 8) {
            drawButton(graphics, id - leaderboardButtonStart, left, top, boxWidth, boxHeight, true, 219, false, rtl);
        }

        if (id > leaderboardButtonStart + 8 - 1 && id < leaderboardButtonStart + 16) {
            drawButton(graphics, id - leaderboardButtonStart - 8, left, top, boxWidth, boxHeight, false, 219, false, rtl);
        }

        // Six ids per block, all with string 201.
        if (id > helpMenuButtonStart - 1 && id < helpMenuButtonStart + 6) {
            drawButton(graphics, id - helpMenuButtonStart, left, top, boxWidth, boxHeight, true, 201, false, rtl);
        }

        if (id > helpMenuButtonStart + 6 - 1 && id < helpMenuButtonStart + 12) {
            drawButton(graphics, id - helpMenuButtonStart - 6, left, top, boxWidth, boxHeight, false, 201, false, rtl);
        }

        if (id == blankScreenId) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 640, 360);

        }

        // Clears redrawPending, which also widens the left-to-right loading bar. The image is
        // centred because subtraction binds tighter than >>: a width of 200 gives (640 - 200) >> 1
        // = 220.
        if (id == whiteLogoScreenId) {
            redrawPending = false;
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 640, 360);

            if (hasImage(49)) {
                graphics.drawImage(getImage(49), 640 - getImage(49).getWidth() >> 1, 360 - getImage(49).getHeight() >> 1, 0);
            }

        }


        if (id == darkLogoScreenId) {
            graphics.setColor(0x000);
            graphics.fillRect(0, 0, 640, 360);

            if (hasImage(50)) {
                graphics.drawImage(getImage(50), 640 - getImage(50).getWidth() >> 1, 360 - getImage(50).getHeight() >> 1, 0);
            }
        }

        // Splash image 51 is drawn at the origin over a black fill, without centring.
        if (id == splashImageScreenId) {
            graphics.setColor(0x000);
            graphics.fillRect(0, 0, 640, 360);

            if (hasImage(51)) {
                graphics.drawImage(getImage(51), 0, 0, 0);
            }
        }

        // Two ids per block, both with string 251.
        if (id > quitGameAskButtonStart - 1 && id < quitGameAskButtonStart + 2) {
            drawButton(graphics, id - quitGameAskButtonStart, left, top, boxWidth, boxHeight, true, 251, false, rtl);
        }

        if (id > quitGameAskButtonStart + 2 - 1 && id < quitGameAskButtonStart + 4) {
            drawButton(graphics, id - quitGameAskButtonStart - 2, left, top, boxWidth, boxHeight, false, 251, false, rtl);
        }

        // Info screen: background, focus box, then the lines of the current slot centred at x 320
        // from y 85, one font line apart.
        if (id == promptScreenId) {

            if (gameView.backgroundImage != null) {
                graphics.drawImage(gameView.backgroundImage, 0, 0, 0);
            } else {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 640, 360);

            }

            drawPanelBorder(graphics, panelTop, panelHeight, 80, 80);

            int pos = 85;
            for (int row = 0; row < itemLists[messageSlot].size(); row++) {
                textFont.drawText(graphics, itemLists[messageSlot].elementAt(row).toString(), 320, pos, 1, rtl);
                pos += textFont.lineHeight;
            }

        }

        // Help screen: lines are clipped to the band y 45 to 290. pos walks down the content from
        // 45, growing by 20 per text line or by an image's height, and scrollY is subtracted only
        // when drawing.
        if (id == helpScreenId) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 640, 360);

            int pos = 45;
            // The caller's clip is saved here and restored after the lines, so the separators and
            // arrows below can draw outside the band.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setClip(0, 45, 640, 245);
            int col = rtl ? 620 : 10;
            int sub = 0;
            for (int line = 0; line < textLines.size(); line++) {

                // "#image:N" lines embed picture N
                if (textLines.elementAt(line).toString().startsWith("#image:")) {
                    // The number after the 7-character "#image:" prefix is 1-based, so "#image:1"
                    // draws image 103. The image is drawn only if part of it falls inside the band
                    // after scrolling.
                    int imageIndex;
                    if ((getImage((imageIndex = Integer.parseInt(textLines.elementAt(line).toString().substring(7)) - 1) + 103 ).getHeight()
                            + pos - scrollY > 0) && (pos - 45 - scrollY) < 245) {
                        if (rtl == false) {
                            graphics.drawImage(getImage(imageIndex + 103), col, pos - scrollY, 0);
                        } else {
                            // Right-to-left places the image's right edge at column 620 instead of
                            // its left edge at 10.
                            graphics.drawImage(getImage(imageIndex + 103), col - getImage(imageIndex + 103).getWidth(), pos - scrollY, 0);
                        }
                    }
                    pos += getImage(imageIndex + 103).getHeight();
                } else {
                    // A text line is drawn only when its 20-pixel slot overlaps the band, using
                    // the same test as images.
                    if ((20 + pos - scrollY > 0)
                            && (pos - 45 - scrollY) < 245) {
                        textFont.drawText(graphics, textLines.elementAt(line).toString(), col, pos - scrollY, 0, rtl);
                    }
                    pos += 20;
                }

            }

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);

            // Image 20 is drawn at every x from 0 to 639 on y 30 and y 285, framing the help band.
            for (int x = 0; x < 640; x++) {
                graphics.drawImage(getImage(20), x, 30, 0);
                graphics.drawImage(getImage(20), x, 285, 0);
            }

            int h = getImage(iconSlotStart).getHeight();
            int h2 = barSprite.getHeight();
            // Transform 5 is Sprite.TRANS_ROT90, turning the arrows to point vertically; it is
            // reset to 0 afterwards because other blocks share arrowSprite and expect it
            // unrotated.
            arrowSprite.setTransform(Sprite.TRANS_ROT90);
            if (scrollY > 0) {
                if (heldKey == -1) {
                    arrowSprite.setFrame(1);
                } else {
                    arrowSprite.setFrame(3);
                }
                arrowSprite.setPosition(303 , menuRows[6][1]);
                arrowSprite.paint(graphics);
            }


            // With totalHeight 400 the lower arrow shows until scrollY reaches 155.
            if (scrollY < totalHeight - 245) {
                if (heldKey == -2) {
                    arrowSprite.setFrame(0);
                } else {
                    arrowSprite.setFrame(2);
                }
                arrowSprite.setPosition(303, menuRows[7][3] - 34);
                arrowSprite.paint(graphics);
            }
            arrowSprite.setTransform(Sprite.TRANS_NONE);
        }

        // Six option rows: rows 0, 1, 2 and 5 take their text id from a two-entry table by the
        // current index and get side arrows, rows 3 and 4 are fixed 211 and 212. Each row also
        // writes its number to activeRow.
        if (id > optionMenuButtonStart - 1 && id < optionMenuButtonStart + 6) {

            int pos = id - optionMenuButtonStart;
            int textId = 0;
            boolean arrows = false;

            switch (pos) {
                case 0:
                    textId = soundLabelIds[soundIndex];
                    arrows = true;
                    activeRow = 0;
                    break;
                case 1:
                    textId = vibrationLabelIds[vibrationIndex];
                    arrows = true;
                    activeRow = 1;
                    break;
                case 2:
                    textId = inputModeLabelIds[inputModeIndex];
                    arrows = true;
                    activeRow = 2;
                    break;
                case 3:
                    textId = 211;
                    activeRow = 3;
                    break;
                case 4:
                    textId = 212;
                    activeRow = 4;
                    break;
                case 5:
                    textId = stateButtonIds[lastState];
                    arrows = true;
                    activeRow = 5;
                    break;
            }

            drawButtonEx(graphics, 0, left, top, boxWidth, boxHeight, true, textId, false, -1, rtl);

            if (arrows) {
                // Centres the arrows vertically: a 50-pixel box with a 34-pixel arrow gives (50 -
                // 34) >> 1 = 8. The left arrow sits on the box's left edge and the right arrow
                // flush with its right edge.
                int inset = (boxHeight - arrowSprite.getHeight()) >> 1;
                if (heldKey == -3) {
                    arrowSprite.setFrame(1);
                } else {
                    arrowSprite.setFrame(3);
                }
                arrowSprite.setPosition(left, top + inset);
                arrowSprite.paint(graphics);

                if (heldKey == -4) {
                    arrowSprite.setFrame(0);
                } else {
                    arrowSprite.setFrame(2);
                }
                arrowSprite.setPosition(left + boxWidth - arrowSprite.getWidth(), top + inset);
                arrowSprite.paint(graphics);
            }
        }

        // Same rows without activeRow and without focus highlighting; both arrows always use the
        // plain frames 3 and 2.
        if (id > optionMenuButtonStart + 6 - 1 && id < optionMenuButtonStart + 12) {
            int pos = id - optionMenuButtonStart - 6;
            int textId = 0;
            boolean arrows = false;

            switch (pos) {
                case 0:
                    textId = soundLabelIds[soundIndex];
                    arrows = true;
                    break;
                case 1:
                    textId = vibrationLabelIds[vibrationIndex];
                    arrows = true;
                    break;
                case 2:
                    textId = inputModeLabelIds[inputModeIndex];
                    arrows = true;
                    break;
                case 3:
                    textId = 211;
                    break;
                case 4:
                    textId = 212;
                    break;
                case 5:
                    textId = stateButtonIds[lastState];
                    arrows = true;
                    break;
            }

            drawButtonEx(graphics, 0, left, top, boxWidth, boxHeight, false, textId, false, -1, rtl);

            if (arrows) {
                int inset = (boxHeight - arrowSprite.getHeight()) >> 1;

                arrowSprite.setFrame(3);
                arrowSprite.setPosition(left, top + inset);
                arrowSprite.paint(graphics);

                arrowSprite.setFrame(2);
                arrowSprite.setPosition(left + boxWidth - arrowSprite.getWidth(), top + inset);
                arrowSprite.paint(graphics);
            }
        }

        // Each paint of these ids also redraws the slot 8 lines from y 146. The three ids are the
        // two table-driven rows with arrows and a fixed text id 176 that sets activeRow to 4.
        if (id > soundSetupButtonStart - 1 && id < soundSetupButtonStart + 3) {

            int pos = 146;
            if (itemLists[8] != null) {
                for (int row = 0; row < itemLists[8].size(); row++) {
                    textFont.drawText(graphics, itemLists[8].elementAt(row).toString(), 320, pos, 1, rtl);
                    pos += textFont.lineHeight;
                }
            }

            int sub = id - soundSetupButtonStart;
            int textId = 0;
            boolean arrows = false;

            switch (sub) {
                case 0:
                    textId = soundLabelIds[soundIndex];
                    arrows = true;
                    activeRow = 0;
                    break;
                case 1:
                    textId = vibrationLabelIds[vibrationIndex];
                    arrows = true;
                    activeRow = 1;
                    break;
                case 2:
                    textId = 176;
                    activeRow = 4;
                    break;

            }

            drawButtonEx(graphics, 0, left, top, boxWidth, boxHeight, true, textId, false, -1, rtl);

            if (arrows) {

                int inset = (boxHeight - arrowSprite.getHeight()) >> 1;
                if (heldKey == -3) {
                    arrowSprite.setFrame(1);
                } else {
                    arrowSprite.setFrame(3);
                }
                arrowSprite.setPosition(left, top + inset);
                arrowSprite.paint(graphics);

                if (heldKey == -4) {
                    arrowSprite.setFrame(0);
                } else {
                    arrowSprite.setFrame(2);
                }
                arrowSprite.setPosition(left + boxWidth - arrowSprite.getWidth(), top + inset);
                arrowSprite.paint(graphics);
            }
        }

        // Offsets 3 to 5 repeat the three info buttons with false and plain arrows.
        if (id > soundSetupButtonStart + 2 && id < soundSetupButtonStart + 6) {

            int pos = id - soundSetupButtonStart - 3;
            int textId = 0;
            boolean arrows = false;

            switch (pos) {
                case 0:
                    textId = soundLabelIds[soundIndex];
                    arrows = true;
                    break;
                case 1:
                    textId = vibrationLabelIds[vibrationIndex];
                    arrows = true;
                    break;
                case 2:
                    textId = 176;
                    break;
            }

            drawButtonEx(graphics, 0, left, top, boxWidth, boxHeight, false, textId, false, -1, rtl);

            if (arrows) {
                int inset = (boxHeight - arrowSprite.getHeight()) >> 1;

                arrowSprite.setFrame(3);
                arrowSprite.setPosition(left, top + inset);
                arrowSprite.paint(graphics);

                arrowSprite.setFrame(2);
                arrowSprite.setPosition(left + boxWidth - arrowSprite.getWidth(), top + inset);
                arrowSprite.paint(graphics);
            }
        }

        // Option screen: label string 186 + menuIndex and its icon. Both arrows are centred with
        // the size of menuRows[2], offset by 17, one placed in rect 2 and the other in rect 3.
        if (id == gameTypePickScreenId) {
            drawPanelBorder(graphics, panelTop, panelHeight, 80, 80);
            textFont.drawText(graphics, loadText(menuIndex + 186), 320, 160, 1, rtl);


            drawScore(graphics, 320 + 3 * buttonSprite.getWidth() + 3, 195, scores[menuIndex], 8, buttonSprite, 2, false);

            if (arrowSprite != null) {
                int inset = ((menuRows[2][2] - menuRows[2][0]) >> 1) - 17;
                int yv = ((menuRows[2][3] - menuRows[2][1]) >> 1) - 17;
                if (heldKey == -3) {
                    arrowSprite.setFrame(1);
                } else {
                    arrowSprite.setFrame(3);
                }
                arrowSprite.setPosition(menuRows[2][0] + inset, menuRows[2][1] + yv);
                arrowSprite.paint(graphics);
                if (heldKey == -4) {
                    arrowSprite.setFrame(0);
                } else {
                    arrowSprite.setFrame(2);
                }
                arrowSprite.setPosition(menuRows[3][0] + inset, menuRows[3][1] + yv);
                arrowSprite.paint(graphics);
            }

        }

        if (id == messageLinesScreenId) {

            int size = itemLists[messageSlot].size();
            int pos = 120 - (size * 16 >> 1);


            for (int row = 0; row < size; row++) {
                if (rtl) {
                    textFont.drawText(graphics, itemLists[messageSlot].elementAt(row).toString(), 526, pos - 5 + row * 16, 0, rtl);
                } else {
                    textFont.drawText(graphics, itemLists[messageSlot].elementAt(row).toString(), 114, pos + row * 16, 0, rtl);
                }
            }
        }

	        // Item grid: cells are 67 pixels apart starting at x 186, y 70, four per row. Each
	        // cell paints either the item's own frame inset by 9 pixels or frame 2 of
	        // cursorSprite2, then a frame 0 overlay on the cursor cell and frame 1 elsewhere.
	        if (id == achievementGridScreenId) {

	            if (hasImage(7)) {
	                graphics.drawImage(getImage(7), 0, 0, 0);
	            }

	            fontTitle.drawText(graphics, loadText(267), 320, 8, 1, rtl);

	            drawPanelBorder(graphics, panelTop, panelHeight, 80, 80);

	            // x pos
	            int x = 186;
	            // y pos
	            int y = 70;
	            int column = 1;

	            if (cursorSprite != null && cursorSprite2 != null) {

		                for (int cell = 0; cell < itemOrder.length; cell++) {
	                    if (headerBytes[itemOrder[cell]] != 0) {
	                        cursorSprite.setFrame(itemOrder[cell]);
	                        cursorSprite.setPosition(x + 9, y + 9);
	                        cursorSprite.paint(graphics);
	                    } else {
	                        cursorSprite2.setFrame(2);
	                        cursorSprite2.setPosition(x, y);
	                        cursorSprite2.paint(graphics);
	                    }

	                    if (itemCursor == cell) {

	                        cursorSprite2.setFrame(0);
	                    } else {
	                        cursorSprite2.setFrame(1);
	                    }
	                    cursorSprite2.setPosition(x, y);
	                    cursorSprite2.paint(graphics);
	                    x += 67;

	                    // four cells per row
	                    if (column == 4) {

	                        column = 1;
	                        x = 186;
	                        y += 67;
	                    } else {
	                        column++;
	                    }
	                }
	            }

		        // Description string 255 plus the item number of the cursor cell.
		        String description = loadText(255 + itemOrder[itemCursor]);

		        // too wide: split at the last space onto two lines
		        if (textFont.measure(description) < 640) {
		            textFont.drawText(graphics, description, 320, 285, 1, rtl);
		        } else {
		            // The second line starts at the space itself, so it keeps a leading space.
		            int lastSpace = description.lastIndexOf(32);
		            textFont.drawText(graphics, description.substring(0, lastSpace), 320, 285, 1, rtl);
		            textFont.drawText(graphics, description.substring(lastSpace, description.length()), 320, 285 + textFont.lineHeight, 1, rtl);
		        }

		    }

	        // High score screen: title string 227 + selectedSlot over image 7.
	        if (id == highScoreScreenId) {
	            if (hasImage(7)) {
	                graphics.drawImage(getImage(7), 0, 0, 0);
	            }

	            fontTitle.drawText(graphics, loadText(227 + selectedSlot), 320, 8, 1, rtl);

	            // The list is drawn only with a session, delayFrames other than 400, and at least
	            // one entry; otherwise the else branch picks a message.
	            if (requestDone && delayFrames != 400 && count > 0) {
	                drawPanelBorder(graphics, 63, 180, 80, 80);
	                pageRows = 9;
	                // keep a row free for the own rank below the top 50
	                if (bestIndex > 50) {
	                    pageRows--;
	                }

	                // Exclusive end rank is the smaller of firstItem + pageRows and count:
	                // firstItem 5, 9 rows and 12 entries give 12.
	                int end = firstItem + pageRows < count ? firstItem + pageRows : count;
	                int row = 0;

	                for (int rank = firstItem; rank < end; rank++) {

	                    // The row for bestIndex uses accentFont; all rows show rank + 1, a name cut
	                    // to 115 pixels and a score right-anchored at x 488.
	                    if (rank == bestIndex) {
	                        accentFont.drawText(graphics, new StringBuffer().append("").append(rank + 1).toString(), 152, 63 + 20 * row, 4, false);
	                        accentFont.drawTextLimited(graphics, playerNames[rank], 185, 63 + 20 * row, 4, 115);
	                        // group digits by thousands
	                        String scoreText = new StringBuffer().append("").append(playerScores[rank]).toString();
	                        // A score above 1000 gets a space before its last three digits; above
	                        // 1000000 another space goes 7 characters from the end, which after
	                        // the first insert falls before the next three digits. 1234567 becomes
	                        // "1234 567", then "1 234 567"; exactly 1000 stays "1000".
	                        if (playerScores[rank] > 1000) {
	                            scoreText = new StringBuffer().append(scoreText.substring(0, scoreText.length() - 3)).append(" ").append(scoreText.substring(scoreText.length() - 3, scoreText.length())).toString();
	                        }
	                        if (playerScores[rank] > 1000000) {
	                            scoreText = new StringBuffer().append(scoreText.substring(0, scoreText.length() - 7)).append(" ").append(scoreText.substring(scoreText.length() - 7, scoreText.length())).toString();
	                        }


	                        accentFont.drawText(graphics, scoreText, 488, 63 + 20 * row, 8, false);

	                    } else {
	                        textFont.drawText(graphics, new StringBuffer().append("").append(rank + 1).toString(), 152, 63 + 20 * row, 4, false);
	                        textFont.drawTextLimited(graphics, playerNames[rank], 185, 63 + 20 * row, 4, 115);
	                        String scoreText = new StringBuffer().append("").append(playerScores[rank]).toString();
	                        if (playerScores[rank] > 1000) {
	                            scoreText = new StringBuffer().append(scoreText.substring(0, scoreText.length() - 3)).append(" ").append(scoreText.substring(scoreText.length() - 3, scoreText.length())).toString();
	                        }
	                        if (playerScores[rank] > 1000000) {
	                            scoreText = new StringBuffer().append(scoreText.substring(0, scoreText.length() - 7)).append(" ").append(scoreText.substring(scoreText.length() - 7, scoreText.length())).toString();
	                        }

	                        textFont.drawText(graphics, scoreText, 488, 63 + 20 * row, 8, false);

	                    }
	                    row++;
	                }
	                // A rank beyond 50 adds a ruled line and a "50+" row with nickname and
	                // myScore, which is printed without digit grouping.
	                if (bestIndex > 50) {
	                    graphics.setColor(0xFFFFFF);
	                    graphics.drawLine(155, 223, 485, 223);

	                    accentFont.drawText(graphics, "50+", 152, 225, 4, false);

	                    accentFont.drawTextLimited(graphics, nickname, 195, 225, 4, 115);

	                    accentFont.drawText(graphics, new StringBuffer().append("").append(myScore).toString(), 488, 225, 8, false);
	                }

	                int h = getImage(iconSlotStart).getHeight();
	                int h2 = arrowSprite.getHeight();

	                int inset = ((menuRows[2][2] - menuRows[2][0]) >> 1) - 17;
	                int yv = ((menuRows[2][3] - menuRows[2][1]) >> 1) - 17;
	                // The scroll arrows sit in menuRows[4] and [5] with the offsets of rect 2;
	                // the upper one needs firstItem above 0 and the lower one more entries below
	                // the window.
	                if (firstItem > 0) {
	                    if (heldKey == -3) {
	                        arrowSprite.setFrame(1);
	                    } else {
	                        arrowSprite.setFrame(3);
	                    }
	                    arrowSprite.setPosition(menuRows[4][0] + inset, menuRows[4][1] + yv);
	                    arrowSprite.paint(graphics);
	                }
	                if (firstItem + pageRows < count) {
	                    if (heldKey == -4) {
	                        arrowSprite.setFrame(0);
	                    } else {
	                        arrowSprite.setFrame(2);
	                    }
	                    arrowSprite.setPosition(menuRows[5][0] + inset, menuRows[5][1] + yv);
	                    arrowSprite.paint(graphics);
	                }
	            } else {
	                // The fallback runs during painting and calls showScreen(menuScreens[5], 4) with a
	                // chosen slot. With canContinue, an empty list gives slot 9 unless delayFrames
	                // is 402, and delayFrames 402 gives slot 8. Then delayFrames 400 always ends
	                // with slot 1, even after slot 9 was chosen; an empty list not yet handled
	                // also gives slot 1, and requestError 1 gives slot 2.
	                boolean chosen = false;

	                if (canContinue) {
	                    if (count < 1 && requestDone && delayFrames != 402) {
	                        chosen = true;
	                        messageSlot = 9;
	                        showScreen(menuScreens[5], 4);

	                    } else if (delayFrames == 402 && requestDone) {
	                        chosen = true;
	                        messageSlot = 8;
	                        showScreen(menuScreens[5], 4);

	                    }
	                }
	                if (delayFrames == 400 || (count < 1 && requestDone && !chosen)) {
	                    messageSlot = 1;
	                    showScreen(menuScreens[5], 4);
	                } else if (requestError == 1 && requestDone && !chosen) {
	                    messageSlot = 2;
	                    showScreen(menuScreens[5], 4);
	                }

	                // Whatever was chosen, slot 3 is then drawn centred as on the message screen,
	                // with the focus box given the start y and total height.
	                int size = itemLists[3].size();
	                int pos = 120 - (size * 16 >> 1);
	                drawPanelBorder(graphics, 120 - (size * 16 >> 1), 16 * size, 80, 80);
	                for (int row = 0; row < size; row++) {
	                    if (rtl) {
	                        textFont.drawText(graphics, itemLists[3].elementAt(row).toString(), 526, pos - 5 + row * 16, 0, rtl);
	                    } else {
	                        textFont.drawText(graphics, itemLists[3].elementAt(row).toString(), 114, pos + row * 16, 0, rtl);
	                    }
	                }
	            }



	       }



	        // Selection screen: title string 194. The arrows need hasPaging(); the upper one is
	        // drawn when hasPreviousItem() is true, at rect 0's top, and the lower one when
	        // hasNextItem() is true, 34 pixels above rect 1's bottom.
	        if (id == resumeMenuScreenId) {

	            if (gameView.backgroundImage != null) {
	                graphics.drawImage(gameView.backgroundImage, 0, 0, 0);
	            } else {
	                graphics.setColor(0x000000);
	                graphics.fillRect(0, 0, 640, 360);

	            }

	            drawPanelBorder(graphics, panelTop, panelHeight, 80, 80);

	            fontTitle.drawText(graphics, loadText(194), 320, 60, 1, rtl);


	            if (arrowSprite != null && hasPaging()) {
	                arrowSprite.setTransform(Sprite.TRANS_ROT90);
	                if (hasPreviousItem()) {
	                    if (heldKey == -1) {
	                        arrowSprite.setFrame(1);
	                    } else {
	                        arrowSprite.setFrame(3);
	                    }
	                    arrowSprite.setPosition(menuRows[0][0] + 23, menuRows[0][1]);
	                    arrowSprite.paint(graphics);
	                }
	                if (hasNextItem()) {
	                    if (heldKey == -2) {
	                        arrowSprite.setFrame(0);
	                    } else {
	                        arrowSprite.setFrame(2);
	                    }
	                    arrowSprite.setPosition(menuRows[1][0] + 23, menuRows[1][3] - 34);
	                    arrowSprite.paint(graphics);
	                }
	                arrowSprite.setTransform(Sprite.TRANS_NONE);
	            }
	        }


	        // Name entry: title string 219. A non-empty hintText adds caption 234 and the hint
	        // above; both branches end with label 235 and the entry field.
	        if (id == nameInputScreenId) {
	            if (hasImage(7)) {
	                graphics.drawImage(getImage(7), 0, 0, 0);
	            }

	            fontTitle.drawText(graphics, loadText(219), 320, 8, 1, rtl);
	            // a typed symbol moves the cursor on after repeatDelay
	            nameInput.update();

	            if (hintText != null && !hintText.equals("")) {
	                textFont.drawText(graphics, loadText(234), 320, 57, 1, rtl);

	                textFont.drawText(graphics, hintText, 320, 77, 1, rtl);
	                drawPanelBorder(graphics, panelTop, panelHeight, 80, 80);

	                textFont.drawText(graphics, loadText(235), 320, 100, 1, rtl);
	                nameInput.draw(graphics);
	            } else {
	                drawPanelBorder(graphics, panelTop, panelHeight, 80, 80);
	                textFont.drawText(graphics, loadText(235), 320, 100, 1, rtl);
	                nameInput.draw(graphics);
	            }
        }


	        // Title screen picks one of three backgrounds: the canvas image when exitAction is 2 on
	        // menuScreens[5], the animated scene while fromGameMenu is false, otherwise image 7.
	        if (id == iconBackdrop) {

	            if ((exitAction == 2 && currentScreen == menuScreens[5])) {

	                if (gameView.backgroundImage != null) {
	                    graphics.drawImage(gameView.backgroundImage, 0, 0, 0);
	                } else {
	                    graphics.setColor(0x000000);
	                    graphics.fillRect(0, 0, 640, 360);
	                }

	            } else if (!fromGameMenu) {
	                if (hasImage(6)) {
	                    graphics.drawImage(getImage(6), 0, 0, 0);
	                }
	                for (int row = 0; row < 4; row++) {
	                    // Frame is the table entry plus blinkState: row 2 with animIndex 1 and
	                    // blinkState 2 gives 21 + 2 = 23.
	                    animSprite.setFrame(animTable[row][animIndex] + blinkState);
	                    animSprite.setPosition(spritePositions[row][0] , spritePositions[row][1]);
	                    animSprite.paint(graphics);
	                }
	                animSprite.setFrame(blinkFrames[animStep]);
	                animSprite.setPosition(spritePositions[4][0], spritePositions[4][1]);
	                animSprite.paint(graphics);
	                // The timers only move while this screen paints: after more than 500 ms
	                // animIndex toggles between 0 and 1 and animStep steps 0 to 3 and wraps; after
	                // more than 2000 ms blinkState flips between 0 and 2.
	                if ((System.currentTimeMillis() - lastAnimTime) > 500L) {
	                    animIndex = animIndex < 1 ? ++animIndex : 0;
	                    animStep = animStep < 3 ? ++animStep : 0;
	                    lastAnimTime = System.currentTimeMillis();
	                }
	                if (System.currentTimeMillis() - lastBlinkTime > 2000L) {
	                    blinkState = blinkState == 2 ? (byte) 0 : (byte) 2;
	                    lastBlinkTime = System.currentTimeMillis();
	                }
	            } else if (hasImage(7)) {
	                graphics.drawImage(getImage(7), 0, 0, 0);
	            }


	            drawPanelBorder(graphics, panelTop, panelHeight, 80, 80);

	            // The logo is skipped on menuScreens[5]. Clipping to image 47's rectangle keeps the
	            // moving image 48 inside the logo; with a logo 300 pixels wide the sweep stops
	            // after 61 paints, when scrollX reaches 305. scrollX is not reset here.
	            if (currentScreen != menuScreens[5] && hasImage(46) && hasImage(47)) {

	                graphics.setClip((640 - getImage(47).getWidth()) >> 1, 10, getImage(47).getWidth() - 0, getImage(47).getHeight());
	                graphics.drawImage(getImage(47), (640 - getImage(47).getWidth()) >> 1, 10, 0);
	                // slide the highlight across the logo once
	                if (logoSweepActive) {
	                    graphics.drawImage(getImage(48), ((640 - getImage(46).getWidth()) >> 1) + scrollX, 10, 0);

	                    scrollX += 5;
	                    if (scrollX > getImage(46).getWidth()) {
	                        logoSweepActive = false;
	                        sweepEndTime = System.currentTimeMillis();
	                    }
	                }
	                // The full-screen clip is restored before image 46 is drawn over the sweep.
	                graphics.setClip(0, 0, 640, 360);

	                graphics.drawImage(getImage(46), (640 - getImage(46).getWidth()) >> 1, 10, 0);
	            }
	            if (arrowSprite != null && hasPaging()) {
	                arrowSprite.setTransform(Sprite.TRANS_ROT90);
	                if (hasPreviousItem()) {
	                    if (heldKey == -1) {
	                        arrowSprite.setFrame(1);
	                    } else {
	                        arrowSprite.setFrame(3);
	                    }
	                    arrowSprite.setPosition(menuRows[0][0] + 23, menuRows[0][1]);
	                    arrowSprite.paint(graphics);
	                }
	                if (hasNextItem()) {
	                    if (heldKey == -2) {
	                        arrowSprite.setFrame(0);
	                    } else {
	                        arrowSprite.setFrame(2);
	                    }
	                    arrowSprite.setPosition(menuRows[1][0] + 23, menuRows[1][3] - 34);
	                    arrowSprite.paint(graphics);
	                }
	                arrowSprite.setTransform(Sprite.TRANS_NONE);
	            }

	      }

	            // Loading screen: the same animation runs only when image 6 exists and animSprite
	            // is set. The label is string 253 followed by three copies of string 254,
	            // right-anchored at x 620.
	            if (id == loadingAnimScreenId) {
	                graphics.setColor(0x000000);
	                graphics.fillRect(0, 0, 640, 360);


	                if (hasImage(6)) {
	                    graphics.drawImage(getImage(6), 0, 0, 0);
	                    if (animSprite != null) {
	                        for (int row = 0; row < 4; row++) {
	                            animSprite.setFrame(animTable[row][animIndex] + blinkState);
	                            animSprite.setPosition(spritePositions[row][0], spritePositions[row][1]);
	                            animSprite.paint(graphics);
	                        }
	                        animSprite.setFrame(blinkFrames[animStep]);
	                        animSprite.setPosition(spritePositions[4][0], spritePositions[4][1]);
	                        animSprite.paint(graphics);
	                        if (System.currentTimeMillis() - lastAnimTime > 500L) {
	                            animIndex = animIndex < 1 ? ++animIndex : 0;
	                            animStep = animStep < 3 ? ++animStep : 0;
	                            lastAnimTime = System.currentTimeMillis();
	                        }
	                        if (System.currentTimeMillis() - lastBlinkTime > 2000L) {
	                            blinkState = blinkState == 2 ? (byte) 0 : (byte) 2;
	                            lastBlinkTime = System.currentTimeMillis();
	                        }
	                    }
	                }

	                if (font != null && loadText(253) != null) {
	                    font.drawText(graphics, new StringBuffer().append(loadText(253)).append(loadText(254)).append(loadText(254)).append(loadText(254)).toString(), 620, 340, 8, rtl);
	                }

	                if (hasImage(46) && hasImage(47)) {
	                    graphics.drawImage(getImage(47), (640 - getImage(47).getWidth()) >> 1, 10, 0);
	                    graphics.drawImage(getImage(46), (640 - getImage(46).getWidth()) >> 1, 10, 0);
	                }

	                // progress bar of tiles, fixed point with 10 fraction bits
	                if (rtl) {
	                    int endX = 640 - edgeMargin - (655360 / maxProgress * loadProgress >> 10);
	                    for (int x = 640 - edgeMargin; x > endX; x -= tileImage.getWidth() << 1) {
	                        graphics.drawImage(tileImage, x, 330, 0);
	                    }
	                } else {
	                    int barEnd;
	                    // The left-to-right bar stops at 355 when inputModeIndex is nonzero and
	                    // redrawPending is false, otherwise at 635.
	                    if (inputModeIndex != 0 && !redrawPending) {
	                        barEnd = 360 - edgeMargin;
	                    } else {
	                        barEnd = 640 - edgeMargin;
	                    }

	                    // The >> applies to the whole sum, as + binds tighter: barEnd 635,
	                    // maxProgress 10, progress 5 gives (5 + 645120 / 10 * 5) >> 10 = 322565 >>
	                    // 10 = 315. Tiles then run from x 5 up to before 315.
	                    int targetX = edgeMargin + (barEnd - edgeMargin << 10) / maxProgress * loadProgress >> 10;

	                    for (int x = edgeMargin; x < targetX; x += tileImage.getWidth() << 1) {
	                        graphics.drawImage(tileImage, x, 330, 0);
	                    }
	                }
	                // Every fifth loading paint calls startThread(nextState), tying the work pace
	                // to the paint rate.
	                frameCounter++;
	                if (frameCounter == 5) {
	                    startThread(nextState);
	                    frameCounter = 0;
	                }
	            }

	            // Bottom buttons: offsets 0, 1, 5 and 6 are fixed text ids 195, 196, 197 and 200
	            // that set activeRow to -1; offsets 2, 3 and 4 use the two-entry tables with
	            // arrows and set activeRow 0, 1 and 5.
	            if (id > resumeMenuButtonStart - 1 && id < resumeMenuButtonStart + 8) {

	                int pos = id - resumeMenuButtonStart;
	                int textId = 0;
	                boolean arrows = false;

	                switch (pos) {
	                    case 0:
	                        textId = 195;
	                        activeRow = -1;
	                        break;
	                    case 1:
	                        textId = 196;
	                        activeRow = -1;
	                        break;
	                    case 2:
	                        textId = soundLabelIds[soundIndex];
	                        arrows = true;
	                        activeRow = 0;
	                        break;
	                    case 3:
	                        textId = vibrationLabelIds[vibrationIndex];
	                        arrows = true;
	                        activeRow = 1;
	                        break;
	                    case 4:
	                        textId = stateButtonIds[lastState];
	                        arrows = true;
	                        activeRow = 5;
	                        break;
	                    case 5:
	                        textId = 197;
	                        activeRow = -1;
	                        break;
	                    case 6:
	                        textId = 200;
	                        activeRow = -1;
	                        break;
	                }

	                drawButtonEx(graphics, 0, left, top, boxWidth, boxHeight, true, textId, false, -1, rtl);

	                if (arrows) {
	                    int inset = (boxHeight - arrowSprite.getHeight()) >> 1;
	                    if (heldKey == -3) {
	                        arrowSprite.setFrame(1);
	                    } else {
	                        arrowSprite.setFrame(3);
	                    }
	                    arrowSprite.setPosition(left, top + inset);
	                    arrowSprite.paint(graphics);

	                    if (heldKey == -4) {
	                        arrowSprite.setFrame(0);
	                    } else {
	                        arrowSprite.setFrame(2);
	                    }
	                    arrowSprite.setPosition(left + boxWidth - arrowSprite.getWidth(), top + inset);
	                    arrowSprite.paint(graphics);
	                }

	            }
	            // Offsets 8 to 15 repeat the bottom buttons with false, no activeRow and plain
	            // arrow frames.
	            if (id > resumeMenuButtonStart + 7 && id < resumeMenuButtonStart + 16) {
	                int pos = id - resumeMenuButtonStart - 8;
	                int textId = 0;
	                boolean arrows = false;

	                switch (pos) {
	                    case 0:
	                        textId = 195;
	                        break;
	                    case 1:
	                        textId = 196;
	                        break;
	                    case 2:
	                        textId = soundLabelIds[soundIndex];
	                        arrows = true;
	                        break;
	                    case 3:
	                        textId = vibrationLabelIds[vibrationIndex];
	                        arrows = true;
	                        break;
	                    case 4:
	                        textId = stateButtonIds[lastState];
	                        arrows = true;
	                        break;
	                    case 5:
	                        textId = 197;
	                        break;
	                    case 6:
	                        textId = 200;
	                        break;
	                }

	                drawButtonEx(graphics, 0, left, top, boxWidth, boxHeight, false, textId, false, -1, rtl);

	                if (arrows) {
	                    int inset = (boxHeight - arrowSprite.getHeight()) >> 1;

	                    arrowSprite.setFrame(3);
	                    arrowSprite.setPosition(left, top + inset);
	                    arrowSprite.paint(graphics);

	                    arrowSprite.setFrame(2);
	                    arrowSprite.setPosition(left + boxWidth - arrowSprite.getWidth(), top + inset);
	                    arrowSprite.paint(graphics);
	                }

	            }


	        }

	/*
	 * Routes menu input for a J2ME game. fireEvent receives an event code, the menu it came from and the
	 * chosen item, and it works out which menu that is by comparing the menu by reference with entries
	 * of menuScreens. Event 0 acts on a chosen item, event 2 repeats a few of those actions, and
	 * event 3 returns from a menu to an earlier one. All the state is held in static fields shared
	 * with the rest of the program, so the menu flow runs on flags such as messageSlot,
	 * returnMenu, fromGameMenu, fromPlayMenu, setupDone and nameRequired: one screen writes them and a
	 * later screen reads them when it is confirmed or left. The very first event is not handled; it is
	 * recorded along with a timestamp.
	 */
   /**
    * This is the only instance field, and fireEvent never reads it.
    */
   public int[][] sizePairs = {{1, 1}, {4, 2}, {6, 2}, {20, 4}, {20, 4}, {20, 4}, {6, 6}, {6, 6}, {6, 6}, {6, 6}};
   /**
    * fireEvent compares parent with these entries using ==, not by content. The array must hold at
    * least 22 entries before the first event that gets past the gate, because indexes up to 21 are
    * read. Null entries are allowed, since comparing a menu with null just fails.
    // menu screens
    */
   public static Vector[] menuScreens;
   public static int requestError;
   public static boolean menuEnabled = false;
   /**
    * There are twelve cache slots, and fireEvent only ever sets entries to null. Leaving menu 14
    * drops slots 0–3 and 7, resuming from menu 13 drops 4, 6 and 9, and backing out of menu 3
    * drops slot 5.
    */
   public static Vector[] cachedMenus = new Vector[12];
   /**
    * Decides what confirming menu 5 or menu 19 does. fireEvent sets it to 0 from menu 21, to 5 from
    * menu 3, and to 9, 4 or 6 from menu 13, and the later handler switches on the stored value.
    */
   public static int messageSlot = 0;
   public static int scrollLimit;
   public static boolean gameRunning = false;
   public static int nextState = 0;
   public static byte menuFlags = 0;
   public static int cachedEventCount = 0;
   public static Sprite previewSprite;
   public static Sprite overlaySprite;
   public static byte selectedEntry = 0;
   public static byte selectedSlot = 0;
   public static byte firstCode = 110;
   public static byte secondCode = 114;
   public static byte thirdCode = 117;
   /**
    * While this is true, leaving options (menu 10) or menu 3 goes back to menu 13 instead of menu
    * 2. Menu 13 sets it, and any event 0 from a menu other than 10 clears it.
    */
   public static boolean fromGameMenu = false;
   public static boolean pendingSave = false;
   public static boolean blur = false;
   public static boolean pendingEvent = true;
   /**
    * -1 means that no event has been recorded yet. The first event whose mode is not -1 stores the
    * current time here, so afterwards the recording branch is never taken again.
    */
   public static long refreshTime = -1L;
   /**
    * refreshMode, refreshMenu and pendingMode hold the event code, the menu and the
    * item of that first recorded event.
    */
   public static int renderHeight;
   public static Vector refreshMenu;
   public static int pendingMode;
   public static boolean quitFlag = false;
   public static boolean quitToMenu = false;
   /**
    * Read when item 1 of menu 20 is chosen. A value of 1 resets gameView if a game is running and
    * then ends the game, 2 starts a new game, and any other value only clears the quit flags.
    */
   public static int exitAction = 0;
   /**
    * Records which menu asked to quit: 0 for menu 6, 1 for menu 2 and 2 for menu 13. Case 11 of
    * item 1 on menu 5 uses it to show that same menu again.
    */
   public static int returnMenu = 0;
   public static byte upperBound = 127;
   public static byte lowerBound = 0;
   public static GameView matchConfig;
   public static int requestedMode;
   public static int loadStage = 0;
   public static GameScreen gameView;
   public static boolean traceEnabled = false;
   /**
    * A language's position in this array is its number. Item n of menu 0 stores n in
    * languageIndex, so item 3 selects "de".
    */
   public static final String[] languages = {"en", "fr", "it", "de", "es", "ru", "pl", "pt", "ab", "ct", "ce", "br"};
   public static TextEntryField nameInput;
   public static boolean fromPlayMenu;
   public static int selectedMode;
   public static int selectedVariant;
   public static boolean primaryChoice;
   public static boolean maxBloom;
   public static boolean nameRequired;
   public static boolean showIntro;
   public static boolean loadFinished;
   public static int listScroll;
   public static boolean demoMode;
   public static boolean setupDone;
   /**
    * Set to 200, together with requestError = -1, whenever menu 21 or menu 14 picks a play option.
    * The one exception is item 1 of menu 14, which leaves both as they are.
    */
   public static int menuTimeout;
   public static String playerName;

   public static final void fireEvent(int event, Vector parent, int mode) throws Exception {
      // The first event is only recorded; while it is pending, later events are ignored.
      if (refreshTime == -1L && mode != -1) {
         // pendingRefresh stays true after the first event is recorded, so the check below drops
         // every later event for as long as pendingRefresh remains set. A mode of -1 never gets
         // recorded and goes straight to that check.
         pendingRefresh = true;
         focusBlinkOn = true;
         refreshTime = System.currentTimeMillis();
         refreshMode = event;
         refreshMenu = parent;
         pendingMode = mode;
         return;
      }
      if (pendingRefresh) {
         return;
      }

      // Event 2 handles menus 20, 15, 5 and 18. Each test compares parent by reference, so only
      // the block for that one menu runs, unless menuScreens holds the same menu twice.
      if (event == 2) {
         // Does the same as item 0 on menu 20 under event 0: it raises quitFlag and leaves
         // quitToMenu untouched.
         if (parent == menuScreens[20]) {
            requestedMode = 5;
            quitFlag = true;
         }
         if (parent == menuScreens[15]) {
            // A name is accepted only if it still has characters after trim(). The stored
            // playerName is whatever key() returns, spaces included. A blank entry puts the
            // previous name back in the input, or empty text if there is no previous name.
            String str = nameInput.getText();
            str = str.trim();
            if (str.length() > 0) {
               nickname = nameInput.getText();
               nameInput.clear();
               // nameChangePending is raised only when nameRequired was false. In both cases nameRequired
               // is then cleared and menu 14 is shown.
               if (!nameRequired) {
                  nameChangePending = true;
               }
               nameRequired = false;
               goToScreen(menuScreens[14]);
            } else {
               nameInput.clear();
               if (nickname != null) {
                  nameInput.setText(nickname);
               } else {
                  nameInput.setText("");
               }
            }
         }
         // The same dispatch as item 0 of menu 5 under event 0, except that value 10 has no branch
         // here, so it does nothing.
         if (parent == menuScreens[5]) {
            switch (messageSlot) {
               case 0:
                  loadFinished = false;
                  // Value 0 clears loadFinished before it starts the App runnable on a new thread.
                  // It then opens menu 16 and turns requestDone off, so the next time play is chosen
                  // from menu 21 the code skips showing menu 5.
                  new Thread(app).start();
                  goToScreen(menuScreens[16]);
                  requestDone = false;
                  break;
               case 1:
               case 2:
                  goToScreen(menuScreens[14]);
                  break;
               case 5:
                  // Value 5 comes from item 4 of menu 3. resetProgress runs before the code goes
                  // back to menu 3.
                  resetProgress();
                  goToScreen(menuScreens[3]);
                  break;
               case 8:
               case 9:
                  goToScreen(menuScreens[21]);
                  break;
            }
         }
         if (parent == menuScreens[18]) {
            // Cycles through the slots 0..5, skipping slot 2.
            selectedSlot = selectedSlot < 5 ? ++selectedSlot : 0;
            // The increment happens only when the slot is below 5, and the skip is checked after
            // it. So from 1 the slot becomes 2 and is then bumped to 3, from 4 it becomes 5, and
            // from 5 it wraps to 0.
            if (selectedSlot == 2) {
               selectedSlot++;
            }
            System.currentTimeMillis();
         }
      }
      // Under event 0, mode selects which branch runs inside each menu's block. Items that have no
      // case leave the state as it is.
      if (event == 0) {
         if (parent == menuScreens[20]) {
            // Item 0 raises quitFlag. Item 1 clears both quit flags and then performs exitAction,
            // and it resets gameView first only when gameRunning is set.
            switch (mode) {
               case 0:
                  requestedMode = 5;
                  quitFlag = true;
                  break;
               case 1:
                  requestedMode = 5;
                  quitFlag = false;
                  quitToMenu = false;
                  switch (exitAction) {
                     case 1:
                        if (gameRunning) {
                           gameView.restartLevel();
                        }
                        endGame();
                        break;
                     case 2:
                        openOptions(true);
                        break;
                  }
                  break;
            }
         }

         if (parent == menuScreens[21]) {
            // Any event 0 from menu 21 resets firstItem and onlineTask to zero, whichever
            // item is chosen.
            firstItem = 0;
            onlineTask = 0;
            switch (mode) {
               case 0:
                  goToScreen(menuScreens[18]);
                  break;
               // Items 1 and 2 differ only in canContinue, and both reset messageSlot to
               // 0. While requestDone is set, menu 5 is shown. Otherwise the recursive fireEvent(2,
               // menu 5, 0) takes the value-0 branch at once, which starts the App thread and
               // opens menu 16.
               case 1:
                  delayFrames = 200;
                  requestError = -1;
                  messageSlot = 0;
                  canContinue = true;
                  if (requestDone) {
                     goToScreen(menuScreens[5]);
                     break;
                  }
                  // The recursive call passes through the gate at the top again. It is handled
                  // only because refreshTime is already set and pendingRefresh is false; otherwise it
                  // would be recorded or dropped.
                  fireEvent(2, menuScreens[5], 0);
                  break;
               case 2:
                  delayFrames = 200;
                  requestError = -1;
                  messageSlot = 0;
                  canContinue = false;
                  if (requestDone) {
                     goToScreen(menuScreens[5]);
                     break;
                  }
                  fireEvent(2, menuScreens[5], 0);
                  break;
               case 3:
                  goToScreen(menuScreens[14]);
                  break;
            }
         }

         if (parent == menuScreens[16]) {
            switch (mode) {
               case 0:
                  // Column 4 of rows 4 and 5 is zeroed before returning to menu 21. Menus 18 and
                  // 11 follow the same pattern with rows 2–3 and rows 6–7.
                  menuRows[4][4] = 0;
                  menuRows[5][4] = 0;
                  goToScreen(menuScreens[21]);
                  break;
            }
         }
         // Both items branch on the messageSlot value left by the menu that opened menu 5.
         // For value 10, item 0 sets traceEnabled and item 1 clears it, and both then call
         // openOptions(false).
         if (parent == menuScreens[5]) {
            if (mode == 0) {
               switch (messageSlot) {
                  case 0:
                     loadFinished = false;
                     new Thread(app).start();
                     goToScreen(menuScreens[16]);
                     requestDone = false;
                     break;
                  case 1:
                  case 2:
                     goToScreen(menuScreens[14]);
                     break;
                  case 5:
                     resetProgress();
                     goToScreen(menuScreens[3]);
                     break;
                  case 8:
                  case 9:
                     goToScreen(menuScreens[21]);
                     break;
                  case 10:
                     traceEnabled = true;
                     openOptions(false);
                     break;
               }
            }
            if (mode == 1) {
               switch (messageSlot) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                     goToScreen(menuScreens[14]);
                     break;
                  case 5:
                     goToScreen(menuScreens[3]);
                     break;
                  case 8:
                  case 9:
                     goToScreen(menuScreens[21]);
                     break;
                  case 10:
                     traceEnabled = false;
                     openOptions(false);
                     break;
                  // Value 11 shows the menu that issued the quit, picked by returnMenu. For
                  // example, returnMenu 2, set by item 5 of menu 13, shows menu 13. Menu 5 is then
                  // shown again with the extra true argument.
                  case 11:
                     switch (returnMenu) {
                        case 0:
                           showScreen(menuScreens[6], 0);
                           break;
                        case 1:
                           showScreen(menuScreens[2], 0);
                           break;
                        case 2:
                           showScreen(menuScreens[13], 0);
                           break;
                     }
                     setCheckbox(menuScreens[5], 0, true);
                     break;
               }
            }
         }

         if (parent == menuScreens[18]) {
            switch (mode) {
               case 0:
                  menuRows[2][4] = 0;
                  menuRows[3][4] = 0;
                  // setupDone decides whether menu 18 goes back to menu 14 or on to menu 21. Every
                  // play option in menu 14 makes the same test, in reverse, to decide whether menu
                  // 18 is shown first.
                  if (!setupDone) {
                     goToScreen(menuScreens[14]);
                     break;
                  }
                  goToScreen(menuScreens[21]);
                  break;
            }
         }
         if (parent == menuScreens[15]) {
            switch (mode) {
               case 0:
                  {
                     String str2 = nameInput.getText();
                     str2 = str2.trim();
                     if (str2.length() > 0) {
                        nickname = nameInput.getText();
                        nameInput.clear();
                        if (!nameRequired) {
                           nameChangePending = true;
                        }
                        nameRequired = false;
                        goToScreen(menuScreens[14]);
                        break;
                     }
                     nameInput.clear();
                     if (nickname != null) {
                        nameInput.setText(nickname);
                        break;
                     }
                     nameInput.setText("");
                     break;
                  }
               // Item 1 discards the typed text. Flags are saved only when nameRequired is set and
               // hasImage(7) is true. With nameRequired set, the code returns to menu 2 with
               // pendingSave cleared, because menu 2 opened menu 15 directly without going through
               // menu 14.
               case 1:
                  nameInput.clear();
                  nameInput.setText("");
                  try {
                     if (nameRequired && hasImage(7)) {
                        releaseSprite(7, 2);
                        setFlag(6, 2);
                        commitLoad();
                     }
                  } catch (Exception ignored) {}
                  if (nameRequired) {
                     pendingSave = false;
                     goToScreen(menuScreens[2]);
                     break;
                  }
                  goToScreen(menuScreens[14]);
                  break;
            }
         }
         // Runs before the menu 13 block sets the flag. Because parent is menu 10 when options is
         // left, the flag is still intact when its item 6 decides where to return.
         if (parent != menuScreens[10]) {
            fromGameMenu = false;
         }
         if (parent == menuScreens[0]) {
            // Read before languageIndex changes. The first choice, starting from -1, sets
            // nextState to 1, and any later choice sets nextState to 6; both show menu 7. A mode
            // outside 0..11 keeps the old language but still reloads the credits.
            boolean firstLanguage = languageIndex == -1;
            if (mode > -1 && mode < languageCodes.length) {
               languageIndex = mode;
            }
            loadLoadingText();
            if (firstLanguage) {
               nextState = 1;
               showScreen(menuScreens[7], 0);
            } else {
               nextState = 6;
               showScreen(menuScreens[7], 0);
            }
         }
         // Called for every event 0, with true only when the event came from menu 4.
         playMenuSound(parent == menuScreens[4]);

         if (parent == menuScreens[1]) {
            // Menus are unloaded for any item of menu 1, but only item 2 goes on, to menu 9.
            saveProfile();
            switch (mode) {
               case 2:
                  showScreen(menuScreens[9], 1);
                  break;
            }
         }
         if (parent == menuScreens[6]) {
            // Item 1 asks to quit with returnMenu 0, so a later case 11 on menu 5 shows menu 6
            // again.
            switch (mode) {
               case 0:
                  endGame();
                  break;
               case 1:
                  requestedMode = 5;
                  quitFlag = true;
                  quitToMenu = true;
                  returnMenu = 0;
                  break;
               case 2:
                  goToScreen(menuScreens[2]);
                  break;
            }
         }
         // Items 0–5 pass their own number to loadHelpPage and open menu 11. Item 6 saves the
         // options and returns according to fromGameMenu, exactly as back does under event 3.
         if (parent == menuScreens[10]) {
            switch (mode) {
               case 0:
                  loadHelpPage(0);
                  goToScreen(menuScreens[11]);
                  break;
               case 1:
                  loadHelpPage(1);
                  goToScreen(menuScreens[11]);
                  break;
               case 2:
                  loadHelpPage(2);
                  goToScreen(menuScreens[11]);
                  break;
               case 3:
                  loadHelpPage(3);
                  goToScreen(menuScreens[11]);
                  break;
               case 4:
                  loadHelpPage(4);
                  goToScreen(menuScreens[11]);
                  break;
               case 5:
                  loadHelpPage(5);
                  goToScreen(menuScreens[11]);
                  break;
               case 6:
                  clearHelpText();
                  if (fromGameMenu) {
                     goToScreen(menuScreens[13]);
                     break;
                  }
                  goToScreen(menuScreens[2]);
                  break;
            }
         }
         if (parent == menuScreens[2]) {
            // Item 3 opens name entry (menu 15) instead of menu 14 while nameRequired is set. Item
            // 7 clears gameRunning before it shows menu 6, so going back from menu 6 then returns
            // to menu 2 rather than menu 13.
            switch (mode) {
               case 0:
                  showScreen(menuScreens[4], 4);
                  break;
               case 1:
                  fromPlayMenu = false;
                  showScreen(menuScreens[17], 4);
                  break;
               case 2:
                  requestedMode = 5;
                  quitFlag = true;
                  quitToMenu = true;
                  returnMenu = 1;
                  break;
               case 3:
                  if (nameRequired) {
                     showScreen(menuScreens[15], 4);
                     break;
                  }
                  showScreen(menuScreens[14], 4);
                  break;
               case 4:
                  showScreen(menuScreens[3], 4);
                  break;
               case 5:
                  showScreen(menuScreens[10], 4);
                  break;
               case 6:
                  showScreen(menuScreens[20], 4);
                  break;
               case 7:
                  showScreen(menuScreens[6], 4);
                  gameRunning = false;
                  break;
            }
         }
         if (parent == menuScreens[14]) {
            firstItem = 0;
            onlineTask = 0;
            switch (mode) {
               case 0:
                  nameInput.clear();
                  if (nickname == null) {
                     nameInput.setText("");
                  } else {
                     nameInput.setText(nickname);
                  }
                  goToScreen(menuScreens[15]);
                  break;
               // Items 1–7 set selectedSlot, selectedMode, selectedVariant and selectedEntry as a
               // group. For n ≥ 3, item n gives slot n−2, mode n−2, variant 0 and entry n−1; item
               // 5, for example, gives 3, 3, 0, 4. Item 2 is mode 0 with variant 1. Item 4 is the
               // only way to select slot 2, because cycling in menu 18 skips it.
               case 1:
                  selectedSlot = 0;
                  selectedMode = 0;
                  selectedVariant = 0;
                  itemCursor = 0;
                  if (!setupDone) {
                     goToScreen(menuScreens[18]);
                     break;
                  }
                  goToScreen(menuScreens[21]);
                  break;
               case 2:
                  selectedSlot = 0;
                  delayFrames = 200;
                  requestError = -1;
                  selectedMode = 0;
                  selectedVariant = 1;
                  itemCursor = 1;
                  if (!setupDone) {
                     goToScreen(menuScreens[18]);
                     break;
                  }
                  goToScreen(menuScreens[21]);
                  break;
               case 3:
                  selectedSlot = 1;
                  delayFrames = 200;
                  requestError = -1;
                  selectedMode = 1;
                  selectedVariant = 0;
                  itemCursor = 2;
                  if (!setupDone) {
                     goToScreen(menuScreens[18]);
                     break;
                  }
                  goToScreen(menuScreens[21]);
                  break;
               case 4:
                  selectedSlot = 2;
                  delayFrames = 200;
                  requestError = -1;
                  selectedMode = 2;
                  selectedVariant = 0;
                  itemCursor = 3;
                  if (!setupDone) {
                     goToScreen(menuScreens[18]);
                     break;
                  }
                  goToScreen(menuScreens[21]);
                  break;
               case 5:
                  selectedSlot = 3;
                  delayFrames = 200;
                  requestError = -1;
                  selectedMode = 3;
                  selectedVariant = 0;
                  itemCursor = 4;
                  if (!setupDone) {
                     goToScreen(menuScreens[18]);
                     break;
                  }
                  goToScreen(menuScreens[21]);
                  break;
               case 6:
                  selectedSlot = 4;
                  delayFrames = 200;
                  requestError = -1;
                  selectedMode = 4;
                  selectedVariant = 0;
                  itemCursor = 5;
                  if (!setupDone) {
                     goToScreen(menuScreens[18]);
                     break;
                  }
                  goToScreen(menuScreens[21]);
                  break;
               case 7:
                  selectedSlot = 5;
                  delayFrames = 200;
                  requestError = -1;
                  selectedMode = 5;
                  selectedVariant = 0;
                  itemCursor = 6;
                  if (!setupDone) {
                     goToScreen(menuScreens[18]);
                     break;
                  }
                  goToScreen(menuScreens[21]);
                  break;
               // Item 8 saves the flags, drops itemLists 0–3 and 7, and returns to menu 2. Back
               // on menu 14 under event 3 does the same.
               case 8:
                  try {
                     releaseSprite(7, 2);
                     setFlag(6, 2);
                     commitLoad();
                  } catch (Exception ignored) {}
                  itemLists[0] = null;
                  itemLists[1] = null;
                  itemLists[2] = null;
                  itemLists[3] = null;
                  itemLists[7] = null;
                  pendingSave = false;
                  goToScreen(menuScreens[2]);
                  break;
            }
         }
         if (parent == menuScreens[4]) {
            // Items 0–5 load a preset into matchConfig and then open menu 7 with nextState 3.
            // gameType takes the item number, and among levelIds only index 0
            // differs between presets. In demoMode only item 0 runs; items 1–5 open menu 20 and
            // leave matchConfig unchanged. Item 6 returns to menu 2.
            switch (mode) {
               case 0:
                  matchConfig.addEffect = true;
                  matchConfig.rainbowMode = false;
                  matchConfig.levelSpeed = 231;
                  matchConfig.startingLives = 5;
                  matchConfig.gameType = 0;
                  matchConfig.levelIds[0] = 63;
                  matchConfig.levelIds[1] = 1000;
                  matchConfig.levelIds[2] = 2000;
                  matchConfig.levelIds[3] = 3000;
                  matchConfig.levelIds[4] = 6000;
                  goToScreen(menuScreens[7]);
                  nextState = 3;
                  break;
               case 1:
                  if (demoMode) {
                     showScreen(menuScreens[20], 4);
                     break;
                  }
                  matchConfig.addEffect = true;
                  matchConfig.rainbowMode = false;
                  matchConfig.levelSpeed = 117;
                  matchConfig.startingLives = 10;
                  matchConfig.gameType = 1;
                  matchConfig.levelIds[0] = 75;
                  matchConfig.levelIds[1] = 1000;
                  matchConfig.levelIds[2] = 2000;
                  matchConfig.levelIds[3] = 3000;
                  matchConfig.levelIds[4] = 6000;
                  goToScreen(menuScreens[7]);
                  nextState = 3;
                  break;
               case 2:
                  if (demoMode) {
                     showScreen(menuScreens[20], 4);
                     break;
                  }
                  matchConfig.addEffect = false;
                  matchConfig.rainbowMode = false;
                  matchConfig.levelSpeed = 240;
                  matchConfig.startingLives = 10;
                  matchConfig.gameType = 2;
                  matchConfig.levelIds[0] = 63;
                  matchConfig.levelIds[1] = 1000;
                  matchConfig.levelIds[2] = 2000;
                  matchConfig.levelIds[3] = 3000;
                  matchConfig.levelIds[4] = 6000;
                  goToScreen(menuScreens[7]);
                  nextState = 3;
                  break;
               case 3:
                  if (demoMode) {
                     showScreen(menuScreens[20], 4);
                     break;
                  }
                  matchConfig.addEffect = true;
                  matchConfig.rainbowMode = false;
                  matchConfig.levelSpeed = 281;
                  matchConfig.startingLives = 5;
                  matchConfig.gameType = 3;
                  matchConfig.levelIds[0] = 96;
                  matchConfig.levelIds[1] = 1000;
                  matchConfig.levelIds[2] = 2000;
                  matchConfig.levelIds[3] = 3000;
                  matchConfig.levelIds[4] = 6000;
                  goToScreen(menuScreens[7]);
                  nextState = 3;
                  break;
               case 4:
                  if (demoMode) {
                     showScreen(menuScreens[20], 4);
                     break;
                  }
                  matchConfig.addEffect = true;
                  matchConfig.rainbowMode = true;
                  matchConfig.levelSpeed = 240;
                  matchConfig.startingLives = 10;
                  matchConfig.gameType = 4;
                  matchConfig.levelIds[0] = 75;
                  matchConfig.levelIds[1] = 1000;
                  matchConfig.levelIds[2] = 2000;
                  matchConfig.levelIds[3] = 3000;
                  matchConfig.levelIds[4] = 6000;
                  goToScreen(menuScreens[7]);
                  nextState = 3;
                  break;
               case 5:
                  if (demoMode) {
                     showScreen(menuScreens[20], 4);
                     break;
                  }
                  matchConfig.addEffect = true;
                  matchConfig.rainbowMode = false;
                  matchConfig.levelSpeed = 24;
                  matchConfig.startingLives = 10;
                  matchConfig.gameType = 5;
                  matchConfig.levelIds[0] = 75;
                  matchConfig.levelIds[1] = 1000;
                  matchConfig.levelIds[2] = 2000;
                  matchConfig.levelIds[3] = 3000;
                  matchConfig.levelIds[4] = 6000;
                  goToScreen(menuScreens[7]);
                  nextState = 3;
                  break;
               case 6:
                  goToScreen(menuScreens[2]);
                  break;
            }
         }
         if (parent == menuScreens[13]) {
            // Set before the switch, so whichever submenu reads fromGameMenu on the way out
            // returns to menu 13.
            fromGameMenu = true;
            switch (mode) {
               case 0:
                  // Item 0 resumes play. It zeroes two menuRows entries, sets row 8 to 1, drops
                  // three cached menus and unloads menus. If gameView exists it is marked for
                  // repaint, and then wakeMainThread is called.
                  menuRows[0][4] = 0;
                  menuRows[1][4] = 0;
                  menuRows[8][4] = 1;
                  itemLists[4] = null;
                  itemLists[6] = null;
                  itemLists[9] = null;
                  saveProfile();
                  if (gameView != null) {
                     gameView.mapHidden = false;
                     gameView.needsRedraw = true;
                  }
                  // The game leaves this page without switchScreen, so its rows off the page
                  // window are shown again here, as commitScreenSwitch does; the next pause then
                  // pages through all of them.
                  for (int i = 0; i < pageItems.size(); i++) {
                     showItem(currentScreen, ((int[]) pageItems.elementAt(i))[1], true);
                  }
                  requestedMode = 3;
                  wakeMainThread();
                  break;
               case 1:
                  // Items 1, 6 and 7 all go through the prompt in menu 19, storing 9, 4 or 6 in
                  // messageSlot so that item 1 of that prompt knows which action to take.
                  saveProfile();
                  messageSlot = 9;
                  showScreen(menuScreens[19], 0);
                  break;
               case 5:
                  requestedMode = 5;
                  quitFlag = true;
                  quitToMenu = true;
                  returnMenu = 2;
                  break;
               case 6:
                  messageSlot = 4;
                  showScreen(menuScreens[19], 0);
                  break;
               case 7:
                  messageSlot = 6;
                  showScreen(menuScreens[19], 0);
                  break;
            }
         }
         // Item 0 returns to menu 13. For item 1, value 4 opens menu 7 with nextState 4 and
         // screenAfterGame 2, value 6 ends the game, and value 9 restarts gameView (if present) and sets
         // requestedMode to 3. Any other value does nothing.
         if (parent == menuScreens[19]) {
            switch (mode) {
               case 0:
                  showScreen(menuScreens[13], 0);
                  break;
               case 1:
                  if (messageSlot == 4) {
                     goToScreen(menuScreens[7]);
                     nextState = 4;
                     screenAfterGame = 2;
                     break;
                  }
                  if (messageSlot == 6) {
                     endGame();
                     break;
                  }
                  if (messageSlot == 9) {
                     if (gameView != null) {
                        gameView.restartLevel();
                     }
                     requestedMode = 3;
                  }
                  break;
            }
         }
         if (parent == menuScreens[3]) {
            // Item 3 opens language choice (menu 0). Item 4 routes through menu 5 with value 5,
            // which later calls resetProgress. Item 6 unloads menus and returns to menu 2.
            switch (mode) {
               case 3:
                  goToScreen(menuScreens[0]);
                  break;
               case 4:
                  messageSlot = 5;
                  goToScreen(menuScreens[5]);
                  break;
               case 6:
                  saveProfile();
                  goToScreen(menuScreens[2]);
                  break;
            }
         }
         if (parent == menuScreens[17]) {
            // Releases the thirteen ids 255–267, saves the flags and then clears pendingSave.
            // Because pendingSave is cleared inside the try, an exception leaves it set, while the
            // sprites are dropped either way.
            try {
               int[] pathinfo = new int[]{255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265, 266, 267};
               unloadGroup(pathinfo, 1);
               releaseSprite(7, 2);
               setFlag(6, 2);
               commitLoad();
               pendingSave = false;
            } catch (Exception ignored) {}
            cursorSprite = null;
            cursorSprite2 = null;
            // fromPlayMenu picks the return target, menu 4 or menu 2. Item 1 of menu 2 sets it to
            // false before opening menu 17.
            if (fromPlayMenu) {
               showScreen(menuScreens[4], 4);
            } else {
               showScreen(menuScreens[2], 4);
            }
         }
         // Only item 0 has an action: it zeroes two menuRows entries and returns to options
         // (menu 10).
         if (parent == menuScreens[11]) {
            switch (mode) {
               case 0:
                  menuRows[6][4] = 0;
                  menuRows[7][4] = 0;
                  goToScreen(menuScreens[10]);
                  break;
            }
         }
      }
      // Under event 3 no block reads mode. Each menu goes to a fixed earlier menu or to one chosen
      // by a flag.
      if (event == 3) {
         // Clears both quit flags like item 1 of menu 20, but does not run exitAction.
         if (parent == menuScreens[20]) {
            requestedMode = 5;
            quitFlag = false;
            quitToMenu = false;
         }
         if (parent == menuScreens[6]) {
            // Goes back to menu 13 while a game is running, and to menu 2 otherwise.
            if (gameRunning) {
               goToScreen(menuScreens[13]);
            } else {
               goToScreen(menuScreens[2]);
            }
         }
         // Back from menu 2 opens menu 6 but, unlike item 7, leaves gameRunning as it is.
         if (parent == menuScreens[2]) {
            showScreen(menuScreens[6], 4);
         }
         if (parent == menuScreens[4]) {
            goToScreen(menuScreens[2]);
         }
         if (parent == menuScreens[10]) {
            clearHelpText();
            if (fromGameMenu) {
               goToScreen(menuScreens[13]);
            } else {
               goToScreen(menuScreens[2]);
            }
         }
         if (parent == menuScreens[11]) {
            goToScreen(menuScreens[10]);
         }
         if (parent == menuScreens[3]) {
            // Also drops itemLists[5], which item 6 of menu 3 under event 0 keeps.
            saveProfile();
            itemLists[5] = null;
            if (fromGameMenu) {
               goToScreen(menuScreens[13]);
            } else {
               goToScreen(menuScreens[2]);
            }
         }
         // Back from language choice is ignored while languageIndex is -1, so a language must be
         // picked before menu 3 can be reached again.
         if (parent == menuScreens[0] && languageIndex != -1) {
            goToScreen(menuScreens[3]);
         }
         if (parent == menuScreens[17]) {
            // Unlike event 0, pendingSave is cleared before the save, so it ends up false even if
            // saving fails.
            pendingSave = false;
            try {
               int[] pathinfo2 = new int[]{255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265, 266, 267};
               unloadGroup(pathinfo2, 1);
               releaseSprite(7, 2);
               setFlag(6, 2);
               commitLoad();
            } catch (Exception ignored) {}
            cursorSprite = null;
            cursorSprite2 = null;
            if (fromPlayMenu) {
               showScreen(menuScreens[4], 4);
            } else {
               showScreen(menuScreens[2], 4);
            }
         }
         if (parent == menuScreens[14]) {
            // Mirrors item 8 of menu 14. pendingSave is cleared both before and after the save
            // block.
            pendingSave = false;
            try {
               releaseSprite(7, 2);
               setFlag(6, 2);
               commitLoad();
            } catch (Exception ignored) {}
            itemLists[0] = null;
            itemLists[1] = null;
            itemLists[2] = null;
            itemLists[3] = null;
            itemLists[7] = null;
            pendingSave = false;
            goToScreen(menuScreens[2]);
         }
         if (parent == menuScreens[21]) {
            goToScreen(menuScreens[14]);
         }
         if (parent == menuScreens[16]) {
            goToScreen(menuScreens[21]);
         }
         // Values 0–4, 8 and 9 lead to menu 21 and value 5 leads to menu 3. Any other value, such
         // as 10 or 11, leaves the screen unchanged.
         if (parent == menuScreens[5]) {
            switch (messageSlot) {
               case 0:
               case 1:
               case 2:
               case 3:
               case 4:
                  goToScreen(menuScreens[21]);
                  break;
               case 5:
                  goToScreen(menuScreens[3]);
                  break;
               case 8:
               case 9:
                  goToScreen(menuScreens[21]);
                  break;
            }
         }
         if (parent == menuScreens[18]) {
            // buttonSprite is dropped only when backing out of menu 18. Item 0 under event 0 keeps
            // it.
            buttonSprite = null;
            if (!setupDone) {
               goToScreen(menuScreens[14]);
            } else {
               goToScreen(menuScreens[21]);
            }
         }
         if (parent == menuScreens[15]) {
            // The same as item 1 of menu 15 under event 0: the text is discarded, flags are saved
            // only if nameRequired and hasImage(7) are both true, and the method exits back to
            // menu 2 while nameRequired is set.
            nameInput.clear();
            nameInput.setText("");
            try {
               if (nameRequired && hasImage(7)) {
                  releaseSprite(7, 2);
                  setFlag(6, 2);
                  commitLoad();
               }
            } catch (Exception ignored) {}
            if (nameRequired) {
               pendingSave = false;
               goToScreen(menuScreens[2]);
               return;
            }
            goToScreen(menuScreens[14]);
         }
      }
   }

	/*
	 * Runs a menu system whose screens are Vectors in the static screens array, with all state held in
	 * static fields. Each frame, updateTransition either advances a pending change to nextScreen (a
	 * fade, a counted delay or an immediate switch) or, when idle, calls updateTimers and then
	 * paintScreen. enterScreen fills text lists, sprites and panel geometry for nextScreen, wrapping
	 * each loadText or getImage call between loadGroup or setFlag plus commitLoad and the matching
	 * removal plus commitLoad. Help pages are built by loadHelpPage and released by clearHelpText, which
	 * expects a page to be loaded.
	 */

	public int[][] cellSizes = {{1, 1}, {4, 2}, {6, 2}, {20, 4}, {20, 4}, {20, 4}, {6, 6}, {6, 6}, {6, 6}, {6, 6}};
	public boolean selected;


	// timers
	public static long holdStartTime;
	private static long lastUpdateTime;
	public static boolean isHolding = false;

	// text lists
	/**
	 * Twelve slots; loadPageTable fills slot 11 with the result of createText.
	 */
	public static Vector itemLists[] = new Vector[12];
	/**
	 * Chooses which itemLists entry the menuScreens[5] block of enterScreen sizes its panel from;
	 * enterScreen sets it to 10 when entering menuScreens[20].
	 */
	public static int itemListIndex = 0;
	/**
	 * Lines of the current help page; null means no page is loaded, and loadHelpPage only adds the
	 * text flags in that case.
	 */
	public static Vector textLines = null;
	/**
	 * Height of the help page in pixels: 20 per text line plus the height of each embedded image,
	 * reset together with scrollY.
	 */
	public static int totalHeight;
	public static int scrollPos;

	// panel
	public static int panelTop;
	/**
	 * Set by enterScreen for each screen; for most screens panelHeight is visibleRowCount of that screen
	 * times 60, so a value of 2 gives 120.
	 */
	public static int panelHeight;

	public static boolean isReady = false;
	/**
	 * updateTimers sets logoSweepActive once more than 3000 ms have passed since this time.
	 */
	public static long sweepEndTime = 0L;
	public static int hintOffsetX = 0;
	public static int animTicks = 0;
	public static int visibleRows = 10;
	public static int scrollStep = 5;
	public static byte selectionMode = 0;
	public static long lastPressTime = -1L;
	public static byte firstKey = 110;
	public static byte secondKey = 114;

	/**
	 * pendingRefreshTime, refreshMode, refreshList and refreshIndex hold the arguments of a
	 * refreshItems call that updateTimers runs once 400 ms have passed.
	 */
	public static long pendingRefreshTime = -1L;
	public static int refreshMode;
	public static Vector refreshList;
	public static int refreshIndex;

	public static boolean hasMoreGames = false;

	// transition
	/**
	 * Length of a fade in frames; switchScreen uses it to work out transition lengths.
	 */
	public static int fadeMax = 32;
	/**
	 * Chooses a white or a black fade colour; entering menuScreens[1] switches to black and shortens
	 * fadeMax, the number of frames in each half of a fade, to 4.
	 */
	public static boolean whiteFade = true;
	public static Vector nextScreen;
	public static int currentMode;
	public static boolean isDisabled;
	public static Image fadeImage;
	public static Graphics fadeGraphics;
	public static int fadePixels[];
	/**
	 * Picks the transition kind in updateTransition: 1 fades, 0 waits for transitionFrames to run
	 * out, and 2 and 4 switch at once.
	 * Read by switchScreen as the transition style: 0, 1, 2 and 4 give different values for
	 * transitionFrames, and any other value leaves it unchanged.
	 */
	public static int transitionStyle;
	/**
	 * Counts a transition down; the idle branch of updateTransition takes it from 0 to -1, so its
	 * one-time mode-1 refresh runs once.
	 * While above zero, handleKeyEvent returns at once, so no input is handled during a
	 * transition.
	 */
	public static int transitionFrames;

	public static int screenAfterGame = 0;
	public static boolean canRepeat = false;


	public static BitmapFont fontBold;
	public static boolean isUnlocked;
	public static String version;
	/**
	 // time the last byte of a server response was received
	 */
	public static long lastActivityTime;

	/**
	 * Resets the cursor of menuScreens[13] to row 0, shows it, and clears isDisabled so that input is
	 * accepted again.
	 */
	public static final void openLevelSelect(boolean paintNow) {
		currentScreen = null;
		setSelected(menuScreens[13],0);
		showScreen(menuScreens[13],0);
		isDisabled=false;
	}

	/**
	 * Marks the game as started, stops playback and clears the session before showing menuScreens[7]
	 * with nextState 4 and screenAfterGame 17.
	 */
	public static final void openRestartMenu(boolean paintNow) {
		fromPlayMenu = true;
		stopPlayer();
		currentScreen = null;
		saveProfile();
		showScreen(menuScreens[7],0);
		nextState=4; screenAfterGame=17;
		isDisabled=false;
	}

	public static final void openOptions(boolean paintNow) {
		currentScreen = null;
		showScreen(menuScreens[7],0);
		// Flag 124 is cleared here; entering menuScreens[20] sets it again.
		if (hasImage(124)) releaseSprite(124,2);
		nextState=4; screenAfterGame=2;
		isDisabled=false;
	}

	// update timers
	public static final void updateTimers(Vector activeScreen) throws Exception {
		// Runs before the null check on screens, so delayFrames is forced to 400 once more than
		// connectionTimeout ms pass after lastActivityTime, even before any menu exists.
		if (refreshPending) {
			if (System.currentTimeMillis()-lastActivityTime>connectionTimeout) delayFrames=400;
		}

		// wait for screens
		if (menuScreens==null) return;

		// update refresh
		if (pendingRefresh) {
			// Both flags are cleared before fireEvent runs, so the deferred refresh fires only
			// once; refreshTime goes back to -1.
			if (System.currentTimeMillis()-refreshTime>400) {
				pendingRefresh=false; focusBlinkOn=true;
				fireEvent(refreshMode,refreshMenu,pendingMode);
				refreshTime=-1;
			}
		}

		// hint scrolling
		if (!logoSweepActive && System.currentTimeMillis()-sweepEndTime>3*1000) {
			logoSweepActive=true;
			// The hint starts at minus the width of image 48, so a 120-pixel image gives
			// scrollX = -120.
			if (hasImage(48)) scrollX=-getImage(48).getWidth();
		}

		// timed screens
		if (activeScreen==menuScreens[8]) {
			if (holdStartTime==0) holdStartTime=System.currentTimeMillis();
			if (System.currentTimeMillis()-holdStartTime>500) {
				redrawPending=true;
				nextState=0;
				showScreen(menuScreens[7],0);
				holdStartTime=0;
			}
			return;
		}else
		if (activeScreen==menuScreens[9]) {
			if (holdStartTime==0) holdStartTime=System.currentTimeMillis();
			if (System.currentTimeMillis()-holdStartTime>3000) {
				showScreen(menuScreens[2],0);
				holdStartTime=0;
			}
			return;
		}

		// check for hold down keys
		if (isHelpPageScreen()) {
			// On the credits screen, rows 6 and 7 run their action (column 6) on every update
			// while heldKey equals the row's id (column 5), with no delay.
			if (heldKey==menuRows[6][5]) doGameAction(menuRows[6][5],menuRows[6][6]);
			if (heldKey==menuRows[7][5]) doGameAction(menuRows[7][5],menuRows[7][6]);
		}

		// Auto-repeat: the actions of rows 0 and 1 run once 500 ms have passed, and the timer then
		// restarts, so they repeat every 500 ms while canRepeat holds.
		if (hasPaging() && canRepeat && System.currentTimeMillis()-holdStartTime>500) {
			if (heldKey==menuRows[0][5]) doGameAction(menuRows[0][5],menuRows[0][6]);
			if (heldKey==menuRows[1][5]) doGameAction(menuRows[1][5],menuRows[1][6]);
			holdStartTime=System.currentTimeMillis();
		}

		// blinky cursor
		if (activeScreen == menuScreens[15]) {
			nameInput.getWidth();
		}
	}

	// set up the next screen
	public static final void enterScreen() {
		// Resets focus and press time, then runs the block whose screen is nextScreen. The
		// comparisons are by reference, so nextScreen must be one of the objects in screens for
		// its block to run.
		heldKey=16777215; activeRow = -1;

		if (nextScreen == menuScreens[20]) {
			if (!hasImage(124)) {
				setFlag(124,2);
				try { commitLoad(); }catch (Exception ignored) {}
			}
			messageSlot = 10;
			if (quitToMenu) itemLists[messageSlot] = createText(textFont,"GET MORE GAMES ?",410);
			else {
				stopPlayer();
				// The two texts are joined by a "#separator#" line. quitFlag is cleared
				// afterwards, so this two-part text is shown only on the first entry.
				if (quitFlag) itemLists[messageSlot] = createText(textFont,"" +
					loadText(278)+'\n'+"#separator#"+'\n'+loadText(279),410);
				else itemLists[messageSlot] = createText(textFont,loadText(250),410);
				quitFlag=false;
			}
		}

		if (nextScreen == menuScreens[9]) {
			holdStartTime=0;
		}

		if (nextScreen == menuScreens[21]) {
			panelTop=130; panelHeight=visibleRowCount(menuScreens[21])*60;
		}

		if (nextScreen == menuScreens[1]) {
			// menuScreens[1] uses a black fade of 4 frames per half instead of the white default.
			whiteFade = false;
			fadeMax = 4;

			panelTop=190; panelHeight=visibleRowCount(menuScreens[1])*60;
			itemLists[8]=createText(textFont,loadText(170),410);
			if (hasImage(49)) {
				try {
					releaseSprite(49,2);
					releaseSprite(50,2);
					commitLoad();
				}catch (Exception e) { e.printStackTrace(); }
			}
		}

		if (nextScreen == menuScreens[2]) {
			if (hasImage(51)) {
				try {
					releaseSprite(51,2);
					commitLoad();
				}catch (Exception e) { e.printStackTrace(); }
			}

			itemLists[10]=createText(textFont,loadText(250),410);
			panelTop=130; panelHeight=visibleRowCount(menuScreens[2])*60;
		}

		if (nextScreen == menuScreens[0]) {
			// Applies the rule described at textIdCount.
			setCheckbox(menuScreens[0],textIdCount,languageIndex!=-1);
			panelTop=130; panelHeight=visibleRowCount(menuScreens[0])*60;
		}

		if (nextScreen == menuScreens[3]) {
			// The text flag is added and saved, then removed and saved again once itemLists[5] is
			// built. Exceptions are swallowed, so on failure itemLists[5] keeps its old content.
			try {
				loadGroup(new int[]{276},1);
				commitLoad();
				itemLists[5] = createText(textFont,loadText(276),410);
					unloadGroup(new int[]{276},1);
					commitLoad();
			}catch (Exception e) { }

			// Row 2 is disabled before the first row is selected.
			setCheckbox(menuScreens[3],2,false);
			selectFirstVisible(menuScreens[3]);
			panelTop=130; panelHeight=visibleRowCount(menuScreens[3])*60;
		}

		if (nextScreen == menuScreens[4]) {
			panelTop=130; panelHeight=visibleRowCount(menuScreens[4])*60;
		}

		if (nextScreen == menuScreens[6]) {
			// menuScreens[6] and menuScreens[19] build the same three lists and differ only in panelTop (130
			// against 189).
			itemLists[4] = createText(textFont,loadText(246),410);
			itemLists[6]=createText(textFont,loadText(213),410);
			itemLists[9] = createText(textFont,loadText(277),410);

			panelTop=130; panelHeight=visibleRowCount(menuScreens[6])*60;
		}

		if (nextScreen == menuScreens[14]) {
			fromGameMenu=true;
			try {
				// All seven texts are loaded inside one add/remove bracket and go to itemLists 0
				// to 3 and 7 to 9.
				loadGroup(new int[]{236,237,274,275,243,272,273},1);
				releaseSprite(6,2);
				if (!hasImage(7)) setFlag(7,2);
				commitLoad();
					itemLists[0] = createText(textFont,loadText(236),410);
					itemLists[1] = createText(textFont,loadText(237),410);
					itemLists[2] = createText(textFont,loadText(274),410);
					itemLists[3] = createText(textFont,loadText(275),410);
					itemLists[7] = createText(textFont,loadText(243),410);
					itemLists[8] = createText(textFont,loadText(272),410);
					itemLists[9] = createText(textFont,loadText(273),410);
					unloadGroup(new int[]{236,237,274,275,243,272,273},1);
					commitLoad();
			}catch (Exception e) { }

			panelTop=130; panelHeight=visibleRowCount(menuScreens[14])*60;
		}

		if (nextScreen == menuScreens[10]) {
			panelTop=130; panelHeight=visibleRowCount(menuScreens[10])*60;
		}

		if (nextScreen == menuScreens[15]) {
			fromGameMenu=true;
			try {
				releaseSprite(6,2);
				if (!hasImage(7)) setFlag(7,2);
				commitLoad();
			}catch (Exception e) { }

			// A non-empty hintText moves the panel to (50,170) instead of (100,120). The null test
			// comes first because equals is called on hintText.
			if (hintText!=null && !hintText.equals("")) {
				panelTop=50; panelHeight=170;
			}else {
				panelTop=100; panelHeight=120;
			}
		}

		if (nextScreen == menuScreens[16]) {
			try {
				releaseSprite(6,2);
				setFlag(7,2);
				commitLoad();
			}catch (Exception e) { }

			// Sets column 4 of rows 4 and 5 to 1. menuScreens[18] and menuScreens[13] do the same for
			// their own rows, and menuScreens[13] also clears row 8.
			menuRows[4][4]=1;
			menuRows[5][4]=1;
		}

		if (nextScreen == menuScreens[17]) {
			panelTop=64; panelHeight=205;
			// The cursor sprites are built only on the first entry, while both are null. Their
			// frames are 37x37 from image 19 and 55x56 from image 18.
			if (cursorSprite==null && cursorSprite2==null) {
				fromGameMenu=true;
				try {
						loadGroup(new int[]{255,256,257,258,259,260,261,262,263,264,265,266,267},1);
						releaseSprite(6,2);
						setFlag(7,2);
						setFlag(19,2);
						setFlag(18,2);
						commitLoad();
						cursorSprite = new Sprite(getImage(19),37,37);
						cursorSprite2 = new Sprite(getImage(18),55,56);
						releaseSprite(19,2);
						releaseSprite(18,2);
						commitLoad();
				}catch (Exception e) { }
			}
		}

		if (nextScreen == menuScreens[18]) {
			try {
				setFlag(42,2);
				commitLoad();
				// The button sprite is rebuilt on every entry, with 8x13 frames.
				buttonSprite = new Sprite(getImage(42),8,13);
				releaseSprite(42,2);
				commitLoad();
			}catch (Exception e) { }

			panelTop=145; panelHeight=80;
			menuRows[2][4]=1;
			menuRows[3][4]=1;
		}

		if (nextScreen == menuScreens[13]) {
			menuRows[0][4]=1;
			menuRows[1][4]=1;
			menuRows[8][4]=0;

			panelTop=130; panelHeight=visibleRowCount(menuScreens[13])*60;
		}

		if (nextScreen == menuScreens[19]) {
			itemLists[4] = createText(textFont,loadText(246),410);
			itemLists[6]=createText(textFont,loadText(213),410);
			itemLists[9] = createText(textFont,loadText(277),410);

			panelTop=189; panelHeight=visibleRowCount(menuScreens[19])*60;
		}

		if (nextScreen == menuScreens[7]) {
			frameCounter=0;
			loadProgress=0;
		}

		// center the text panel vertically
		if (nextScreen == menuScreens[5]) {
			int lines=itemLists[messageSlot].size();
			// Uses 16 px per line, so 5 lines give panelHeight 80 and panelTop 120 - 40 = 80.
			panelTop=120-((16*lines)>>1); panelHeight=16*lines;
		}
	}

	// load a help page and measure its height
	public static final void loadHelpPage(int index) {
		// The text flags are added only while textLines is null. Page 5 instead gets the version
		// inserted, and its characters are reversed for language code "ab", so "v1.2" becomes
		// "2.1v".
		try {
			loadGroup(new int[]{103,104,105,106,107,108,109,110,111,112,112,113,114,115,116,117,118,119,120,121,122,123,20},2);
			if (textLines==null) {
				loadGroup(new int[]{238,239,240,242,241,284},1);
			}
			commitLoad();

			if (index==5) {
				String pageText=loadText(242);
				String versionText="v"+version;
				if (languageIndex>0 && languageCodes[languageIndex].equals("ab")) {
					String reverseVersion="";
					for (int c=versionText.length()-1; c>=0; --c) reverseVersion+=versionText.charAt(c);
					versionText=reverseVersion;
				}
				// Replaces the first "#MIDlet-Version#". If the marker is missing, indexOf returns
				// -1, substring throws, and the catch below leaves textLines and the height values
				// unchanged.
				pageText=pageText.substring(0,pageText.indexOf("#MIDlet-Version#"))+versionText+
					pageText.substring(pageText.indexOf("#MIDlet-Version#")+"#MIDlet-Version#".length());
				textLines = createText(textFont,pageText,620);
			}else
			if (!hasFullVersion && index==1) textLines=createText(fontPlain,loadText(284),620);
			else textLines=createText(fontPlain,loadText(238+index),620);

			scrollY=0; totalHeight=0;
			for (int y=0,i; y<textLines.size(); y++) {
				if (textLines.elementAt(y).toString().startsWith("#image:")) {
					// "#image:N" lines are measured by image N+102, so "#image:3" adds the height
					// of image 105.
					i=Integer.parseInt(textLines.elementAt(y).toString().substring(7))-1;
					totalHeight+=getImage(i+103).getHeight();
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
	 * Undoes loadHelpPage. If no page is loaded, removeAllElements throws and the catch skips the
	 * final commitLoad, though the flag removals have already run.
	 */
	public static final void clearHelpText() {
		try {
			unloadGroup(new int[]{103,104,105,106,107,108,109,110,111,112,112,113,114,115,116,117,118,119,120,121,122,123,20},2);
			unloadGroup(new int[]{238,239,240,242,241,284},1);
			textLines.removeAllElements();
			textLines=null;
			commitLoad();
		}catch (Exception ignored) { }

		menuRows[6][4] = 0;
		menuRows[7][4] = 0;
	}

	// draw panel border
	public static final void drawPanelBorder(Graphics canvas,int panelHeight,int panelH,int leftInset,int rightInset) {
		// The top edge sits at panelHeight minus the height of image 15. Images 15 and 17 go at the top
		// left and right, 14 and 16 at the bottom left and right, image 12 is tiled one pixel at a
		// time along the top and bottom, and image 13 down both sides. leftInset insets the left
		// side and rightInset insets the right side from width 640.
		int topY=panelHeight-getImage(15).getHeight();
		int borderH=panelH+getImage(15).getHeight();
		canvas.drawImage(getImage(15),0+leftInset,topY,0);
		canvas.drawImage(getImage(17),640-rightInset-getImage(17).getWidth(),topY,0);

		int x1=getImage(15).getWidth()+leftInset;
		int x2=640-getImage(17).getWidth()-rightInset;
		int y2=topY+borderH;
		for (int x = x1; x < x2; x++) {
			canvas.drawImage(getImage(12),x,topY,0);
			canvas.drawImage(getImage(12),x,y2,0);
		}
		int rightX=640-getImage(13).getWidth()-rightInset;
		for (int y = topY+getImage(15).getHeight(); y < y2; y++) {
			canvas.drawImage(getImage(13),0+leftInset,y,0);
			canvas.drawImage(getImage(13),rightX,y,0);
		}
		canvas.drawImage(getImage(14),0+leftInset,y2,0);
		canvas.drawImage(getImage(16),640-getImage(16).getWidth()-rightInset,y2,0);
	}

	// is credits menu?
	public static final boolean isHelpPageScreen() { return currentScreen==menuScreens[11]; }

	// check if extra screen
	public static final boolean isExtraScreen() {
		return currentScreen==menuScreens[11] || currentScreen==menuScreens[17];
	}

	// is row used?
	public static final boolean isLeftRightRow(int selected) {
		// True only for the listed row indices of menuScreens[1], menuScreens[3] and menuScreens[13]; every
		// other screen gives false.
		boolean identified=false;

		if (currentScreen==menuScreens[1] && selected==0) identified=true;

		if (currentScreen==menuScreens[3] && (selected==0||selected==1||selected==2||selected==5)) identified=true;

		if (currentScreen==menuScreens[13] && (selected==2||selected==3||selected==4)) identified=true;

		return identified;
	}

	// disable the languages that are not in the given list
	public static final void disableMissingLanguages(Vector list,String languageNames) {
		// Row i of list matches languageCodes[i] through a substring test, so "en,fr" disables
		// rows 2 to 11. A null list leaves every row as it is.
		if (languageNames!=null) for (int i=0; i<languageCodes.length; i++)
			if (languageNames.indexOf(languageCodes[i])==-1) setCheckbox(list,i,false);
	}

	// hide preview picture
	public static final void hidePreview() {
		try {
			unloadGroup(new int[]{6,46},2);
			commitLoad();
		}catch (Exception ignored) {}
		// loadProgress counts both hides and shows; entering menuScreens[7] resets it to 0.
		loadProgress++; animSprite=null;
	}

	// show preview image
	public static final void showPreview() {
		try {
			// Flag 30 is removed once the 20x20-frame sprite exists, while flags 6 and 46 stay
			// until hidePreview.
			loadGroup(new int[]{6,46,30},2);
			commitLoad();
			animSprite = new Sprite(getImage(30),20,20);
			releaseSprite(30,2);
			commitLoad();
		}catch (Exception ignored) {}
		loadProgress++;
	}

	// prepare fade
	public static final void prepareFade() {
		// Runs only for fades. The 640x360 image is created once and reused, and the current
		// screen is captured into it. The 230400-entry buffer (640*360) is filled only when first
		// allocated; drawFadeFrame refills it on every frame.
		if (transitionStyle==1) {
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
				if (currentMode==1) fireEvent(5,currentScreen,-1);
				transitionFrames--;
			}

			updateTimers(currentScreen);
			paintScreen(canvas);
			return;
		}

		switch (transitionStyle) {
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


	/*
	 * Runs a touch-driven menu system built from nested Vectors: each screen is {int[] state, Vector
	 * items} and each item is {int[] data, extra elements}, with data[0] the type, data[1] the id and
	 * data[2] the flag bits. Setting nextScreen and calling switchScreen makes it current;
	 * commitScreenSwitch settles the old screen, and rebuildPageItems hides the visible option items
	 * that fall outside the page window. pageUp and pageDown slide that window and store its offset
	 * per screen index. handlePointer turns coordinates into selections, actions and heldKey
	 * values. A seeded random generator, a table-driven CRC-32 and a UTF-8 decoder complete the class.
	 */
	public int[][]   slotSizes     = { { 1, 1 }, { 4, 2 }, { 6, 2 }, { 20, 4 },
			                             { 20, 4 }, { 20, 4 }, { 6, 6 }, { 6, 6 },
			                             { 6, 6 }, { 6, 6 } };
	public static long      lastInputTime;
	public static Vector[]  pageStacks    = new Vector[12];
	public static int       stackDepth    = 0;
	public static Vector    lastPressed   = null;
	public static boolean   inputLocked   = false;
	public static long      animationStart = 0L;
	public static Sprite    menuSprite;
	public static Sprite    selectorSprite;
	public static Sprite    panelSprite;
	public static byte      selectedLanguage = 0;
	public static long      currentSelectedId = -1L;
	public static byte      iconLeft      = 108;
	public static byte      iconRight     = 109;
	public static byte      iconUp        = 110;
	public static byte      iconDown      = 111;
	// Por tipo de ítem: tamaño del int[] de datos (0..5) y flags iniciales (6..11).
	private static final int[] itemDataSpec = { 6, 9, 5, 5, 7, 4, 1, 1, 7, 7, 7, 3 };
	public static int[]     currentState;                // {type, args...} ints
	public static Vector    currentItems;
	public static int       currentSection;              // seleccion dentro del grupo
	public static boolean   atFirst;
	public static byte      pageSize = 127;               // ítems visibles por página
	public static byte      pageOffset = 0;                 // offset de la página actual
	public static boolean   hasPaging     = false;
	public static Vector    pageItems     = new Vector();    // ítems activos de la pantalla: {mostrado, itemId}
	/**
	 * Indexed by the same 0..22 slot number that currentScreenIndex returns.
	 */
	public static byte[]    savedOffsets  = new byte[23];    // offset de página guardado por índice de pantalla
	public static boolean   resetOnEntry      = true;
	public static int       threadMode;
	public static Thread    mainThread;
	public static boolean   wakeRequested;
	public static int       gameMode;
	public static int       pointerAction;               // 16777215 = ninguna acción
	public static GameScreen gameCanvas;
	public static boolean   disableSound  = false;
	/**
	 * Maps a selectedLanguage index to a languageCodes index. It has 11 entries, so handlePointer
	 * clamps the selection to 10, and code index 4 does not appear.
	 */
	public static final byte[] languageMap = { 0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11 };

	public static final short[][] CIRCLES = new short[][] {
	   { 326, 253 },
	   { 331, 213 },
	   { 245, 126 },
	   { 160, 294 },
	   { 225, 256 } };
	public static BitmapFont  font;
	public static TextEntryField   editBox;

	/**
	 * Makes nextScreen current: the old screen is settled first, the new state and item list are
	 * cached, each item's data[3] is cleared and the page window is rebuilt. nextScreen must be
	 * set before the call.
	 */
	public static final void switchScreen() {
		if (currentScreen != null) {
			// This must run before currentScreen is replaced, because it re-shows the old screen's
			// page items and compares the old screen with the new one.
			commitScreenSwitch();
		}
		// Chained assignment sets currentScreen and layoutValues at once. nextScreen is cleared
		// afterwards, so another call needs it set again.
		int[] state = layoutValues = (int[]) (currentScreen = nextScreen).elementAt(0);
		nextScreen = null;
		currentMode = state[0];
		// Only menus (mode 0) hold a selected section in state[1]; a plain screen keeps the
		// previous currentSection.
		if (currentMode == 0) {
			currentSection = state[1];
		}
		currentItems = (Vector) currentScreen.elementAt(1);
		paintScreen(null);
		atFirst = true;

		for (int gi = currentItems.size(); --gi >= 0;) {
			Vector item = (Vector) currentItems.elementAt(gi);
			int[] data = (int[]) item.elementAt(0);
			data[3] = 0;
		}
		// Runs last so that paging works on the screen just cached.
		rebuildPageItems();
	}

	/**
	 * Places the menu at x, y in state[2] and state[3]; hitTestItem uses state[2] as the base of
	 * its rows.
	 */
	public static final Vector makeGroup(int x, int y, boolean vertical) {
		Vector menu = createMenu(vertical);
		int[] state = (int[]) menu.elementAt(0);
		state[2] = x;
		state[3] = y;
		return menu;
	}

	/**
	 * Mode 0 menu with a six-int state; state[1], the selected section, starts at 0.
	 */
	public static final Vector createMenu(boolean vertical) {
		Vector menu = new Vector(2);
		menu.setSize(2);
		int[] state = new int[6];
		state[0] = 0;
		// acciones de Canvas para moverse: UP/DOWN en vertical, RIGHT/LEFT en horizontal
		state[4] = vertical ? 1 : 5;
		state[5] = vertical ? 6 : 2;
		menu.setElementAt(state, 0);
		menu.setElementAt(new Vector(), 1);
		return menu;
	}

	/**
	 * Mode 1 marks a screen that currentSelectionId treats as having no selectable items.
	 */
	public static final Vector newPage() {
		Vector screen = new Vector();
		screen.setSize(2);
		int[] state = new int[1];
		state[0] = 1;
		screen.setElementAt(state, 0);
		screen.setElementAt(new Vector(), 1);
		return screen;
	}

	/**
	 * An item whose data[0] is -1 is wrapped in a type-0 container at 0,0 before it is added; any
	 * other item is added as it is.
	 */
	public static final void attach(Vector screen, Vector item) {
		((Vector) screen.elementAt(1))
				.addElement(((int[]) item.elementAt(0))[0] == -1 ? wrapItem(item, 0, 0) : item);
	}

	public static final Vector createItem(int type, int id) {
		Vector item = new Vector(2);
		int[] data = new int[itemDataSpec[type]];
		item.addElement(data);
		data[0] = type;
		data[1] = id;
		// The type must be 0..5 so that type + 6 stays in the flag half of the table. Example:
		// type 2 gets a 5-int array and flags 7 (bits 0, 1 and 2 set); type 0 gets 6 ints and
		// flags 1.
		data[2] = itemDataSpec[type + 6];
		return item;
	}

	/**
	 * A type-0 item with id -1 that keeps x in data[4], y in data[5], and the content as its
	 * second element.
	 */
	public static final Vector wrapItem(Vector content, int x, int y) {
		Vector item = createItem(0, -1);
		int[] data = (int[]) item.elementAt(0);
		data[4] = x;
		data[5] = y;
		item.addElement(content);
		return item;
	}

	/**
	 * Type 2 is the kind that paging and the selection searches look for; data[4] holds the option
	 * count, followed by the content and the option array.
	 */
	public static final Vector makeItem(int id, Vector content, Vector[] options) {
		Vector item = createItem(2, id);
		((int[]) item.elementAt(0))[4] = options.length;
		item.addElement(content);
		item.addElement(options);
		return item;
	}

	public static final void commitScreenSwitch() { // restaura la página de la pantalla actual antes del cambio
		// Shows every page entry again, so the old screen is left fully visible; rebuildPageItems
		// hides the off-page entries on its next entry.
		for (int i = 0; i < pageItems.size(); i++) {
			int[] it = (int[]) pageItems.elementAt(i);
			showItem(currentScreen, it[1], true);
		}
		// For other targets, resetOnEntry stays true only when the target is menuScreens[2]. For the
		// listed targets, leaving menuScreens[19] or [21] skips the reset; otherwise, with resetOnEntry
		// on, the target's selection goes to item 0 and its page offset to 0. Either way resetOnEntry
		// ends true.
		if (nextScreen != menuScreens[13]
		 && nextScreen != menuScreens[3]
	     && nextScreen != menuScreens[10]
		 && nextScreen != menuScreens[6]
		 && nextScreen != menuScreens[19]
		 && nextScreen != menuScreens[4]
		 && nextScreen != menuScreens[14]
		 && nextScreen != menuScreens[21])
		{
			if (nextScreen == menuScreens[2])
				resetOnEntry = true;
			else
				resetOnEntry = false;
			
			
		} else {
			if (currentScreen == menuScreens[19] || currentScreen == menuScreens[21]) {
				resetOnEntry = false;
			}
			if (resetOnEntry) {
				setSelected(nextScreen, 0);
				savedOffsets[indexOfNextScreen()] = 0;
			}
				
			resetOnEntry = true;
		}
	}

	/**
	 * Example: 10 such items, pageSize 4 and a saved offset of 3 leave items 3..6 shown and give
	 * items 0..2 and 7..9 flag 0. Paging switches menuRows rows 0 and 1 on; when the items fit,
	 * both are switched off.
	 */
	public static final void rebuildPageItems() { // construye la pagina segun el offset guardado
		pageItems.removeAllElements();
		Vector gItems = (Vector) currentScreen.elementAt(1);
		for (int i = 0; i < gItems.size(); i++) {
			Vector itm = (Vector) gItems.elementAt(i);
			int[] d = (int[]) itm.elementAt(0);
			if (d[0] == 2 && (d[2] & 1) != 0)
				pageItems.addElement(new int[] { 1, d[1] });
		}
		// currentScreen must be one of the 23 screen slots, since -1 would fall outside
		// savedOffsets.
		pageOffset = savedOffsets[currentScreenIndex()];
		int pageCount = pageItems.size();
		if (pageCount > pageSize) {
			hasPaging = true;
			menuRows[0][4] = 1; // pageUp
			menuRows[1][4] = 1; // pageDown
			for (int i = 0; i < pageCount; i++) {
				if (i < pageOffset || i >= (pageOffset + pageSize)) {
					int[] it = (int[]) pageItems.elementAt(i);
					it[0] = 0; // fuera de la página: oculto
					showItem(currentScreen, it[1], false);
					pageItems.setElementAt(it, i);
				}
			}
		} else {
			menuRows[0][4] = 0;
			menuRows[1][4] = 0;
			hasPaging = false;
		}
	}

	/**
	 * Shows the entry just before the window and hides the last entry of the old window, which
	 * sits at pageOffset + pageSize after the decrement. Example: offset 3 with pageSize 4 shows 2,
	 * hides 6 and leaves window 2..5.
	 */
	public static final void pageUp() {
		if (pageOffset > 0) {
			int[] it2 = (int[]) pageItems.elementAt(pageOffset - 1);
			it2[0] = 1;
			showItem(currentScreen, it2[1], true);
			pageItems.setElementAt(it2, pageOffset - 1);
			pageOffset--;
			int[] it = (int[]) pageItems.elementAt(pageOffset + pageSize);
			it[0] = 0;
			showItem(currentScreen, it[1], false);
			pageItems.setElementAt(it, pageOffset + pageSize);
			savedOffsets[currentScreenIndex()] = pageOffset;
		}
	}

	/**
	 * Shows the entry just after the window and hides the first old entry. Example: 10 items,
	 * offset 3, pageSize 4 shows 7, hides 3 and leaves window 4..7. Does nothing once the window
	 * ends at the last item.
	 */
	public static final void pageDown() {
		if ((pageOffset + pageSize) < pageItems.size()) {
			int[] it2 = (int[]) pageItems.elementAt(pageOffset + pageSize);
			it2[0] = 1;
			showItem(currentScreen, it2[1], true);
			pageItems.setElementAt(it2, pageOffset + pageSize);
			pageOffset++;
			int[] it = (int[]) pageItems.elementAt(pageOffset - 1);
			it[0] = 0;
			showItem(currentScreen, it[1], false);
			pageItems.setElementAt(it, pageOffset - 1);
			savedOffsets[currentScreenIndex()] = pageOffset;
		}
	}

	/**
	 * Only the first type-2 item with this id changes: bits 0 and 1 are cleared, then set again if
	 * enabled is true. With no match nothing changes.
	 */
	public static final void setCheckbox(Vector grp, int itemId, boolean enabled) {
		Vector items = (Vector) grp.elementAt(1);
		for (int i = 0; i < items.size(); i++) {
			Vector item = (Vector) items.elementAt(i);
			int[] d = (int[]) item.elementAt(0);
			if (d[0] == 2 && d[1] == itemId) {
				// In two's complement, -2 has every bit set except bit 0, and -3 every bit except
				// bit 1.
				d[2] &= -2; // limpia bit 0
				d[2] &= -3; // limpia bit 1
				if (enabled) {
					d[2] |= 1;
					d[2] |= 2;
				}
				return;
			}
		}
	}

	public static final boolean isItemShown(Vector grp, int itemId) {
		Vector gItems = (Vector) grp.elementAt(1);
		for (int i = 0; i < gItems.size(); i++) {
			Vector itm = (Vector) gItems.elementAt(i);
			int[] d = (int[]) itm.elementAt(0);
			if (d[0] == 2 && d[1] == itemId && (d[2] & 1) != 0)
				return true;
		}
		return false;
	}

	public static final int findFirstFocusableId(Vector grp) { // itemId del primer ítem con el bit 1 activo, -1 si no hay
		Vector items = (Vector) grp.elementAt(1);
		for (int i = 0; i < items.size(); i++) {
			Vector item = (Vector) items.elementAt(i);
			int[] d = (int[]) item.elementAt(0);
			if (d[0] != 2)
				continue;
			if ((d[2] & 2) != 0)
				return d[1];
		}
		return -1;
	}

	/**
	 * Differs from findFirstFocusableId only when several items have bit 1 set, because it keeps
	 * scanning to the end.
	 */
	public static final int findLastFocusableId(Vector grp) { // itemId del último ítem con el bit 1 activo, -1 si no hay
		int last = -1;
		Vector items = (Vector) grp.elementAt(1);
		for (int i = 0; i < items.size(); i++) {
			Vector item = (Vector) items.elementAt(i);
			int[] d = (int[]) item.elementAt(0);
			if (d[0] != 2)
				continue;
			if ((d[2] & 2) != 0)
				last = d[1];
		}
		return last;
	}

	/**
	 * Notifies mainThread while holding its monitor, as Object.notify requires; a request already
	 * pending skips the notify.
	 */
	public static final void wakeMainThread() {
		if (!wakeRequested) {
			synchronized (mainThread) {
				wakeRequested = true;
				mainThread.notify(); // wake thread
			}
		}
		Thread.yield();
	}

	/**
	 * Holding matchConfig's monitor from before start() until wait() releases it means a notify on
	 * matchConfig from the new thread cannot come before this thread is waiting. Returns null when
	 * disableSound is set.
	 */
	public static final Thread startThread(int mode) {
		if (disableSound)
			return null;
		Thread sceneThread = new Thread(matchConfig);
		sceneThread.setPriority(10);
		threadMode = mode;
		synchronized (matchConfig) {
			sceneThread.start();
			try {
				matchConfig.wait(); // espera a que el hilo arranque
			} catch (Exception e) {
			}
		}
		return sceneThread;
	}

	/**
	 * The seed is multiplied by 125 and reduced modulo 2796203. Java's % keeps the dividend's
	 * sign, hence Math.abs. Example: seed 1 becomes 125 and 124 is returned.
	 */
	public static final int nextRandom() {
		return Math.abs(randomSeed = randomSeed * 125 % 2796203) - 1;
	}

	/**
	 * Bounds below 1 become 1. A -1 from nextRandom passes through, since -1 % bound is -1.
	 */
	public static final int randomBelow(int bound) {
		if (bound < 1)
			bound = 1;
		return nextRandom() % bound;
	}

	/**
	 * Reflected CRC-32 update with inversion on entry and exit, so calls chain by passing the
	 * previous result; start from 0.
	 */
	public static final int checksum(byte[] code, int crc) {
		crc = ~crc;

		for (int i = -1, j = code.length; ++i < j; ) {
			crc = crcTable[(crc ^ code[i]) & 255] ^ (crc >>> 8);
		}
		
		return ~crc;
	}
	
	/**
	 * charPos marks the last char written, and the result is trimmed to charPos + 1 chars.
	 */
	public static final String decodeUtf8(byte[] source, int length) {
		char[] charResult = new char[length];

		int charPos = -1;
		for (int byteInd = 0; byteInd < length; ++byteInd) {
			char newChar;
			// Lead bytes are told apart by their top bits; a byte above 127 that matches no
			// pattern, such as a stray continuation byte, produces no char.
			if ((source[byteInd] & 255) > 127) {
				if ((source[byteInd] & 255) >> 3 == 30) { // 11110xxx
					newChar = (char) (((source[byteInd] & 7) << 6 | (source[byteInd + 1] & 255 & 63)));
					newChar = (char) ((newChar << 6) | (source[byteInd + 2] & 255 & 63));
					newChar = (char) ((newChar << 6) | (source[byteInd + 3] & 255 & 63));
					charResult[++charPos] = newChar;
					byteInd += 3;
				} else if ((source[byteInd] & 255) >> 4 == 14) { // 1110xxxx
					newChar = (char) (((source[byteInd] & 15) << 6 | (source[byteInd + 1] & 255 & 63)));
					newChar = (char) ((newChar << 6) | (source[byteInd + 2] & 255 & 63));
					charResult[++charPos] = newChar;
					byteInd += 2;
				} else if ((source[byteInd] & 255) >> 5 == 6) { // 110xxxxx
					// Example: bytes C3 A9 give (3 << 6) | 41 = 233.
					charResult[++charPos] = (char) ((((source[byteInd] & 31) << 6) | (source[byteInd + 1] & 255 & 63)));
					byteInd++;
				}
			} else
				charResult[++charPos] = (char) (source[byteInd] & 255);
		}

		return new String(charResult, 0, charPos + 1);
	}

	/**
	 * With no visible type-2 item, the selection stays unchanged.
	 */
	public static final void selectFirstVisible(Vector grp) {
		Vector gItems = (Vector) grp.elementAt(1);
		for (int i = 0; i < gItems.size(); i++) {
			Vector itm = (Vector) gItems.elementAt(i);
			int[] d = (int[]) itm.elementAt(0);
			if (d[0] == 2 && (d[2] & 1) != 0) {
				setSelected(grp, d[1]);
				return;
			}
		}
	}

	public static final int visibleRowCount(Vector grp) { // ítems activos, como máximo 3
		int count = 0;
		Vector gItems = (Vector) grp.elementAt(1);
		for (int i = 0; i < gItems.size(); i++) {
			Vector itm = (Vector) gItems.elementAt(i);
			int[] d = (int[]) itm.elementAt(0);
			if (d[0] == 2 && (d[2] & 1) != 0)
				count++;
		}
		if (count > 3)
			return 3;
		return count;
	}

	public static final int currentSelectionId() { // -1 si la pantalla no tiene selección de ítems
		// gameMode 3 reports no selection on every screen.
		if (gameMode == 3)
			return -1;
		if (1 == ((int[]) currentScreen.elementAt(0))[0]) return -1;
		return currentSection;
	}

	/**
	 * Returns the id of the visible type-2 item whose row contains the point, else -1. Rows are 60
	 * high and start 30 above state[2]. Example: state[2] 200 gives rows 170..230 and 230..290.
	 * The bounds are exclusive, so a point on an edge hits nothing.
	 */
	public static final int hitTestItem(int px, int py) {
		int result = -1;
		int row = 0;
		int[] state = (int[]) currentScreen.elementAt(0);
		int top, left;
		if (isTouchMode()) {
			top = state[2] - 30;
			left = 20;
		} else {
			top = state[2] - 30;
			left = 120;
		}
		
		Vector gItems = (Vector) currentScreen.elementAt(1);
		for (int i = -1; ++i < gItems.size();) {
			Vector item = (Vector) gItems.elementAt(i);
			int[] d = (int[]) item.elementAt(0);
			if (d[0] == 2 && (d[2] & 1) != 0) {
				// cada ítem ocupa una fila de 60 de alto
				if (isTouchMode()) {
					if ((py > (top + row * 60)) && (py < (top + (row + 1) * 60)) && (px > left) && (px < left + 156))
						result = d[1];
				} else {
					if ((py > (top + row * 60)) && (py < (top + (row + 1) * 60)) && (px > 80) && (px < 560))
						result = d[1];
				}
				// Only visible items advance the row counter, so hidden ones take no row.
				row++;
			}
		}

		return result;
	}

	/**
	 * Checks item rows first. If none matched, it checks menuScreens[15]'s edit-box bands or
	 * menuScreens[17]'s language grid, then every active hit region, and region 8 in gameMode 3. A
	 * press runs actions, while a non-press only records the action under the point in
	 * heldKey.
	 */
	public static final void handlePointer(int x, int y, boolean pressed) {
		boolean result = false;
		int hitIndex;
		if (currentSelectionId() != -1) {
			if ((hitIndex = hitTestItem(x, y)) != -1) {
				// A press on another row first moves the selection there and resets
				// activeRow.
				if (hitIndex != currentSection && pressed) {
					setSelected(currentScreen, hitIndex);
					activeRow = -1L;
				}
				if (pressed) {
					result = true;
					try {
						// On rows where isLeftRightRow holds, a point left of x 320 acts as action
						// -3 with command 2 and one to the right as -4 with command 5; other rows
						// press key 8.
						if (isLeftRightRow(hitIndex)) {
							heldKey = 16777215;
							if (x < 320)
								doGameAction(-3, 2);
							else
								doGameAction(-4, 5);
						} else {
							handleAction(8);
						}
					} catch (Exception e) {
					}
				} else {
					result = true;
					try {
						if (isLeftRightRow(hitIndex)) {
							if (x < 320)
								heldKey = -3;
							else
								heldKey = -4;
						}
					} catch (Exception e) {
					}
				}
			} else {
				heldKey = 16777215;
			}
		}
		if (!result) {
			if (pressed) {
				try {
					if (currentScreen == menuScreens[15]) {
						// The edit box is centered in a 640-wide area; example: width 300 gives x
						// 170..470. The band from y 179 to 219 gives command 6, the 40-high band
						// ending a line height above 179 gives command 1, and 60-wide side bands
						// give 2 and 5.
						int edit_box_x = (640 - nameInput.getWidth()) >> 1;
						int command = 16777215;
						if (x > edit_box_x && x < (edit_box_x + nameInput.getWidth())) {
							if (y > (179) && y < (179 + 40)) {
								command = 6;
								heldKey = -2;
								result = true;
							}
							if (y < (179 - font.lineHeight) && y > (179 - font.lineHeight - 40)) {
								command = 1;
								heldKey = -1;
								result = true;
							}
						}
						if (y < (179 + 40) && y > (179 - font.lineHeight - 40)) {
							if (x < (edit_box_x) && x > (edit_box_x - 60)) {
								command = 2; // move left -
								heldKey = -3;
								result = true;
							}
							if (x > (edit_box_x + nameInput.getWidth()) && x < (edit_box_x + nameInput.getWidth() + 60)) {
								command = 5; // move right -
								heldKey = -4;
								result = true;
							}
						}
						// The action runs only when a band was hit; heldKey is reset either
						// way.
						if (command != 16777215)
							doGameAction(heldKey, command);
						heldKey = 16777215;
					}
				} catch (Exception e) {
				}
			} else {
				// Without a press the same bands only set heldKey and run no command.
				if (currentScreen == menuScreens[15]) {
					int edit_box_x = (640 - nameInput.getWidth()) >> 1;
					if (x > edit_box_x && x < (edit_box_x + nameInput.getWidth())) {
						if (y > (179) && y < (179 + 40)) {
							heldKey = -2;
							result = true;
						}
						if (y < (179 - font.lineHeight) && y > (179 - font.lineHeight - 40)) {
							heldKey = -1;
							result = true;
						}
					}
					if (y < (179 + 40) && y > (179 - font.lineHeight - 40)) {
						if (x < (edit_box_x) && x > (edit_box_x - 60)) {
							heldKey = -3; // move left -
							result = true;
						}
						if (x > (edit_box_x + nameInput.getWidth()) && x < (edit_box_x + nameInput.getWidth() + 60)) {
							heldKey = -4; // move right -
							result = true;
						}
					}
				}
				if ((currentScreen == menuScreens[17]) && x > 180 && x < 445 && y > 70 && y < 260) {
					// rejilla de 4 columnas x 3 filas con celdas de 67
					int idx = (x - 186) / 67;
					if (idx > 3)
						idx = 3;
					int idy = (y - 70) / 67;
					if (idy > 2)
						idy = 2;
					itemCursor = (byte)((idy * 4) + idx);
					if (itemCursor < 0)
						itemCursor = 0;
					else if (itemCursor > 11)
						itemCursor = 11;
					if (itemCursor >= itemOrder.length)
						itemCursor = (byte)(itemOrder.length - 1);
				}
			}
		}
		try {
			// Each menuRows row holds left, top, right, bottom, an active flag, a pointer action
			// and a command. Every active region under the point fires, not only the first.
			for (int button = 0; button < menuRows.length; button++) {
				if (menuRows[button][4] == 1) { // region activa
					if (y > menuRows[button][1] && y < menuRows[button][3] && x > menuRows[button][0] && x < menuRows[button][2]) {
						result = true;
						if (pressed) {
							holdStartTime = System.currentTimeMillis();
							doGameAction(menuRows[button][5], menuRows[button][6]);
						} else {
							heldKey = menuRows[button][5];
						}
					}
				}
			}
			// Region 8 ignores its active flag here; a press starts saving, turns resetOnEntry on and
			// resets menuScreens[13] to item 0 and page offset 0.
			if (gameMode == 3 && gameView != null)
			{
				if (y > menuRows[8][1] && y < menuRows[8][3] && x > menuRows[8][0] && x < menuRows[8][2]) {
					result = true;
					if (pressed) {
						gameView.captureScreen = true;
						resetOnEntry = true;
						setSelected(menuScreens[13], 0);
						savedOffsets[13] = 0;
					} else {
						heldKey = menuRows[8][5];
					}
				}
			}
		} catch (Exception e) {
		}
		if (!result) {
			heldKey = 16777215;
		}
	}

	/**
	 * Only stores the page size; rebuildPageItems applies it to visibility.
	 */
	public static final void setPageLimit(byte n) {
		pageSize = n;
	}

	public static final boolean hasPaging() {
		return hasPaging;
	}

	/**
	 * -1 from an empty search counts as moved unless currentSection is also -1.
	 */
	public static final boolean hasPreviousItem() {
		return findFirstFocusableId(currentScreen) != currentSection;
	}

	public static final boolean hasNextItem() {
		return findLastFocusableId(currentScreen) != currentSection;
	}

	/**
	 * Identity search over 23 slots, so screens must have at least 23 entries.
	 */
	public static final int currentScreenIndex() {
		for (int i = 0; i < 23; i++) {
			if (menuScreens[i] == currentScreen)
				return i;
		}
		return -1;
	}

	public static final int indexOfNextScreen() {
		for (int i = 0; i < 23; i++) {
			if (menuScreens[i] == nextScreen)
				return i;
		}
		return -1;
	}

	/*
	 * Manages a table of packed resources and the app's saved profile. loadRecords reads an index that
	 * maps ids to resource slots: ids below KEYED_ID_COUNT pick a variant slot from the current
	 * stateBytes through rebuildIndex, and all other ids map to themselves. Callers request entries
	 * with setFlag or loadGroup, mark them for release with releaseSprite or unloadGroup, then call
	 * loadUpTo or commitLoad. Those
	 * methods read length-prefixed entries forward through the resource files and decode them by type
	 * into objectCache, while getCached decodes lazily from retained raw data. The class also encodes
	 * ARGB pixels as PNG, blends colors, parses bitmap fonts, and saves and loads profile fields in
	 * record 1 of a record store.
	 */
  public int[][] sizeTable = { { 1 , 1} , { 4 , 2} , { 6 , 2} , { 20 , 4} , { 20 , 4} , { 20 , 4} , { 6 , 6} , { 6 , 6} , { 6 , 6} , { 6 , 6}};
  public static boolean flagSet = false;
  public static int countA;
  public static int countB;
  public static byte[] symbolBytes = { 0x28 , 0x2B , 0x2C , 0x2B};
  public static byte iconOn = 110; // 'n'
  public static byte markerD = 113; // 'q'
  public static byte markerE = 114; // 'r'
  public static byte closeResourceStream = 115; // 's'
  public static byte iconSfx = 116; // 't'
  public static byte markerG = 117; // 'u'
  public static Vector pendingList;
  public static Image backdropImage;
  public static Graphics backdropGraphics;
  // The game type 0..5 being played: its best-score slot and level record 312 + saveSlot.
  public static int saveSlot;
  public static boolean playerUnavailable;
  // Frame-loop flags of GameView: key repeat, first menu frame drawn, last openUrl result,
  // and the primary URL to open after unloading a game (nothing sets it).
  public static boolean keyHeld, drawnOnce, urlOpened, inOptions;
  public static int slotA;
  public static int slotB;
  public static int frameCounter2;
  public static int lastKey;
  public static final int[] keyLeftRight = new int[] { 175 , 174};
  public static final short[][] positionTable = new short[][] {
    { 326 , 253},
    { 331 , 213},
    { 245 , 126},
    { 160 , 294},
    { 225 , 256}
  };
  private static final int KEYED_ID_COUNT;
  private static final int RESOURCE_COUNT;
  private static byte[][] dataBlocks;
  private static Object[] objectCache;
  /**
   * Optional per-entry table from a combined state offset to the variant slot actually used, so
   * several combinations can share one slot.
   */
  private static byte[][] shiftBlocks;

  public static String storeName;
  /**
   * Best score of each game type, indexed by saveSlot; the option screen shows scores[menuIndex].
   */
  public static int[] scores;
  public static byte[] backupBuffer;
  private static InputStream[] playerStreams;

  // Reads the resource index: per-entry types, state keys and variant tables,
  // followed by the resource file names and their entry offsets.
  public static final void loadRecords() {
    // A second call would reallocate every table and lose loaded data, so it is refused.
    if (initDone) {
      throw new RuntimeException("RM already initialized");
    }
    try {

      // Sizes include extraCount, so only ids handed out by allocate before this call fit in these
      // tables.
      typeBytes = new byte[KEYED_ID_COUNT];
      baseIndex = new int[KEYED_ID_COUNT + 1];
      ownerIndex = new int[RESOURCE_COUNT];
      flagBytes = new byte[RESOURCE_COUNT + extraCount];
      dataBlocks = new byte[RESOURCE_COUNT][];
      objectCache = new Object[RESOURCE_COUNT + extraCount];
      indexMap = new int[KEYED_ID_COUNT + RESOURCE_COUNT + extraCount];
      shiftBlocks = new byte[KEYED_ID_COUNT][];
      keyBlocks = new byte[KEYED_ID_COUNT][];

      int entry = 0;
      int next;
      // Variant ids are numbered from KEYED_ID_COUNT up, so ids below it are keyed entries and
      // ids from it on are slots offset by that count.
      baseIndex[0] = next = KEYED_ID_COUNT;
      while (entry < KEYED_ID_COUNT) {
        int combos = 1;
        int maxSlot = 0;
        // Header bit 1 means a type byte follows, bit 2 a key list, and bit 4 that each state
        // combination gets its own slot.
        int header = resourceStream.readUnsignedByte();
        if ((header & 1) != 0) {
          typeBytes[entry] = (byte) resourceStream.readUnsignedByte();
        }
        if ((header & 2) != 0) {
          resourceStream.readFully(keyBlocks[entry] = new byte[resourceStream.readUnsignedByte()]);
          for (int k = -1; ++k < keyBlocks[entry].length;) {
            // Example: keys with 2 and 3 values give combos 6.
            combos *= dimensionBytes[keyBlocks[entry][k]];
          }
          if ((header & 4) != 0) {
            // Dense case: combinations 0 to combos-1 map straight to slots, so combos slots are
            // reserved.
            maxSlot = combos - 1;
          } else if (combos > 1) {
            // Sparse case: one byte per combination names its slot, and the largest named slot
            // sets how many slots are reserved.
            byte[] shifts = new byte[combos];
            shiftBlocks[entry] = shifts;
            resourceStream.readFully(shifts);
            int k = shifts.length;
            while (--k >= 0) {
              if (shifts[k] > maxSlot) {
                maxSlot = shifts[k];
              }
            }
          }
        }
        // The post-decrement makes this run maxSlot+1 times, so an entry without keys still gets
        // one slot.
        while (maxSlot-- >= 0) {
          ownerIndex[next++ - KEYED_ID_COUNT] = entry;
        }
        entry++;
        baseIndex[entry] = next;
      }

      int slot = RESOURCE_COUNT + extraCount;
      while (--slot >= 0) {
        // Slots past the keyed range, including allocated extras, map to themselves.
        indexMap[slot + KEYED_ID_COUNT] = slot;
      }

      resourceNames = new String[resourceStream.readUnsignedShort()];
      offsetTable = new int[resourceNames.length + 1];
      for (int num = -1; ++num < resourceNames.length;) {
        resourceNames[num] = resourceStream.readUTF();
        // Each file stores its entry count, which is accumulated here into start offsets.
        offsetTable[num + 1] = resourceStream.readInt() + offsetTable[num];
      }
      resourceStream.close();
    } catch (Exception ex) { throw new RuntimeException(ex.toString()); }
    // Resolves every keyed id to its variant under the current stateBytes.
    rebuildIndex();
    initDone = true;
    resourceStream = null;
  }

  public static final void setLanguage(int key, int value) {
    // Changing one state value can move every keyed id, so all of them are re-resolved.
    stateBytes[key] = (byte) value;
    rebuildIndex();
  }

  public static final void rebuildIndex() {
    int idx = KEYED_ID_COUNT;
    while (--idx >= 0) {
      // Subtracting KEYED_ID_COUNT turns the variant's id into a slot index.
      indexMap[idx] = stateIndex(idx) - KEYED_ID_COUNT;
    }
  }

  public static final void setFlag(int res, int value) {
    // Sets request bits on whichever slot the id currently resolves to, replacing its earlier
    // bits.
    flagBytes[indexMap[res & 0xFFFF]] = (byte) value;
  }

  public static final void loadGroup(int[] res, int value) {
    int idx = res.length;
    while (--idx >= 0) {
      setFlag(res[idx], value);
    }
  }

  public static final int stateIndex(int res) {
    return computeOffset(res, stateBytes);
  }

  /**
   * Computes the mixed-radix position of the state values over the entry's keys, with the first
   * key least significant. Example: key dimensions 2 and 3 with state values 1 and 2 give 1 + 2*2
   * = 5. A shift table, if present, then maps 5 to the stored slot.
   */
  public static final int computeOffset(int res, byte[] state) {
    int offset = 0;
    byte[] block = keyBlocks[res];
    if (block != null) {
      int factor = 1;
      for (int i = -1; ++i < block.length;) {
        offset += factor * state[block[i]];
        factor *= dimensionBytes[block[i]];
      }

      block = shiftBlocks[res];
      if (block != null) {
        offset = shiftBlocks[res][offset];
      }
    }
    // Returns a global id, not a slot; callers subtract KEYED_ID_COUNT.
    return baseIndex[res] + offset;
  }

  public static final void releaseSprite(int res, int mask) {
    // Moves the mask into the release bits 2 and 3 that loadUpTo tests.
    mask <<= 2;
    if ((res &= 0xFFFF) < KEYED_ID_COUNT) {
      // A keyed id marks all of its variants, not only the current one.
      for (int i = baseIndex[res]; i < baseIndex[res + 1];) {
        flagBytes[i++ - KEYED_ID_COUNT] |= mask;
      }
    } else {
      flagBytes[indexMap[res]] |= mask;
    }
  }

  public static final void unloadGroup(int[] res, int mask) {
    int idx = res.length;
    while (--idx >= 0) {
      releaseSprite(res[idx], mask);
    }
  }

  public static final void addIcon(int res, Object value) {
    // Stores into the currently resolved slot; masking with 0xFFFF drops the size bits that
    // allocate puts above bit 16.
    objectCache[indexMap[res & 0xFFFF]] = value;
  }

  public static final byte[] loadBytes(int res) {
    return dataBlocks[indexMap[res & 0xFFFF]];
  }

  public static final Object getCached(int res) {
    Object obj = null;
    res &= 0xFFFF;
    // On a miss the raw block must still be retained, since it is decoded again here rather than
    // reread from file.
    if ((obj = objectCache[indexMap[res]]) == null) {
      decodeBlock(indexMap[res], dataBlocks[indexMap[res]]);
      obj = objectCache[indexMap[res]];
    }
    return obj;
  }

  public static final boolean hasImage(int res) {
    return objectCache[indexMap[res & 0xFFFF]] != null;
  }

  public static final Image getImage(int res) {
    return (Image) getCached(res);
  }

  public static final String loadText(int res) {
    return (String) getCached(res);
  }

  public static final void commitLoad() throws Exception {
    // Loads every requested slot, then closes the stream so the next pass starts from the first
    // file.
    loadUpTo(RESOURCE_COUNT - 1);
    resetState();
  }

  public static final void resetState() {
    if (resourceStream != null) {
      try {
        resourceStream.close();
      } catch (IOException ex) { }
      resourceStream = null;
    }
    // With the stream closed, the cursor must return to 0 to match a freshly opened file.
    loadCursor = 0;
  }

  // Drops entries whose keep bits were cleared, then loads and decodes the
  // requested entries up to endIndex from the resource files in order.
  public static final void loadUpTo(int endIndex) throws Exception {
    int slot = flagBytes.length;
    while (--slot >= 0) {
      // A release bit drops data only when the matching keep bit is clear. Flag 0b0101 gives drop
      // 0 and keeps the raw data, while 0b0100 gives drop 1 and frees it.
      int drop = flagBytes[slot] >> 2 & ~flagBytes[slot];
      // Only real slots hold raw data; extras past RESOURCE_COUNT only hold objects.
      if ((drop & 1) != 0 && slot < RESOURCE_COUNT) {
        dataBlocks[slot] = null;
      }
      if ((drop & 2) != 0) {
        objectCache[slot] = null;
      }
      flagBytes[slot] &= 3;
    }

    int idx = -1;
    // Finds the file holding loadCursor; at an exact boundary it stops one file early, and the
    // loop below steps over it.
    while (offsetTable[++idx + 1] < loadCursor) { }

    for (slot = loadCursor - 1; ++slot <= endIndex;) {
      // Crossing into the next file resets the cursor to that file's first slot and closes the old
      // stream, so the next read opens the new file.
      if (slot == offsetTable[idx + 1]) {
        loadCursor = slot;
        idx++;
        if (resourceStream != null) {
          resourceStream.close();
          resourceStream = null;
        }
      }

      boolean decode = objectCache[slot] == null && (flagBytes[slot] & 2) != 0;
      // Raw data is read when it must be kept or is needed for decoding, and is not already held.
      boolean load = dataBlocks[slot] == null && ((flagBytes[slot] & 1) != 0 || decode);
      byte[] data = dataBlocks[slot];
      if (load) {
        if (resourceStream == null) {
          // Opened through a class's getResourceAsStream, so the names are looked up as
          // application resources.
          resourceStream = new DataInputStream(resourceNames.getClass().getResourceAsStream(resourceNames[idx]));
        }

        // Entries are length-prefixed, so earlier unread entries are skipped by their lengths. The
        // stream only moves forward, which is why slots are visited in ascending order.
        int skipCount = slot - loadCursor;
        while (--skipCount >= 0) {
          resourceStream.skip(resourceStream.readInt());
        }

        resourceStream.readFully(data = new byte[resourceStream.readInt()]);
        loadCursor = slot + 1;
      }

      // Data read only for decoding is not kept unless bit 0 asked for it.
      if ((flagBytes[slot] & 1) != 0) {
        dataBlocks[slot] = data;
      }
      if (decode) {
        decodeBlock(slot, data);
      }
      // Requests are consumed and must be set again for the next pass.
      flagBytes[slot] = 0;
    }

    rebuildIndex();
  }

  public static final void decodeBlock(int res, byte[] data) {
    Object obj = null;
    // The type comes from the keyed entry that owns this slot.
    switch (typeBytes[ownerIndex[res]]) {
      case 1:
        obj = Image.createImage(data, 0, data.length);
        break;
      case 2:
      case 3:
      case 4:
      case 6:
        // These types are stored as big-endian ints.
        obj = bytesToInts(data);
        break;
      case 5:
        try {
          obj = decodeUtf8(data, data.length);
        } catch (Exception ex) { }
        break;
      default:
        // Unknown types, including 0, keep the raw bytes as the object.
        obj = data;
        break;
    }
    objectCache[res] = obj;
  }

  // Converts big-endian byte quadruples into ints.
  public static final int[] bytesToInts(byte[] src) {
    // Walks backward four bytes at a time. For 8 bytes, i is 7 and then 3, filling dst[1] from
    // bytes 4 to 7 and dst[0] from bytes 0 to 3. The length must be a multiple of four.
    int[] dst = new int[src.length >> 2];
    int i = src.length;
    while (i > 0) {
      i--;
      dst[i >> 2] = (src[i] & 0xFF) | (src[i - 1] & 0xFF) << 8 | (src[i - 2] & 0xFF) << 16
        | (src[i - 3] & 0xFF) << 24;
      i -= 3;
    }
    return dst;
  }

  public static final int allocate(int size, String unused) {
    // Precedence makes this (extraCount + RESOURCE_COUNT + KEYED_ID_COUNT) | (size - 1) << 16.
    // The low 16 bits are the first new id and the high bits hold size-1; example: size 3 puts 2
    // << 16 there.
    int resId = extraCount + (RESOURCE_COUNT + KEYED_ID_COUNT) | size - 1 << 16;
    extraCount += size;
    return resId;
  }

  public static final BitmapFont createFont(byte[] data, int height, int spacing, int yOffset, int color) {
    // Returns null if parsing fails.
    BitmapFont font = null;
    try {
      font =
        readFont(height, new DataInputStream(new ByteArrayInputStream(data)),
          spacing, true, yOffset, color);
    } catch (Exception ex) { }
    return font;
  }

  public static final int blendColor(int c1, int c2) {
    int a1 = c1 >> 24 & 0xFF;
    int r1 = c1 >> 16 & 0xFF;
    int g1 = c1 >> 8 & 0xFF;
    int b1 = c1 & 0xFF;
    int a2 = c2 >> 24 & 0xFF;
    int r2 = c2 >> 16 & 0xFF;
    int g2 = c2 >> 8 & 0xFF;
    int b2 = c2 & 0xFF;

    // Combined alpha a1 + a2 - a1*a2/255 never exceeds 255. Example: pure red and pure blue, each
    // with alpha 128, give a = 192 and red and blue 255*128/192 = 170 each, so 0xC0AA00AA.
    int a = a1 + a2 - a1 * a2 / 255;
    // Each channel is an alpha-weighted average whose weights a1 + a2 can exceed a, hence the
    // clamps; a zero alpha yields black.
    int r = a == 0 ? 0 : (r1 * a1 + r2 * a2) / a;
    if (r > 255) {
      r = 255;
    }
    int g = a == 0 ? 0 : (g1 * a1 + g2 * a2) / a;
    if (g > 255) {
      g = 255;
    }
    int b = a == 0 ? 0 : (b1 * a1 + b2 * a2) / a;
    if (b > 255) {
      b = 255;
    }
    return a << 24 | r << 16 | g << 8 | b;
  }

  public static final BitmapFont readFont(int height, DataInputStream dis, int spacing, boolean colored, int yOffset, int color) throws IOException {
    // Layout: glyph count, the chars, five bytes per glyph, then all glyph bitmaps back to back.
    short size = dis.readShort();
    char chars[] = new char[size];
    for (int i = 0; i < size; i++) {
      chars[i] = dis.readChar();
    }

    // five bytes per glyph
    byte metrics[] = new byte[5 * size];
    dis.readFully(metrics);

    int sum = 0;
    int[] offsets = new int[size];
    for (int i = 0; i < size; i++) {
      int ptr = i * 5;
      // Each glyph bitmap is its width times its second byte in size. Example: width 5 and second
      // byte 7 give 35 bytes, so the next glyph starts 35 bytes later.
      offsets[i] = sum;
      byte w = metrics[ptr++];
      sum += w * metrics[ptr++];
      ptr++;
      byte extra = metrics[ptr];
      ptr++;
      // The fifth byte is raised in place by the width plus the fourth byte before being handed to
      // BitmapFont.
      metrics[ptr] += w + extra;
    }

    byte pixels[] = new byte[sum];
    dis.read(pixels);

    return new BitmapFont(height, chars, metrics, offsets, pixels, spacing, colored, yOffset, color);
  }

  // Encodes an ARGB pixel array into an uncompressed PNG image.
  public static final byte[] encodePng(int[] src, int lineWidth, boolean hasAlpha) {
    int y = 0;                                      // source index
    int IH = src.length / lineWidth;                // image rows
    int BPP = hasAlpha ? 4 : 3;                     // bytes per pixel
    // Stored deflate blocks hold at most 65535 bytes, so each covers IP whole lines. Example:
    // width 100 with alpha gives 401 bytes per line, so IP is 163 and 200 rows need two blocks.
    int IP = 65535 / (lineWidth * BPP + 1);         // maximum number of lines per stored block
    int ON = (IH - 1) / IP + 1;                     // number of stored blocks
    int CL = IH * (lineWidth * BPP + 1) + ON * 5 + 6; // IDAT length: lines, block headers, zlib header and Adler-32
    // The 57 fixed bytes are 16 template bytes, 13 IHDR data bytes, its CRC, the IDAT length and
    // identifier, the IDAT CRC and 12 IEND bytes.
    byte[] dst = new byte[57 + CL];                 // output .png file
    System.arraycopy(pngTemplate, 0, dst, 0, 16);   // copy 16 bytes from template (up to the IHDR identifier)
    dst[16] = (byte) (lineWidth >> 24);
    dst[17] = (byte) (lineWidth >> 16);
    dst[18] = (byte) (lineWidth >> 8);
    dst[19] = (byte) lineWidth;                     // image width (pixels)
    dst[20] = (byte) (IH >> 24);
    dst[21] = (byte) (IH >> 16);
    dst[22] = (byte) (IH >> 8);
    dst[23] = (byte) IH;                            // image height (rows)
    dst[24] = 8;                                    // bits per channel
    dst[25] = (byte) (hasAlpha ? 6 : 2);            // color type
    dst[26] = 0;                                    // compression
    dst[27] = 0;                                    // filtering
    dst[28] = 0;                                    // interlace
    int o = appendCrc(dst, 12, 29);                 // CRC-32 of IHDR identifier and data

    dst[o++] = (byte) (CL >> 24);
    dst[o++] = (byte) (CL >> 16);
    dst[o++] = (byte) (CL >> 8);
    dst[o++] = (byte) CL;                           // chunk length
    int M = o;          // start of the IDAT identifier, covered by its CRC-32

    dst[o++] = (byte) 'I';
    dst[o++] = (byte) 'D';
    dst[o++] = (byte) 'A';
    dst[o++] = (byte) 'T';                          // "IDAT" identifier

    dst[o++] = 0x78;                                // zlib compression method
    dst[o++] = 0x01;                                // zlib compression flags

    int s1 = 1;
    int s2 = 0;

    while (--ON >= 0) {
      dst[o++] = (byte) (ON == 0 ? 1 : 0);          // last block flag
      int LL = IH > IP ? IP : IH;                   // LL - lines in this block
      int len = LL * (lineWidth * BPP + 1);
      IH -= LL;
      dst[o++] = (byte) len;                        // block length (LEN)
      dst[o++] = (byte) (len >> 8);
      dst[o++] = (byte) ~len;                       // one's complement of the length (NLEN)
      dst[o++] = (byte) (~len >> 8);

      while (--LL >= 0) {
        // Skipping leaves this byte at 0 from the new array, which is filter type None.
        o++;                                        // filter type 0 for the current line

        int x = lineWidth;  // x - pixel index
        while (--x >= 0) {
          int pv = src[y++];                        // pixel value (AARRGGBB)
          dst[o++] = (byte) (pv >> 16);             // red
          dst[o++] = (byte) (pv >> 8);              // green
          dst[o++] = (byte) pv;                     // blue

          if (hasAlpha) {
            dst[o++] = (byte) (pv >> 24);           // alpha
          }
        }
      }

      // The checksum covers the block just written, filter bytes included, reading back len bytes
      // behind o.
      while (len > 0) {
        s1 = (s1 + (dst[o - len] & 0xFF)) % 65521;  // Adler-32, sum 1 (modulo 65521)
        s2 = (s2 + s1) % 65521;                     // Adler-32, sum 2 (modulo 65521)
        len--;
      }
    }

    // zlib stores Adler-32 as s2 then s1, both big-endian.
    dst[o++] = (byte) (s2 >> 8);
    dst[o++] = (byte) s2;                           // Adler-32 checksum
    dst[o++] = (byte) (s1 >> 8);
    dst[o++] = (byte) s1;
    o = appendCrc(dst, M, o);                       // CRC-32 for IDAT identifier and data

    System.arraycopy(pngTemplate, 16, dst, o,
                     12); // copy 12 bytes from template (IEND chunk)
    return dst;
  }

  // Computes and returns a 32-bit CRC checksum.
  public static final int crc32(byte[] buffer, int offset, int length) {
    // Starts from all ones and inverts at the end; crcTable2 must hold 256 entries indexed by the
    // low byte.
    int crc = -1;
    while (length-- > 0) {
      crc = crcTable2[(crc ^ buffer[offset++]) & 0xFF] ^ crc >>> 8;
    }
    return ~crc;
  }

  // Computes the CRC-32 checksum of list[i1..i2), writes it big-endian at i2 and
  // returns the index of the next byte after it.
  public static final int appendCrc(byte[] list, int i1, int i2) {
    int value = crc32(list, i1, i2 - i1);

    list[i2++] = (byte) (value >> 24);
    list[i2++] = (byte) (value >> 16 &  Integer.parseInt("FF", 16));
    list[i2++] = (byte) (value >> 8  &  Integer.parseInt("FF", 16));
    list[i2++] = (byte)  value;
    return i2;
  }

  public static final void pauseGame() {
    // The capture flags are raised only in gameMode 3 with a canvas present, and audio stops
    // either way.
    if (gameMode == 3 && gameView != null) {
      gameView.captureScreen = true;
      gameView.screenshotTaken = true;
    }

    stopAudio();
  }

  public static final void endGame() {
    // Saving comes first so state persists before the player stops and the app is destroyed.
    saveProfile();
    stopPlayer();
    exitRequested = true;
    if (app != null) {
      app.notifyDestroyed();
    }
  }

  public static final void resetProgress() {
    scores[0] = 0;
    scores[1] = 0;
    scores[2] = 0;
    scores[3] = 0;
    scores[4] = 0;
    scores[5] = 0;
    // Only the first 12 bytes are cleared, so both arrays need at least that length.
    for (int i = 0; i < 12; i++) {
      headerBytes[i] = 0;
      achieved[i] = 0;
    }
    saveProfile();
  }

  public static final void saveProfile() {
    ByteArrayOutputStream bos = null;
    DataOutputStream os = null;
    RecordStore rs = null;
    try {
      bos = new ByteArrayOutputStream();
      os = new DataOutputStream(bos);
      // Opened with create set to true, so a missing store is made.
      rs = RecordStore.openRecordStore(storeName, true);
      // Record layout, matched field for field by loadProfile: three UTF strings with null written
      // as empty, six ints, headerBytes raw, a boolean, a zero byte, three state bytes and an int.
      os.writeUTF(profileName != null ? profileName : "");
      os.writeUTF(nickname != null ? nickname : "");
      os.writeUTF(hintText != null ? hintText : "");
      os.writeInt(scores[0]);
      os.writeInt(scores[1]);
      os.writeInt(scores[2]);
      os.writeInt(scores[3]);
      os.writeInt(scores[4]);
      os.writeInt(scores[5]);

      os.write(headerBytes);

      os.writeBoolean(nameChangePending);
      os.writeByte(0);
      os.writeByte(vibrationIndex);
      os.writeByte(inputModeIndex);
      os.writeByte(lastState);
      os.writeInt(languageIndex);
      byte[] buffer = bos.toByteArray();
      // Record 1 holds the whole profile; it is added when the store is empty and otherwise
      // overwritten.
      if (rs.getNumRecords() == 0) {
        rs.addRecord(buffer, 0, buffer.length);
      } else {
        rs.setRecord(1, buffer, 0, buffer.length);
      }
    } catch (Throwable ex) {
      ex.printStackTrace();
    } finally {
      try {
        rs.closeRecordStore();
        if (os != null) {
          os.close();
        }
      } catch (Throwable ex) {
      }
    }
  }

  public static final void loadProfile() throws Exception {
    DataInputStream stream = null;
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(storeName, true);
      rs.getNumRecords();

      // A fresh store has no record 1, so this throws and the fields keep their current values.
      stream = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
      profileName = stream.readUTF();
      nickname = stream.readUTF();
      hintText = stream.readUTF();
      scores[0] = stream.readInt();
      scores[1] = stream.readInt();
      scores[2] = stream.readInt();
      scores[3] = stream.readInt();
      scores[4] = stream.readInt();
      scores[5] = stream.readInt();

      // headerBytes is read without a length, so it must be the same size as when it was saved.
      stream.read(headerBytes);

      nameChangePending = stream.readBoolean();
      // This byte was written as 0 by saveProfile.
      soundIndex = stream.readByte();
      vibrationIndex = stream.readByte();
      inputModeIndex = stream.readByte();
      lastState = stream.readByte();
      languageIndex = stream.readInt();
    } catch (Exception ex) {
      ex.printStackTrace();
      // Closed and nulled here so the finally block does not close it a second time.
      if (rs != null) {
        rs.closeRecordStore();
        rs = null;
      }
    } finally {
      if (stream != null) {
        stream.close();
      }
      if (rs != null) {
        rs.closeRecordStore();
      }
    }
  }

  public static final void playFeedback(int durationOn) {
    // vibrationIndex 0 selects 175 and suppresses vibration, while 1 selects 174 and vibrates.
    if (vibrationLabelIds[vibrationIndex] != 175) {
      display.vibrate(durationOn);
    }
  }

  public static final void initSounds() throws Exception {
    if (players == null) {
      // Creates 32 players; the null check makes this block run only once.
      players = new Player[4 << 3];
      streams = new InputStream[players.length];
      int i;
      for (i = 0; i < players.length; i++) {
        // Requests raw data for ids 476 onward, one per player, so commitLoad reads them.
        setFlag(i + 476, 1);
      }
      commitLoad();
      for (i = -1; ++i < players.length;) {
        streams[i] = new ByteArrayInputStream(loadBytes(i + 476));
        // The streams now hold the arrays, so the retained blocks are marked for release on the
        // next load pass.
        releaseSprite(i + 476, 1);
      }

      System.currentTimeMillis();
    }
  }

  public static final void stopAudio() {
    // Delegates entirely to stopPlayer.
    stopPlayer();
  }


	public int[][] levelTable = new int[][] 
	{ 
		new int[] { 1, 1},
		new int[] { 4, 2},
		new int[] { 6, 2},
		new int[] {20, 4},
		new int[] {20, 4},
		new int[] {20, 4},
		new int[] { 6, 6},
		new int[] { 6, 6},
		new int[] { 6, 6},
		new int[] { 6, 6},
	};

	// result of the last server operation
	public static int errorFlag;

	public static boolean      enabled = false;

	
	

	

	public static byte       LOWKEY = (byte)0x66;
	public static byte       HIGHKEY        = (byte)0x6e;

	
	public static TextEntryField  entry;


		

	

	public static GameView view;
	
	public static Date lastDate;
	public static long dayStartSeconds;

	public static String[] rankNames;

	public static String vendor;

	
	private static Player player;

	public static final void playTrack(int trackNum) {
		
		if(exitRequested == true)
			return;

		if (trackNum < 32) 
		{
			try 
			{
				// these tracks are music and loop; all others are effects
				boolean isMidi = (trackNum == 0) ||
                    (trackNum == 21) || 
                    (trackNum == 23) || 
                    (trackNum == 28);

				if (((currentTrack != 0) || (trackNum != 0))) 
				{
					// is midi && music allowed ||  !is midi && effects allowed
					if ((isMidi && musicEnabled) || (!isMidi && sfxEnabled)) 
					{
						currentTrack = trackNum;

						if (player != null) 
						{
							player.close();
							Thread.yield();
							player = null;
							Thread.yield();
						}
						
						if (volume != 0) 
						{
							player = players[trackNum];
							streams[trackNum].reset();
							Thread.yield();

							player = Manager.createPlayer
								(streams[trackNum], "audio/midi");
							player.realize();
							
							volumeControl
								= (VolumeControl) player.getControl
								("VolumeControl");
							
							Thread.yield();

							player.addPlayerListener(app);
							volumeControl.setLevel(volume * 99 / 1);
							player.prefetch();
							
							if (isMidi) 
							{
								player.setLoopCount(-1);
							}
							
							player.start();
						}
					}
				}
			}
			catch (Exception e)
			{
				stopPlayer();
			}
		
		} 
		else 
		{
			stopPlayer();
		}

	}

  /**
   * checks if player is playing or not
   * @return true if player is playing something, false otherwise.
   **/
	public static final boolean isPlaying() {
		boolean retVal = false;

		if (player != null)
			retVal = (player.getState() == Player.STARTED);
		
		return retVal;
	}

	public static final void stopPlayer() {

		try {
			if (player != null) {
				player.close();
				Thread.yield();
			}
		} catch (Exception e) {
		}

		player = null;
		Thread.yield();
		currentTrack = -1;
	}


  /**
	sets the initialized flag to true
	**/
	public static final void setInitialized(int param) {
		if(initialized != true)
			initialized = true;
	}

	public static final void playMenuSound(boolean turnOn) {
		if (soundIndex != 0) {
			playTrack((turnOn == true) ? 14 : 13);
		}
	}

	// root of the item tree of the current request and its response;
	// a node is {int[] {type, position}, byte[] data, ByteArrayOutputStream data, Vector children}
	private static Object rootNode;


	public final static boolean loadConfig() {
		DataInputStream dataIn = new DataInputStream("".getClass().getResourceAsStream("/adc"));

		try {
			beginRequest(null);
			hasResponse = true;

			if (readResponse(dataIn) == true) {
				serverUrl = readStream(0).readUTF();
				appId = readStream(1).readUTF();
				loaded = true;
			}
		} catch (Exception e) {
			serverUrl = null;
			appId = "<null>";
		}

		endRequest();
		return loaded;
	}

	public final static void beginRequest(String requestType) {

		MenuScreen.requestType = requestType;
		hasResponse = false;
		MenuScreen.rootNode = newNode(null, -3);

	}

	public final static boolean endRequest() {
		boolean retVal = false;
		retVal = (MenuScreen.hasResponse == true) || MenuScreen.sendRequest();
		MenuScreen.hasResponse = false;
		MenuScreen.rootNode = null;
		return retVal;
	}

	/** Returns the type ("key") of the node. */
	public final static int getNodeType(Object node) {
		int[] k = (int[]) ((Object[]) node)[0];
		return k[0];
	}

	public final static DataInputStream readStream(int nodeType)
			throws IOException {
		return openReader(rootNode, nodeType);
	}
	
	public final static Object getNodeObject(int nodeType) {
		return getChild(rootNode, nodeType);
	}

	public final static DataOutputStream openWriter(int nodeType) {
		return openNewWriter(rootNode, nodeType);
	}
	
	/** Adds a new child of the given type to the root node. */
	public final static Object addNode(int nodeType) {
		return newNode(rootNode, nodeType);
	}

	public final static DataInputStream openReader(Object node, int nodeType)
			throws IOException {
		return new DataInputStream(new ByteArrayInputStream(
				(byte[]) ((Object[]) getChild(node, nodeType))[1]
				));

	}

	/** Returns the first child of the given type */
	public final static Object getChild(Object node, int nodeType) {
		return findNode(node, nodeType, true);
	}

	public final static Object findNode(Object node, int
			nodeType, boolean seekFirst) 
	{
		// fetch the response first if there is none yet
		if (!hasResponse)
		{
			sendRequest();
		}

		int[] k = (int[]) ((Object[]) node)[0];
		Vector nodes = (Vector) ((Object[]) node)[3];
		int size;

		if ((size = nodes.size()) > 0) 
		{
			int pos;
			int k2 = getNodeType(nodes.elementAt(pos = k[1]));

			if (nodeType == -2)
				nodeType = k2;

			if ((seekFirst == true) || (pos >= size) || (nodeType != k2))
			{
				pos = -1;
			}

			while (++pos < size) 
			{
				Object child = nodes.elementAt(pos);

				if ((nodeType == -1) || (getNodeType(child) == nodeType)) 
				{
					k[1] = pos;
					return child;
				}
			}
		}

		return null;
	}

	/** Returns the first child. */
	public final static Object firstNode(Object node) {
		int nodeType;
		if (node != null) {
			nodeType = getNodeType(node);
			node = findNode(node, -1, true);
		} else {
			nodeType = 0;
		}

		return MenuScreen.wrapNode(node, nodeType);
	}

	/**
	 * Returns the next child of the same type as the child found last.
	 */
	public final static Object nextNode(Object node) {
		int nodeType;
		if (node != null) {
			nodeType = getNodeType(node);
			node = findNode(node, -2, false);
		} else {
			nodeType = 0;
		}

		return MenuScreen.wrapNode(node, nodeType);
	}

	public final static Object wrapNode(Object node, int nodeType) {
		if ((node != null) && getNodeType(node) != ++nodeType) {
			Vector nodes = new Vector();
			nodes.addElement(node);
			node = MenuScreen.newNode(null, nodeType);
			((Object[]) node)[3] = nodes;
		}
		return node;
	}

	/** Adds a child one level deeper and advances the position of the node by one. */
	public final static void incrementCount(Object node) {
		MenuScreen.newNode(node, getNodeType(node) + 1);
		((int[]) ((Object[]) node)[0])[1] += 1;
	}

	public final static DataOutputStream openNewWriter(Object parent,
			int nodeType) {
		Vector nodes = (Vector) ((Object[]) parent)[3];
		int parentType = getNodeType(parent);
		Object node;

		if (nodes.size() > 0
				&& getNodeType(node = nodes.lastElement()) == parentType + 1)
			nodes = (Vector) ((Object[]) node)[3];

		node = new Object[4];
		((Object[]) node)[0] = new int[2];
		((int[]) ((Object[]) node)[0])[0] = nodeType;
		((Object[]) node)[2] = new ByteArrayOutputStream();
		nodes.addElement(node);
		return new DataOutputStream(
				(ByteArrayOutputStream) ((Object[]) node)[2]);
	}

	/** Allocates a new node. */
	public final static Object newNode(Object parent, int nodeType) {
		Object node = new Object[4];
		((Object[]) node)[0] = new int[2];
		((int[]) ((Object[]) node)[0])[0] = nodeType;
		((Object[]) node)[3] = new Vector();

		if (parent != null) {
			((Vector) ((Object[]) parent)[3]).addElement(node);
		}

		return node;
	}

	/** Actually sends a request and fetches a response. */
	public final static boolean sendRequest() {
		hasResponse = false;
		HttpConnection httpConn = null;
		DataInputStream dataIn = null;
		DataOutputStream dataOut = null;

		try {
			httpConn = (HttpConnection) Connector.open(MenuScreen.serverUrl);
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			httpConn.setRequestProperty("X-Ver", version);
			httpConn.setRequestProperty("X-App-id", appId);
			
			if (profileName != null)
				httpConn.setRequestProperty("X-User-uid", profileName);
			
			httpConn.setRequestProperty("X-R-type", MenuScreen.requestType);
			httpConn.setRequestProperty("X-Locale", matchConfig.getLanguageName());

			if (vendor.equals("") == false)
				httpConn.setRequestProperty("X-Vendor", vendor);
			
			dataOut = httpConn.openDataOutputStream();
			MenuScreen.writeTree(dataOut);
			dataOut.close();
			dataOut = null;

			if (httpConn.getResponseCode() == HttpConnection.HTTP_OK) {
				dataIn = httpConn.openDataInputStream();
				hasResponse = (httpConn.getLength() == 0)
						|| MenuScreen.readResponse(dataIn);
				delayFrames = httpConn.getHeaderFieldInt("X-Status",
						400);
			} else {
				delayFrames = 400;
			}
		} catch (Exception e) {
			delayFrames = 400;
		} finally {
			if (dataIn != null) {
				try {
					dataIn.close();
				} catch (Exception e) {
				}
			}

			if (dataOut != null) {
				try {
					dataOut.close();
				} catch (Exception e) {
				}
			}

			if (httpConn != null) {
				try {
					httpConn.close();
				} catch (Exception e) {
				}
			}
		}

		return hasResponse;
	}

	public final static boolean readResponse(DataInputStream dataIn)
			throws IOException {
		boolean retVal = false;

		try {
			int seed = dataIn.readInt();
			int key = seed * -seed;
			int exponent = dataIn.readInt() ^ key;
			int rand = key * -key;
			int modulo = dataIn.readInt() ^ rand;
			int length;

			if ((length = dataIn.readInt()) < 0 || length > 2 * 1024 * 1024)
				throw new IOException();

			byte[] alldata = new byte[length];

			for (int i = 0; i < length; i++) {
				dataIn.read(alldata, i, 1);
				MenuScreen.lastActivityTime = System.currentTimeMillis();
			}

			while (--length >= 0)
				alldata[length] ^= (rand = rand * exponent % modulo);

			if (dataIn.readInt() == checksum(alldata, 0)) {
				dataIn = new DataInputStream(new ByteArrayInputStream(alldata));
				readNodes(dataIn,
						(Vector) (((Object[]) rootNode)[3] = new Vector()),
						alldata.length);
				retVal = true;
			}

		} finally {
			if (dataIn != null)
				dataIn.close();
		}

		return retVal;
	}

	public final static void readNodes(DataInputStream dataIn, Vector nodes,
			int size) throws IOException {
		int nodeType;
		int length;
		Object[] node;

		while (size > 0) {
			(node = new Object[4])[0] = new int[2];
			((int[]) node[0])[0] = nodeType = dataIn
					.readUnsignedShort();
			length = dataIn.readUnsignedShort();
			size -= 4 + length;
			if ((nodeType & 0x8000) != 0) {
				Vector nodes2 = new Vector();
				readNodes(dataIn, nodes2, length);
				node[3] = nodes2;
			} else {
				byte[] buf = new byte[length];
				dataIn.readFully(buf);
				node[1] = buf;
			}
			nodes.addElement(node);
		}
	}

	public final static void writeTree(DataOutputStream dataOut)
			throws IOException {
		Vector chunks = new Vector();
		int tot = serializeNode((Object[]) rootNode, chunks) - 4;
		chunks.removeElementAt(chunks.size() - 1);

		byte[] chunk;
		int siz;
		int sum = 0;
		int rand = 2796203;

		try {
			dataOut.writeInt(0);
			dataOut.writeInt(125);
			dataOut.writeInt(rand ^ 0);
			int i, j;

			siz = chunks.size();
			while (--siz >= 0)
				sum = checksum((byte[]) chunks.elementAt(siz), sum);

			// the body is scrambled with a zero key
			siz = -1;
			for (j = chunks.size(); ++siz < j;) {
				i = (chunk = (byte[]) chunks.elementAt(siz)).length;
				while (--i >= 0)
					chunk[i] ^= 0;
			}

			dataOut.writeInt(tot);
			siz = chunks.size();
			while (--siz >= 0)
				dataOut.write((byte[]) chunks.elementAt(siz));
			dataOut.writeInt(sum);
		} finally {
			if (dataOut != null) {
				try {
					dataOut.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	public final static int serializeNode(Object[] node, Vector chunks)
			throws IOException {
		int retVal = 0;

		Vector nodes = (Vector) node[3];
		if (nodes != null) {
			int stackSize = chunks.size();
			int itemType = -1;
			int siz;
			Object[] child;
			Vector nodes2;

			// children that each wrap a single item of one type are written flat
			for (siz = nodes.size(); --siz >= 0;) {
				child = (Object[]) nodes.elementAt(siz);
				if (getNodeType(child) != ((int[]) node[0])[0] + 1)
					break;
				if (((nodes2 = (Vector) child[3]) == null || nodes2
						.size() != 1))
					break;
				child = (Object[]) nodes2.elementAt(0);
				if (itemType == -1)
					itemType = getNodeType(child);
				else if (itemType != getNodeType(child))
					break;
				retVal += serializeNode(child, chunks);
			}

			if (siz >= 0) {
				chunks.setSize(stackSize);
				retVal = 0;
				for (siz = nodes.size(); --siz >= 0;) {
					retVal += serializeNode((Object[]) nodes.elementAt(siz),
							chunks);
				}
			}
		} else {
			byte[] data = ((ByteArrayOutputStream) node[2])
					.toByteArray();
			chunks.addElement(data);
			retVal = data.length;
		}

		int nodeType = ((int[]) node[0])[0];
		int size = retVal;

		byte[] buf = new byte[4];
		buf[0] = (byte) (nodeType >> 8);
		buf[1] = (byte) nodeType;
		buf[2] = (byte) (size >> 8);
		buf[3] = (byte) size;

		chunks.addElement(buf);
		return retVal + 4;
	}


	/* *** SERVER COMMUNICATION ************************************************ */
	public static final int login(String userId) {
		profileName = userId;
		try {
			beginRequest("login");
			MenuScreen.openWriter(13).writeUTF(userId);
			MenuScreen.readStream(15).readByte();

			endRequest();
		} catch (Exception e) 
		{
			requestError = 1;
		}
		
		if (delayFrames != 200)
		{
			requestError = 1;
		}
		
		return delayFrames;
	}




	public static final String register(String value) {
		try {
			// no user id is sent with a registration
			profileName = null;
			beginRequest("register");
			MenuScreen.openWriter(12).writeUTF(value);
			MenuScreen.openWriter(0).writeUTF(MenuScreen.appId);
			MenuScreen.openWriter(1).writeUTF(MenuScreen.version);
			MenuScreen.openWriter(2).writeUTF("SPL");
			MenuScreen.openWriter(3).writeUTF("nok5530");
			MenuScreen.openWriter(4).writeUTF("Nokia");
			value = System
					.getProperty("microedition.platform");
			if (value == null)
				value = "<null>";
			MenuScreen.openWriter(5).writeUTF(value);
			value = System.getProperty("microedition.profiles");
			if (value == null)
				value = "<null>";
			MenuScreen.openWriter(6).writeUTF(value);
			value = System
					.getProperty("microedition.configuration");
			if (value == null)
				value = "<null>";
			MenuScreen.openWriter(7).writeUTF(value);
			
			// tells what locale we're in
			value = System
					.getProperty("microedition.locale");
			if (value == null)
				value = "<null>";
			MenuScreen.openWriter(8).writeUTF(value);
			MenuScreen.openWriter(9).writeUTF(MenuScreen.appId);
			MenuScreen.openWriter(11).writeUTF("int");

			profileName = readStream(13).readUTF();
			hintText = readStream(14).readUTF();
			endRequest();
		} catch (Exception e) {
			requestError = 1;
		}
		
		return profileName;
	}

  /**
   * sends the results to the server
   **/
	public static final void sendResults() {
		try {
			beginRequest("send_results");

			Object parent = MenuScreen.addNode(0x9000);
			int i = -1;
			
			while (++i < 6) 
			{
				MenuScreen.incrementCount(parent);
				MenuScreen.openNewWriter(parent, 22).writeByte((byte) (0 + i));
				MenuScreen.openNewWriter(parent, 18).writeInt(scores[i]);

				if (i == 0) 
				{
					MenuScreen.openNewWriter(parent, 19).writeInt
						((int)dayStartSeconds);
				}
			}
			
			byte[] achievementFlags = new byte[] { 
				headerBytes[0], headerBytes[1], headerBytes[2], headerBytes[3],
				headerBytes[4], headerBytes[5], headerBytes[6], headerBytes[7],
				headerBytes[8], headerBytes[9], headerBytes[10], headerBytes[11]
			};

			MenuScreen.openWriter(24).write
				(achievementFlags, 0, achievementFlags.length);
                        
			endRequest();
		} catch (Exception e) {
			requestError = 1;
		}
	}
	
  /**
   * sends the new player name to the server
   **/
	public static final void changeName() {
		try {
			beginRequest("change_name");
			MenuScreen.openWriter(12).writeUTF(nickname);
			readStream(15).readByte();
			hintText = readStream(14).readUTF();
			endRequest();
		} catch (Exception e) {
			requestError = 1;
		}
	}

  /**
   * gets highscores list from server
   **/
	public static final int loadStats(int scope, int recordOffset,
			boolean includeMine) {
		try 	
		{
			beginRequest("get_stats");
			MenuScreen.openWriter(22)
					.writeByte((byte) scope);
			MenuScreen.openWriter(21)
					.writeByte((byte) 50);
			MenuScreen.openWriter(20)
					.writeByte((byte) recordOffset);
			MenuScreen.openWriter(28)
					.writeByte((byte) (includeMine ? 1 : 0));
			count = 0;
			count = readStream
					(26).readInt();

			bestIndex = 0x0FFFFFFF;
			Object parent = MenuScreen.getNodeObject
					(0x9000);

			int i = 0;
			
			for (Object node = MenuScreen.firstNode(parent); node != null; node = MenuScreen
					.nextNode(parent)) 
			{
				playerNames[i] = MenuScreen.openReader(node,
						12).readUTF();
				playerScores[i] = MenuScreen.openReader(node,
						18).readInt();
				
				if (MenuScreen.getChild(node, 25) != null) 
				{
					bestIndex = (MenuScreen.openReader(node,
							25).readByte() == 1) ? i
							: bestIndex;
				}
				i++;
			}
			
			myScore = readStream(18).readInt();
		} catch (Exception e) {
			requestError = 1;
		}
		
		return delayFrames;
	}

	

	/*
	 * Runs a menu system built from nested Vectors: each screen holds an int[] header at element 0 and
	 * a Vector of items at element 1, and each item holds an int[] whose slot 0 is its kind, slot 1
	 * its section, slot 2 its flag bits and slot 3 a per-item animation counter. doGameAction routes
	 * a key to screen-specific handling and, in mode 0, to handleAction, which moves currentSection
	 * between focusable items or edits the focused item's int[]. paintItems runs every frame,
	 * advancing the counters and the highlight bar that handleAction later reads through atFirst.
	 * goToScreen changes screens and sets transitionFrames, and doGameAction ignores
	 * input while that count is above zero.
	 */




    /**
     * Set from soundLabelIds, which is declared above it, so its length is already known when this
     * initializer runs.
     */
    public static final int navButtonCount = soundLabelIds.length;

    public static final int confirmKeyCount = vibrationLabelIds.length;

    /**
     * Upper bound used when lastState cycles on screens 13 and 3.
     */
    public static final int tabCount = stateButtonIds.length;



    /**
     * Slot 2 is the y of the first row in paintItems, slot 3 the step between rows, and slots 4
     * and 5 are the action codes that page focus to the previous and next item.
     */
    public static int[] layoutValues;








    /**
     * Pairs of small sizes stored per instance, unlike most state here, which is static.
     */
    public int[][] tableSizes = {{1, 1}, {4, 2}, {6, 2}, {20, 4}, {20, 4}, {20, 4}, {6, 6}, {6, 6}, {6, 6}, {6, 6}};

    public byte status;



    public static int frameCount = 0;

    public static int pageRows = 0;

    public static TextEntryField textField;











    public static boolean isHighlighted;













    /**
     * Each screen branch compares currentScreen by identity against an entry of menuScreens. The
     * action values follow the grid code on screen 17: 1 and 6 move vertically, 2 and 5
     * horizontally, and 8 confirms. Branches that return consume the key, and the others fall
     * through to the soft-key and currentMode handling at the end.
     */
    public static final void doGameAction(int keyCode, int action) throws Exception {

        if (transitionFrames > 0) {
            return;
        }

        // On screen 18, left and right cycle menuIndex through 0..5 and skip 2. Going left from 3
        // gives 2, which is then lowered to 1; going right from 1 gives 2, which is then raised to
        // 3.
        if (currentScreen == menuScreens[18]) {
            if ((action == 2) || (action == 5)) {
                if (action == 2) {
                    menuIndex = ((byte) ((menuIndex > 0) ? --menuIndex : 5));
                    if (menuIndex == 2) {
                        menuIndex--;
                    }

                }
                if (action == 5) {
                    menuIndex = ((byte) ((menuIndex < 5) ? ++menuIndex : 0));
                    if (menuIndex == 2) {
                        menuIndex++;
                    }
                }
                System.currentTimeMillis();
                return;
            }

        }

        // On the text-entry screen every key except these two is handed to nameInput and goes no
        // further.
        if ((currentScreen == menuScreens[15])
                && (action != -7 && keyCode != -6)) {
            nameInput.onKey(keyCode, action);

            return;
        }

        if (currentScreen == menuScreens[16]) {

            // Moves firstItem by pageRows steps. Left clamps at 0, and right is dropped if it
            // would reach count: with firstItem 10, pageRows 4 and count 12, right leaves it
            // at 10 and left gives 6.
            if ((action == 2) || (action == 5)) {
                if (action == 2) {
                    firstItem = ((firstItem - pageRows) > 0) ? firstItem
                            - pageRows
                            : 0;
                }
                if (action == 5) {
                    firstItem = ((firstItem + pageRows) < count) ? firstItem
                            + pageRows
                            : firstItem;
                }

            }
        }

        // Scroll
        if (currentScreen == menuScreens[11]) {
            // Vertical scroll in steps of 10, limited at the bottom to totalHeight - 245.
            if ((action == 1) || (action == 6)) {
                if (action == 1) {
                    scrollY = scrollY > 0 ? scrollY - 10 : 0;
                }
                if (action == 6) {
                    scrollY = scrollY < (totalHeight - 245) ? scrollY + 10
                            : scrollY;
                }
            }
        }

        if (currentScreen == menuScreens[1]) {
            if ((action == 2) || (action == 5) || (action == 8)) {
                // Row 0 cycles soundIndex with wrap-around, so left from 0 goes to navButtonCount -
                // 1. The chosen button id then picks the argument for playMenuSound.
                if (activeRow == 0) {
                    if (action == 2) {
                        soundIndex = (byte) (soundIndex > 0 ? --soundIndex
                                : navButtonCount - 1);
                    }
                    if ((action == 5) || (action == 8)) {
                        soundIndex = ((byte) ((soundIndex < navButtonCount - 1) ? ++soundIndex
                                : 0));
                    }
                    if (soundLabelIds[soundIndex] == 172) {
                        playMenuSound(false);
                    }
                    if (soundLabelIds[soundIndex] == 171) {
                        playMenuSound(true);
                    }
                    return;
                }
                // Row 1 cycles vibrationIndex the same way, and landing on id 174 calls
                // playFeedback(500).
                if (activeRow == 1) {
                    if (action == 2) {
                        vibrationIndex = (byte) (vibrationIndex > 0 ? --vibrationIndex
                                : confirmKeyCount - 1);
                    }
                    if ((action == 5) || (action == 8)) {
                        vibrationIndex = ((byte) ((vibrationIndex < confirmKeyCount - 1) ? ++vibrationIndex
                                : 0));
                    }
                    if (vibrationLabelIds[vibrationIndex] == 174) {
                        playFeedback(500);
                    }
                    return;
                }

            }
        }

        if (currentScreen == menuScreens[13]) {
            if ((action == 2) || (action == 5) || (action == 1) || (action == 6)
                    || (action == 8)) {
                if (activeRow == 0) {

                    if (action == 2) {
                        soundIndex = (byte) (soundIndex > 0 ? --soundIndex
                                : navButtonCount - 1);
                    }
                    if ((action == 5) || (action == 8)) {
                        soundIndex = ((byte) ((soundIndex < navButtonCount - 1) ? ++soundIndex
                                : 0));
                    }
                    // Only left, right and fire return here, so up and down on row 0 fall through
                    // to the generic handling below.
                    if ((((action == 2) || (action == 5)) || (action == 8))) {
                        if (soundLabelIds[soundIndex] == 172) {
                            playMenuSound(false);
                        }
                        if (soundLabelIds[soundIndex] == 171) {
                            playMenuSound(true);
                        }
                        return;
                    }

                }
                if (activeRow == 1) {
                    if (action == 2) {
                        vibrationIndex = (byte) (vibrationIndex > 0 ? --vibrationIndex
                                : confirmKeyCount - 1);
                        // Unlike screen 1, a left press on row 1 does not return and goes on to
                        // the generic handling.
                        if (vibrationLabelIds[vibrationIndex] == 174) {
                            playFeedback(500);
                        }
                    }
                    if ((action == 5) || (action == 8)) {
                        vibrationIndex = ((byte) ((vibrationIndex < confirmKeyCount - 1) ? ++vibrationIndex
                                : 0));
                        if (vibrationLabelIds[vibrationIndex] == 174) {
                            playFeedback(500);
                        }
                        return;
                    }

                }
                // Row 5 cycles lastState through 0..tabCount-1 with wrap-around.
                if (activeRow == 5) {
                    if (action == 2) {
                        lastState = ((byte) (lastState > 0 ? --lastState
                                : tabCount - 1));
                    }
                    if ((action == 5) || (action == 8)) {
                        lastState = ((byte) ((lastState < tabCount - 1) ? ++lastState
                                : 0));
                    }
                    if ((((action == 2) || (action == 5)) || (action == 8))) {
                        return;
                    }
                }

            }
        }

        // Same row handling as screen 1, except that rows 1 and 5 do not return, so the key also
        // reaches the currentMode handling.
        if (currentScreen == menuScreens[3]) {
            if ((action == 2) || (action == 5) || (action == 8)) {

                if (activeRow == 0) {
                    if (action == 2) {
                        soundIndex = (byte) (soundIndex > 0 ? --soundIndex
                                : navButtonCount - 1);
                    }
                    if ((action == 5) || (action == 8)) {
                        soundIndex = ((byte) ((soundIndex < navButtonCount - 1) ? ++soundIndex
                                : 0));
                    }
                    if (soundLabelIds[soundIndex] == 172) {
                        playMenuSound(false);
                    }
                    if (soundLabelIds[soundIndex] == 171) {
                        playMenuSound(true);
                    }
                    return;
                }
                if (activeRow == 1) {
                    if (action == 2) {
                        vibrationIndex = (byte) (vibrationIndex > 0 ? --vibrationIndex
                                : confirmKeyCount - 1);
                    }
                    if ((action == 5) || (action == 8)) {
                        vibrationIndex = ((byte) ((vibrationIndex < confirmKeyCount - 1) ? ++vibrationIndex
                                : 0));
                    }
                    if (vibrationLabelIds[vibrationIndex] == 174) {
                        playFeedback(500);
                    }
                }
                if (activeRow == 5) {
                    if (action == 2) {
                        lastState = ((byte) (lastState > 0 ? --lastState
                                : tabCount - 1));
                    }
                    if ((action == 5) || (action == 8)) {
                        lastState = ((byte) ((lastState < tabCount - 1) ? ++lastState
                                : 0));
                    }
                }

            }
        }

        if (currentScreen == menuScreens[17]) {

            // The cursor moves on a grid four cells wide and three rows high.
            int x = itemCursor % 4;
            int y = itemCursor / 4;

            if (action == 1) {
                // Each axis wraps on its own: up from row 0 goes to row 2, and left from column 0
                // goes to column 3.
                y = y > 0 ? --y : 2;
            }
            if (action == 6) {
                y = y < 2 ? ++y : 0;
            }
            if (action == 2) {
                x = x > 0 ? --x : 3;
            }
            if (action == 5) {
                x = x < 3 ? ++x : 0;
            }
            itemCursor = (byte) (y * 4 + x);
            // Moving right past the short last row wraps to that row's first cell: 11 - 11 % 4 =
            // 8.
            if ((action == 5) && (itemCursor >= itemOrder.length)) {
                itemCursor = (byte) (itemOrder.length - (itemOrder.length % 4));
            }
            // Any other move onto an empty cell, such as down into cell 11, clamps to the last
            // item, index 10.
            if (itemCursor >= itemOrder.length) {
                itemCursor = (byte) (itemOrder.length - 1);
            }

        }
        // These two key codes raise event 3 for the current screen in every mode, ahead of the
        // mode switch.
        if ((keyCode == -7) || (keyCode == -11)) {
            fireEvent(3, currentScreen, -1);
            return;
        }

        // Mode 1 only accepts a confirm. Mode 0 passes the action to handleAction, and if the
        // section it leaves focused is not selectable, the page keys also scroll through pageUp
        // and pageDown.
        switch (currentMode) {
            case 1: // '\001'
                if ((keyCode == -6) || (action == 8)) {
                    fireEvent(2, currentScreen, -1);
                }
                break;

            case 0: // '\0'
                handleAction(action);

                if (!isItemShown(currentScreen, currentSection)) {
                    if (action == layoutValues[4]) {
                        pageUp();
                    }
                    if (action == layoutValues[5]) {
                        pageDown();
                        return;
                    }
                }
                break;
        }
    }

    /**
     * Page keys move focus between items with flag bit 2. Other actions edit the focused item,
     * found by currentSection, according to its kind.
     */
    public static final void handleAction(int action) throws Exception {
        Vector item = null;
        int[] data = currentNode();

        // Page keys move the selection to the previous or next focusable item.
        int toPrev = (action == layoutValues[4]) ? 1 : 0;
        if ((toPrev != 0) || (action == layoutValues[5])) {
            boolean next = false;
            int lastOK = -1;
            int i;
            // With focusable sections 3, 7 and 9 and current 7, a previous-page key stops at 3
            // because lastOK holds it, and a next-page key sets next at 7 and takes 9. At either
            // end nothing changes.
            for (i = -1; ++i < currentItems.size();) {
                item = (Vector) currentItems.elementAt(i);
                data = (int[]) item.elementAt(0);

                if ((data[2] & 2) == 0) {
                    continue;
                }

                int section = data[1];

                // Set while visiting the current section, so the next focusable item after it
                // becomes the new focus.
                if (next) {
                    currentSection = section;
                    return;
                }

                if (section == currentSection) {
                    if (toPrev != 0) {
                        if (lastOK != -1) {
                            currentSection = lastOK;
                            break;
                        }
                    } else {
                        next = true;
                    }
                }

                lastOK = section;
            }

            return;
        }

        switch (action) {
            case 2: // '\002'
            case 5: // '\005'
                switch (data[0]) {
                    case 4: // '\004'
                        // Kind 4 is a stepped value: data[4] is the position and data[5] the
                        // number of steps. With data[5] = 5 and position 4, right gives 5, which
                        // fails the range check, so nothing changes and no event fires.
                        int cursor = data[4] + ((action == 2) ? -1 : 1);
                        if ((cursor >= 0) && (cursor < data[5])) {
                            data[4] = cursor;
                            fireEvent(1, currentScreen, currentSection);
                        }
                        break;
                }
                break;

            case 8: // '\b'
                // Confirm works only once paintItems has set atFirst, which happens when the
                // highlight bar's counter has reached zero.
                if (atFirst) {
                    switch (data[0]) {
                        case 2: // '\002'
                        case 5: // '\005'
                            fireEvent(0, currentScreen,
                                    currentSection);
                            return;

                        case 3: // '\003'
                            // Kind 3 is a toggle: bit 0 of data[4] flips and event 4 reports it.
                            data[4] ^= 1;
                            fireEvent(4, currentScreen, currentSection);
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Called per frame. Items with flag bit 1 are drawn in list order; kinds 2, 3 and 4 each take
     * one row starting at layoutValues[2] and stepping by layoutValues[3]. data[3] is a per-item
     * frame counter that moves by at most one per call and is written back at the end.
     */
    public static final void paintItems(Graphics graphics) {
        int rowY = layoutValues[2];

        for (int i = -1; ++i < currentItems.size();) {
            Vector item = (Vector) currentItems.elementAt(i);
            int[] data = (int[]) item.elementAt(0);

            if ((data[2] & 1) == 0) {
                continue;
            }

            int index = data[3];

            switch (data[0]) {
                case 0: // '\0'
                    drawNode(graphics, (Vector) item.elementAt(1),
                            data[4], data[5]);
                    break;

                case 2: // '\002'
                    // Element 2 holds one Vector per frame. The counter picks the frame and is
                    // clamped to the last one, and isDisabled forces frame 0.
                    Vector content[] = (Vector[]) item.elementAt(2);
                    drawNode(
                            graphics,
                            content[isDisabled ? 0
                                    : (index < content.length ? index
                                    : content.length - 1)], 0, rowY);
                    drawNode(graphics, (Vector) item.elementAt(1), 0,
                            rowY);

                    // The counter climbs toward data[4] - 1 only while this item is focused and
                    // the highlight is settled; otherwise it falls back to 0 one step per frame.
                    if (currentSection == data[1]) {
                        if (atFirst) {
                            if (index < data[4] - 1) {
                                index++;
                            }
                        } else if (index > 0) {
                            index--;
                        }
                    } else if (index > 0) {
                        index--;
                    }

                    rowY += layoutValues[3];
                    break;

                case 3: // '\003'
                    // data[4] chooses which of the two image pairs to draw: elements 3 and 1 when
                    // set, 4 and 2 when clear.
                    boolean flag = data[4] != 0;
                    drawNode(graphics,
                            (Vector) item.elementAt(flag ? 3 : 4),
                            0, rowY);
                    drawNode(graphics,
                            (Vector) item.elementAt(flag ? 1 : 2),
                            0, rowY);

                    if (currentSection == data[1]) {
                        if (index < data[4] - 1) {
                            index++;
                        }
                    } else if (index > 0) {
                        index--;
                    }

                    rowY += layoutValues[3];
                    break;

                case 4: // '\004'
                    int value = data[4];
                    drawNode(graphics, (Vector) item.elementAt(1), 0,
                            rowY);
                    // The knob's x scales the position into a track length in data[6]: value 2
                    // with data[5] = 5 and data[6] = 100 gives 2 * 100 / 4 = 50.
                    drawNode(graphics, (Vector) item.elementAt(2),
                            value * data[6] / (data[5] - 1), rowY);

                    if (currentSection == data[1]) {
                        if (index < data[4] - 1) {
                            index++;
                        }
                    } else if (index > 0) {
                        index--;
                    }

                    rowY += layoutValues[3];
                    break;

                case 5:
                    Vector content2 = (Vector) item.elementAt(1);

                    // When focused, bit 1 of the ever-rising counter blinks the item: hidden on
                    // counts 0 and 1, shown on 2 and 3, and so on.
                    if ((currentSection != data[1]) || ((index & 2) != 0)) {
                        drawNode(graphics, content2);
                    }

                    index++;
                    break;

                case 1: // '\001'
                    if (isDisabled) {
                        // Leaving with continue also skips the write-back of data[3], so the bar's
                        // counter is frozen while disabled.
                        continue;
                    }
                    // Kind 1 is the highlight bar. data[5] is its target y, data[7] its start y
                    // and data[8] the number of frames in the slide. Its y moves linearly from
                    // start to target as the counter runs down: with start 40, target 80, data[8]
                    // = 4 and counter 2 it is 80 - 40 * 2 / 4 = 60.
                    int targetY = computeOffset(currentScreen, currentSection);
                    int barY = data[5] - ((data[5] - data[7]) * index)
                            / data[8];

                    // When focus moves, the slide restarts from where the bar is now. It restarts
                    // at full length if the bar was shown last frame; otherwise the counter is 0
                    // and the bar jumps straight to the target.
                    if (data[5] != targetY) {
                        index = isHighlighted ? data[8] : 0;
                        data[5] = targetY;
                        data[7] = barY;
                        barY = targetY
                                - (((targetY - barY) * index) / data[8]);
                    }
                    // The bar is drawn only while the focused item has flag bit 4.
                    isHighlighted = (currentNode()[2] & 4) != 0;
                    if (isHighlighted) {
                        drawNode(
                                graphics,
                                (Vector) item.elementAt(1),
                                0, barY);
                    }
                    // A counter of zero means the bar has reached its target, which lets
                    // handleAction accept a confirm.
                    atFirst = index == 0;
                    if (index > 0) {
                        index--;
                    }
                    break;
            }

            data[3] = index;
        }
    }

    /**
     * Draws only the visible kind-0 items, at their stored x and y in data[4] and data[5].
     */
    public static final void paintBackground(Graphics graphics) {
        Vector item;
        int[] data;
        for (int i = -1; ++i < currentItems.size();) {
            item = (Vector) currentItems.elementAt(i);
            data = (int[]) item.elementAt(0);

            if (((data[2] & 1) == 0) || (data[0] != 0)) {
                continue;
            }

            drawNode(graphics, (Vector) item.elementAt(1),
                    data[4], data[5]);
        }
    }

    public static final Vector newList() {
        return createNode(0, 0);
    }

    /**
     * The five-int header is read differently by each user. On a screen, slot 1 holds the saved
     * section and slots 2 and 3 give computeOffset its base y and row step. On a drawable, slots 1
     * and 2 are subtracted as the origin in drawNode, and slots 3 and 4 are overwritten by
     * addEntry.
     */
    public static final Vector createNode(int section, int flags) {
        Vector item = new Vector(2);
        int[] data = new int[5];
        item.addElement(data);
        data[0] = -1;
        data[1] = section;
        data[2] = flags;
        data[3] = 0;
        data[4] = 0;
        return item;
    }

    public static final void addButton(Vector node, int textId, int x, int y,
            int width, int height, int anchor) {
        // With null content, addEntry makes a type-3 label entry. The extra slot is then replaced
        // by textId, which drawNode passes to paintMenu.
        int[] data = addEntry(node, null, -1, x, y, anchor, width, 0, 0, width,
                height);
        data[1] = textId;
    }

    /**
     * Appends a nine-int entry: type, resource or extra value, anchored x and y, value, source row
     * and column, width and height. It then updates the extent in the node header.
     */
    public static final int[] addEntry(Vector node, Object contentObject,
            int extra, int x, int y, int anchor, int value, int row, int col,
            int width, int height) {
        int[] data = new int[9];

        node.addElement(data);

        // Shift the position by the anchor: 1 and 8 align horizontally, 2 and 32 vertically.
        if ((anchor & 1) != 0) {
            // Centring subtracts half the width, so x 120 with width 50 becomes 95. The right or
            // bottom flag subtracts size - 1 so that the last pixel lands on the given coordinate.
            x -= width >> 1;
        } else if ((anchor & 8) != 0) {
            x -= width - 1;
        }
        if ((anchor & 2) != 0) {
            y -= height >> 1;
        } else if ((anchor & 32) != 0) {
            y -= height - 1;
        }

        data[2] = x;
        data[3] = y;

        int type;

        if (contentObject == null) {
            type = 3;
        } else if ((contentObject instanceof Image)) {
            Image img = (Image) contentObject;
            // An image drawn whole with no source offset becomes type 0 and is drawn with
            // drawImage. Any other size or offset becomes type 1.
            type = (((width == img.getWidth())) && (height == img.getHeight()) && (row
                    | col) == 0) ? 0 : 1;
        } else if ((contentObject instanceof int[])) {
            type = 2;
        } else {
            // Only null, Image and int[] are accepted as content.
            throw new IllegalArgumentException();
        }

        data[1] = extra;
        data[0] = type;
        data[4] = value;
        data[5] = row;
        data[6] = col;
        data[7] = width;
        data[8] = height;

        int right = 0;
        int bottom = 0;
        int top = 0;
        int left = 0;

        // The loop steps back one slot at a time from the last entry to index 1. It tracks the
        // least x and y and the greatest right and bottom edges, with 0 as the starting bound on
        // every side.
        int size = node.size();

        while (--size >= 1) {
            int[] entry = (int[]) node.elementAt(size);
            int entryX = entry[2];
            int entryY = entry[3];
            int entryWidth = entry[7];
            int entryHeight = entry[8];

            if (entryX < left) {
                left = entryX;
            }

            if (entryX + entryWidth > right) {
                right = entryX + entryWidth;
            }

            if (entryY < top) {
                top = entryY;
            }

            if (entryY + entryHeight > bottom) {
                bottom = entryY + entryHeight;
            }
        }

        int[] root = (int[]) node.elementAt(0);
        root[3] = right - left;
        root[4] = bottom - top;

        return data;
    }

    public static final void drawNode(Graphics g, Vector node) {
        drawNode(g, node, 0, 0);
    }

    /**
     * Every entry is placed at its stored x and y plus the call's x and y, less the header's slots
     * 1 and 2. Entries are drawn in insertion order, so later ones paint over earlier ones, and
     * types without a case here draw nothing.
     */
    public static final void drawNode(Graphics g, Vector node, int x, int y) {
        if (g == null) {
            return;
        }

        int[] root = (int[]) node.elementAt(0);
        int originX = x - root[1];
        int originY = y - root[2];

        int size = node.size();
        int index = 0;

        while (++index < size) {
            int[] data = (int[]) node.elementAt(index);
            x = data[2];
            y = data[3];

            switch (data[0]) {
                case 0: // '\0'
                    g.drawImage(getImage(data[1]), originX + x, originY + y, 0);
                    break;

                case 2: // '\002'
                    int[] pixels = (int[]) getCached(data[1]);
                    // The source offset into the pixel array is col * width + row, and width is
                    // also the scan length, so the entry reads a width-by-height block of a larger
                    // ARGB array with alpha on.
                    int position = data[7] * data[6] + data[5];
                    int width = data[7];
                    int height = data[8];
                    g.drawRGB(pixels, position, width, originX + x, originY + y,
                            width, height, true);
                    break;

                case 3: // '\003'
                    paintMenu(g, data[1], originX + x, originY + y,
                            data[7],
                            data[8]);
                    break;

                case 4: // '\004'
                    g.setColor(data[1]);
                    g.fillRect(originX + x, originY + y, data[7],
                            data[8]);
                    break;
            }
        }
    }

    /**
     * Returns null if no child of the current screen has currentSection, and callers such as
     * handleAction index into the result.
     */
    public static final int[] currentNode() {
        return findNode(currentScreen, currentSection);
    }

    public static final int[] findNode(Vector item, int section) {
        item = findChildNode(item, section);

        if (item == null) {
            return null;
        }

        return (int[]) item.elementAt(0);
    }

    /**
     * Searches from the end, so when two children share a section the later one is returned.
     */
    public static final Vector findChildNode(Vector node, int section) {
        Vector children = (Vector) node.elementAt(1);

        int i = children.size();

        while (--i >= 0) {
            Vector child = (Vector) children.elementAt(i);
            int[] data = (int[]) child.elementAt(0);

            if (data[1] == section) {
                return child;
            }
        }

        return null;
    }

    public static final void setSelected(Vector item, int section) {
        ((int[]) item.elementAt(0))[1] = section;
        // For the screen on display, the live selection is kept equal to the saved one.
        if (item == currentScreen) {
            currentSection = section;
        }
    }

    /**
     * Touches only the first kind-2 child with this section. It clears flag bit 1 and sets it
     * again only when enabled, which controls whether paintItems draws it; other bits stay as they
     * were.
     */
    public static final void showItem(Vector node, int section, boolean enabled) {
        Vector children = (Vector) node.elementAt(1);
        int i = -1;

        while (++i < children.size()) {
            Vector child = (Vector) children.elementAt(i);
            int[] data = (int[]) child.elementAt(0);

            if ((data[0] != 2) || (data[1] != section)) {
                continue;
            }

            data[2] &= -2;

            if (enabled) {
                data[2] |= 1;
            }

            break;
        }
    }

    /**
     * Gives the y of a section's row: the header's base y plus one row step for each earlier child
     * whose flags have both bits 1 and 2. With base 30, step 20 and two such children before it,
     * the result is 70. An unknown section counts every child.
     */
    public static final int computeOffset(Vector node, int section) {
        Vector children = (Vector) node.elementAt(1);
        int[] root = (int[]) node.elementAt(0);

        int offset = root[2];
        int i = -1;

        while (++i < children.size()) {
            int[] child = (int[]) ((Vector) children.elementAt(i)).elementAt(0);
            if (child[1] == section) {
                break;
            }

            if ((~child[2] & 3) == 0) {
                offset += root[3];
            }
        }

        return offset;
    }

    public static final void showScreen(Vector screen, int style) {
        transitionStyle = style;
        goToScreen(screen);
    }

    /**
     * Saves the selection into the outgoing screen's header slot 1 before switching, but only in
     * mode 0.
     */
    public static final void goToScreen(Vector screen) {
        if (currentScreen != null) {
            int[] root = (int[]) currentScreen.elementAt(0);

            if (currentMode == 0) {
                root[1] = currentSection;
            }
        }

        nextScreen = screen;

        if (screen == null) {
            currentScreen = null;
        } else {

            // Transition lengths depend on transitionStyle and on whether the screen actually
            // changes. With fadeMax 32, style 1 gives 66 frames for a new screen and 33 for the
            // same one, style 4 gives 33 either way, style 0 gives 2 or 1, and style 2 gives 1.
            requestedMode = 1;
            int delay;
            switch (transitionStyle) {
                case 0: // '\0'
                    if ((currentScreen != null) && (screen != currentScreen)) {
                        delay = 2;
                    } else {
                        delay = 1;
                    }

                    transitionFrames = delay;
                    break;

                case 1: // '\001'
                    if ((currentScreen != null) && (screen != currentScreen)) {
                        delay = (fadeMax * 2) + 3 - 1;
                    } else {
                        delay = fadeMax + 1;
                    }

                    transitionFrames = delay;
                    break;

                case 4: // '\004'
                    if ((currentScreen != null) && (screen != currentScreen)) {
                        delay = (fadeMax * 1) + 1;
                    } else {
                        delay = (fadeMax * 1) + 1;
                    }

                    transitionFrames = delay;
                    break;

                case 2: // '\002'
                    transitionFrames = 1;
                    break;
            }
        }

        // Runs even when screen is null, after currentScreen has been cleared.
        enterScreen();
    }

}
