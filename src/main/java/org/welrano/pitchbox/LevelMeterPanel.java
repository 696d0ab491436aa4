/*
 * Draws a horizontal bar for the dB level returned by Controller.getRecordLevel. A daemon thread
 * started by start requests a repaint on the event thread at about the display refresh interval.
 */
package org.welrano.pitchbox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

public class LevelMeterPanel extends JPanel {
	private static final long serialVersionUID = -559026163L;
	private static final int MIN_WIDTH = 150;
	private static final int MIN_HEIGHT = 16;
	private static final Color COLOR = new Color(195, 150, 60);	
	private final Controller audioEngine;

	public LevelMeterPanel(Controller audioEngine) {
		this.audioEngine = audioEngine;
		super.setBorder(new EtchedBorder());
	}

	/**
	 * Each call starts another monitor thread; the thread is a daemon, so it does not keep the JVM
	 * alive.
	 */
	public void start() {
		LevelMonitor monitor = new LevelMonitor();
		Thread thread = new Thread(monitor);
		thread.setName("Level Monitor");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public Dimension getMinimumSize() {
		return new Dimension(MIN_WIDTH, MIN_HEIGHT);
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(MIN_WIDTH, MIN_HEIGHT);
	}

	@Override
	protected void paintComponent(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		g.clearRect(0, 0, width, height);		
		float level = audioEngine.getRecordLevel();
		// The bar spans the top 50 dB: 0 dB fills the width and -50 dB or less draws nothing. At
		// width 150 and -10 dB, -10*150/50 = -30, so sep is 120 and the bar is 118 px wide.
		level = level * width / 50f;
		int sep = (int) (level + width);
		if (sep < 0)
			sep = 0;
		// The bar is drawn 2 px narrower and 3 px shorter than the panel, so widths of 2 px or
		// less draw nothing.
		if (sep > 2) {
			Color oldColor = g.getColor();
			g.setColor(COLOR);
			g.fill3DRect(0, 0, sep - 2, height - 3, true);
			g.setColor(oldColor);
		}
	}

	private class LevelMonitor implements Runnable {

		@Override
		public void run() {
			int refreshRate = 0;
			if (getGraphicsConfiguration().getDevice() != null && getGraphicsConfiguration().getDevice().getDisplayMode() != null) {
				refreshRate = getGraphicsConfiguration().getDevice().getDisplayMode().getRefreshRate();
			}
			int rate;
			// An unknown refresh rate (0) or one outside 11 to 119 Hz gives a 10 ms interval;
			// otherwise the interval is one frame, for example 1000/60 = 16 ms.
			if (refreshRate == 0 || refreshRate >= 120 || refreshRate <= 10)
				rate = 10;
			else
				rate = 1000 / refreshRate;
			while (true) {
				try {
					Thread.sleep(rate);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {
					// invokeAndWait keeps at most one repaint request from this thread pending at
					// a time.
					SwingUtilities.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							repaint();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
