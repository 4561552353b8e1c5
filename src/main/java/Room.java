import javax.microedition.lcdui.Graphics;

/**
 * The room being played and the player's cell in it. A room's data: colour, room id, map column,
 * map row, 12x18 wall bits, item count and items (id, x, y), marker count and markers (x, y).
 */
public class Room {
	private GameCanvas game;
	private byte[] data;
	private int cellX, cellY;
	public int offsetY;
	// where move() leads: the neighbour room and the cell entered there
	public int next, nextX, nextY;

	/** Puts the player at x, y, or on the room's first marker (the ship) where x is negative. */
	public Room(GameCanvas game, int index, int x, int y) {
		this.game = game;
		data = game.roomData[index];
		if (x < 0) {
			// data[markers()] is the marker count, and the first marker's x and y follow it.
			x = data[markers() + 1];
			y = data[markers() + 2];
		}
		cellX = x;
		cellY = y;
	}

	public int getCellX() {
		return cellX;
	}

	public int getCellY() {
		return cellY;
	}

	private int markers() {
		// Items start at 32, after 4 header bytes and 27 wall bytes (12 x 18 = 216 bits); byte 31
		// holds their count, at 3 bytes each.
		return 32 + 3 * data[31];
	}

	private boolean isWall(int x, int y) {
		int bit = y * 12 + x;
		// Wall bits run row by row, low bit first: cell 5, 1 is bit 17, which is byte 6, bit 1.
		return (data[4 + (bit >> 3)] >> (bit & 7) & 1) != 0;
	}

	/** The item not yet collected on the player's cell, or -1. */
	public int itemAt() {
		for (int at = 32; at < markers(); at += 3) {
			if (data[at + 1] == cellX && data[at + 2] == cellY && !game.isCollected(data[at])) {
				return data[at];
			}
		}
		return -1;
	}

	public boolean onShip() {
		int at = markers();
		// Markers are x, y pairs that follow their count byte.
		for (int i = data[at]; --i >= 0; at += 2) {
			if (data[at + 1] == cellX && data[at + 2] == cellY) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves the player a cell unless a wall stands there. Stepping off an edge where a neighbour
	 * room lies returns the edge (0 up, 1 down, 2 right, 3 left) and sets next, nextX and nextY;
	 * otherwise returns -1.
	 */
	public int move(int dx, int dy, boolean throughWalls) {
		int x = cellX + dx, y = cellY + dy;
		boolean outX = x < 0 || x > 11, outY = y < 0 || y > 17;
		// A diagonal step off a corner goes nowhere.
		if (outX && outY) {
			return -1;
		}
		if (outX || outY) {
			// Map rows count upward, so stepping down (dy 1) leads to row - 1.
			int column = data[2] + (outX ? dx : 0), row = data[3] - (outY ? dy : 0);
			// next is left at 25 when no room lies that way, and the player stays put.
			for (next = 0; next < 25; next++) {
				if (game.roomData[next][2] == column && game.roomData[next][3] == row) {
					// Enters on the opposite edge: x -1 becomes 11, and y 18 becomes 0.
					nextX = (x + 12) % 12;
					nextY = (y + 18) % 18;
					return y < 0 ? 0 : y > 17 ? 1 : x > 11 ? 2 : 3;
				}
			}
		} else if (throughWalls || !isWall(x, y)) {
			cellX = x;
			cellY = y;
		}
		return -1;
	}

	public void paint(Graphics g) {
		// centred in the scroll range, or following the player where the room does not fit
		offsetY = game.scrollRange - 432 >> 1;
		if (offsetY < 0) {
			offsetY = Math.max(game.scrollRange - 432, Math.min(0, (game.scrollRange >> 1) - cellY * 24 - 12));
		}
		// Centres the room, which is 288 px wide (12 cells of 24).
		int left = game.width - 288 >> 1;
		g.setColor(0);
		g.fillRect(0, 0, game.width, game.scrollRange);
		g.setColor(0x202838);
		g.fillRect(left, offsetY, 288, 432);
		// Each step of data[0] shifts the wall colour by 0x201000.
		g.setColor(0x6070a0 + 0x201000 * data[0]);
		for (int y = 0; y < 18; y++) {
			for (int x = 0; x < 12; x++) {
				if (isWall(x, y)) {
					g.fillRect(left + x * 24, offsetY + y * 24, 24, 24);
				}
			}
		}
		for (int at = 32; at < markers(); at += 3) {
			int item = data[at], x = left + data[at + 1] * 24, y = offsetY + data[at + 2] * 24;
			if (!game.isCollected(item)) {
				g.setColor(item < 4 ? 0x40e040 : 0x40c0ff);
				g.fillRect(x + 6, y + 6, 12, 12);
				if (item < 4) {
					game.paintTooltip(g, item + 1, x + 12, y);
				}
			}
		}
		int at = markers();
		for (int i = data[at]; --i >= 0; at += 2) {
			g.setColor(0xc0c0c0);
			g.fillRect(left + data[at + 1] * 24, offsetY + data[at + 2] * 24, 24, 24);
		}
		g.setColor(0xffd040);
		g.fillRect(left + cellX * 24 + 4, offsetY + cellY * 24 + 4, 16, 16);
	}
}
