/*
 * Builds the menu pages once and then draws single menu entries from them. buildMenu loads fonts
 * and resources for the current languageIndex. It then fills slots of the static pages array, each
 * with a group, header or backdrop lists, shared navigation lists and panels from addPanel or
 * addFlatPanel. Panel text ids come from a base, an offset and the shared pendingCount. drawItem
 * draws one entry with a background image, an optional selector sprite frame and its text, picking
 * the font by text range and by active and highlighted state. Everything is static, so these steps
 * share one set of fields across all pages.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuScreen {

    /**
     * Ten pairs of ints; no code here reads them.
     */
    public int[][] itemSpans = {{1, 1}, {4, 2}, {6, 2},
                {20, 4}, {20, 4}, {20, 4}, {6, 6}, {6, 6}, {6, 6}, {6, 6}};
    public byte[] dataBytes;
    public byte loadMode;
    public static Vector[] pages;
    public static boolean initialized = false;
    /**
     * Twelve slots; loadPageTable fills slot 11 with the result of wrapText.
     */
    public static Vector[] pageItems = new Vector[12];
    public static Vector selectedList = null;
    public static int rowCount, colCount, gridX, gridY;
    /**
     * pageIndex, stepCounter and lastTime are shared by all pages; buildMenu only increments
     * stepCounter.
     */
    public static long lastTime = 0L;
    public static int pageIndex = 0;
    public static int stepCounter = 0;
    public static Sprite selector;
    public static byte[] sideIcons = {40, 43, 44, 43};
    public static byte iconBackdrop = (byte) 101;
    public static byte iconPlay = (byte) 103;
    public static byte iconSound = (byte) 105;
    public static byte iconHelp = (byte) 106;
    public static byte iconQuit = (byte) 107;
    public static byte iconPause = (byte) 108;
    public static byte iconMusic = (byte) 109;
    public static byte defaultTone = (byte) 110;
    public static byte iconReset = (byte) 111;
    public static byte iconLevel = (byte) 112;
    public static byte altTone = (byte) 114;
    public static byte iconOptions = (byte) 115;
    public static byte iconInfo = (byte) 116;
    /**
     * Gap between the two state text ids of each panel: addPanel and addFlatPanel read it, so it
     * must be set to the size of a panel group before that group is added.
     */
    public static int pendingCount = 0;
    public static boolean pendingRefresh = false;
    /**
     * Flipped by drawItem once for each active entry drawn while pendingRefresh is true; it picks
     * which background image an active entry shows.
     */
    public static boolean canInput = true;
    public static Image imageOff;
    public static Image image;
    public static byte toggleMode = (byte) 0;
    /**
     * The values isFrameIndex tests against, 2 and 6.
     */
    public static final int[] frameIndexes = {2, 6};
    private static Object[] resourceCache;
    public static final int kindSmall;
    public static final int kindLeft;
    public static final int levelButtonStart;
    public static final int soundButtonStart;
    public static final int backButtonStart;
    public static final int actionButtonStart;
    public static final int centerButtonStart;
    public static final int cardButtonStart;
    public static final int iconSlotStart;
    public static final int bottomButtonStart;
    public static final int kindWide;
    public static final int infoButtonStart;
    public static final int kindDouble;
    public static App app;
    public static BitmapFont fontNormal;
    public static BitmapFont fontFocus;
    public static BitmapFont fontSmall;
    public static BitmapFont fontSmallSelected;
    public static BitmapFont fontPlain;
    public static BitmapFont fontHighlight;
    public static BitmapFont fontTitle;
    public static InputField entryField;
    public static String locale;
    public static int languageIndex;
    public static boolean isLocked;
    public static boolean isHidden;
    public static boolean hasFullVersion;

    /**
     * Each stepCounter++ marks a finished stage, thirteen in all, so adding or removing a stage
     * changes the final count. Resource ids for the fonts are 126 + 2*languageIndex and 127 +
     * 2*languageIndex; for example, languageIndex 1 gives 128 and 129.
     */
    public static final void buildMenu() throws Exception {
        stepCounter++;
        loadFrames(new int[]{126 + (languageIndex << 1), 127 + (languageIndex << 1)}, 1);
        loadAssets();
        stepCounter++;
        // The bytes for these ids are read only between the loadFrames call above and the
        // unloadFrames call below, so both calls must keep that order around the createFont calls.
        fontNormal = createFont(loadBytes(127 + (languageIndex << 1)), 18, -2, 0, 16777215);
        fontFocus = createFont(loadBytes(127 + (languageIndex << 1)), 18, -2, 0, 16729671);
        fontPlain = createFont(loadBytes(127 + (languageIndex << 1)), 18, -2, 0, 13421772);
        fontHighlight = createFont(loadBytes(127 + (languageIndex << 1)), 18, -2, 0, 13515068);
        fontTitle = createFont(loadBytes(126 + (languageIndex << 1)), 20, -2, 0, 16777215);
        unloadFrames(new int[]{126 + (languageIndex << 1), 127 + (languageIndex << 1)}, 1);
        stepCounter++;
        // setLanguage runs only for a languageIndex other than -1.
        if (languageIndex != -1) {
            setLanguage(0, languageIndex);
        }
        loadPageTable();
        stepCounter++;
        entryField.setStyle(20, 10, 16777215);
        // x is (640 - entryField.update()) >> 1; for example, if update() returns 200, x is 220,
        // and y is fixed at 179.
        entryField.setPosition((640 - entryField.update()) >> 1, 179);
        // Six icon slots, iconSlotStart through iconSlotStart + 5, take images 21 to 26 in order.
        addIcon(iconSlotStart, loadImage(21));
        addIcon(iconSlotStart + 1, loadImage(22));
        addIcon(iconSlotStart + 2, loadImage(23));
        addIcon(iconSlotStart + 3, loadImage(24));
        addIcon(iconSlotStart + 4, loadImage(25));
        addIcon(iconSlotStart + 5, loadImage(26));
        stepCounter++;
        // These button lists are built once and the same Vector objects are passed to attach on
        // many pages below; leftButtonCopy has the same arguments as leftButton but is a separate
        // list.
        Vector leftButton;
        addButton(leftButton = newList(), altTone, 5, 355, 40, 40, 36);
        Vector leftButtonCopy;
        addButton(leftButtonCopy = newList(), altTone, 5, 355, 40, 40, 36);
        Vector rightButton;
        addButton(rightButton = newList(), iconOptions, 635, 355, 40, 40, 40);
        Vector backdrop;
        addButton(backdrop = newList(), iconBackdrop, 0, 0, 400, 60, 20);
        pages[2] = makeGroup(160, 60, true);
        attach(pages[2], backdrop);
        // With pendingCount 8, level panel n gets text id levelButtonStart + n for state 1 and
        // levelButtonStart + 8 + n for state 0; for example, panel 3 uses base + 3 and base + 11.
        pendingCount = 8;
        int levelSlot = -1;
        while (++levelSlot < 8) {
            addPanel(pages[2], levelSlot, 8, levelSlot, levelButtonStart);
        }
        attach(pages[2], leftButton);
        attach(pages[2], rightButton);
        setSelected(pages[2], 0);
        setCheckbox(pages[2], 6, isLocked);
        setCheckbox(pages[2], 2, isHidden);
        stepCounter++;
        pages[3] = newPage();
        pages[3] = makeGroup(160, 60, true);
        attach(pages[3], backdrop);
        pendingCount = 6;
        int actionSlot = -1;
        while (++actionSlot < 6) {
            addPanel(pages[3], actionSlot, 8, actionSlot, actionButtonStart);
        }
        // pendingCount is reset to 1 for the single kindSmall panel, so its two state ids are
        // kindSmall and kindSmall + 1.
        pendingCount = 1;
        addPanel(pages[3], 6, 8, 0, kindSmall);
        attach(pages[3], leftButton);
        attach(pages[3], rightButton);
        setCheckbox(pages[3], 2, false);
        selectFirstSelectable(pages[3]);
        stepCounter++;
        pages[10] = newPage();
        pages[10] = makeGroup(160, 60, true);
        attach(pages[10], backdrop);
        pendingCount = 6;
        int centerSlot = -1;
        while (++centerSlot < 6) {
            addPanel(pages[10], centerSlot, 8, centerSlot, centerButtonStart);
        }
        pendingCount = 1;
        addPanel(pages[10], 6, 8, 0, kindSmall);
        setCheckbox(pages[3], 3, locale != null && locale.length() >= 4);
        attach(pages[10], leftButton);
        attach(pages[10], rightButton);
        setSelected(pages[10], 0);
        setCheckbox(pages[10], 4, false);
        pages[6] = newPage();
        pages[6] = makeGroup(160, 60, true);
        Vector cardBackdrop;
        addButton(cardBackdrop = newList(), iconBackdrop, 0, 0, 400, 60, 20);
        attach(pages[6], cardBackdrop);
        Vector cardExtra = newList();
        attach(pages[6], cardExtra);
        pendingCount = 3;
        int cardSlot = -1;
        while (++cardSlot < 3) {
            addPanel(pages[6], cardSlot, 8, cardSlot, cardButtonStart);
        }
        attach(pages[6], leftButton);
        attach(pages[6], rightButton);
        setSelected(pages[6], 0);
        setCheckbox(pages[6], 1, isHidden);
        stepCounter++;
        pages[4] = newPage();
        pages[4] = makeGroup(160, 60, true);
        Vector backBackdrop;
        addButton(backBackdrop = newList(), iconBackdrop, 0, 0, 400, 60, 20);
        attach(pages[4], backBackdrop);
        pendingCount = 6;
        int backSlot = -1;
        while (++backSlot < 6) {
            addPanel(pages[4], backSlot, 8, backSlot, backButtonStart);
        }
        setCheckbox(pages[4], 2, false);
        pendingCount = 1;
        addPanel(pages[4], 6, 8, 0, kindSmall);
        attach(pages[4], leftButton);
        attach(pages[4], rightButton);
        setSelected(pages[4], 0);
        pages[14] = newPage();
        pages[14] = makeGroup(160, 60, true);
        Vector bottomBackdrop;
        addButton(bottomBackdrop = newList(), iconBackdrop, 0, 0, 400, 60, 20);
        attach(pages[14], bottomBackdrop);
        pendingCount = 8;
        int bottomSlot = -1;
        while (++bottomSlot < 8) {
            addPanel(pages[14], bottomSlot, 8, bottomSlot, bottomButtonStart);
        }
        setCheckbox(pages[14], 4, false);
        pendingCount = 1;
        addPanel(pages[14], 8, 8, 0, kindSmall);
        attach(pages[14], leftButton);
        attach(pages[14], rightButton);
        setSelected(pages[14], 0);
        // Without the full version, entry 2 of this page gets setCheckbox with false.
        if (!hasFullVersion) {
            setCheckbox(pages[14], 2, false);
        }
        stepCounter++;
        pages[1] = newPage();
        pages[1] = makeGroup(220, 60, true);
        Vector infoBackdrop;
        addButton(infoBackdrop = newList(), iconBackdrop, 0, 0, 400, 60, 20);
        attach(pages[1], infoBackdrop);
        pendingCount = 3;
        int infoSlot = -1;
        while (++infoSlot < 3) {
            addPanel(pages[1], infoSlot, 8, infoSlot, infoButtonStart);
        }
        // This page starts with entry 2 selected and attaches only leftButtonCopy, not the right
        // button.
        setSelected(pages[1], 2);
        setCheckbox(pages[1], 1, false);
        attach(pages[1], leftButtonCopy);
        // Header-and-text layout shared by pages 15, 5 and 20: a header list, the two navigation
        // lists, a kindLeft panel and a kindSmall panel, all with pendingCount 1.
        pages[15] = makeGroup(270, 60, true);
        Vector helpHeader;
        addButton(helpHeader = newList(), iconHelp, 0, 0, 0, 0, 20);
        attach(pages[15], helpHeader);
        attach(pages[15], leftButton);
        attach(pages[15], rightButton);
        pendingCount = 1;
        addPanel(pages[15], 0, 8, 0, kindLeft);
        addPanel(pages[15], 1, 8, 0, kindSmall);
        pages[5] = makeGroup(270, 60, true);
        Vector musicBackdrop;
        addButton(musicBackdrop = newList(), iconBackdrop, 0, 0, 400, 60, 20);
        attach(pages[5], musicBackdrop);
        Vector musicHeader;
        addButton(musicHeader = newList(), iconMusic, 0, 0, 0, 0, 20);
        attach(pages[5], musicHeader);
        attach(pages[5], leftButton);
        attach(pages[5], rightButton);
        pendingCount = 1;
        addPanel(pages[5], 0, 8, 0, kindLeft);
        addPanel(pages[5], 1, 8, 0, kindSmall);
        stepCounter++;
        // Page 19 attaches no navigation lists; its two kindDouble panels use ids kindDouble + 0
        // or 1 for state 1 and kindDouble + 2 or 3 for state 0.
        pages[19] = newPage();
        pages[19] = makeGroup(219, 60, true);
        Vector levelHeader;
        addButton(levelHeader = newList(), iconLevel, 0, 0, 400, 60, 20);
        attach(pages[19], levelHeader);
        pendingCount = 2;
        int doubleSlot = -1;
        while (++doubleSlot < 2) {
            addPanel(pages[19], doubleSlot, 8, doubleSlot, kindDouble);
        }
        setSelected(pages[19], 0);
        pages[11] = makeGroup(330, 60, true);
        Vector resetHeader = newList();
        attach(pages[11], resetHeader);
        addButton(resetHeader, iconReset, 0, 0, 400, 60, 20);
        attach(pages[11], resetHeader);
        attach(pages[11], rightButton);
        pendingCount = 1;
        // addFlatPanel places its labels at x 20 with last argument 6, where addPanel uses 320 and
        // 3.
        addFlatPanel(pages[11], 0, 8, 0, kindSmall);
        pages[9] = newPage();
        Vector playHeader = newList();
        attach(pages[9], playHeader);
        addButton(playHeader, iconPlay, 0, 0, 400, 60, 20);
        attach(pages[9], playHeader);
        stepCounter++;
        pages[16] = makeGroup(330, 60, true);
        Vector quitHeader;
        addButton(quitHeader = newList(), iconQuit, 0, 0, 400, 60, 20);
        attach(pages[16], quitHeader);
        attach(pages[16], rightButton);
        pendingCount = 1;
        addPanel(pages[16], 0, 8, 0, kindSmall);
        pages[17] = makeGroup(330, 60, true);
        Vector pauseHeader;
        addButton(pauseHeader = newList(), iconPause, 0, 0, 400, 60, 20);
        attach(pages[17], pauseHeader);
        attach(pages[17], rightButton);
        pendingCount = 1;
        addFlatPanel(pages[17], 0, 8, 0, kindSmall);
        pages[13] = newPage();
        // The only page whose group flag depends on state: it is true only when toggleMode is 0 at
        // build time.
        pages[13] = makeGroup(160, 60, toggleMode == 0);
        Vector soundHeader;
        addButton(soundHeader = newList(), iconSound, 0, 0, 400, 60, 20);
        attach(pages[13], soundHeader);
        // Sound slots map to text ids with pendingCount 8. Slots 0 to 4 use soundButtonStart +
        // slot. Slot 5 takes levelButtonStart + 2 (state 0: + 10). Slots 6 and 7 use
        // soundButtonStart + 5 and + 6, with state-0 ids + 13 and + 14.
        pendingCount = 8;
        int soundSlot = -1;
        while (++soundSlot < 8) {
            if (soundSlot > 5) {
                addPanel(pages[13], soundSlot, 8, soundSlot - 1, soundButtonStart);
            }
            if (soundSlot == 5) {
                addPanel(pages[13], 5, 8, 2, levelButtonStart);
            }
            if (soundSlot < 5) {
                addPanel(pages[13], soundSlot, 8, soundSlot, soundButtonStart);
            }
        }
        setCheckbox(pages[13], 5, isHidden);
        selectFirstSelectable(pages[13]);
        stepCounter++;
        pages[18] = makeGroup(330, 60, true);
        Vector toneBackdrop;
        addButton(toneBackdrop = newList(), iconBackdrop, 0, 0, 400, 60, 20);
        attach(pages[18], toneBackdrop);
        Vector toneHeader;
        addButton(toneHeader = newList(), defaultTone, 0, 0, 0, 0, 20);
        attach(pages[18], toneHeader);
        attach(pages[18], leftButtonCopy);
        attach(pages[18], rightButton);
        attach(pages[18], leftButtonCopy);
        attach(pages[18], rightButton);
        pendingCount = 1;
        addPanel(pages[18], 0, 8, 0, kindSmall);
        stepCounter++;
        pages[20] = makeGroup(270, 60, true);
        Vector infoHeader;
        addButton(infoHeader = newList(), iconInfo, 0, 0, 0, 0, 20);
        attach(pages[20], infoHeader);
        attach(pages[20], leftButton);
        attach(pages[20], rightButton);
        pendingCount = 1;
        addPanel(pages[20], 0, 8, 0, kindLeft);
        addPanel(pages[20], 1, 8, 0, kindSmall);
        pages[21] = makeGroup(160, 60, true);
        Vector wideBackdrop;
        addButton(wideBackdrop = newList(), iconBackdrop, 0, 0, 0, 0, 20);
        attach(pages[21], wideBackdrop);
        attach(pages[21], leftButton);
        attach(pages[21], rightButton);
        // Three kindWide panels use ids kindWide + 0..2 for state 1 and kindWide + 3..5 for state
        // 0.
        pendingCount = 3;
        addPanel(pages[21], 0, 8, 0, kindWide);
        addPanel(pages[21], 1, 8, 1, kindWide);
        addPanel(pages[21], 2, 8, 2, kindWide);
        pendingCount = 1;
        addPanel(pages[21], 3, 8, 0, kindSmall);
    }

    /**
     * Loads resources 151 to 168 and 12 to 17, then calls loadAssets; any exception from either
     * call is caught and dropped, so the caller always continues.
     */
    public static final void loadHints() {
        try {
            loadFrames(new int[]{151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161,
                        162, 163, 164, 165, 166, 167, 168, 12, 13, 14, 15, 16, 17}, 1);
            loadAssets();
        } catch (Exception ex) {
        }
    }

    /**
     * setLanguage runs before the try block, so it runs even when loading 253 and 254 fails.
     */
    public static final void loadCredits() {
        setLanguage(0, languageIndex);
        try {
            loadFrames(new int[]{253, 254}, 1);
            loadAssets();
        } catch (Exception ex) {
        }
    }

    /**
     * Loads the large id list, then loads id 237 by itself, wraps its string with fontNormal at
     * width 410 into pageItems[11], and unloads 237 again. An exception at any step skips the
     * rest, and pageItems[11] keeps its earlier value. fontNormal must already exist, so buildMenu
     * runs this only after creating the fonts.
     */
    public static final void loadPageTable() {
        try {
            loadFrames(new int[]{151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163,
                        164, 165, 166, 167, 168, 177, 178, 179, 180, 181, 182, 183, 184, 195, 196,
                        198, 199, 197, 200, 194, 186, 187, 188, 189, 190, 191, 192, 193, 208, 207,
                        251, 252, 213, 211, 212, 201, 202, 203, 206, 204, 204, 205, 253, 254, 21,
                        22, 23, 24, 25, 26, 218, 219, 220, 221, 222, 223, 224, 225, 226, 227, 228,
                        229, 230, 231, 232, 233, 235, 234, 246, 213, 243, 271, 173, 172, 171, 175,
                        174, 176, 170, 243, 250, 277, 278, 279, 216, 215, 210, 209, 268, 270, 12,
                        13, 14, 15, 16, 17}, 1);
            loadFrames(new int[]{237}, 1);
            loadAssets();
            pageItems[11] = wrapText(fontNormal, loadString(237), 410);
            unloadFrames(new int[]{237}, 1);
        } catch (Exception ex) {
        }
    }

    /**
     * Adds one item holding an empty content list and two single-button label lists, indexed by
     * state. State 1 uses text id textBase + textOffset and state 0 uses textBase + pendingCount +
     * textOffset, both at x 320. For example, with textBase 40, textOffset 2 and pendingCount 6,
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
                addButton(label, textBase + pendingCount + textOffset, 320, 0, 400, 60, 3);
            }
            states[state] = label;
        }
        attach(page, makeItem(itemId, content, states));
    }

    /**
     * Same as addPanel except that the labels sit at x 20 with last argument 6; text ids follow
     * the same textBase + textOffset and textBase + pendingCount + textOffset rule.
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
                addButton(label, textBase + pendingCount + textOffset, 20, 0, 400, 60, 6);
            }
            states[state] = label;
        }
        attach(page, makeItem(itemId, content, states));
    }

    /**
     * Linear scan of frameIndexes; returns true only for 2 or 6.
     */
    public static final boolean isFrameIndex(int value) {
        for (int i = 0; i < frameIndexes.length; i++) {
            if (value == frameIndexes[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes textIndex again as the frame, so the selector sprite, when shown, uses frame number
     * textIndex.
     */
    public static final void drawItem(Graphics g, int textIndex, int x, int y, int width, int height, boolean active, int textBase, boolean highlighted, boolean alignRight) {
        drawItem(g, textIndex, x, y, width, height, active, textBase, highlighted, textIndex, alignRight);
    }

    /**
     * Text x starts 30 pixels inside the left edge when a frame is given, or at 320 otherwise.
     * With alignRight and a frame it is 30 pixels inside the right edge instead. For example, x
     * 100 and width 300 give 130, or 370 when right-aligned. Anchor 4 or 1 has the same value as
     * Graphics.LEFT or HCENTER.
     */
    public static final void drawItem(Graphics g, int textIndex, int x, int y, int width, int height, boolean active, int textBase, boolean highlighted, int frame, boolean alignRight) {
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
            fontSmall.measure(loadString(textId));
            textHeight = fontSmall.height;
        } else {
            fontNormal.measure(loadString(textId));
            textHeight = fontNormal.height;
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
            // With pendingRefresh set, every active entry drawn flips canInput, so drawing two
            // active entries in one pass flips it twice.
            if (pendingRefresh && active) {
                canInput = !canInput;
            }
            if (active) {
                if (canInput) {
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
            g.drawImage(loadImage(10), x + (width >> 1) - (loadImage(10).getWidth() >> 1), y + (height - loadImage(10).getHeight() >> 1), 0x00);
            if (pendingRefresh && active) {
                canInput = !canInput;
            }
            // Active entries show image 8 when canInput is false and image 9 when it is true;
            // inactive entries always show image 8.
            int frameImage = active && !canInput ? 8 : 9;
            if (active) {
                g.drawImage(loadImage(frameImage), x + (width >> 1) - (loadImage(frameImage).getWidth() >> 1), y + (height - loadImage(frameImage).getHeight() >> 1), 0x00);
            }
            if (!active) {
                g.drawImage(loadImage(8), x + (width >> 1) - (loadImage(8).getWidth() >> 1), y + (height - loadImage(8).getHeight() >> 1), 0x00);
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
        // Text bases 151 to 168 use the small fonts: fontSmall when active, fontSmallSelected when
        // not. The method then returns before the other font rules.
        if (textBase >= 151 && textBase <= 168) {
            if (active) {
                fontSmall.drawText(g, loadString(textId), textX, y + textTop, anchor, alignRight);
            } else {
                fontSmallSelected.drawText(g, loadString(textId), textX, y + textTop, anchor, alignRight);
            }
            return;
        }
        // Any other base except 186 picks one of four fonts from the active and highlighted flags:
        // fontFocus, fontNormal, fontHighlight or fontPlain.
        if (textBase != 186) {
            if (active) {
                if (highlighted) {
                    fontFocus.drawText(g, loadString(textId), textX, y + textTop, anchor, alignRight);
                } else {
                    fontNormal.drawText(g, loadString(textId), textX, y + textTop, anchor, alignRight);
                }
            } else if (highlighted) {
                fontHighlight.drawText(g, loadString(textId), textX, y + textTop, anchor, alignRight);
            } else {
                fontPlain.drawText(g, loadString(textId), textX, y + textTop, anchor, alignRight);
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
                    fontNormal.drawText(g, loadString(textId), textX, y + textTop, 4, alignRight);
                    // When right-aligned, the suffix's x is x plus its width as measured by
                    // fontNormal, and it is passed with alignRight false; otherwise its x is the
                    // right edge, x + width.
                    fontNormal.drawText(g, loadString(textBase + suffixOffset), x + fontNormal.measure(loadString(textBase + suffixOffset)), y + textTop, 8, false);
                } else {
                    fontNormal.drawText(g, loadString(textId), textX, y + textTop, 4, alignRight);
                    fontNormal.drawText(g, loadString(textBase + suffixOffset), x + width, y + textTop, 8, alignRight);
                }
            } else if (alignRight) {
                fontPlain.drawText(g, loadString(textId), textX, y + textTop, 4, alignRight);
                // The inactive branch draws with fontPlain but still measures the suffix with
                // fontNormal for its position.
                fontPlain.drawText(g, loadString(textBase + suffixOffset), x + fontNormal.measure(loadString(textBase + suffixOffset)), y + textTop, 8, false);
            } else {
                fontPlain.drawText(g, loadString(textId), textX, y + textTop, 4, alignRight);
                fontPlain.drawText(g, loadString(textBase + suffixOffset), x + width, y + textTop, 8, alignRight);
            }
        }
    }

}
