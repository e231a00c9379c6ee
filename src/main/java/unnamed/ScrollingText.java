package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A class allowing scrollable text.
 */

public final class ScrollingText {
	private int originX;
	private int originY;
	private int scrollX;
	private int scrollY;
	private int alignFlags = Graphics.TOP | Graphics.LEFT;
	/**
	 * Static, so a layout in one instance changes the cap used by every other.
	 */
	private static int charsPerLine = 32;

	public int color = 0;

	private Font font = Font.getDefaultFont();

	private String text;
	private int contentHeight = 0;
	private int scrollOffset = 0;
	private int height;
	private int width;
	private int lineHeight;

	private short[][] lineBounds = new short[5][4];

	private int lineCount = 0;
	private int lineAlign = 0;

	private boolean needsLayout = true;

	/**
	 * Constructs a ScrollingText with the specified text.
	 * <br>The font, width and alignment arguments are ignored: the default
	 * font, a width of 240 pixels and a view height of 300 pixels are used.
	 *
	 * @param text The text to display.
	 */

	public ScrollingText(String text, Font font, int width, int alignment) {
		this.text = text;
		this.needsLayout = true;
		this.font = Font.getDefaultFont();
		this.lineHeight = this.font.getHeight();
		this.width = 240;
		this.needsLayout = true;
		// Called before the view height is set, so vertical alignment is only right after
		// setViewHeight repeats it.
		setAlignment(alignFlags);
		setViewHeight(300);
		layoutLines();
	}

	private void setViewHeight(int height) {
		// A non-positive height means show all the text at once.
		this.height = (height > 0) ? height : contentHeight;
		setAlignment(alignFlags);
	}

	/**
	 * Scrolls the ScrollingText by the specified number of pixels, keeping the
	 * scroll offset between the top and the bottom of the text.
	 * @param pixels amount to scroll by, in pixels.
	 */

	public final void scrollBy(int pixels) {
		if (scrollOffset + pixels < 0) {
			scrollOffset = 0;
		} else if (scrollOffset + pixels > contentHeight - height) {
			// When the text is shorter than the view, the offset is held at 0.
			scrollOffset = ((contentHeight - height) > 0) ? (contentHeight - height) : (0);
		} else {
			scrollOffset += pixels;
		}
	}
/**
 * Sets the position where the ScrollingText is to be rendered.
 * <br>The arguments are ignored; the origin is always (120, 160).
 * @param x The x value of the "origin" for the ScrollingText.
 * @param y The y value of the "origin" for the ScrollingText.
 */

	public final void setPosition(int x, int y) {
		this.originX = 120;
		this.originY = 160;
	}
/**
 * Sets the alignment of the ScrollingText's view relative to its origin.
 * <br>
 * Graphics.HCENTER or Graphics.RIGHT set the horizontal alignment,
 * Graphics.VCENTER or Graphics.BOTTOM the vertical one; otherwise the origin
 * is the top-left corner.
 * @param alignment An integer value representing horizontal and vertical
 * alignment flags.
 */

	public final void setAlignment(int alignment) {
		this.alignFlags = alignment;
		this.scrollX = 0;
		this.scrollY = 0;
		if ((alignment & Graphics.HCENTER) != 0) {
			this.scrollX = -(width >> 1);
		} else if ((alignment & Graphics.RIGHT) != 0) {
			this.scrollX = -width;
		}
		if ((alignment & Graphics.VCENTER) != 0) {
			this.scrollY = -(this.height >> 1);
		} else if ((alignment & Graphics.BOTTOM) != 0) {
			this.scrollY = -this.height;
		}
	}

	private void layoutLines() {
		// Estimates the characters per line from the width of 'A', plus one so the search bound is
		// not too tight.
		charsPerLine = width / font.charWidth('A') + 1;
		this.lineCount = 0;
		int beginIndex = 0;
		int index = text.indexOf('\n');
		char[] chars = text.toCharArray();
		int strLen = chars.length;
		while (index != -1) {
			wrapLine(chars, beginIndex, index);
			beginIndex = index + 1;
			index = text.indexOf('\n', beginIndex);
		}
		if (beginIndex < strLen) wrapLine(chars, beginIndex, strLen);
		this.contentHeight = this.lineCount * lineHeight;
		final int lineAlign = this.lineAlign;
		for (int lineCount = this.lineCount; --lineCount >= 0;) {
			// Column 3 is the x offset: centred when lineAlign is 1, right-aligned when 2,
			// otherwise 0.
			lineBounds[lineCount][3] = (lineAlign == 1) ? ((short) ((width - lineBounds[lineCount][2]) / 2)) : (lineAlign == 2) ? ((short) (width - lineBounds[lineCount][2])) : ((short) 0);
		}
		setViewHeight(this.height);
		this.needsLayout = false;
	}

	private void wrapLine(char[] chars, int beginIndex, int endIndex) {
		int width = this.width;
		int index;
		// An empty segment still takes one line, so blank lines are kept.
		do {
			int lowerBound = beginIndex;
			// The search never looks further than half the width in characters, so each character
			// is taken to be at least two pixels wide.
			int maxIndex = (endIndex > beginIndex + (width >> 1)) ? beginIndex + (width >> 1) : endIndex;
			int upperBound = (maxIndex - beginIndex > charsPerLine) ? beginIndex + charsPerLine : maxIndex;
			index = upperBound;
			int strWidth;
			// binary search for the longest run of characters that fits the width
			while (lowerBound < index && index <= upperBound) {
				strWidth = font.charsWidth(chars, beginIndex, index - beginIndex);
				if (strWidth < width) {
					lowerBound = index;
				} else if (strWidth > width) {
					upperBound = index;
				} else {
					break;
				}
				index = lowerBound + upperBound >> 1;
			}
			strWidth = 0;
			if (index < endIndex) {
				if (chars[index] != ' ') {
					// break after the last space in the final third of the line, if any
					int i = index - (index - beginIndex) / 3;
					for (int j = index; --j > i;) {
						if (chars[j] == ' ') {
							index = j + 1;
							// strWidth -1 shortens the stored length by one so a trailing space is
							// not drawn, while index already skips past it.
							strWidth = -1;
							break;
						}
					}
				} else {
					index++;
					strWidth = -1;
				}
			}
			// Doubles the line table when full, e.g. 5 rows grow to 10.
			if (this.lineCount == this.lineBounds.length) {
				short[][] newLineBounds = new short[this.lineCount << 1][4];
				System.arraycopy(this.lineBounds, 0, newLineBounds, 0, this.lineCount);
				this.lineBounds = newLineBounds;
			}
			// Offsets and lengths are kept as shorts, so text beyond 32767 characters would wrap
			// around.
			this.lineBounds[this.lineCount][0] = (short) beginIndex;
			this.lineBounds[this.lineCount][1] = (short) (index - beginIndex + strWidth);
			this.lineBounds[this.lineCount][2] = (short) font.charsWidth(chars, beginIndex, this.lineBounds[this.lineCount][1]);
			this.lineCount++;
			beginIndex = index;
		} while (beginIndex < endIndex);
	}

	/**
	 * Renders the ScrollingText to the graphics context given, in accordance
	 * with the position and alignment of the ScrollingText.
	 * @param graphics the graphics context to be used for rendering the
	 * ScrollingText.
	 */

	public final void render(Graphics graphics) {
		int prevClipX = graphics.getClipX();
		int prevClipY = graphics.getClipY();
		int prevClipWidth = graphics.getClipWidth();
		int prevClipHeight = graphics.getClipHeight();
		Font prevFont = graphics.getFont();
		if (needsLayout) {
			lineHeight = font.getHeight();
			layoutLines();
			needsLayout = false;
		}
		graphics.clipRect(originX + scrollX, originY + scrollY, width, height);
		int iStartLine = scrollOffset / lineHeight;
		// Rounds up so a partly visible last line is also drawn, e.g. offset 0, height 300, line
		// 16 gives 19 lines.
		int iEndLine = (scrollOffset + height + lineHeight - 1) / lineHeight;
		if (iEndLine > lineCount) iEndLine = lineCount;
		graphics.setColor(color);
		graphics.setFont(font);
		int y = scrollY + originY - scrollOffset + (iStartLine * lineHeight);
		char[] chars = text.toCharArray();
		for (int i = iStartLine; i < iEndLine;) {
			short[] bounds = lineBounds[i];
			graphics.drawChars(chars, bounds[0], bounds[1], originX + scrollX + bounds[3], y, Graphics.TOP | Graphics.LEFT);
			i++;
			y += lineHeight;
		}
		graphics.setFont(prevFont);
		graphics.setClip(prevClipX, prevClipY, prevClipWidth, prevClipHeight);
	}

}
