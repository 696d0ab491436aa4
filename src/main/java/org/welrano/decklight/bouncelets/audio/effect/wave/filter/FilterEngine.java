package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

/**
 * IIR filter made of nbSections cascaded biquads (second-order sections), designed from an
 * analog Butterworth or Chebyshev type I prototype with the bilinear transform. A low- or
 * high-pass of n sections has order 2n; a band-pass of n sections comes from a prototype of order
 * n, so a band needs twice the sections of a low-pass of equal steepness. Filter state is kept
 * between calls and across re-initialisation, and in and out may be the same array.
 */
public class FilterEngine {

	private static final int LOW = 0, HIGH = 1, BAND = 2;

	private final int nbSections;

	private final double[] b0, b1, b2, a1, a2;

	/** Transposed direct form II state of every section. */
	private final double[] z1, z2;

	public FilterEngine(int nbSections) {
		this.nbSections = nbSections;
		b0 = new double[nbSections];
		b1 = new double[nbSections];
		b2 = new double[nbSections];
		a1 = new double[nbSections];
		a2 = new double[nbSections];
		z1 = new double[nbSections];
		z2 = new double[nbSections];
		// Passes the signal unchanged until an init method is called.
		for (int i = 0; i < nbSections; i++)
			b0[i] = 1;
	}

	public int getNbSections() {
		return nbSections;
	}

	public void initButterworthLow(double sampleRate, double cutFrequency) {
		double w = warp(sampleRate, cutFrequency);
		design(LOW, 2 * nbSections, 0, w, w);
	}

	public void initButterworthHigh(double sampleRate, double cutFrequency) {
		double w = warp(sampleRate, cutFrequency);
		design(HIGH, 2 * nbSections, 0, w, w);
	}

	/**
	 * Edges are clamped below the Nyquist frequency. A band whose lower edge is not below its upper
	 * edge passes nothing.
	 */
	public void initButterworthBand(double sampleRate, double lower, double upper) {
		initChebyshev1Band(sampleRate, lower, upper, 0);
	}

	/**
	 * Chebyshev type I band-pass with the given pass-band ripple; a ripple of 0 dB gives a
	 * Butterworth band-pass.
	 */
	public void initChebyshev1Band(double sampleRate, double lower, double upper, double rippleDb) {
		double wl = warp(sampleRate, lower);
		double wh = warp(sampleRate, upper);
		if (wl >= wh) {
			for (int i = 0; i < nbSections; i++)
				b0[i] = b1[i] = b2[i] = 0;
			return;
		}
		design(BAND, nbSections, rippleDb, wl, wh);
	}

	public void process(float[] in, float[] out) {
		for (int n = 0; n < in.length; n++) {
			double x = in[n];
			for (int i = 0; i < nbSections; i++) {
				double y = b0[i] * x + z1[i];
				z1[i] = b1[i] * x - a1[i] * y + z2[i];
				z2[i] = b2[i] * x - a2[i] * y;
				x = y;
			}
			out[n] = (float) x;
		}
	}

	/**
	 * Same cascade as process; used by the Butterworth designs.
	 */
	public void processButter(float[] in, float[] out) {
		process(in, out);
	}

	/** Prewarped analog frequency for the bilinear transform s = (1 - 1/z) / (1 + 1/z). */
	private static double warp(double sampleRate, double frequency) {
		double f = Math.min(Math.max(frequency, 1e-6 * sampleRate), 0.499 * sampleRate);
		return Math.tan(Math.PI * f / sampleRate);
	}

	/**
	 * Poles of the order-n prototype are p = -sinh(mu) sin(t) + i cosh(mu) cos(t), t = pi (2k + 1)
	 * / 2n, with sinh and cosh taken as 1 for Butterworth. Only poles with im >= 0 are visited; each
	 * gives one section (low/high) or two (band), the conjugates completing the biquads.
	 */
	private void design(int type, int order, double rippleDb, double wl, double wh) {
		double sh = 1, ch = 1, target = 1;
		if (rippleDb > 0) {
			double eps = Math.sqrt(Math.pow(10, rippleDb / 10) - 1);
			double mu = asinh(1 / eps) / order;
			sh = Math.sinh(mu);
			ch = Math.cosh(mu);
			// An even-order Chebyshev response sits at a ripple trough at the center.
			if (order % 2 == 0)
				target = 1 / Math.sqrt(1 + eps * eps);
		}
		double bw = wh - wl, w0sq = wl * wh;
		int section = 0;
		for (int k = 0; 2 * k < order; k++) {
			double t = Math.PI * (2 * k + 1) / (2 * order);
			double pr = -sh * Math.sin(t), pi = ch * Math.cos(t);
			if (Math.abs(pi) < 1e-12)
				pi = 0;
			if (type == LOW) {
				setSection(section++, pr * wl, pi * wl, pr * wl, -pi * wl, 2);
			} else if (type == HIGH) {
				double m = pr * pr + pi * pi;
				setSection(section++, wl * pr / m, -wl * pi / m, wl * pr / m, wl * pi / m, -2);
			} else {
				// s^2 - p bw s + w0^2 = 0 gives s = (p bw +- sqrt((p bw)^2 - 4 w0^2)) / 2.
				double qr = pr * bw, qi = pi * bw;
				double dr = qr * qr - qi * qi - 4 * w0sq, di = 2 * qr * qi;
				double mag = Math.hypot(dr, di);
				double sr = Math.sqrt((mag + dr) / 2), si = Math.copySign(Math.sqrt((mag - dr) / 2), di);
				if (pi == 0 && di == 0 && dr > 0) {
					// Real prototype pole, wide band: two real poles share one section.
					setSection(section++, (qr + sr) / 2, 0, (qr - sr) / 2, 0, 0);
				} else if (pi == 0) {
					setSection(section++, qr / 2, Math.abs(si) / 2, qr / 2, -Math.abs(si) / 2, 0);
				} else {
					double r1 = (qr + sr) / 2, i1 = (qi + si) / 2, r2 = (qr - sr) / 2, i2 = (qi - si) / 2;
					setSection(section++, r1, i1, r1, -i1, 0);
					setSection(section++, r2, i2, r2, -i2, 0);
				}
			}
		}
		if (type == BAND) {
			// Scales the cascade to the wanted gain at the center frequency.
			double w0 = 2 * Math.atan(Math.sqrt(w0sq));
			double g = Math.pow(target / magnitude(w0), 1.0 / nbSections);
			for (int i = 0; i < nbSections; i++) {
				b0[i] *= g;
				b1[i] *= g;
				b2[i] *= g;
			}
		}
	}

	/**
	 * Maps the analog poles (r1 + i i1) and (r2 + i i2), a conjugate or real pair, to z and stores
	 * the section with numerator 1 + m z^-1 + z^-2 (m = 2: low, -2: high) or 1 - z^-2 (m = 0). Low
	 * and high sections get unity gain at DC and Nyquist.
	 */
	private void setSection(int i, double r1, double i1, double r2, double i2, int m) {
		// z = (1 + s) / (1 - s)
		double d1 = (1 - r1) * (1 - r1) + i1 * i1, d2 = (1 - r2) * (1 - r2) + i2 * i2;
		double zr1 = ((1 + r1) * (1 - r1) - i1 * i1) / d1, zi1 = 2 * i1 / d1;
		double zr2 = ((1 + r2) * (1 - r2) - i2 * i2) / d2, zi2 = 2 * i2 / d2;
		a1[i] = -(zr1 + zr2);
		a2[i] = zr1 * zr2 - zi1 * zi2;
		double g = 1;
		if (m == 2)
			g = (1 + a1[i] + a2[i]) / 4;
		else if (m == -2)
			g = (1 - a1[i] + a2[i]) / 4;
		b0[i] = g;
		b1[i] = m * g;
		b2[i] = m == 0 ? -g : g;
	}

	/** Magnitude of the whole cascade at the digital angular frequency w. */
	private double magnitude(double w) {
		double result = 1;
		double c1 = Math.cos(w), s1 = -Math.sin(w), c2 = Math.cos(2 * w), s2 = -Math.sin(2 * w);
		for (int i = 0; i < nbSections; i++) {
			double nr = b0[i] + b1[i] * c1 + b2[i] * c2, ni = b1[i] * s1 + b2[i] * s2;
			double dr = 1 + a1[i] * c1 + a2[i] * c2, di = a1[i] * s1 + a2[i] * s2;
			result *= Math.sqrt((nr * nr + ni * ni) / (dr * dr + di * di));
		}
		return result;
	}

	private static double asinh(double x) {
		return Math.log(x + Math.sqrt(x * x + 1));
	}
}
