/*
 * Serves as the base for effects whose `initEngine` first calls `init` and then wires its
 * processing between the two ports `init` leaves behind. The input chain (live input and/or file,
 * mixed, metered, optionally mono) ends at `sourcePort`, and the output chain starts at
 * `targetPort`. Spectral effects can use `addFourierEffect`, which wraps them in wave-to-spectrum
 * and spectrum-to-wave converters. The slider helpers map JSlider positions 0 to 100 to a double
 * input linearly, logarithmically or by cube root. `rebuildEngine` tears the graph down and runs
 * `initEngine` again. The static file reader is shared across these rebuilds.
 */
package org.welrano.pitchbox.effects;

import java.net.MalformedURLException;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.convert.channels.MergeChannels;
import org.welrano.decklight.bouncelets.audio.convert.channels.SplitChannels;
import org.welrano.decklight.bouncelets.audio.convert.channels.ToMono;
import org.welrano.decklight.bouncelets.audio.convert.channels.ToMulti;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.decklight.bouncelets.audio.flow.Mixer;
import org.welrano.decklight.bouncelets.audio.line.AudioIn;
import org.welrano.decklight.bouncelets.audio.line.AudioOut;
import org.welrano.decklight.bouncelets.audio.line.Silence;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.macro.GhostTwin;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;
import org.welrano.pitchbox.Engine;
import org.welrano.pitchbox.LevelMeter;
import org.welrano.pitchbox.Settings;
import org.welrano.pitchbox.SharedFileReader;

public abstract class SoundEffect {
	
	/**
	 * Static, so all effects and rebuilds reuse one reader while a file is selected. `init` kills
	 * it and sets it to null once no file is selected.
	 */
	private static SharedFileReader fileReader = null;

	/**
	 * Set by each `addFourierEffect` call and left null until then. Subclasses use it to override
	 * window and overlap after that call.
	 */
	protected WaveToSpectrum wave2spectrum = null;
	protected SpectrumToWave spectrum2wave = null;

	/**
	 * Valid only after `init`. `init` reassigns both while it inserts stages, so subclasses must
	 * read them after it returns.
	 */
	protected OutputPort<WaveData> sourcePort;
	protected InputPort<WaveData> targetPort;
	
	private ToMulti channer = null;
	private AudioIn audioIn;
	private AudioOut audioOut;
	
	/**
	 * Null until `init` runs. `getRecordLevel` relies on this to return a floor value.
	 */
	private LevelMeter levelMeter;
	
	protected PowerOf2 blockSize;
	
	/**
	 * Builds the input chain (audio in and/or file, through the level meter) ending in sourcePort
	 * and the output chain (volume to audio out) starting at targetPort.
	 */
	protected final void init(Engine engine, PowerOf2 myBlockSize) {
		Settings s = Settings.instance();
		
		// block sizes
		blockSize = s.getMinBlockSize();
		// Keeps whichever of the settings' minimum and the effect's requested size compares
		// greater.
		if (myBlockSize.compareTo(blockSize) > 0) {
			blockSize = myBlockSize;
		}
		AudioConfig.setBlockSize(blockSize);
		AudioConfig.setBuffers(s.getNbBuffers());
		AudioConfig.setSampleRate(s.getSampleRate());
		
		OutAudio recPort = null;
		
		// add audio in
		int nbInChans = s.getNumChans() + s.getFirstRecordChanIndex();
		if (engine.isAudioInActive()) {
			audioIn = new AudioIn();
			engine.addBouncelets(audioIn);
			engine.setInput(audioIn.inChannels, nbInChans);
			engine.setInput(audioIn.inDevice, s.getRecordDeviceNum());
			recPort = audioIn.outAudio;
			// skip if rec port starts with higher chanIndex than 0
			if (s.getFirstRecordChanIndex() > 0) {
				// Drops the leading channels. With first index 2 and 2 channels, splitter outputs
				// 2 and 3 feed merger inputs 0 and 1.
				SplitChannels splitter = new SplitChannels();
				MergeChannels merger = new MergeChannels();
				engine.addBouncelets(splitter, merger);
				engine.connect(audioIn.outAudio, splitter.inAudio);
				for (int i=0; i<s.getNumChans(); i++) {
					engine.connect(splitter.outAudios[i + s.getFirstRecordChanIndex()], merger.inAudios[i]);
				}
				recPort = merger.outAudio;
			}
		}
		
		// add file in
		if (engine.getFile() != null) {
			// The file URL is set only on a newly created reader. A reused reader keeps its
			// current file instead of being loaded again.
			boolean renew = (fileReader == null);
			if (fileReader == null) {
				fileReader = new SharedFileReader();
			}
			engine.addBouncelets(fileReader);
			channer = new ToMulti();
			engine.addBouncelets(channer);
			engine.setInput(channer.inChannels, Settings.instance().getNumChans());
			engine.connect(fileReader.outAudio, channer.inAudio);
			if (renew) {
				try {
					engine.setInput(fileReader.inFile, engine.getFile().toURI().toURL());
				} catch (MalformedURLException ex) {
					ex.printStackTrace();
				}
			}
		} else {
			// Without a file the shared reader is killed and dropped, so a later file selection
			// creates a new one and loads it.
			if (fileReader != null) {
				fileReader.kill();
			}
			fileReader = null;
		}
		
		// add level meter
		levelMeter = new LevelMeter();
		engine.addBouncelets(levelMeter);		
		// With both sources, live input is weighted 0.8 and the file 0.2. The mixer is not
		// normalized, so the weighted signals are simply summed.
		if (engine.isAudioInActive() && engine.getFile() != null) {
			Volume fileVolume = new Volume();
			Volume recVolume = new Volume();
			Mixer mixer = new Mixer();
			engine.addBouncelets(fileVolume, recVolume, mixer);
			engine.setInput(fileVolume.inVolume, 0.2);
			engine.setInput(recVolume.inVolume, 0.8);
			engine.setInput(mixer.inNormalized, false);
			engine.connect(recPort, recVolume.inAudio);
			engine.connect(recVolume.outAudio, mixer.inAudio0);
			engine.connect(channer.outAudio, fileVolume.inAudio);
			engine.connect(fileVolume.outAudio, mixer.inAudio1);
			engine.connect(mixer.outAudio, levelMeter.inAudio);
		} else if (engine.isAudioInActive()) {
			engine.connect(recPort, levelMeter.inAudio);
		} else if (engine.getFile() != null) {
			engine.connect(channer.outAudio, levelMeter.inAudio);
		} else {
			// With no source at all, silence feeds the meter so that `sourcePort` still exists for
			// the subclass.
			Silence silence = new Silence();
			engine.addBouncelets(silence);
			engine.connect(silence.outAudio, levelMeter.inAudio);
		}		
		// Subclasses receive the signal after metering, so the level reflects input before the
		// effect.
		sourcePort = levelMeter.outAudio;
		
		// add mono flag
		if (s.isProcessMono()) {
			ToMono toMono = new ToMono();
			engine.addBouncelets(toMono);
			engine.connect(sourcePort, toMono.inAudio);
			sourcePort = toMono.outAudio;
		}
		
		// The output chain is built backwards. `targetPort` starts at this volume's input, and
		// each later stage connects its output to the current `targetPort` and then replaces it
		// with its own input. The final order is mono duplication, channel offset, volume, audio
		// out.
		Volume volume = new Volume();
		audioOut = new AudioOut();
		engine.addBouncelets(volume, audioOut);
		engine.setInput(audioOut.inDevice(), s.getPlayDeviceNum());
		engine.connect(volume.outAudio, audioOut.inAudio());
		// Gain of sqrt(0.5), about 0.707.
		engine.setInput(volume.inVolume, Math.sqrt(0.5));
		targetPort = volume.inAudio;
		
		// play starting from higher chanIndex than 0 ?
		if (s.getFirstPlayChanIndex() > 0) {
			// Shifts playback to higher device channels. With first play index 2 and 2 channels,
			// merger inputs 0 and 1 get channel 0 at volume 0.0, and inputs 2 and 3 get split
			// channels 0 and 1.
			SplitChannels splitter = new SplitChannels();
			MergeChannels merger = new MergeChannels();
			Volume silencer = new Volume();
			engine.addBouncelets(splitter, merger, silencer);
			engine.setInput(silencer.inVolume, 0.0);
			engine.connect(splitter.outAudio0, silencer.inAudio);
			for (int i=0; i<s.getFirstPlayChanIndex(); i++) {
				engine.connect(silencer.outAudio, merger.inAudios[i]);
			}
			for (int i=0; i<s.getNumChans(); i++) {
				engine.connect(splitter.outAudios[i], merger.inAudios[s.getFirstPlayChanIndex() + i]);
			}
			engine.connect(merger.outAudio, targetPort);
			targetPort = splitter.inAudio;
		}
		
		// play mono on all channels ?
		if (s.isProcessMono()) {
			// Only channel 0 of the processed signal is kept, then `ToMulti` fans it out again
			// before the earlier output stages.
			SplitChannels mono = new SplitChannels();
			ToMulti dup = new ToMulti();
			engine.addBouncelets(mono, dup);
			engine.connect(mono.outAudio0, dup.inAudio);
			engine.connect(dup.outAudio, targetPort);
			targetPort = mono.inAudio;
		}
	}

	/**
	 * Finds the input named "in" that is an `InSpectrum`, returning null when there is none. The
	 * null is then passed on to `engine.connect` unchanged.
	 */
	private InSpectrum getDefaultInputPort(BounceletBase effect) {
		Iterator iterator = effect.getInputPorts().iterator();
		while (iterator.hasNext()) {
			InputPort<?> port = (InputPort) iterator.next();
			if (port.getName().equals("in") && (port instanceof InSpectrum)) {
				return (InSpectrum) port;
			}
		}
		return null;
	}

	private OutSpectrum getDefaultOutputPort(BounceletBase effect) {
		Iterator iterator = effect.getOutputPorts().iterator();
		while (iterator.hasNext()) {
			OutputPort<?> port = (OutputPort) iterator.next();
			if (port.getName().equals("out") && (port instanceof OutSpectrum)) {
				return (OutSpectrum) port;
			}
		}
		return null;
	}

	protected void addFourierEffect(Engine engine, BounceletBase effect, PowerOf2 blockSize) {
		// Uses the default ports, overlap 4, and connects both ends to the effect's source and
		// target ports.
		addFourierEffect(engine, effect, getDefaultInputPort(effect), getDefaultOutputPort(effect), blockSize, PowerOf2.p4, true, true);
	}

	protected void addFourierEffect(Engine engine, BounceletBase effect, OutSpectrum outPort, PowerOf2 blockSize) {
		addFourierEffect(engine, effect, getDefaultInputPort(effect), outPort, blockSize, PowerOf2.p4, true, true);
	}
	
	/**
	 * Each call replaces the `wave2spectrum` and `spectrum2wave` fields, so they refer to the last
	 * chain added. Passing false for either connect flag leaves that end for the caller to wire.
	 */
	protected void addFourierEffect(Engine engine, BounceletBase effect, InSpectrum inPort, OutSpectrum outPort, PowerOf2 blockSize, PowerOf2 overlap, boolean connectFromSource, boolean connectToTarget) {
		WaveToSpectrum wave2spectrum = new WaveToSpectrum();
		engine.addBouncelets(wave2spectrum);
		this.wave2spectrum = wave2spectrum;
		
		engine.addBouncelets(effect);
		
		SpectrumToWave spectrum2wave = new SpectrumToWave();
		engine.addBouncelets(spectrum2wave);
		this.spectrum2wave = spectrum2wave;
		
		// connections
		if (connectFromSource) {
			engine.connect(sourcePort, wave2spectrum.inAudio());
		}
		engine.connect(wave2spectrum.outSpectrum(), inPort);
		engine.connect(outPort, spectrum2wave.inSpectrum());
		if (connectToTarget) {
			engine.connect(spectrum2wave.outAudio(), targetPort);
		}
		
		// set initial input ports
		engine.setInput(wave2spectrum.inWindowSize(), blockSize);
		engine.setInput(wave2spectrum.inOverlap(), overlap);
		// special case: ghost twins
		if (effect instanceof GhostTwin) {
			GhostTwin ghostTwin = (GhostTwin) effect;
			for (WaveToSpectrum w2cGhost : ghostTwin.getTwins()) {
				engine.setInput(w2cGhost.inWindowSize(), blockSize);
				engine.setInput(w2cGhost.inOverlap(), overlap);				
			}
		}
	}

	/**
	 * Callback that receives the mapped slider value in place of a direct port write.
	 */
	protected static abstract class SliderListener {
		public abstract void apply(Engine engine, double value);
	}	

	protected void addDoubleSliderLinear(final Engine engine, JPanel panel, final InDouble port, String name, final double min, final double max, final double dflt) {
		addDoubleSliderLinear(engine, panel, port, name, min, max, dflt, null);
	}
	
	protected void addDoubleSliderLinear(final Engine engine, JPanel panel, String name, final double min, final double max, final double dflt, SliderListener listener) {
		addDoubleSliderLinear(engine, panel, null, name, min, max, dflt, listener);
	}
	
	private void addDoubleSliderLinear(final Engine engine, JPanel panel, final InDouble port, String name, final double min, final double max, final double dflt, final SliderListener listener) {
		JLabel label = new JLabel(name);
		panel.add(label);
		// Rounds the default to a slider position. For min 0, max 10 and default 2.5, that is
		// 25.5, which truncates to 25.
		int init = (int) (((dflt - min) * 100 / (max - min)) + 0.5);
		final JSlider slider = new JSlider(0, 100, init);
		try {
			slider.setFont(panel.getFont().deriveFont(0f));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		panel.add(slider);
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int ivalue = slider.getValue();
				double normalized = ((double) ivalue) / 100.0;
				// Position 25 with min 0 and max 10 gives 0 + 0.25 × 10 = 2.5.
				double result = min + normalized * (max - min);
				// The port path writes only when the slider moves. The listener path also receives
				// the default straight away (see below).
				if (listener == null) {
					engine.setInput(port, result);
				} else {
					listener.apply(engine, result);
				}
			}
		});
		if (listener != null) {
			listener.apply(engine, dflt);
		}
	}	
	
	protected void addDoubleSliderLog(final Engine engine, JPanel panel, final InDouble port, String name, final double min, final double max, final double initVal) {
		JLabel label = new JLabel(name);
		panel.add(label);
		final JSlider slider = new JSlider(0, 100, 50);
		try {
			slider.setFont(panel.getFont().deriveFont(0f));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		panel.add(slider);
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int ivalue = slider.getValue();
				double normalized = ((double) ivalue) / 100.0;
				// Works on logs of absolute values, so the result from `exp` is always positive.
				// With min 0.625, max 1.6 and position 50, this gives exp((ln 0.625 + ln 1.6) / 2)
				// = 1.0.
				double logMin = Math.log(Math.abs(min));
				double logMax = Math.log(Math.abs(max));
				double scaled = logMin + normalized * (logMax - logMin);
				double result = Math.exp(scaled);
				engine.setInput(port, result);
			}
		});
		// A NaN initial value leaves the slider at position 50 and writes nothing.
		if (!Double.isNaN(initVal)) {
			double logMin = Math.log(Math.abs(min));
			double logMax = Math.log(Math.abs(max));
			double logValue = Math.log(Math.abs(initVal));
			double normalized = ((logValue - logMin) / (logMax - logMin));
			int ivalue = (int) (normalized * 100.0 + 0.5);
			slider.setValue(ivalue);
		}
	}

	/**
	 * Slider whose position is linear in the cube root of the value.
	 */
	protected void addDoubleSliderCbrt(final Engine engine, JPanel panel, final InDouble port, String name, final double min, final double max, final double dflt) {
		JLabel label = new JLabel(name);
		panel.add(label);
		// Cube root is defined for negatives, so ranges such as -96 to 0 work. There, cbrt(-96) ≈
		// -4.579, a default of 0 maps to position 100, and a default of -96 maps to 0.
		double crMin = Math.cbrt(min);
		double crMax = Math.cbrt(max);
		double crValue = Math.cbrt(dflt);
		double normalized = (crValue - crMin) / (crMax - crMin);
		int value = (int) (normalized * 100.0 + 0.5);
		final JSlider slider = new JSlider(0, 100, value);
		// The JSlider constructor fires no change event, so the default is written to the port
		// here.
		engine.setInput(port, dflt);
		try {
			slider.setFont(panel.getFont().deriveFont(0f));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		panel.add(slider);
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int ivalue = slider.getValue();
				// set normalized between (0, 1)
				double value = (((double) ivalue) * (max - min)) / 100.0 + min;
				double normalized = (value - min) / (max - min);
				double crMin = Math.cbrt(min);
				double crMax = Math.cbrt(max);
				double scaled = crMin + normalized * (crMax - crMin);	
				double result = Math.pow(scaled, 3);
				engine.setInput(port, result);
			}
		});
	}

	/**
	 * Source kind passed to `initMode`, where subclasses pick settings from it.
	 */
	public static enum SourceMode {
		AUDIO_IN, MIXED, FILE
	}
	
	public float getRecordLevel() {
		if (levelMeter == null) {
			// Placeholder level reported before `init` has created the meter.
			return -50f;
		}
		return levelMeter.getLevel();
	}
	
	public abstract void initEngine(Engine engine);
	
	public abstract void initGui(Engine engine, JPanel panel);
	
	public void flush(Engine engine) {
	}
	
	public void initMode(SourceMode srcMode) {
	}
	
	/**
	 * Flushes the old graph, reinitializes the engine, rebuilds it through `initEngine`, then
	 * starts playback. `initGui` is not called again, so existing controls stay bound to the ports
	 * they were given.
	 */
	protected void rebuildEngine(Engine engine) {
		engine.flush();
		engine.init();
		initEngine(engine);
		engine.commitAndPlay();
	}
	
}
