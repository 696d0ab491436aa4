/*
 * Holds the source controls: Audio In and File checkboxes, the input level meter and a Settings
 * button. A checkbox change pushes the audio-in flag and, when needed, a newly chosen or cleared
 * file to the Controller, then asks it to rebuild. The file chooser is built once with the
 * constructor, while the settings dialog is created on first use and reused afterwards.
 */
package org.welrano.pitchbox;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import org.welrano.common.audio.file.AudioFileFilter;
import org.welrano.common.utils.ClassLoaderUtils;
import org.welrano.pitchbox.utils.AwtTools;
import org.welrano.pitchbox.utils.TableLayout;

public class LineControlPanel extends JPanel {
	private static final long serialVersionUID = -559026163L;
	/**
	 * The same controller feeds the level meter and the settings dialog.
	 */
	private final Controller audioEngine;
	private final LevelMeterPanel meter;
	private final JCheckBox chkAudioIn;
	private final JCheckBox chkFile;
	private final JButton btnSettings;
	private JFileChooser chooser = null;
	private SettingsDialog settingsDialog = null;

	public LineControlPanel(Controller audioEngine) {
		this.audioEngine = audioEngine;

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.ipadx = 2;
		gbc.ipady = 2;
		TableLayout layout = new TableLayout(4, gbc);
		super.setLayout(layout);

		chkAudioIn = new JCheckBox("Audio In");
		chkAudioIn.setToolTipText("Transform audio from the default audio input device");
		chkAudioIn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				audioSourceChanged();
			}
		});
		add(chkAudioIn);

		chkFile = new JCheckBox("File");
		chkFile.setToolTipText("Transform audio from a music file...");
		chkFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				audioSourceChanged();
			}
		});
		add(chkFile);

		meter = new LevelMeterPanel(audioEngine);
		meter.setToolTipText("Displays the input audio level");
		add(meter);

		btnSettings = new JButton("Settings...");
		btnSettings.setToolTipText("Change settings such as sample rate, buffer size, etc");
		btnSettings.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openSettings();
			}
		});
		add(btnSettings);


		chooser = buildFileChooser();
	}

	public void start() {
		// Starts the meter's repaint thread.
		meter.start();
	}

	private void openSettings() {
		// The dialog is built only on first use; the wait cursor covers its construction and is
		// reset after setVisible returns.
		if (settingsDialog == null) {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			settingsDialog = new SettingsDialog((Frame)AwtTools.getWindow(LineControlPanel.this), audioEngine);
			AwtTools.centerWindowOn(settingsDialog, LineControlPanel.this);
		}
		settingsDialog.setVisible(true);
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	private void audioSourceChanged() {
		// Both boxes are disabled while a change is handled, so an action that fires meanwhile,
		// for example during the file dialog, returns here.
		if (!chkAudioIn.isEnabled() || !chkFile.isEnabled())
			return;

		chkAudioIn.setEnabled(false);
		chkFile.setEnabled(false);
		audioEngine.setAudioInActive(chkAudioIn.isSelected());

		// Acts only when the File box disagrees with the controller. Checked with no file opens
		// the chooser; unchecked with a file clears it; checked while a file is already set does
		// nothing.
		if (chkFile.isSelected() != (audioEngine.getFile() != null)) {
			if (chkFile.isSelected()) {
				ClassLoaderUtils.ensureClassPath();
				int result = chooser.showOpenDialog(this);
				if (result == JFileChooser.APPROVE_OPTION) {
					audioEngine.setFile(chooser.getSelectedFile());
					// Remembers the chosen directory for the next session through Settings.
					Settings.setCurrentDir(chooser.getCurrentDirectory());
				} else {
					// A cancelled dialog clears the file and unchecks the box so the display
					// matches the controller.
					audioEngine.setFile(null);
					chkFile.setSelected(false);
				}
			} else
				audioEngine.setFile(null);
		}

		chkAudioIn.setEnabled(true);
		chkFile.setEnabled(true);

		// Always rebuilds, even when only audio in changed, so the new engine uses the current
		// sources.
		audioEngine.rebuild();
	}

	private JFileChooser buildFileChooser() {
		ClassLoaderUtils.ensureClassPath();

		JFileChooser chooser = new JFileChooser();
		// Opens in the directory that Settings remembered.
		chooser.setCurrentDirectory(Settings.getCurrentDir());
		chooser.setFileFilter(AudioFileFilter.readInstance());
		return chooser;
	}
}
