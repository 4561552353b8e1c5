/** A run of frame indexes played a number of ticks each, a number of times over. */
public class Animation {
	public int frame = -1;
	private int[] frames;
	private int ticksPerFrame, loops, index, ticks;

	public void play(int[] frames, int ticksPerFrame, int loops) {
		this.frames = frames;
		this.ticksPerFrame = ticksPerFrame;
		this.loops = loops;
		index = ticks = 0;
		frame = frames[0];
	}

	public void update() {
		// A stopped animation (frame -1) stays stopped; otherwise each frame holds for
		// ticksPerFrame updates before the next one.
		if (frame < 0 || ++ticks < ticksPerFrame) {
			return;
		}
		ticks = 0;
		if (++index >= frames.length) {
			// loops counts whole passes, so with 1 the run ends after its last frame.
			if (--loops <= 0) {
				frame = -1;
				return;
			}
			index = 0;
		}
		frame = frames[index];
	}
}
