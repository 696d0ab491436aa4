/*
 * Wires five bouncelets into a feedback loop. Input is attenuated, reblocked and fed to a mixer,
 * and the mixer's output is both the macro output and the input of a pitch shifter. The shifter's
 * result is attenuated again and returned to the mixer's second input. Each trip round the loop
 * lowers pitch by the 0.99 ratio and is scaled by the feedback gain, so repeated passes stack ever
 * flatter copies onto the signal. createInternalConnections both wires the loop and writes every
 * default parameter value.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.Port;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.convert.format.BlockSize;
import org.welrano.decklight.bouncelets.audio.effect.base.Gain;
import org.welrano.decklight.bouncelets.audio.flow.Mixer;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Miserablize. Feeds the sound back through PitchShiftRollers with a 0.99
 * ratio to turn happy sounds into melancholic ones.
 */
public class Miserablize extends MacroBouncelet {

	private final Gain initGain = new Gain();
	private final BlockSize bSize1 = new BlockSize();
	private final Mixer mixer = new Mixer();
	private final PitchShiftRollers pitchShift = new PitchShiftRollers();
	private final Gain feedbackGain = new Gain();

	/**
	 * This same array feeds the deep connection step and getParts, so a new part must be added
	 * here to be connected and listed.
	 */
	private final BounceletBase[] parts = { initGain, bSize1, mixer, pitchShift,
			feedbackGain };

	public Miserablize() {
		super("audio.effect.wave.pitch.miserablize",
				"Turn happy sounds :-) into miserable ones :-(");
		super.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override
	public void createInternalConnections(Connector connector) {
		connector.connect(initGain.outAudio, bSize1.inAudio);
		connector.connect(bSize1.outAudio, mixer.inAudio0);
		connector.connect(mixer.outAudio, pitchShift.inAudio);
		connector.connect(pitchShift.outAudio, feedbackGain.inAudio);
		// This connection closes the loop: the mixer's output reaches its own second input through
		// pitchShift and feedbackGain.
		connector.connect(feedbackGain.outAudio, mixer.inAudio1);

		// Runs after the explicit wiring and before the parameter writes below.
		super.createDeepInternalConnections(connector, parts);

		initGain.inGain.write(-7d);
		bSize1.inBlockSize.write(PowerOf2.p32);
		setAudioBlockType(PowerOf2.p32, 1); // primes the loop; a user may set the stream's own format
		mixer.inNormalized.write(false);
		// A ratio just below 1 means each pass through the loop is pitched slightly lower than the
		// last.
		pitchShift.inRatio.write(0.99);
		pitchShift.inMinBandWidth.write(10d);
		pitchShift.inQuality.write(36);
		feedbackGain.inGain.write(-2d);
	}

	public void setAudioBlockType(PowerOf2 blockSize, int nbChannels) {
		bSize1.inBlockSize.write(blockSize);
		// Both mixer inputs receive the same WaveData instance, sized nbChannels by the block's
		// frame count, for example 1 channel of 32 frames by default. bSize1 is set to the same
		// size so the reblocked input matches these primed blocks.
		WaveData data = new WaveData(nbChannels, blockSize.intValue());
		mixer.inAudio0.write(data);
		mixer.inAudio1.write(data);
		Port.transfer(mixer.inAudio0, mixer.outAudio); // To have the right data
	}

	public InAudio inAudio() {
		return initGain.inAudio;
	}

	public OutAudio outAudio() {
		return mixer.outAudio;
	}

	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		return new InputPort<?>[] { initGain.inAudio };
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
