/*
 * Draws the selected event's channel images on a black panel: a header with the event number,
 * pixel size and filter set name, then one image per enabled channel, wrapped into rows of
 * maxNumChannelsPerRow. paint, calculateSize and handleMouseClick each pick the same scale: 1 when
 * the event is taller than imageHeightThreshold, otherwise imageScale. A mouse press maps its
 * position to the enabled channel drawn there and updates the browser's selected channel and
 * single image view flags. saveImages renders paint into an offscreen image and writes a PNG.
 * updateScale copies the GUI manager settings into visibility, scale and row width.
 */
package com.fensaza.plugins.gui.panels;

import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.model.ChannelFilters;
import com.fensaza.plugins.model.FileWithEvent;
import com.fensaza.plugins.model.ImageFilters;
import com.fensaza.plugins.util.PluginUtility;
import com.treestar.lib.util.Pair;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * Panel showing channel images for the currently selected event
 *
 */
public class ImageChannelsViewPanel extends JPanel implements MouseListener {

	/**
	 * textHeight is both the header baseline and the step per text line, so channel images start
	 * at y = 2 * textHeight = 40.
	 */
	public static final int margin = 10, imageMargin = 2, textHeight = 20, maxNumChannelsPerRowScale1 = 9, maxNumChannelsPerRowScale2 = 5;
	/**
	 * Starts at the scale-2 value to match the default imageScale of 2; updateScale changes it.
	 */
	public int maxNumChannelsPerRow = maxNumChannelsPerRowScale2;
	/**
	 * Events taller than this are always drawn at scale 1, whatever imageScale is.
	 */
	public static final int imageHeightThreshold = 200;
	private Font eventNumTextFont;
	private Font pixelsTextFont;
	private Font channelsTextFont;
	public int imageScale = 2; // 1 for small, 2 for default
	protected ImageBrowser2 browser;

	public ImageChannelsViewPanel(final ImageBrowser2 browser) {
		this.browser = browser;
		addMouseListener(this);
		setToolTipText("Click on channel to display (hold shift key to remove interpolation)");

		this.eventNumTextFont = new Font(Font.DIALOG, Font.BOLD, 14);
		this.pixelsTextFont = new Font(Font.DIALOG, Font.ITALIC, 12);
		this.channelsTextFont = new Font(Font.DIALOG, Font.BOLD, 9);
	}

	@Override
	public void paint(final Graphics g) {
		super.paint(g);
		FileWithEvent fileWithEvent = browser.getFileWithEvent();
		final Color saveColor = g.getColor();
		int x = margin, y = textHeight;
		g.setColor(Color.black);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(Color.white);
		g.drawLine(0, 0, 0, getHeight());
		// With no event, only the background and the white left edge line are drawn.
		if (fileWithEvent == null) {
			return;
		}
		PluginUtility.prepareGraphicsForImage(g);

		g.setFont(eventNumTextFont);
		String evt = "Event #: " + fileWithEvent.getDisplayEventNumber(browser.controller.cellViewPlugin.eventToFileMapping.eventLength);
		g.drawString(evt, x + 2, y);
		g.setFont(pixelsTextFont);
		String pixels = "(" + fileWithEvent.getWidth() + " x " + fileWithEvent.getHeight() + " pixels)";
		final ImageFilters channels = browser.getImageFilters();
		pixels += "      " + channels.name + " Filters";
		g.drawString(pixels, x + 2 + 150, y);

		// Channel names use the 9-point font at scale 1 and the 14-point bold font otherwise.
		if (this.imageScale == 1)
			g.setFont(channelsTextFont);
		else
			g.setFont(eventNumTextFont);
		y += textHeight;
		try {
			BufferedImage image = null;
			if (fileWithEvent.hasChannels()) {
				final ImageFilters iChannels = channels.getChannelFiltersInOverlayOrder();
				int ct = 0;
				for (int i = 0; i < iChannels.size(); i++) {
					// Only the last channel in overlay order gets the reordered filter list; the
					// others are rendered with the browser's filters as they are.
					final boolean isOverlay = (i == iChannels.size() - 1);
					final ChannelFilters imageChannel = iChannels.get(i);
					if (imageChannel.enabled) {
						g.setColor(saveColor);
						final int index = imageChannel.channel;
						try {
							// For example, a 250-pixel-high event gives scale 1, while a
							// 100-pixel-high event with imageScale 2 gives scale 2.
							final int scale = fileWithEvent.getHeight() > imageHeightThreshold ? 1 : imageScale;
							image = fileWithEvent.getInterpolatedBufferedImageForChannel(index, isOverlay ? iChannels : channels,
									scale);
							if (image != null) {
								g.drawImage(image, x, y, null);
								final int imageWidth = image.getWidth(), imageHeight = image.getHeight();
								g.setColor(Color.gray);
								g.drawRect(x - 1, y - 1, imageWidth + 2, imageHeight + 2);
								g.setColor(Color.white);
								final Shape saveClip = g.getClip();
								// The clip limits each name to the image width less 10 pixels on
								// each side, so a long name is cut off rather than drawn over the
								// next image.
								g.setClip(x + 10, y + imageHeight, imageWidth - 20, 80);
								g.drawString(imageChannel.channelName, x + 10, y + imageHeight + 20);
								g.setClip(saveClip);
								x += (imageWidth + imageMargin);
								ct++;
								// At scale 2, after the fifth image x returns to margin and y
								// moves down by the image height plus 40.
								if (ct >= maxNumChannelsPerRow) {
									x = margin;
									y += imageHeight + textHeight + 20;
									ct = 0;
								}
							}
						} catch (final Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				// Without channels, channel 0 is drawn once at imageScale and the height threshold
				// is not applied.
				image = fileWithEvent.getBufferedImageForChannel(0, channels, this.imageScale);
				g.drawImage(image, x, y, this);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: 7 enabled channels of 64x64 at 5 per row give a height of 64+20+50 plus 64+20+30,
	 * which is 248, and a width of max(64*5+30, 500), which is 500.
	 */
	public Dimension calculateSize() {
		final FileWithEvent fileWithEvent = browser.getFileWithEvent();
		Dimension dim = null;
		if (fileWithEvent == null) {
			dim = new Dimension(600, 50);
		} else {
			final int num = browser.getImageFilters().getNumEnabledChannels();
			final int scale = fileWithEvent.getHeight() > imageHeightThreshold ? 1 : imageScale;
			final Dimension imageDim = fileWithEvent.getInterpolatedImageSize(scale);
			int height = imageDim.height + textHeight + 50;
			if (num > maxNumChannelsPerRow)
				height += imageDim.height + textHeight + 30;
			final int minWidth = Math.max(imageDim.width * Math.min(num, maxNumChannelsPerRow) + 30, 500);
			dim = new Dimension(minWidth, height);
		}
		return dim;
	}

	private void handleMouseClick(final MouseEvent event) {
		final FileWithEvent fileWithEvent = browser.getFileWithEvent();
		if (fileWithEvent == null)
			return;
		// Subtracting margin makes x relative to the first image column.
		final int x = event.getX() - margin, y = event.getY();
		// images start below the two text lines
		if (y < (textHeight + textHeight))
			return;
		final int scale = fileWithEvent.getHeight() > imageHeightThreshold ? 1 : imageScale;
		final Dimension imageDim = fileWithEvent.getInterpolatedImageSize(scale);
		final int xIndex = x / (imageDim.width + imageMargin);
		if (xIndex >= maxNumChannelsPerRow)
			return;
		// The row pitch of image height plus two text heights equals paint's imageHeight +
		// textHeight + 20 while textHeight is 20.
		final int yIndex = (y - textHeight - textHeight) / (imageDim.height + textHeight + textHeight);
		final ImageFilters iChannels = browser.getImageFilters().getChannelFiltersInOverlayOrder();
		// This is a position in the drawn grid; for example, with 5 per row, column 1 of row 1
		// gives 6.
		int index = xIndex + (yIndex) * maxNumChannelsPerRow;
		if (index < 0 || index >= iChannels.size())
			return;

		int ct = 0;
		// Only enabled channels occupy cells, so the position is counted against enabled entries
		// and then replaced by that entry's channel number.
		for (final ChannelFilters channel : iChannels) {
			if (!channel.enabled)
				continue;
			if (ct == index) {
				index = channel.channel;
				break;
			}
			ct++;
		}
		// ct stays below the enabled count only when the loop stopped at a matching channel.
		if (ct < browser.getImageFilters().getNumEnabledChannels()) {
			browser.selectedChannel = index;
			final boolean shift = ((event.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) != 0);
			final boolean ctl = ((event.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0);
			// A Ctrl-press on the channel whose number equals the last position in overlay order
			// shows interleaved channels without interpolation; otherwise holding Shift turns
			// interpolation off.
			if (index == iChannels.size() - 1 && ctl) {
				browser.singleImageViewPanel.useInterpolatedImage = false;
				browser.singleImageViewPanel.showInterleavedMultiChannel = true;
			} else {
				browser.singleImageViewPanel.useInterpolatedImage = !shift;
				browser.singleImageViewPanel.showInterleavedMultiChannel = false;
			}
			browser.singleImageViewPanel.repaint();
		}

	}

	@Override
	public void mouseClicked(final MouseEvent event) {
	}

	@Override
	public void mousePressed(final MouseEvent event) {
		// Selection happens on press; mouseClicked does nothing.
		handleMouseClick(event);
	}

	@Override
	public void mouseReleased(final MouseEvent event) {
	}

	@Override
	public void mouseEntered(final MouseEvent event) {
	}

	@Override
	public void mouseExited(final MouseEvent event) {

	}

	/**
	 * Paints at calculateSize onto a new RGB image and writes it next to the plugin's new images
	 * file, with "Channels." added to the front of the name; a write error is only printed, and
	 * the pair is still returned.
	 */
	public Pair<File, Dimension> saveImages() {
		final Dimension dim = calculateSize();
		final BufferedImage image = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_RGB);
		final Graphics g = image.getGraphics();
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		paint(g);
		File newFile = browser.controller.cellViewPlugin.getNewImagesFile();
		newFile = new File(newFile.getParentFile(), "Channels." + newFile.getName());
		try {
			ImageIO.write(image, "png", newFile);
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return new Pair<File, Dimension>(newFile, dim);
	}

	public void updateScale() {
		setVisible(ML_GUI_Mgr.showMainChannelsView);
		imageScale = ML_GUI_Mgr.mainChannelsViewScale;
		// Scale values other than 1 or 2 leave maxNumChannelsPerRow as it was.
		if (imageScale == 1)
			maxNumChannelsPerRow = maxNumChannelsPerRowScale1;
		else if (imageScale == 2)
			maxNumChannelsPerRow = maxNumChannelsPerRowScale2;
	}
}
