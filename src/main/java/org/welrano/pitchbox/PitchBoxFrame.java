/*
 * Main window: an audio source panel on top, with an effect chooser and a control panel below it.
 * The chooser is given the control panel to fill, and the source panel is built around the
 * chooser. The constructor only lays out widgets; init and then start must be called afterwards.
 * Start sets the line startup-time property and auto fallback before starting the source and
 * chooser panels. Closing the window stops the chooser and exits the process.
 */
package org.welrano.pitchbox;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.welrano.decklight.audio.device.AudioIO;
import org.welrano.pitchbox.utils.IconLoader;

public class PitchBoxFrame extends JFrame {

	// ------------------------------------------------------------------------
	private static final long serialVersionUID = 3581592343465522449L;

	// ------------------------------------------------------------------------
	private final EffectChooserPanel pnlChooser = new EffectChooserPanel();
	/**
	 * Declared after pnlChooser because its constructor receives that panel; field initializers
	 * run in textual order, so swapping the two lines would pass null.
	 */
	private final LineControlPanel pnlLine = new LineControlPanel(pnlChooser);
	private final JPanel pnlControl = new JPanel();
	private final JPanel lower = new JPanel();

	// ------------------------------------------------------------------------
	public PitchBoxFrame() {
		super("PitchBox 2.0.2" //
				+ "  by J. Doe" //
				+ " / " //
				+ "(c) 2007-2011 Example Audio");

		// handle close (override the default behavior)
		super.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		super.setResizable(false);

		// window listener
		super.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// The chooser is stopped before the window is disposed and the JVM exits, so its
				// processing is shut down first.
				pnlChooser.stop();
				setVisible(false);
				dispose();
				System.exit(0);
			}
		});

		// build frame content
		super.setLayout(new BorderLayout());

		// line panel
		Font titleFont = new Font("Dialog", Font.PLAIN, 12);
		TitledBorder lineBorder = new TitledBorder("Audio source");
		lineBorder.setTitleFont(titleFont);
		pnlLine.setBorder(lineBorder);
		add(pnlLine, BorderLayout.NORTH);

		// panel that contains the chooser panel and the lower panel
		add(lower, BorderLayout.CENTER);
		lower.setLayout(new BorderLayout());

		// chooser panel
		TitledBorder chooserBorder = new TitledBorder("Audio effect");
		chooserBorder.setTitleFont(titleFont);
		pnlChooser.setBorder(chooserBorder);
		lower.add(pnlChooser, BorderLayout.NORTH);

		// control panel
		TitledBorder controlBorder = new TitledBorder("Controls");
		controlBorder.setTitleFont(titleFont);
		pnlControl.setPreferredSize(new Dimension(100, 130));
		pnlControl.setBorder(controlBorder);
		lower.add(pnlControl, BorderLayout.CENTER);

		// controller
		pnlChooser.setControlPanel(pnlControl);

		// set system logo
		ImageIcon icon = IconLoader.createImageIcon(PitchBoxFrame.class,
				"PitchTech.png", -1, -1);
		super.setIconImage(icon.getImage());
	}

	public void init() {
		pnlChooser.init();
	}

	public void start() {
		// Set before either panel is started, so any code they run that reads this property
		// already sees it; the boxed Double only turns 0.25 into the string "0.25".
		System.setProperty("audio.line.startup-time",
				((Double) 0.25).toString());
		AudioIO.instance().setAutoFallbackMode(true);
		pnlLine.start();
		pnlChooser.start();
	}

}
