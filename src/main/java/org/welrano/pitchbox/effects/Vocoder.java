/*
 * Builds a vocoder in which a synthesized tone is played as audio and turned into a spectrum for a
 * CrossSynth stage, whose shape input comes from the formants of the live input, so the input's
 * timbre is imposed on the tone. The tone generators are fields created once and re-added on each
 * build, and curSource records which of them feeds cosmos. Mode picks the value passed to init and
 * the window size of both analyzers, and changing it through the Mode combo rebuilds the engine.
 * The Tone combo swaps the source and the Cosmos and CrossSynth settings live, without a rebuild.
 */
package org.welrano.pitchbox.effects;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.analysis.Formants;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.CrossSynth;
import org.welrano.decklight.bouncelets.music.PlayTone;
import org.welrano.decklight.bouncelets.music.effect.Cosmos;
import org.welrano.decklight.bouncelets.music.effect.Saturate;
import org.welrano.decklight.bouncelets.music.ports.OutTone;
import org.welrano.decklight.bouncelets.music.tone.Saw;
import org.welrano.decklight.bouncelets.music.tone.Sine;
import org.welrano.decklight.bouncelets.music.tone.Square;
import org.welrano.decklight.bouncelets.music.tone.Synth;
import org.welrano.decklight.bouncelets.music.tone.Triangle;
import org.welrano.pitchbox.Engine;

public class Vocoder extends SoundEffect {
	/**
	 * The tone output currently wired into cosmos, or null before the first setCurSource call; it
	 * is what gets disconnected on the next switch.
	 */
	private OutTone curSource=null;

	private Cosmos cosmos;
	private CrossSynth vocoder;

	private Saw saw = new Saw();
	private Sine sine = new Sine();
	private Triangle triangle = new Triangle();
	private Square square  = new Square();
	private Synth synth = new Synth();
	private Saturate saturate = new Saturate();

	private WaveToSpectrum wave2spectrumF;

	private PlayTone play = new PlayTone();
	private int mode = 0;

	@Override
	public void initEngine(final Engine engine) {	
		if (mode == 0)
			super.init(engine, PowerOf2.p64);
		else if (mode == 1)
			super.init(engine, PowerOf2.p128);
		else
			super.init(engine, PowerOf2.p256);		

		cosmos = new Cosmos();
		wave2spectrumF = new WaveToSpectrum();
		Formants formants = new Formants();
		vocoder = new CrossSynth();
		engine.addBouncelets(saw, sine, triangle, square, synth, saturate, cosmos, play, wave2spectrumF, formants);
		super.addFourierEffect(engine, vocoder, vocoder.inSpectrum, vocoder.outSpectrum, PowerOf2.p512, PowerOf2.p8, false, true);

		// Saw drives the saturate stage at level 3.0, while saw.outTone itself stays selectable as
		// a cosmos source.
		engine.connect(saw.outTone, saturate.inTone);
		engine.setInput(saturate.inLevel, 3.0);
		
		engine.setInput(synth.inMultiplier, 3);
		engine.setInput(synth.inCentroid, 1.0);
		
		engine.connect(cosmos.outTone(), play.inTone);

		// The played carrier tone, not the live input, feeds the inherited wave2spectrum; the live
		// input reaches only wave2spectrumF.
		engine.connect(play.outAudio, wave2spectrum.inAudio());
		
		// formants of the input shape the synthesized carrier
		engine.connect(sourcePort, wave2spectrumF.inAudio());
		engine.connect(wave2spectrumF.outSpectrum(), formants.inSpectrum);
		
		engine.connect(formants.outShape, vocoder.inShape);
		
		
		setCurSource(engine, saw.outTone);
		engine.setInput(cosmos.inDepth(), 4.0);
		
		// Both analyzers get the same overlap and, in each mode, the same window size, so carrier
		// spectrum and formant shape come from frames of equal length.
		engine.setInput(wave2spectrum.inOverlap(), PowerOf2.p8);
		engine.setInput(wave2spectrumF.inOverlap(), PowerOf2.p8);
		if (mode == 0) {
			engine.setInput(wave2spectrum.inWindowSize(), PowerOf2.p512);
			engine.setInput(wave2spectrumF.inWindowSize(), PowerOf2.p512);
		} else if (mode == 1) {
			engine.setInput(wave2spectrum.inWindowSize(), PowerOf2.p1024);
			engine.setInput(wave2spectrumF.inWindowSize(), PowerOf2.p1024);
		} else {
			engine.setInput(wave2spectrum.inWindowSize(), PowerOf2.p2048);
			engine.setInput(wave2spectrumF.inWindowSize(), PowerOf2.p2048);
		}
	}

	@Override
	public void initGui(final Engine engine, JPanel panel) {
		
		initSimplified(engine, panel, saw, sine, triangle, square, saturate, synth);
		
		super.addDoubleSliderLog(engine, panel, play.inFrequency, "Frequency: ", 40.0, 400.0, 165.0);
		
		JLabel label = new JLabel("Mode: ");
		panel.add(label);
		
		final JComboBox<String> combo = new JComboBox<>(new String[]{"Voice", "Mixed", "Music"});
		panel.add(combo); 
		combo.setSelectedIndex(mode);
		
		combo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (combo.isEnabled() == false)
					return;
				mode = combo.getSelectedIndex();
				rebuildEngine(engine);
			}
		});
	}
	
	/**
	 * Adds the Tone combo box; each entry's index selects one element from each of the five
	 * parallel arrays below, which must all stay eleven long and in entry order.
	 */
	void initSimplified(final Engine engine, JPanel panel, final Saw saw, final Sine sine, final Triangle triangle, final Square square, final Saturate saturate, final Synth synth) {
		JLabel lblTone = new JLabel("Tone: ");
		panel.add(lblTone);
			
		final JComboBox<String> toneCombo = new JComboBox<>();
		panel.add(toneCombo);
		
		toneCombo.addItem("Cosmos");
		toneCombo.addItem("Space");
		toneCombo.addItem("Galaxy");
		toneCombo.addItem("Star");
		toneCombo.addItem("Moon");
		toneCombo.addItem("Pulsar");
		toneCombo.addItem("Nebula");
		toneCombo.addItem("Supernova");
		toneCombo.addItem("Dark Mater");
		toneCombo.addItem("Wormhole");
		toneCombo.addItem("Black Hole");
		
		// per-tone settings, indexed like the combo box entries
		final OutTone[] sources = new OutTone[]{saw.outTone, sine.outTone, square.outTone, synth.outTone, sine.outTone, square.outTone, square.outTone, saw.outTone, square.outTone, sine.outTone, square.outTone};
		final double[] depths = new double[]{4.0, 4.0, 4.0, 0.0, 3.0, 3.0, 4.0, 3.0, 4.0, 4.0, 4.0};
		final int[] nums = new int[]{1, 3, 1, 1, 2, 201, 1, 5, 2, 30, 7};
		final int[] dens = new int[]{1, 2, 1, 1, 1, 199, 2, 2, 5, 17, 10};
		final double[] centroids = new double[]{0.25, 0.25,0.25,0.5,0.5,0.25,0.6, 0.25, 0.25, 0.25, 0.75};
		
		// Example: choosing Pulsar, index 5, connects square.outTone to cosmos with depth 3.0,
		// numerator 201 and denominator 199, and sets vocoder whitening to 0.25; Star, index 3,
		// uses synth with depth 0.0.
		toneCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				int index = toneCombo.getSelectedIndex();
				// getSelectedIndex returns -1 when nothing is selected, which would fail every
				// array lookup.
				if (index >= 0) {
					setCurSource(engine, sources[index]);
					engine.setInput(cosmos.inDepth(), depths[index]);
					engine.setInput(cosmos.inNumerator(), nums[index]);
					engine.setInput(cosmos.inDenominator(), dens[index]);
					
					engine.setInput(vocoder.inWhitening, centroids[index]);
				}
			}
		});
	}

	private void setCurSource(final Engine engine, OutTone sourceTone) {
		// Disconnecting the previous source first keeps a single tone on cosmos.inTone; the null
		// check covers the first call.
		if (curSource != null)
			engine.disconnect(curSource, cosmos.inTone());
		engine.connect(sourceTone, cosmos.inTone());
		curSource = sourceTone;
	}

	@Override
	public void initMode(SourceMode srcMode) {
		if (srcMode == SourceMode.AUDIO_IN)
			mode = 0;
		else if (srcMode == SourceMode.MIXED)
			mode = 1;
		else
			mode = 2;
	}
}
