/*
 * Runs a menu system built from nested Vectors: each screen holds an int[] header at element 0 and
 * a Vector of items at element 1, and each item holds an int[] whose slot 0 is its kind, slot 1
 * its section, slot 2 its flag bits and slot 3 a per-item animation counter. handleKeyEvent routes
 * a key to screen-specific handling and, in mode 0, to handleAction, which moves currentSection
 * between focusable items or edits the focused item's int[]. paintItems runs every frame,
 * advancing the counters and the highlight bar that handleAction later reads through atFirst.
 * switchScreen changes screens and sets transitionFrames, and handleKeyEvent ignores input while
 * that count is above zero.
 */
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuManager {

    public static boolean loaded = false;

    public static final int[] navButtonIds = {173, 171};

    public static final int[] confirmKeys = {175, 174};

    /**
     * Set from navButtonIds, which is declared above it, so its length is already known when this
     * initializer runs.
     */
    public static final int navButtonCount = navButtonIds.length;

    public static final int confirmKeyCount = confirmKeys.length;

    /**
     * Upper bound used when lastState cycles on screens 13 and 3.
     */
    public static final int tabCount = tabIds.length;

    /**
     * Eleven entries, so the four-wide grid on screen 17 has full rows at positions 0 to 7 and a
     * short last row at 8 to 10.
     */
    public static final byte[] itemOrder = {0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11};

    private static DataInputStream resourceStream;

    /**
     * Slot 2 is the y of the first row in paintItems, slot 3 the step between rows, and slots 4
     * and 5 are the action codes that page focus to the previous and next item.
     */
    public static int[] layoutValues;

    public static Vector[] screens;

    public static Vector rootNode = null;

    public static App app;

    public static int screenWidth;

    public static int scrollX;

    public static int scrollY;

    public static Image backgroundImage;

    /**
     * Pairs of small sizes stored per instance, unlike most state here, which is static.
     */
    public int[][] tableSizes = {{1, 1}, {4, 2}, {6, 2}, {20, 4}, {20, 4}, {20, 4}, {6, 6}, {6, 6}, {6, 6}, {6, 6}};

    public byte status;

    public static long timestamp;

    public static int tickCount;

    public static int frameCount = 0;

    public static int scrollOffset = 0;

    public static TextInput textField;

    public static byte itemCursor = 0;

    public static byte navIndex;

    public static byte confirmIndex;

    public static byte menuIndex = 0;

    public static byte lastState;

    public static int count;

    /**
     * Selects which row's keys apply on screens 1, 3 and 13: 0 cycles navIndex, 1 cycles
     * confirmIndex, 5 cycles lastState.
     */
    public static long activeRow = -1L;

    private static long lastKeyTime;

    public static int currentMode;

    public static int currentSection;

    public static boolean isHighlighted;

    public static boolean atFirst;

    public static boolean isDisabled;

    public static int menuDepth;

    /**
     * Read by switchScreen as the transition style: 0, 1, 2 and 4 give different values for
     * transitionFrames, and any other value leaves it unchanged.
     */
    public static int nextSelectedId;

    public static Vector currentScreen;

    public static Vector nextScreen;

    public static Vector currentItems;

    /**
     * While above zero, handleKeyEvent returns at once, so no input is handled during a
     * transition.
     */
    public static int transitionFrames;

    public static byte iconMusic = 109;

    public static byte defaultTone = 110;

    /**
     * Length of a fade in frames; switchScreen uses it to work out transition lengths.
     */
    public static int fadeMax = 32;

    public static Thread worker;

    /**
     * Each screen branch compares currentScreen by identity against an entry of screens. The
     * action values follow the grid code on screen 17: 1 and 6 move vertically, 2 and 5
     * horizontally, and 8 confirms. Branches that return consume the key, and the others fall
     * through to the soft-key and currentMode handling at the end.
     */
    public static final void handleKeyEvent(int keyCode, int action) throws Exception {

        if (transitionFrames > 0) {
            return;
        }

        // On screen 18, left and right cycle menuIndex through 0..5 and skip 2. Going left from 3
        // gives 2, which is then lowered to 1; going right from 1 gives 2, which is then raised to
        // 3.
        if (currentScreen == screens[18]) {
            if ((action == 2) || (action == 5)) {
                if (action == 2) {
                    menuIndex = ((byte) ((menuIndex > 0) ? --menuIndex : (byte) 5));
                    if (menuIndex == 2) {
                        menuIndex--;
                    }

                }
                if (action == 5) {
                    menuIndex = ((byte) ((menuIndex < 5) ? ++menuIndex : (byte) 0));
                    if (menuIndex == 2) {
                        menuIndex++;
                    }
                }
                System.currentTimeMillis();
                return;
            }

        }

        // On the text-entry screen every key except these two is handed to textField and goes no
        // further.
        if ((currentScreen == screens[15])
                && (action != -7 && keyCode != -6)) {
            textField.handleKey(keyCode, action);

            return;
        }

        if (currentScreen == screens[16]) {

            // Moves frameCount by scrollOffset steps. Left clamps at 0, and right is dropped if it
            // would reach count: with frameCount 10, scrollOffset 4 and count 12, right leaves it
            // at 10 and left gives 6.
            if ((action == 2) || (action == 5)) {
                if (action == 2) {
                    frameCount = ((frameCount - scrollOffset) > 0) ? frameCount
                            - scrollOffset
                            : 0;
                }
                if (action == 5) {
                    frameCount = ((frameCount + scrollOffset) < count) ? frameCount
                            + scrollOffset
                            : frameCount;
                }

            }
        }

        // Scroll
        if (currentScreen == screens[11]) {
            // Horizontal scroll in steps of 10, limited on the right to screenWidth - 245.
            if ((action == 1) || (action == 6)) {
                if (action == 1) {
                    scrollX = scrollX > 0 ? scrollX - 10 : 0;
                }
                if (action == 6) {
                    scrollX = scrollX < (screenWidth - 245) ? scrollX + 10
                            : scrollX;
                }
            }
        }

        if (currentScreen == screens[1]) {
            if ((action == 2) || (action == 5) || (action == 8)) {
                // Row 0 cycles navIndex with wrap-around, so left from 0 goes to navButtonCount -
                // 1. The chosen button id then picks the argument for selectMusic.
                if (activeRow == 0) {
                    if (action == 2) {
                        navIndex = (byte) (navIndex > 0 ? --navIndex
                                : navButtonCount - 1);
                    }
                    if ((action == 5) || (action == 8)) {
                        navIndex = ((byte) ((navIndex < navButtonCount - 1) ? ++navIndex
                                : (byte) 0));
                    }
                    if (navButtonIds[navIndex] == 172) {
                        selectMusic(false);
                    }
                    if (navButtonIds[navIndex] == 171) {
                        selectMusic(true);
                    }
                    return;
                }
                // Row 1 cycles confirmIndex the same way, and landing on id 174 calls
                // playFeedback(500).
                if (activeRow == 1) {
                    if (action == 2) {
                        confirmIndex = (byte) (confirmIndex > 0 ? --confirmIndex
                                : confirmKeyCount - 1);
                    }
                    if ((action == 5) || (action == 8)) {
                        confirmIndex = ((byte) ((confirmIndex < confirmKeyCount - 1) ? ++confirmIndex
                                : (byte) 0));
                    }
                    if (confirmKeys[confirmIndex] == 174) {
                        playFeedback(500);
                    }
                    return;
                }

            }
        }

        if (currentScreen == screens[13]) {
            if ((action == 2) || (action == 5) || (action == 1) || (action == 6)
                    || (action == 8)) {
                if (activeRow == 0) {

                    if (action == 2) {
                        navIndex = (byte) (navIndex > 0 ? --navIndex
                                : navButtonCount - 1);
                    }
                    if ((action == 5) || (action == 8)) {
                        navIndex = ((byte) ((navIndex < navButtonCount - 1) ? ++navIndex
                                : (byte) 0));
                    }
                    // Only left, right and fire return here, so up and down on row 0 fall through
                    // to the generic handling below.
                    if ((((action == 2) || (action == 5)) || (action == 8))) {
                        if (navButtonIds[navIndex] == 172) {
                            selectMusic(false);
                        }
                        if (navButtonIds[navIndex] == 171) {
                            selectMusic(true);
                        }
                        return;
                    }

                }
                if (activeRow == 1) {
                    if (action == 2) {
                        confirmIndex = (byte) (confirmIndex > 0 ? --confirmIndex
                                : confirmKeyCount - 1);
                        // Unlike screen 1, a left press on row 1 does not return and goes on to
                        // the generic handling.
                        if (confirmKeys[confirmIndex] == 174) {
                            playFeedback(500);
                        }
                    }
                    if ((action == 5) || (action == 8)) {
                        confirmIndex = ((byte) ((confirmIndex < confirmKeyCount - 1) ? ++confirmIndex
                                : (byte) 0));
                        if (confirmKeys[confirmIndex] == 174) {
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
                                : (byte) 0));
                    }
                    if ((((action == 2) || (action == 5)) || (action == 8))) {
                        return;
                    }
                }

            }
        }

        // Same row handling as screen 1, except that rows 1 and 5 do not return, so the key also
        // reaches the currentMode handling.
        if (currentScreen == screens[3]) {
            if ((action == 2) || (action == 5) || (action == 8)) {

                if (activeRow == 0) {
                    if (action == 2) {
                        navIndex = (byte) (navIndex > 0 ? --navIndex
                                : navButtonCount - 1);
                    }
                    if ((action == 5) || (action == 8)) {
                        navIndex = ((byte) ((navIndex < navButtonCount - 1) ? ++navIndex
                                : (byte) 0));
                    }
                    if (navButtonIds[navIndex] == 172) {
                        selectMusic(false);
                    }
                    if (navButtonIds[navIndex] == 171) {
                        selectMusic(true);
                    }
                    return;
                }
                if (activeRow == 1) {
                    if (action == 2) {
                        confirmIndex = (byte) (confirmIndex > 0 ? --confirmIndex
                                : confirmKeyCount - 1);
                    }
                    if ((action == 5) || (action == 8)) {
                        confirmIndex = ((byte) ((confirmIndex < confirmKeyCount - 1) ? ++confirmIndex
                                : (byte) 0));
                    }
                    if (confirmKeys[confirmIndex] == 174) {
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
                                : (byte) 0));
                    }
                }

            }
        }

        if (currentScreen == screens[17]) {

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

                if (!isSelectable(currentScreen, currentSection)) {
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
        int prvHeight = layoutValues[2];

        for (int nodesize = -1; ++nodesize < currentItems.size();) {
            Vector item = (Vector) currentItems.elementAt(nodesize);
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
                                    : content.length - 1)], 0, prvHeight);
                    drawNode(graphics, (Vector) item.elementAt(1), 0,
                            prvHeight);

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

                    prvHeight += layoutValues[3];
                    break;

                case 3: // '\003'
                    // data[4] chooses which of the two image pairs to draw: elements 3 and 1 when
                    // set, 4 and 2 when clear.
                    boolean flag = data[4] != 0;
                    drawNode(graphics,
                            (Vector) item.elementAt(flag ? 3 : 4),
                            0, prvHeight);
                    drawNode(graphics,
                            (Vector) item.elementAt(flag ? 1 : 2),
                            0, prvHeight);

                    if (currentSection == data[1]) {
                        if (index < data[4] - 1) {
                            index++;
                        }
                    } else if (index > 0) {
                        index--;
                    }

                    prvHeight += layoutValues[3];
                    break;

                case 4: // '\004'
                    int value = data[4];
                    drawNode(graphics, (Vector) item.elementAt(1), 0,
                            prvHeight);
                    // The knob's x scales the position into a track length in data[6]: value 2
                    // with data[5] = 5 and data[6] = 100 gives 2 * 100 / 4 = 50.
                    drawNode(graphics, (Vector) item.elementAt(2),
                            value * data[6] / (data[5] - 1), prvHeight);

                    if (currentSection == data[1]) {
                        if (index < data[4] - 1) {
                            index++;
                        }
                    } else if (index > 0) {
                        index--;
                    }

                    prvHeight += layoutValues[3];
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
                    int predict = computeOffset(currentScreen, currentSection);
                    int autoScr = data[5] - ((data[5] - data[7]) * index)
                            / data[8];

                    // When focus moves, the slide restarts from where the bar is now. It restarts
                    // at full length if the bar was shown last frame; otherwise the counter is 0
                    // and the bar jumps straight to the target.
                    if (data[5] != predict) {
                        index = isHighlighted ? data[8] : 0;
                        data[5] = predict;
                        data[7] = autoScr;
                        autoScr = predict
                                - (((predict - autoScr) * index) / data[8]);
                    }
                    // The bar is drawn only while the focused item has flag bit 4.
                    isHighlighted = (currentNode()[2] & 4) != 0;
                    if (isHighlighted) {
                        drawNode(
                                graphics,
                                (Vector) item.elementAt(1),
                                0, autoScr);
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

    public static final Vector createRootNode() {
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

    public static final void addItem(Vector node, int textId, int x, int y,
            int width, int height, int anchor) {
        // With null content, addEntry makes a type-3 label entry. The extra slot is then replaced
        // by textId, which drawNode passes to drawLabel.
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

        data[1] = ((int) (extra));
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

        // The loop steps back two slots at a time from size - 2 down to index 1. It tracks the
        // least x and y and the greatest right and bottom edges, with 0 as the starting bound on
        // every side.
        int size = node.size();

        while ((size -= 2) >= 1) {
            int[] entry = (int[]) node.elementAt(size);
            int w = entry[2];
            int h = entry[3];
            int x2 = entry[7];
            int y2 = entry[8];

            if (w < left) {
                left = w;
            }

            if (w + x2 > right) {
                right = w + x2;
            }

            if (h < top) {
                top = h;
            }

            if (h + y2 > bottom) {
                bottom = h + y2;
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
                    int[] pixels = (int[]) getPixels(data[1]);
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
                    drawLabel(g, data[1], originX + x, originY + y,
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

    public static final void setNodeId(Vector item, int section) {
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
    public static final void setFlag(Vector node, int section, boolean enabled) {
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

    public static final void setScreenWithSelection(Vector screen, int id) {
        nextSelectedId = id;
        switchScreen(screen);
    }

    /**
     * Saves the selection into the outgoing screen's header slot 1 before switching, but only in
     * mode 0.
     */
    public static final void switchScreen(Vector screen) {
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

            // Transition lengths depend on nextSelectedId and on whether the screen actually
            // changes. With fadeMax 32, style 1 gives 66 frames for a new screen and 33 for the
            // same one, style 4 gives 33 either way, style 0 gives 2 or 1, and style 2 gives 1.
            menuDepth = 1;
            int delay;
            switch (nextSelectedId) {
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
