/**
 * The line shapes of game 2 and a sine table. A shape is a line of LENGTH[shape] pixels through
 * its midpoint; cos and sin give its half-extent along x and y turned by angle (a full turn is
 * 1048576, angle 0 points right, a quarter turn down). Shape 3 at angle 0 gives 8 and 0.
 */
public final class SpriteLayer {
	/**
	 * The ship's side, its back, a shot, the ship's width (its corners lie 8 from the middle) and
	 * the flame's reach.
	 */
	public static final int[] LENGTH = {15, 11, 3, 16, 8};
	/** One turn in 256 steps, 1024 for one. */
	public static final int[] SINE = new int[256];

	static {
		for (int i = 0; i < 256; ++i) {
			SINE[i] = (int)(Math.sin(i * Math.PI / 128) * 1024);
		}
	}

	public static int sin(int angle, int shape) {
		return LENGTH[shape] * SINE[angle >> 12 & 255] >> 11;
	}

	public static int cos(int angle, int shape) {
		return sin(angle + 262144, shape);
	}
}
