/*
 * Draws one frame, chosen by index, from a strip of equal-size frames laid left to right. draw()
 * offsets the position by the anchor point, so x, y marks that point of the frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Frames of one size laid side by side in an image. */
public class Sprite {
	private Image image;
	private int frameW, frameH, anchorX, anchorY;

	public Sprite(Image image, int frameW, int frameH) {
		this.image = image;
		this.frameW = frameW;
		this.frameH = frameH;
	}

	public int frameCount() {
		// Any partial frame at the right edge is not counted.
		return image.getWidth() / frameW;
	}

	public void setAnchorPoint(int x, int y) {
		anchorX = x;
		anchorY = y;
	}

	public void draw(Graphics g, int x, int y, int frame) {
		drawAnchored(g, x - anchorX, y - anchorY, frame, Graphics.TOP | Graphics.LEFT);
	}

	public void drawAnchored(Graphics g, int x, int y, int frame, int anchor) {
		g.drawRegion(image, frame * frameW, 0, frameW, frameH, 0, x, y, anchor);
	}
}
