/*
 * Aligns up to eight audio sources in time by delaying each by the difference between the largest
 * upstream latency and its own. Input s always maps to output s. setup measures latencies and
 * keeps per-source, per-channel Buffers sized to that difference. process either copies a source
 * straight through or runs it through its buffers.
 */
package org.welrano.decklight.bouncelets.audio.flow;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.bouncelets.audio.Buffer;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.utils.Severity;

public class Synchronize extends Bouncelet {

    public InAudio inAudio0 = new InAudio("in0", "Input audio wave 0");
    public InAudio inAudio1 = new InAudio("in1", "Input audio wave 1");
    public InAudio inAudio2 = new InAudio("in2", "Input audio wave 2");
    public InAudio inAudio3 = new InAudio("in3", "Input audio wave 3");
    public InAudio inAudio4 = new InAudio("in4", "Input audio wave 4");
    public InAudio inAudio5 = new InAudio("in5", "Input audio wave 5");
    public InAudio inAudio6 = new InAudio("in6", "Input audio wave 6");
    public InAudio inAudio7 = new InAudio("in7", "Input audio wave 7");

    public OutAudio outAudio0 = new OutAudio("out0", "Output audio wave 0");
    public OutAudio outAudio1 = new OutAudio("out1", "Output audio wave 1");
    public OutAudio outAudio2 = new OutAudio("out2", "Output audio wave 2");
    public OutAudio outAudio3 = new OutAudio("out3", "Output audio wave 3");
    public OutAudio outAudio4 = new OutAudio("out4", "Output audio wave 4");
    public OutAudio outAudio5 = new OutAudio("out5", "Output audio wave 5");
    public OutAudio outAudio6 = new OutAudio("out6", "Output audio wave 6");
    public OutAudio outAudio7 = new OutAudio("out7", "Output audio wave 7");
    private InAudio[] inAudios = new InAudio[] { inAudio0, inAudio1, inAudio2,
            inAudio3, inAudio4,
            inAudio5, inAudio6, inAudio7 };
    private OutAudio[] outAudios = new OutAudio[] { outAudio0, outAudio1, outAudio2,
            outAudio3, outAudio4,
            outAudio5, outAudio6, outAudio7 };

    /**
     * These are recomputed in setup each cycle. latencies and buffers are indexed by source, and
     * buffers holds null for sources that need no delay.
     */
    private int maxLatency = 0;
    private int[] latencies = new int[inAudios.length];
    private Buffer[][] buffers = new Buffer[inAudios.length][];

    /**
     * Used only in debug log lines. It defaults to toString and can be replaced through the named
     * constructor.
     */
    private String name = toString();

    public Synchronize() {
        super("audio.flow.synchronize", "Synchronize multiple sources with different latencies");
        for (int i = 4; i < inAudios.length; i++) {
            inAudios[i].setSkillType(SkillType.ADVANCED);
            outAudios[i].setSkillType(SkillType.ADVANCED);
        }
    }

    public Synchronize(String name) {
        this();
        this.name = name;
    }

    @Override
    public void cycle() {
        setup();
        process();
    }

    private void setup() {
        maxLatency = 0;
        for (int s = 0; s < inAudios.length; s++) {
            InAudio inAudio = inAudios[s];
            int latency = 0;
            if (inAudio.isConnected()) {
                Bouncelet source = inAudio.getSource().getBouncelet();
                // Unconnected inputs count as latency 0, so they never raise the maximum.
                latency = source.getFullMaxLatency();
            }
            latencies[s] = latency;
            if (latency > maxLatency)
                maxLatency = latency;
        }
        for (int s = 0; s < inAudios.length; s++) {
            if (inAudios[s].isConnected()) {
                // Each source's buffers get that source's channel count; input 0 may be unconnected.
                int nbChan = inAudios[s].peek().nbChannels;
                // For example, latencies 0, 512 and 128 give delays 512, 0 and 384 samples.
                int delay = maxLatency - latencies[s];
                if (delay == 0) {
                    buffers[s] = null;
                } else {
                    boolean dump = false;
                    // Buffers are rebuilt when the channel count changes. Otherwise they are
                    // resized when the delay changes, checking only channel 0, since all channels
                    // share one size.
                    if (buffers[s] == null || buffers[s].length != nbChan) {
                        // recreate
                        buffers[s] = new Buffer[nbChan];
                        for (int c = 0; c < nbChan; c++) {
                            buffers[s][c] = new Buffer(delay);
                        }
                        dump = true;
                    } else if (buffers[s][0].getSize() != delay) {
                        //adapt
                        for (int c = 0; c < nbChan; c++) {
                            buffers[s][c].setSize(delay);
                        }
                        dump = true;
                    }
                    if (dump) {
                        log(GraphErrorType.Information, Severity.Debug, "Latency fix {0}.{1}: {2}", name, s, delay);
                    }
                }
            }
        }
    }

    private void process() {
        for (int s = 0; s < inAudios.length; s++) {
            InAudio inAudio = inAudios[s];
            if (inAudio.isConnected()) {
                WaveData inWave = inAudio.read();
                OutAudio outAudio = outAudios[s];
                // Each output copies its source's channel count, block size and windowing.
                outAudio.prepare(inWave.nbChannels, inWave.nbFrames, inWave.windowing);
                WaveData outWave = outAudio.get();
                for (int chan = 0; chan < outWave.nbChannels; chan++) {
                    Buffer buffer = (buffers[s] == null) ? null : buffers[s][chan];
                    float[] input = inWave.data[chan];
                    float[] output = outWave.data[chan];
                    if (buffer == null) {
                        // just copy parallel
                        System.arraycopy(input, 0, output, 0, input.length);
                    } else {
                        // A delayed source passes through its buffer from input into output
                        // instead of being copied.
                        buffer.pushArray(input, output);
                    }
                }
            }
        }
    }

    @Override
    public int getFullMinLatency() {
        // After alignment every output carries the largest source latency, so that value is
        // reported as the minimum too.
        return super.getFullMaxLatency();
    }

}
