/*
 * Builds a formant-preserving pitch shifter out of smaller bouncelets. Incoming audio passes
 * through screwIn, is turned into a spectrum, goes through ChipMunk and then PitchShiftOcean, and
 * is turned back into audio at screwOut. One ratio value drives two places: PitchShiftOcean takes
 * it directly, while ChipMunk takes the result of inv, which is fed the constant 1.0 and the
 * ratio. The macro exposes the audio and ratio inputs and a single audio output, and parts is the
 * one list used both to finish deep wiring and to report contents.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.effect.wave.stereo.Screw;
import org.welrano.decklight.bouncelets.signal.Div;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Pitch shifts a voice while preserving its formants
 */
public class PitchShiftVoice extends MacroBouncelet {

	private final Screw screwIn = new Screw();
	
	private final org.welrano.decklight.bouncelets.signal.values.Double ratio = new org.welrano.decklight.bouncelets.signal.values.Double("ratio", "Pitch shifting ratio", 1.0, 0.5, 2.0);

	private final Div inv = new Div();

	private final WaveToSpectrum wave2spectrum1 = new WaveToSpectrum();

	private final PitchShiftOcean pitchShift = new PitchShiftOcean();

	private final ChipMunk chipMunk = new ChipMunk();

	private final SpectrumToWave spectrum2wave2 = new SpectrumToWave();

	private final Screw screwOut = new Screw();

	/**
	 * Every internal bouncelet must be listed here, because this same array is handed to
	 * createDeepInternalConnections and getDeepParts.
	 */
	private final BounceletBase[] parts = new BounceletBase[] {
		screwIn, ratio, inv,
		wave2spectrum1, pitchShift, chipMunk, spectrum2wave2,
		screwOut
	};

	public PitchShiftVoice() {
		super("audio.effect.fourier.pitch.pitchshift-voice",
			"Pitch shifting with formants preserving");
		super.setSkillType(SkillType.SIMPLIFIED);
		// With the 0.5 to 2.0 range, a log2 scale puts one octave down and one octave up at equal
		// distances, -1 and +1, on either side of 1.0.
		ratio.inDouble.setScaleType(ScaleType.LOG2);
	}

	@Override
	public void createInternalConnections(Connector connector) {
		connector.connect(screwIn.outAudio, wave2spectrum1.inAudio());
		connector.connect(wave2spectrum1.outSpectrum(), chipMunk.getInSpectrum());
		connector.connect(chipMunk.getOutSpectrum(), pitchShift.inSpectrum);
		connector.connect(pitchShift.outSpectrum, spectrum2wave2.inSpectrum());
		connector.connect(spectrum2wave2.outAudio(), screwOut.inAudio);

		connector.connect(ratio.outDouble, pitchShift.inRatio);
		// Written once during wiring; only the ratio side of inv changes afterwards.
		inv.inValue1.write(1.0);
		connector.connect(ratio.outDouble, inv.inValue2);
		connector.connect(inv.outResult, chipMunk.getInRatio());

		// setup parameters
		pitchShift.inPreset.write(PitchShiftOcean.Preset.Normal);
		wave2spectrum1.inOverlap().write(PowerOf2.p8);

		// Runs last, after this macro's own connections and preset writes are in place.
		super.createDeepInternalConnections(connector, parts);
	}

	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		return new InputPort[] { screwIn.inAudio, ratio.inDouble };
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return new OutputPort[] { screwOut.outAudio };
	}

	@Override
	public BounceletBase[] getParts() {
		return super.getDeepParts(parts);
	}

}
