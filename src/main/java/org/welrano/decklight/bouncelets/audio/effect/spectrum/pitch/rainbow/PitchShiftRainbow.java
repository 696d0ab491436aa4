/*
 * Assembles a pitch shifter from three existing parts in series inside one macro. Audio enters the
 * wave-to-spectrum converter, its spectrum passes through the vocoder, and the spectrum-to-wave
 * converter produces the output. The analysis settings are written once, when the internal
 * connections are made. The macro exposes only the converter's audio input, the vocoder's ratio
 * and the final audio output.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.rainbow;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftVocoder;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Wave-in, wave-out pitch shifter: WaveToSpectrum (4096-sample Hann windows, overlap 4), the
 * phase-locked vocoder PitchShiftVocoder, then SpectrumToWave, which gives blocks of the
 * configured size. Exposes "in", "ratio" (0.25 to 4; 2 raises by an octave) and "out".
 */
public class PitchShiftRainbow extends MacroBouncelet {

	private final WaveToSpectrum wave2spectrum = new WaveToSpectrum();
	private final PitchShiftVocoder pitchShift = new PitchShiftVocoder();
	private final SpectrumToWave spectrum2wave = new SpectrumToWave();

	/**
	 * Listed in signal order; the same array feeds the deep connections and getParts.
	 */
	private final BounceletBase[] parts = { wave2spectrum, pitchShift, spectrum2wave };

	public PitchShiftRainbow() {
		super("audio.effect.fourier.pitch.rainbow.pitchshift-rainbow", "Change the pitch without affecting the speed");
		super.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override
	public void createInternalConnections(Connector connector) {
		connector.connect(wave2spectrum.outSpectrum(), pitchShift.inSpectrum);
		connector.connect(pitchShift.outSpectrum, spectrum2wave.inSpectrum());
		super.createDeepInternalConnections(connector, parts);
		// Fixed analysis settings, written after the parts are connected; they are not exposed as
		// macro inputs.
		wave2spectrum.inWindowSize().write(PowerOf2.p4096);
		wave2spectrum.inOverlap().write(PowerOf2.p4);
	}

	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		// The ratio port is the vocoder's own, so its range and default come from
		// PitchShiftVocoder.
		return new InputPort<?>[] { wave2spectrum.inAudio(), pitchShift.inRatio };
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return new OutputPort<?>[] { spectrum2wave.outAudio() };
	}

	@Override
	public BounceletBase[] getParts() {
		return super.getDeepParts(parts);
	}
}
