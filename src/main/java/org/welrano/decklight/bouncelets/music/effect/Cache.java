package org.welrano.decklight.bouncelets.music.effect;

import java.util.Arrays;

import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InInt;
import org.welrano.utils.Log;

public class Cache extends ToneEffect {

	/**
	 * This value marks a slot that has not been sampled yet. A source value exactly equal to it
	 * would be sampled again on every read.
	 */
	private static final float UNDEFINED = -10000;

	public InInt inSampling = new InInt("sampling", "Sampling points", 512, 100, 10000);
	public InDouble inMaxSize = new InDouble("size.max", "Maximum size [s]", 5, 0, 100);

	private double sampling;
	private double increment;
	private float[] buffer;
	private double maxSize;

	public Cache() {
		super("music.effect.cache",
				"Cache intermediate tones for faster synthesis");
	}

	@Override
	protected boolean isModified() {
		return inSampling.isModified();
	}

	@Override
	protected void updateParameters() {
		sampling = inSampling.read();
		// Each slot is one sampling point of a 440 Hz cycle wide. With 512 points, a slot lasts
		// 1/225280 s.
		increment = 1/(sampling * 440);
		resetCache();
	}

	@Override
	protected void updateTone(Tone source) {
		// A new source tone makes every stored sample stale.
		resetCache();
	}

	private void resetCache() {
		if (buffer != null) {
			Arrays.fill(buffer, UNDEFINED);
		}
		Log.debug("{0} reseting cache", this);
	}

	@Override
	public void cycle() {
		// The size limit is polled here rather than in isModified, so changing it never clears the
		// cache. It only caps later growth.
		if (inMaxSize.isModified()) {
			maxSize = inMaxSize.read();
		}
		super.cycle();
	}

	@Override
	protected Tone createTranform(final Tone source) {
		resetCache();
		return new ToneWrapper(this, source) {
			@Override
			public double getSample(double offTime, double begTime, double endTime) {
				// as this tone is typically to be used for short steady samples,
				// we'll avoid caching values at the end which could cause a large
				// vector to be generated
				double period = source.getPeriod();
				double maxTime = period;
				if (maxTime > maxSize) {
					maxTime = maxSize;
				}
				// The buffer covers one source period, capped at maxSize seconds. For example, a
				// period of 0.01 s at 512 points gives 2253 slots.
				ensureSize((int)(maxTime * sampling * 440) + 1);
				// as the caching will generate a clean sinusoid,
				// we'll get the pure tone from the middle of the interval
				double time = (begTime + endTime) / 2;
				// we'll wrap around the cached value at the end
				// to ensure that the full period can fit in the buffer
				if (time >= period) {
					time %= period;
				}
				double position = time * 440 * sampling;
				int index0 = (int)position;
				int index1 = index0 + 1;
				
				// Interpolation needs the following slot. Positions past the buffer, such as when
				// the period exceeds maxSize, read the source directly.
				if (index1 < buffer.length) {
					float weight1 =  (float)(position - index0);
					float weight0 =  1 - weight1;
					return valueAt(offTime, index0) * weight0 + valueAt(offTime, index1) * weight1;
				} else {
					return source.getSample(offTime, begTime, endTime);
				}
			}

			private double valueAt(double offTime, int index) {
				if (buffer[index] != UNDEFINED) {
					return buffer[index];
				} else {
					double begTime = index * increment;
					// The slot stores the offTime of the first caller, and later reads return that
					// value whatever offTime they pass.
					double result = source.getSample(offTime, begTime, begTime + increment);
					buffer[index] = (float)result;
					return result;
				}
			}

			private void ensureSize(int size) {
				if (buffer == null || buffer.length < size) {
					float[] result = new float[size];
					if (buffer != null) {
						System.arraycopy(buffer, 0, result, 0, buffer.length);
						// A grown buffer keeps the samples already stored and marks only the new
						// tail as undefined.
						Arrays.fill(result, buffer.length, result.length, UNDEFINED);
					} else {
						for (int index = 0; index < result.length; index++) {
							result[index] = UNDEFINED;
						}
					}
					Log.info("Creating buffer of size {0}", result.length);
					buffer = result;
				}
			}
		};
	}
}
