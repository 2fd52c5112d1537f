package game.playw.BlockRunner2D;

import java.util.Random;

/** Fixed point trigonometry (16.16) and random numbers. */
final class MathUtil {

	static Random random = new Random();

	/** Sine of an angle in degrees, 65536 == 1. */
	static final int sin(int degrees) {
		return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 65536 + 0.5);
	}

	/** Cosine of an angle in degrees, 65536 == 1. */
	static final int cos(int degrees) {
		return sin(degrees + 90);
	}

	/** A random number from min to max, both included. */
	static final int random(int min, int max) {
		return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
	}
}
