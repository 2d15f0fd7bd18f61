package com.treestar.lib.gui;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * Stand-in of the host's IconUtil: paints an icon into an image.
 */
public class IconUtil {
	/** The icon as an image; null for a null icon. */
	public static Image iconToImage(Icon icon) {
		if (icon == null)
			return null;
		BufferedImage img = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
		icon.paintIcon(null, img.getGraphics(), 0, 0);
		return img;
	}
}
