package org.welrano.pitchbox.utils;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Small Swing/AWT helpers: look-and-feel switching and window placement.
 */
public class AwtTools {

	/** Sets the installed Nimbus look and feel; returns false if it is missing or cannot be set. */
	public static boolean switchToNimbusLookAndFeel() {
		try {
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					return true;
				}
			}
		} catch (Exception ex) {
			// fall through
		}
		return false;
	}

	/** Sets the platform's native look and feel; returns false on failure. */
	public static boolean switchToNativeLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/** Centres the window on the usable area of the screen that holds it. */
	public static void centerWindowOnScreen(Window w) {
		Rectangle screen = getScreenBounds(w);
		w.setLocation(screen.x + (screen.width - w.getWidth()) / 2,
				screen.y + (screen.height - w.getHeight()) / 2);
	}

	/** Returns c itself if it is a window, else the window that contains it (or null). */
	public static Window getWindow(Component c) {
		if (c instanceof Window) {
			return (Window) c;
		}
		return SwingUtilities.getWindowAncestor(c);
	}

	/** Centres the window over ref's bounds on screen and keeps it on the screen. */
	public static void centerWindowOn(Window w, Component ref) {
		Rectangle r = new Rectangle(ref.getLocationOnScreen(), ref.getSize());
		int x = r.x + (r.width - w.getWidth()) / 2;
		int y = r.y + (r.height - w.getHeight()) / 2;
		Rectangle screen = getScreenBounds(ref);
		x = Math.max(screen.x, Math.min(x, screen.x + screen.width - w.getWidth()));
		y = Math.max(screen.y, Math.min(y, screen.y + screen.height - w.getHeight()));
		w.setLocation(x, y);
	}

	/** Usable bounds (minus taskbars etc.) of the screen that holds c. */
	private static Rectangle getScreenBounds(Component c) {
		GraphicsConfiguration gc = c.getGraphicsConfiguration();
		if (gc == null) {
			gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
					.getDefaultConfiguration();
		}
		Rectangle b = gc.getBounds();
		Insets in = Toolkit.getDefaultToolkit().getScreenInsets(gc);
		return new Rectangle(b.x + in.left, b.y + in.top,
				b.width - in.left - in.right, b.height - in.top - in.bottom);
	}
}
