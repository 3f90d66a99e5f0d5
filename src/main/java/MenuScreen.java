/*
 * Holds the menu code's shared state in static fields and provides helpers for wrapping text,
 * painting sprite digits and drawing a burst of rays. The static initializer runs once, when the
 * class loads. It seeds the random generator and builds two identical CRC-32 lookup tables. It
 * then reads a size, a version and a list of byte entries from the /header resource, sets the PNG
 * template and calls registerMenu with a count and a label for each menu, then resets the session,
 * sound and network fields. drawRays takes its angle steps and length divisors from stepTable,
 * whose first column initStepTable rebuilds partly from languageCode.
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

public final class MenuScreen {
	/**
	 * Each row is {angle step, length divisor} for one ray pair in drawRays; that loop reads rows
	 * 0 to 8, and initStepTable rewrites only the first column.
	 */
	public int[][] stepTable = { { 1, 1 }, { 4, 2 }, { 6, 2 }, { 20, 4 }, { 20, 4 }, { 20, 4 }, { 6, 6 }, { 6, 6 }, { 6, 6 }, { 6, 6 } };
	/**
	 * drawRays reads this with indexes 0 to 255; entries are signed bytes, so a length shifted
	 * left by 7, multiplied by an entry and shifted right by 14 becomes length * entry / 128.
	 */
	public byte[] sineTable;
	public boolean tableReady;
	public byte tableFlag;
	public static Vector[] itemLists;
	public static long lastPollTime;
	public static int pollCount;
	private static long lastFrameTime;
	public static boolean gameRunning = false;
	public static Vector[] layerLists = new Vector[12];
	public static int layerCount = 0;
	public static Vector pendingEvents = null;
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	public static boolean fireHeld = false;
	public static boolean touchActive = false;
	public static long frameStartTime = 0L;
	public static int scrollX = 0;
	public static int scrollY = 0;
	public static int offsetX = 0;
	public static int offsetY = 0;
	public static int lineSpacing = 10;
	public static int margin = 5;
	public static Image bufferImage;
	public static Sprite digitSprite;
	public static Sprite arrowSprite;
	public static Sprite iconSprite;
	public static Sprite cursorSprite;
	public static Sprite frameSprite;
	public static byte animFrame;
	public static byte[] blinkFrames = { 40, 43, 44, 43 };
	public static byte[][] framePairs = { { 0, 1 }, { 8, 9 }, { 20, 21 }, { 26, 27 } };
	public static long animTimer = 0L;
	public static byte animStep = 0;
	public static byte animDirection = 0;
	public static int cursorX = 0;
	public static int cursorY = 0;
	public static Sprite leftSoftkeySprite;
	public static Sprite rightSoftkeySprite;
	public static byte selectedItem = 0;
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
	public static GameView gameView;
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
	public static int pointerX;
	public static int pointerY;
	public static int pointerStartX;
	public static int pointerStartY;
	public static boolean pointerPressed;
	public static boolean pointerDragged;
	public static boolean pointerReleased;
	public static boolean pointerMoved;
	public static int dragDeltaX;
	public static int dragDeltaY;
	public static boolean touchScrolling = false;
	public static int touchScrollOffset = 0;
	public static int touchScrollLimit;
	public static Overlay overlay;
	public static boolean overlayVisible = false;
	public static boolean overlayClosing = false;
	public static byte overlayResult = 0;
	public static boolean restartPending = false;
	public static boolean exitPending = false;
	/**
	 * Indexed in parallel with languageNameIds and languageTextOffsets; all three hold 12 entries,
	 * and languageCount is taken from languageNameIds.length, so adding a language means growing
	 * all three arrays together.
	 */
	public static final String[] languageCodes = { "en", "fr", "it", "de", "es", "ru", "pl", "pt", "ab", "ct", "ce", "br" };
	public static final int[] languageNameIds = { 151, 153, 155, 152, 154, 159, 162, 156, 166, 167, 168, 164 };
	public static final int[] languageTextOffsets = { 57, 60, 63, 66, 69, 72, 75, 78, 81, 84, 87, 90 };
	public static final int[] layoutRows = { 2, 6 };
	public static final int languageCount = languageNameIds.length;
	public static final int[] choiceTextIds = { 173, 171 };
	public static final int[] toggleTextIds = { 175, 174 };
	public static final int[] confirmTextIds = { 208, 207 };
	public static final int[] soundTextIds = { 209, 210 };
	public static final int choiceCount = choiceTextIds.length;
	public static final int toggleCount = toggleTextIds.length;
	public static final int soundChoiceCount = soundTextIds.length;
	/**
	 * Holds 11 indexes covering 0 to 11 except 4, so one of the twelve languages is left out of
	 * this ordering.
	 */
	public static final byte[] languageOrder = { 0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11 };
	public static final byte[] mazeSequence = { 7, 1, 1, 1, 1, 1, 4, 0, 0, 4, 4, 3, 1, 3, 3, 3, 3, 3, 3, 3, 3, 2, 1, 2, 5, 6, 3,
			8, 1, 0, 0, 0, -1 };
	public static final short[][] pointPairs = { { 326, 253 }, { 331, 213 }, { 245, 126 }, { 160, 294 }, { 225, 256 } };

	public static final short[][] hitBoxes = {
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
	public static final int lastCharIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".length() - 1;
	public static int randomSeed;
	public static int[] crcTable;
	public static Image logoImage;
	public static Graphics screenGraphics;
	private static final int headerSize;
	private static final int headerVersion;
	private static int extraCount;
	private static boolean initDone;
	private static byte[] flagBytes;
	private static String[] resourceNames;
	private static int[] offsetTable;
	private static byte[] typeBytes;
	private static byte[][] stateTable;
	private static Object[] cacheObjects;
	private static int[] indexMap;
	private static int loadCursor;
	private static DataInputStream headerStream;
	private static byte[] dimensionBytes;
	private static byte[] stateBytes;
	private static byte[][] frameTable;
	private static byte[][] keyBlocks;
	private static int[] baseIndex;
	private static int[] ownerIndex;
	private static final byte[] pngTemplate;
	public static int[] crcTable2;
	public static final int kindSmall;
	public static final int kindLeft;
	public static final int levelButtonStart;
	public static final int bottomButtonStart;
	public static final int backButtonStart;
	public static final int actionButtonStart;
	public static final int textButtonStart;
	public static final int centerButtonStart;
	public static final int quitMenuId;
	public static final int baseFrame;
	public static final int cardButtonStart;
	public static final int kindWide;
	public static final int infoButtonStart;
	public static final int kindDouble;
	public static int menuLevel;
	public static App app;
	public static BitmapFont fontBig;
	public static BitmapFont fontMedium;
	public static BitmapFont fontSmall;
	public static BitmapFont fontSmallSelected;
	public static BitmapFont fontPlain;
	public static BitmapFont fontHighlight;
	public static BitmapFont fontTitle;
	public static Display display;
	public static TextEntryField textEntry;
	public static String appName;
	public static byte navIndex;
	public static byte confirmIndex;
	public static byte actionIndex;
	public static byte lastState;
	public static int[] optionSpriteIds;
	public static byte[] headerBytes;
	public static byte[] backupBuffer;
	public static boolean hasStarted;
	public static Date startDate;
	public static Calendar calendar;
	public static long startupTime;
	public static String[] playerNames;
	public static int[] playerScores;
	public static int bestIndex;
	public static int myScore;
	public static int count;
	public static int selectedColumn;
	public static int selectedRow;
	public static boolean canContinue;
	public static boolean musicEnabled2;
	public static boolean nameEntered;
	public static boolean hasSession;
	public static boolean loadingPending;
	public static int roundCount;
	public static String langPackName;
	public static String locale;
	public static int languageIndex;
	public static String trialHtmlName;
	public static String extraText;
	public static String trialTimeKey;
	public static String hiscoreHtmlName;
	public static int hiscoreTimeout;
	public static boolean trialMode;
	public static boolean isLocked;
	public static boolean isHidden;
	public static String leaderboardName;
	public static boolean hasFullVersion;
	public static String vendorKey;
	public static String vendorString;
	public static String moreGamesUrlKey;
	public static String moreGamesUrl;
	public static String moreGamesStatusKey;
	public static String connectionTimeoutKey;
	public static int refreshDelay;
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
	public static String lastRankLabel;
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
				// headerSize and headerVersion are final, and Java requires exactly one assignment
				// to each, so the values pass through locals that the catch also sets and are
				// assigned once after the try.
				int sizeValue;
				int versionValue;
				try {
					// The leading slash makes the resource name absolute. The expected layout is
					// two ints, then an unsigned byte count n, then n unsigned bytes.
					headerStream = new DataInputStream("/header".getClass().getResourceAsStream("/header"));
					sizeValue = headerStream.readInt();
					versionValue = headerStream.readInt();
					int entryCount;
					dimensionBytes = new byte[entryCount = headerStream.readUnsignedByte()];
					// stateBytes gets the same length as dimensionBytes and stays all zero here.
					stateBytes = new byte[entryCount];
					int entry = -1;
					while (++entry < entryCount) {
						dimensionBytes[entry] = (byte) headerStream.readUnsignedByte();
					}
				} catch (Exception e1) {
					// Any failure, including a missing resource (a null stream makes readInt
					// throw) or a stream shorter than its count, leaves size and version at 0,
					// while dimensionBytes may be null or only partly filled.
					versionValue = 0;
					sizeValue = 0;
				}
				headerSize = sizeValue;
				headerVersion = versionValue;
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
				// Some registerMenu results are stored in final fields and others are discarded;
				// "game type" and "snd setup" are each passed twice.
				kindSmall = registerMenu(2, "menu back");
				kindLeft = registerMenu(2, "menu ok");
				levelButtonStart = registerMenu(20, "main menu");
				bottomButtonStart = registerMenu(16, "resume menu");
				registerMenu(10, "game type");
				backButtonStart = registerMenu(20, "game type");
				actionButtonStart = registerMenu(12, "option menu");
				textButtonStart = registerMenu(14, "lang menu");
				centerButtonStart = registerMenu(12, "help menu");
				quitMenuId = registerMenu(6, "quit menu");
				baseFrame = registerMenu(6, "menu softkeys");
				cardButtonStart = registerMenu(20, "leaderboard");
				kindWide = registerMenu(6, "leaderboard choice");
				registerMenu(12, "achivements");
				infoButtonStart = registerMenu(6, "snd setup");
				registerMenu(6, "snd setup");
				kindDouble = registerMenu(8, "quit game ask");
				registerMenu(8, "quit game header");
				registerMenu(8, "quit app header");
				menuLevel = 1;
				textEntry = new TextEntryField();
				appName = "PacmanCEJ2ME";
				navIndex = 0;
				confirmIndex = 0;
				actionIndex = 0;
				lastState = 0;
				optionSpriteIds = new int[6];
				headerBytes = new byte[12];
				backupBuffer = new byte[12];
				hasStarted = false;
				// Parallel arrays of 50 entries, where a name and its score share an index.
				playerNames = new String[50];
				playerScores = new int[50];
				bestIndex = 0;
				myScore = 0;
				count = 0;
				selectedColumn = 0;
				selectedRow = 0;
				canContinue = false;
				musicEnabled2 = false;
				nameEntered = false;
				hasSession = true;
				loadingPending = false;
				roundCount = 0;
				langPackName = "NAMCO-LANG-PACK";
				locale = "";
				languageIndex = -1;
				trialHtmlName = "NAMCO-TRIAL-HTML";
				extraText = "";
				trialTimeKey = "TRIAL_TIME_LIMIT";
				hiscoreHtmlName = "NAMCO-HISCORE-HTML";
				hiscoreTimeout = 60000;
				trialMode = false;
				isLocked = false;
				isHidden = false;
				leaderboardName = "NAMCO-LEADERBOARD";
				hasFullVersion = true;
				vendorKey = "NAMCO-VENDOR";
				vendorString = "";
				moreGamesUrlKey = "more_games_url";
				moreGamesUrl = "";
				moreGamesStatusKey = "more_games_status";
				connectionTimeoutKey = "ConnectionTimeOut";
				refreshDelay = 60000;
				lastTimestamp = 0L;
				refreshPending = false;
				musicEnabled = true;
				sfxEnabled = true;
				volume = 1;
				currentTrack = -1;
				soundLoaded = false;
				players = null;
				initialized = false;
				profileName = null;
				lastRankLabel = null;
				hintText = null;
				break;
			}
		}
	}

	// Splits text into lines no wider than maxWidth, breaking after spaces, commas and dots.
	public static final Vector wrapText(BitmapFont font, String text, int maxWidth) {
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
				if (lineWidth + font.charWidth(ch) <= maxWidth) {
					if (ch == ' ' || ch == ',' || ch == '.') {
						breakPos = pos + 1;
					}
					lineWidth += font.charWidth(ch);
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
	 * languageCode results plus fixed offsets; the divisor column is not touched.
	 */
	public final void initStepTable() {
		this.stepTable[0][0] = 1;
		this.stepTable[1][0] = 4;
		this.stepTable[2][0] = 6;
		this.stepTable[3][0] = languageCode(4) + 18;
		this.stepTable[4][0] = languageCode(5) + 17;
		this.stepTable[5][0] = languageCode(6) + 16;
		this.stepTable[6][0] = languageCode(4) + 4;
		this.stepTable[7][0] = languageCode(6) + 4;
		this.stepTable[8][0] = languageCode(8) + 4;
		this.stepTable[9][0] = languageCode(10) + 4;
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
	public static final void drawDigits(Graphics graphics, int x, int y, int value, int digits, Sprite sprite, int mode, boolean alternatePrefix) {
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
}
