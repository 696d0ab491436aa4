/*
 * Launches the application: picks a look and feel unless swing.defaultlaf is already set, loads
 * the JAR files of the javasound-spi folder beside the application, then builds, shows and
 * initialises the main frame on the event dispatch thread and starts it about half a second later.
 */
package org.welrano.pitchbox;

import java.io.File;

import javax.swing.SwingUtilities;

import org.welrano.common.utils.AppUtils;
import org.welrano.common.utils.ClassLoaderUtils;
import org.welrano.pitchbox.utils.AwtTools;

public class PitchBox {

	public static final String JAVASOUND_SPI_EXT_DIR = "javasound-spi";

	public static void main(String[] args) {

		// choose Nimbus or native l&f
		if (System.getProperty("swing.defaultlaf") == null) {
			if (!AwtTools.switchToNimbusLookAndFeel()) {
				AwtTools.switchToNativeLookAndFeel();
			}
		}

		// java sound plugins
		ClassLoaderUtils.pushAllJarFiles(
				JAVASOUND_SPI_EXT_DIR,
				new File(AppUtils.getApplicationDirectory(PitchBox.class),
						JAVASOUND_SPI_EXT_DIR));

		// create frame on EDT
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final PitchBoxFrame frame = new PitchBoxFrame();
				frame.pack();
				AwtTools.centerWindowOnScreen(frame);
				frame.setVisible(true);
				frame.init();

				// start processor after 500 ms
				new Thread() {
					public void run() {
						try {
							// The wait runs on a separate thread so the event dispatch thread
							// stays free to paint the shown frame; start is then handed back to
							// that thread.
							sleep(500);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								frame.start();
							}
						});
					}
				}.start();
			}
		});
	}

}
