/*
 * Checks Main.pngChunk on an IHDR chunk followed by a PLTE chunk. Given null, it returns a chunk's
 * data, or null for an absent type; given bytes, it overwrites that data and the chunk's CRC.
 */
import java.util.zip.CRC32;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PngChunkTest {
	// signature, then chunks: length, type, data, CRC-32 of type and data
	static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10,
		0, 0, 0, 1, 'I', 'H', 'D', 'R', 7, 0, 0, 0, 0,
		0, 0, 0, 3, 'P', 'L', 'T', 'E', 1, 2, 3, 0, 0, 0, 0};

	@Test
	public void readsTheChunkAfterOthersAndRewritesItWithItsCrc() {
		byte[] png = PNG.clone();
		assertArrayEquals(new byte[] {1, 2, 3}, Main.pngChunk("PLTE", png, null));
		assertNull(Main.pngChunk("tRNS", png, null));
		Main.pngChunk("PLTE", png, new byte[] {0, 0, 9});
		assertArrayEquals(new byte[] {0, 0, 9}, Main.pngChunk("PLTE", png, null));
		CRC32 crc = new CRC32();
		// PLTE's type starts at byte 25 and its 3 data bytes end at 31, so the CRC over those 7
		// bytes must match bytes 32 to 35, read big-endian.
		crc.update(png, 25, 7);
		assertEquals(crc.getValue(), ((png[32] & 0xffL) << 24) | (png[33] & 0xff) << 16 | (png[34] & 0xff) << 8 | png[35] & 0xff);
		assertEquals(7, png[16]);
	}
}
