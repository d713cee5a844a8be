package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// draws text with the device's system font, since no font art ships, in one colour as glyph art would be
public final class BitmapFont {
	public Font font;
	public int color = 0x4A2800;
	public int charHeight;
	public int lineGap = 1;

	public BitmapFont(Font font) {
		this.font = font;
		this.charHeight = font.getHeight();
	}

	// splits the text into lines of at most the given width, at spaces where it can and at '\n';
	// each line is {start, end} in the text
	public final short[][] wrap(char[] text, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (true) {
			int end = start, lastSpace = -1;
			while (end < text.length && text[end] != '\n') {
				if (text[end] == ' ')
					lastSpace = end;
				// end > start lets a single character wider than the width still make a line, so
				// the loop always moves on; the width counted includes the character at end.
				if (end > start && this.font.charsWidth(text, start, end - start + 1) > width) {
					// Breaks at the last space after start, else inside the word, and the
					// character at end begins the next line.
					if (lastSpace > start)
						end = lastSpace;
					break;
				}
				end++;
			}
			// Offsets are shorts, so the text must stay under 32768 characters; empty text gives
			// one empty line, and a text ending in '\n' gets an empty last line.
			lines.addElement(new short[] {(short) start, (short) end});
			if (end >= text.length)
				break;
			// A '\n' or the space broken at is not carried to the next line.
			start = text[end] == '\n' || text[end] == ' ' ? end + 1 : end;
		}
		short[][] result = new short[lines.size()][];
		lines.copyInto(result);
		return result;
	}

	// draws count lines from first, each centred in the width when anchor is Graphics.HCENTER, else from x
	public final void drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int width, int anchor, int first, int count) {
		g.setFont(this.font);
		g.setColor(this.color);
		for (int i = first; i < lines.length && i < first + count; i++) {
			int length = lines[i][1] - lines[i][0];
			int lineX = x;
			if (anchor == Graphics.HCENTER)
				lineX += (width - this.font.charsWidth(text, lines[i][0], length)) >> 1;
			g.drawChars(text, lines[i][0], length, lineX, y, Graphics.TOP | Graphics.LEFT);
			y += this.charHeight + this.lineGap;
		}
	}

	public final void drawString(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(this.font);
		g.setColor(this.color);
		g.drawString(text, x, y, Graphics.TOP | (anchor == Graphics.HCENTER ? Graphics.HCENTER : Graphics.LEFT));
	}
}
