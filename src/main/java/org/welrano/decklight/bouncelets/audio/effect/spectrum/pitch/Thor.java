/*
 * Fans one incoming spectrum out to three independent PitchShiftOcean chains. Each chain has its
 * own ratio, with defaults 0.8, 1.0 and 1.25, all limited to 0.5 to 1.5, and all three share a
 * single zero padding setting. Each chain turns its shifted spectrum back into audio through its
 * own BackwardFFT and MergeWindows. The three audio streams land on inputs 0, 1 and 2 of one
 * Mixer, whose output is the macro's only output. The chains share nothing except the source pipe
 * and the zero padding value, so changing one ratio leaves the other two voices untouched.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.BackwardFFT;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.MergeWindows;
import org.welrano.decklight.bouncelets.audio.flow.Mixer;
import org.welrano.decklight.bouncelets.audio.flow.SpectrumPipe;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bouncelets.signal.values.PowerOfTwo;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Mixes three pitch-shifted copies of a spectrum
 */
public class Thor extends MacroBouncelet {

	private final org.welrano.decklight.bouncelets.signal.values.Double pitch1 = new org.welrano.decklight.bouncelets.signal.values.Double("ratio1", "First witch ratio", 0.8, 0.5, 1.5);

	private final org.welrano.decklight.bouncelets.signal.values.Double pitch2 = new org.welrano.decklight.bouncelets.signal.values.Double("ratio2", "Second witch ratio", 1.0, 0.5, 1.5);

	private final org.welrano.decklight.bouncelets.signal.values.Double pitch3 = new org.welrano.decklight.bouncelets.signal.values.Double("ratio3", "Third witch ratio", 1.25, 0.5, 1.5);

	private final PowerOfTwo zeroPad = new PowerOfTwo("zeroPad", "Zero Padding", PowerOf2.p1);

	private final SpectrumPipe pipe = new SpectrumPipe();

	private final PitchShiftOcean pitchShift1 = new PitchShiftOcean();

	private final PitchShiftOcean pitchShift2 = new PitchShiftOcean();

	private final PitchShiftOcean pitchShift3 = new PitchShiftOcean();

	private final BackwardFFT backFFT1 = new BackwardFFT();

	private final BackwardFFT backFFT2 = new BackwardFFT();

	private final BackwardFFT backFFT3 = new BackwardFFT();

	private final MergeWindows merge1 = new MergeWindows();

	private final MergeWindows merge2 = new MergeWindows();

	private final MergeWindows merge3 = new MergeWindows();

	private final Mixer mixer = new Mixer();

	public Thor() {
		super("audio.effect.spectrum.pitch.thor",
			"The Asgard aliens are visiting us");
		super.setSkillType(SkillType.ADVANCED);

		pitch1.inDouble.setScaleType(ScaleType.LOG2);
		pitch2.inDouble.setScaleType(ScaleType.LOG2);
		pitch3.inDouble.setScaleType(ScaleType.LOG2);
		// Only the zero padding input is marked ADVANCED; the three ratio inputs instead get a
		// log2 scale, so halving and doubling sit at equal distances.
		zeroPad.inData.setSkillType(SkillType.ADVANCED);
	}

	@Override
	public Bouncelet[] getParts() {
		// Builds a fresh array on each call that lists all fifteen internal bouncelets directly,
		// without going through getDeepParts.
		return new Bouncelet[] {
			pitch1, pitch2, pitch3, pipe, zeroPad,
			pitchShift1, pitchShift2, pitchShift3,
			backFFT1, backFFT2, backFFT3,
			merge1, merge2, merge3, mixer
		};
	}

	@Override
	public void createInternalConnections(Connector connector) {
		// The pipe's single output is connected three times, so all three shifters see the same
		// input spectrum.
		connector.connect(pipe.outSpectrum, pitchShift1.inSpectrum);
		connector.connect(pipe.outSpectrum, pitchShift2.inSpectrum);
		connector.connect(pipe.outSpectrum, pitchShift3.inSpectrum);
		connector.connect(pitch1.outDouble, pitchShift1.inRatio);
		connector.connect(pitch2.outDouble, pitchShift2.inRatio);
		connector.connect(pitch3.outDouble, pitchShift3.inRatio);
		// One zero padding value goes to all three shifters, so a change on the zeroPad input
		// reaches every chain at once.
		connector.connect(zeroPad.outData, pitchShift1.inZeroPadding);
		connector.connect(zeroPad.outData, pitchShift2.inZeroPadding);
		connector.connect(zeroPad.outData, pitchShift3.inZeroPadding);
		connector.connect(pitchShift1.outSpectrum, backFFT1.inSpectrum);
		connector.connect(pitchShift2.outSpectrum, backFFT2.inSpectrum);
		connector.connect(pitchShift3.outSpectrum, backFFT3.inSpectrum);
		connector.connect(backFFT1.outAudio, merge1.inAudio);
		connector.connect(backFFT2.outAudio, merge2.inAudio);
		connector.connect(backFFT3.outAudio, merge3.inAudio);
		// Chain order fixes the mixer slots: the first ratio's voice goes to inAudio0, the second
		// to inAudio1 and the third to inAudio2.
		connector.connect(merge1.outAudio, mixer.inAudio0);
		connector.connect(merge2.outAudio, mixer.inAudio1);
		connector.connect(merge3.outAudio, mixer.inAudio2);
	}

	/** @return input spectrum */
	public InSpectrum inSpectrum() {
		// Same port as the first macro input, exposed here for direct wiring.
		return pipe.inSpectrum;
	}

	/** @return zero padding factor */
	public InPowerOf2 zeroPad() {
		return zeroPad.inData;
	}

	/** @return output audio */
	public OutAudio outAudio() {
		return mixer.outAudio;
	}

	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		// Five inputs in this order: spectrum, the three ratios, then zero padding.
		return new InputPort[] { pipe.inSpectrum, pitch1.inDouble, pitch2.inDouble, pitch3.inDouble, zeroPad.inData };
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return new OutputPort[] { mixer.outAudio };
	}

}
