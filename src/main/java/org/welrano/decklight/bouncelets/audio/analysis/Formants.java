/*
 * Builds a smoothed spectral envelope for each channel. It takes the magnitude of each complex
 * bin, spreads peaks to neighbouring bins with a geometric decay in both directions, then rescales
 * the result against the source energy. setup sizes the output through outShape.prepare and
 * recomputes the per-bin decay when the shape or the decay input changes. process writes into the
 * buffer returned by outShape.get().
 */
package org.welrano.decklight.bouncelets.audio.analysis;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.FrequenciesData;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutFrequencies;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InDouble;

public class Formants extends Bouncelet {

    //
    // Inputs and outputs
    //
    public InSpectrum inSpectrum = new InSpectrum("in", "Input audio spectrum");
    public InDouble inDecayFreq = new InDouble("decay.freq", "Decay speed over frequencies", 0.1, 0.01, 100.0);
    public InBoolean inApprox = new InBoolean("fast", "Use fast approximations", true);
    public OutFrequencies outShape = new OutFrequencies("shape", "Spectral shape");
    //
    // State
    //
    private double freqDecay; // Decay factor per frequency bin
    private boolean fast;

    public Formants() {
        super("audio.analysis.formants", "Analyse spectral shape (formants)");
        super.setSkillType(SkillType.ADVANCED);

        inDecayFreq.setScaleType(ScaleType.LOG2);
    }

    /**
     * Builds the default instance, then replaces the spectrum input with a port that has the given
     * name and description.
     */
    public Formants(String inPortName, String inPortDescription) {
        this();

        inSpectrum = new InSpectrum(inPortName, inPortDescription);
    }

    @Override
    public void cycle() {
        setup();
        process();
    }

    private void setup() {
        SpectrumData spectrum = inSpectrum.peek();
        boolean changes = outShape.prepare(spectrum.nbChannels, spectrum.nbBins);
        if (changes || inDecayFreq.isModified()) {
            double binSize = (double)AudioConfig.getSampleRate() / spectrum.getNbFrames() ;	// [Hz]
            // For example, 44100 Hz with 1024 frames gives bins of about 43.07 Hz, so the default
            // 0.1 gives 1 - 4.307 / 15, about 0.713 per bin. Wider bins or a larger decay input
            // make the envelope fall off faster.
            freqDecay = 1.0 - (inDecayFreq.read() * binSize) / 15.0;
        }
        if (inApprox.isModified()) {
            fast = inApprox.read();
        }
    }

    private void process() {
        SpectrumData spectrum = inSpectrum.read();
        FrequenciesData frequencies = outShape.get();
        for (int chan=0; chan<spectrum.nbChannels; ++chan) {
            Cmplx[] in = spectrum.data[chan];
            float[] shape = frequencies.data[chan];
            // Get the shape of the input vector and calculate energy
            float srcEnergy = getShapeAndSrcEnergy(in, shape);
            // spread peaks over neighbouring frequencies with a decay
            applyFrequencyDecay(shape);
            // adjust dst energy to be similar to src energy
            adjustDstEnergy(shape, srcEnergy);
        }
    }

    private float getShapeAndSrcEnergy(Cmplx[] in, float[] shape) {
        float srcEnergy = 0;
        for (int i = 0; i < in.length; i++) {
            // The fast flag picks between magApprox and the exact mag for every bin.
            float level = fast ? in[i].magApprox() : in[i].mag();
            srcEnergy += (level * level);
            shape[i] = level;
        }
        return srcEnergy;
    }

    private void applyFrequencyDecay(float[] shape) {
        // In the left-to-right pass, the running value shrinks by freqDecay per bin. A lower bin
        // is raised to it, and a higher bin becomes the new running peak. With a factor of 0.7,
        // [1, 0, 0] becomes [1, 0.7, 0.49].
        float current = shape[0]; // left
        for (int i = 1; i < shape.length; i++) {
            current *= freqDecay;
            if (shape[i] < current) {
                shape[i] = current;
            } else {
                current = shape[i];
            }
        }
        // The right-to-left pass seeds from the last bin and stops at index 1, so bin 0 keeps its
        // left-pass value. Each inner bin ends at the larger of the two decayed tails.
        current = shape[shape.length - 1]; // right
        for (int i = shape.length - 2; i >= 1; i--) {
            current *= freqDecay;
            if (shape[i] < current) {
                shape[i] = current;
            } else {
                current = shape[i];
            }
        }
    }

    private void adjustDstEnergy(float[] out, float srcEnergy) {
        float dstEnergy = 0;
        for (int i = 0; i < out.length; i++) {
            dstEnergy += out[i] * out[i];
        }
        // Silent or near-silent frames are left unscaled.
        if (dstEnergy > 0.0001f) { // Avoid div by zero
            // reduce energy a bit
            float correction = (float)Math.sqrt(srcEnergy / dstEnergy) * 0.9f;
            for (int i = 0; i < out.length; i++) {
                out[i] *= correction;
            }
        }
    }
}
