package game.playw.BlockRunner2D;

import javax.microedition.lcdui.Graphics;

import z.playw.j2me.graphics.BitmapFont;

/**
 * Scrollable text display with word-wrapping support.
 * Supports scrolling and alignment. Uses BitmapFont for
 * text rendering.
 */
public final class ScrollText {

	/** Bitmap font for text rendering. */
	BitmapFont font;

	/** Source text to render. */
	String text;

	/** Wrapped line data as short arrays. */
	short[][] lines;

	/** Position and bounds on screen. */
	int x, y, width, height;

	/** Total renderable height minus viewport height. */
	int totalHeight;

	/** Current vertical scroll offset in pixels. */
	int offset;

	/** Visibility flag. */
	boolean visible;

	/**
	 * Constructor for ScrollText with word-wrapping.
	 *
	 * @param font  the BitmapFont for text rendering
	 * @param text  the text content
	 * @param x     screen x position
	 * @param y     screen y position
	 * @param w     width for word wrapping
	 * @param h     viewport height
	 */
	ScrollText(BitmapFont font, String text, int x, int y, int w, int h) {
		this.font = font;
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
		this.totalHeight = 0;
		this.offset = 0;
		this.visible = true;
		this.text = text;

		layout();
	}

	final void layout() {

		lines = font.wrapLines(text.toCharArray(), width);
		// totalHeight is the largest scroll offset. Example: 10 lines, lineHeight 12, lineGap 2,
		// height 100 give 140 - 2 - 100 = 38. Content shorter than the viewport clamps to 0.
		this.totalHeight = (lines.length * (font.lineGap + font.lineHeight))
				- font.lineGap - this.height;
		if (this.totalHeight < 0) {
			this.totalHeight = 0;
		}

		// Any relayout returns to the top.
		offset = 0;
	}

	/** Set new text and re-layout. */
	final void setText(String text) {
		this.text = text;
		layout();
	}

	/** Set position and viewport size. */
	final void setBounds(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
		layout();
	}

	/**
	 * Scroll by the given pixel amount with bounds clamping.
	 */
	final void scroll(int delta) {
		offset += delta;
		if (offset < 0) {
			offset = 0;
		}

		int maxOffset = totalHeight;
		// For a three-line step the limit rounds up to the next multiple of the step, so the last
		// lines can reach the top. Example: step 42 and totalHeight 38 give maxOffset 42. Other
		// deltas stop at totalHeight.
		int step = 3 * (font.lineHeight + font.lineGap);
		if (delta == step) {
			if ((totalHeight % step) != 0) { // last line scrolling					
				maxOffset = ((totalHeight / step) * step) + step;
			}
		}
		if (offset > maxOffset) {
			offset = maxOffset;
		}
	}

	/** Scroll by N lines. */
	final void scrollLines(int n) {
		scroll(n * (font.lineHeight + font.lineGap));
	}

	/** Paint the text with scrolling viewport. */
	final void paint(Graphics g, int align) {
		if (this.visible) {
			int contentHeight;

			// Content shorter than the viewport is centred vertically and not clipped.
			if ((contentHeight = lines.length * (font.lineGap + font.lineHeight)) < height) {
				font.drawLinesAligned(g, this.text.toCharArray(), x, y + ((height - contentHeight) >> 1), width, height, Graphics.TOP | align, lines);
			} else {
				// clip it

				g.setClip(x, y - 3, width, height + 3);
				// The clip starts 3 pixels above the viewport.
				font.drawLinesAligned(g, text.toCharArray(), x, y - offset, width, contentHeight, Graphics.TOP | align, lines);
				// Restores a full 240x320 clip.
				g.setClip(0, 0, 240, 320);
			}
		}
	}

	/** Handle keyboard input for scrolling. */
	final void onKey(long ms, char keyChar) {
		// Scrolls forward only; no key scrolls back.
		if (keyChar == '\0' || keyChar == '5') {
			scrollLines(3);
		}
	}

	/** Check if scrolling up is possible. */
	final boolean canScrollUp() {
		if (offset > 0) {
			return true;
		}
		return false;
	}

	/** Check if scrolling down is possible. */
	final boolean canScrollDown() {
		// After a rounded-up step, offset can exceed totalHeight, so this returns false at the
		// end.
		if (offset < totalHeight) {
			return true;
		}
		return false;
	}

}
