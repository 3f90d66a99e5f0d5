/*
 * Draws a 640-wide tiled backdrop into a shared off-screen image held in MenuScreen statics, then
 * composites it onto the screen between black bars. init builds two 360-entry hue tables, one dark
 * and one bright, and allocates that image. startScroll opens a band between scrollPos and
 * scrollEnd. Each time paintTiles runs, it repaints that band as hue-graded vertical lines and, on
 * ready frames, moves it by scrollStep until scrollPos reaches scrollTarget. When animating is
 * set, the marker fields follow the band edges, and paintMarkers fills bright and dark hues around
 * them. Each paint copies rows from three source byte arrays into the 15x29 grid and stamps them
 * through a Sprite's frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Renders the scrolling tile backdrop.
 * Handles: backdrop tile rendering, scroll animation,
 *   marker (A-B) region drawing.
 */
public final class BackdropRenderer {

	/** 15x29 tile grid being rendered */
	public byte[][] tiles = new byte[15][29];
	/** Source offsets into the tile arrays while copying rows */
	public int srcOffsetA = 0;
	public int srcOffsetB = 0;
	/** Off-screen backdrop image height */
	public short imageHeight;

	/** Viewport dimensions */
	public int viewWidth = 0;
	public int viewHeight = 0;

	/** Two anchor positions for the scroll animation */
	public int anchorA = 0;
	public int anchorB = 0;
	/** Scroll limits (reachable range from each anchor) */
	public int scrollLimitLow = 0;
	public int scrollLimitHigh = 0;

	/** Current reference position (center scroll position) */
	public int referencePos = 0;
	/** Rainbow color index (0-359 mapped to HSV hue) */
	public int hueIndex = 100;

	/** Scroll animation state */
	public boolean scrolling = false;
	/**
	 * scrollPos is tested for exact equality with this value, so the steps have to land on it
	 * exactly.
	 */
	public int scrollTarget = 0;
	public int scrollStep = 0;
	/**
	 * scrollPos and scrollEnd are the low and high edges of the moving band; startPos and startEnd
	 * hold where both edges return when the move ends.
	 */
	public int scrollPos = 0;
	public int scrollEnd = 0;
	public int startPos = 0;
	public int startEnd = 0;
	/** Frame counter; scrolling advances once it reaches frameThreshold */
	public int elapsedFrames = 0;
	/* Scroll animation frame timing */
	public int frameThreshold = 1;
	/** Steps taken before the trailing edge of a move starts following */
	public int easeCounter = 0;
	/** Whether markers are extended to follow the scroll */
	public boolean animating = false;

	/** Marker A and Marker B enabled flags */
	public boolean leftMarkerSet = false;
	public boolean rightMarkerSet = false;
	/** Marker A position */
	public int leftMark = 0;
	/** Marker B position */
	public int rightMark = 464;
	/** Hue color tables [0=dark, 1=bright][360 hues] */
	public int[][] hueColors = new int[2][360];
	/** Whether the hue table uses the reduced-saturation section */
	public boolean rainbowMode = false;
	/** Horizontal offset centering the scroll range in 640px */
	public int tileOffsetX = 0;

	/**
	 * Set marker state: 0=stop following, 1=markerA, 2=markerB,
	 * 3=clearA only, 4=clearB only.
	 */
	public final void setFlag(final int state) {
			// Cases 1 and 2 pin a marker to the current anchor and turn following on. Cases 3 and
			// 4 only disable a marker and leave animating as it was. Any other value changes
			// nothing.
			switch (state) {
				case 0:
						animating = false;
						break;
				case 1:
						animating = true;
						leftMarkerSet = true;
						leftMark = anchorA;
						break;
				case 2:
						animating = true;
						rightMarkerSet = true;
						rightMark = anchorB;
						break;
				case 3:
						leftMarkerSet = false;
						break;
				case 4:
						rightMarkerSet = false;
						break;
			}
	}

	/** Set anchor positions. */
	public final void setAnchors(final int a, final int b) {
		anchorA = a;
		anchorB = b;
	}

	/** Allow the pending scroll step to run on the next paint. */
	public final void markFrameReady() {
		// Setting elapsedFrames to the threshold makes the readiness test in paintTiles pass on
		// its next call; nothing in this class counts elapsedFrames up.
		elapsedFrames = frameThreshold;
	}

	/** Whether backdrop is idle (not currently scrolling) */
	public final boolean isIdle() {
		return !scrolling;
	}

	/** Convert HSV (h=0..360, s=0..255, v=0..255) to RGB int. */
	public final int hsvToRgb(final int h, final int s, final int v) {
		// Zero saturation is grey, so v goes into all three channels.
		if (s == 0) {
				return (v << 16) + (v << 8) + v;
		}
		// The hue is scaled by 256 before dividing by 60, giving a fixed-point sector: the high
		// bits hold the sector 0..5 and the low 8 bits the position inside it. Example: h=90 gives
		// 23040/60=384, which is sector 1 with fraction 128, halfway.
		final int h8 = h << 8;
		int sector = h8 / 60;
		final int sectorFrac = sector - ((sector >> 8) << 8);
		sector = (sector >> 8) << 8;

		// fs and nfs scale saturation by the fraction and by its complement, back into 0..255, so
		// q falls and t rises as the hue crosses a sector.
		final int fs = (s << 8) * sectorFrac >> 16;
		final int nfs = (s << 8) * (256 - sectorFrac) >> 16;
		final int p = v * (255 - s) / 255;
		final int q = v * (255 - fs) / 255;
		final int t = v * (255 - nfs) / 255;

		// h=360 would give sector 6 and fall to the default, returning 0; init only passes 0..359,
		// 180 and 300.
		switch (sector >> 8) {
			case 0: return (v << 16) + (t << 8) + p;
			case 1: return (q << 16) + (v << 8) + p;
			case 2: return (p << 16) + (v << 8) + t;
			case 3: return (p << 16) + (q << 8) + v;
			case 4: return (t << 16) + (p << 8) + v;
			case 5: return (v << 16) + (p << 8) + q;
			default: return 0;
		}
	}

	/** Initialize backdrop buffers and color table. */
	public final void init(final int w, final int h, final int x, final int y, final int a1) {
		viewWidth = w;
		viewHeight = h;
		// Row 0 of each table uses value 121 and row 1 uses 247, so one hue index yields a dark
		// and a bright shade of the same hue.
		for (int i = 0; i < 360; ++i) {
			if (rainbowMode) {
				/* Bounded hue range: mid rainbow section with saturation ramp */
				if (i > 180 && i < 240) {
					// In rainbowMode, hues 181..239 fade hue 180 toward grey and 240..299 bring
					// hue 300 back up; e.g. i=200 gives saturation 255-80=175, and i=270 gives
					// 120.
					hueColors[0][i] = hsvToRgb(180, 255 - (i - 180) * 4, 121);
					hueColors[1][i] = hsvToRgb(180, 255 - (i - 180) * 4, 247);
				} else if (i >= 240 && i < 300) {
					hueColors[0][i] = hsvToRgb(300, (i - 240) * 4, 121);
					hueColors[1][i] = hsvToRgb(300, (i - 240) * 4, 247);
				} else {
					hueColors[0][i] = hsvToRgb(i, 255, 121);
					hueColors[1][i] = hsvToRgb(i, 255, 247);
				}
			} else {
				/* Full hue range at full saturation */
				hueColors[0][i] = hsvToRgb(i, 255, 121);
				hueColors[1][i] = hsvToRgb(i, 255, 247);
			}
		}
		// The image is viewWidth wide and always 330 rows tall, whatever h is.
		imageHeight = 330;
		// The image and its Graphics live in MenuScreen statics, so only one backdrop buffer
		// exists at a time.
		MenuScreen.backdropImage = Image.createImage(viewWidth, imageHeight);
		MenuScreen.backdropGraphics = MenuScreen.backdropImage.getGraphics();
	}

	/** Start a scroll animation in either direction. */
	public final void startScroll(final boolean forward, final int step, final int pos) {
		// Example: with step 10, anchorA 0 and pos 95, scrollLimitHigh is 10-5+95=100, the next
		// step boundary past pos. With anchorB 35, scrollLimitLow is -(10-5)-120=-125.
		scrollLimitLow = -(step - anchorB % step) - 120;
		scrollLimitHigh = step - (pos - anchorA) % step + pos;
		// A forward move grows the band from anchorA toward scrollLimitHigh by extending scrollEnd
		// first. A backward move starts at anchorB and pulls scrollPos toward scrollLimitLow. Both
		// collapse the band to one point and restart the ease count.
		if (forward) {
			// leftMark is raised so it is never below scrollLimitLow.
			leftMark = leftMark < scrollLimitLow ? scrollLimitLow : leftMark;
			scrollTarget = scrollLimitHigh;
			scrollStep = step;
			startPos = anchorA;
			startEnd = anchorA;
			scrollPos = startPos;
			scrollEnd = startEnd;
			easeCounter = 0;
		} else {
			// rightMark is raised so it is never below scrollLimitHigh.
			rightMark = rightMark < scrollLimitHigh ? scrollLimitHigh : rightMark;
			scrollTarget = scrollLimitLow;
			scrollStep = -step;
			startPos = anchorB;
			startEnd = anchorB;
			scrollPos = startPos;
			scrollEnd = startEnd;
			easeCounter = 0;
		}
	}

	/** Set current reference scroll position. */
	public final void setReferencePos(final int pos, final int dt) {
		referencePos = pos;
	}

	/** Paint Marker A and Marker B backdrop fill. */
	public final void paintMarkers(final Graphics g, final boolean scrolling_,
			final int movingPos, final int csRangeLimit, final int rangeLimit,
			final int screenHalf, final int anchorRef, final int xOffset, final boolean redraw) {
		// Nothing is drawn unless redraw is set; when not scrolling, the backdrop area is cleared
		// to black.
		if (!redraw) return;
		if (!scrolling_) {
			MenuScreen.backdropGraphics.setColor(0);
			MenuScreen.backdropGraphics.fillRect(1, 0, 638, 360);
			return;
		}
		/* Scrolling -- redraw marker A/B */
		MenuScreen.backdropGraphics.setColor(hueColors[1][hueIndex]);
		MenuScreen.backdropGraphics.fillRect(1, 0, 638, 360);
		// The bright hue fills the whole area first; each marker then paints a dark span only when
		// its offset from movingPos lies strictly between rangeLimit and screenHalf.
		if (leftMarkerSet) {
			if (leftMark - movingPos > rangeLimit && leftMark - movingPos < screenHalf) {
				MenuScreen.backdropGraphics.setColor(hueColors[0][hueIndex]);
				MenuScreen.backdropGraphics.fillRect(-movingPos + xOffset, 0, leftMark, 360);
			}
			if (csRangeLimit > rangeLimit && csRangeLimit < screenHalf) {
				MenuScreen.backdropGraphics.setColor(hueColors[0][hueIndex]);
				MenuScreen.backdropGraphics.fillRect(csRangeLimit + xOffset, 0, leftMark, 360);
			}
		}
		if (rightMarkerSet) {
			// Marker B's span runs from rightMark to anchorRef, so its width is anchorRef -
			// rightMark; either test draws that same rectangle.
			if (anchorRef - movingPos > rangeLimit && anchorRef - movingPos < screenHalf) {
				MenuScreen.backdropGraphics.setColor(hueColors[0][hueIndex]);
				MenuScreen.backdropGraphics.fillRect(
						rightMark + xOffset - movingPos, 0, anchorRef - rightMark, 360);
			}
			if (rightMark - movingPos > rangeLimit && rightMark - movingPos < screenHalf) {
				MenuScreen.backdropGraphics.setColor(hueColors[0][hueIndex]);
				MenuScreen.backdropGraphics.fillRect(
						rightMark - movingPos + xOffset, 0, anchorRef - rightMark, 360);
			}
		}
	}

	/** Paint tiles onto the backdrop buffer and composite to screen. */
	public final void paintTiles(final Graphics g, final byte[] tilesA, final byte[] tilesB,
			final byte[] tilesC, final boolean rightSide, final int csRangeLimit,
			final int contentHeight, final boolean doScroll, final Sprite tileSheet) {
		// barSize is the black margin above and below the composited image; e.g. viewHeight 360
		// and contentHeight 330 give 15-pixel bars.
		final int barSize = (viewHeight - contentHeight) / 2;
		final int totalRange = csRangeLimit * 2;

		if (doScroll) {
			if (scrolling) {
				// Centres totalRange within 640 pixels; e.g. csRangeLimit 232 gives totalRange 464
				// and an offset of (640-464)/2=88.
				tileOffsetX = 640 - totalRange >> 1;
				/* Repaint the strip that scrolled */
				if (scrollStep < 0) {
					// Colouring starts 120 hues behind hueIndex and wraps below zero; e.g.
					// hueIndex 100 starts at 340.
					int colorIdx = hueIndex - 120 < 0 ? 360 + (hueIndex - 120) : hueIndex - 120;
					// A backward move draws at most 120 columns rightward from scrollPos, clipped
					// at 0 and at scrollEnd, one vertical line per column with the hue advancing
					// each column.
					final int startX = scrollPos < 0 ? 0 : scrollPos;
					final int endX = scrollPos + 120 < scrollEnd ? scrollPos + 120 : scrollEnd;
					for (int x = startX; x < endX; ++x) {
						MenuScreen.backdropGraphics.setColor(hueColors[1][colorIdx]);
						MenuScreen.backdropGraphics.drawLine(x + tileOffsetX, 0, x + tileOffsetX, 320);
						colorIdx = colorIdx + 1 > 359 ? 0 : colorIdx + 1;
					}
				} else {
					int colorIdx = hueIndex - 120 < 0 ? 360 + (hueIndex - 120) : hueIndex - 120;
					// A forward move draws leftward from scrollEnd, clipped to totalRange, for at
					// most 120 columns or until it reaches scrollPos.
					final int startX = scrollEnd > totalRange ? totalRange : scrollEnd;
					final int endX = scrollEnd - 120 > scrollPos ? scrollEnd - 120 : scrollPos;
					for (int x = startX; x > endX; --x) {
						MenuScreen.backdropGraphics.setColor(hueColors[1][colorIdx]);
						MenuScreen.backdropGraphics.drawLine(x + tileOffsetX, 0, x + tileOffsetX, 320);
						colorIdx = colorIdx + 1 > 359 ? 0 : colorIdx + 1;
					}
				}
			}
			/* Fill the tile grid from the source arrays */
			if (scrolling) {
				if (rightSide) {
					// tileBase is how many 22-pixel columns the band end lies past column 15; e.g.
					// curX 440 gives 20-15=5.
					final int curX = scrollEnd < totalRange ? scrollEnd : totalRange;
					int tileBase = curX / 22 - 15;
					if (tileBase < 0) tileBase = 0;
					srcOffsetA = 0;
					srcOffsetB = 0;
					// Each row takes 15 bytes from tilesA for columns 0-14 and 14 bytes from
					// tilesB for columns 15-28, so tilesA and tilesB must hold at least 225 and
					// 210 bytes.
					for (int r = 0; r < 15; ++r) {
						System.arraycopy(tilesA, srcOffsetA, tiles[r], 0, 15);
						System.arraycopy(tilesB, srcOffsetB, tiles[r], 15, 14);
						// tileBase bytes from tilesC then overwrite columns starting at 15, read
						// from tilesB's row offset.
						System.arraycopy(tilesC, srcOffsetB, tiles[r], 15, tileBase);
						srcOffsetA += 15;
						srcOffsetB += 14;
					}
				} else {
					// This branch counts from scrollPos instead: e.g. scrollPos 110 passes 5
					// columns, giving tileBase 9 and tileRow 5, so columns 5-13 come from tilesC.
					int tileBase = 14 - (scrollPos > 0 ? scrollPos : 0) / 22;
					if (tileBase < 0) tileBase = 0;
					final int tileRow = 14 - tileBase;
					srcOffsetA = 0;
					srcOffsetB = 0;
					for (int r = 0; r < 15; ++r) {
						System.arraycopy(tilesA, srcOffsetA, tiles[r], 0, 15);
						System.arraycopy(tilesC, srcOffsetA + tileRow, tiles[r], tileRow, tileBase);
						System.arraycopy(tilesB, srcOffsetB, tiles[r], 15, 14);
						srcOffsetA += 15;
						srcOffsetB += 14;
					}
				}
			} else {
				// When no move is running, only tilesA and tilesB are copied.
				srcOffsetA = 0;
				srcOffsetB = 0;
				for (int r = 0; r < 15; ++r) {
					System.arraycopy(tilesA, srcOffsetA, tiles[r], 0, 15);
					System.arraycopy(tilesB, srcOffsetB, tiles[r], 15, 14);
					srcOffsetA += 15;
					srcOffsetB += 14;
				}
			}

			/* Compute starting tile column for rendering */
			int startTile = referencePos - (viewWidth >> 1);
			// A view centred left of zero wraps around by adding totalRange.
			if (startTile < 0) startTile += totalRange;
			// startCol is the whole tile column and startOffset the leftover pixels; e.g.
			// startTile 100 gives column 4 and offset 12.
			final int startCol = startTile / 22;
			final int startOffset = startTile % 22;
			byte row = 0;
			final byte firstCol = (byte) startCol;
			byte drawn = 0;
			int y = 0;
			/* Horizontal shift of the grid; none when starting at column 0 */
			final int shift = firstCol == 0 ? 0 : startOffset - (28 - firstCol + 1) * 22;
			// Example: firstCol 4 with offset 12 gives shift 12-25*22=-538, so drawing starts at
			// x=538.
			int x = 0 - shift;
			byte col = 0;

			/* Render tiles */
			while (row < 15) {
				while (drawn < 29) {
					// Each tile byte is used directly as the Sprite frame index, so it must be
					// within the sheet's frame count.
					tileSheet.setFrame(tiles[row][col]);
					tileSheet.setPosition(x, y);
					tileSheet.paint(MenuScreen.backdropGraphics);
					/* Advance column, wrapping circularly */
					++drawn;
					col = col < 28 ? (byte) (col + 1) : 0;
					x += 22;
				}
				// Each new row resets column, count and x and moves down 22 pixels; 15 rows cover
				// 330 pixels, matching imageHeight.
				++row;
				col = 0;
				drawn = 0;
				x = 0 - shift;
				y += 22;
			}
			/* Advance the scroll once the frame is ready */
			if (elapsedFrames >= frameThreshold) {
				// scrolling is set before the target test, so a ready frame whose scrollPos
				// already equals the target ends the move in the same paint.
				scrolling = true;
				if (scrollPos == scrollTarget) {
					/* Reached target -- reset scroll state */
					scrolling = false;
					// On arrival the band snaps back to its start, and the frame counter is
					// cleared so the next move waits for markFrameReady. Following continues only
					// if a marker is still set.
					scrollPos = startPos;
					scrollEnd = startEnd;
					elapsedFrames = 0;
					easeCounter = 0;
					animating = leftMarkerSet || rightMarkerSet;
				} else {
					/* Continue scrolling in progress */
					if (scrollStep < 0) {
						// Backward: the leading edge scrollPos moves every step while scrollEnd
						// waits 10 steps, so the band widens to 10 steps before travelling whole.
						// Because elapsedFrames is not reset mid-move, a step happens on every
						// paint once ready.
						scrollPos += scrollStep;
						if (easeCounter < 10) ++easeCounter;
						else scrollEnd += scrollStep;
						if (animating && leftMark > scrollPos) leftMark = scrollPos;
					} else {
						// Forward mirrors this: scrollEnd leads, scrollPos follows after 10 steps,
						// and rightMark is pushed up to the leading edge while animating.
						scrollEnd += scrollStep;
						if (easeCounter < 10) ++easeCounter;
						else scrollPos += scrollStep;
						if (animating && rightMark < scrollEnd) rightMark = scrollEnd;
					}
				}
			}
		}
		/* Clear above and below the viewport */
		g.setColor(0);
		// The bars go on the screen Graphics, and the image is drawn at y=barSize between them.
		g.fillRect(0, 0, viewWidth, barSize);
		g.fillRect(0, viewHeight - barSize, viewWidth, barSize);
		/* Black edge columns on the backdrop */
		MenuScreen.backdropGraphics.setColor(0);
		// Columns 0 and 639 are blacked out after the tiles are painted, framing the backdrop.
		MenuScreen.backdropGraphics.fillRect(0, 0, 1, 360);
		MenuScreen.backdropGraphics.fillRect(639, 0, 1, 360);
		g.drawImage(MenuScreen.backdropImage, 0, barSize, 0);
	}

	/** Set rainbow hue index (0-359). */
	public final boolean setHue(final int h) {
		// Out-of-range values return false and leave hueIndex unchanged.
		if (h > -1 && h < 360) {
			hueIndex = h;
			return true;
		}
		return false;
	}

	/** Expand an image into 8 side-by-side copies with increasing alpha. */
	public final Image createFadeFrames(final Image src) {
		final int w = src.getWidth();
		final int h = src.getHeight();
		final int[] pix = new int[w * h];
		// out is eight times wider than the source; band b fills columns b*w to b*w+w-1 of every
		// row.
		final int[] out = new int[8 * w * h];
		src.getRGB(pix, 0, w, 0, 0, w, h);
		int outIdx = 0;
		int off = 0;
		int alpha = 0;
		for (int band = 0; band < 8; ++band) {
			// Alpha steps through 0, 32, ..., 224, so band 0 is fully transparent and no band is
			// fully opaque.
			alpha = band * 32;
			outIdx = band * w;
			for (int y = 0; y < h; ++y) {
				for (int x = 0; x < w; ++x) {
					off = y * w + x;
					// Source pixels with zero alpha are skipped and stay 0; the rest keep their
					// RGB under the band's alpha.
					if (pix[off] >> 24 != 0) {
						out[outIdx] = (pix[off] & 0xFFFFFF) + (alpha << 24);
					}
					++outIdx;
				}
				// After one source row, skipping 7*w lands on the same band in the next output
				// row.
				outIdx += 7 * w;
			}
		}
		// The true flag makes the image keep per-pixel alpha.
		return Image.createRGBImage(out, w * 8, h, true);
	}

	/** Release all graphics resources. */
	public final void release() {
		// The shared MenuScreen image fields are cleared too and stay null until init runs again.
		tiles = null;
		MenuScreen.backdropImage = null;
		MenuScreen.backdropGraphics = null;
		hueColors = null;
	}
}
