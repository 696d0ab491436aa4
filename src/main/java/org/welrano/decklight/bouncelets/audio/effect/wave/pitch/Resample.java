/*
 * Changes a stream's sample rate by pulling from per-channel input queues through a resampler
 * chosen by the quality setting. getRatio turns the ratio input into a Fraction, and setupRequired
 * records the buffer size. setup rebuilds one FloatQueueAudioSource and one resampler per channel.
 * process has each resampler fill its channel of the output block. The reported latency adds the
 * pre-sample margin to the block length.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import org.welrano.common.audio.IAudioSource;
import org.welrano.common.dsp.resample.FastSincResampler;
import org.welrano.common.dsp.resample.IResampler;
import org.welrano.common.dsp.resample.LinearResampler;
import org.welrano.common.dsp.resample.SampleAndHoldResampler;
import org.welrano.common.dsp.resample.SincResampler;
import org.welrano.common.dsp.resample.SweepableLinearResampler;
import org.welrano.common.math.Fraction;
import org.welrano.decklight.bouncelets.audio.FloatQueue;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.effect.VariableRatePullBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InInt;

public class Resample extends VariableRatePullBouncelet {
	private static final int SINC_UPSAMPLE_FACTOR = 256;
	private static final int SINC_NB_ZERO_CROSS = 13;
	private static final float SINC_KAISER_FACTOR = 80;

	public InAudio inAudio = new InAudio("in", "Input Audio Wave");
	/**
	 * This ratio is output rate over input rate; the resamplers receive its inverse.
	 */
	public InDouble inRatio = new InDouble(true, "ratio", "Resampling ratio (Output rate / input rate)", 1d, 0.25, 4d);
	public InInt inQuality = new InInt(true, "quality", "Quality", 1, 0, 4);
	public InPowerOf2 inBuffer = new InPowerOf2(true, "buffer", "Buffer size", PowerOf2.p512, PowerOf2.p1, PowerOf2.p524288);

	private Fraction ratio = new Fraction(1L);
	private IResampler[] resamplers;
	private IAudioSource[] audioSources;
	private int preSamples;
	private int bufferSize;

	public Resample() {
		super("audio.effect.wave.pitch.resample", "Resample");
		super.setSkillType(SkillType.SIMPLIFIED);
		inRatio.setSkillType(SkillType.SIMPLIFIED);
		inRatio.setScaleType(ScaleType.LOG2);
		inBuffer.setSkillType(SkillType.EXPERT);
	}

	@Override
	protected InAudio getInAudio() {
		return inAudio;
	}

	@Override
	protected int getMaxPreSamples(Fraction ratio) {
		// The margin is stored for getLatency: a buffer of 512 gives 515.
		preSamples = bufferSize + 3;
		return preSamples;
	}

	@Override
	protected Fraction getRatio() {
		// The Fraction is rebuilt only when the input changes; otherwise the cached value is
		// returned, which starts at 1.
		if (inRatio.isModified()) {
			double value = inRatio.read();
			ratio = new Fraction().fromDouble(value, 8);
		}
		return ratio;
	}

	@Override
	protected boolean setupRequired() {
		// bufferSize is updated only here, so getMaxPreSamples and setup use the value from the
		// last change.
		boolean result = inBuffer.isModified();
		if (result)
			bufferSize = inBuffer.read().intValue();
		return result;
	}

	@Override
	protected void setup(boolean changes) {
		// Resamplers are also rebuilt when only the quality has changed.
		changes |= inQuality.isModified();
		if (changes) {
			int quality = inQuality.read();
			resamplers = new IResampler[nbChans];
			audioSources = new IAudioSource[nbChans];
			// The resamplers take input rate over output rate. For example, a ratio of 2 becomes
			// 1/2.
			Fraction resampleRatio = Fraction.inverse(ratio).seal();
			for (int chan = 0; chan < nbChans; chan++) {
				audioSources[chan] = new FloatQueueAudioSource(inputQueue[chan]);
				IAudioSource source = audioSources[chan];
				// Quality 0 is sample-and-hold, 1 linear, 2 sweepable linear, 3 fast sinc and 4
				// sinc. The inQuality range 0..4 matches these cases. Cases 1 and 4 take the
				// Fraction, while the others take its double value.
				switch (quality) {
				case 0:
					resamplers[chan] = new SampleAndHoldResampler(source, resampleRatio.doubleValue(), bufferSize);
					break;
				case 1:
					resamplers[chan] = new LinearResampler(source, resampleRatio, bufferSize);
					break;
				case 2:
					resamplers[chan] = new SweepableLinearResampler(source, resampleRatio.doubleValue(), bufferSize);
					break;
				case 3:
					// Both sinc variants share the same upsample factor, zero-crossing count and
					// Kaiser factor constants.
					resamplers[chan] = new FastSincResampler(source, resampleRatio.doubleValue(), SINC_UPSAMPLE_FACTOR,
							SINC_NB_ZERO_CROSS, SINC_KAISER_FACTOR, 1, bufferSize);
					break;
				case 4:
					resamplers[chan] = new SincResampler(source, resampleRatio, SINC_UPSAMPLE_FACTOR, SINC_NB_ZERO_CROSS,
							SINC_KAISER_FACTOR, 1, bufferSize);
					break;
				}
			}
		}
	}

	@Override
	protected void process() {
		WaveData dstWave = outAudio.get();
		for (int chan = 0; chan < nbChans; chan++) {
			float[] output = dstWave.data[chan];
			IResampler resampler = resamplers[chan];
			resampler.resample(output);
		}
	}

	@Override
	public int getLatency() {
		// For example, 256 frames with a buffer of 512 give 256 + 515 = 771.
		return nbFrames + preSamples;
	}

	static class FloatQueueAudioSource implements IAudioSource {
		private final FloatQueue inputQueue;

		public FloatQueueAudioSource(FloatQueue inputQueue) {
			this.inputQueue = inputQueue;
		}

		@Override
		public int getSamples(float[] target, int offset, int count) {
			inputQueue.popArray(target, offset, count);
			// The requested count is always reported as delivered.
			return count;
		}
	}
}
