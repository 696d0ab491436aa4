package org.welrano.decklight.macro;

import java.util.ArrayList;
import java.util.List;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.Port;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * A spectrum effect made wave-in, wave-out: each spectrum input of the target is fed by its own
 * WaveToSpectrum and each spectrum output feeds its own SpectrumToWave, with a fixed window size,
 * windows and overlap. The audio ports take the names and descriptions of the spectrum ports they
 * stand for; the target's other ports are exposed as they are. The name is the target's with
 * ".spectrum." turned into ".fourier.".
 */
public class IncarnatedBouncelet extends MacroBouncelet {

	/**
	 * Passes audio blocks through under the name of a target port.
	 */
	private static class Rename extends Bouncelet {
		public final InAudio inAudio;
		public final OutAudio outAudio;
		final Port<?> port;

		Rename(Port<?> port) {
			super("audio.flow.rename", "Passes audio on");
			this.port = port;
			inAudio = new InAudio(port.getName(), port.getDescription());
			outAudio = new OutAudio(port.getName(), port.getDescription());
		}

		@Override
		public void cycle() {
			transfer(inAudio, outAudio);
		}
	}

	private final BounceletBase target;
	private final PowerOf2 blockSize;
	private final WindowType preWindow;
	private final WindowType postWindow;
	private final PowerOf2 overlapFactor;
	private final InputPort<?>[] inputs;
	private final OutputPort<?>[] outputs;
	private final List<Rename> inNames = new ArrayList<>();
	private final List<WaveToSpectrum> toSpectrum = new ArrayList<>();
	private final List<Rename> outNames = new ArrayList<>();
	private final List<SpectrumToWave> toWave = new ArrayList<>();
	private final List<BounceletBase> parts = new ArrayList<>();

	public IncarnatedBouncelet(BounceletBase target, SkillType skillType, PowerOf2 blockSize, WindowType preWindow,
			WindowType postWindow, PowerOf2 overlapFactor) {
		super(target.getName().replace(".spectrum.", ".fourier."), target.getDescription());
		this.target = target;
		this.blockSize = blockSize;
		this.preWindow = preWindow;
		this.postWindow = postWindow;
		this.overlapFactor = overlapFactor;
		setSkillType(skillType);
		inputs = target.getInputPorts().toArray(new InputPort<?>[0]);
		for (int i = 0; i < inputs.length; i++) {
			if (inputs[i] instanceof InSpectrum) {
				Rename rename = new Rename(inputs[i]);
				inNames.add(rename);
				toSpectrum.add(new WaveToSpectrum());
				inputs[i] = rename.inAudio;
			}
		}
		outputs = target.getOutputPorts().toArray(new OutputPort<?>[0]);
		for (int i = 0; i < outputs.length; i++) {
			if (outputs[i] instanceof OutSpectrum) {
				Rename rename = new Rename(outputs[i]);
				outNames.add(rename);
				toWave.add(new SpectrumToWave());
				outputs[i] = rename.outAudio;
			}
		}
		parts.addAll(inNames);
		parts.addAll(toSpectrum);
		parts.add(target);
		parts.addAll(toWave);
		parts.addAll(outNames);
	}

	/**
	 * The wrapped effect, as given.
	 */
	public BounceletBase getTarget() {
		return target;
	}

	@Override
	public BounceletBase newInstance() {
		return new IncarnatedBouncelet(target.newInstance(), getSkillType(), blockSize, preWindow, postWindow, overlapFactor);
	}

	/**
	 * The parts' own links come first, so the settings written here are the last ones.
	 */
	@Override
	public void createInternalConnections(Connector connector) {
		createDeepInternalConnections(connector, parts.toArray(new BounceletBase[0]));
		for (int k = 0; k < inNames.size(); k++) {
			WaveToSpectrum w = toSpectrum.get(k);
			connector.connect(inNames.get(k).outAudio, w.inAudio());
			connector.connect(w.outSpectrum(), (InSpectrum) inNames.get(k).port);
			setUp(w);
		}
		for (int k = 0; k < toWave.size(); k++) {
			SpectrumToWave s = toWave.get(k);
			connector.connect((OutSpectrum) outNames.get(k).port, s.inSpectrum());
			connector.connect(s.outAudio(), outNames.get(k).inAudio);
			s.inWindow().write(postWindow);
		}
		if (target instanceof GhostTwin) {
			for (WaveToSpectrum twin : ((GhostTwin) target).getTwins())
				setUp(twin);
		}
	}

	private void setUp(WaveToSpectrum w) {
		w.inWindowSize().write(blockSize);
		w.inOverlap().write(overlapFactor);
		w.inWindowType().write(preWindow);
	}

	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		return inputs;
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return outputs;
	}

	@Override
	public BounceletBase[] getParts() {
		return getDeepParts(parts.toArray(new BounceletBase[0]));
	}
}
