/*
 * Runs batch audio conversions by building a small processing graph on a Decklight server, where a
 * file reader feeds processing bouncelets and then a file writer, all joined by named ports. Each
 * run calls init to create a new server, creates bouncelets by type name, wires and configures
 * their ports, and commits a play start ahead of the current server time. It then blocks until the
 * server reports STOP and disposes of the server in a finally block. The test methods loop over
 * files in a fixed directory and derive output names from input names, and main runs the octave
 * variant.
 */
package org.welrano.test;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.Decklight;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;
import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.play.PlayStateChangeListener;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

public class P3Batch {

    /**
     * Every input and output file name is resolved against this directory.
     */
    private static final String BASE_DIR = "C:\\Documents and Settings\\someuser\\Desktop\\Audio\\Octave";

    /**
     * Set by init and cleared by flush, so the helper methods below work only between those two
     * calls within one run.
     */
    private Decklight server;
    /**
     * Bouncelet templates keyed by type name; only their classes are used, to create new
     * instances.
     */
    private Map<String, BounceletBase> bounceletTypes;

    /**
     * The constructor is private, so instances are made only by main.
     */
    private P3Batch() {
        // disabled
    }

    /**
     * This must run before any other helper; each run builds its graph on a newly constructed
     * server.
     */
    private void init() {
        server = new Decklight();
        bounceletTypes = server.getBounceletTypes();
    }

    /**
     * Disposes of the server and drops both references, so another run needs init again.
     */
    private void flush() {
        server.dispose();
        server = null;
        bounceletTypes = null;
    }

    /**
     * Looks up the template for the name, creates a new instance of its class through the
     * no-argument constructor, and registers it with the server. An unknown name or a reflection
     * failure becomes an IllegalArgumentException, with the cause attached where there is one.
     */
    private BounceletBase createBouncelet(String name) {
        BounceletBase template = bounceletTypes.get(name);
        if (template == null) {
            throw new IllegalArgumentException("Unknown bouncelet: " + name);
        }
        try {
            BounceletBase result = template.getClass().newInstance();
            server.addBouncelet(result);
            return result;
        } catch (InstantiationException ex) {
            throw new IllegalArgumentException("Cannot instanciate " + name, ex);
        } catch (IllegalAccessException ex) {
            throw new IllegalArgumentException("Cannot access " + name, ex);
        }
    }

    /**
     * Searches the input ports by name, ignoring case. An unknown name throws instead of returning
     * null, so wiring mistakes fail during setup, before anything plays.
     */
    private InputPort<?> getInputPort(BounceletBase b, String name) {
        for (Iterator<?> it = b.getInputPorts().iterator(); it.hasNext();) {
            InputPort<?> p = (InputPort<?>) it.next();
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        throw new IllegalArgumentException("Unknown input port name: " + b + ":" + name);
    }

    /**
     * Same case-insensitive search as getInputPort, over the output ports.
     */
    private OutputPort<?> getOutputPort(BounceletBase b, String name) {
        for (Iterator<?> it = b.getOutputPorts().iterator(); it.hasNext();) {
            OutputPort<?> p = (OutputPort<?>) it.next();
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        throw new IllegalArgumentException("Unknown output port name: " + b + ":" + name);
    }

    /**
     * Raw port types let ports with unknown element types reach addConnection, which is why the
     * unchecked warning is suppressed.
     */
    @SuppressWarnings("unchecked")
    private void connect(BounceletBase src, String outPortName, BounceletBase dst, String inPortName) {
        OutputPort outputPort = getOutputPort(src, outPortName);
        InputPort inputPort = getInputPort(dst, inPortName);
        server.addConnection(outputPort, inputPort);
    }

    /**
     * Resolves the port by name and passes the value to the server; its type is not checked
     * against the port here.
     */
    @SuppressWarnings("unchecked")
    private <E> void setInput(BounceletBase b, String inpPortName, E value) {
        InputPort port = getInputPort(b, inpPortName);
        server.setInput(port, value);
    }

    /**
     * The switch to PLAY is scheduled at the current server time plus delay, and pending changes
     * are committed with that same timestamp. The callback only prints a message.
     */
    private void commitAndPlay(long delay) {
        long when = server.getTime() + delay;
        server.setPlayState(PlayState.PLAY, when, new Runnable() {
            @Override
            public void run() {
                System.out.println("Now playing");
            }
        });
        server.commit(when);
    }

    /**
     * Converts seconds to whole milliseconds, so 10.0 becomes 10000; an interrupt is only printed.
     */
    private void sleep(double seconds) {
        try {
            Thread.sleep((long) (seconds * 1000));
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Converts inFile to outFile through a chain of reader, wave2sharp, octave pitch shift,
     * sharp2wave and writer, with mode set on the wave2sharp input named mode.
     */
    public void processOctave(String inFile, String outFile, HqxMode mode) {

    	init();

    	try {
    		// create bouncelets
    		BounceletBase fileReader = createBouncelet("audio.line.file.file-reader");
    		BounceletBase wave2sharp = createBouncelet("audio.convert.format.wave2sharp");
    		BounceletBase octave = createBouncelet("audio.effect.spectrum.pitch.pitchshift-octave");
    		BounceletBase sharp2wave = createBouncelet("audio.convert.format.sharp2wave");
    		BounceletBase fileWriter = createBouncelet("audio.line.file.file-writer");

    		// connect
    		connect(fileReader, "out", wave2sharp, "in");
    		connect(wave2sharp, "out", octave, "in");
    		connect(octave, "out", sharp2wave, "in");
    		connect(sharp2wave, "out", fileWriter, "in");

    		// configure
    		setInput(wave2sharp, "mode", mode);

    		File source = new File(BASE_DIR, inFile);

    		// A missing source ends the run before anything plays, and the finally block still
    		// disposes of the server with the graph already built.
    		if (!source.exists()) {
    			System.err.println("Source file does not exist: " + source);
    			return;
    		}

    		// configure
    		File target = new File(BASE_DIR, outFile);

    		// File.toURI gives an absolute file URI, so toURL is not expected to fail here.
    		try {
    			setInput(fileReader, "file", source.toURI().toURL());
    			setInput(fileWriter, "file", target.toURI().toURL());
    		} catch (MalformedURLException ex) {
    			throw new InternalError(); // ... should not occur
    		}
    		// The latch is released when the server reports STOP. The listener is added before
    		// play is committed, so an early STOP is not missed.
    		final CountDownLatch barrier = new CountDownLatch(1);
    		server.addPlayStateChangeListener(new PlayStateChangeListener() {
    			@Override
    			public void playStateChanged(PlayState newState, long when) {
    				if (newState == PlayState.STOP) {
    					barrier.countDown();
    				}
    			}
    		});

    		//play
    		commitAndPlay(AudioConfig.getSampleRate());

    		// wait end
    		try {
    			// Blocks this thread until STOP; if the wait is interrupted, the exception is
    			// printed and the method goes on to the fixed sleep.
    			barrier.await();
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
    		// Waits ten more seconds after STOP before flush disposes of the server.
    		sleep(10.0);
    	} finally {
    		flush();
    	}
    }

    
    /**
     * Same flow as processOctave, but with one rainbow pitch-shift bouncelet between the reader
     * and writer, whose ratio input receives psRatio.
     */
    public void process(String inFile, String outFile, double psRatio, double tsRatio) {

        init();

        try {
            // create bouncelets
            BounceletBase fileReader = createBouncelet("audio.line.file.file-reader");
            BounceletBase pitchShift = createBouncelet("audio.effect.fourier.pitch.rainbow.pitchshift-rainbow");
            BounceletBase fileWriter = createBouncelet("audio.line.file.file-writer");

            // connect
            connect(fileReader, "out", pitchShift, "in");
            connect(pitchShift, "out", fileWriter, "in");

            // configure
            setInput(pitchShift, "ratio", psRatio);

            File source = new File(BASE_DIR, inFile);

            // As in processOctave, a missing source ends the run early, but flush still runs.
            if (!source.exists()) {
                System.err.println("Source file does not exist: " + source);
                return;
            }

            // configure
            File target = new File(BASE_DIR, outFile);

            try {
                setInput(fileReader, "file", source.toURI().toURL());
                setInput(fileWriter, "file", target.toURI().toURL());
            } catch (MalformedURLException ex) {
                throw new InternalError(); // ... should not occur
            }
            // A new latch and listener are made for each run, and each is added to that run's own
            // server.
            final CountDownLatch barrier = new CountDownLatch(1);
            server.addPlayStateChangeListener(new PlayStateChangeListener() {
                @Override
                public void playStateChanged(PlayState newState, long when) {
                    if (newState == PlayState.STOP) {
                        barrier.countDown();
                    }
                }
            });

            //play
            commitAndPlay(AudioConfig.getSampleRate());

            // wait end
            try {
                barrier.await();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            sleep(10.0);

        } finally {
            flush();
        }
    }

    /**
     * A fixed list of runs grouped by ratio. Each call blocks until its server stops and is
     * disposed of, so the runs happen one after another.
     */
    void test() {
        process("EminemR16.wav", "Eminem16.wav", 1.6, 1.6);
        process("DanseMacabreR16.wav", "DanseMacabre16.wav", 1.6, 1.6);
        process("ChariotsR16.wav", "Chariots16.wav", 1.6, 1.6);
        process("SkopsR16.wav", "Skops16.wav", 1.6, 1.6);
        process("QuieroContarteR16.wav", "QuieroContarte16.wav", 1.6, 1.6);
        process("ZoolookologieR16.wav", "Zoolookologie16.wav", 1.6, 1.6);

        process("EminemR2.wav", "EminemD.wav", 2.0, 2.0);
        process("DanseMacabreR2.wav", "DanseMacabreD.wav", 2.0, 2.0);
        process("ChariotsR2.wav", "ChariotsD.wav", 2.0, 2.0);
        process("SkopsR2.wav", "SkopsD.wav", 2.0, 2.0);
        process("QuieroContarteR2.wav", "QuieroContarteD.wav", 2.0, 2.0);
        process("ZoolookologieR2.wav", "ZoolookologieD.wav", 2.0, 2.0);


        process("Eminem.wav", "Eminem2.wav", 2.0, 1.0);
        process("DanseMacabre.wav", "DanseMacabre2.wav", 2.0, 1.0);
        process("Chariots.wav", "Chariots2.wav", 2.0, 1.0);
        process("Skops.wav", "Skops2.wav", 2.0, 1.0);
        process("QuieroContarte.wav", "QuieroContarte2.wav", 2.0, 1.0);
        process("Zoolookologie.wav", "Zoolookologie2.wav", 2.0, 1.0);


        process("EminemR324.wav", "Eminem324.wav", 3.24, 3.24);
        process("DanseMacabreR324.wav", "DanseMacabre324.wav", 3.24, 3.24);
        process("ChariotsR324.wav", "Chariots324.wav", 3.24, 3.24);
        process("SkopsR324.wav", "Skops324.wav", 3.24, 3.24);
        process("QuieroContarteR324.wav", "QuieroContarte324.wav", 3.24, 3.24);
        process("ZoolookologieR324.wav", "Zoolookologie324.wav", 3.24, 3.24);

        process("EminemR256.wav", "Eminem256.wav", 2.56, 2.56);
        process("DanseMacabreR256.wav", "DanseMacabre256.wav", 2.56, 2.56);
        process("ChariotsR256.wav", "Chariots256.wav", 2.56, 2.56);
        process("SkopsR256.wav", "Skops256.wav", 2.56, 2.56);
        process("QuieroContarteR256.wav", "QuieroContarte256.wav", 2.56, 2.56);
        process("ZoolookologieR256.wav", "Zoolookologie256.wav", 2.56, 2.56);


        process("Eminem.wav", "Eminem13.wav", 1.3, 1.0);
        process("DanseMacabre.wav", "DanseMacabre13.wav", 1.3, 1.0);
        process("Chariots.wav", "Chariots13.wav", 1.3, 1.0);
        process("Skops.wav", "Skops13.wav", 1.3, 1.0);
        process("QuieroContarte.wav", "QuieroContarte13.wav", 1.3, 1.0);
        process("Zoolookologie.wav", "Zoolookologie13.wav", 1.3, 1.0);
    }

    /**
     * For each file ending in R2.wav, derives a base name and runs seven conversions from related
     * files. XR2.wav gives base X.wav, so XR2.wav becomes XDrb.wav at 2.0, XR105.wav becomes
     * X105.wav and XR13.wav becomes X13.wav, while X.mp3 becomes X07.wav, X2.wav, X06.wav and
     * X14.wav. A related file that does not exist is reported by process and skipped.
     */
    void autoTest() {
        File dir = new File(BASE_DIR);
        File[] files = dir.listFiles();
        System.out.println(Arrays.toString(files));
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith("R2.wav")){
                String source = file.getName();
                String name = source.replace("R2.wav", ".wav");
                String target = name.replace(".wav", "Drb.wav");
                process(source, target, 2.0, 2.0);

                source = name.replace(".wav", "R105.wav");
                target = name.replace(".wav", "105.wav");
                process(source, target, 1.05, 1.05);

                source = name.replace(".wav", "R13.wav");
                target = name.replace(".wav", "13.wav");
                process(source, target, 1.3, 1.3);

                source = name.replace(".wav", ".mp3");
                target = name.replace(".wav", "07.wav");
                process(source, target, 0.7, 0.7);

                // From here on the source stays X.mp3, and only the target and ratio change.
                source = name.replace(".wav", ".mp3");
                target = name.replace(".wav", "2.wav");
                process(source, target, 2.0, 1.0);

                target = name.replace(".wav", "06.wav");
                process(source, target, 0.6, 1.0);

                target = name.replace(".wav", "14.wav");
                process(source, target, 1.414213, 1.0);
            }
        }
    }


    /**
     * For each XR2.wav, writes XDo.wav from it in DOUBLE_OCTAVE_TS mode, then writes X2o.wav from
     * X.mp3 in DOUBLE_OCTAVE_PS mode.
     */
    void autoTestOctave() {
        File dir = new File(BASE_DIR);
        File[] files = dir.listFiles();
        System.out.println(Arrays.toString(files));
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith("R2.wav")){
                String name = file.getName();
                String target = name.replace("R2.wav", "Do.wav");
                processOctave(name, target, HqxMode.DOUBLE_OCTAVE_TS);

                name = name.replace("R2.wav", ".mp3");
                target = name.replace(".mp3", "2o.wav");
                processOctave(name, target, HqxMode.DOUBLE_OCTAVE_PS);
            }
        }
    }

    /**
     * Sets the main thread's priority to 2, below the normal priority of 5, before the batch runs,
     * then prints the finishing time.
     */
    public static void main(String[] args) {
        Thread.currentThread().setPriority(2);
        P3Batch batch = new P3Batch();
        batch.autoTestOctave();
        System.out.println(Calendar.getInstance().getTime().toString());
    }
}
