/*
 * Paints one event's image for one channel, and can scale it, interpolate it and label it with the
 * event number. update stores the file and its filters, saves a copy of every channel's pixels in
 * origPixels, and only then applies the filters. Because of that snapshot, later filter changes
 * can put the saved pixels back and apply the filters again, instead of filtering pixels that were
 * already filtered. The last channel index is treated as the overlay, which uses the filters in
 * overlay order and is rebuilt from every channel.
 */
package com.fensaza.plugins.gui.panels;

import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.model.ChannelFilters;
import com.fensaza.plugins.model.FileWithEvent;
import com.fensaza.plugins.model.ImageFilters;
import com.fensaza.plugins.util.PluginUtility;
import com.treestar.lib.gui.color.ColorUtil;

import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class SingleImagePanel extends JPanel {
	
	public FileWithEvent fileWithEvent;
	private ImageFilters imageChannels;
	public int channel;
	public boolean showEventNum = true;
	public double scale = 1.0;
	public boolean useInterpolatedImage = false;
	public int interpolationScale = 1;
	public int eventLength = 8;
	
	protected List<Object> origPixels = new ArrayList<Object>();
	
	public static int margin = 10;
	public static int imageMargin = 2;
	
	public SingleImagePanel(int length) {
		setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
		eventLength = length;
	}
	
	/**
	 * The interpolating constructor hides the event number and keeps the default background.
	 */
	public SingleImagePanel(boolean interp, int interpScale, int length) {
		useInterpolatedImage = interp;
		interpolationScale = interpScale;
		showEventNum = false;
		eventLength = length;
	}
	
	public void update(FileWithEvent fwe, ImageFilters channels, boolean showEvent, double s) {
		int c = channels.selectedChannel;
		update(fwe, channels, c);
		showEventNum = showEvent;
		scale = s;
	}
	
	public void update(FileWithEvent fwe, ImageFilters channels, int c) {
		fileWithEvent = fwe;
		// With four filter entries, c = 3 selects the overlay.
		boolean isOverlay = c == channels.size()-1;
		imageChannels = isOverlay ? channels.getChannelFiltersInOverlayOrder() : channels;
		channel = c;
		// The snapshot must be taken before applyImageFilters, or the saved copy would already
		// hold filtered pixels.
		updateOrigPixels();
		fileWithEvent.applyImageFilters(imageChannels);
	}
	
	// restore every channel's pixels from the saved originals
	public void restoreOrigPixels() {
		int num = fileWithEvent.getNumChannels();
		// If the channel count no longer matches the snapshot, nothing is restored.
		if (num != origPixels.size())
			return;
		for (int i=0; i<num;++i)
		{
			ImageProcessor imageProcessor = fileWithEvent.getProcessor(i);
			Object copy = copyOrigPixels(imageProcessor, i);
			if (copy != null)
				imageProcessor.setPixels(copy);
		}
	}
	
	// restore the channel's original pixels and reapply its filters
	public void updateImageProcessorForChannel(int selected) {
		if (fileWithEvent == null)
			return;
		ImageProcessor imageProcessor = fileWithEvent.getProcessor(selected);
        Object copy = copyOrigPixels(imageProcessor, selected);
        if (copy != null)
        	imageProcessor.setPixels(copy);
        
        ChannelFilters imageChannel = imageChannels.get(selected);
		// The overlay combines every channel, so all channels are restored and the whole filter
		// set is applied again; any other channel gets only its own filter.
		if (selected == imageChannels.size()-1) {
			restoreOrigPixels();
			fileWithEvent.applyImageFilters(imageChannels);
		}
		else
			fileWithEvent.applyImageFilters(imageChannel);
	}
	
	private Object copyOrigPixels(ImageProcessor imageProcessor, int index)
	{
		// Only float and byte processors are restored; for any other kind this returns null and
		// the pixels stay as they are. The clone keeps the snapshot itself unchanged.
		if (imageProcessor instanceof FloatProcessor)
		{
			float[] copy = (float[])origPixels.get(index);
			return copy.clone();
		}
		else if (imageProcessor instanceof ByteProcessor)
		{
			byte[] copy = (byte[])origPixels.get(index);
			return copy.clone();
		}
		return null;
	}
	
	// save a copy of each channel's current pixels
	private void updateOrigPixels()
	{
		origPixels.clear();
		int num = fileWithEvent.getNumChannels();
		for (int i=0; i<num; ++i)
		{
			ImageProcessor imageProcessor = fileWithEvent.getProcessor(i);
			origPixels.add(PluginUtility.copyPixels(imageProcessor));
		}
	}
	public Object getOriginalPixels(int index)
	{
		// If no snapshot exists yet, one is taken on first use.
		if (origPixels.isEmpty())
			updateOrigPixels();
		return origPixels.get(index);
	}
	
	@Override
	public void paint(Graphics g)
	{
		super.paint(g);
		if (fileWithEvent == null)
			return;
		
		PluginUtility.prepareGraphicsForImage(g);
		Color saveColor = g.getColor();
		int x = 0;
		int y = 0;
		AffineTransform saveT = null;
		try {
			BufferedImage image = null;
			g.setColor(saveColor);
			
			if (scale != 1.0)
			{
				// The current transform is saved so it can be put back after drawing.
				saveT = ((Graphics2D)g).getTransform();
				double tY = saveT.getTranslateY();
				AffineTransform newT = new AffineTransform(saveT);
				newT.scale(scale, scale);
				newT.translate(0, tY);
				((Graphics2D)g).setTransform(newT);
			}
				
			image = useInterpolatedImage ? 
					fileWithEvent.getInterpolatedBufferedImageForChannel(channel, imageChannels, interpolationScale) :
					fileWithEvent.getBufferedImageForChannel(channel, imageChannels);
							
			g.drawImage(image, x, y, this);
			
			if (showEventNum) {
				g.setColor(imageChannels.get(channel).channelTextColor);
				g.setFont(new Font("Dialog", Font.BOLD, 12));
				// The label is drawn in the channel's text color at (2, 10) inside the image.
				g.drawString(fileWithEvent.getDisplayEventNumber(eventLength), x + imageMargin, y + margin);
			}
		} catch (Exception e) {	e.printStackTrace(); }
		
		// The transform is restored after the catch, so an exception during drawing does not leave
		// the graphics scaled.
		if (saveT != null)
			((Graphics2D)g).setTransform(saveT);
	}
}
