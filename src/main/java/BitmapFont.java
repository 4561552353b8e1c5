/*
 * Loads a PNG sheet of 10x10 glyph cells, 16 per row, and measures each glyph's width once from
 * its opaque pixels. stringWidth and drawString then advance by that width plus a one-pixel gap
 * per character. Characters outside 32 to 255 take no room and draw nothing.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A font drawn from a PNG of 16x14 cells of 10x10 pixels, for characters 32 to 255. */
public class BitmapFont {
	public int charHeight = 10, lineHeight = 12;
	private Image image;
	private int[] widths = new int[224];

	public BitmapFont(String path) {
		try {
			image = Image.createImage(path);
		} catch (IOException e) {
			throw new RuntimeException(path);
		}
		// each glyph is as wide as its rightmost pixel that is not transparent
		int[] pixels = new int[100];
		for (int c = 0; c < 224; c++) {
			image.getRGB(pixels, 0, 10, c % 16 * 10, c / 16 * 10, 10, 10);
			for (int i = 0; i < 100; i++) {
				if (pixels[i] >>> 24 != 0 && i % 10 >= widths[c]) {
					widths[c] = i % 10 + 1;
				}
			}
		}
		// The space cell has no opaque pixels and would measure 0, so it gets a fixed width and
		// advances 4 pixels.
		widths[0] = 3;
	}

	public int linesHeight(int lines) {
		return lines * lineHeight;
	}

	public int stringWidth(String s) {
		int width = 0;
		for (int i = 0; i < s.length(); i++) {
			width += advance(s.charAt(i));
		}
		return width;
	}

	private int advance(char c) {
		// A glyph 5 pixels wide advances 6.
		return c < 32 || c > 255 ? 0 : widths[c - 32] + 1;
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			// Only HCENTER is read; the string is otherwise drawn from its top-left corner.
			x -= stringWidth(s) >> 1;
		}
		for (int i = 0; i < s.length(); i++) {
			int c = s.charAt(i) - 32;
			if (c > 0 && c < 224 && widths[c] > 0) {
				g.drawRegion(image, c % 16 * 10, c / 16 * 10, widths[c], 10, 0, x, y, Graphics.TOP | Graphics.LEFT);
			}
			x += advance(s.charAt(i));
		}
	}
}
