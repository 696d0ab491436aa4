/*
 * A cross-synthesis macro whose tone source is white noise shaped by a beat extractor. The noise
 * is converted to a spectrum and passed through the extractor, whose threshold comes from the
 * strength value. The extractor's short output is converted back to a waveform. getToneOut hands
 * that waveform to the inherited cross-synthesis wiring, and strength is the only extra input
 * exposed.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.tone;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.time.BeatExtract;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bouncelets.audio.synth.wave.WhiteNoise;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.ports.InputPort;

public class XGhostDance extends CrossSynthesisWaveBouncelet {

	/**
	 * Default 1.0 within the range 0.1 to 2.0, shown on a log2 scale.
	 */
	private final org.welrano.decklight.bouncelets.signal.values.Double		strength	= new org.welrano.decklight.bouncelets.signal.values.Double("strength",
												"Number of ghosts", 1.0, 0.1,
												2.0);

	private final WhiteNoise	whitenoise	= new WhiteNoise();
	private final WaveToSpectrum		wave2spectrum	= new WaveToSpectrum();
	private final BeatExtract	beatx		= new BeatExtract();
	private final SpectrumToWave	spectrum2wave = new SpectrumToWave();

	public XGhostDance() {
		super("audio.effect.spectrum.tone.x-ghostdance",
				"Cross synthesis with ghosts");
		super.setSkillType(SkillType.ADVANCED);
		strength.inDouble.setSkillType(SkillType.SIMPLIFIED);
		strength.inDouble.setScaleType(ScaleType.LOG2);
	}

	@Override
	protected OutAudio getToneOut() {
		return spectrum2wave.outAudio();
	}

	@Override
	protected InputPort<?>[] getXInputPorts() {
		return new InputPort<?>[] { strength.inDouble };
	}

	@Override
	protected BounceletBase[] getXParts() {
		// Every internal part, strength included, must be listed here for the base class to manage
		// it.
		return new BounceletBase[] { strength, whitenoise, wave2spectrum, beatx, spectrum2wave };
	}

	@Override
	public void createInternalConnections(Connector c) {
		// The inherited connections are made first, and the tone chain below is added on top of
		// them.
		super.createInternalConnections(c);
		// settings
		c.connect(strength.outDouble, beatx.inThreshold);
		// audio sources
		c.connect(whitenoise.outAudio, wave2spectrum.inAudio());
		// The extractor works on the noise spectrum rather than on the waveform.
		c.connect(wave2spectrum.outSpectrum(), beatx.inAudio);
		// Only the extractor's short output reaches the tone, which becomes the carrier through
		// getToneOut.
		c.connect(beatx.outShort, spectrum2wave.inSpectrum());
	}

}
