/*
 * Smooths a spectrum's formant envelope over time and filters the spectrum with the result. The
 * incoming spectrum goes both to Filter and to Formants. The formant shape reaches ShapeMorph
 * directly and also through ShapeSmooth, and the morphed shape becomes the filter's shape input.
 * Only the spectrum, the smoothing duration and the formant decay are exposed as macro inputs.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.time;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.analysis.Formants;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.Filter;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.shape.ShapeMorph;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.shape.ShapeSmooth;
import org.welrano.decklight.bouncelets.audio.flow.SpectrumPipe;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

public class Onyx extends MacroBouncelet {
    private final SpectrumPipe spectrum = new SpectrumPipe();

    private final Formants formants = new Formants();
    private final ShapeSmooth smooth = new ShapeSmooth();
    private final ShapeMorph morph = new ShapeMorph();

    private final Filter filter = new Filter();

    /**
     * This one list drives both the deep connection step and getParts, so any component added to
     * the chain must be added here.
     */
    private final BounceletBase[] parts = new BounceletBase[] {
        spectrum, formants, smooth, morph, filter };

    public Onyx() {
        super("audio.effect.spectrum.time.onyx", "Smooth the formants in time");
        super.setSkillType(SkillType.ADVANCED);
    }

    @Override
    public void createInternalConnections(Connector connector) {
        // The spectrum fans out: the filter acts on the untouched spectrum, while only the shape
        // that controls it is derived and smoothed.
        connector.connect(spectrum.outSpectrum, filter.inSpectrum);

        connector.connect(spectrum.outSpectrum, formants.inSpectrum);

        // morph receives the raw shape as its first input and the time-smoothed shape as its
        // second.
        connector.connect(formants.outShape, morph.inFreqs1);
        connector.connect(formants.outShape, smooth.inFreqs);
        connector.connect(smooth.outFreqs, morph.inFreqs2);

        connector.connect(morph.outFreqs, filter.inShape);

        super.createDeepInternalConnections(connector, parts);
    }

    @Override
    protected InputPort<?>[] getMacroInputPorts() {
        return new InputPort[] {
            spectrum.inSpectrum,
            smooth.inDuration,
            formants.inDecayFreq
        };
    }

    @Override
    protected OutputPort<?>[] getMacroOutputPorts() {
        return new OutputPort[] { filter.outSpectrum };
    }

    @Override
    public BounceletBase[] getParts() {
        return super.getDeepParts(parts);
    }
}
