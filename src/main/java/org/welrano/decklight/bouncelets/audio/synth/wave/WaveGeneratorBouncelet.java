/*
 * Serves as the base for audio sources. On each cycle it reads the block size and, when that size
 * changes, rebuilds a no-window descriptor and notifies subclasses. It then prepares a one-channel
 * output of that many frames and has the subclass's generate fill channel 0 at the current sample
 * rate.
 */
package org.welrano.decklight.bouncelets.audio.synth.wave;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

public abstract class WaveGeneratorBouncelet extends Bouncelet {

	public OutAudio outAudio;
	private int nbFrames;
	private WindowInfo noWindow;

	public WaveGeneratorBouncelet(String name, String description,
			String outDescription) {
		super(name, description);
		outAudio = new OutAudio("out", outDescription);
	}

	
	@Override
	public void cycle() {
		final int nbFrames = AudioConfig.blockSize();
		assert nbFrames != 0;
		// this.nbFrames starts at 0, so with a nonzero block size the first cycle builds noWindow
		// and calls nbFramesChanged with an old value of 0.
		if (this.nbFrames != nbFrames) {
			int oldValue = this.nbFrames;
			this.nbFrames = nbFrames;
			noWindow = WindowInfo.noWindow(nbFrames);
			nbFramesChanged(oldValue, nbFrames);
		}
		outAudio.prepare(1, nbFrames, noWindow);

		final WaveData wave = outAudio.get();

		generate(wave.data[0], AudioConfig.getSampleRate());
	}

	protected void nbFramesChanged(int oldValue, int newValue) {

	}

	/**
	 * Remaps the phase so that skewPoint lands at 0.5: [0,skewPoint) stretches onto [0,0.5) and
	 * [skewPoint,1) onto [0.5,1). With skewPoint 0.25, 0.125 becomes 0.25 and 0.625 becomes 0.75.
	 * The guards avoid dividing by zero at skewPoint 0 or 1.
	 */
	protected final double skew(double angle, double skewPoint) {
		if (angle < skewPoint) {
			if (skewPoint > 0)
				return (angle * 0.5) / skewPoint;
			else
				return 0;
		} else if (skewPoint < 1)
			return 0.5 + (angle - skewPoint) * 0.5 / (1 - skewPoint);
		else
			return 0;
	}

	protected final void generateSilence(float[] samples) {
		for (int i = 0; i < samples.length; i++) {
			samples[i] = 0;
		}
	}

	public abstract void generate(float[] samples, float sampleRate);

	@Override
	public boolean isSource() {
		return true;
	}

}
