import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: starts the game canvas and its loop. */
public class Main extends MIDlet {
	private static int[] crcTable;
	private GameCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this, Display.getDisplay(this));
			// The loop runs on its own thread; calling startApp again after a pause does not start
			// a second one.
			new Thread(canvas).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (canvas != null) {
			// The loop ends after the tick it is running.
			canvas.running = false;
		}
	}

	/**
	 * With data null, returns a copy of the data of the first chunk of the type, or null when
	 * there is none; otherwise writes data over that chunk's data and rewrites its CRC-32.
	 */
	static byte[] pngChunk(String type, byte[] png, byte[] data) {
		// Skips the 8-byte PNG signature; each chunk is a length, a type, the data and a 4-byte
		// CRC, so 12 bytes besides its data.
		for (int at = 8; at + 8 <= png.length; ) {
			int length = (png[at] & 0xff) << 24 | (png[at + 1] & 0xff) << 16 | (png[at + 2] & 0xff) << 8 | png[at + 3] & 0xff;
			if (new String(png, at + 4, 4).equals(type)) {
				if (data == null) {
					data = new byte[length];
					System.arraycopy(png, at + 8, data, 0, length);
					return data;
				}
				// data must hold at least the chunk's length, because the chunk keeps its size.
				System.arraycopy(data, 0, png, at + 8, length);
				// The CRC covers the type and data, length + 4 bytes, and is stored big-endian.
				int crc = crc(png, at + 4, length + 4);
				for (int i = 0; i < 4; i++) {
					png[at + 8 + length + i] = (byte) (crc >> 24 - 8 * i);
				}
				return png;
			}
			at += 12 + length;
		}
		return null;
	}

	private static int crc(byte[] bytes, int offset, int length) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++) {
					// 0xedb88320 is the reflected CRC-32 polynomial used by PNG and zip.
					c = (c & 1) != 0 ? 0xedb88320 ^ c >>> 1 : c >>> 1;
				}
				crcTable[n] = c;
			}
		}
		// The CRC starts as all ones and is inverted at the end, as PNG's CRC-32 does.
		int c = -1;
		for (int i = offset; i < offset + length; i++) {
			c = crcTable[(c ^ bytes[i]) & 0xff] ^ c >>> 8;
		}
		return ~c;
	}
}
