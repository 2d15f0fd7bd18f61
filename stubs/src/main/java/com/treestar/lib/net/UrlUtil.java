package com.treestar.lib.net;

import java.awt.Component;
import java.awt.Image;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Stand-in of the host's UrlUtil: tells image paths and reads images from URLs.
 */
public class UrlUtil {
	public static boolean looksLikeImage(String path) {
		if (path == null)
			return false;
		String p = path.toLowerCase();
		return p.endsWith(".png") || p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".gif") || p.endsWith(".bmp");
	}

	/** The image at the URL, or null if it can't be read. */
	public static Image getImage(URL url, Component c) {
		try {
			return ImageIO.read(url);
		} catch (Exception e) {
			return null;
		}
	}
}
