/*
 * Builds a pitch-shifting graph whose layout depends on `mode`, which is set from the source kind
 * by `initMode` or from the combo box. Modes 0 to 2 run a `PitchShiftOcean` inside the Fourier
 * chain from `addFourierEffect`. Block size and window size grow with the mode, and zero padding
 * shrinks in mode 2. Mode 3 runs a `WaveToSharp`, `PitchShiftVocoder`, `SharpToWave` chain
 * instead. Every mode feeds the shifter's ratio from the shared `ratio` bouncelet, whose input the
 * slider drives. Choosing a combo entry stores the mode and rebuilds the graph through
 * `initEngine`.
 */
package org.welrano.pitchbox.effects;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.SharpToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.WaveToSharp;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PhaseLockedVocoder;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftOcean;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftVocoder;
import org.welrano.pitchbox.Engine;

public class PitchShift extends SoundEffect {

	private PitchShiftOcean pitchShift;
	/**
	 * Created once and re-added on every `initEngine` call. The slider from `initGui` stays bound
	 * to `ratio.inDouble`, so it keeps controlling the shifter after a rebuild.
	 */
	private org.welrano.decklight.bouncelets.signal.values.Double ratio = new org.welrano.decklight.bouncelets.signal.values.Double();

	// 0: voice, 1: mixed 1, 2: mixed 2, 3: music
	private int mode = 0;

	@Override
	public void initEngine(Engine engine) {
		if (mode < 3) {
			if (mode == 0) {
				super.init(engine, PowerOf2.p64);
			} else if (mode == 1) {
				super.init(engine, PowerOf2.p128);
			} else {
				super.init(engine, PowerOf2.p256);
			}
			this.pitchShift = new PitchShiftOcean();
			// `addFourierEffect` sets window 512 and overlap 4. The `setInput` calls below run
			// afterwards and override both, so they must stay after this call.
			super.addFourierEffect(engine, pitchShift, PowerOf2.p512);
			engine.addBouncelets(ratio);
			engine.connect(ratio.outDouble, pitchShift.inRatio);
			// Overlap 8 for all three spectral modes. The window is 512, 1024 or 2048 for modes 0,
			// 1 and 2.
			engine.setInput(wave2spectrum.inOverlap(), PowerOf2.p8);
			if (mode == 0) {
				engine.setInput(pitchShift.inZeroPadding, PowerOf2.p4);
				engine.setInput(wave2spectrum.inWindowSize(), PowerOf2.p512);
			} else if (mode == 1) {
				engine.setInput(pitchShift.inZeroPadding, PowerOf2.p4);
				engine.setInput(wave2spectrum.inWindowSize(), PowerOf2.p1024);
			} else {
				engine.setInput(pitchShift.inZeroPadding, PowerOf2.p2);
				engine.setInput(wave2spectrum.inWindowSize(), PowerOf2.p2048);				
			}
		} else {
			// Music mode skips `addFourierEffect` and wires its own converter chain directly
			// between `sourcePort` and `targetPort`.
			super.init(engine, PowerOf2.p1024);
			WaveToSharp wave2sharp = new WaveToSharp();
			PitchShiftVocoder voc = new PitchShiftVocoder();
			SharpToWave sharp2wave = new SharpToWave();
			engine.addBouncelets(wave2sharp, voc, sharp2wave);
			engine.connect(sourcePort, wave2sharp.getInAudio());
			engine.connect(wave2sharp.getOutSpectrum(), voc.inSpectrum);
			engine.connect(voc.outSpectrum, sharp2wave.inSpectrum);
			engine.connect(sharp2wave.outAudio, targetPort);
			engine.setInput(wave2sharp.getInMode(), HqxMode.DOUBLE_LOW);
			engine.setInput(voc.inPickMode, PhaseLockedVocoder.PickMode.LogScale);
			engine.setInput(voc.inPeakCount, 400);
			engine.setInput(voc.inMerging, true);
			engine.setInput(voc.inFastApprox, false);
			engine.addBouncelets(ratio);
			engine.connect(ratio.outDouble, voc.inRatio);
		}
	}

	@Override
	public void initGui(Engine engine, JPanel panel) {
		// The range bounds are reciprocal (0.625 = 1/1.6), so slider position 50 maps to exp(0) =
		// 1.0, meaning no shift. The initial 1.6 maps to position 100, and moving the slider there
		// writes 1.6 to the ratio.
		super.addDoubleSliderLog(engine, panel, ratio.inDouble, "Ratio: ", 0.625, 1.6, 1.6);
		JLabel label = new JLabel("Mode: ");
		panel.add(label);
		final JComboBox combo = new JComboBox(new String[] {"Voice", "Mixed 1", "Mixed 2", "Music"});
		panel.add(combo);
		combo.setSelectedIndex(mode);
		combo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!combo.isEnabled()) {
					// ignore events while the combo box is disabled
					return;
				}
				// The combo index matches the `mode` numbering, so "Mixed 2" (index 2) is
				// reachable only here. `initMode` never sets it.
				mode = combo.getSelectedIndex();
				rebuildEngine(engine);
			}
		});
	}

	@Override
	public void initMode(SourceMode srcMode) {
		// Live input maps to voice, mixed input to mixed 1, and every other source (FILE) to
		// music.
		if (srcMode == SourceMode.AUDIO_IN) {
			mode = 0;
		} else if (srcMode == SourceMode.MIXED) {
			mode = 1;
		} else {
			mode = 3;
		}
	}
	
}
