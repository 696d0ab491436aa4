/*
 * Shows one toggle button per sound effect and runs the chosen effect. Each click tears down the
 * running Engine, effect and control panel, then builds a new Engine with the remembered audio-in
 * flag and file. It then instantiates the effect class mapped to the button, lets the effect wire
 * its graph and controls, and starts playback when a source is active. setControlPanel must be
 * called before the first effect is chosen, and init must be called after layout. Graph errors
 * come in on the listener's thread and are shown as a single dialog at a time, guarded by the
 * showing flag.
 */
package org.welrano.pitchbox;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.GraphListener;
import org.welrano.pitchbox.effects.BeatFilter;
import org.welrano.pitchbox.effects.Detune;
import org.welrano.pitchbox.effects.Distort;
import org.welrano.pitchbox.effects.Echo;
import org.welrano.pitchbox.effects.Flanger;
import org.welrano.pitchbox.effects.GhostDance;
import org.welrano.pitchbox.effects.GraphicEq;
import org.welrano.pitchbox.effects.Miserablize;
import org.welrano.pitchbox.effects.Normal;
import org.welrano.pitchbox.effects.OctaveShifter;
import org.welrano.pitchbox.effects.PitchScrew;
import org.welrano.pitchbox.effects.PitchShift;
import org.welrano.pitchbox.effects.Robotize;
import org.welrano.pitchbox.effects.SoundEffect;
import org.welrano.pitchbox.effects.SoundEffect.SourceMode;
import org.welrano.pitchbox.effects.StnEqualizer;
import org.welrano.pitchbox.effects.Thor;
import org.welrano.pitchbox.effects.Vocoder;
import org.welrano.pitchbox.effects.Water;
import org.welrano.pitchbox.effects.Whisperize;
import org.welrano.pitchbox.effects.Zombify;
import org.welrano.pitchbox.utils.TableLayout;
import org.welrano.utils.Severity;

/**
 * Implements Controller so the line panel and level meter act on whichever engine and effect are
 * current.
 */
public class EffectChooserPanel extends JPanel implements ActionListener, ChangeListener, Controller {
	private static final long serialVersionUID = 61299982543604576L;
	/**
	 * Replaced on every effect switch and null after flush; suspend, resume and the setters act on
	 * the current instance.
	 */
	private Engine engine;
	private SoundEffect effect;
	/**
	 * Container for the effect controls; actionPerformed adds to it, so it must be set before any
	 * effect is chosen.
	 */
	private JPanel ctnControl;
	/**
	 * Per-effect controls, added to ctnControl on each switch and removed by flush.
	 */
	private JPanel pnlControl;
	/**
	 * Kept here as well as in the engine so that each newly built Engine starts with the same
	 * sources.
	 */
	private boolean audioInActive;
	private File file;
	/**
	 * True while an error dialog is pending; set under the lock on this panel in the listener and
	 * cleared by displayError's thread once the dialog closes.
	 */
	private boolean showing = false;

	private final JToggleButton btnNormal = new JToggleButton("Normal");
	private final JToggleButton btnEcho = new JToggleButton("Echo");
	private final JToggleButton btnBeatFilter = new JToggleButton("Beat Filter");
	private final JToggleButton btnDistort = new JToggleButton("Distort");
	private final JToggleButton btnPitchshift = new JToggleButton("Pitch Shift");
	private final JToggleButton btnWhisperize = new JToggleButton("Whisperize");
	private final JToggleButton btnGfxEq = new JToggleButton("Graphic Eq.");
	private final JToggleButton btnSTNEq = new JToggleButton("STN Equalizer");
	private final JToggleButton btnRobotizer = new JToggleButton("Robotize");
	private final JToggleButton btnThor = new JToggleButton("Thor");
	private final JToggleButton btnMiserablize = new JToggleButton("Mizerablize");
	private final JToggleButton btnFlanger = new JToggleButton("Flanger");
	private final JToggleButton btnWater = new JToggleButton("Water");
	private final JToggleButton btnGhostDance = new JToggleButton("Ghost Dance");
	private final JToggleButton btnDetune = new JToggleButton("Detune");
	private final JToggleButton btnOctaveShifter = new JToggleButton("Octaver");
	private final JToggleButton btnZombify = new JToggleButton("Zombify");
	private final JToggleButton btnVocoder = new JToggleButton("Vocoder");
	private final JToggleButton btnPitchScrew = new JToggleButton("Pitch Screw");

	/**
	 * Order in which buttons are added to the layout, which fixes their grid positions
	 * independently of the field order above.
	 */
	private final JToggleButton buttons[] = {
		btnNormal,
		btnEcho,
		btnFlanger,
		btnPitchshift,
		btnWhisperize,
		btnRobotizer,
		btnGfxEq,
		btnDetune,
		btnGhostDance,
		btnMiserablize,
		btnBeatFilter,
		btnThor,
		btnDistort,
		btnWater,
		btnSTNEq,
		btnOctaveShifter,
		btnZombify,
		btnVocoder,
		btnPitchScrew,
	};

	/**
	 * Maps each button to the effect class created reflectively on a click; a source missing from
	 * the map leaves no effect running.
	 */
	private final Map<Component, Class<? extends SoundEffect>> effectsMap = new HashMap<Component, Class<? extends SoundEffect>>();

	/**
	 * Last chosen source, replayed by rebuild.
	 */
	Component current;

	public EffectChooserPanel() {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.ipadx = 2;
		gbc.ipady = 2;
		TableLayout layout = new TableLayout(4, gbc);
		super.setLayout(layout);

		ButtonGroup group = new ButtonGroup();
		// Works on a copy so that widening to two columns does not change the layout's default
		// constraints.
		gbc = (GridBagConstraints) layout.getDfltConstraint().clone();
		gbc.gridwidth = 2;

		btnNormal.setSelected(true);
		btnNormal.requestFocusInWindow();

		for (JToggleButton button : buttons) {
			button.addActionListener(this);
			button.addChangeListener(this);

			add(button, gbc);
			// Only the first button is added with the two-column constraints; later ones are added
			// with null.
			gbc = null;

			group.add(button);

			// Buttons start bold so their sizes, captured later in init, leave room for the bold
			// font a selected button gets.
			setBold(button, true);
		}

		effectsMap.put(btnNormal, Normal.class);
		effectsMap.put(btnEcho, Echo.class);
		effectsMap.put(btnBeatFilter, BeatFilter.class);
		effectsMap.put(btnPitchshift, PitchShift.class);
		effectsMap.put(btnWhisperize, Whisperize.class);
		effectsMap.put(btnRobotizer, Robotize.class);
		effectsMap.put(btnGfxEq, GraphicEq.class);
		effectsMap.put(btnDetune, Detune.class);
		effectsMap.put(btnGhostDance, GhostDance.class);
		effectsMap.put(btnFlanger, Flanger.class);
		effectsMap.put(btnMiserablize, Miserablize.class);
		effectsMap.put(btnThor, Thor.class);
		effectsMap.put(btnDistort, Distort.class);
		effectsMap.put(btnWater, Water.class);
		effectsMap.put(btnSTNEq, StnEqualizer.class);
		effectsMap.put(btnOctaveShifter, OctaveShifter.class);
		effectsMap.put(btnZombify, Zombify.class);
		effectsMap.put(btnVocoder, Vocoder.class);
		effectsMap.put(btnPitchScrew, PitchScrew.class);
	}

	public void setControlPanel(JPanel panel) {
		ctnControl = panel;
	}

	public void init() {
		for (JToggleButton button : buttons) {
			// getSize is only nonzero after the panel is laid out, so init must run after layout
			// to freeze each button at that size.
			button.setMinimumSize(button.getSize());
			button.setPreferredSize(button.getSize());
			setBold(button, false);
		}
	}

	public void start() {
		// Builds the Normal effect and re-bolds its button, since init made every button plain.
		actionPerformed(btnNormal);
		setBold(btnNormal, true);
	}

	@Override
	public void rebuild() {
		// Rebuilding with the current source creates a fresh engine that picks up changed audio-in
		// and file settings.
		actionPerformed(current);
	}

	public void stop() {
		flush();
	}

	private void setBold(JToggleButton button, boolean bold) {
		if (bold)
			button.setFont(button.getFont().deriveFont(Font.BOLD));
		else
			button.setFont(button.getFont().deriveFont(Font.PLAIN));
		button.repaint();
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// The cast holds because this listener is registered only on the toggle buttons.
		JToggleButton btn = (JToggleButton)e.getSource();
		setBold(btn, btn.isSelected());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		actionPerformed((Component)e.getSource());
	}

	private void actionPerformed(Component src) {
		// The old effect, engine and controls must be released before the new ones are built.
		flush();

		current = src;

		engine = new Engine();
		// Sources are set before init, and init creates the server; the listener is set afterwards
		// and is therefore attached to that server directly.
		engine.setAudioInActive(audioInActive);
		engine.setFile(file);
		engine.init();
		engine.setGraphListener(new GraphListener() {
			@Override
			public void portValueChanged(int bounceletId, int portNum, boolean output, Object value) {
			}

			@Override
			public void logMessage(GraphErrorType errorType, Severity severity, String message, Object source) {
				// Only Error and Catastroph severities can raise a dialog.
				if (severity != Severity.Error && severity != Severity.Catastroph)
					return;

				// The check and the set happen together under the lock, so two errors arriving on
				// different threads show one dialog.
				synchronized(EffectChooserPanel.this) {
					if (showing)
						return;
					showing = true;
				}
				if (message.contains("Halvorsen"))
					displayError("Sorry Prof. Halvorsen, I couldn't finish my homework");
				else if (errorType != GraphErrorType.ServerError && errorType != GraphErrorType.DeviceError)
					showing = false;
				else if (source instanceof SharedFileReader)
					displayError("Unsupported audio file format");
				else
					displayError("Failed to open audio device");
			}
		});

		pnlControl = new JPanel();
		pnlControl.setLayout(new TableLayout(2));
		ctnControl.add(pnlControl);
		// Relays out and repaints the container so the new panel becomes visible.
		ctnControl.validate();
		ctnControl.revalidate();
		ctnControl.repaint();

		Class<? extends SoundEffect> effectClass = effectsMap.get(src);
		if (effectClass != null) {
			try {
				// Class.newInstance needs an accessible no-argument constructor on each mapped
				// effect class.
				effect = effectClass.newInstance();
			} catch (InstantiationException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			}
		}

		if (effect != null) {
			// No file gives AUDIO_IN; a file with audio in active gives MIXED; a file alone gives
			// FILE.
			SourceMode mode = SourceMode.AUDIO_IN;
			if (engine.getFile() != null) {
				mode = engine.isAudioInActive() ? SourceMode.MIXED : SourceMode.FILE;
			}
			// The mode is set before the graph is built, and the graph is built before the
			// controls that drive it.
			effect.initMode(mode);
			effect.initEngine(engine);
			effect.initGui(engine, pnlControl);
			// With neither audio in nor a file, the graph is built but not started.
			if (engine.isAudioInActive() || engine.getFile() != null)
				engine.commitAndPlay();
		}
	}

	/**
	 * Runs on a new thread. On the event thread it tears down the running effect, if its engine is
	 * still the current one, and blocks until the dialog is closed. Only then does it clear
	 * showing, so a later error can be displayed.
	 */
	private void displayError(final String message) {
		// Captured on the listener's thread so the event thread can tell whether a later switch
		// has already replaced this engine.
		final Engine failed = engine;
		new Thread() {
			@Override
			public void run() {
				try {
					// Only this worker thread blocks until the dialog closes; the graph callback
					// that called displayError returns at once.
					SwingUtilities.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							if (engine == failed)
								flush();
							JOptionPane.showMessageDialog(EffectChooserPanel.this, message, "Error", JOptionPane.ERROR_MESSAGE);
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
				synchronized(EffectChooserPanel.this) {
					showing = false;
				}
			}
		}.start();
	}

	/**
	 * The effect is released while its engine still exists; then the engine is stopped and
	 * disposed, and finally the control panel is detached.
	 */
	private void flush() {
		if (effect != null) {
			effect.flush(engine);
			effect = null;
		}
		if (engine != null) {
			engine.stop();
			engine.flush();
			engine = null;
		}
		if (pnlControl != null) {
			ctnControl.remove(pnlControl);
			pnlControl = null;
		}
	}

	@Override
	public void resume() {
		// Does nothing when no effect is running.
		if (engine == null)
			return;

		// suspend disposed the server, so init creates a new one and the effect rebuilds its graph
		// into it; the existing controls are kept.
		engine.init();
		effect.initEngine(engine);

		if (engine.isAudioInActive() || engine.getFile() != null)
			engine.commitAndPlay();
	}

	@Override
	public void suspend() {
		// Disposes only the server; the engine and effect objects stay so that resume can rebuild
		// them.
		if (engine != null)
			engine.flush();
	}

	@Override
	public float getRecordLevel() {
		if (effect != null)
			return effect.getRecordLevel();
		// A floor value in dB. LevelMeterPanel at 150 px width maps it to -600 + 150 = -450, which
		// is clamped to 0, so no bar is drawn.
		return -200f;
	}

	@Override
	public void setAudioInActive(boolean isAudioInActive) {
		audioInActive = isAudioInActive;
		// The running graph keeps its sources until rebuild; LineControlPanel calls rebuild after
		// changing them.
		if (engine != null) {
			engine.setAudioInActive(isAudioInActive);
		}
	}

	@Override
	public void setFile(File file) {
		this.file = file;
		if (engine != null) {
			engine.setFile(file);
		}
	}

	@Override
	public File getFile() {
		return file;
	}
}
