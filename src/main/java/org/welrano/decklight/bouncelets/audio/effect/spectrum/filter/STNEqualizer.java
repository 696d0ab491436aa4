/*
 * Builds a three-band equalizer as a macro of fixed internal bouncelets. The incoming wave is
 * analysed with a short (p128) window and split by EdgeExtract. Its short output becomes the
 * transient wave. Its long output is resynthesized, reanalysed with a long (p8192) window, and
 * split by SinNoise3 into melody and noise waves. The three waves pass through BlockSize and one
 * Synchronize, are each scaled by a Gain driven by its dB level value, and are summed by an
 * unnormalized Mixer.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.filter;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.BlockSize;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.effect.base.Gain;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude.SinNoise3;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.time.EdgeExtract;
import org.welrano.decklight.bouncelets.audio.flow.Mixer;
import org.welrano.decklight.bouncelets.audio.flow.Synchronize;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

public class STNEqualizer extends MacroBouncelet {
	// audio extraction:
	private final WaveToSpectrum wave2spectrumEE = new WaveToSpectrum();
	private final EdgeExtract edgeX = new EdgeExtract();
	private final SpectrumToWave spectrum2waveSX = new SpectrumToWave();
	private final SpectrumToWave spectrum2waveLX = new SpectrumToWave();
	private final WaveToSpectrum wave2spectrumSN = new WaveToSpectrum();

	// sinus/noise separation:
	private final SinNoise3 sinNoise = new SinNoise3();
	private final SpectrumToWave spectrum2waveSI = new SpectrumToWave();
	private final SpectrumToWave spectrum2waveNO = new SpectrumToWave();

	// wave synchronization:
	private final BlockSize blockSizeS = new BlockSize();
	private final BlockSize blockSizeT = new BlockSize();
	private final BlockSize blockSizeN = new BlockSize();
	private final Synchronize synchronizer = new Synchronize();

	// pre-gains:
	private final org.welrano.decklight.bouncelets.signal.values.Double dbSinus = new org.welrano.decklight.bouncelets.signal.values.Double(
			"Melody", "Melody (Sinuses) Level [dB]", 0, -100, 10, ScaleType.CUBEROOT);
	private final org.welrano.decklight.bouncelets.signal.values.Double dbTrans = new org.welrano.decklight.bouncelets.signal.values.Double(
			"Rhythm", "Rhythm (Transients) level [dB]", 0, -100, 10, ScaleType.CUBEROOT);
	private final org.welrano.decklight.bouncelets.signal.values.Double dbNoise = new org.welrano.decklight.bouncelets.signal.values.Double(
			"Noise", "Noise level [dB]", 0, -100, 10, ScaleType.CUBEROOT);
	private final Gain gainSinus = new Gain();
	private final Gain gainTrans = new Gain();
	private final Gain gainNoise = new Gain();

	// final mix:
	private final Mixer mixer = new Mixer();

	/**
	 * Every internal bouncelet must be listed here: this array is what
	 * createDeepInternalConnections and getDeepParts receive, so a part left out is not passed to
	 * them.
	 */
	private final BounceletBase[] parts = { wave2spectrumEE, edgeX, spectrum2waveSX, spectrum2waveLX, wave2spectrumSN,
			sinNoise, spectrum2waveSI, spectrum2waveNO, blockSizeS, blockSizeT, blockSizeN, synchronizer, dbSinus, dbTrans, dbNoise, gainSinus,
			gainTrans, gainNoise, mixer };

	public STNEqualizer() {
		super("audio.effect.fourier.filter.stn-equalizer", "Sinus+Transients+Noise Equalizer");
		super.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override
	public void createInternalConnections(Connector connector) {
		super.createDeepInternalConnections(connector, parts);

		// audio extraction:
		connector.connect(wave2spectrumEE.outSpectrum(), edgeX.inAudio);
		// The short output feeds the path later scaled by the Rhythm level; the long output goes
		// on to sinus/noise separation.
		connector.connect(edgeX.outShort, spectrum2waveSX.inSpectrum());
		connector.connect(edgeX.outLong, spectrum2waveLX.inSpectrum());
		// The long part is turned back into a wave so it can be reanalysed with the larger window
		// set below.
		connector.connect(spectrum2waveLX.outAudio(), wave2spectrumSN.inAudio());

		// sinus/noise separation:
		connector.connect(wave2spectrumSN.outSpectrum(), sinNoise.inAudio);
		connector.connect(sinNoise.outMelody, spectrum2waveSI.inSpectrum());
		connector.connect(sinNoise.outNoise, spectrum2waveNO.inSpectrum());

		// wave synchronization:
		connector.connect(spectrum2waveSX.outAudio(), blockSizeT.inAudio);
		connector.connect(spectrum2waveSI.outAudio(), blockSizeS.inAudio);
		connector.connect(spectrum2waveNO.outAudio(), blockSizeN.inAudio);
		connector.connect(blockSizeS.outAudio, synchronizer.inAudio0);
		connector.connect(blockSizeT.outAudio, synchronizer.inAudio1);
		connector.connect(blockSizeN.outAudio, synchronizer.inAudio2);

		// pre-gains:
		connector.connect(synchronizer.outAudio0, gainSinus.inAudio);
		connector.connect(synchronizer.outAudio1, gainTrans.inAudio);
		connector.connect(synchronizer.outAudio2, gainNoise.inAudio);
		connector.connect(gainSinus.outAudio, mixer.inAudio0);
		connector.connect(gainTrans.outAudio, mixer.inAudio1);
		connector.connect(gainNoise.outAudio, mixer.inAudio2);
		// Each level value (range -100 to 10, default 0) drives the inGain of its own path's Gain.
		connector.connect(dbSinus.outDouble, gainSinus.inGain);
		connector.connect(dbTrans.outDouble, gainTrans.inGain);
		connector.connect(dbNoise.outDouble, gainNoise.inGain);

		// fixed values:
		wave2spectrumEE.inWindowSize().write(PowerOf2.p128);
		wave2spectrumSN.inWindowSize().write(PowerOf2.p8192);
		// The mixer runs unnormalized, so the gained paths are mixed without rescaling.
		mixer.inNormalized.write(false);
	}

	/**
	 * These accessors return the same internal ports that getMacroInputPorts and
	 * getMacroOutputPorts expose.
	 */
	public InAudio inAudio() {
		return wave2spectrumEE.inAudio();
	}

	public InDouble inMelody() {
		return dbSinus.inDouble;
	}

	public InDouble inRhythm() {
		return dbTrans.inDouble;
	}

	public InDouble inNoise() {
		return dbNoise.inDouble;
	}

	public OutAudio outAudio() {
		return mixer.outAudio;
	}

	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		// Port order is the audio first, then the melody, rhythm and noise levels.
		return new InputPort<?>[] { wave2spectrumEE.inAudio(), dbSinus.inDouble, dbTrans.inDouble, dbNoise.inDouble };
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return new OutputPort<?>[] { mixer.outAudio };
	}

	@Override
	public BounceletBase[] getParts() {
		return super.getDeepParts(parts);
	}
}
