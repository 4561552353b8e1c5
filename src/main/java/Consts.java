/** Tables the screens share. */
public class Consts {
	// x of a sliding picture; index 0 is its resting place, higher ones lie further off to the left
	public static final byte[] slideOffsets = {0, -6, -16, -30, -50, -76, -108};
	// hudStatus frames
	public static final int[]
		flashFrames = {0, 1, 0, 1},
		blinkFrames = {2, 3, 2, 3},
		startFrames = {0, 1, 2, 3};
	// the left soft key of each input mode
	public static final int[] softKeySets = {1};
	// the touch pad's eight buttons on a 38 px grid: up-left, up, up-right, left, right, down-left, down, down-right
	public static final int[]
		padButtonX = {0, 38, 76, 0, 76, 0, 38, 76},
		padButtonY = {0, 0, 0, 38, 38, 76, 76, 76},
		padIconX = padButtonX,
		padIconY = padButtonY;
	/**
	 * logoDurations holds one entry for each file, in the same order.
	 */
	public static final String[] logoFiles = {"/logo0.png", "/logo1.png", "/logo2.png"};
	// ms each splash shows; 0 waits for a key
	public static final int[] logoDurations = {1500, 1500, 0};
}
