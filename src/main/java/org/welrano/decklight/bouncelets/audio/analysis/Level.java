/*
 * Measures smoothed audio energy. For each wave block it averages AudioMath.energy over the
 * channels, sets the result to zero when it falls below a threshold converted from dB, and outputs
 * the mean of a history that spans the smoothing delay. setup tracks the time each block covers
 * and resizes the history when the delay or that span changes.
 */
package org.welrano.decklight.bouncelets.audio.analysis;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.AverageBuffer;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.OutDouble;

public class Level extends Bouncelet {

    //
    // Inputs and outputs
    //
    public InAudio inAudio = new InAudio("in", "Input audio wave");
    public InDouble inThreshold = new InDouble("threshold", "Level threshold [dB]", -40.0, -100.0, 0.0);
    public InDouble inSmoothDelay = new InDouble("smoothing", "Smoothing delay [s]", 1.0, 0.0, 10.0);
    public OutDouble outLevel = new OutDouble("level", "Audio level [rms]");
    //
    // State
    //
    private double duration;
    private double threshold;
    private AverageBuffer history;

    public Level() {
        super("audio.analysis.level", "Analyze the audio level");
        super.setSkillType(SkillType.ADVANCED);
    }

    @Override
    public void cycle() {
        setup();
        process();
    }

    private void setup() {
        boolean durationChanged = false;
        if (inAudio.isModified()) {
            WaveData wave = inAudio.peek();
            // The span per block is nbFrames divided by the overlapping factor, over the sample
            // rate. For example, 1024 frames with overlap 1 at 44100 Hz gives about 23.2 ms. It is
            // only recomputed when a new wave arrives.
            int samplesCount = wave.nbFrames / wave.windowing.getOverlapping().intValue();
            double newDuration = (double) samplesCount / AudioConfig.getSampleRate();
            durationChanged = newDuration != duration;
            duration = newDuration;
        }
        if (inSmoothDelay.isModified() || durationChanged) {
            // Uses the duration set above, so that block must run first. 1 s / 11.6 ms gives about
            // 86 entries. A later change in duration also resizes the history.
            int count = (int)(inSmoothDelay.read() / duration);
            // The floor of 1 keeps a zero delay valid, giving an unsmoothed output.
            if (count < 1) count = 1;
            if (history == null) {
                history = new AverageBuffer(count);
            } else {
                history.setSize(count);
            }
        }
        if (inThreshold.isModified()) {
            // Uses dbToPowerLevel rather than dbToLevel because the threshold is compared with an
            // energy value.
            threshold = AudioMath.dbToPowerLevel(inThreshold.read());
        }
    }

    private void process() {
        WaveData wave = inAudio.read();
        // average energy over all channels
        float energy = 0;
        for (int chan=0; chan<wave.nbChannels; ++chan) {
            energy += AudioMath.energy(wave.data[chan]);
        }
        // Divides by the channel count, so adding channels does not inflate the energy.
        energy /= wave.nbChannels;
        // Apply threshold (below is ignored)
        if (energy < threshold) energy = 0;
        // Smoothing
        history.push(energy);
        // Blocks zeroed by the threshold still enter the history, so quiet passages pull the
        // average down over the smoothing delay.
        outLevel.write((double) history.getAverage());
    }
}
