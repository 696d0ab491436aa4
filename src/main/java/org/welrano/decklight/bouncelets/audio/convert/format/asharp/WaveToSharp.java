/*
 * Packages the wave-to-sharp conversion as one macro unit built from three internal parts. The
 * mode input goes to HqxToParams, which drives both the analysis mode and a BlockSize stage. That
 * stage regroups incoming audio before WaveToSharpBase produces the spectrum. The exposed ports
 * are the BlockSize audio input, the HqxToParams mode input and the WaveToSharpBase spectrum
 * output.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.asharp;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.convert.format.BlockSize;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

public class WaveToSharp extends MacroBouncelet {
	
	private final HqxToParams hqx2params;
	private final BlockSize blockSize;
	private final WaveToSharpBase wave2sharp;
	private final BounceletBase[] parts;
	
	
	public WaveToSharp() {
		super("audio.convert.format.wave2sharp", "Wave to sharp");
		super.setSkillType(SkillType.ADVANCED);
		
		this.hqx2params = new HqxToParams();
		this.blockSize = new BlockSize();
		this.wave2sharp = new WaveToSharpBase();
		
		// This array is the list handed to both the deep internal connections and getDeepParts.
		this.parts = new BounceletBase[] { this.hqx2params, this.blockSize, this.wave2sharp };
	}
	
	@Override
	public void createInternalConnections(Connector connector) {
		// The mode reaches the analysis stage, and the block size reaches the regrouping stage,
		// which in turn feeds the analysis stage its audio.
		super.createDeepInternalConnections(connector, parts);
		connector.connect(hqx2params.outMode, wave2sharp.inMode);
		connector.connect(hqx2params.outBlockSize, blockSize.inBlockSize);
		connector.connect(blockSize.outAudio, wave2sharp.inAudio);
	}
	
	public InAudio getInAudio() {
		return this.blockSize.inAudio;
	}
	
	public InputPort<HqxMode> getInMode() {
		return this.hqx2params.inMode;
	}
	
	public OutSpectrum getOutSpectrum() {
		return this.wave2sharp.outSpectrum;
	}

	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		// Audio comes first and mode second in the macro's input order.
		return new InputPort<?>[] { blockSize.inAudio, hqx2params.inMode };
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return new OutputPort<?>[] { wave2sharp.outSpectrum };
	}

	@Override
	public BounceletBase[] getParts() {
		return super.getDeepParts(parts);
	}
	
}
