package org.welrano.common.math;

import org.welrano.math.FastMath;

/**
 * Mutable complex number in cartesian form. Between set(mag, angle) and toCartesian() the same two
 * fields hold a magnitude and an angle in radians.
 */
public class Cmplx {
	public float re, im;

	public static Cmplx newCmplx() {
		return new Cmplx();
	}

	public static Cmplx[] newArray(int n) {
		Cmplx[] result = new Cmplx[n];
		for (int i = 0; i < n; i++) {
			result[i] = new Cmplx();
		}
		return result;
	}

	public static Cmplx[][] newArray(int rows, int cols) {
		Cmplx[][] result = new Cmplx[rows][];
		for (int i = 0; i < rows; i++) {
			result[i] = newArray(cols);
		}
		return result;
	}

	public void set(Cmplx c) {
		re = c.re;
		im = c.im;
	}

	public void copyFrom(Cmplx c) {
		set(c);
	}

	public void set(float re, float im) {
		this.re = re;
		this.im = im;
	}

	public void clear() {
		re = 0;
		im = 0;
	}

	public void swapWith(Cmplx c) {
		float r = re, i = im;
		re = c.re;
		im = c.im;
		c.re = r;
		c.im = i;
	}

	public float powerMag() {
		return re * re + im * im;
	}

	public float mag() {
		return (float) Math.sqrt(re * re + im * im);
	}

	/**
	 * Alpha max plus beta min estimate of the magnitude, within about 4%.
	 */
	public float magApprox() {
		float a = Math.abs(re), b = Math.abs(im);
		return a > b ? 0.96043387f * a + 0.39782473f * b : 0.96043387f * b + 0.39782473f * a;
	}

	public float phi() {
		return (float) Math.atan2(im, re);
	}

	public void mul(float f) {
		re *= f;
		im *= f;
	}

	public void mul(Cmplx c) {
		float r = re * c.re - im * c.im;
		im = re * c.im + im * c.re;
		re = r;
	}

	public void add(Cmplx c) {
		re += c.re;
		im += c.im;
	}

	public void sub(Cmplx c) {
		re -= c.re;
		im -= c.im;
	}

	public void sum(Cmplx a, Cmplx b) {
		re = a.re + b.re;
		im = a.im + b.im;
	}

	public void dif(Cmplx a, Cmplx b) {
		re = a.re - b.re;
		im = a.im - b.im;
	}

	public void prod(Cmplx a, Cmplx b) {
		float r = a.re * b.re - a.im * b.im;
		im = a.re * b.im + a.im * b.re;
		re = r;
	}

	/**
	 * Reads (re, im) as (magnitude, angle) and converts in place.
	 */
	public void toCartesian() {
		double mag = re, angle = im;
		re = (float) (mag * Math.cos(angle));
		im = (float) (mag * Math.sin(angle));
	}

	/**
	 * Same as toCartesian with the fast sine and cosine approximations.
	 */
	public void toCartesianApprox() {
		double mag = re, angle = im;
		re = (float) (mag * FastMath.fastCos(angle));
		im = (float) (mag * FastMath.fastSin(angle));
	}
}
