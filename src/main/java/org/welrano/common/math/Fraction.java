package org.welrano.common.math;

/**
 * Rational number numerator / denominator (denominator positive), used for exact rate ratios.
 */
public class Fraction {
	private long num;
	private long den;

	public Fraction() {
		this(0, 1);
	}

	public Fraction(long n) {
		this(n, 1);
	}

	private Fraction(long num, long den) {
		this.num = den < 0 ? -num : num;
		this.den = Math.abs(den);
	}

	/**
	 * Sets this fraction to the continued-fraction approximation of value that matches it within
	 * 10^-precision (relative), and returns it.
	 */
	public Fraction fromDouble(double value, int precision) {
		double tolerance = Math.abs(value) * Math.pow(10, -precision);
		long p0 = 0, q0 = 1, p1 = 1, q1 = 0;
		double x = value;
		do {
			long a = (long) Math.floor(x);
			long p2 = a * p1 + p0, q2 = a * q1 + q0;
			p0 = p1;
			q0 = q1;
			p1 = p2;
			q1 = q2;
			x = 1 / (x - a);
		} while (Math.abs(value - (double) p1 / q1) > tolerance && !Double.isInfinite(x));
		num = p1;
		den = q1;
		return this;
	}

	public static Fraction inverse(Fraction f) {
		return new Fraction(f.den, f.num);
	}

	/**
	 * Reduces to lowest terms and returns this.
	 */
	public Fraction seal() {
		long a = Math.abs(num), b = den;
		while (b != 0) {
			long t = a % b;
			a = b;
			b = t;
		}
		if (a > 1) {
			num /= a;
			den /= a;
		}
		return this;
	}

	public long getNumerator() {
		return num;
	}

	public long getDenominator() {
		return den;
	}

	public double doubleValue() {
		return (double) num / den;
	}

	public int compareTo(long n) {
		return Long.compare(num, n * den);
	}
}
