package com.treestar.layout.presentation;

import com.treestar.layout.editor.Editor;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.net.URL;

/**
 * Stand-in of the host's FigImage: an image (from a URL) placed in a layout.
 */
public class FigImage extends Fig {
	private final URL fUrl;
	private final Image fImage;

	public FigImage(Rectangle bounds, URL url, Image image, Editor editor) {
		super(bounds);
		fUrl = url;
		fImage = image;
	}

	public URL getURL() {
		return fUrl;
	}

	public Image getImage() {
		return fImage;
	}

	@Override
	public void paint(Graphics g) {
		if (fImage != null)
			g.drawImage(fImage, fBounds.x, fBounds.y, fBounds.width, fBounds.height, null);
		else
			super.paint(g);
	}

	/** The figure's kind and its image file. */
	@Override
	public String toString() {
		return super.toString() + ": " + fUrl;
	}
}
