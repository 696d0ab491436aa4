/*
 * Non-modal dialog that edits the shared settings through combo boxes whose selected indexes map
 * directly onto setting values. On construction, load copies the current settings into the boxes.
 * Reset sets the boxes to defaults taken from the audio device but does not save them. Apply and
 * OK write the boxes back into the settings and persist them, suspending the controller first and
 * asking it to rebuild afterwards. Close and OK only hide the dialog, which keeps its last
 * selections.
 */
package org.welrano.pitchbox;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.welrano.decklight.audio.device.AudioIO;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SampleRate;
import org.welrano.pitchbox.utils.TableLayout;

public class SettingsDialog extends JDialog {

	// ------------------------------------------------------------------------
	private static final long serialVersionUID = 1L;

	// ------------------------------------------------------------------------
	private final Controller controller;

	// ------------------------------------------------------------------------
	private JComboBox cmbSampleRate;
	private JComboBox cmbBlockSize;
	private JComboBox cmbBuffers;
	private JComboBox cmbMode;
	private JComboBox cmbRecDev;
	private JComboBox cmbRecChan;
	private JComboBox cmbPlayDev;
	private JComboBox cmbPlayChan;

	// ------------------------------------------------------------------------
	public SettingsDialog(Frame owner, Controller controller) {
		super(owner, "PitchBox settings", false);
		this.controller = controller;
		setResizable(false);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		TableLayout vertical = new TableLayout(2, gbc);
		getContentPane().setLayout(vertical);

		// gbc components
		GridBagConstraints inpConstraints = new GridBagConstraints();
		inpConstraints.insets = new Insets(4, 4, 4, 4);
		inpConstraints.fill = GridBagConstraints.HORIZONTAL;
		inpConstraints.anchor = GridBagConstraints.WEST;

		// device panel
		JPanel devicePanel = new JPanel();
		devicePanel.setBorder(new TitledBorder("Audio device settings"));
		getContentPane().add(devicePanel);
		TableLayout deviceLayout = new TableLayout(2, inpConstraints);
		devicePanel.setLayout(deviceLayout);
		{
			JLabel lblSampleRate = new JLabel("Sample rate: ");
			devicePanel.add(lblSampleRate);
			// Option order matters: load and save read index 0 as 44100 Hz and any other index as
			// 48000 Hz.
			cmbSampleRate = new JComboBox(new String[] { "44100 Hz", "48000 Hz" });
			devicePanel.add(cmbSampleRate);
			JLabel lblBlockSize = new JLabel("Buffer size: ");
			devicePanel.add(lblBlockSize);
			// Entries run from 2^4 to 2^13, so index = log2(size) - 4; for example 1024, with log2
			// of 10, is index 6.
			cmbBlockSize = new JComboBox(new String[] { "16", "32", "64", "128", "256", "512", "1024", "2048", "4096", "8192" });
			cmbBlockSize.setToolTipText("<html><body>Smaller means lower latency, but is more subject to drop-outs.<br>You should leave to the default value when playing audio files.</body></html>");
			devicePanel.add(cmbBlockSize);
			JLabel lblBuffers = new JLabel("Buffers (Linux only): ");
			devicePanel.add(lblBuffers);
			// Index = buffer count - 2, so 3 buffers is index 1; counts outside 2 to 8 have no
			// entry.
			cmbBuffers = new JComboBox(new String[] { "2", "3", "4", "5", "6", "7", "8" });
			devicePanel.add(cmbBuffers);
		}

		// chan panel
		JPanel chanPanel = new JPanel();
		chanPanel.setBorder(new TitledBorder("Audio channels settings"));
		getContentPane().add(chanPanel);
		TableLayout chanLayout = new TableLayout(2, inpConstraints);
		chanPanel.setLayout(chanLayout);
		{
			JLabel lblMode = new JLabel("Mode: ");
			chanPanel.add(lblMode);
			// Index 0 saves one channel, index 1 saves two channels with mono mixing, and index 2
			// saves two channels without it.
			cmbMode = new JComboBox(new String[] { "Mono", "Mixed Mono", "Stereo" });
			cmbMode.setToolTipText("<html><body><ul><li><b>Mono</b>: Left channel only<li><b>Mixed Mono</b>: Both channels, mixed to mono<li><b>Stereo</b>: Both channels</ul></body></html>");
			chanPanel.add(cmbMode);
			JLabel lblFirstRec = new JLabel("Rec. chan: ");
			chanPanel.add(lblFirstRec);
			// The selected index is the channel number itself, from 0 to 6.
			cmbRecChan = new JComboBox(new String[] { "0 (default)", "1", "2", "3", "4", "5", "6" });
			cmbRecChan.setToolTipText("Index of first input channel. Useful for native ASIO only; leave to zero else.");
			chanPanel.add(cmbRecChan);
			JLabel lblFirstPlay = new JLabel("Play chan: ");
			chanPanel.add(lblFirstPlay);
			cmbPlayChan = new JComboBox(new String[] { "0 (default)", "1", "2", "3", "4", "5", "6" });
			cmbPlayChan.setToolTipText("Index of first output channel. Useful for native ASIO only; leave to zero else.");
			chanPanel.add(cmbPlayChan);
		}

		// port panel
		JPanel portPanel = new JPanel();
		portPanel.setBorder(new TitledBorder("Audio device selection (advanced)"));
		// gridwidth 2 is set on gbc only after the device and channel panels were added without
		// constraints, so it applies only to the port panel; the button panel below uses its own
		// constraints with the same width.
		gbc.gridwidth = 2;
		getContentPane().add(portPanel, gbc);
		TableLayout portLayout = new TableLayout(4, inpConstraints);
		portPanel.setLayout(portLayout);
		{
			JLabel lblRecDev = new JLabel("Rec. dev: ");
			portPanel.add(lblRecDev);
			// The selected index is stored as the device number, from 0 to 8.
			cmbRecDev = new JComboBox(new String[] { "0 (default device)", "1", "2", "3", "4", "5", "6", "7", "8" });
			cmbRecDev.setToolTipText("Record device number. Leave to zero unless you have multiple sound cards. 1 is 1st device.");
			portPanel.add(cmbRecDev);
			JLabel lblPlayDev = new JLabel("Play. dev: ");
			portPanel.add(lblPlayDev);
			cmbPlayDev = new JComboBox(new String[] { "0 (default device)", "1", "2", "3", "4", "5", "6", "7", "8" });
			cmbPlayDev.setToolTipText("playback device number. Leave to zero unless you have multiple sound cards. 1 is 1st device.");
			portPanel.add(cmbPlayDev);
		}

		// gbc components
		GridBagConstraints btnConstraints = new GridBagConstraints();
		btnConstraints.insets = new Insets(4, 4, 4, 4);
		btnConstraints.anchor = GridBagConstraints.CENTER;
		GridBagConstraints btpConstraints = new GridBagConstraints();
		btpConstraints.fill = GridBagConstraints.BOTH;
		btpConstraints.gridwidth = 2;

		// button panel
		JButton btnClose;
		{
			JPanel buttonPanel = new JPanel();
			getContentPane().add(buttonPanel, btpConstraints);
			TableLayout buttonLayout = new TableLayout(4, btnConstraints);
			buttonPanel.setLayout(buttonLayout);
			{
				JButton btnOk = new JButton("OK");
				btnOk.setToolTipText("Apply and close");
				buttonPanel.add(btnOk);
				btnOk.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// save suspends the controller, writes and persists the settings and
						// rebuilds, all before the dialog is hidden.
						save();
						close();
					}
				});
			}
			{
				JButton btnReset = new JButton("Reset");
				btnReset.setToolTipText("Restore default settings");
				buttonPanel.add(btnReset);
				btnReset.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						int option = JOptionPane.showConfirmDialog(SettingsDialog.this, //
								"Restore default settings?", "Reset", JOptionPane.OK_CANCEL_OPTION);
						if (option == JOptionPane.OK_OPTION) {
							// Only the boxes change; nothing is stored until Apply or OK is
							// pressed.
							reset();
						}
					}
				});
			}
			{
				JButton btnApply = new JButton("Apply");
				buttonPanel.add(btnApply);
				btnApply.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						save();
					}
				});
			}
			{
				btnClose = new JButton("Close");
				buttonPanel.add(btnClose);
				btnClose.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						close();
					}
				});
			}
		}

		// pack
		pack();
		// Gives initial focus to Close rather than to the first box, so pressing space at once
		// only hides the dialog.
		btnClose.requestFocusInWindow();

		// init
		load();
	}

	private void load() {
		Settings s = Settings.instance();

		// sample rate
		if (s.getSampleRate() == SampleRate.r44100) {
			cmbSampleRate.setSelectedIndex(0);
		} else {
			cmbSampleRate.setSelectedIndex(1); // r48000
		}

		// block size
		int bsIndex = s.getMinBlockSize().getLog2() - 4;
		cmbBlockSize.setSelectedIndex(bsIndex);
		// A buffer count of 3 gives index 1; the same range rule applies here.
		cmbBuffers.setSelectedIndex(s.getNbBuffers() - 2);

		// mode
		int modeIndex = 0;
		// Any channel count other than 2 falls through to Mono; a count of 2 chooses Mixed Mono or
		// Stereo from processMono.
		if (s.getNumChans() == 2) {
			if (s.isProcessMono()) {
				modeIndex = 1;
			} else {
				modeIndex = 2;
			}
		}
		cmbMode.setSelectedIndex(modeIndex);

		// devices
		cmbRecDev.setSelectedIndex(s.getRecordDeviceNum());
		cmbRecChan.setSelectedIndex(s.getFirstRecordChanIndex());
		cmbPlayDev.setSelectedIndex(s.getPlayDeviceNum());
		cmbPlayChan.setSelectedIndex(s.getFirstPlayChanIndex());

	}

	/**
	 * Restores 44100 Hz, Stereo, and device and channel 0. Block size and buffer count come from
	 * the device's preferred values, using the same index arithmetic as load.
	 */
	private void reset() {
		// sample rate
		cmbSampleRate.setSelectedIndex(0);

		// block size
		int bsIndex = PowerOf2.fromInt(AudioIO.instance()
				.preferredFrameSize()).getLog2() - 4;
		cmbBlockSize.setSelectedIndex(bsIndex);
		cmbBuffers.setSelectedIndex(AudioIO.instance()
				.preferredNumberOfBuffers() - 2);

		// mode
		cmbMode.setSelectedIndex(2);

		// devices
		cmbRecDev.setSelectedIndex(0);
		cmbRecChan.setSelectedIndex(0);
		cmbPlayDev.setSelectedIndex(0);
		cmbPlayChan.setSelectedIndex(0);

	}

	private void save() {
		// The controller is suspended before the first setting changes and rebuilt only after the
		// settings are persisted, so the rebuild sees the complete new set.
		controller.suspend();
		Settings s = Settings.instance();

		// sample rate
		if (cmbSampleRate.getSelectedIndex() == 0) {
			s.setSampleRate(SampleRate.r44100);
		} else {
			s.setSampleRate(SampleRate.r48000);
		}

		// block size
		PowerOf2 blockSize = PowerOf2.values()[cmbBlockSize.getSelectedIndex() + 4];
		s.setMinBlockSize(blockSize);
		s.setNbBuffers(cmbBuffers.getSelectedIndex() + 2);

		if (cmbMode.getSelectedIndex() == 0) {
			s.setNumChans(1);
			s.setProcessMono(false);
		} else if (cmbMode.getSelectedIndex() == 1) {
			s.setNumChans(2);
			s.setProcessMono(true);
		} else {
			s.setNumChans(2);
			s.setProcessMono(false);
		}

		// devices
		s.setRecordDeviceNum(cmbRecDev.getSelectedIndex());
		s.setPlayDeviceNum(cmbPlayDev.getSelectedIndex());
		s.setFirstRecordChanIndex(cmbRecChan.getSelectedIndex());
		s.setFirstPlayChanIndex(cmbPlayChan.getSelectedIndex());

		s.save();
		controller.rebuild();
	}

	/**
	 * Only hides the dialog without disposing it, so its selections remain for the next showing.
	 */
	private void close() {
		setVisible(false);
	}

}
