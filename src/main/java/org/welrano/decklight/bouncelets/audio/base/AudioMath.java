package org.welrano.decklight.bouncelets.audio.base;

/**
 * Level conversions (amplitude and power against dB) and small audio helpers. The "0" variants
 * have a floor of -100 dB: levels at or below it map to silence and back.
 */
public final class AudioMath {

	/** The dB floor of the "0" variants. */
	private static final double FLOOR_DB = -100;

	private AudioMath() {
	}

	/** 10 ^ (db / 20) */
	public static double dbToLevel(double db) {
		return Math.pow(10, db / 20);
	}

	/** 20 * log10(level) */
	public static double levelToDb(double level) {
		return 20 * Math.log10(level);
	}

	/** 10 ^ (db / 10) */
	public static double dbToPowerLevel(double db) {
		return Math.pow(10, db / 10);
	}

	/** 10 * log10(power) */
	public static double powerLevelToDb(double power) {
		return 10 * Math.log10(power);
	}

	/** Like dbToLevel, but 0 at or below the floor. */
	public static double dbToLevel0(double db) {
		return db <= FLOOR_DB ? 0.0 : dbToLevel(db);
	}

	/** Like levelToDb, but never below the floor (0 gives the floor). */
	public static double levelToDb0(double level) {
		return Math.max(FLOOR_DB, levelToDb(level));
	}

	/** Like powerLevelToDb, but never below the floor (0 gives the floor). */
	public static double powerLevelToDb0(double power) {
		return Math.max(FLOOR_DB, powerLevelToDb(power));
	}

	/**
	 * Greatest common divisor of real values within a relative tolerance of 1e-4, e.g. 0.02 and
	 * 0.03 give 0.01; gcd(0, x) is x.
	 */
	public static double gcd(double... values) {
		double result = 0;
		for (double v : values) {
			double a = Math.max(result, Math.abs(v));
			double b = Math.min(result, Math.abs(v));
			double tolerance = 1e-4 * a;
			while (b > tolerance) {
				double r = a % b;
				if (b - r <= tolerance) {
					r = 0;
				}
				a = b;
				b = r;
			}
			result = a;
		}
		return result;
	}

	/**
	 * Mean square of the samples.
	 */
	public static float energy(float[] samples) {
		double sum = 0;
		for (float s : samples) {
			sum += s * s;
		}
		return (float) (sum / samples.length);
	}
}
