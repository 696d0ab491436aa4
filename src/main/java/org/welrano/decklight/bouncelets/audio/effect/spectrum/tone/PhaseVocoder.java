/*
 * Builds a pitch-shifting chain as a macro. Audio passes through a Detune stage, a
 * wave-to-spectrum transform, a conversion to frequencies and back to a spectrum, an inverse
 * transform, a second Detune stage and a Volume stage. The shift value feeds the first Detune
 * directly and reaches the second through a Sub whose first input is fixed at 0.0. The block size
 * value sets the transform window. Audio, block size and shift are the exposed inputs.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.tone;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToFrequencies;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.FrequenciesToSpectrum;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Detune;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bouncelets.signal.Sub;
import org.welrano.decklight.bouncelets.signal.values.PowerOfTwo;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

public class PhaseVocoder extends MacroBouncelet {

	/**
	 * The default shift is the sample rate divided by 512; at a rate of 44100 Hz that is about
	 * 86.13. The allowed range is 0 to 512.
	 */
	private final org.welrano.decklight.bouncelets.signal.values.Double shift = new org.welrano.decklight.bouncelets.signal.values.Double("shift", "frequency shift", AudioConfig.getSampleRate() / 512.0, 0.0, 512.0);
	/**
	 * The FFT size defaults to p1024 and is bounded between p256 and p2048.
	 */
	private final PowerOfTwo blockSize = new PowerOfTwo("blockSize", "FFT Size", PowerOf2.p1024, PowerOf2.p256, PowerOf2.p2048);

	private final Detune detuneIn = new Detune();
	private final WaveToSpectrum wave2spectrum = new WaveToSpectrum();
	private final SpectrumToFrequencies spectrum2freqs = new SpectrumToFrequencies();
	private final FrequenciesToSpectrum freqs2spectrum = new FrequenciesToSpectrum();	
	private final SpectrumToWave spectrum2wave = new SpectrumToWave();
	private final Sub sub = new Sub();
	private final Detune detuneOut = new Detune();
	private final Volume volume = new Volume();

	/**
	 * Every inner bouncelet, including the two value sources, has to be listed here to be
	 * deep-connected and returned by getParts.
	 */
	private final BounceletBase [] parts = new BounceletBase [] {
			shift, 
			blockSize, 
			detuneIn,
			wave2spectrum,
			spectrum2freqs,
			freqs2spectrum,
			spectrum2wave,
			sub,
			detuneOut,
			volume
		};
		
	public PhaseVocoder() {
		super("audio.effect.fourier.tone.phase-vocoder", "Phase Vocoder");
		super.setSkillType(SkillType.NORMAL);
		
		shift.inDouble.setSkillType(SkillType.NORMAL);
		blockSize.inData.setSkillType(SkillType.NORMAL);
	}

	@Override
	public void createInternalConnections(Connector connector) {
		connector.connect(shift.outDouble, detuneIn.inShift);
		connector.connect(detuneIn.outAudio, wave2spectrum.inAudio());
		connector.connect(wave2spectrum.outSpectrum(), spectrum2freqs.inSpectrum);
		connector.connect(spectrum2freqs.outFreqs, freqs2spectrum.inFreqs);
		connector.connect(freqs2spectrum.outSpectrum, spectrum2wave.inSpectrum());
		connector.connect(spectrum2wave.outAudio(), detuneOut.inAudio);
		connector.connect(detuneOut.outAudio, volume.inAudio);
		// The second Detune's shift is sub's result, with the shift on inValue2 and inValue1 held
		// at 0.0 below, rather than the shift value itself.
		connector.connect(shift.outDouble, sub.inValue2);
		connector.connect(sub.outResult, detuneOut.inShift);
		// The block size sets the transform window of wave2spectrum only.
		connector.connect(blockSize.outData, wave2spectrum.inWindowSize());
		
		// Fixed defaults follow: the shift is written again as sample rate / 512, overlap 4 is set
		// on both the forward transform and the frequencies-to-spectrum stage, filtering is off on
		// the second Detune, and the volume is 2.0.
		shift.inDouble.write(AudioConfig.getSampleRate() / 512.0);
		sub.inValue1.write(0.0);
		wave2spectrum.inOverlap().write(PowerOf2.p4);
		freqs2spectrum.inOverlapping.write(PowerOf2.p4);
		detuneOut.inFilter.write(false);
		volume.inVolume.write(2.0);
		
		super.createDeepInternalConnections(connector, parts);
	}

	/**
	 * These accessors return the same inner ports that the macro port lists expose, so code can
	 * wire them directly.
	 */
	public InAudio inAudio() {
		return detuneIn.inAudio;
	}

	public OutAudio outAudio() {
		return volume.outAudio;
	}

	public InPowerOf2 inBlockSize() {
		return blockSize.inData;
	}
	
	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		return new InputPort[] {
				detuneIn.inAudio,
				blockSize.inData,
				shift.inDouble
		};
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return new OutputPort[] {
				volume.outAudio
			};
	}

	@Override
	public BounceletBase[] getParts() {
		return super.getDeepParts(parts);
	}
	

}
