/*
 * Runs a touch-driven menu system built from nested Vectors: each screen is {int[] state, Vector
 * items} and each item is {int[] data, extra elements}, with data[0] the type, data[1] the id and
 * data[2] the flag bits. Setting nextScreen and calling enterNextScreen makes it current;
 * commitScreenSwitch settles the old screen, and rebuildPageItems hides the visible option items
 * that fall outside the page window. pageUp and pageDown slide that window and store its offset
 * per screen index. handlePointer turns coordinates into selections, actions and pointerAction
 * values. A seeded random generator, a table-driven CRC-32 and a UTF-8 decoder complete the class.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class MenuScreen {
	public int[][]   slotSizes     = { { 1, 1 }, { 4, 2 }, { 6, 2 }, { 20, 4 },
			                             { 20, 4 }, { 20, 4 }, { 6, 6 }, { 6, 6 },
			                             { 6, 6 }, { 6, 6 } };
	public static Vector[]  screens;
	public static long      lastInputTime;
	public static boolean   ready         = false;
	public static Vector[]  pageStacks    = new Vector[12];
	public static int       stackDepth    = 0;
	public static Vector    lastPressed   = null;
	public static int       count;
	public static boolean   transitionActive = false;
	public static boolean   inputLocked   = false;
	public static long      animationStart = 0L;
	public static Sprite    menuSprite;
	public static Sprite    selectorSprite;
	public static Sprite    panelSprite;
	public static Sprite    buttonSprite;
	public static Sprite    iconSprite;
	public static byte      menuState;
	public static byte[][]  framePairs    = { { 0, 1 }, { 8, 9 }, { 20, 21 }, { 26, 27 } };
	public static long      lastFrameTime = 0L;
	public static int       scrollX       = 0;
	public static int       scrollY       = 0;
	public static byte      selectedLanguage = 0;
	public static long      currentSelectedId = -1L;
	public static byte      iconLeft      = 108;
	public static byte      iconRight     = 109;
	public static byte      iconUp        = 110;
	public static byte      iconDown      = 111;
	// Por tipo de ítem: tamaño del int[] de datos (0..5) y flags iniciales (6..11).
	private static final int[] itemDataSpec = { 6, 9, 5, 5, 7, 4, 1, 1, 7, 7, 7, 3 };
	public static Vector    currentScreen;
	public static Vector    nextScreen;
	public static int       currentMode;                 // = currentState[0]
	public static int[]     currentState;                // {type, args...} ints
	public static Vector    currentItems;
	public static int       currentSection;              // seleccion dentro del grupo
	public static boolean   atFirst;
	public static Graphics  screenGraphics;
	public static byte      markerI = 127;               // ítems visibles por página
	public static byte      markerJ = 0;                 // offset de la página actual
	public static boolean   hasPaging     = false;
	public static Vector    pageItems     = new Vector();    // ítems activos de la pantalla: {mostrado, itemId}
	/**
	 * Indexed by the same 0..22 slot number that currentScreenIndex returns.
	 */
	public static byte[]    savedOffsets  = new byte[23];    // offset de página guardado por índice de pantalla
	public static boolean   autoSave      = true;
	public static GameView  gameView;
	public static int       threadMode;
	public static Thread    mainThread;
	public static boolean   wakeRequested;
	public static int       gameMode;
	public static int       pointerAction;               // 16777215 = ninguna acción
	public static GameCanvas gameCanvas;
	public static boolean   disableSound  = false;
	public static final String[] languageCodes = new String[] { "en", "fr", "it", "de",
			                                                 "es", "ru", "pl", "pt", "ab",
	                                                         "ct", "ce", "br" };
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
	/**
	 * Seed for nextRandom; a zero seed stays zero and makes every call return -1.
	 */
	public static int       randomSeed;
	/**
	 * Table of 256 entries that crc32 indexes with a byte value; it must be filled before crc32
	 * runs.
	 */
	public static int[]     crcTable;
	public static GameFont  font;
	public static EditBox   editBox;

	/**
	 * Makes nextScreen current: the old screen is settled first, the new state and item list are
	 * cached, each item's data[3] is cleared and the page window is rebuilt. nextScreen must be
	 * set before the call.
	 */
	public static final void enterNextScreen() {
		if (currentScreen != null) {
			// This must run before currentScreen is replaced, because it re-shows the old screen's
			// page items and compares the old screen with the new one.
			commitScreenSwitch();
		}
		// Chained assignment sets currentScreen and currentState at once. nextScreen is cleared
		// afterwards, so another call needs it set again.
		int[] state = currentState = (int[]) (currentScreen = nextScreen).elementAt(0);
		nextScreen = null;
		currentMode = state[0];
		// Only menus (mode 0) hold a selected section in state[1]; a plain screen keeps the
		// previous currentSection.
		if (currentMode == 0) {
			currentSection = state[1];
		}
		currentItems = (Vector) currentScreen.elementAt(1);
		setScreenLayout((Graphics) null);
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
	public static final Vector createMenu(int x, int y, boolean vertical) {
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
	public static final Vector createPlainScreen() {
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
	public static final void addItem(Vector screen, Vector item) {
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
	public static final Vector createOptionItem(int id, Vector content, Vector[] options) {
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
		// For other targets, autoSave stays true only when the target is screens[2]. For the
		// listed targets, leaving screens[19] or [21] skips the reset; otherwise, with autoSave
		// on, the target's selection goes to item 0 and its page offset to 0. Either way autoSave
		// ends true.
		if (nextScreen != screens[13]
		 && nextScreen != screens[3]
	     && nextScreen != screens[10]
		 && nextScreen != screens[6]
		 && nextScreen != screens[19]
		 && nextScreen != screens[4]
		 && nextScreen != screens[14]
		 && nextScreen != screens[21])
		{
			if (nextScreen == screens[2])
				autoSave = true;
			else
				autoSave = false;
			
			
		} else {
			if (currentScreen == screens[19] || currentScreen == screens[21]) {
				autoSave = false;
			}
			if (autoSave) {
				selectItem(nextScreen, 0);
				savedOffsets[indexOfNextScreen()] = 0;
			}
				
			autoSave = true;
		}
	}

	/**
	 * Example: 10 such items, markerI 4 and a saved offset of 3 leave items 3..6 shown and give
	 * items 0..2 and 7..9 flag 0. Paging switches hitRegions rows 0 and 1 on; when the items fit,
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
		markerJ = savedOffsets[currentScreenIndex()];
		int pageCount = pageItems.size();
		if (pageCount > markerI) {
			hasPaging = true;
			hitRegions[0][4] = 1; // pageUp
			hitRegions[1][4] = 1; // pageDown
			for (int i = 0; i < pageCount; i++) {
				if (i < markerJ || i >= (markerJ + markerI)) {
					int[] it = (int[]) pageItems.elementAt(i);
					it[0] = 0; // fuera de la página: oculto
					showItem(currentScreen, it[1], false);
					pageItems.setElementAt(it, i);
				}
			}
		} else {
			hitRegions[0][4] = 0;
			hitRegions[1][4] = 0;
			hasPaging = false;
		}
	}

	/**
	 * Shows the entry just before the window and hides the last entry of the old window, which
	 * sits at markerJ + markerI after the decrement. Example: offset 3 with markerI 4 shows 2,
	 * hides 6 and leaves window 2..5.
	 */
	public static final void pageUp() {
		if (markerJ > 0) {
			int[] it2 = (int[]) pageItems.elementAt(markerJ - 1);
			it2[0] = 1;
			showItem(currentScreen, it2[1], true);
			pageItems.setElementAt(it2, markerJ - 1);
			markerJ--;
			int[] it = (int[]) pageItems.elementAt(markerJ + markerI);
			it[0] = 0;
			showItem(currentScreen, it[1], false);
			pageItems.setElementAt(it, markerJ + markerI);
			savedOffsets[currentScreenIndex()] = markerJ;
		}
	}

	/**
	 * Shows the entry just after the window and hides the first old entry. Example: 10 items,
	 * offset 3, markerI 4 shows 7, hides 3 and leaves window 4..7. Does nothing once the window
	 * ends at the last item.
	 */
	public static final void pageDown() {
		if ((markerJ + markerI) < pageItems.size()) {
			int[] it2 = (int[]) pageItems.elementAt(markerJ + markerI);
			it2[0] = 1;
			showItem(currentScreen, it2[1], true);
			pageItems.setElementAt(it2, markerJ + markerI);
			markerJ++;
			int[] it = (int[]) pageItems.elementAt(markerJ - 1);
			it[0] = 0;
			showItem(currentScreen, it[1], false);
			pageItems.setElementAt(it, markerJ - 1);
			savedOffsets[currentScreenIndex()] = markerJ;
		}
	}

	/**
	 * Only the first type-2 item with this id changes: bits 0 and 1 are cleared, then set again if
	 * censor is true. With no match nothing changes.
	 */
	public static final void updateItemById(Vector grp, int itemId, boolean censor) {
		Vector items = (Vector) grp.elementAt(1);
		for (int i = 0; i < items.size(); i++) {
			Vector item = (Vector) items.elementAt(i);
			int[] d = (int[]) item.elementAt(0);
			if (d[0] == 2 && d[1] == itemId) {
				// In two's complement, -2 has every bit set except bit 0, and -3 every bit except
				// bit 1.
				d[2] &= -2; // limpia bit 0
				d[2] &= -3; // limpia bit 1
				if (censor) {
					d[2] |= 1;
					d[2] |= 2;
				}
				return;
			}
		}
	}

	public static final boolean isItemMarked(Vector grp, int itemId) {
		int result = 0;
		Vector gItems = (Vector) grp.elementAt(1);
		for (int i = 0; i < gItems.size(); i++) {
			Vector itm = (Vector) gItems.elementAt(i);
			int[] d = (int[]) itm.elementAt(0);
			if (d[0] == 2 && d[1] == itemId && (d[2] & 1) != 0)
				return true;
		}
		return false;
	}

	public static final int findFirstMarkedId(Vector grp) { // itemId del primer ítem con el bit 1 activo, -1 si no hay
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
	 * Differs from findFirstMarkedId only when several items have bit 1 set, because it keeps
	 * scanning to the end.
	 */
	public static final int findLastSelectedId(Vector grp) { // itemId del último ítem con el bit 1 activo, -1 si no hay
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
	 * Holding gameView's monitor from before start() until wait() releases it means a notify on
	 * gameView from the new thread cannot come before this thread is waiting. Returns null when
	 * disableSound is set.
	 */
	public static final Thread startThread(int mode) {
		if (disableSound)
			return null;
		Thread sceneThread = new Thread(gameView);
		sceneThread.setPriority(10);
		threadMode = mode;
		synchronized (gameView) {
			sceneThread.start();
			try {
				gameView.wait(); // espera a que el hilo arranque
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
	public static final int nextRandom(int bound) {
		if (bound < 1)
			bound = 1;
		return nextRandom() % bound;
	}

	/**
	 * Reflected CRC-32 update with inversion on entry and exit, so calls chain by passing the
	 * previous result; start from 0.
	 */
	public static final int crc32(byte[] code, int crc) {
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

		for (int charPos = -1, byteInd = 0; byteInd < length; ++byteInd) {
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
				selectItem(grp, d[1]);
				return;
			}
		}
	}

	public static final int countCommittedItems(Vector grp) { // ítems activos, como máximo 3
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
		int d = 0;
		int[] state = (int[]) currentScreen.elementAt(0);
		int top, left;
		if (isWidescreen()) {
			top = state[2] - 30;
			left = 20;
		} else {
			top = state[2] - 30;
			left = 120;
		}
		
		Vector gItems = (Vector) currentScreen.elementAt(1);
		for (int i = -1; ++i < gItems.size();) {
			Vector item = (Vector) gItems.elementAt(i);
			int[] d2 = (int[]) item.elementAt(0);
			if (d2[0] == 2 && (d2[2] & 1) != 0) {
				// cada ítem ocupa una fila de 60 de alto
				if (isWidescreen()) {
					if ((py > (top + d * 60)) && (py < (top + (d + 1) * 60)) && (px > left) && (px < left + 156))
						result = d2[1];
				} else {
					if ((py > (top + d * 60)) && (py < (top + (d + 1) * 60)) && (px > 80) && (px < 560))
						result = d2[1];
				}
				// Only visible items advance the row counter, so hidden ones take no row.
				d++;
			}
		}

		return result;
	}

	/**
	 * Checks item rows first. If none matched, it checks screens[15]'s edit-box bands or
	 * screens[17]'s language grid, then every active hit region, and region 8 in gameMode 3. A
	 * press runs actions, while a non-press only records the action under the point in
	 * pointerAction.
	 */
	public static final void handlePointer(int x, int y, boolean pressed) {
		boolean result = false;
		int hitIndex;
		if (currentSelectionId() != -1) {
			if ((hitIndex = hitTestItem(x, y)) != -1) {
				// A press on another row first moves the selection there and resets
				// currentSelectedId.
				if (hitIndex != currentSection && pressed) {
					selectItem(currentScreen, hitIndex);
					currentSelectedId = -1L;
				}
				if (pressed) {
					result = true;
					try {
						// On rows where isBookLocked holds, a point left of x 320 acts as action
						// -3 with command 2 and one to the right as -4 with command 5; other rows
						// press key 8.
						if (isBookLocked(hitIndex)) {
							pointerAction = 16777215;
							if (x < 320)
								doGameAction(-3, 2);
							else
								doGameAction(-4, 5);
						} else {
							keyPressed(8);
						}
					} catch (Exception e) {
					}
				} else {
					result = true;
					try {
						if (isBookLocked(hitIndex)) {
							if (x < 320)
								pointerAction = -3;
							else
								pointerAction = -4;
						}
					} catch (Exception e) {
					}
				}
			} else {
				pointerAction = 16777215;
			}
		}
		if (!result) {
			if (pressed) {
				try {
					if (currentScreen == screens[15]) {
						// The edit box is centered in a 640-wide area; example: width 300 gives x
						// 170..470. The band from y 179 to 219 gives command 6, the 40-high band
						// ending a line height above 179 gives command 1, and 60-wide side bands
						// give 2 and 5.
						int edit_box_x = (640 - editBox.getWidth()) >> 1;
						int command = 16777215;
						if (x > edit_box_x && x < (edit_box_x + editBox.getWidth())) {
							if (y > (179) && y < (179 + 40)) {
								command = 6;
								pointerAction = -2;
								result = true;
							}
							if (y < (179 - font.lineHeight) && y > (179 - font.lineHeight - 40)) {
								command = 1;
								pointerAction = -1;
								result = true;
							}
						}
						if (y < (179 + 40) && y > (179 - font.lineHeight - 40)) {
							if (x < (edit_box_x) && x > (edit_box_x - 60)) {
								command = 2; // move left -
								pointerAction = -3;
								result = true;
							}
							if (x > (edit_box_x + editBox.getWidth()) && x < (edit_box_x + editBox.getWidth() + 60)) {
								command = 5; // move right -
								pointerAction = -4;
								result = true;
							}
						}
						// The action runs only when a band was hit; pointerAction is reset either
						// way.
						if (command != 16777215)
							doGameAction(pointerAction, command);
						pointerAction = 16777215;
					}
				} catch (Exception e) {
				}
			} else {
				// Without a press the same bands only set pointerAction and run no command.
				if (currentScreen == screens[15]) {
					int edit_box_x = (640 - editBox.getWidth()) >> 1;
					if (x > edit_box_x && x < (edit_box_x + editBox.getWidth())) {
						if (y > (179) && y < (179 + 40)) {
							pointerAction = -2;
							result = true;
						}
						if (y < (179 - font.lineHeight) && y > (179 - font.lineHeight - 40)) {
							pointerAction = -1;
							result = true;
						}
					}
					if (y < (179 + 40) && y > (179 - font.lineHeight - 40)) {
						if (x < (edit_box_x) && x > (edit_box_x - 60)) {
							pointerAction = -3; // move left -
							result = true;
						}
						if (x > (edit_box_x + editBox.getWidth()) && x < (edit_box_x + editBox.getWidth() + 60)) {
							pointerAction = -4; // move right -
							result = true;
						}
					}
				}
				if ((currentScreen == screens[17]) && x > 180 && x < 445 && y > 70 && y < 260) {
					// rejilla de 4 columnas x 3 filas con celdas de 67
					int idx = (x - 186) / 67;
					if (idx > 3)
						idx = 3;
					int idy = (y - 70) / 67;
					if (idy > 2)
						idy = 2;
					selectedLanguage = (byte)((idy * 4) + idx);
					if (selectedLanguage < 0)
						selectedLanguage = 0;
					else if (selectedLanguage > 11)
						selectedLanguage = 11;
					if (selectedLanguage >= languageMap.length)
						selectedLanguage = (byte)(languageMap.length - 1);
				}
			}
		}
		try {
			// Each hitRegions row holds left, top, right, bottom, an active flag, a pointer action
			// and a command. Every active region under the point fires, not only the first.
			for (int button = 0; button < hitRegions.length; button++) {
				if (hitRegions[button][4] == 1) { // region activa
					if (y > hitRegions[button][1] && y < hitRegions[button][3] && x > hitRegions[button][0] && x < hitRegions[button][2]) {
						result = true;
						if (pressed) {
							lastInputTime = System.currentTimeMillis();
							doGameAction(hitRegions[button][5], hitRegions[button][6]);
						} else {
							pointerAction = hitRegions[button][5];
						}
					}
				}
			}
			// Region 8 ignores its active flag here; a press starts saving, turns autoSave on and
			// resets screens[13] to item 0 and page offset 0.
			if (gameMode == 3 && gameCanvas != null)
			{
				if (y > hitRegions[8][1] && y < hitRegions[8][3] && x > hitRegions[8][0] && x < hitRegions[8][2]) {
					result = true;
					if (pressed) {
						gameCanvas.saving = true;
						autoSave = true;
						selectItem(screens[13], 0);
						savedOffsets[13] = 0;
					} else {
						pointerAction = hitRegions[8][5];
					}
				}
			}
		} catch (Exception e) {
		}
		if (!result) {
			pointerAction = 16777215;
		}
	}

	/**
	 * Only stores the page size; rebuildPageItems applies it to visibility.
	 */
	public static final void setPageLimit(byte n) {
		markerI = n;
	}

	public static final boolean hasPaging() {
		return hasPaging;
	}

	/**
	 * -1 from an empty search counts as moved unless currentSection is also -1.
	 */
	public static final boolean isSelectionMoved() {
		return findFirstMarkedId(currentScreen) != currentSection;
	}

	public static final boolean hasUnsavedChange() {
		return findLastSelectedId(currentScreen) != currentSection;
	}

	/**
	 * Identity search over 23 slots, so screens must have at least 23 entries.
	 */
	public static final int currentScreenIndex() {
		for (int i = 0; i < 23; i++) {
			if (screens[i] == currentScreen)
				return i;
		}
		return -1;
	}

	public static final int indexOfNextScreen() {
		for (int i = 0; i < 23; i++) {
			if (screens[i] == nextScreen)
				return i;
		}
		return -1;
	}
}
