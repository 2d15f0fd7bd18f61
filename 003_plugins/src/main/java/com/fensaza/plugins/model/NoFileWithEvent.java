/*
 * Stands in for an event that has no loaded image. Every image request returns a gray image of the
 * requested size with "Not loaded" in white near the bottom centre. getProcessor and saveImageData
 * return null, and reset and filter calls do nothing.
 */
package com.fensaza.plugins.model;

import com.treestar.lib.gui.FontUtil;

import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

public class NoFileWithEvent extends FileWithEvent {
	public NoFileWithEvent(File f, int index, int e) {
		super(f, index, e);
	}
	
	@Override
	public void resetImagePlus() {
		
	}

	@Override
	public ImageProcessor getProcessor(int channelNum) {
		return null;
	}

	@Override
	public void applyImageFilters(ImageFilters ifilters) {
	}
	
	/**
	 * The text is centred horizontally on its measured width, with its baseline one text height
	 * above the bottom edge; a width or height of zero or less makes the BufferedImage constructor
	 * throw IllegalArgumentException.
	 */
	private BufferedImage makeBufferedImage(int w, int h) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

		Graphics2D g = image.createGraphics();
		g.setColor(Color.gray);
		g.fillRect(0, 0, w, h);

		g.setFont(FontUtil.Arial14);
		g.setColor(Color.white);
		FontMetrics metrics = g.getFontMetrics();
		String msg = "Not loaded";
		Rectangle2D rect = metrics.getStringBounds(msg, g);
		g.drawString(msg, (int) (w/2 - rect.getWidth()/2), (int) (h-rect.getHeight())); // Draw the string.

		return image;
	}

	@Override
	public BufferedImage getBufferedImage(int channelNum, double imageScale, ImageFilters imageChannels, ImageDisplaySettings imageDisplaySettings) {
		// Scale is passed on, but the display settings do not change the placeholder.
		return getBufferedImageForChannel(channelNum, imageChannels, imageScale);
	}


	@Override
	public BufferedImage getBufferedImageForChannel(int channelNum,
			ImageFilters imageChannels, double imageScale) {
		// Sizes are scaled then truncated, e.g. a width of 64 at scale 1.5 gives 96.
		int w = (int) (getWidth() * imageScale);
		int h = (int) (getHeight() * imageScale);
		return makeBufferedImage(w, h);
	}
	
	public BufferedImage getBufferedImageForMultiChannels(ImageFilters imageChannels, int destWidth,
			int destHeight, BufferedImage bgImage) {
		return makeBufferedImage(destWidth, destHeight);
	}
	
	@Override
	public BufferedImage getInterpolatedBufferedImageForChannel(int channelNum, ImageFilters imageChannels, int magnificationSize) {
		// Only the magnified size is used, so the placeholder matches the size a real interpolated
		// image would have.
		Dimension d = getInterpolatedImageSize(magnificationSize);

		return makeBufferedImage(d.width, d.height);
	}
	
	public BufferedImage getFixedSizeBufferedImage(BufferedImage image,
			int destWidth, int destHeight, BufferedImage bgImage) {
		return makeBufferedImage(destWidth, destHeight);
	}

	@Override
	public FileWithEvent makeCopy() {
		// The copy keeps the same file, event index and event.
		return new NoFileWithEvent(file, eventIndex, event);
	}
	
	@Override
	public File saveImageData(ImageFilters ifilters, File folderIO, int bandWidth, int bandHeight) {
		return null;
	}
}
