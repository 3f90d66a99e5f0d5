/*
 * Paints one piece of the menu system per call to paintMenu, chosen by the numeric id passed in.
 * Ids in ranges above the constant starts draw a kind of button, usually in pairs of blocks: the
 * lower block passes true to the button painter and, on rows with arrows, reacts to focusIndex;
 * the upper block passes false and always draws the plain arrow frames. Fixed ids 101 to 117 paint
 * whole 640x360 screens such as logos, credits, help, high scores, the item grid, name entry,
 * title and loading. All state is static and shared with the rest of the game, which sets indices,
 * focus, scroll and screen vectors before painting. Some paints also change state: animation
 * timers, the logo sweep, activeRow, the loading worker kick, and a high score fallback that opens
 * another screen.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuScreen {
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
     * Help screen lines; a line starting with "#image:" is replaced by a picture, any other line
     * is drawn as text 20 pixels tall.
     */
    public static Vector helpLines = null;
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
     * focusX and focusY are handed to drawFocus on most full screens, together with a fixed 80x80
     * size.
     */
    public static int focusX;
    public static int focusY;
    public static boolean confirmed = false;
    /**
     * While true, each title paint moves the logo highlight 5 pixels right; it is cleared once the
     * sweep passes the logo width.
     */
    public static boolean hasUpdate = false;
    /**
     * Stamped with the time at which the logo sweep finished.
     */
    public static long scrollDoneTime = 0L;
    public static int scrollX = 0;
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
    public static Sprite arrowSprite;
    public static Sprite uiSprite;
    /**
     * Either 0 or 2; added to every animTable frame, and it flips every 2000 ms while the title or
     * loading screen is painted.
     */
    public static byte blinkState;
    /**
     * Frames for the fifth animated sprite, cycled by animStep from 0 to 3.
     */
    public static byte[] blinkFrames = {40, 43, 44, 43};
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
     * menuState 2 together with currentScreen being screens[5] makes the title screen paint the
     * canvas background instead.
     */
    public static int menuState = 0;
    public static Vector currentScreen;
    public static int menuRow;
    public static int menuDepth;
    /**
     * Negative values choose which arrow is drawn in its highlighted frame: -1 and -2 for the two
     * vertical scroll arrows, -3 and -4 for the left and right arrows of option rows.
     */
    public static int focusIndex;
    public static CanvasView canvas;
    /**
     * Indexed by languageIndex; only the code "ab" at an index above 0 switches painting to
     * right-to-left.
     */
    public static final String[] languageCodes = {"en", "fr", "it", "de", "es", "ru", "pl", "pt", "ab", "ct", "ce", "br"};
    /**
     * String ids of the language buttons, one per entry; the button whose id is 166 is always
     * drawn right-to-left, every other one left-to-right.
     */
    public static final int[] textIds = {151, 153, 155, 152, 154, 159, 162, 156, 166, 167, 168, 164};
    public static final int textIdCount = textIds.length;
    /**
     * confirmKeys, actionButtonIds, toggleButtonIds and stateButtonIds each hold two sprite ids,
     * chosen by navIndex, confirmIndex, actionIndex and lastState, so each of those must be 0 or
     * 1.
     */
    public static final int[] confirmKeys = {173, 171};
    public static final int[] actionButtonIds = {175, 174};
    public static final int[] toggleButtonIds = {208, 207};
    public static final int[] stateButtonIds = {209, 210};
    /**
     * Order in which items appear in the grid; it skips item 4, so the 11 cells fill rows of 4, 4
     * and 3.
     */
    public static final byte[] itemOrder = {0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11};
    /**
     * Five x,y pairs: the first four place the animTable rows and the fifth places the blinkFrames
     * sprite.
     */
    public static final short[][] spritePositions = {{326, 253}, {331, 213}, {245, 126}, {160, 294}, {225, 256}};
    /**
     * Each constant below is the first id of a button range checked in paintMenu; their values are
     * set outside paintMenu.
     */
    public static final int kindSmall;
    public static final int kindLeft;
    public static final int levelButtonStart;
    public static final int bottomButtonStart;
    public static final int backButtonStart;
    public static final int actionButtonStart;
    public static final int textButtonStart;
    public static final int centerButtonStart;
    public static final int kindRight;
    public static final int baseFrame;
    public static final int cardButtonStart;
    public static final int kindWide;
    public static final int infoButtonStart;
    public static final int kindDouble;
    public static App app;
    public static BitmapFont textFont;
    public static BitmapFont digitFont;
    public static BitmapFont fontSmall;
    public static BitmapFont fontTitle;
    public static TextEntry entryField;
    public static byte navIndex;
    public static byte confirmIndex;
    public static byte actionIndex;
    public static byte lastState;
    /**
     * Icon shown on the option screen, indexed by menuIndex.
     */
    public static int[] optionSpriteIds;
    public static byte[] headerBytes;
    /**
     * playerNames and playerScores are parallel arrays indexed by rank, from 0 for first place.
     */
    public static String[] playerNames;
    public static int[] playerScores;
    /**
     * Rank painted in digitFont in the high score list; above 50 it also reserves the bottom row
     * for the player's own entry.
     */
    public static int bestIndex;
    public static int myScore;
    /**
     * Number of valid high score entries; below 1 the list is not drawn and a message screen is
     * chosen instead.
     */
    public static int count;
    public static boolean canContinue;
    public static boolean hasSession;
    public static int languageIndex;
    public static boolean isFullVersion;
    /**
     * Compared with 400 and 402 on the high score screen to choose which message is opened.
     */
    public static int delayFrames;
    /**
     * Name printed on the extra "50+" row when bestIndex is above 50.
     */
    public static String lastRankLabel;
    /**
     * When non-empty, the name entry screen adds a caption and this text above the entry field.
     */
    public static String hintText;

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

        // On screens[13] at menuDepth 3 nothing at all is painted for any id.
        if (currentScreen == screens[13] && menuDepth == 3) {
            return;
        }
        // Three ids from kindWide map to string ids 218, 268 and 270, passing 0, 1 and 2 as the
        // extra index; the next block repeats them with false.
        if (id > kindWide - 1 && id < kindWide + 3) {
            switch (id - kindWide) {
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

        if (id > kindWide + 3 - 1 && id < kindWide + 6) {

            switch (id - kindWide - 3) {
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
            // digitFont one row higher so the separator takes no space. With the separator at row
            // 2, row 3 lands at 150 + 2*18 = 186.
            int size = screenItems[screenIndex].size();
            int pos = 0;
            int sep = 0;
            for (int row = 0; row < size; row++) {
                if (screenItems[screenIndex].elementAt(row).toString().startsWith("#separator#")) {
                    sep = 1;
                } else if (sep != 0) {
                    digitFont.drawText(graphics, screenItems[screenIndex].elementAt(row).toString(), 320, 150 + (row - 1) * 18, 1, rtl);
                } else {
                    textFont.drawText(graphics, screenItems[screenIndex].elementAt(row).toString(), 320, 150 + row * 18, 1, rtl);
                }
            }

        }

        // This range holds only kindSmall itself and the next one only kindSmall + 1, so both
        // paint button index 0 with string 215; screens[3] passes -1 as the extra index, any other
        // screen 20.
        if (id > kindSmall - 1 && id < kindSmall + 1) {
            activeRow = -1L;
            if (currentScreen == screens[3]) {
                drawButtonEx(graphics, id - kindSmall, left, top, boxWidth, boxHeight, true, 215, isEnabled(id - kindSmall), -1, rtl);
            } else {
                drawButtonEx(graphics, id - kindSmall, left, top, boxWidth, boxHeight, true, 215, isEnabled(id - kindSmall), 20, rtl);
            }

        }

        if (id > kindSmall && id < kindSmall + 2) {
            if (currentScreen == screens[3]) {
                drawButtonEx(graphics, id - kindSmall - 1, left, top, boxWidth, boxHeight, false, 215, isEnabled(id - kindSmall - 1), -1, rtl);
            } else {
                drawButtonEx(graphics, id - kindSmall - 1, left, top, boxWidth, boxHeight, false, 215, isEnabled(id - kindSmall - 1), 20, rtl);
            }
        }

        // Same pattern as kindSmall, with string 216 and extra index 21 on every screen.
        if (id > kindLeft - 1 && id < kindLeft + 1) {
            drawButtonEx(graphics, id - kindLeft, left, top, boxWidth, boxHeight, true, 216, isEnabled(id - kindLeft), 21, rtl);

        }

        if (id > kindLeft && id < kindLeft + 2) {
            drawButtonEx(graphics, id - kindLeft - 1, left, top, boxWidth, boxHeight, false, 216, isEnabled(id - kindLeft - 1), 21, rtl);
        }

        // Eight level buttons per block. Button 2 on screens[13] goes through drawButtonEx with
        // -1; button 3 without the full version is replaced by button 0 with string 218, drawn not
        // enabled; all others use string 177 with their own enabled flag.
        if (id > levelButtonStart - 1 && id < levelButtonStart + 8) {
             if (id - levelButtonStart == 2 && currentScreen == screens[13]) {
                drawButtonEx(graphics, id - levelButtonStart, left, top, boxWidth, boxHeight, true, 177, isEnabled(id - levelButtonStart), -1, rtl);
            } else if (!isFullVersion && id - levelButtonStart ==3) {
                     drawButton(graphics, 0, left, top, boxWidth, boxHeight, true, 218, false, rtl);
            } else {
                     drawButton(graphics, id - levelButtonStart, left, top, boxWidth, boxHeight, true, 177, isEnabled(id - levelButtonStart), rtl);
            }

        }

        // Unfocused twins of the level buttons, offsets 8 to 15 mapped back to 0 to 7.
        if (id > levelButtonStart + 8 - 1 && id < levelButtonStart + 16) {

            if (id - levelButtonStart - 8 == 2 && currentScreen ==screens[13]) {
                drawButtonEx(graphics, id - levelButtonStart - 8 , left, top, boxWidth, boxHeight, false, 177, isEnabled(id- levelButtonStart - 8), -1, rtl);
            } else if (!isFullVersion && id - levelButtonStart - 8 == 3) {
                drawButton(graphics, 0 , left, top, boxWidth, boxHeight, false, 218, false, rtl);
            } else {
                drawButton(graphics, id - levelButtonStart - 8, left, top, boxWidth, boxHeight, false, 177, isEnabled(id - levelButtonStart - 8), rtl);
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
        if (id > backButtonStart - 1 && id < backButtonStart + 6) {
            drawButton(graphics, id - backButtonStart, left, top, boxWidth, boxHeight, true, 186, false, rtl);
        }

        if (id > backButtonStart + 6 - 1 && id < backButtonStart + 12) {
            drawButton(graphics, id - backButtonStart - 6, left, top, boxWidth, boxHeight, false, 186, false, rtl);
        }



        // Three ids map to strings 184, 179 and 215; only the middle one, offset 1, passes true as
        // the enabled flag.
        if (id > kindRight - 1 && id < kindRight + 3) {
            int pos = 0;

            switch (id - kindRight) {
                case 0:
                    pos = 184;
                    break;
                case 1:
                    pos = 179;
                    break;
                case 2:
                    pos = 215;
                    break;
            }
            drawButton(graphics, 0, left, top, boxWidth, boxHeight, true, pos, id - kindRight == 1, rtl);
        }

        if (id > kindRight + 3 - 1 && id < kindRight + 6) {
            int pos = 0;

            switch (id - kindRight - 3) {
                case 0:
                    pos = 184;
                    break;
                case 1:
                    pos = 179;
                    break;
                case 2:
                    pos = 215;
                    break;
            }
            drawButton(graphics, 0, left, top, boxWidth, boxHeight, false, pos, id - kindRight - 3 == 1, rtl);
        }

        // Eight card ids per block, all with string 219.
        if (id > cardButtonStart - 1 && id < cardButtonStart + 8) {
            drawButton(graphics, id - cardButtonStart, left, top, boxWidth, boxHeight, true, 219, false, rtl);
        }

        if (id > cardButtonStart + 8 - 1 && id < cardButtonStart + 16) {
            drawButton(graphics, id - cardButtonStart - 8, left, top, boxWidth, boxHeight, false, 219, false, rtl);
        }

        // Six ids per block, all with string 201.
        if (id > centerButtonStart - 1 && id < centerButtonStart + 6) {
            drawButton(graphics, id - centerButtonStart, left, top, boxWidth, boxHeight, true, 201, false, rtl);
        }

        if (id > centerButtonStart + 6 - 1 && id < centerButtonStart + 12) {
            drawButton(graphics, id - centerButtonStart - 6, left, top, boxWidth, boxHeight, false, 201, false, rtl);
        }

        if (id == blankScreenId) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 640, 360);

        }

        // Clears redrawPending, which also widens the left-to-right loading bar. The image is
        // centred because subtraction binds tighter than >>: a width of 200 gives (640 - 200) >> 1
        // = 220.
        if (id == logoScreenId) {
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
        if (id == splashScreenId) {
            graphics.setColor(0x000);
            graphics.fillRect(0, 0, 640, 360);

            if (hasImage(51)) {
                graphics.drawImage(getImage(51), 0, 0, 0);
            }
        }

        // Two ids per block, both with string 251.
        if (id > kindDouble - 1 && id < kindDouble + 2) {
            drawButton(graphics, id - kindDouble, left, top, boxWidth, boxHeight, true, 251, false, rtl);
        }

        if (id > kindDouble + 2 - 1 && id < kindDouble + 4) {
            drawButton(graphics, id - kindDouble - 2, left, top, boxWidth, boxHeight, false, 251, false, rtl);
        }

        // Info screen: background, focus box, then the lines of the current slot centred at x 320
        // from y 85, one font line apart.
        if (id == infoScreenId) {

            if (canvas.backgroundImage != null) {
                graphics.drawImage(canvas.backgroundImage, 0, 0, 0);
            } else {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 640, 360);

            }

            drawFocus(graphics, focusX, focusY, 80, 80);

            int pos = 85;
            for (int row = 0; row < screenItems[screenIndex].size(); row++) {
                textFont.drawText(graphics, screenItems[screenIndex].elementAt(row).toString(), 320, pos, 1, rtl);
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
            for (int cell = 0; cell < helpLines.size(); cell++) {

                // "#image:N" lines embed picture N
                if (helpLines.elementAt(cell).toString().startsWith("#image:")) {
                    // The number after the 7-character "#image:" prefix is 1-based, so "#image:1"
                    // draws image 103. The image is drawn only if part of it falls inside the band
                    // after scrolling.
                    int imageIndex;
                    if ((getImage((imageIndex = Integer.parseInt(helpLines.elementAt(cell).toString().substring(7)) - 1) + 103 ).getHeight()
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
                        textFont.drawText(graphics, helpLines.elementAt(cell).toString(), col, pos - scrollY, 0, rtl);
                    }
                    pos += 20;
                }

            }

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);

            // Image 20 is drawn at every x from 0 to 639 on y 30 and y 285, framing the help band.
            for (int cell = 0; cell < 640; cell++) {
                graphics.drawImage(getImage(20), cell, 30, 0);
                graphics.drawImage(getImage(20), cell, 285, 0);
            }

            int h = getImage(baseFrame).getHeight();
            int h2 = uiSprite.getHeight();
            // Transform 5 is Sprite.TRANS_ROT90, turning the arrows to point vertically; it is
            // reset to 0 afterwards because other blocks share arrowSprite and expect it
            // unrotated.
            arrowSprite.setTransform(0x0005);
            if (scrollY > 0) {
                if (focusIndex == -1) {
                    arrowSprite.setFrame(1);
                } else {
                    arrowSprite.setFrame(3);
                }
                arrowSprite.setPosition(303 , layoutRects[6][1]);
                arrowSprite.paint(graphics);
            }


            // With textHeight 400 the lower arrow shows until scrollY reaches 155.
            if (scrollY < textHeight - 245) {
                if (focusIndex == -2) {
                    arrowSprite.setFrame(0);
                } else {
                    arrowSprite.setFrame(2);
                }
                arrowSprite.setPosition(303, layoutRects[7][3] - 34);
                arrowSprite.paint(graphics);
            }
            arrowSprite.setTransform(0);
        }

        // Six option rows: rows 0, 1, 2 and 5 take their sprite from a two-entry table by the
        // current index and get side arrows, rows 3 and 4 are fixed 211 and 212. Each row also
        // writes its number to activeRow.
        if (id > actionButtonStart - 1 && id < actionButtonStart + 6) {

            int pos = id - actionButtonStart;
            int sprite = 0;
            boolean arrows = false;

            switch (pos) {
                case 0:
                    sprite = confirmKeys[navIndex];
                    arrows = true;
                    activeRow = 0;
                    break;
                case 1:
                    sprite = actionButtonIds[confirmIndex];
                    arrows = true;
                    activeRow = 1;
                    break;
                case 2:
                    sprite = toggleButtonIds[actionIndex];
                    arrows = true;
                    activeRow = 2;
                    break;
                case 3:
                    sprite = 211;
                    activeRow = 3;
                    break;
                case 4:
                    sprite = 212;
                    activeRow = 4;
                    break;
                case 5:
                    sprite = stateButtonIds[lastState];
                    arrows = true;
                    activeRow = 5;
                    break;
            }

            drawButtonEx(graphics, 0, left, top, boxWidth, boxHeight, true, sprite, false, -1, rtl);

            if (arrows) {
                // Centres the arrows vertically: a 50-pixel box with a 34-pixel arrow gives (50 -
                // 34) >> 1 = 8. The left arrow sits on the box's left edge and the right arrow
                // flush with its right edge.
                int inset = (boxHeight - arrowSprite.getHeight()) >> 1;
                if (focusIndex == -3) {
                    arrowSprite.setFrame(1);
                } else {
                    arrowSprite.setFrame(3);
                }
                arrowSprite.setPosition(left, top + inset);
                arrowSprite.paint(graphics);

                if (focusIndex == -4) {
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
        if (id > actionButtonStart + 6 - 1 && id < actionButtonStart + 12) {
            int pos = id - actionButtonStart - 6;
            int sprite = 0;
            boolean arrows = false;

            switch (pos) {
                case 0:
                    sprite = confirmKeys[navIndex];
                    arrows = true;
                    break;
                case 1:
                    sprite = actionButtonIds[confirmIndex];
                    arrows = true;
                    break;
                case 2:
                    sprite = toggleButtonIds[actionIndex];
                    arrows = true;
                    break;
                case 3:
                    sprite = 211;
                    break;
                case 4:
                    sprite = 212;
                    break;
                case 5:
                    sprite = stateButtonIds[lastState];
                    arrows = true;
                    break;
            }

            drawButtonEx(graphics, 0, left, top, boxWidth, boxHeight, false, sprite, false, -1, rtl);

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
        // two table-driven rows with arrows and a fixed sprite 176 that sets activeRow to 4.
        if (id > infoButtonStart - 1 && id < infoButtonStart + 3) {

            int pos = 146;
            if (screenItems[8] != null) {
                for (int row = 0; row < screenItems[8].size(); row++) {
                    textFont.drawText(graphics, screenItems[8].elementAt(row).toString(), 320, pos, 1, rtl);
                    pos += textFont.lineHeight;
                }
            }

            int sub = id - infoButtonStart;
            int sprite = 0;
            boolean arrows = false;

            switch (sub) {
                case 0:
                    sprite = confirmKeys[navIndex];
                    arrows = true;
                    activeRow = 0;
                    break;
                case 1:
                    sprite = actionButtonIds[confirmIndex];
                    arrows = true;
                    activeRow = 1;
                    break;
                case 2:
                    sprite = 176;
                    activeRow = 4;
                    break;

            }

            drawButtonEx(graphics, 0, left, top, boxWidth, boxHeight, true, sprite, false, -1, rtl);

            if (arrows) {

                int inset = (boxHeight - arrowSprite.getHeight()) >> 1;
                if (focusIndex == -3) {
                    arrowSprite.setFrame(1);
                } else {
                    arrowSprite.setFrame(3);
                }
                arrowSprite.setPosition(left, top + inset);
                arrowSprite.paint(graphics);

                if (focusIndex == -4) {
                    arrowSprite.setFrame(0);
                } else {
                    arrowSprite.setFrame(2);
                }
                arrowSprite.setPosition(left + boxWidth - arrowSprite.getWidth(), top + inset);
                arrowSprite.paint(graphics);
            }
        }

        // Offsets 3 to 5 repeat the three info buttons with false and plain arrows.
        if (id > infoButtonStart + 2 && id < infoButtonStart + 6) {

            int pos = id - infoButtonStart - 3;
            int sprite = 0;
            boolean arrows = false;

            switch (pos) {
                case 0:
                    sprite = confirmKeys[navIndex];
                    arrows = true;
                    break;
                case 1:
                    sprite = actionButtonIds[confirmIndex];
                    arrows = true;
                    break;
                case 2:
                    sprite = 176;
                    break;
            }

            drawButtonEx(graphics, 0, left, top, boxWidth, boxHeight, false, sprite, false, -1, rtl);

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
        // the size of layoutRects[2], offset by 17, one placed in rect 2 and the other in rect 3.
        if (id == optionScreenId) {
            drawFocus(graphics, focusX, focusY, 80, 80);
            textFont.drawText(graphics, getString(menuIndex + 186), 320, 160, 1, rtl);


            drawIcon(graphics, 320 + 3 * buttonSprite.getWidth() + 3, 195, optionSpriteIds[menuIndex], 8, buttonSprite, 2, false);

            if (arrowSprite != null) {
                int inset = ((layoutRects[2][2] - layoutRects[2][0]) >> 1) - 17;
                int yv = ((layoutRects[2][3] - layoutRects[2][1]) >> 1) - 17;
                if (focusIndex == -3) {
                    arrowSprite.setFrame(1);
                } else {
                    arrowSprite.setFrame(3);
                }
                arrowSprite.setPosition(layoutRects[2][0] + inset, layoutRects[2][1] + yv);
                arrowSprite.paint(graphics);
                if (focusIndex == -4) {
                    arrowSprite.setFrame(0);
                } else {
                    arrowSprite.setFrame(2);
                }
                arrowSprite.setPosition(layoutRects[3][0] + inset, layoutRects[3][1] + yv);
                arrowSprite.paint(graphics);
            }

        }

        if (id == messageScreenId) {

            int size = screenItems[screenIndex].size();
            int pos = 120 - (size * 16 >> 1);


            for (int row = 0; row < size; row++) {
                if (rtl) {
                    textFont.drawText(graphics, screenItems[screenIndex].elementAt(row).toString(), 526, pos - 5 + row * 16, 0, rtl);
                } else {
                    textFont.drawText(graphics, screenItems[screenIndex].elementAt(row).toString(), 114, pos + row * 16, 0, rtl);
                }
            }
        }

	        // Item grid: cells are 67 pixels apart starting at x 186, y 70, four per row. Each
	        // cell paints either the item's own frame inset by 9 pixels or frame 2 of
	        // cursorSprite2, then a frame 0 overlay on the cursor cell and frame 1 elsewhere.
	        if (id == itemGridScreenId) {

	            if (hasImage(7)) {
	                graphics.drawImage(getImage(7), 0, 0, 0);
	            }

	            fontTitle.drawText(graphics, getString(267), 320, 8, 1, rtl);

	            drawFocus(graphics, focusX, focusY, 80, 80);

	            // x pos
	            int pos = 186;
	            // y pos
	            int mid = 70;
	            int sub = 1;

	            if (cursorSprite != null && cursorSprite2 != null) {

		                for (int cell = 0; cell < itemOrder.length; cell++) {
	                    if (headerBytes[itemOrder[cell]] != 0) {
	                        cursorSprite.setFrame(itemOrder[cell]);
	                        cursorSprite.setPosition(pos + 9, mid + 9);
	                        cursorSprite.paint(graphics);
	                    } else {
	                        cursorSprite2.setFrame(2);
	                        cursorSprite2.setPosition(pos, mid);
	                        cursorSprite2.paint(graphics);
	                    }

	                    if (itemCursor == cell) {

	                        cursorSprite2.setFrame(0);
	                    } else {
	                        cursorSprite2.setFrame(1);
	                    }
	                    cursorSprite2.setPosition(pos, mid);
	                    cursorSprite2.paint(graphics);
	                    pos += 67;

	                    // four cells per row
	                    if (sub == 4) {

	                        sub = 1;
	                        pos = 186;
	                        mid += 67;
	                    } else {
	                        sub++;
	                    }
	                }
	            }

		        // Description string 255 plus the item number of the cursor cell.
		        String s1 = getString(255 + itemOrder[itemCursor]);

		        // too wide: split at the last space onto two lines
		        if (textFont.width(s1) < 640) {
		            textFont.drawText(graphics, s1, 320, 285, 1, rtl);
		        } else {
		            // The second line starts at the space itself, so it keeps a leading space.
		            int lastIndexOf = s1.lastIndexOf(32);
		            textFont.drawText(graphics, s1.substring(0, lastIndexOf), 320, 285, 1, rtl);
		            textFont.drawText(graphics, s1.substring(lastIndexOf, s1.length()), 320, 285 + textFont.lineHeight, 1, rtl);
		        }

		    }

	        // High score screen: title string 227 + selectedLevel over image 7.
	        if (id == highScoreScreenId) {
	            if (hasImage(7)) {
	                graphics.drawImage(getImage(7), 0, 0, 0);
	            }

	            fontTitle.drawText(graphics, getString(227 + selectedLevel), 320, 8, 1, rtl);

	            // The list is drawn only with a session, delayFrames other than 400, and at least
	            // one entry; otherwise the else branch picks a message.
	            if (hasSession && delayFrames != 400 && count > 0) {
	                drawFocus(graphics, 63, 180, 80, 80);
	                visibleCount = 9;
	                // keep a row free for the own rank below the top 50
	                if (bestIndex > 50) {
	                    visibleCount--;
	                }

	                int first = firstItem;
	                // Exclusive end rank is the smaller of firstItem + visibleCount and count:
	                // firstItem 5, 9 rows and 12 entries give 12.
	                int pos = firstItem + visibleCount < count ? firstItem + visibleCount : count;
	                int sub = 0;

	                for (int rank = first; rank < pos; rank++) {

	                    // The row for bestIndex uses digitFont; all rows show rank + 1, a name cut
	                    // to 115 pixels and a score right-anchored at x 488.
	                    if (rank == bestIndex) {
	                        digitFont.drawText(graphics, new StringBuffer().append("").append(rank + 1).toString(), 152, 63 + 20 * sub, 4, false);
	                        digitFont.drawTextLimited(graphics, playerNames[rank], 185, 63 + 20 * sub, 4, 115);
	                        // group digits by thousands
	                        String s1 = new StringBuffer().append("").append(playerScores[rank]).toString();
	                        // A score above 1000 gets a space before its last three digits; above
	                        // 1000000 another space goes 7 characters from the end, which after
	                        // the first insert falls before the next three digits. 1234567 becomes
	                        // "1234 567", then "1 234 567"; exactly 1000 stays "1000".
	                        if (playerScores[rank] > 1000) {
	                            s1 = new StringBuffer().append(s1.substring(0, s1.length() - 3)).append(" ").append(s1.substring(s1.length() - 3, s1.length())).toString();
	                        }
	                        if (playerScores[rank] > 1000000) {
	                            s1 = new StringBuffer().append(s1.substring(0, s1.length() - 7)).append(" ").append(s1.substring(s1.length() - 7, s1.length())).toString();
	                        }


	                        digitFont.drawText(graphics, s1, 488, 63 + 20 * sub, 8, false);

	                    } else {
	                        textFont.drawText(graphics, new StringBuffer().append("").append(rank + 1).toString(), 152, 63 + 20 * sub, 4, false);
	                        textFont.drawTextLimited(graphics, playerNames[rank], 185, 63 + 20 * sub, 4, 115);
	                        String s1 = new StringBuffer().append("").append(playerScores[rank]).toString();
	                        if (playerScores[rank] > 1000) {
	                            s1 = new StringBuffer().append(s1.substring(0, s1.length() - 3)).append(" ").append(s1.substring(s1.length() - 3, s1.length())).toString();
	                        }
	                        if (playerScores[rank] > 1000000) {
	                            s1 = new StringBuffer().append(s1.substring(0, s1.length() - 7)).append(" ").append(s1.substring(s1.length() - 7, s1.length())).toString();
	                        }

	                        textFont.drawText(graphics, s1, 488, 63 + 20 * sub, 8, false);

	                    }
	                    sub++;
	                }
	                // A rank beyond 50 adds a ruled line and a "50+" row with lastRankLabel and
	                // myScore, which is printed without digit grouping.
	                if (bestIndex > 50) {
	                    graphics.setColor(0xFFFFFF);
	                    graphics.drawLine(155, 223, 485, 223);

	                    digitFont.drawText(graphics, "50+", 152, 225, 4, false);

	                    digitFont.drawTextLimited(graphics, lastRankLabel, 195, 225, 4, 115);

	                    digitFont.drawText(graphics, new StringBuffer().append("").append(myScore).toString(), 488, 225, 8, false);
	                }

	                int h = getImage(baseFrame).getHeight();
	                int h2 = arrowSprite.getHeight();

	                int inset = ((layoutRects[2][2] - layoutRects[2][0]) >> 1) - 17;
	                int yv = ((layoutRects[2][3] - layoutRects[2][1]) >> 1) - 17;
	                // The scroll arrows sit in layoutRects[4] and [5] with the offsets of rect 2;
	                // the upper one needs firstItem above 0 and the lower one more entries below
	                // the window.
	                if (firstItem > 0) {
	                    if (focusIndex == -3) {
	                        arrowSprite.setFrame(1);
	                    } else {
	                        arrowSprite.setFrame(3);
	                    }
	                    arrowSprite.setPosition(layoutRects[4][0] + inset, layoutRects[4][1] + yv);
	                    arrowSprite.paint(graphics);
	                }
	                if (firstItem + visibleCount < count) {
	                    if (focusIndex == -4) {
	                        arrowSprite.setFrame(0);
	                    } else {
	                        arrowSprite.setFrame(2);
	                    }
	                    arrowSprite.setPosition(layoutRects[5][0] + inset, layoutRects[5][1] + yv);
	                    arrowSprite.paint(graphics);
	                }
	            } else {
	                // The fallback runs during painting and calls openScreen(screens[5], 4) with a
	                // chosen slot. With canContinue, an empty list gives slot 9 unless delayFrames
	                // is 402, and delayFrames 402 gives slot 8. Then delayFrames 400 always ends
	                // with slot 1, even after slot 9 was chosen; an empty list not yet handled
	                // also gives slot 1, and resumeMode 1 gives slot 2.
	                boolean flag = false;

	                if (canContinue) {
	                    if (count < 1 && hasSession && delayFrames != 402) {
	                        flag = true;
	                        screenIndex = 9;
	                        openScreen(screens[5], 4);

	                    } else if (delayFrames == 402 && hasSession) {
	                        flag = true;
	                        screenIndex = 8;
	                        openScreen(screens[5], 4);

	                    }
	                }
	                if (delayFrames == 400 || (count < 1 && hasSession && !flag)) {
	                    screenIndex = 1;
	                    openScreen(screens[5], 4);
	                } else if (resumeMode == 1 && hasSession && !flag) {
	                    screenIndex = 2;
	                    openScreen(screens[5], 4);
	                }

	                // Whatever was chosen, slot 3 is then drawn centred as on the message screen,
	                // with the focus box given the start y and total height.
	                int size = screenItems[3].size();
	                int pos = 120 - (size * 16 >> 1);
	                drawFocus(graphics, 120 - (size * 16 >> 1), 16 * size, 80, 80);
	                for (int row = 0; row < size; row++) {
	                    if (rtl) {
	                        textFont.drawText(graphics, screenItems[3].elementAt(row).toString(), 526, pos - 5 + row * 16, 0, rtl);
	                    } else {
	                        textFont.drawText(graphics, screenItems[3].elementAt(row).toString(), 114, pos + row * 16, 0, rtl);
	                    }
	                }
	            }



	       }



	        // Selection screen: title string 194. The arrows need hasPaging(); the upper one is
	        // drawn when hasSavedSelection() is true, at rect 0's top, and the lower one when
	        // hasUnsavedChange() is true, 34 pixels above rect 1's bottom.
	        if (id == selectionScreenId) {

	            if (canvas.backgroundImage != null) {
	                graphics.drawImage(canvas.backgroundImage, 0, 0, 0);
	            } else {
	                graphics.setColor(0x000000);
	                graphics.fillRect(0, 0, 640, 360);

	            }

	            drawFocus(graphics, focusX, focusY, 80, 80);

	            fontTitle.drawText(graphics, getString(194), 320, 60, 1, rtl);


	            if (arrowSprite != null && hasPaging()) {
	                arrowSprite.setTransform(0x0005);
	                if (hasSavedSelection()) {
	                    if (focusIndex == -1) {
	                        arrowSprite.setFrame(1);
	                    } else {
	                        arrowSprite.setFrame(3);
	                    }
	                    arrowSprite.setPosition(layoutRects[0][0] + 23, layoutRects[0][1]);
	                    arrowSprite.paint(graphics);
	                }
	                if (hasUnsavedChange()) {
	                    if (focusIndex == -2) {
	                        arrowSprite.setFrame(0);
	                    } else {
	                        arrowSprite.setFrame(2);
	                    }
	                    arrowSprite.setPosition(layoutRects[1][0] + 23, layoutRects[1][3] - 34);
	                    arrowSprite.paint(graphics);
	                }
	                arrowSprite.setTransform(0);
	            }
	        }


	        // Name entry: title string 219. A non-empty hintText adds caption 234 and the hint
	        // above; both branches end with label 235 and the entry field.
	        if (id == nameEntryScreenId) {
	            if (hasImage(7)) {
	                graphics.drawImage(getImage(7), 0, 0, 0);
	            }

	            fontTitle.drawText(graphics, getString(219), 320, 8, 1, rtl);

	            if (hintText != null && !hintText.equals(new String(""))) {
	                textFont.drawText(graphics, getString(234), 320, 57, 1, rtl);

	                textFont.drawText(graphics, hintText, 320, 77, 1, rtl);
	                drawFocus(graphics, focusX, focusY, 80, 80);

	                textFont.drawText(graphics, getString(235), 320, 100, 1, rtl);
	                entryField.draw(graphics);
	            } else {
	                drawFocus(graphics, focusX, focusY, 80, 80);
	                textFont.drawText(graphics, getString(235), 320, 100, 1, rtl);
	                entryField.draw(graphics);
	            }
        }


	        // Title screen picks one of three backgrounds: the canvas image when menuState is 2 on
	        // screens[5], the animated scene while clipOpen is false, otherwise image 7.
	        if (id == titleScreenId) {

	            if ((menuState == 2 && currentScreen == screens[5])) {

	                if (canvas.backgroundImage != null) {
	                    graphics.drawImage(canvas.backgroundImage, 0, 0, 0);
	                } else {
	                    graphics.setColor(0x000000);
	                    graphics.fillRect(0, 0, 640, 360);
	                }

	            } else if (!clipOpen) {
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
	                    animIndex = animIndex < 1 ? ++animIndex : (byte) 0;
	                    animStep = animStep < 3 ? ++animStep : (byte) 0;
	                    lastAnimTime = System.currentTimeMillis();
	                }
	                if (System.currentTimeMillis() - lastBlinkTime > 2000L) {
	                    blinkState = blinkState == 2 ? (byte) 0 : (byte) 2;
	                    lastBlinkTime = System.currentTimeMillis();
	                }
	            } else if (hasImage(7)) {
	                graphics.drawImage(getImage(7), 0, 0, 0);
	            }


	            drawFocus(graphics, focusX, focusY, 80, 80);

	            // The logo is skipped on screens[5]. Clipping to image 47's rectangle keeps the
	            // moving image 48 inside the logo; with a logo 300 pixels wide the sweep stops
	            // after 61 paints, when scrollX reaches 305. scrollX is not reset here.
	            if (currentScreen != screens[5] && hasImage(46) && hasImage(47)) {

	                graphics.setClip((640 - getImage(47).getWidth()) >> 1, 10, getImage(47).getWidth() - 0, getImage(47).getHeight());
	                graphics.drawImage(getImage(47), (640 - getImage(47).getWidth()) >> 1, 10, 0);
	                // slide the highlight across the logo once
	                if (hasUpdate) {
	                    graphics.drawImage(getImage(48), ((640 - getImage(46).getWidth()) >> 1) + scrollX, 10, 0);

	                    scrollX += 5;
	                    if (scrollX > getImage(46).getWidth()) {
	                        hasUpdate = false;
	                        scrollDoneTime = System.currentTimeMillis();
	                    }
	                }
	                // The full-screen clip is restored before image 46 is drawn over the sweep.
	                graphics.setClip(0, 0, 640, 360);

	                graphics.drawImage(getImage(46), (640 - getImage(46).getWidth()) >> 1, 10, 0);
	            }
	            if (arrowSprite != null && hasPaging()) {
	                arrowSprite.setTransform(0x0005);
	                if (hasSavedSelection()) {
	                    if (focusIndex == -1) {
	                        arrowSprite.setFrame(1);
	                    } else {
	                        arrowSprite.setFrame(3);
	                    }
	                    arrowSprite.setPosition(layoutRects[0][0] + 23, layoutRects[0][1]);
	                    arrowSprite.paint(graphics);
	                }
	                if (hasUnsavedChange()) {
	                    if (focusIndex == -2) {
	                        arrowSprite.setFrame(0);
	                    } else {
	                        arrowSprite.setFrame(2);
	                    }
	                    arrowSprite.setPosition(layoutRects[1][0] + 23, layoutRects[1][3] - 34);
	                    arrowSprite.paint(graphics);
	                }
	                arrowSprite.setTransform(0);
	            }

	      }

	            // Loading screen: the same animation runs only when image 6 exists and animSprite
	            // is set. The label is string 253 followed by three copies of string 254,
	            // right-anchored at x 620.
	            if (id == loadingScreenId) {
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
	                            animIndex = animIndex < 1 ? ++animIndex : (byte) 0;
	                            animStep = animStep < 3 ? ++animStep : (byte) 0;
	                            lastAnimTime = System.currentTimeMillis();
	                        }
	                        if (System.currentTimeMillis() - lastBlinkTime > 2000L) {
	                            blinkState = blinkState == 2 ? (byte) 0 : (byte) 2;
	                            lastBlinkTime = System.currentTimeMillis();
	                        }
	                    }
	                }

	                if (fontSmall != null && getString(253) != null) {
	                    fontSmall.drawText(graphics, new StringBuffer().append(getString(253)).append(getString(254)).append(getString(254)).append(getString(254)).toString(), 620, 340, 8, rtl);
	                }

	                if (hasImage(46) && hasImage(47)) {
	                    graphics.drawImage(getImage(47), (640 - getImage(47).getWidth()) >> 1, 10, 0);
	                    graphics.drawImage(getImage(46), (640 - getImage(46).getWidth()) >> 1, 10, 0);
	                }

	                // progress bar of tiles, fixed point with 10 fraction bits
	                if (rtl) {
	                    int endX = 640 - edgeMargin - (655360 / maxProgress * progress >> 10);
	                    for (int cell = 640 - edgeMargin; cell > endX; cell -= tileImage.getWidth() << 1) {
	                        graphics.drawImage(tileImage, cell, 330, 0);
	                    }
	                } else {
	                    int barEnd;
	                    // The left-to-right bar stops at 355 when actionIndex is nonzero and
	                    // redrawPending is false, otherwise at 635.
	                    if (actionIndex != 0 && !redrawPending) {
	                        barEnd = 360 - edgeMargin;
	                    } else {
	                        barEnd = 640 - edgeMargin;
	                    }

	                    // The >> applies to the whole sum, as + binds tighter: barEnd 635,
	                    // maxProgress 10, progress 5 gives (5 + 645120 / 10 * 5) >> 10 = 322565 >>
	                    // 10 = 315. Tiles then run from x 5 up to before 315.
	                    int targetX = edgeMargin + (barEnd - edgeMargin << 10) / maxProgress * progress >> 10;

	                    for (int cell = edgeMargin; cell < targetX; cell += tileImage.getWidth() << 1) {
	                        graphics.drawImage(tileImage, cell, 330, 0);
	                    }
	                }
	                // Every fifth loading paint calls startWorker(startDelay), tying the work pace
	                // to the paint rate.
	                frameCounter++;
	                if (frameCounter == 5) {
	                    startWorker(startDelay);
	                    frameCounter = 0;
	                }
	            }

	            // Bottom buttons: offsets 0, 1, 5 and 6 are fixed sprites 195, 196, 197 and 200
	            // that set activeRow to -1; offsets 2, 3 and 4 use the two-entry tables with
	            // arrows and set activeRow 0, 1 and 5.
	            if (id > bottomButtonStart - 1 && id < bottomButtonStart + 8) {

	                int pos = id - bottomButtonStart;
	                int sprite = 0;
	                boolean arrows = false;

	                switch (pos) {
	                    case 0:
	                        sprite = 195;
	                        activeRow = -1;
	                        break;
	                    case 1:
	                        sprite = 196;
	                        activeRow = -1;
	                        break;
	                    case 2:
	                        sprite = confirmKeys[navIndex];
	                        arrows = true;
	                        activeRow = 0;
	                        break;
	                    case 3:
	                        sprite = actionButtonIds[confirmIndex];
	                        arrows = true;
	                        activeRow = 1;
	                        break;
	                    case 4:
	                        sprite = stateButtonIds[lastState];
	                        arrows = true;
	                        activeRow = 5;
	                        break;
	                    case 5:
	                        sprite = 197;
	                        activeRow = -1;
	                        break;
	                    case 6:
	                        sprite = 200;
	                        activeRow = -1;
	                        break;
	                }

	                drawButtonEx(graphics, 0, left, top, boxWidth, boxHeight, true, sprite, false, -1, rtl);

	                if (arrows) {
	                    int inset = (boxHeight - arrowSprite.getHeight()) >> 1;
	                    if (focusIndex == -3) {
	                        arrowSprite.setFrame(1);
	                    } else {
	                        arrowSprite.setFrame(3);
	                    }
	                    arrowSprite.setPosition(left, top + inset);
	                    arrowSprite.paint(graphics);

	                    if (focusIndex == -4) {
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
	            if (id > bottomButtonStart + 7 && id < bottomButtonStart + 16) {
	                int pos = id - bottomButtonStart - 8;
	                int sprite = 0;
	                boolean arrows = false;

	                switch (pos) {
	                    case 0:
	                        sprite = 195;
	                        break;
	                    case 1:
	                        sprite = 196;
	                        break;
	                    case 2:
	                        sprite = confirmKeys[navIndex];
	                        arrows = true;
	                        break;
	                    case 3:
	                        sprite = actionButtonIds[confirmIndex];
	                        arrows = true;
	                        break;
	                    case 4:
	                        sprite = stateButtonIds[lastState];
	                        arrows = true;
	                        break;
	                    case 5:
	                        sprite = 197;
	                        break;
	                    case 6:
	                        sprite = 200;
	                        break;
	                }

	                drawButtonEx(graphics, 0, left, top, boxWidth, boxHeight, false, sprite, false, -1, rtl);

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
}
