/*
 * Renders text with a bitmap font: charMap lists characters in order and glyphs holds one sprite
 * per character at the same index, so a character's position in charMap picks its sprite. Text is
 * measured and drawn glyph by glyph; drawTextWithBackground renders text on a filled rectangle
 * into an image kept in BlackjackCanvas.cache and reuses it for the same text and color. wrapText
 * is a static helper that splits text into lines by a fixed five-pixel width per character, using
 * one static Vector that each call clears first.
 */
package unnamed;

import biz.cyridor.zoopip.Main;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextWrapper {
    // instance fields
	public int lineHeight;
	public int ascent;
	private String charMap;
	private int charSpacing;
	public Sprite[] glyphs;
	private int color = -1;
    private static Vector lines;

	public TextWrapper(int stringIndex, int bitmapIndex) {
		this.charSpacing = 0;
		this.charMap = Main.getString(stringIndex);
		this.glyphs = Main.getItems(bitmapIndex);
		// Line height comes from the first glyph; ascent is a sixth of it, so a 12-pixel font has
		// ascent 2, which sets the underline position.
		this.lineHeight = this.glyphs[0].getHeight();
		this.ascent = this.lineHeight / 6;
	}

	/**
	 * Appends another character string and glyph set in the same order, so each character's index
	 * still picks its own sprite.
	 */
	public final void appendGlyphs(int stringIndex, int bitmapIndex) {
		Sprite[] newGlyphs = Main.getItems(bitmapIndex);
		Sprite[] combined = new Sprite[this.glyphs.length + newGlyphs.length];
		System.arraycopy(this.glyphs, 0, combined, 0, this.glyphs.length);
		System.arraycopy(newGlyphs, 0, combined, this.glyphs.length, newGlyphs.length);
		this.charMap = new StringBuffer().append(this.charMap).append(Main.getString(stringIndex)).toString();
		this.glyphs = combined;
	}

	static {
		lines = new Vector();
	}

	public static String[] wrapText(String text, int maxWidth, boolean preferSplit) {
		TextWrapper.lines.removeAllElements();

		int lineWidth = 0;
		int index = 0;

		while (true) {
			int prevBreakIndex = 0;
			// Each character counts 5 pixels whatever its glyph; the scan stops once the width
			// exceeds maxWidth, at a newline or at the end, remembering the last space, hyphen or
			// exclamation mark.
			for (; lineWidth <= maxWidth && index < text.length() && text.charAt(index) != '\n'; index++) {
				if (text.charAt(index) == ' ' || text.charAt(index) == '-' || text.charAt(index) == '!') {
					prevBreakIndex = index;
				}
				lineWidth += 5;
			}

			// With maxWidth 20, "ab cdef" stops at index 5 with width 25, so preferSplit cuts at 4
			// giving "ab c", otherwise the cut falls at the space at 2 giving "ab".
			if (lineWidth > maxWidth) {
				if (preferSplit) {
					index--;
				} else {
					index = prevBreakIndex;
				}
			}

			// An index of zero ends wrapping and returns the lines so far: empty remaining text,
			// text that begins with a newline, or an overflow with no earlier break character all
			// stop here.
			if (index <= 0) {
				String[] result = new String[TextWrapper.lines.size()];
				TextWrapper.lines.copyInto(result);
				return result;
			}

			TextWrapper.lines.addElement(text.substring(0, index).trim());
			// Trimming the rest also drops the newline that ended the line, so the next scan
			// starts on the following text.
			text = text.substring(index).trim();
			index = 0;
			lineWidth = 0;
		}
	}

	public final void drawText(Graphics graphics,
							   String text,
							   int x,
							   int y,
							   int anchor) {
		drawTextAt(graphics, color, text, x, y, anchor);
	}

	public final void drawTextWithBackground(Graphics graphics,
											 String text,
											 int color,
											 int x,
											 int y,
											 int anchor) {
		boolean useMenu = AppState.getInstance().menuEnabled;
		// Without the menu enabled, or with color -1, text is drawn directly at x, y anchored
		// top-left, and the given anchor is not used.
		if (!useMenu || color == -1) {
			drawTextAt(graphics, -1, text, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			// The image is built once per text and color: as wide as the measured text, one line
			// high, filled with the color, then drawn into and stored.
			if (!BlackjackCanvas.cache.containsKey(new StringBuffer().append(text).append(color).toString())) {
				Image image = Image.createImage(measureText(text), this.lineHeight);
				Graphics textGraphics = image.getGraphics();
				int topAnchor = Graphics.TOP | Graphics.LEFT;
				textGraphics.setColor(color);
				textGraphics.fillRect(0, 0, image.getWidth(), image.getHeight());
				// Glyphs are drawn with their bottom-left corner at the given point, so y =
				// lineHeight puts their bottoms on the image's lower edge.
				drawTextAt(textGraphics, -1, text, 0, this.lineHeight, topAnchor);
				BlackjackCanvas.cache.put(new StringBuffer().append(text).append(color).toString(), image);
			}

			Image cachedImage = (Image) BlackjackCanvas.cache.get(new StringBuffer().append(text).append(color).toString());
			// Drawing at y - lineHeight lines the image up with directly drawn text, whose glyph
			// bottoms sit at y; a new copy of the cached image is made on each call.
			graphics.drawImage(Image.createImage(cachedImage), x, y - this.lineHeight, anchor);
		}
	}

	private void drawTextAt(Graphics graphics, int textColor, String text, int x, int y, int anchor) {
		drawTextLine(graphics, textColor, text, x, y, anchor, false);
	}

	private void drawTextLine(Graphics graphics, int textColor, String charsInput, int posX, int posY, int anchor, boolean underline) {
		int currentX = 0;
		int textWidth = measureText(charsInput);
		// The start moves by half or all of the measured width and by half or a whole line height;
		// text 40 wide, centred at x 100, starts at 80.
		if ((anchor & 1) != 0) {
			posX -= textWidth >> 1;
		} else if ((anchor & 8) != 0) {
			posX -= textWidth;
		}

		if ((anchor & 2) != 0) {
			posY -= this.lineHeight >> 1;
		} else if ((anchor & 32) != 0) {
			posY -= this.lineHeight;
		}

		int i = 0;
		while (i < charsInput.length()) {
			Sprite glyph = findGlyph(charsInput.charAt(i));
			// Characters with no glyph are skipped without advancing, the same way measureText
			// counts them.
			if (glyph != null) {
				glyph.draw(graphics, posX + currentX, posY);
				currentX += glyph.getWidth() + this.charSpacing;
			}
			i++;
		}

		// draws a line under the text
		if (underline) {
			graphics.drawLine(posX, posY + this.lineHeight - this.ascent, posX + currentX, posY + this.lineHeight - this.ascent);
		}
	}

	private int measureText(String text) {
		int totalWidth = 0;
		int i = 0;
		while (i < text.length()) {
			Sprite glyph = findGlyph(text.charAt(i));
			if (glyph != null) {
				totalWidth += glyph.getWidth() + this.charSpacing;
			}
			i++;
		}
		return totalWidth;
	}

	private Sprite findGlyph(char c) {
		int index;
		// A character missing from charMap falls back to the space glyph; with no space either,
		// null is returned and callers skip it, and a character listed twice uses its first glyph.
		if ((index = this.charMap.indexOf(c)) < 0) {
			index = this.charMap.indexOf(' ');
		}

		if (index > -1) {
			return this.glyphs[index];
		}
		return null;
	}
}
