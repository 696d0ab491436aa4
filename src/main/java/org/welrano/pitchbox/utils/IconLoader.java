/*
 * Loads an icon from a classpath resource next to the given class and returns it at the requested
 * size, rescaling only when needed.
 */
package org.welrano.pitchbox.utils;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

public class IconLoader {

    public static ImageIcon createImageIcon(Class<?> forClass, String path, int width, int height) {
        URL imgURL = forClass.getResource(path);
        ImageIcon icon = new ImageIcon(imgURL);
        // Scales only when a positive dimension differs from the loaded one. For example, width 32
        // and height 0 on a 64x48 image gives 32x48, because the non-positive height keeps its
        // loaded value and aspect ratio is not preserved.
        if ((width > 0 && icon.getIconWidth() != width) || (height > 0 && icon.getIconHeight() != height)) {
            // resize icon
            if (width <= 0) {
                width = icon.getIconWidth();
            }
            if (height <= 0) {
                height = icon.getIconHeight();
            }
            Image img = icon.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH);
            icon = new ImageIcon(img);
        }
        return icon;
    }
}
