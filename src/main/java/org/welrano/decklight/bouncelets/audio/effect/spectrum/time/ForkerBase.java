/*
 * Splits each incoming audio block into three audio outputs, using a Fork engine configured by two
 * sets of eight tuning values. cycle first runs setup, which rebuilds the engine when there is
 * none yet, when the input's channel or frame count changes, or when any tuning port was modified.
 * It then runs process, which feeds the block to the engine and copies its three per-channel
 * results into the outputs. The engine and its frame count are the state shared between the two
 * steps.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.time;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.Fork;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.KnifeInfo;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.SharpInfo;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InInt;
import org.welrano.decklight.ports.InputPort;

public class ForkerBase extends Bouncelet {
    public InAudio inAudio = new InAudio("in", "Input audio wave");
    public InInt inMinLength1 = new InInt("minLength1", "MinLength1", 24, 1, 100);
    public InInt inAvgLength1 = new InInt("avgLength1", "AvgLength1", 20, 1, 100);
    public InInt inMinSpan1 = new InInt("minSpan1", "MinSpan1", 10, 0, 40);
    public InInt inSpread1 = new InInt("spread1", "Spread1", 3, 0, 20);
    public InDouble inSensivity1 = new InDouble("sensivity1", "Sensivity1", 5, 0, 20);
    public InInt inTime1 = new InInt("time1", "Attack Time 1", 0, 0, 100);
    public InDouble inSpeed1 = new InDouble("speed1", "Attack Speed 1", 1, 0, 10);
    public InBoolean inHard1 = new InBoolean("hard1", "Hard 1", false);

    public InInt inMinLength2 = new InInt("minLength2", "MinLength2", 24, 1, 100);
    public InInt inAvgLength2 = new InInt("avgLength2", "AvgLength2", 20, 1, 100);
    public InInt inMinSpan2 = new InInt("minSpan2", "MinSpan2", 10, 0, 40);
    public InInt inSpread2 = new InInt("spread2", "Spread2", 3, 0, 20);
    public InDouble inSensivity2 = new InDouble("sensivity2", "Sensivity2", 5, 0, 20);
    public InInt inTime2 = new InInt("time2", "Attack Time 2", 0, 0, 100);
    public InDouble inSpeed2 = new InDouble("speed2", "Attack Speed 2", 3, 0, 10);
    public InBoolean inHard2 = new InBoolean("hard2", "Hard 2", false);

    public OutAudio outAudio0 = new OutAudio("out0", "Output audio wave 0");
    public OutAudio outAudio1 = new OutAudio("out1", "Output audio wave 1");
    public OutAudio outAudio2 = new OutAudio("out2", "Output audio wave 2");

    /**
     * Lists every tuning port, so the constructor can mark them all as advanced and setup can
     * detect a change in any of them with one loop.
     */
    private final InputPort<?>[] inParams = new InputPort[] {
        inMinLength1, inAvgLength1, inMinSpan1, inSpread1, inSensivity1, inTime1, inSpeed1, inHard1,
        inMinLength2, inAvgLength2, inMinSpan2, inSpread2, inSensivity2, inTime2, inSpeed2, inHard2,
    };

    /**
     * Built by setup and reused across cycles until the input shape or a tuning value changes;
     * process relies on it being non-null.
     */
    private Fork engine;
    /**
     * Frame count the current engine was built for; process copies exactly this many samples per
     * channel.
     */
    private int nbFrames;

    public ForkerBase() {
        super("audio.effect.fourier.time.forker-base", "Internal");
        for(InputPort<?> port : inParams)
            port.setSkillType(SkillType.ADVANCED);
    }

    @Override
    public void cycle() {
        // setup must run first: it ensures the engine exists and matches the input's channel and
        // frame counts before process uses it.
        setup();
        process();
    }

    private void setup() {
        boolean changes = false;
        // The loop stops at the first modified port, since one change is enough to force a
        // rebuild.
        for(InputPort<?> port : inParams)
            if (port.isModified()) {
                changes = true;
                break;
            }

        WaveData inWave = inAudio.peek();
        // A rebuild replaces the previous engine, so changing any tuning value restarts the split
        // with a fresh engine.
        if ((null == engine)
            || (engine.getNbChans() != inWave.nbChannels)
            || (nbFrames != inWave.nbFrames)
            || changes)
        {
            nbFrames = inWave.nbFrames;
            // The ports ending in 1 configure this KnifeInfo and those ending in 2 configure the
            // next one. The leading integer pair differs between the two and is fixed rather than
            // exposed as a port.
            KnifeInfo info0 = new KnifeInfo(
                128, 32,
                inMinLength1.read(),
                inAvgLength1.read(),
                inMinSpan1.read(),
                inSpread1.read(),
                inSensivity1.read(),
                inTime1.read(),
                inSpeed1.read(),
                inHard1.read());
            KnifeInfo info1 = new KnifeInfo(
                512, 128,
                inMinLength2.read(),
                inAvgLength2.read(),
                inMinSpan2.read(),
                inSpread2.read(),
                inSensivity2.read(),
                inTime2.read(),
                inSpeed2.read(),
                inHard2.read());
            // Both KnifeInfo entries are combined with the layer info of HqxMode.TRIPLE_HIGH into
            // one SharpInfo, and the engine is sized for the input's channel count.
            SharpInfo info = new SharpInfo(new KnifeInfo[] { info0, info1 }, HqxMode.TRIPLE_HIGH.getInfo().layerInfo);
            engine = new Fork(inWave.nbChannels, info);
        }
    }

    private void process() {
        WaveData inWave = inAudio.read();
        // Each output is prepared with the input's channel count, frame count and windowing, so
        // all three outputs have the same shape as the input block.
        outAudio0.prepare(inWave.nbChannels, inWave.nbFrames, inWave.windowing);
        outAudio1.prepare(inWave.nbChannels, inWave.nbFrames, inWave.windowing);
        outAudio2.prepare(inWave.nbChannels, inWave.nbFrames, inWave.windowing);
        WaveData outWave0 = outAudio0.get();
        WaveData outWave1 = outAudio1.get();
        WaveData outWave2 = outAudio2.get();

        // The engine takes all channels at once. The loop below then copies engine outputs 0, 1
        // and 2 of each channel into the matching outAudio port.
        engine.process(inWave.data);
        for(int chan=0; chan<inWave.nbChannels; chan++) {
            // setup has just set nbFrames from this same input, so it equals inWave.nbFrames and
            // each copy fills one whole channel.
            System.arraycopy(engine.getOutput(0, chan), 0, outWave0.data[chan], 0, nbFrames);
            System.arraycopy(engine.getOutput(1, chan), 0, outWave1.data[chan], 0, nbFrames);
            System.arraycopy(engine.getOutput(2, chan), 0, outWave2.data[chan], 0, nbFrames);
        }
    }
}
