package org.welrano.common.gui;

import javax.swing.Icon;

/**
 * Square-icon entry point for the common code; hands on to the existing
 * {@link org.welrano.pitchbox.utils.IconLoader}, which does the loading.
 */
public class IconLoader {

	/** Loads path relative to forClass, scaled to size x size if it differs. */
	public static Icon getIcon(Class<?> forClass, String path, int size) {
		return org.welrano.pitchbox.utils.IconLoader.createImageIcon(forClass, path, size, size);
	}
}
