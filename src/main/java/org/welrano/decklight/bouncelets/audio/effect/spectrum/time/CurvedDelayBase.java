/*
 * Delays each frequency band of an audio wave by an amount that varies linearly across bands,
 * using one CurvedDelayEngine per channel. createStates builds the engines with a 1024-sample
 * window, the current band count and the current delay. checkForChanges asks for new states when
 * the band count changes; otherwise setup pushes delay changes into the existing engines before
 * delegating to the base class. process hands each channel's samples to its engine.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.time;

import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InInt;

public class CurvedDelayBase extends AudioStateWaveBouncelet<CurvedDelayEngine> {

    final static public PowerOf2 WINDOW_SIZE = PowerOf2.p1024;
    final static public PowerOf2 SHIFT_SIZE = PowerOf2.p512;

    public InAudio inAudio = new InAudio("in", "Input audio wave");
    /**
     * Difference between the highest-band and lowest-band delay, in seconds; negative values delay
     * the low bands more.
     */
    public InDouble inDelay = new InDouble("delay", "delay(high) - delay(low) [s]", 0.1, -1, 1);
    public InInt inNumBands = new InInt("bands", "Number of frequency bands", 32, 4, 128);
    public OutAudio outAudio = new OutAudio("out", "Output audio wave");

    public CurvedDelayBase() {
        super("audio.effect.fourier.time.curved-delay", "(Internal)");
        this.inDelay.setSkillType(SkillType.SIMPLIFIED);
        this.inDelay.setScaleType(ScaleType.CUBEROOT);

        this.inNumBands.setSkillType(SkillType.ADVANCED);
    }

    /**
     * The states are recreated when the number of bands changes.
     */
    @Override
    public boolean checkForChanges() {
        return this.inNumBands.isModified();
    }

    /**
     * Each engine gets its delay right after construction, since its delay lines exist only once
     * setDelay has run.
     */
    @Override
    protected CurvedDelayEngine[] createStates(int nbChans) {
        CurvedDelayEngine[] result = new CurvedDelayEngine[nbChans];
        double delay = this.inDelay.read();
        for (int i = 0; i < nbChans; i++) {
            result[i] = new CurvedDelayEngine(WINDOW_SIZE, this.inNumBands.read());
            result[i].setDelay(delay);
        }
        return result;
    }

    @Override
    public void setup(boolean changes) {
        // When states are being recreated, createStates already applies the current delay, so
        // engines are updated here only on the no-change path.
        if (!changes && this.inDelay.isModified()) {
            double delay = this.inDelay.read();
            for (CurvedDelayEngine engine : this.states) {
                engine.setDelay(delay);
            }
        }
        super.setup(changes);
    }

    @Override
    public void process(CurvedDelayEngine state, float[] input, float[] output) {
        state.process(input, output);
    }

}
