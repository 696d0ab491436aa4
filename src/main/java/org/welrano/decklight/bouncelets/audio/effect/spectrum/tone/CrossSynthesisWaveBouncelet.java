/*
 * Abstract macro base for cross-synthesis. A subclass supplies the tone source together with its
 * own extra parts and inputs. This class routes that tone through a stereo converter into a
 * wave-to-spectrum stage. A Shaper then reshapes that spectrum using the shape that Formants
 * computes from the macro's first input. The Shaper's spectrum is the single output, and the
 * wave-to-spectrum stage is reported as the ghost twin.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.tone;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.analysis.Formants;
import org.welrano.decklight.bouncelets.audio.convert.channels.ToMulti;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.Shaper;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.GhostTwin;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Base class for Cross-synthesis bouncelets
 */
public abstract class CrossSynthesisWaveBouncelet extends MacroBouncelet implements GhostTwin {

	protected final ToMulti toStereo = new ToMulti();
	protected final WaveToSpectrum wave2SpectrumT = new WaveToSpectrum();
	protected final Formants spectralShape = new Formants();
	protected final Shaper shaper = new Shaper();

	private final BounceletBase [] parts = new BounceletBase [] {toStereo, wave2SpectrumT, spectralShape, shaper};
	
	public CrossSynthesisWaveBouncelet(final String name, final String description) {
		super(name, description);
	}

	/**
	 * The output port providing the signal to be vocoded
	 */
	protected abstract OutAudio getToneOut();
	
	@Override
	public void createInternalConnections(final Connector connector) {

		// getToneOut is called while connections are being created, so the subclass must return
		// its tone port by then.
		connector.connect(getToneOut(), toStereo.inAudio); 
		connector.connect(toStereo.outAudio, wave2SpectrumT.inAudio());
		// Feed controller signal to shape
		connector.connect(spectralShape.outShape, shaper.inShape);
		// Feed signal to shape
		connector.connect(wave2SpectrumT.outSpectrum(), shaper.inSpectrum);
		// Deep connections cover the base parts and the subclass parts together, through
		// getFlatParts.
		super.createDeepInternalConnections(connector, getFlatParts());		
	}

	protected abstract InputPort<?>[] getXInputPorts();
	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		// The result always puts spectralShape.inSpectrum at index 0, followed by the subclass
		// ports in their own order. An empty subclass array gives a one-element result.
		InputPort<?> [] xports = getXInputPorts();
		InputPort<?> [] result = new InputPort [xports.length + 1];
		result[0] = spectralShape.inSpectrum;
		System.arraycopy(xports, 0, result, 1, xports.length);
		return result;
}
	
	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return new OutputPort[] {
			shaper.outSpectrum
		};
	}
	
	protected abstract BounceletBase [] getXParts();

	/**
	 * Builds a new array on each call, with the four base parts first and the subclass parts after
	 * them. Connections and getParts therefore see the same order.
	 */
	private BounceletBase [] getFlatParts() {
		BounceletBase [] xparts = getXParts();
		
		final BounceletBase [] result = new BounceletBase [xparts.length + parts.length];
		System.arraycopy(parts, 0, result, 0, parts.length);
		System.arraycopy(xparts, 0, result, parts.length, xparts.length);
		return result;
	}
	@Override
	public BounceletBase[] getParts() {
		return super.getDeepParts(getFlatParts());
	}
	
	@Override
	public WaveToSpectrum [] getTwins() {
		// Only the wave-to-spectrum stage is reported as a twin, not the subclass parts.
		return new WaveToSpectrum [] {wave2SpectrumT};
	}
}
