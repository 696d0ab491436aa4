/*
 * Builds a spectral pitch effect: sourcePort audio is turned into a spectrum, processed by the
 * library Thor bouncelet, scaled by a Volume stage and sent to targetPort. The mode field, set by
 * initMode from the source type or by the combo box, picks the value passed to init plus the
 * analysis window and zero padding; initEngine reads mode, so a new mode only applies once the
 * engine is rebuilt.
 */
package org.welrano.pitchbox.effects;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.pitchbox.Engine;

public class Thor extends SoundEffect {
	private int mode;
	
	@Override
	public void initEngine(final Engine engine) {
		if (mode == 0)
			super.init(engine, PowerOf2.p128);			
		else if (mode == 1)
			super.init(engine, PowerOf2.p256);
		else
			super.init(engine, PowerOf2.p512);
		
		WaveToSpectrum wave2spectrum = new WaveToSpectrum();
		org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.Thor thor = new org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.Thor();
		Volume volume = new Volume();
		engine.addBouncelets(wave2spectrum, thor, volume);

		engine.connect(sourcePort, wave2spectrum.inAudio());
		engine.connect(wave2spectrum.outSpectrum(), thor.inSpectrum());
		engine.connect(thor.outAudio(), volume.inAudio);
		engine.connect(volume.outAudio, targetPort);

		// Fixed gain of sqrt(3), about 1.73, on the processed audio.
		engine.setInput(volume.inVolume, Math.sqrt(3.0));
		
		// Window and pad move in opposite steps (p512 with p4, p1024 with p2, p2048 with p1), so
		// window times pad stays 2048 in every mode.
		if (mode == 0) {
			engine.setInput(wave2spectrum.inWindowSize(), PowerOf2.p512);
			engine.setInput(thor.zeroPad(), PowerOf2.p4);
		} else if (mode == 1) {
			engine.setInput(wave2spectrum.inWindowSize(), PowerOf2.p1024);
			engine.setInput(thor.zeroPad(), PowerOf2.p2);
		} else {
			engine.setInput(wave2spectrum.inWindowSize(), PowerOf2.p2048);
			engine.setInput(thor.zeroPad(), PowerOf2.p1);
		}
	}

	@Override
	public void initGui(final Engine engine, JPanel panel) {
		JLabel label = new JLabel("Mode: ");
		panel.add(label);
		
		final JComboBox<String> combo = new JComboBox<>(new String[]{"Voice", "Mixed", "Music"});
		panel.add(combo); 
		// Setting the index before the listener is attached keeps this initial selection from
		// triggering a rebuild.
		combo.setSelectedIndex(mode);
		
		combo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (combo.isEnabled() == false)
					return;
				mode = combo.getSelectedIndex();
				
				rebuildEngine(engine);
			}
		});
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
