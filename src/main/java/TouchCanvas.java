/*
 * Queues key and pointer events in a fixed array from the system's callbacks and replays them in
 * processInput, under the same lock. Touch regions are rebuilt with addRegion, setRegionAction,
 * makeSelectable and setDragRange, and findRegion searches from the last one added, so later
 * regions win where they overlap. Type 2 regions act as keys held while touched. Other typed
 * regions call onAction only when released over the region they were pressed in.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * A full-screen canvas with touch regions. Key and pointer events are queued and run by
 * processInput() from the game loop, under the canvas lock.
 */
public abstract class TouchCanvas extends Canvas {
	public static boolean fullRepaint;

	/**
	 * Each event takes three ints: kind, key code or x, and y. Room for 64.
	 */
	private int[] events = new int[3 * 64];
	private int eventCount;

	int regionCount;
	int[] regionX = new int[32], regionY = new int[32], regionW = new int[32], regionH = new int[32],
		regionType = new int[32], regionParam = new int[32], dragMin = new int[32], dragMax = new int[32];
	private boolean[] selectable = new boolean[32], hasRange = new boolean[32], pressed = new boolean[32];
	private int touched = -1, dragged = -1, downX, downY, touchX, touchY;
	private boolean fingerDown;

	public TouchCanvas(Display display) {
		setFullScreenMode(true);
		display.setCurrent(this);
	}

	/** A key, or a touch region of type 2, goes down or up. */
	protected abstract void onKey(int code, boolean down);

	/** A touch region of type 0 (soft key) or 1 (menu row) is released; type -1 is any touch-down. */
	protected abstract void onAction(int type, int param);

	protected void keyPressed(int code) {
		post(0, code, 0);
	}

	protected void keyReleased(int code) {
		post(1, code, 0);
	}

	protected void pointerPressed(int x, int y) {
		post(2, x, y);
	}

	protected void pointerDragged(int x, int y) {
		post(3, x, y);
	}

	protected void pointerReleased(int x, int y) {
		post(4, x, y);
	}

	private synchronized void post(int kind, int a, int b) {
		// Once 64 events are waiting, further ones are dropped until the next processInput.
		if (eventCount < events.length) {
			events[eventCount++] = kind;
			events[eventCount++] = a;
			events[eventCount++] = b;
		}
	}

	protected final synchronized void processInput() {
		for (int i = 0; i < eventCount; i += 3) {
			int kind = events[i], x = events[i + 1], y = events[i + 2];
			if (kind < 2) {
				onKey(x, kind == 0);
				continue;
			}
			// Key events leave the touch position unchanged.
			touchX = x;
			touchY = y;
			if (kind == 2) {
				fingerDown = true;
				downX = x;
				downY = y;
				// Every touch-down is reported first, whatever region lies under it.
				onAction(-1, 0);
				press(findRegion(x, y));
			} else if (kind == 3) {
				int id = findRegion(x, y);
				// Sliding onto another selectable region moves the press there without acting;
				// other regions keep the current press.
				if (id >= 0 && id != touched && selectable[id]) {
					release(false);
					press(id);
				}
			} else {
				fingerDown = false;
				// Acts only if the finger lifts over the region it pressed.
				release(findRegion(x, y) == touched);
			}
		}
		eventCount = 0;
	}

	private void press(int id) {
		touched = dragged = id;
		if (id >= 0) {
			pressed[id] = true;
			if (regionType[id] == 2) {
				onKey(regionParam[id], true);
			}
		}
	}

	private void release(boolean act) {
		int id = touched;
		touched = -1;
		if (id >= 0) {
			if (regionType[id] == 2) {
				onKey(regionParam[id], false);
			} else if (act && regionType[id] >= 0) {
				onAction(regionType[id], regionParam[id]);
			}
		}
	}

	private int findRegion(int x, int y) {
		int id = regionCount;
		// Returns -1 when no region contains the point.
		while (--id >= 0) {
			if (x >= regionX[id] && y >= regionY[id] && x < regionX[id] + regionW[id] && y < regionY[id] + regionH[id]) {
				break;
			}
		}
		return id;
	}

	public final int addRegion(int x, int y, int w, int h) {
		int id = regionCount++;
		regionX[id] = x;
		regionY[id] = y;
		regionW[id] = w;
		regionH[id] = h;
		regionType[id] = -1;
		selectable[id] = hasRange[id] = pressed[id] = false;
		return id;
	}

	public final void setRegionAction(int id, int type, int param) {
		regionType[id] = type;
		regionParam[id] = param;
	}

	public final void makeSelectable(int id) {
		selectable[id] = true;
	}

	public final void setDragRange(int id, int min, int max) {
		hasRange[id] = true;
		dragMin[id] = min;
		dragMax[id] = max;
	}

	public final void commitRegions() {
		// A finger held while the regions are rebuilt presses whatever region now lies under it.
		if (fingerDown && touched < 0) {
			press(findRegion(touchX, touchY));
		}
	}

	public final void clearRegions() {
		regionCount = 0;
		touched = dragged = -1;
	}

	public final boolean isHeld(int id) {
		return id >= 0 && id == touched;
	}

	public final boolean isPressed(int id) {
		// Consumes the flag, so each press reads true once.
		boolean result = id >= 0 && id < regionCount && pressed[id];
		if (result) {
			pressed[id] = false;
		}
		return result;
	}

	public final int getDragX(int id) {
		// Measured from the touch-down point and only for the region pressed last. Down at x 100
		// and now at 130 with a range of 0 to 20 gives 20.
		return drag(id, touchX - downX);
	}

	public final int getDragY(int id) {
		return drag(id, touchY - downY);
	}

	private int drag(int id, int moved) {
		if (id < 0 || id != dragged) {
			return 0;
		}
		if (hasRange[id]) {
			moved = Math.max(dragMin[id], Math.min(dragMax[id], moved));
		}
		return moved;
	}

	public final byte[] readResource(String name) throws IOException {
		InputStream in = getClass().getResourceAsStream(name);
		if (in == null) {
			throw new IOException(name);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// read returns -1 at the end of the stream, which ends the loop.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	public String[] loadStrings(String name) {
		String text;
		try {
			text = new String(readResource(name), "UTF-8");
		} catch (IOException e) {
			// A missing resource gives null, not an empty array.
			return null;
		}
		// Newlines plus one for trailing text without a final newline: "a\nb" and "a\nb\n" both
		// give 2.
		int count = text.length() > 0 && !text.endsWith("\n") ? 1 : 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				count++;
			}
		}
		String[] lines = new String[count];
		int start = 0;
		for (int i = 0; i < count; i++) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			// A literal backslash followed by n in the file becomes a line break.
			lines[i] = GameCanvas.replaceText(text.substring(start, end), "\\n", "\n");
			start = end + 1;
		}
		return lines;
	}
}
