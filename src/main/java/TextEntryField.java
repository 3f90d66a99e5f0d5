/*
 * Keeps a fixed-length buffer of symbols from a 37-symbol set (A-Z, 0-9, space) and paints it as
 * underlined cells. The cursor cell uses a highlight font, with bar sprites above and below it and
 * arrow sprites at both ends. onKey turns typed letters, digits and space, or the action codes 1,
 * 6, 2 and 5, into a charIndex within that set, then writes the chosen symbol under the cursor.
 * After a typed key, update moves the cursor right once repeatDelay has passed. setup must run
 * first, since it sizes the buffer and fixes maxIndex. Fonts, sprites and focus come from
 * MenuScreen statics.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Software-keyboard text entry widget.
 * Supports char-by-char input with cursor,
 * letter selection, and cursor auto-advance after typing.
 */
public final class TextEntryField {

	/** Characters that can be entered */
	private static final String ALLOWED_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ";

	/** Editable text content */
	public StringBuffer text = new StringBuffer();
	/** Drawing origin on screen */
	public int originX;
	public int originY;
	/** Width of each character cell (pixels) */
	public int cellWidth;
	/** Maximum character index (length - 1) */
	public int maxIndex = 0;
	/** Color used to render text and underlines */
	public int textColor;

	/** Cursor position */
	public int cursorPos = 0;
	/** Current character index within the allowed char set */
	public int charIndex = 0;
	/** Upper bound for charOffset cycling */
	public int maxCharOffset = 0;
	/** Offset added to charIndex when setting a character */
	public int charOffset = 0;

	/** Time of the last typed character */
	public long lastKeyTime;
	/** Delay (ms) before the cursor auto-advances */
	public int repeatDelay = 500;
	/** Whether a cursor auto-advance is pending */
	public boolean pending = false;

	/** Initialize field with cell width, max length, and color. */
	public final void setup(final int cellWidth_, final int length, final int color) {
		// maxIndex is the last valid index, so a length of 8 gives indices 0..7.
		cellWidth = cellWidth_;
		maxIndex = length - 1;
		textColor = color;
		text.setLength(length);
		setText("");
	}

	/** Total pixel width of the entry field. */
	public final int getWidth() {
		// Cells plus a quarter-cell gap between each pair; e.g. 8 cells of 16 px give 128 + 4*7 =
		// 156.
		return cellWidth * (maxIndex + 1) + (cellWidth >> 2) * maxIndex;
	}

	/** Set screen position. */
	public final void setPosition(final int x, final int y) {
		originX = x;
		originY = y;
	}

	/** Render all characters with underlines and cursor indicators. */
	public final void draw(final Graphics g) {
		// An empty buffer draws nothing, not even the arrows.
		if (text.length() <= 0) return;
		g.setColor(textColor);
		int offsetX = 0;
		int x = originX;
		/* Gap between characters is 1/4 of cell width */
		final int gap = cellWidth >> 2;

		/* Left scroll arrow */
		if (MenuScreen.arrowSprite != null) {
				// arrowY centres the arrow within a text line; the arrow sits one and a half arrow
				// widths left of the first cell.
				final int arrowY = MenuScreen.font.lineHeight - MenuScreen.arrowSprite.getHeight() >> 1;
				if (MenuScreen.heldKey == -3) MenuScreen.arrowSprite.setFrame(1);
				else MenuScreen.arrowSprite.setFrame(3);
				MenuScreen.arrowSprite.setPosition(
						x - MenuScreen.arrowSprite.getWidth() - (MenuScreen.arrowSprite.getWidth() >> 1),
						originY - MenuScreen.font.lineHeight + arrowY);
				MenuScreen.arrowSprite.paint(g);
		}

		/* Draw each character with underline */
		for (int i = 0; i <= maxIndex; ++i) {
			// A cell holding a symbol outside the set is left blank but still gets its underline.
			if (isAllowed(text.charAt(i))) {
				// offsetX centres the glyph in its cell, plus 2 pixels.
				offsetX = (cellWidth - MenuScreen.font.measure(text.charAt(i) + "") >> 1) + 2;
				if (i == cursorPos) {
						MenuScreen.accentFont.drawText(g, text.charAt(i) + "",
								x + offsetX, originY - MenuScreen.font.lineHeight, 0, false);
				} else {
						MenuScreen.font.drawText(g, text.charAt(i) + "",
								x + offsetX, originY - MenuScreen.font.lineHeight, 0, false);
				}
			}
			/* Cursor arrows above and below active character */
			if (MenuScreen.barSprite != null && cursorPos == i) {
				// The bars sit a quarter of their height above the glyph and below the underline;
				// heldKey -1 and -2 choose the frames of the upper and lower bar.
				offsetX = cellWidth - MenuScreen.barSprite.getWidth() >> 1;
				if (MenuScreen.heldKey == -1) MenuScreen.barSprite.setFrame(0);
				else MenuScreen.barSprite.setFrame(1);
				MenuScreen.barSprite.setPosition(x + offsetX,
						originY - MenuScreen.font.lineHeight -
						MenuScreen.barSprite.getHeight() - (MenuScreen.barSprite.getHeight() >> 2));
				MenuScreen.barSprite.paint(g);
				if (MenuScreen.heldKey == -2) MenuScreen.barSprite.setFrame(2);
				else MenuScreen.barSprite.setFrame(3);
				MenuScreen.barSprite.setPosition(x + offsetX,
						originY + (MenuScreen.barSprite.getHeight() >> 2));
				MenuScreen.barSprite.paint(g);
			}
			/* Underline */
			g.drawLine(x, originY, x + cellWidth, originY);
			// Advances by one cell plus the gap, matching getWidth.
			x += cellWidth + gap;
		}

		/* Right scroll arrow */
		if (MenuScreen.arrowSprite != null) {
				final int arrowY = MenuScreen.font.lineHeight - MenuScreen.arrowSprite.getHeight() >> 1;
				if (MenuScreen.heldKey == -4) MenuScreen.arrowSprite.setFrame(0);
				else MenuScreen.arrowSprite.setFrame(2);
				MenuScreen.arrowSprite.setPosition(
						x + (MenuScreen.arrowSprite.getWidth() >> 1),
						originY - MenuScreen.font.lineHeight + arrowY);
				MenuScreen.arrowSprite.paint(g);
		}
	}

	/** Check if a character is in the allowed character set. */
	public final boolean isAllowed(final char ch) {
		return !(ALLOWED_CHARS.indexOf(ch) == -1);
	}

	/** Get character index within allowed set. */
	public final int indexOfChar(final char ch) {
		// Returns -1 for a symbol outside the set, which is why callers test isAllowed first.
		return ALLOWED_CHARS.indexOf(ch + "");
	}

	/** Move cursor left (wraps). */
	public final void moveLeft() {
		cursorPos = cursorPos > 0 ? cursorPos - 1 : maxIndex;
	}
	/** Move cursor right (wraps). */
	public final void moveRightWrap() {
		cursorPos = cursorPos < maxIndex ? cursorPos + 1 : 0;
	}
	/** Move cursor right (clamped). */
	public final void moveRight() {
		// Unlike moveRightWrap, this stops at the last cell; update uses it, so auto-advance never
		// wraps to the start.
		cursorPos = cursorPos < maxIndex ? cursorPos + 1 : maxIndex;
	}
	/** Cycle to next character in allowed set. */
	public final void nextChar() {
		// charIndex runs 0..MenuScreen.charCount inclusive and wraps both ways; with 37 symbols,
		// charCount must be at most 36 to stay inside ALLOWED_CHARS.
		charIndex = charIndex < MenuScreen.charCount ? charIndex + 1 : 0;
	}
	/** Cycle to previous character in allowed set. */
	public final void prevChar() {
		charIndex = charIndex > 0 ? charIndex - 1 : MenuScreen.charCount;
	}

	/** Handle key event: navigate cursor, select char, or type. */
	public final void onKey(final int key, final int act) {
			boolean handled = false;
			/* Lowercase letters select corresponding character */
			if (key > 96 && key < 123) {
					charIndex = key - 97;
					maxCharOffset = 0;
					handled = true;
			}
			/* Digits */
			if (key > 47 && key < 58) {
					// '0'..'9' map to 26..35; e.g. '7' (55) gives 33.
					charIndex = key - 48 + 26;
					maxCharOffset = 0;
					handled = true;
			}
			/* Space */
			if (key == 32) {
					charIndex = 36;
					maxCharOffset = 0;
					handled = true;
			}
			/* Backspace / delete */
			if (key == 8) {
					// Backspace writes the symbol at charIndex+charOffset (a space when the offset
					// is 0) over the cursor cell. It then steps left without wrapping and reloads
					// charIndex from the new cell. It returns before the auto-advance step, so
					// pending is left as it was.
					charIndex = 36;
					maxCharOffset = 0;
					text.setCharAt(cursorPos, ALLOWED_CHARS
							.charAt(charIndex + charOffset));
					cursorPos = cursorPos > 0 ? cursorPos - 1 : 0;
					if (isAllowed(text.charAt(cursorPos))) {
							charIndex = indexOfChar(text.charAt(cursorPos));
					}
					return;
			}
			// Actions are read only when no character key matched; codes 1 and 6 first fold
			// charOffset into charIndex, then cycle the symbol.
			if (!handled) {
				switch (act) {
				/* Character and cursor navigation */
				case 1:
						charIndex += charOffset;
						charOffset = 0;
						maxCharOffset = 0;
						prevChar();
						handled = true;
						break;
				case 6:
						charIndex += charOffset;
						charOffset = 0;
						maxCharOffset = 0;
						nextChar();
						handled = true;
						break;
				case 2:
						// A cursor move resets the selection, then loads charIndex from the new
						// cell if it holds an allowed symbol; otherwise charIndex stays 0, which
						// is 'A'.
						charIndex = 0;
						charOffset = 0;
						maxCharOffset = 0;
						moveLeft();
						if (isAllowed(text.charAt(cursorPos))) {
								charIndex = indexOfChar(text.charAt(cursorPos));
						}
						handled = true;
						break;
				case 5:
						charIndex = 0;
						charOffset = 0;
						maxCharOffset = 0;
						moveRightWrap();
						if (isAllowed(text.charAt(cursorPos))) {
								charIndex = indexOfChar(text.charAt(cursorPos));
						}
						handled = true;
						break;
				}
			}
			/* Apply the selected character; typed keys arm the cursor auto-advance */
			if (handled) {
					// Every handled key rewrites the cursor cell, so moving onto a cell rewrites
					// it with its own symbol, or with 'A' if it held one outside the set. Within
					// this class maxCharOffset is only ever 0, so charOffset returns to 0 here.
					text.setCharAt(cursorPos, ALLOWED_CHARS
							.charAt(charIndex + charOffset));
					charOffset = charOffset < maxCharOffset ? charOffset + 1 : 0;
					// Key codes -1 to -4 cancel a pending advance; any other handled key restarts
					// the delay.
					if (key != -3 && key != -4 && key != -1 && key != -2) {
							lastKeyTime = System.currentTimeMillis();
							pending = true;
					} else {
							pending = false;
					}
			}
	}

	/** Load text string into the field. */
	public final void setText(final String str) {
			// Inserts str, then spaces up to maxIndex, and finally syncs charIndex with the cell
			// under the cursor, which is -1 if that cell holds a symbol outside the set.
			final int len = str.length();
			int idx = -1;
			while (++idx < len) {
					text.insert(idx, str.charAt(idx));
			}
			for (idx = len; idx <= maxIndex; ++idx) {
					text.insert(idx, ' ');
			}
			charIndex = indexOfChar(text.charAt(cursorPos));
	}

	/** Clear all characters. */
	public final void clear() {
		// After this, paint draws nothing until setText refills the buffer.
		text.delete(0, text.length());
	}

	/** Get trimmed string of entered text. */
	public final String getText() {
		// trim drops the padding spaces at both ends.
		return text.toString().trim();
	}

	/** Advance the cursor once the typing delay has passed. */
	public final void update() {
			// Meant to be called repeatedly; it advances at most once per typed key.
			if (pending && System.currentTimeMillis() - lastKeyTime > repeatDelay) {
					moveRight();
					pending = false;
			}
	}

}
