/*
 * Draws a string in the small system font, wrapped within width - 2x. Each line breaks after its
 * last space when the text goes on. Each line moves y down by lineHeight, and the returned y lets
 * callers stack blocks.
 */
package engine;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public int lineHeight = font.getHeight();
	public int color = 0xFFFFFF;
	public int width = 240;

	/**
	 * Draws the text from x to width - x, broken at spaces; returns the y below the last line.
	 */
	public final int drawText(Graphics g, int x, int y, String s) {
		g.setFont(font);
		g.setColor(color);
		int start = 0;
		while (start < s.length()) {
			int end = start, lastSpace = -1;
			// end grows while start through end still fits, and lastSpace records the last space
			// seen.
			while (end < s.length() && font.substringWidth(s, start, end - start + 1) <= width - (x * 2)) {
				if (s.charAt(end) == ' ')
					lastSpace = end;
				end++;
			}
			// A cut line ends after its last space; if not even one character fits, one is drawn
			// anyway so the loop always advances.
			if (end < s.length() && lastSpace > start)
				end = lastSpace + 1;
			else if (end == start)
				end++;
			g.drawSubstring(s, start, end - start, x, y, Graphics.TOP | Graphics.LEFT);
			y += lineHeight;
			start = end;
		}
		return y;
	}
}
