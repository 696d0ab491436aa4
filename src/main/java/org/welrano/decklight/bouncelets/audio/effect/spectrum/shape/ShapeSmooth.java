/*
 * Smooths a frequency-shape stream over time, separately for each channel and bin. Each cycle,
 * setup sizes one ShapeSmoothEngine per channel from the peeked input frame. Then process reads
 * the frame and pushes each channel's bins through its engine into the prepared output. The
 * engines and their history persist across cycles until the channel or bin count changes.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.shape;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.FrequenciesData;
import org.welrano.decklight.bouncelets.audio.ports.InFrequencies;
import org.welrano.decklight.bouncelets.audio.ports.OutFrequencies;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class ShapeSmooth extends Bouncelet {

    private ShapeSmoothEngine[] engines;
    private int nbBins;

    public InFrequencies inFreqs = new InFrequencies("in", "Source shape");

    public InDouble inDuration = new InDouble("duration", "Smoothing duration [s]", 1, 0.01, 10);

    public OutFrequencies outFreqs = new OutFrequencies("out", "Smoothed shape");

    public ShapeSmooth() {
        super("audio.effect.spectrum.shape.shape-smooth", "Smooth (average) the shape over time");
        setSkillType(SkillType.ADVANCED);
        inDuration.setScaleType(ScaleType.LOG2);
    }

    @Override
    public void cycle() {
        // setup must run first, because process indexes engines by channel and needs them to match
        // this frame.
        setup();
        process();
    }

    private int getLength(FrequenciesData data) {
        double duration = inDuration.read();
        // The frame duration is the frame count over the sample rate, divided by 4. Example: 2048
        // frames at 48000 Hz give about 0.0107 s, so a 1 s duration yields (int)(93.75 + 0.5) =
        // 94; a result that rounds to 0 is raised to 1.
        double frameDuration = (double) data.getNbFrames() / AudioConfig.getSampleRate() / 4.0;
        int length = (int) (duration / frameDuration + 0.5);
        if (length <= 0)
            length = 1;
        return length;
    }

    private void setup() {
        FrequenciesData data = inFreqs.peek();
        // Engines are rebuilt on the first cycle or when the channel or bin count changes, which
        // discards their history. Otherwise a duration change only resizes them.
        if (engines == null || engines.length != data.nbChannels || data.nbBins != nbBins) {
            nbBins = data.nbBins;
            engines = new ShapeSmoothEngine[data.nbChannels];
            int length = getLength(data);
            for (int i = 0; i < data.nbChannels; i++) {
                engines[i] = new ShapeSmoothEngine(data.nbBins, length);
            }
        } else if (inDuration.isModified()) {
            int length = getLength(data);
            for (int i = 0; i < engines.length; i++) {
                engines[i].setSize(length);
            }
        }
    }

    private void process() {
        FrequenciesData inData = inFreqs.read();
        outFreqs.prepare(inData.nbChannels, inData.nbBins);
        FrequenciesData outData = outFreqs.get();

        for (int chan = 0; chan < inData.nbChannels; chan++) {
            engines[chan].push(inData.data[chan], outData.data[chan]);
        }
    }
}
