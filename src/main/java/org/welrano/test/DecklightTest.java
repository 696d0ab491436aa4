/*
 * Builds audio and music processing graphs on one Decklight server and runs them, one graph per
 * public test method; the static main runs testFM and then disposes the server. Each test creates
 * bouncelets by type name through createBouncelet, which makes a fresh object of the registered
 * prototype's class and adds it to the server. It then links ports with connect and sets port
 * values with setInput, both of which find ports by case-insensitive name. Each batch of these
 * calls is followed by commit or commitAndPlay, the latter also requesting PlayState.PLAY at a
 * server time. Server times are sample counts built from AudioConfig.getSampleRate(), while sleep
 * waits in wall-clock seconds. The file tests instead block on a latch until a listener sees
 * PlayState.STOP.
 */
package org.welrano.test;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.Decklight;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.music.MidiAction;
import org.welrano.decklight.bouncelets.music.MidiEvent;
import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.play.PlayStateChangeListener;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Holds one server and the prototype table it reports, and every helper and test method works
 * against that single server. Bouncelets, connections and listeners added by a test stay
 * registered on it, because the class has no call that removes them. The entry points trash and
 * main each run one test and then dispose the server.
 */
public class DecklightTest {

    // ================================================================================================

    /**
     * The Decklight server
     */
    private final Decklight server;

    /**
     * The available bouncelet types
     */
    private final Map<String, BounceletBase> bounceletTypes;

    // ================================================================================================

    /**
     * Constructor
     */
    private DecklightTest() {
        // One server per test object; bouncelets from several test calls on the same object all
        // end up on this instance.
        server = new Decklight();
        // Assigned only here; createBouncelet looks every type name up in this map.
        bounceletTypes = server.getBounceletTypes();
    }

    // ================================================================================================

    @SuppressWarnings("unchecked")
    private BounceletBase createBouncelet(final String name) {
        // The map value is a prototype, not the bouncelet that gets used: its runtime class
        // supplies a new instance below. A name not present in the map fails at once with
        // IllegalArgumentException, before anything is added to the server.
        BounceletBase type = bounceletTypes.get(name);
        if (type == null) {
            throw new IllegalArgumentException("Unknown bouncelet: " + name);
        }
        try {
            // Class.newInstance calls the accessible no-argument constructor, so each call yields
            // a separate object even for the same name; this is how testPitchShiftLength gets two
            // independent pitch shifters and two beat-extraction paths. The prototype itself is
            // never added to the server.
            final BounceletBase result = type.getClass().newInstance();
            // Registration happens before the return, so callers can connect and set inputs on the
            // result straight away. If instantiation throws, nothing is registered.
            server.addBouncelet(result);
            return result;
        } catch (InstantiationException ex) {
            throw new IllegalArgumentException("Cannot instanciate " + name, ex);
        } catch (IllegalAccessException ex) {
            throw new IllegalArgumentException("Cannot access " + name, ex);
        }
    }

    /**
     * Linear scan of the bouncelet's input ports with a case-insensitive name match, and the first
     * match wins. Two ports whose names differ only in case therefore cannot both be reached by
     * name. With no match, the exception message joins the bouncelet's toString and the requested
     * name, separated by a colon.
     */
    private InputPort<?> getInputPort(final BounceletBase b, final String inpPortName) {
        for (Iterator<InputPort<?>> it = b.getInputPorts().iterator(); it.hasNext();) {
            InputPort<?> port = it.next();
            if (port.getName().equalsIgnoreCase(inpPortName)) {
                return port;
            }
        }
        throw new IllegalArgumentException("Unknown input port name: " + b + ":" + inpPortName);
    }

    /**
     * Same lookup as getInputPort, but over output ports. Names such as out.long or note.frequency
     * are compared whole, so the dot is simply part of the name.
     */
    private OutputPort<?> getOutputPort(final BounceletBase b, final String outPortName) {
        for (Iterator<OutputPort<?>> it = b.getOutputPorts().iterator(); it.hasNext();) {
            OutputPort<?> port = it.next();
            if (port.getName().equalsIgnoreCase(outPortName)) {
                return port;
            }
        }
        throw new IllegalArgumentException("Unknown output port name: " + b + ":" + outPortName);
    }

    /**
     * Both ports are held as raw types so that an OutputPort<?> and an InputPort<?> can be passed
     * to addConnection together. As a result, the compiler does not check whether their value
     * types agree; that check, if any, belongs to the server. An unknown name on either side
     * throws before addConnection is reached.
     */
    @SuppressWarnings("unchecked")
    private void connect(final BounceletBase src, final String outPortName, final BounceletBase dst, final String inPortName) {
        OutputPort outputPort = getOutputPort(src, outPortName);
        InputPort inputPort = getInputPort(dst, inPortName);
        server.addConnection(outputPort, inputPort);
    }

    /**
     * E is inferred from the value argument at each call, so the literal type decides what is
     * sent: 1.0f goes as a Float, 1.4 as a Double, 8 as an Integer, and PowerOf2.p64 as a
     * PowerOf2. The cast to InputPort<E> is unchecked and erased at run time, so no type check
     * happens here before server.setInput.
     */
    @SuppressWarnings("unchecked")
    private <E> void setInput(final BounceletBase b, final String inpPortName, final E value) {
        InputPort<?> port = getInputPort(b, inpPortName);
        server.setInput((InputPort<E>) port, value);
    }

    /**
     * Commit without a time. The interactive sweeps use this form between wall-clock sleeps, for
     * example in testEqualizer and testStereoExpand.
     */
    private void commit() {
        server.commit();
    }

    /**
     * when is an absolute server time, not a delay. Callers either add an offset to
     * server.getTime(), as testHighpass does, or compute it from zero, as the four-argument
     * pressNote does, and in both cases they count in samples via AudioConfig.getSampleRate().
     */
    private void commit(final long when) {
        server.commit(when);
    }

    /**
     * Requests play at the current server time, with a delay of zero.
     */
    private void commitAndPlay() {
        commitAndPlay(0);
    }

    /**
     * Used once by every test after its wiring and initial inputs are in place. No helper in this
     * class commits on its own, so the commit inside this method is the first one those calls are
     * followed by.
     */
    private void commitAndPlay(final long delay) {
        // The play state change and the commit both aim at the current server time plus delay.
        // delay is in server time units, which the tests give in samples, e.g. 2 *
        // AudioConfig.getSampleRate() for two seconds. getTime is read once for both calls.
        long when = server.getTime() + delay;
        // The Runnable passed with the PLAY request only prints a line; nothing in the tests
        // depends on it.
        server.setPlayState(PlayState.PLAY, when, new Runnable() {
            public void run() {
                System.out.println("Now playing");
            }
        });
        // The commit uses the same time as the play request, so the initial setup and the start of
        // play are tied to one server time.
        server.commit(when);
    }

    /**
     * Converts seconds to whole milliseconds by truncation: 0.05 becomes 50, 0.4 becomes 400, and
     * anything below 0.001 becomes 0. This is wall-clock time, separate from the server's
     * sample-based clock. If the thread is interrupted, the stack trace is printed, the wait ends
     * early, and the caller carries on as though the full time had passed.
     */
    private void sleep(final double seconds) {
        try {
            Thread.sleep((long) (seconds * 1000));
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    // ================================================================================================

    public void testLine() {
        // Smallest graph: live input straight to line out. The audio.config bouncelet is never
        // connected and only receives blockSize PowerOf2.p64 and 8 buffers. The thread then sleeps
        // 200 seconds while the graph keeps running.
        BounceletBase audioConfig = createBouncelet("audio.config");
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", audioOut, "in");
        setInput(audioConfig, "blockSize", PowerOf2.p64);
        setInput(audioConfig, "buffers", 8);

        commitAndPlay();

        sleep(200);
    }

    // ------------------------------------------------------------------------

    public void testFileReader() {
        // Plays a file to line out and returns once the server reports PlayState.STOP, rather than
        // after a fixed sleep.
        BounceletBase audioConfig = createBouncelet("audio.config");
        BounceletBase fileReader = createBouncelet("audio.line.filereader");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(fileReader, "out", audioOut, "in");

        setInput(audioConfig, "blockSize", PowerOf2.p512);
        setInput(audioConfig, "buffers", 4);

        File file = new File("D:\\Music\\Imagine.mp3");
        // The File object itself is the port value, so setInput's E is File here.
        setInput(fileReader, "file", file);

        // Count of one: the first STOP releases the await below. Any later STOP counts down a
        // latch that is already at zero, which has no effect.
        final CountDownLatch barrier = new CountDownLatch(1);
        // Registered before commitAndPlay, so a STOP reported at any point after play starts is
        // caught. All other states, including PLAY, are ignored.
        server.addPlayStateChangeListener(new PlayStateChangeListener() {
            public void playStateChanged(final PlayState newState, final long when) {
                if (newState == PlayState.STOP) {
                    barrier.countDown();
                }
            }
        });

        commitAndPlay(0);
        try {
            // Blocks the calling thread with no timeout, so if STOP never arrives this call does
            // not return. An interruption is printed, and the method then falls through to print
            // Terminated.
            barrier.await();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.out.println("Terminated");
    }

    // ------------------------------------------------------------------------

    public void testFileReaderPitchshift() {
        // File playback through a spectral pitch-shift chain: wave2spectrum, then pitchshift, then
        // spectrum2wave, then line out.
        BounceletBase audioConfig = createBouncelet("audio.config");
        BounceletBase fileReader = createBouncelet("audio.line.filereader");
        BounceletBase wave2spectrum = createBouncelet("audio.convert.format.wave2spectrum");
        BounceletBase pitchShift = createBouncelet("audio.effect.spectrum.pitch.pitchshift");
        BounceletBase spectrum2wave = createBouncelet("audio.convert.format.spectrum2wave");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(fileReader, "out", wave2spectrum, "in");
        connect(wave2spectrum, "out", pitchShift, "in");
        connect(pitchShift, "out", spectrum2wave, "in");
        connect(spectrum2wave, "out", audioOut, "in");

        // The analysis settings, blockSize PowerOf2.p2048 and overlap PowerOf2.p4, go on
        // wave2spectrum; spectrum2wave receives no settings in this test.
        setInput(wave2spectrum, "blockSize", PowerOf2.p2048);
        setInput(wave2spectrum, "overlap", PowerOf2.p4);

        setInput(pitchShift, "zeroPadding", PowerOf2.p1);
        // Ratio 1.4 is sent directly to the shifter's port as a Double. In
        // testFileReaderPitchshiftL the same value instead arrives through a connection from a
        // math.const.real bouncelet.
        setInput(pitchShift, "ratio", 1.4);

        setInput(audioConfig, "blockSize", PowerOf2.p512);
        setInput(audioConfig, "buffers", 4);

        File file = new File("C:\\Documents and Settings\\User\\My Documents\\My Music\\DanseMacabre.mp3");
        
        setInput(fileReader, "file", file);

        // startup is set on line out only in the two file pitch-shift tests; no live-input test
        // sets it.
        setInput(audioOut, "startup", 5.0);
        
        // Same STOP latch and listener pattern as testFileReader.
        final CountDownLatch barrier = new CountDownLatch(1);
        server.addPlayStateChangeListener(new PlayStateChangeListener() {
            public void playStateChanged(final PlayState newState, final long when) {
                if (newState == PlayState.STOP) {
                    barrier.countDown();
                }
            }
        });

        commitAndPlay(0);
        try {
            barrier.await();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        setInput(fileReader, "file", "");

        System.out.println("Terminated");
    }

    public void testFileReaderPitchshiftL() {
        // Splits the file's spectrum with beatx into a long part and a short part and turns each
        // back into a wave. It then analyses each part again with its own settings, pitch-shifts
        // both by one shared ratio, and passes them through a synchronizer into an unnormalized
        // mixer.
        BounceletBase audioConfig = createBouncelet("audio.config");
        BounceletBase fileReader = createBouncelet("audio.line.filereader");
        BounceletBase value = createBouncelet("math.const.real");
        BounceletBase wave2spectrum = createBouncelet("audio.convert.format.wave2spectrum");
        BounceletBase beatx = createBouncelet("audio.effect.spectrum.time.beatx");
        BounceletBase spectrum2waveL = createBouncelet("audio.convert.format.spectrum2wave");
        BounceletBase spectrum2waveS = createBouncelet("audio.convert.format.spectrum2wave");
        BounceletBase wave2spectrum1 = createBouncelet("audio.convert.format.wave2spectrum");
        BounceletBase wave2spectrum2 = createBouncelet("audio.convert.format.wave2spectrum");
        BounceletBase pitchShift1 = createBouncelet("audio.effect.spectrum.pitch.pitchshift");
        BounceletBase pitchShift2 = createBouncelet("audio.effect.spectrum.pitch.pitchshift");
        BounceletBase spectrum2wave1 = createBouncelet("audio.convert.format.spectrum2wave");
        BounceletBase spectrum2wave2 = createBouncelet("audio.convert.format.spectrum2wave");
        BounceletBase synchronizer = createBouncelet("audio.flow.synchronize");
        BounceletBase mixer = createBouncelet("audio.flow.mixer");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(fileReader, "out", wave2spectrum, "in");
        connect(wave2spectrum, "out", beatx, "in");
        // beatx has two outputs, out.long and out.short, and each goes to its own spectrum2wave
        // instance, so the two parts are turned back into waves separately.
        connect(beatx, "out.long", spectrum2waveL, "in");
        connect(beatx, "out.short", spectrum2waveS, "in");
        // A second wave2spectrum per branch lets each part be reanalysed with its own block size:
        // PowerOf2.p2048 for the long branch and PowerOf2.p512 for the short one, both with
        // overlap PowerOf2.p8.
        connect(spectrum2waveL, "out", wave2spectrum1, "in");
        connect(spectrum2waveS, "out", wave2spectrum2, "in");
        connect(wave2spectrum1, "out", pitchShift1, "in");
        connect(wave2spectrum2, "out", pitchShift2, "in");
        connect(pitchShift1, "out", spectrum2wave1, "in");
        connect(pitchShift2, "out", spectrum2wave2, "in");
        // The branches keep their index end to end: branch 1 enters the synchronizer on in0,
        // leaves on out0 and reaches mixer in0, and branch 2 uses index 1 the same way.
        connect(spectrum2wave1, "out", synchronizer, "in0");
        connect(spectrum2wave2, "out", synchronizer, "in1");
        connect(synchronizer, "out0", mixer, "in0");
        connect(synchronizer, "out1", mixer, "in1");
        connect(mixer, "out", audioOut, "in");
        // One constant source fans out to both ratio ports. Setting value's in port to 1.4 below
        // therefore changes both shifters together, instead of setting ratio on each one.
        connect(value, "out", pitchShift1, "ratio");
        connect(value, "out", pitchShift2, "ratio");

        // normalized is switched off here and in the other tests that sum separate branches:
        // testPitchShiftLength, testPitchShiftMultiRes and testAmplitudeSplitter.
        setInput(mixer, "normalized", false);
        
        setInput(wave2spectrum, "blockSize", PowerOf2.p512);

        setInput(beatx, "threshold", 0.05);
        setInput(beatx, "smoothing", 0.01);
        setInput(beatx, "decay.enabled", true);
        // adjusted is true here and false in testPitchShiftLength. threshold, smoothing and
        // decay.enabled are the same in both tests.
        setInput(beatx, "adjusted", true);
        
        setInput(wave2spectrum1, "blockSize", PowerOf2.p2048);
        setInput(wave2spectrum1, "overlap", PowerOf2.p8);
        setInput(wave2spectrum2, "blockSize", PowerOf2.p512);
        setInput(wave2spectrum2, "overlap", PowerOf2.p8);

        // Only the short branch's shifter is given zeroPadding; pitchShift1 receives no
        // zeroPadding value.
        setInput(pitchShift2, "zeroPadding", PowerOf2.p4);

        setInput(audioConfig, "blockSize", PowerOf2.p512);
        setInput(audioConfig, "buffers", 4);

        setInput(value, "in", 1.4);

        File file = new File("C:\\Documents and Settings\\User\\My Documents\\My Music\\1 Simona's dream.mp3");
        setInput(fileReader, "file", file);

        setInput(audioOut, "startup", 5.0);
        
        // Same STOP latch as testFileReader, and the thread blocks until the file has finished
        // playing.
        final CountDownLatch barrier = new CountDownLatch(1);
        server.addPlayStateChangeListener(new PlayStateChangeListener() {
            public void playStateChanged(final PlayState newState, final long when) {
                if (newState == PlayState.STOP) {
                    barrier.countDown();
                }
            }
        });

        commitAndPlay(0);
        try {
            barrier.await();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.out.println("Terminated");
    }

    // ------------------------------------------------------------------------

    public void testFileReaderWhisper() {
        // Cross-synthesis from a file. The spectral shape of the file, taken by
        // audio.analysis.spectralshape, is applied by the shaper to the spectrum of white noise.
        // The wiring is the same as testCrossSynthesis, with the file reader in place of live
        // input.
        BounceletBase audioConfig = createBouncelet("audio.config");
        BounceletBase fileReader = createBouncelet("audio.line.filereader");
        BounceletBase wave2spectrum = createBouncelet("audio.convert.format.wave2spectrum");
        BounceletBase wave2spectrumNoise = createBouncelet("audio.convert.format.wave2spectrum");
        BounceletBase getShape = createBouncelet("audio.analysis.spectralshape");
        BounceletBase signal = createBouncelet("audio.synth.wave.whitenoise");
        BounceletBase toStereo = createBouncelet("audio.convert.channels.toMulti");
        BounceletBase shaper = createBouncelet("audio.effect.spectrum.filter.shaper");
        BounceletBase spectrum2wave = createBouncelet("audio.convert.format.spectrum2wave");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(fileReader, "out", wave2spectrum, "in");
        connect(wave2spectrum, "out", getShape, "in");
        // The noise source passes through audio.convert.channels.toMulti before its own
        // wave2spectrum, which is separate from the one that analyses the file.
        connect(signal, "out", toStereo, "in");
        connect(toStereo, "out", wave2spectrumNoise, "in");
        connect(wave2spectrumNoise, "out", shaper, "in");
        // The only connection that joins the two branches: the analysis side feeds the shaper's
        // shape port, while the noise side feeds its in port.
        connect(getShape, "shape", shaper, "shape");
        connect(shaper, "out", spectrum2wave, "in");
        connect(spectrum2wave, "out", audioOut, "in");

        setInput(audioConfig, "blockSize", PowerOf2.p512);
        setInput(audioConfig, "buffers", 4);

        File file = new File("/home/user/music/Imagine.mp3");
        setInput(fileReader, "file", file);

        final CountDownLatch barrier = new CountDownLatch(1);
        server.addPlayStateChangeListener(new PlayStateChangeListener() {
            public void playStateChanged(final PlayState newState, final long when) {
                if (newState == PlayState.STOP) {
                    barrier.countDown();
                }
            }
        });

        // This is the one test that passes a non-zero delay to commitAndPlay. The latch below
        // still waits for STOP as in the other file tests.
        commitAndPlay(2 * AudioConfig.getSampleRate());
        try {
            barrier.await();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.out.println("Terminated");
    }

    // ================================================================================================

    public void testStereo2Quad() {
        // Live input goes through spectral stereo2quad and back to a wave. It is then split into
        // channels and merged again straight through, out0 to in0 and out1 to in1, before line
        // out.
        BounceletBase audioConfig = createBouncelet("audio.config");
        BounceletBase audioIn = createBouncelet("audio.line.in");

        BounceletBase wave2spectrum = createBouncelet("audio.convert.format.wave2spectrum");
        BounceletBase stereo2quad = createBouncelet("audio.effect.spectrum.channels.stereo2quad");
        BounceletBase spectrum2wave = createBouncelet("audio.convert.format.spectrum2wave");

        BounceletBase splitChans = createBouncelet("audio.convert.channels.splitChannels");
        BounceletBase mergeChans = createBouncelet("audio.convert.channels.mergeChannels");

        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", wave2spectrum, "in");
        connect(wave2spectrum, "out", stereo2quad, "in");
        connect(stereo2quad, "out", spectrum2wave, "in");
        connect(spectrum2wave, "out", splitChans, "in");
        connect(splitChans, "out0", mergeChans, "in0");
        connect(splitChans, "out1", mergeChans, "in1");
        connect(mergeChans, "out", audioOut, "in");

        setInput(stereo2quad, "surround", true);
        // strength is sent as an Integer, from the literal 2, while surround is a Boolean.
        setInput(stereo2quad, "strength", 2);

        setInput(audioConfig, "blockSize", PowerOf2.p512);
        setInput(audioConfig, "buffers", 4);

        commitAndPlay();

        sleep(60);
    }

    // ================================================================================================

    public void testChannels() {
        // No audio.config bouncelet is created here, so no blockSize or buffers values are set by
        // this test.
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase split = createBouncelet("audio.convert.channels.splitChannels");
        BounceletBase merge = createBouncelet("audio.convert.channels.mergeChannels");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", split, "in");
        // Crossed wiring: split out0 goes to merge in1 and out1 goes to in0, so the two channels
        // come out swapped.
        connect(split, "out0", merge, "in1");
        connect(split, "out1", merge, "in0");
        connect(merge, "out", audioOut, "in");

        commitAndPlay();
        sleep(20);
    }

    // ------------------------------------------------------------------------

    public void testMixer() {
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase mixer = createBouncelet("audio.flow.mixer");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        // The same output port is connected ten times, to mixer inputs in0 through in9, so every
        // one of those inputs carries the identical live signal.
        connect(audioIn, "out", mixer, "in0");
        connect(audioIn, "out", mixer, "in1");
        connect(audioIn, "out", mixer, "in2");
        connect(audioIn, "out", mixer, "in3");
        connect(audioIn, "out", mixer, "in4");
        connect(audioIn, "out", mixer, "in5");
        connect(audioIn, "out", mixer, "in6");
        connect(audioIn, "out", mixer, "in7");
        connect(audioIn, "out", mixer, "in8");
        connect(audioIn, "out", mixer, "in9");
        connect(mixer, "out", audioOut, "in");

        commitAndPlay();
        sleep(20);
    }

    // ------------------------------------------------------------------------

    public void testSubChannels() {
        // Live input goes through audio.effect.subchannels and then audio.convert.toMulti before
        // line out, and runs for 20 seconds.
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase sub = createBouncelet("audio.effect.subchannels");
        BounceletBase toStereo = createBouncelet("audio.convert.toMulti");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", sub, "in");
        connect(sub, "out", toStereo, "in");
        connect(toStereo, "out", audioOut, "in");

        commitAndPlay();
        sleep(20);
    }

    // ------------------------------------------------------------------------

    public void testAutoGain() {
        // The chain order is dcblock and then autogain; testSaturate and testBeatTracker begin
        // with the same two stages.
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase dcBlock = createBouncelet("audio.effect.dcblock");
        BounceletBase autoGain = createBouncelet("audio.effect.autogain");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", dcBlock, "in");
        connect(dcBlock, "out", autoGain, "in");
        connect(autoGain, "out", audioOut, "in");

        commitAndPlay();
        sleep(60);
    }

    // ------------------------------------------------------------------------

    public void testSaturate() {
        // Extends testAutoGain's chain with audio.effect.saturate after autogain.
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase dcBlock = createBouncelet("audio.effect.dcblock");
        BounceletBase autoGain = createBouncelet("audio.effect.autogain");
        BounceletBase saturate = createBouncelet("audio.effect.saturate");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", dcBlock, "in");
        connect(dcBlock, "out", autoGain, "in");
        connect(autoGain, "out", saturate, "in");
        connect(saturate, "out", audioOut, "in");

        commitAndPlay();
        sleep(60);
    }

    // ------------------------------------------------------------------------

    public void testHighpass() {
        // Live input through a highpass filter whose frequency is swept upward at scheduled server
        // times after play starts.
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase filter = createBouncelet("audio.effect.wave.highpass");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", filter, "in");
        connect(filter, "out", audioOut, "in");

        // The initial cutoff of 20.0 goes out with commitAndPlay; the scheduled sweep below starts
        // at 30.
        setInput(filter, "frequency", 20.0);

        commitAndPlay();

        // sr is read once. Sweep times are counted from the server time just after play starts, so
        // with sr = 44100 the base is getTime() + 220500 samples.
        final long sr = AudioConfig.getSampleRate();
        long time = server.getTime() + 5 * sr;
        // time advances before each commit, so the first change lands at getTime() + 6 * sr and
        // each later one lands sr after the previous. freq goes 30, 45, 67.5, 101.25 and onward,
        // multiplying by 1.5 each step. 30 * 1.5^16 ≈ 19705 is the last value below 22000, which
        // gives 17 steps, the last at getTime() + 22 * sr.
        for (double freq = 30; freq < 22000; freq *= 1.5) {
            time += sr;
            setInput(filter, "frequency", freq);
            commit(time);
        }

        // This wall-clock sleep starts as soon as the loop has issued its seventeen commits, which
        // takes almost no time.
        sleep(20);
    }

    // ------------------------------------------------------------------------

    public void testLowpass() {
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase filter = createBouncelet("audio.effect.wave.lowpass");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", filter, "in");
        connect(filter, "out", audioOut, "in");

        // Starts at 22000.0 before the downward sweep.
        setInput(filter, "frequency", 22000.0);

        commitAndPlay();

        final long sr = AudioConfig.getSampleRate();
        long time = server.getTime() + 5 * sr;
        // Mirror of testHighpass: 16000, then about 10666.7, then about 7111.1, dividing by 1.5
        // while the value stays above 20. 16000 / 1.5^16 ≈ 24.4 is the last value, again 17 steps,
        // from getTime() + 6 * sr to getTime() + 22 * sr.
        for (double freq = 16000; freq > 20; freq /= 1.5) {
            time += sr;
            setInput(filter, "frequency", freq);
            commit(time);
        }

        sleep(20);
    }

    // ------------------------------------------------------------------------

    public void testBandpass() {
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase filter = createBouncelet("audio.effect.wave.bandpass");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", filter, "in");
        connect(filter, "out", audioOut, "in");

        // Initial band edges of 10.0 and 22000.0 go out with commitAndPlay.
        setInput(filter, "lower", 10.0);
        setInput(filter, "upper", 22000.0);

        commitAndPlay();

        double lower = 21.0;
        final long sr = AudioConfig.getSampleRate();
        // The base offset here is only 3 * sr, so after the in-loop increment the first change
        // lands at getTime() + 4 * sr.
        long time = server.getTime() + 3 * sr;
        // Both edges move toward each other by a factor of 1.25 per step, so their ratio shrinks
        // by 1.5625. Starting from 20000 / 21 ≈ 952, the ratio stays above 1 for 16 steps. Since
        // 1.25^15 ≈ 28.42, the last pair is about upper 703.7 and lower 596.8. The next pair would
        // be about 563.0 and 746.0, where upper is no longer above lower, so the loop ends.
        for (double upper = 20000; upper > lower; upper /= 1.25, lower *= 1.25) {
            time += sr;
            setInput(filter, "upper", upper);
            setInput(filter, "lower", lower);
            commit(time);
        }

        sleep(20);

        // After the timed sweep, two fixed bands are sent with plain commit, each held for 10
        // wall-clock seconds: first 10.0 to 100.0, then 11025.0 to 22050.0.
        setInput(filter, "lower", 10.0);
        setInput(filter, "upper", 100.0);

        commit();

        sleep(10);

        setInput(filter, "lower", 11025.0);
        setInput(filter, "upper", 22050.0);

        commit();

        sleep(10);
    }

    // ------------------------------------------------------------------------

    public void testEqualizer() {
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase filter = createBouncelet("audio.effect.wave.equalizer");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", filter, "in");
        connect(filter, "out", audioOut, "in");

        // Three seconds of the equalizer at its initial settings before the random gains start.
        commitAndPlay();
        sleep(3);

        // Fixed seed 0, so every run produces the same sequence of band gains.
        Random rnd = new Random(0);
        for (int i = 0; i < 15; i++) {
            sleep(5);
            System.out.println("\nEqualizing:");
            for (int b = 0; b < 10; b++) {
                // db lies in [-40, 10), because nextFloat returns a value in [0, 1).
                float db = rnd.nextFloat() * 50 - 40;
                // Draws a 60-character bar per band for j = -50 to 9: '#' where j is below (int)
                // db, '0' at j = 0, and spaces elsewhere. The cast truncates toward zero, so db =
                // -12.7 gives -12 and 38 '#' characters (j = -50 to -13). db = 5.3 gives 5, so '#'
                // runs from -50 to 4 apart from the '0' at j = 0.
                for (int j = -50; j < 10; j++) {
                    if (j == 0) {
                        System.out.print('0');
                    } else if (j < (int) db) {
                        System.out.print('#');
                    } else {
                        System.out.print(' ');
                    }
                }
                System.out.println();
                // Sent as Floats because db is a float; testEqualizer1 sends Doubles to the same
                // band inputs.
                setInput(filter, "band" + b, db);
            }
            // One commit per round of ten bands, so a round's gains are committed together after
            // the 5-second wait at the top of the loop.
            commit();
        }
    }

    // ================================================================================================

    public void testEqualizer1() {
        BounceletBase audioConfig = createBouncelet("audio.config");
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase filter = createBouncelet("audio.effect.wave.equalizer");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", filter, "in");
        connect(filter, "out", audioOut, "in");

        // This test uses PowerOf2.p16 and 2 buffers, the smallest settings given to audio.config
        // anywhere in the class.
        setInput(audioConfig, "blockSize", PowerOf2.p16);
        setInput(audioConfig, "buffers", 2);

        commitAndPlay();
        sleep(8);
        
        System.out.println("Surfing...");
        // 500 steps of 0.1 s give roughly 50 seconds of sweeping, plus whatever time setInput and
        // commit take.
        for (int i = 0; i < 500; i++) {
            sleep(0.1);
            for (int b = 0; b < 10; b++) {
                // f = (b * 9 + 3) % 10 maps b = 0 to 9 onto 3, 2, 1, 0, 9, 8, 7, 6, 5, 4, a
                // permutation, so each band moves at a different rate. Band 3 gets f = 0 and stays
                // at -18.
                int f = (b * 9 + 3) % 10;
                // The angle in degrees is f * i / 2, converted to radians by * PI / 180, so the
                // gain swings between -38 and 2. Example: i = 10 and b = 0 give f = 3 and an angle
                // of 15 degrees; sin ≈ 0.259, so gain ≈ 5.18 - 18 ≈ -12.8.
                double gain = Math.sin(f * i / 2.0 * Math.PI / 180) * 20 - 18; 
                setInput(filter, "band" + b, gain);
            }
            commit();
        }
    }

    // ================================================================================================

    public void testEqualizer2() {
        BounceletBase audioIn = createBouncelet("audio.line.in");
        // Live input through the spectral equalizer2, with separate wave2spectrum and
        // spectrum2wave stages.
        BounceletBase wave2spectrum = createBouncelet("audio.convert.wave2spectrum");
        BounceletBase filter = createBouncelet("audio.effect.spectrum.equalizer2");
        BounceletBase spectrum2wave = createBouncelet("audio.convert.spectrum2wave");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", wave2spectrum, "in");
        connect(wave2spectrum, "out", filter, "in");
        connect(filter, "out", spectrum2wave, "in");
        connect(spectrum2wave, "out", audioOut, "in");

        // wave2spectrum gets overlap PowerOf2.p2 and blockSize PowerOf2.p1024, while spectrum2wave
        // gets its own blockSize of PowerOf2.p64.
        setInput(wave2spectrum, "overlap", PowerOf2.p2);
        setInput(wave2spectrum, "blockSize", PowerOf2.p1024);

        setInput(spectrum2wave, "blockSize", PowerOf2.p64);

        commitAndPlay();
        sleep(3);

        // Mutes bands 9 down to 0 one at a time at -100.0, two seconds apart, with each band's
        // change committed on its own.
        for (int i = 9; i >= 0; i--) {
            System.out.println("Removing band " + i);
            setInput(filter, "band" + i, -100.0);
            commit();
            sleep(2);
        }

        // Restores the bands to 0.0 in the same 9-to-0 order, again one commit per band.
        for (int i = 9; i >= 0; i--) {
            System.out.println("Adding band " + i);
            setInput(filter, "band" + i, 0.0);
            commit();
            sleep(2);
        }

        // Every band is set on every step, so each commit carries all ten values and no band keeps
        // a setting from the previous step. Here a single band stays at 0.0 while the others go to
        // negative infinity.
        for (int i = 0; i <= 9; i++) {
            System.out.println("band pass " + i);
            for (int j = 0; j <= 9; j++) {
                setInput(filter, "band" + j, j == i ? 0.0 : Double.NEGATIVE_INFINITY);
            }
            commit();
            sleep(2);
        }

        // The inverse pattern: one band at negative infinity and the other nine at 0.0, again all
        // ten values sent per step.
        for (int i = 0; i <= 9; i++) {
            System.out.println("band stop " + i);
            for (int j = 0; j <= 9; j++) {
                setInput(filter, "band" + j, j != i ? 0.0 : Double.NEGATIVE_INFINITY);
            }
            commit();
            sleep(2);
        }

        System.out.println("Flying...");
        // Same sweep formula as testEqualizer1, now applied to the spectral equalizer.
        for (int i = 0; i < 500; i++) {
            sleep(0.1);
            for (int b = 0; b < 10; b++) {
                int f = (b * 9 + 3) % 10;
                double gain = Math.sin(f * i / 2.0 * Math.PI / 180) * 20 - 18; 
                setInput(filter, "band" + b, gain);
            }
            commit();
        }
    }

    // ================================================================================================

    public void testDjSplitter() {
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase filter = createBouncelet("audio.effect.wave.djsplit");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        // Only out.high is connected. out.low and out.mid, which testPitchShiftMultiRes uses, are
        // left unconnected here.
        connect(audioIn, "out", filter, "in");
        connect(filter, "out.high", audioOut, "in");

        commitAndPlay();
        sleep(40);
    }

    // ================================================================================================

    public void testDjEqualizer() {
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase filter = createBouncelet("audio.effect.wave.djeq");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", filter, "in");
        connect(filter, "out", audioOut, "in");

        commitAndPlay();
        sleep(8);

        System.out.println("Sliding high");
        // Each control is swept up from 0 to 19 and then down from 20 to -40, with one commit per
        // 0.1 s. That is 20 + 61 = 81 steps, about 8.1 seconds per control.
        for (int i = 0; i < 20; i++) {
            setInput(filter, "high", (double) i);
            commit();
            sleep(.1);
        }

        for (int i = 20; i >= -40; i--) {
            setInput(filter, "high", (double) i);
            commit();
            sleep(.1);
        }

        // No commit follows this reset directly; the next commit is the first step of the low
        // sweep, issued after low has also been set.
        setInput(filter, "high", 0.0);

        System.out.println("Sliding low");
        for (int i = 0; i < 20; i++) {
            setInput(filter, "low", (double) i);
            commit();
            sleep(.1);
        }

        for (int i = 20; i >= -40; i--) {
            setInput(filter, "low", (double) i);
            commit();
            sleep(.1);
        }

        // Same situation for low, whose reset is first followed by a commit in the mid sweep. mid
        // is left at -40 when the method ends.
        setInput(filter, "low", 0.0);

        System.out.println("Sliding mid");
        for (int i = 0; i < 20; i++) {
            setInput(filter, "mid", (double) i);
            commit();
            sleep(.1);
        }

        for (int i = 20; i >= -40; i--) {
            setInput(filter, "mid", (double) i);
            commit();
            sleep(.1);
        }
    }

    // ------------------------------------------------------------------------

    public void testEcho() {
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase echo = createBouncelet("audio.effect.wave.echo");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", echo, "in");
        connect(echo, "out", audioOut, "in");

        // Four taps, each with a level and a delay. forw1 and back2 both use -0.3 at 0.3, and
        // forw2 and back1 both use 0.3 at 0.2, so the back pair repeats the forward pair in
        // reverse order.
        setInput(echo, "forw1.level", -0.3);
        setInput(echo, "forw1.delay", 0.3);
        setInput(echo, "forw2.level", 0.3);
        setInput(echo, "forw2.delay", 0.2);
        setInput(echo, "back1.level", 0.3);
        setInput(echo, "back1.delay", 0.2);
        setInput(echo, "back2.level", -0.3);
        setInput(echo, "back2.delay", 0.3);

        commitAndPlay();
        sleep(60);
    }

    // ------------------------------------------------------------------------

    public void testTimeNoiseGate() {
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase bandsplit = createBouncelet("audio.effect.wave.bandsplit");
        BounceletBase bandmerge = createBouncelet("audio.effect.wave.bandmerge");
        BounceletBase noisegate = createBouncelet("audio.effect.noisegate");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        // The gate sits between bandsplit and bandmerge, with a single out-to-in connection on
        // each side.
        connect(audioIn, "out", bandsplit, "in");
        connect(bandsplit, "out", noisegate, "in");
        connect(noisegate, "out", bandmerge, "in");
        connect(bandmerge, "out", audioOut, "in");

        commitAndPlay();
        sleep(60);
    }

    // ------------------------------------------------------------------------

    public void testDelay() {
        // Live input through audio.effect.wave.delay with no inputs set, for 60 seconds.
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase delay = createBouncelet("audio.effect.wave.delay");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", delay, "in");
        connect(delay, "out", audioOut, "in");

        commitAndPlay();
        sleep(60);
    }

    // ------------------------------------------------------------------------

    public void testSideEcho() {
        // Live input through the side echo with no inputs set.
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase echo = createBouncelet("audio.effect.wave.echo.side");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", echo, "in");
        connect(echo, "out", audioOut, "in");

        commitAndPlay();
        sleep(60);
    }

    // ------------------------------------------------------------------------

    public void testClimbEcho() {
        // Live input through the climb echo with no inputs set.
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase echo = createBouncelet("audio.effect.wave.echo.climb");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", echo, "in");
        connect(echo, "out", audioOut, "in");

        commitAndPlay();
        sleep(60);
    }

    // ------------------------------------------------------------------------

    public void testSledgehammer() {
        // autogain comes before sledgehammer; unlike testSaturate, there is no dcblock stage in
        // front.
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase autoGain = createBouncelet("audio.effect.autogain");
        BounceletBase hammer = createBouncelet("audio.effect.wave.sledgehammer");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", autoGain, "in");
        connect(autoGain, "out", hammer, "in");
        connect(hammer, "out", audioOut, "in");

        commitAndPlay();
        sleep(60);
    }

    // ------------------------------------------------------------------------

    public void testFlanger() {
        BounceletBase audioConfig = createBouncelet("audio.config");
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase split = createBouncelet("audio.convert.splitChannels");
        BounceletBase flanger0 = createBouncelet("audio.effect.wave.flanger");
        BounceletBase flanger1 = createBouncelet("audio.effect.wave.flanger");
        BounceletBase merge = createBouncelet("audio.convert.mergeChannels");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        // Each channel from splitChannels gets its own flanger instance. mergeChannels then
        // rejoins them in their original order: out0 through flanger0 to in0, and out1 through
        // flanger1 to in1.
        connect(audioIn, "out", split, "in");
        connect(split, "out0", flanger0, "in");
        connect(split, "out1", flanger1, "in");
        connect(flanger0, "out", merge, "in0");
        connect(flanger1, "out", merge, "in1");
        connect(merge, "out", audioOut, "in");

        // Only blockSize is given to audio.config here; buffers is not set.
        setInput(audioConfig, "blockSize", PowerOf2.p256);
        commitAndPlay();
        sleep(60);
    }

    // ------------------------------------------------------------------------

    public void testStereoExpand() {
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase sexp = createBouncelet("audio.effect.stereoexpand");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", sexp, "in");
        connect(sexp, "out", audioOut, "in");

        // factor starts at 0.0 and goes out with commitAndPlay, five seconds before the sweep
        // begins.
        setInput(sexp, "factor", 0.0);

        commitAndPlay();

        sleep(5);
        // 33 steps of factor i / 32, from 0.0 to 1.0 in increments of 0.03125, one per second. The
        // graph then runs for 60 more seconds at 1.0.
        for (int i = 0; i <= 32; i++) {
            System.out.println("Expansion: " + i + "/32");
            setInput(sexp, "factor", i / 32.0);
            commit();
            sleep(1);
        }

        sleep(60);
    }

    // ------------------------------------------------------------------------

    public void testBalance() {
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase balance = createBouncelet("audio.effect.pan");
        BounceletBase audioOut = createBouncelet("audio.line.out");
        // The pan bouncelet works between wave2windows and windows2wave, so it receives the input
        // in window form.
        BounceletBase wave2windows = createBouncelet("audio.convert.wave2windows");
        BounceletBase windows2wave = createBouncelet("audio.convert.windows2wave");

        connect(audioIn, "out", wave2windows, "in");
        connect(wave2windows, "out", balance, "in");
        connect(balance, "out", windows2wave, "in");
        connect(windows2wave, "out", audioOut, "in");

        commitAndPlay();

        sleep(5);
        // pan = i / 10 for i = 0 to 80, with 8 subtracted once it exceeds 4. It rises from 0.0 to
        // 4.0 at i = 40; i = 41 gives 4.1 - 8 = -3.9, and it then rises back to 0.0 at i = 80.
        // There are 81 steps, 0.5 s apart, sent as Floats.
        for (int i = 0; i <= 80; i++) {
            float pan = i / 10.0f;
            if (pan > 4.0f) {
                pan -= 8.0f;
            }
            System.out.println("Pan position: " + pan);
            setInput(balance, "pan", pan);
            commit();
            sleep(.5);
        }

        sleep(3);
    }

    // ================================================================================================

    public void testPitchShift() {
        BounceletBase audioConfig = createBouncelet("audio.config");
        BounceletBase audioIn = createBouncelet("audio.line.in");

        BounceletBase wave2spectrum = createBouncelet("audio.convert.format.wave2spectrum");
        BounceletBase pitchShift = createBouncelet("audio.effect.spectrum.pitch.pitchshift");
        BounceletBase spectrum2wave = createBouncelet("audio.convert.format.spectrum2wave");

        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", wave2spectrum, "in");
        connect(wave2spectrum, "out", pitchShift, "in");
        connect(pitchShift, "out", spectrum2wave, "in");
        connect(spectrum2wave, "out", audioOut, "in");

        // shift by 2 semitones
        setInput(pitchShift, "ratio", 1.125);
        // Live pitch shift using small audio.config blocks, PowerOf2.p64 with 4 buffers, running
        // for 100 seconds.
        setInput(audioConfig, "blockSize", PowerOf2.p64);
        setInput(audioConfig, "buffers", 4);

        commitAndPlay();
        sleep(100);
    }

    // ------------------------------------------------------------------------

    public void testPitchShiftLength() {
        // Live-input version of testFileReaderPitchshiftL's graph. The differences are that beatx
        // adjusted is false and audio.config blockSize is PowerOf2.p256; playback is bounded by a
        // 200-second sleep instead of a STOP latch.
        BounceletBase audioConfig = createBouncelet("audio.config");
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase value = createBouncelet("math.const.real");
        BounceletBase wave2spectrum = createBouncelet("audio.convert.format.wave2spectrum");
        BounceletBase beatx = createBouncelet("audio.effect.spectrum.time.beatx");
        BounceletBase spectrum2waveL = createBouncelet("audio.convert.format.spectrum2wave");
        BounceletBase spectrum2waveS = createBouncelet("audio.convert.format.spectrum2wave");
        BounceletBase wave2spectrum1 = createBouncelet("audio.convert.format.wave2spectrum");
        BounceletBase wave2spectrum2 = createBouncelet("audio.convert.format.wave2spectrum");
        BounceletBase pitchShift1 = createBouncelet("audio.effect.spectrum.pitch.pitchshift");
        BounceletBase pitchShift2 = createBouncelet("audio.effect.spectrum.pitch.pitchshift");
        BounceletBase spectrum2wave1 = createBouncelet("audio.convert.format.spectrum2wave");
        BounceletBase spectrum2wave2 = createBouncelet("audio.convert.format.spectrum2wave");
        BounceletBase synchronizer = createBouncelet("audio.flow.synchronize");
        BounceletBase mixer = createBouncelet("audio.flow.mixer");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", wave2spectrum, "in");
        connect(wave2spectrum, "out", beatx, "in");
        connect(beatx, "out.long", spectrum2waveL, "in");
        connect(beatx, "out.short", spectrum2waveS, "in");
        connect(spectrum2waveL, "out", wave2spectrum1, "in");
        connect(spectrum2waveS, "out", wave2spectrum2, "in");
        connect(wave2spectrum1, "out", pitchShift1, "in");
        connect(wave2spectrum2, "out", pitchShift2, "in");
        connect(pitchShift1, "out", spectrum2wave1, "in");
        connect(pitchShift2, "out", spectrum2wave2, "in");
        connect(spectrum2wave1, "out", synchronizer, "in0");
        connect(spectrum2wave2, "out", synchronizer, "in1");
        connect(synchronizer, "out0", mixer, "in0");
        connect(synchronizer, "out1", mixer, "in1");
        connect(mixer, "out", audioOut, "in");
        // One constant feeds both ratio ports, and its value of 1.4 is set further down.
        connect(value, "out", pitchShift1, "ratio");
        connect(value, "out", pitchShift2, "ratio");

        setInput(mixer, "normalized", false);
        
        setInput(wave2spectrum, "blockSize", PowerOf2.p512);

        setInput(beatx, "threshold", 0.05);
        setInput(beatx, "smoothing", 0.01);
        setInput(beatx, "decay.enabled", true);
        setInput(beatx, "adjusted", false);
        
        setInput(wave2spectrum1, "blockSize", PowerOf2.p2048);
        setInput(wave2spectrum1, "overlap", PowerOf2.p8);
        setInput(wave2spectrum2, "blockSize", PowerOf2.p512);
        setInput(wave2spectrum2, "overlap", PowerOf2.p8);

        setInput(pitchShift2, "zeroPadding", PowerOf2.p4);

        setInput(audioConfig, "blockSize", PowerOf2.p256);
        setInput(audioConfig, "buffers", 4);

        setInput(value, "in", 1.4);

        commitAndPlay();
        sleep(200);
    }

    // ================================================================================================

    public void testPitchShiftMultiRes() {
        // Three-band pitch shift: djsplit's out.low, out.mid and out.high each get their own
        // wave2spectrum, pitchshift and spectrum2wave, then pass through one synchronizer into an
        // unnormalized mixer.
        BounceletBase audioConfig = createBouncelet("audio.config");
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase value = createBouncelet("math.const.real");

        BounceletBase djSplit = createBouncelet("audio.effect.wave.djsplit");
        
        BounceletBase wave2spectrumL = createBouncelet("audio.convert.wave2spectrum");
        BounceletBase pitchShiftL = createBouncelet("audio.effect.spectrum.pitchshift");
        BounceletBase spectrum2waveL = createBouncelet("audio.convert.spectrum2wave");

        BounceletBase wave2spectrumM = createBouncelet("audio.convert.wave2spectrum");
        BounceletBase pitchShiftM = createBouncelet("audio.effect.spectrum.pitchshift");
        BounceletBase spectrum2waveM = createBouncelet("audio.convert.spectrum2wave");

        BounceletBase wave2spectrumH = createBouncelet("audio.convert.wave2spectrum");
        BounceletBase pitchShiftH = createBouncelet("audio.effect.spectrum.pitchshift");
        BounceletBase spectrum2waveH = createBouncelet("audio.convert.spectrum2wave");

        BounceletBase synchronizer = createBouncelet("audio.flow.synchronize");
        BounceletBase mixer = createBouncelet("audio.flow.mixer");

        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", djSplit, "in");
        
        connect(djSplit, "out.low", wave2spectrumL, "in");
        connect(wave2spectrumL, "out", pitchShiftL, "in");
        connect(pitchShiftL, "out", spectrum2waveL, "in");
        // The band index is kept end to end: low uses synchronizer in0 and out0 and mixer in0, mid
        // uses index 1, and high uses index 2.
        connect(spectrum2waveL, "out", synchronizer, "in0");
        connect(synchronizer, "out0", mixer, "in0");
        // Low band settings: overlap PowerOf2.p8, blockSize PowerOf2.p4096 and zeroPadding
        // PowerOf2.p1. The mid and high branches below use p2048 with p2 and p1024 with p4.
        setInput(wave2spectrumL, "overlap", PowerOf2.p8);
        setInput(wave2spectrumL, "blockSize", PowerOf2.p4096);
        setInput(pitchShiftL, "zeroPadding", PowerOf2.p1);
        
        connect(djSplit, "out.mid", wave2spectrumM, "in");
        connect(wave2spectrumM, "out", pitchShiftM, "in");
        connect(pitchShiftM, "out", spectrum2waveM, "in");
        connect(spectrum2waveM, "out", synchronizer, "in1");
        connect(synchronizer, "out1", mixer, "in1");
        setInput(wave2spectrumM, "overlap", PowerOf2.p8);
        setInput(wave2spectrumM, "blockSize", PowerOf2.p2048);
        setInput(pitchShiftM, "zeroPadding", PowerOf2.p2);
        
        connect(djSplit, "out.high", wave2spectrumH, "in");
        connect(wave2spectrumH, "out", pitchShiftH, "in");
        connect(pitchShiftH, "out", spectrum2waveH, "in");
        connect(spectrum2waveH, "out", synchronizer, "in2");
        connect(synchronizer, "out2", mixer, "in2");
        setInput(wave2spectrumH, "overlap", PowerOf2.p8);
        setInput(wave2spectrumH, "blockSize", PowerOf2.p1024);
        setInput(pitchShiftH, "zeroPadding", PowerOf2.p4);

        // The one constant feeds all three ratio ports, so the bands shift together by the 1.4 set
        // below.
        connect(value, "out", pitchShiftL, "ratio");
        connect(value, "out", pitchShiftM, "ratio");
        connect(value, "out", pitchShiftH, "ratio");

        connect(mixer, "out", audioOut, "in");

        setInput(mixer, "normalized", false);
        
        setInput(audioConfig, "blockSize", PowerOf2.p64);
        setInput(audioConfig, "buffers", 4);

        setInput(value, "in", 1.4);

        commitAndPlay();
        sleep(60);
    }

    // ================================================================================================

    public void testNoiseGate() {
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase wave2spectrum = createBouncelet("audio.convert.wave2spectrum");
        BounceletBase noiseGate = createBouncelet("audio.effect.spectrum.noise.gate");
        BounceletBase spectrum2wave = createBouncelet("audio.convert.spectrum2wave");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", wave2spectrum, "in");
        connect(wave2spectrum, "out", noiseGate, "in");
        connect(noiseGate, "out", spectrum2wave, "in");
        connect(spectrum2wave, "out", audioOut, "in");

        // threshold is set once, before play, to -30.0.
        setInput(noiseGate, "threshold", -30.0);
        commitAndPlay();

        sleep(20);
    }

    // ------------------------------------------------------------------------

    public void testNoiseReducer() {
        BounceletBase audioConfig = createBouncelet("audio.config");
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase wave2spectrum = createBouncelet("audio.convert.wave2spectrum");
        BounceletBase noiseReducer = createBouncelet("audio.effect.spectrum.noise.reducer");
        BounceletBase spectrum2wave = createBouncelet("audio.convert.spectrum2wave");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", wave2spectrum, "in");
        connect(wave2spectrum, "out", noiseReducer, "in");
        connect(noiseReducer, "out", spectrum2wave, "in");
        connect(spectrum2wave, "out", audioOut, "in");

        // Only blockSize is given to audio.config; wave2spectrum receives no settings.
        setInput(audioConfig, "blockSize", PowerOf2.p256);
        commitAndPlay();

        sleep(20);
    }

    // ================================================================================================

    public void testNoiseFilter() {
        BounceletBase audioConfig = createBouncelet("audio.config");
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase wave2spectrum = createBouncelet("audio.convert.wave2spectrum");
        BounceletBase compress = createBouncelet("audio.effect.spectrum.compress");
        BounceletBase noiseRemover = createBouncelet("audio.effect.spectrum.noise.filter");
        BounceletBase spectrum2wave = createBouncelet("audio.convert.spectrum2wave");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", wave2spectrum, "in");
        // Spectral compress, with factor 0.0, sits in front of the noise filter.
        connect(wave2spectrum, "out", compress, "in");        
        connect(compress, "out", noiseRemover, "in");
        connect(noiseRemover, "out", spectrum2wave, "in");
        connect(spectrum2wave, "out", audioOut, "in");

        // wave2spectrum uses WindowType.Chebyshev100, while testPitchShiftLowLatency sets
        // WindowType.Kaiser50 on splitwindows instead.
        setInput(wave2spectrum, "window", WindowType.Chebyshev100);
        setInput(audioConfig, "blockSize", PowerOf2.p512);
        setInput(audioConfig, "buffers", 4);

        setInput(compress, "factor", 0.0);

        commitAndPlay();
        sleep(200);
    }

    // ================================================================================================

    public void testRumple() {
        // Live input through the spectral rumple effect with default settings, for 20 seconds.
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase wave2spectrum = createBouncelet("audio.convert.wave2spectrum");        
        BounceletBase rumple = createBouncelet("audio.effect.spectrum.rumple");
        BounceletBase spectrum2wave = createBouncelet("audio.convert.spectrum2wave");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", wave2spectrum, "in");
        connect(wave2spectrum, "out", rumple, "in");
        connect(rumple, "out", spectrum2wave, "in");
        connect(spectrum2wave, "out", audioOut, "in");

        commitAndPlay();
        sleep(20);
    }

    // ================================================================================================

    public void testTurbo() {
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase wave2spectrum = createBouncelet("audio.convert.wave2spectrum");        
        BounceletBase turbo = createBouncelet("audio.effect.spectrum.turbo");
        BounceletBase spectrum2wave = createBouncelet("audio.convert.spectrum2wave");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", wave2spectrum, "in");
        connect(wave2spectrum, "out", turbo, "in");
        connect(turbo, "out", spectrum2wave, "in");
        connect(spectrum2wave, "out", audioOut, "in");

        // Only wave2spectrum's blockSize is set; no audio.config is created in this test.
        setInput(wave2spectrum, "blockSize", PowerOf2.p512);
        commitAndPlay();
        sleep(200);
    }

    // ================================================================================================

    public void testSmooth(double ratio) {
        // ratio is the only value taken from the caller; the block sizes for wave2spectrum and
        // audio.config are fixed.
        BounceletBase audioConfig = createBouncelet("audio.config");
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase wave2spectrum = createBouncelet("audio.convert.wave2spectrum");        
        BounceletBase smooth = createBouncelet("audio.effect.spectrum.smooth");
        BounceletBase spectrum2wave = createBouncelet("audio.convert.spectrum2wave");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", wave2spectrum, "in");
        connect(wave2spectrum, "out", smooth, "in");
        connect(smooth, "out", spectrum2wave, "in");
        connect(spectrum2wave, "out", audioOut, "in");

        setInput(wave2spectrum, "blockSize", PowerOf2.p512);
        setInput(audioConfig, "blockSize", PowerOf2.p128);
        setInput(smooth, "ratio", ratio);
        commitAndPlay();
        sleep(200);
    }

    // ================================================================================================

    public void testRobotizer() {
        // Live input through the spectral robotizer, with no inputs set.
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase wave2spectrum = createBouncelet("audio.convert.wave2spectrum");        
        BounceletBase k2000 = createBouncelet("audio.effect.spectrum.robotizer");
        BounceletBase spectrum2wave = createBouncelet("audio.convert.spectrum2wave");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", wave2spectrum, "in");
        connect(wave2spectrum, "out", k2000, "in");
        connect(k2000, "out", spectrum2wave, "in");
        connect(spectrum2wave, "out", audioOut, "in");

        commitAndPlay();
        sleep(20);
    }

    // ================================================================================================

    public void testShortExtract() {
        // Hears beatx's out.short output.
        testBeatExtract("out.short");
    }

    public void testLongExtract() {
        // Hears beatx's out.long output.
        testBeatExtract("out.long");
    }

    public void testBeatExtract(final String portName) {
        BounceletBase audioConfig = createBouncelet("audio.config");
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase wave2spectrum = createBouncelet("audio.convert.format.wave2spectrum");
        BounceletBase beatx = createBouncelet("audio.effect.spectrum.time.beatx");
        BounceletBase spectrum2wave = createBouncelet("audio.convert.format.spectrum2wave");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", wave2spectrum, "in");
        connect(wave2spectrum, "out", beatx, "in");
        // portName picks which beatx output reaches the resynthesis stage. An unknown name fails
        // in getOutputPort after the bouncelets above are already registered but before any
        // commit.
        connect(beatx, portName, spectrum2wave, "in");
        connect(spectrum2wave, "out", audioOut, "in");

        setInput(wave2spectrum, "blockSize", PowerOf2.p512);
        setInput(audioConfig, "blockSize", PowerOf2.p128);
        commitAndPlay();
        sleep(500);
    }

    // ================================================================================================

    public void testShake() {
        // Live input through the spectral shake effect, for 60 seconds.
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase wave2spectrum = createBouncelet("audio.convert.wave2spectrum");
        BounceletBase shake = createBouncelet("audio.effect.spectrum.shake");
        BounceletBase spectrum2wave = createBouncelet("audio.convert.spectrum2wave");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", wave2spectrum, "in");
        connect(wave2spectrum, "out", shake, "in");
        connect(shake, "out", spectrum2wave, "in");
        connect(spectrum2wave, "out", audioOut, "in");

        commitAndPlay();
        sleep(60);
    }

    // ================================================================================================

    public void testRandomPhase() {
        // Live input through the spectral random-phase effect, for 60 seconds.
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase wave2spectrum = createBouncelet("audio.convert.wave2spectrum");
        BounceletBase rndPhase = createBouncelet("audio.effect.spectrum.randomphase");
        BounceletBase spectrum2wave = createBouncelet("audio.convert.spectrum2wave");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", wave2spectrum, "in");
        connect(wave2spectrum, "out", rndPhase, "in");
        connect(rndPhase, "out", spectrum2wave, "in");
        connect(spectrum2wave, "out", audioOut, "in");

        commitAndPlay();
        sleep(60);
    }

    // ================================================================================================

    public void testHelicopter() {
        BounceletBase audioConfig = createBouncelet("audio.config");
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase wave2spectrum = createBouncelet("audio.convert.wave2spectrum");
        BounceletBase helicopter = createBouncelet("audio.effect.spectrum.helicopter");
        BounceletBase spectrum2wave = createBouncelet("audio.convert.spectrum2wave");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", wave2spectrum, "in");
        connect(wave2spectrum, "out", helicopter, "in");
        connect(helicopter, "out", spectrum2wave, "in");
        connect(spectrum2wave, "out", audioOut, "in");

        // audio.config gets PowerOf2.p512, while wave2spectrum gets overlap PowerOf2.p2 and
        // blockSize PowerOf2.p1024.
        setInput(audioConfig, "blockSize", PowerOf2.p512);
        setInput(wave2spectrum, "overlap", PowerOf2.p2);
        setInput(wave2spectrum, "blockSize", PowerOf2.p1024);

        commitAndPlay();
        sleep(60);
    }

    // ================================================================================================

    public void testPinkFilter() {
        BounceletBase audioConfig = createBouncelet("audio.config");
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase wave2spectrum = createBouncelet("audio.convert.wave2spectrum");
        BounceletBase filter = createBouncelet("audio.effect.spectrum.highfilter");
        BounceletBase spectrum2wave = createBouncelet("audio.convert.spectrum2wave");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", wave2spectrum, "in");
        connect(wave2spectrum, "out", filter, "in");
        connect(filter, "out", spectrum2wave, "in");
        connect(spectrum2wave, "out", audioOut, "in");

        // Spectral audio.effect.spectrum.highfilter with only audio.config's blockSize set.
        setInput(audioConfig, "blockSize", PowerOf2.p512);

        commitAndPlay();
        sleep(60);
    }

    // ================================================================================================

    public void testWhisper() {
        // The three cross-synthesis entry points differ only in the signal bouncelet type they
        // pass.
        testCrossSynthesis("audio.synth.wave.whitenoise");
    }

    public void testPlane() {
        testCrossSynthesis("audio.synth.wave.pluck");
    }

    public void testThunder() {
        testCrossSynthesis("audio.synth.wave.thunder");
    }

    /**
     * The live input's spectral shape, taken by audio.analysis.spectralshape, is applied by the
     * shaper to the spectrum of the given signal bouncelet. The signal is passed through toMulti
     * and its own wave2spectrum first.
     */
    private void testCrossSynthesis(final String signalBounceletName) {
        BounceletBase audioConfig = createBouncelet("audio.config");
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase wave2spectrum = createBouncelet("audio.convert.format.wave2spectrum");
        BounceletBase wave2spectrumNoise = createBouncelet("audio.convert.format.wave2spectrum");
        BounceletBase getShape = createBouncelet("audio.analysis.spectralshape");
        BounceletBase signal = createBouncelet(signalBounceletName);
        BounceletBase toStereo = createBouncelet("audio.convert.channels.toMulti");
        BounceletBase shaper = createBouncelet("audio.effect.spectrum.filter.shaper");
        BounceletBase spectrum2wave = createBouncelet("audio.convert.format.spectrum2wave");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", wave2spectrum, "in");
        connect(wave2spectrum, "out", getShape, "in");
        connect(signal, "out", toStereo, "in");
        connect(toStereo, "out", wave2spectrumNoise, "in");
        connect(wave2spectrumNoise, "out", shaper, "in");
        // The only link between the two branches: the analysis side feeds the shaper's shape port,
        // and the synthetic signal feeds its in port.
        connect(getShape, "shape", shaper, "shape");
        connect(shaper, "out", spectrum2wave, "in");
        connect(spectrum2wave, "out", audioOut, "in");

        setInput(audioConfig, "blockSize", PowerOf2.p256);
        // Both spectrum converters are given the same blockSize, PowerOf2.p2048, so the shape and
        // the signal spectrum come from blocks of the same setting.
        setInput(wave2spectrum, "blockSize", PowerOf2.p2048);
        setInput(wave2spectrumNoise, "blockSize", PowerOf2.p2048);
        setInput(audioConfig, "buffers", 4);

        commitAndPlay();
        // Runs for 600 wall-clock seconds.
        sleep(600);
    }

    // ================================================================================================

    public void testCompress() {
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase wave2spectrum = createBouncelet("audio.convert.wave2spectrum");
        BounceletBase compress = createBouncelet("audio.effect.spectrum.compress");
        BounceletBase spectrum2wave = createBouncelet("audio.convert.spectrum2wave");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", wave2spectrum, "in");
        connect(wave2spectrum, "out", compress, "in");
        connect(compress, "out", spectrum2wave, "in");
        connect(spectrum2wave, "out", audioOut, "in");

        setInput(compress, "factor", 0.0);

        commitAndPlay();

        sleep(5);
        // factor is sent as a Double from 0.0 to 79.0, one step every 0.4 s, which is about 32
        // seconds after a 5-second start at 0.0.
        for (int i = 0; i < 80; i++) {
            setInput(compress, "factor", (double) i);
            System.out.println("Compressing: " + i);
            commit();
            sleep(0.4);
        }

        sleep(20);
    }

    // ------------------------------------------------------------------------

    public void testExpand() {
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase wave2spectrum = createBouncelet("audio.convert.wave2spectrum");
        BounceletBase expand = createBouncelet("audio.effect.spectrum.expand");
        BounceletBase spectrum2wave = createBouncelet("audio.convert.spectrum2wave");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", wave2spectrum, "in");
        connect(wave2spectrum, "out", expand, "in");
        connect(expand, "out", spectrum2wave, "in");
        connect(spectrum2wave, "out", audioOut, "in");

        setInput(expand, "factor", 0.0);

        commitAndPlay();

        sleep(5);
        // Same pacing as testCompress: 80 steps of 0.4 s, with factor running from 0.0 to 79.0.
        for (int i = 0; i < 80; i++) {
            setInput(expand, "factor", (double) i);
            System.out.println("Expanding: " + i);
            commit();
            sleep(0.4);
        }

        sleep(20);
    }

    // ------------------------------------------------------------------------

    public void testMonster() {
        BounceletBase audioConfig = createBouncelet("audio.config");
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase wave2spectrum = createBouncelet("audio.convert.wave2spectrum");
        BounceletBase splitter = createBouncelet("audio.effect.spectrum.monster");
        BounceletBase spectrum2wave = createBouncelet("audio.convert.spectrum2wave");
        // audio.effect.highfilter works on the resynthesized wave, after spectrum2wave and before
        // line out.
        BounceletBase highFilter = createBouncelet("audio.effect.highfilter");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", wave2spectrum, "in");
        connect(wave2spectrum, "out", splitter, "in");
        connect(splitter, "out", spectrum2wave, "in");
        connect(spectrum2wave, "out", highFilter, "in");
        connect(highFilter, "out", audioOut, "in");

        setInput(audioConfig, "blockSize", PowerOf2.p512);
        commitAndPlay();
        sleep(120);
    }

    // ------------------------------------------------------------------------

    public void testAmplitudeSplitter() {
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase autoGain = createBouncelet("audio.effect.autogain");
        BounceletBase wave2spectrum = createBouncelet("audio.convert.wave2spectrum");
        BounceletBase splitter = createBouncelet("audio.effect.spectrum.ampsplit");

        BounceletBase spectrum2wave1 = createBouncelet("audio.convert.spectrum2wave");
        BounceletBase spectrum2wave2 = createBouncelet("audio.convert.spectrum2wave");
        BounceletBase gain1 = createBouncelet("audio.effect.gain");
        BounceletBase gain2 = createBouncelet("audio.effect.gain");

        BounceletBase mixer = createBouncelet("audio.flow.mixer");

        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", autoGain, "in");
        connect(autoGain, "out", wave2spectrum, "in");
        connect(wave2spectrum, "out", splitter, "in");

        // ampsplit's loud and soft outputs are turned back into waves separately. loud is scaled
        // by gain 0.5 and soft by 2.0 before they reach mixer in1 and in2, with normalization off.
        connect(splitter, "loud", spectrum2wave1, "in");
        connect(splitter, "soft", spectrum2wave2, "in");
        connect(spectrum2wave1, "out", gain1, "in");
        connect(spectrum2wave2, "out", gain2, "in");

        connect(gain1, "out", mixer, "in1");
        connect(gain2, "out", mixer, "in2");

        connect(mixer, "out", audioOut, "in");

        setInput(mixer, "normalized", false);
        setInput(gain1, "gain", 0.5);
        setInput(gain2, "gain", 2.0);

        commitAndPlay();
        sleep(20);
    }

    // ================================================================================================

    public void testChord() {
        BounceletBase audioConfig = createBouncelet("audio.config");
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase wave2spectrum = createBouncelet("audio.convert.wave2spectrum");
        BounceletBase chord = createBouncelet("audio.effect.spectrum.thor");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", wave2spectrum, "in");
        connect(wave2spectrum, "out", chord, "in");
        // thor's output goes straight to line out, with no spectrum2wave stage after it.
        connect(chord, "out", audioOut, "in");

        setInput(audioConfig, "blockSize", PowerOf2.p128);
        commitAndPlay();
        sleep(200);
    }

    // ================================================================================================

    public void testDetune() {
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase wave2spectrum = createBouncelet("audio.convert.wave2spectrum");
        BounceletBase detune = createBouncelet("audio.effect.spectrum.detune");
        BounceletBase spectrum2wave = createBouncelet("audio.convert.spectrum2wave");
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", wave2spectrum, "in");
        connect(wave2spectrum, "out", detune, "in");
        connect(detune, "out", spectrum2wave, "in");
        connect(spectrum2wave, "out", audioOut, "in");

        // shift starts at 0.0 and goes out with commitAndPlay.
        setInput(detune, "shift", 0.0);

        commitAndPlay();

        long sr = AudioConfig.getSampleRate();
        long time = server.getTime() + 4 * sr;
        for (int i = 1; i < 50; i++) {
            // The multiplication -44100 * i is done in int and the division by 16384.0 in double;
            // the largest product used, 44100 * 250 = 11025000, fits in an int. i = 1 gives about
            // -2.69 and i = 49 about -131.9. time advances after setInput, so the commits land
            // from getTime() + 5 * sr through getTime() + 53 * sr.
            setInput(detune, "shift", -44100 * i / 16384.0);
            time += sr;
            commit(time);
        }

        // An extra second's gap, then eleven coarser steps 5 * sr apart. shift runs from -44100 *
        // 50 / 16384 ≈ -134.6 down to -44100 * 250 / 16384 ≈ -672.9, committed at getTime() + 54 *
        // sr, 59 * sr and so on up to 104 * sr.
        time += sr;
        for (int i = 0; i <= 10; i++) {
            setInput(detune, "shift", -44100 * (50 + i * 20) / 16384.0);
            commit(time);
            time += 5 * sr;
        }

        sleep(115);
    }

    // ================================================================================================

    public void testPitchShiftLowLatency() {
        BounceletBase audioConfig = createBouncelet("audio.config");
        BounceletBase audioIn = createBouncelet("audio.line.in");
        
        // The transform steps are built from separate bouncelets: blocksize, splitwindows,
        // ForwardFFT, pitchshift, BackwardFFT and mergewindows, in place of the wave2spectrum and
        // spectrum2wave pair. This lets each stage get its own setting.
        BounceletBase block1 = createBouncelet("audio.convert.format.blocksize");
        BounceletBase split = createBouncelet("audio.convert.format.advanced.splitwindows");
        BounceletBase forwFFT = createBouncelet("audio.convert.format.advanced.ForwardFFT");
        BounceletBase pitchShift = createBouncelet("audio.effect.spectrum.pitch.pitchshift");
        BounceletBase backFFT = createBouncelet("audio.convert.format.advanced.BackwardFFT");
        BounceletBase merge = createBouncelet("audio.convert.format.advanced.mergewindows");
        
        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(audioIn, "out", block1, "in");
        connect(block1, "out", split, "in");
        connect(split, "out", forwFFT, "in");
        connect(forwFFT, "out", pitchShift, "in");
        connect(pitchShift, "out", backFFT, "in");
        connect(backFFT, "out", merge, "in");
        connect(merge, "out", audioOut, "in");

        // The re-blocking stage gets PowerOf2.p128 and the windowing stage PowerOf2.p512.
        // audio.config uses PowerOf2.p64 with 2 buffers, and pitchshift gets zeroPadding
        // PowerOf2.p8.
        setInput(block1, "blockSize", PowerOf2.p128);
        setInput(split, "blockSize", PowerOf2.p512);
        setInput(pitchShift, "zeroPadding", PowerOf2.p8);
        setInput(audioConfig, "blockSize", PowerOf2.p64);
        setInput(audioConfig, "buffers", 2);

        setInput(split, "window", WindowType.Kaiser50);
        setInput(pitchShift, "ratio", 1.4);

        commitAndPlay();
        sleep(60);
    }

    // ------------------------------------------------------------------------

    public void testIsolation() {
        // mergeWindows has nothing connected to its in port; only its out goes to line out, for 5
        // seconds.
        BounceletBase merge = createBouncelet("audio.convert.advanced.mergeWindows");

        BounceletBase audioOut = createBouncelet("audio.line.out");

        connect(merge, "out", audioOut, "in");

        commitAndPlay();
        sleep(5);
    }

    // ================================================================================================

    public void testSine() {
        // An audio.synth.wave.pluck source feeding audio.effect.highfilter and then line out.
        BounceletBase sine = createBouncelet("audio.synth.wave.pluck");
        BounceletBase audioOut = createBouncelet("audio.line.out");
        BounceletBase lowPass = createBouncelet("audio.effect.highfilter");

        connect(sine, "out", lowPass, "in");
        connect(lowPass, "out", audioOut, "in");

        commitAndPlay();
        sleep(5);

        // freq rises by 1 percent per step for 100 steps from 220, reaching about 220 * 1.01^100 ≈
        // 595 after about 5 seconds of 0.05-second waits. The values are sent as Floats.
        float freq = 220;
        for (int i = 0; i < 100; i++) {
            freq *= 1.01F;
            setInput(sine, "frequency", freq);
            commit();
            sleep(.05);
        }
        sleep(2);

        for (int i = 0; i <= 100; i++) {
            // skew = ((i + 50) % 100) / 100 for i = 0 to 100. It rises from 0.5 to 0.99 at i = 49,
            // drops to 0.0 at i = 50, rises to 0.49 at i = 99, and returns to 0.5 at i = 100.
            float skew = ((i + 50) % 100) / 100.0F;
            setInput(sine, "skew", skew);
            commit();
            sleep(.05);
        }
        sleep(2);
    }

    // ================================================================================================

    public void testMidiNote2() {
        // The tone chain runs square, gongof4, chord, cache and then the instrument's tone port,
        // with the envelope feeding the instrument's am port. The instrument's output goes through
        // toStereo to audio-out.
        BounceletBase audioConfig = createBouncelet("audio.config");
        BounceletBase square = createBouncelet("music.tone.square");
        BounceletBase gong4 = createBouncelet("music.effect.gongof4");
        BounceletBase chord = createBouncelet("music.effect.chord");
        BounceletBase cache = createBouncelet("music.effect.cache");
        BounceletBase enveloppe = createBouncelet("music.amplitude.enveloppe");
        BounceletBase instrument = createBouncelet("music.instrument");
        BounceletBase toMulti = createBouncelet("audio.convert.channels.toStereo");
        BounceletBase audioOut = createBouncelet("audio.line.audio-out");

        connect(square, "out", gong4, "in");
        connect(gong4, "out", chord, "in");
        connect(chord, "out", cache, "in");
        connect(cache, "out", instrument, "tone");
        connect(enveloppe, "out", instrument, "am");
        connect(instrument, "out", toMulti, "in");
        connect(toMulti, "out", audioOut, "in");
        
        setInput(audioConfig, "blockSize", PowerOf2.p64);

        commitAndPlay();

        sleep(6);
        // Four rounds of the same seven-note pattern over five offsets, using note = notes[j] +
        // offsets[i] - 12 * k. For example, k = 1, i = 4, j = 6 gives 76 + 7 - 12 = 71, so each
        // round lowers every note by 12.
        for (int k = 0; k < 4; k++) {
            final int[] notes = new int[]{
                    64, 66, 68,
                    64, 68,
                    71, 76
            };
            final int[] offsets = new int[]{
                    0, 2, 4, 5, 7
            };
            for (int i = 0; i < offsets.length; i++) {
                for (int j = 0; j < notes.length; j++) {
                    // The last note of each pattern lasts 1.2 s and the rest 0.3 s, so one pattern
                    // takes 6 * 0.3 + 1.2 = 3.0 s. A round takes 5 * 3.0 + 1.2 = 16.2 s, and four
                    // rounds about 64.8 s of wall-clock time plus commit overhead.
                    double duration = j == notes.length - 1 ? 1.2 : 0.3;
                    // The three-argument pressNote blocks for the note's duration, so the notes
                    // follow one another in real time.
                    pressNote(instrument, notes[j] + offsets[i] - 12 * k, duration);                    
                }
            }
            sleep(1.2);
        }
        
        sleep(3);
    }

    // ------------------------------------------------------------------------

    public void testFM() {
        BounceletBase audioConfig = createBouncelet("audio.config");
        BounceletBase signal = createBouncelet("music.tone.sine");
        BounceletBase modulator = createBouncelet("music.tone.sine");
        BounceletBase rate = createBouncelet("music.effect.frate");
        BounceletBase fm = createBouncelet("music.effect.fm");
        BounceletBase gong4 = createBouncelet("music.effect.gongof4");
        BounceletBase cache = createBouncelet("music.effect.cache");
        BounceletBase enveloppe = createBouncelet("music.amplitude.enveloppe");
        BounceletBase instrument = createBouncelet("music.instrument");
        BounceletBase toMulti = createBouncelet("audio.convert.channels.toStereo");
        BounceletBase audioOut = createBouncelet("audio.line.audio-out");

        // Two music.tone.sine sources: signal goes into fm in1, and modulator goes through frate
        // into fm in2.
        connect(signal, "out", fm, "in1");
        connect(modulator, "out", rate, "in");
        connect(rate, "out", fm, "in2");
        // frate gets the Integers 100 and 100 for num and denom, and fm depth gets the Double 3.0.
        setInput(rate, "num", 100);
        setInput(rate, "denom", 100);
        setInput(fm, "depth", 3.0);
        
        connect(fm, "out", gong4, "in");
        connect(gong4, "out", cache, "in");
        connect(cache, "out", instrument, "tone");
        connect(enveloppe, "out", instrument, "am");
        connect(instrument, "out", toMulti, "in");
        connect(toMulti, "out", audioOut, "in");
        setInput(audioConfig, "blockSize", PowerOf2.p64);

        commitAndPlay();

        // when counts seconds from server time zero, not from the current time: the four-argument
        // pressNote multiplies it by the sample rate and commits at that absolute position. With
        // sr = 44100, the first note-on goes to 264600.
        double when = 6.0;
        for (int k = 0; k < 4; k++) {
            final int[] notes = new int[]{
                    64, 66, 68,
                    64, 68,
                    71, 76
            };
            final int[] offsets = new int[]{
                    0, 2, 4, 5, 7
            };
            for (int i = 0; i < offsets.length; i++) {
                for (int j = 0; j < notes.length; j++) {
                    double duration = j == notes.length - 1 ? 1.2 : 0.3;
                    // Unlike testMidiNote2, nothing sleeps inside the loop. All 140 notes (4
                    // rounds × 5 offsets × 7 notes) are committed up front with their on and off
                    // times, and when advances by each duration. After four rounds, when = 6.0 + 4
                    // * 16.2 = 70.8.
                    pressNote(instrument, notes[j] + offsets[i] - 12 * k, duration, when);
                    when += duration;
                }
            }
            when += 1.2;
        }
        // Sleeps 74.8 wall-clock seconds, which is the final value of when plus 4.
        sleep(when + 4.0);
    }

    // ------------------------------------------------------------------------

    public void testAM() {
        BounceletBase audioConfig = createBouncelet("audio.config");

        BounceletBase signal = createBouncelet("music.tone.sine");
        BounceletBase modulator = createBouncelet("music.tone.sine");
        BounceletBase rate = createBouncelet("music.effect.frate");
        BounceletBase amplify = createBouncelet("music.effect.amplify");
        BounceletBase am = createBouncelet("music.effect.am");
        BounceletBase gong4 = createBouncelet("music.effect.gongof4");
        BounceletBase cache = createBouncelet("music.effect.cache");
        BounceletBase enveloppe = createBouncelet("music.amplitude.enveloppe");
        BounceletBase instrument = createBouncelet("music.instrument");
        BounceletBase toMulti = createBouncelet("audio.convert.channels.toStereo");
        BounceletBase audioOut = createBouncelet("audio.line.audio-out");

        connect(signal, "out", am, "in1");
        connect(modulator, "out", rate, "in");
        connect(rate, "out", amplify, "in");
        connect(amplify, "out", am, "in2");
        // frate gets num 1 and denom 5 here. Its output then passes through amplify, set to offset
        // 0.2 and level 0.8, before reaching am in2.
        setInput(rate, "num", 1);
        setInput(rate, "denom", 5);
        setInput(amplify, "offset", 0.2);
        setInput(amplify, "level", 0.8);
        
        connect(am, "out", gong4, "in");
        connect(gong4, "out", cache, "in");
        connect(cache, "out", instrument, "tone");
        connect(enveloppe, "out", instrument, "am");
        connect(instrument, "out", toMulti, "in");
        connect(toMulti, "out", audioOut, "in");
        setInput(audioConfig, "blockSize", PowerOf2.p64);

        commitAndPlay();

        // Same absolute-time note schedule as testFM, committed up front, followed by a
        // 74.8-second sleep.
        double when = 6.0;
        for (int k = 0; k < 4; k++) {
            final int[] notes = new int[]{
                    64, 66, 68,
                    64, 68,
                    71, 76
            };
            final int[] offsets = new int[]{
                    0, 2, 4, 5, 7
            };
            for (int i = 0; i < offsets.length; i++) {
                for (int j = 0; j < notes.length; j++) {
                    double duration = j == notes.length - 1 ? 1.2 : 0.3;
                    pressNote(instrument, notes[j] + offsets[i] - 12 * k, duration, when);
                    when += duration;
                }
            }
            when += 1.2;
        }
        sleep(when + 4.0);
    }

    // ------------------------------------------------------------------------

    public void testMidiNote() {

        // Four square-wave generators whose frequency ports are driven from the instrument's
        // note.frequency output, each through its own signal.math.mul.
        BounceletBase square0 = createBouncelet("audio.synth.wave.square");
        BounceletBase square1 = createBouncelet("audio.synth.wave.square");
        BounceletBase square2 = createBouncelet("audio.synth.wave.square");
        BounceletBase square3 = createBouncelet("audio.synth.wave.square");

        BounceletBase fshift0 = createBouncelet("signal.math.mul");
        BounceletBase fshift1 = createBouncelet("signal.math.mul");
        BounceletBase fshift2 = createBouncelet("signal.math.mul");
        BounceletBase fshift3 = createBouncelet("signal.math.mul");

        BounceletBase mixer = createBouncelet("audio.flow.mixer");
        BounceletBase lowPass = createBouncelet("audio.effect.wave.filter.highfilter");
        BounceletBase midi = createBouncelet("music.instrument");
        BounceletBase audioOut = createBouncelet("audio.line.audio-out");

        connect(square0, "out", mixer, "in0");
        connect(square1, "out", mixer, "in1");
        connect(square2, "out", mixer, "in2");
        connect(square3, "out", mixer, "in3");

        connect(mixer, "out", lowPass, "in");
        // The mixed and filtered squares feed the instrument's in port, and the instrument's out
        // goes to audio-out. The instrument therefore both sets the oscillator frequencies and
        // receives their sound.
        connect(lowPass, "out", midi, "in");
        connect(midi, "out", audioOut, "in");

        // note.frequency fans out to v1 of all four multipliers, and v2 below sets each
        // multiplier's factor to 1.0, 1.006, 1.01 or 1.014. The four results therefore differ
        // slightly for one input; for example, 440 gives 442.64 on square1.
        connect(midi, "note.frequency", fshift0, "v1");
        connect(midi, "note.frequency", fshift1, "v1");
        connect(midi, "note.frequency", fshift2, "v1");
        connect(midi, "note.frequency", fshift3, "v1");

        connect(fshift0, "result", square0, "frequency");
        connect(fshift1, "result", square1, "frequency");
        connect(fshift2, "result", square2, "frequency");
        connect(fshift3, "result", square3, "frequency");

        setInput(fshift0, "v2", 1.0f);
        setInput(fshift1, "v2", 1.006f);
        setInput(fshift2, "v2", 1.01f);
        setInput(fshift3, "v2", 1.014f);

        commitAndPlay();

        sleep(3);
        
        for (int k = 0; k < 4; k++) {
            final int[] notes = new int[]{
                    64, 66, 68,
                    64, 68,
                    71, 76
            };
            final int[] offsets = new int[]{
                    0, 2, 4, 5, 7
            };
            for (int i = 0; i < offsets.length; i++) {
                for (int j = 0; j < notes.length; j++) {
                    double duration = j == notes.length - 1 ? 1.2 : 0.3;
                    pressNote(midi, notes[j] + offsets[i] - 12 * k, duration);                    
                }
            }
            sleep(1.2);
        }
        
        sleep(3);
    }

    /**
     * Real-time note: the note-on is committed, the thread sleeps for duration seconds, and then a
     * note-off for the same note is committed. Both events carry the same 0 and 80 as their second
     * and fourth arguments; only the action differs.
     */
    private void pressNote(final BounceletBase midi, final int note, final double duration) {
        MidiEvent noteOn = new MidiEvent(MidiAction.NOTE_ON, 0, note, 80);
        setInput(midi, "midi", noteOn);
        commit();

        sleep(duration);

        MidiEvent noteOff = new MidiEvent(MidiAction.NOTE_OFF, 0, note, 80);
        setInput(midi, "midi", noteOff);
        commit();
    }

    /**
     * Scheduled note: both events are committed immediately, at absolute server times when and
     * when + duration, each converted to samples and truncated to long. Each setInput is followed
     * by its own commit, so the two events go out with separate times. For example, when = 6.0,
     * duration = 0.3 and sr = 44100 give 264600 and about 277830; truncation can land one sample
     * low when the product is not exact.
     */
    private void pressNote(final BounceletBase midi, final int note, final double duration, final double when) {
        MidiEvent noteOn = new MidiEvent(MidiAction.NOTE_ON, 0, note, 80);
        setInput(midi, "midi", noteOn);
        commit((long) (when * AudioConfig.getSampleRate()));

        MidiEvent noteOff = new MidiEvent(MidiAction.NOTE_OFF, 0, note, 80);
        setInput(midi, "midi", noteOff);
        commit((long) ((when + duration) * AudioConfig.getSampleRate()));
    }

    // ================================================================================================

    public void testBeatTracker() {
        // Analysis-only graph with no line out. The chain runs through dcblock, autogain and
        // wave2frequencies to bandlevel; bandlevel's level drives the beat tracker, whose clock
        // feeds bpmcalc. It runs for three minutes.
        BounceletBase audioIn = createBouncelet("audio.line.in");
        BounceletBase dcBlock = createBouncelet("audio.effect.dcblock");
        BounceletBase autoGain = createBouncelet("audio.effect.autogain");
        BounceletBase wave2freqs = createBouncelet("audio.convert.wave2frequencies");
        BounceletBase bandLevel = createBouncelet("audio.analysis.bandlevel");
        BounceletBase beatTrack = createBouncelet("audio.analysis.beat");
        BounceletBase bpmCalc = createBouncelet("audio.analysis.bpmcalc");

        connect(audioIn, "out", dcBlock, "in");
        connect(dcBlock, "out", autoGain, "in");
        connect(autoGain, "out", wave2freqs, "in");
        connect(wave2freqs, "out", bandLevel, "in");
        connect(bandLevel, "level", beatTrack, "level");
        connect(beatTrack, "clock", bpmCalc, "clock");
        
        // wave2frequencies gets blockSize PowerOf2.p256.
        setInput(wave2freqs, "blockSize", PowerOf2.p256);

        commitAndPlay();
        sleep(3 * 60);
    }

    // ================================================================================================
    
    /**
     * Runs the file reader pitch shift test and disposes the server
     */
    protected void trash() {
        // dispose is reached only after the STOP latch inside the test releases.
        testFileReaderPitchshift();
        server.dispose();
    }

    /**
     * Invoked by main()
     */
    protected void main() {
        // testFM returns after its final 74.8-second sleep, and only then is the server disposed.
        testFM();
        server.dispose();
    }

    // ================================================================================================

    public static void main(final String[] args) {
        // The constructor builds the server and reads the prototype table, and the instance main
        // then runs a single test on it.
        DecklightTest test = new DecklightTest();
        test.main();
    }
    
    
}
