/*
 * Paints one row per image channel of the current event in overlay order, with the channel name
 * and overlay or region-mask details beside each image, and maps mouse presses back to a channel.
 * paint walks the overlay-ordered channels, skips disabled ones when
 * ML_GUI_Mgr.hideDisabledImageChannels is set, and moves down by each image height (at least
 * minTextHeight) plus imageMargin and a one-pixel separator. getImagesHeight and handleMouseClick
 * rebuild that row pitch from the event height and filter tool scale, so all three must change
 * together. A press selects the channel, sets the controller's editingRegionMask flag and the
 * shared imageDisplaySettings, may toggle region-mask use for a channel, then calls adjust and
 * repaints. The next paint passes imageDisplaySettings to getBufferedImage.
 */
package com.fensaza.plugins.gui.panels;

import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.gui.ImageFilterTool;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.model.ChannelFilters;
import com.fensaza.plugins.model.FileWithEvent;
import com.fensaza.plugins.model.ImageDisplaySettings;
import com.fensaza.plugins.model.ImageFilters;
import com.fensaza.plugins.model.ImageOverlayType;
import com.fensaza.plugins.util.PixelStats;
import com.fensaza.plugins.util.PluginUtility;
import com.fensaza.plugins.util.SamplePixelStats;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Panel to display all the channel images for an event, in overlay order going
 * down from the top, with the merged image at the bottom.
 */
public class ImageChannelsPanel extends JPanel implements MouseListener {
    private ImageFilterTool imageFilterTool;
    /**
     * Shared between the mouse handler, which resets and sets it on each press, and paint, which
     * passes it to getBufferedImage.
     */
    public ImageDisplaySettings imageDisplaySettings = new ImageDisplaySettings();

    /**
     * Images are drawn at x = margin; the first image starts at margin + 27, which
     * handleMouseClick subtracts from the click position.
     */
    public static final int margin = 10;
    public static final int imageMargin = 2;
    public static final int minTextHeight = 30;
    public static final int extraSpacing = 15;

    public ImageChannelsPanel(ImageFilterTool ift) {
        imageFilterTool = ift;

        addMouseListener(this);
        setOpaque(false);
        setBackground(Color.black);
        setToolTipText("Click with shift key down to modify region mask threshold and smoothing");
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        FileWithEvent fileWithEvent = imageFilterTool.controller.fileWithEvent;
        // With no event loaded, only the default component painting is done.
        if (fileWithEvent == null)
            return;

        PluginUtility.prepareGraphicsForImage(g);

        Color saveColor = g.getColor();
        final int x = margin;
        int y = margin;

        g.setColor(Color.gray);
        // The gray fill covers whatever super.paint drew, across the whole component.
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(Color.black);
        g.setFont(new Font("Dialog", Font.BOLD, 12));
        String eventName =	"Event #: " + fileWithEvent.getDisplayEventNumber(imageFilterTool.controller.cellViewPlugin.eventToFileMapping.eventLength);
        eventName += "           (" + fileWithEvent.getWidth() + " x " + fileWithEvent.getHeight() + " pixels)";
        g.drawString(eventName, x + imageMargin, y + 10);
        // The 27-pixel title band must match the margin + 27 offset in handleMouseClick, or clicks
        // map to the wrong row.
        y += 27;

        int offset = 17;

        ChannelFilters filters = imageFilterTool.controller.imageFilters.getFirstEnabledChannelFiltersInOverlayOrder();
        // The overlay position of the first enabled channel, or 0 when no channel is enabled;
        // under Solid overlay that channel gets no percentage line.
        int firstEnabledIndex = (filters == null) ? 0 : filters.overlayOrder;

        SamplePixelStats samplePixelStats = imageFilterTool.controller.cellViewPlugin.eventToFileMapping.samplePixelStats;

        try {
            BufferedImage image = null;
            ImageFilters channels = imageFilterTool.controller.imageFilters;
            int selectedChannel = imageFilterTool.controller.selectedChannel;
            double filterToolScale = imageFilterTool.getFilterToolScale();

            if (fileWithEvent.hasChannels()) {

                ImageFilters iChannels = channels.getChannelFiltersInOverlayOrder();
                boolean isSolidOverlay = iChannels.overlayType == ImageOverlayType.Solid;
                boolean isBlendedOverlay = iChannels.overlayType == ImageOverlayType.AdditiveBlending;

                // Used only to choose between one and two text lines for the region-mask details.
                double toolScale = ML_Mgr.getInstance(imageFilterTool.getWorkspace()).filterToolScale;

                for (int i = 0; i < iChannels.size(); i++) {
                    // The last entry in overlay order is the merged overlay image.
                    boolean isOverlay = i == (iChannels.size() - 1);

                    ChannelFilters imageChannel = iChannels.get(i);
                    // Skipped rows do not move y, so later channels move up with no gap.
                    if (!ML_GUI_Mgr.hideDisabledImageChannels || imageChannel.enabled) {
                        // if hiding diabled image channels, only process enabled image channels

                        g.setColor(saveColor);
                        int index = imageChannel.channel;
                        // The per-channel try lets one failing image be logged while the rest are
                        // still drawn.
                        try {
                            image = fileWithEvent.getBufferedImage(index, filterToolScale, channels, imageDisplaySettings);
                            if (image != null) {
                                g.drawImage(image, x, y, null);

                                int imageWidth=image.getWidth();
                                int imageHeight=image.getHeight();

                                // if it's the selection channel then draw a box around the image
                                if (imageChannel.channel == selectedChannel) {
                                    g.setColor(Color.red);
                                    g.drawRect(x,y,imageWidth,imageHeight);
                                    g.drawRect(x+1,y+1,imageWidth-2,imageHeight-2);
                                    g.drawRect(x+2,y+2,imageWidth-4,imageHeight-4);
                                }

                                // if it's a disabled channel, draw an X through the channel
                                if (!imageChannel.enabled) {
                                    g.setColor(Color.yellow);
                                    g.drawLine(x, y, x + imageWidth, y + imageHeight);
                                    g.drawLine(x + imageWidth, y, x, y + imageHeight);
                                }

                                // if using region mask channel, indicate channel# as the "region mask" channel
                                if (iChannels.useRegionMask && imageChannel.isRegionMaskChannel) {
                                    g.setColor(Color.orange);
                                    g.fillOval(x + imageWidth - 10, y + 5, 5, 5);
                                }

                                g.setColor(Color.black);
                                // draw the channel name
                                String chanName = imageFilterTool.channelNames.get(i).getText();
                                int txtY = y + 10 + imageMargin;
                                g.drawString(chanName, x + imageWidth + 10, txtY);

                                // draw the overlay threshold (Solid) or opacity, unless the overlay type is additive blending
                                if (!isOverlay && ((!isSolidOverlay || i != firstEnabledIndex)) && iChannels.overlayType != ImageOverlayType.AdditiveBlending) {
                                    txtY += offset;
                                    float val = isSolidOverlay ? imageChannel.overlayThreshold : imageChannel.overlayOpacity;
                                    chanName = "Overlay: " + Integer.toString((int) (val * 100)) + " %";
                                    g.drawString(chanName, x + imageWidth + 10, txtY);
                                }

                                // draw if it is the region mask channel, and if so the region mask threshold
                                if (!isOverlay && iChannels.useRegionMask && imageChannel.isRegionMaskChannel) {
                                    txtY += offset;
                                    // With findBestMaskThreshold set, the threshold shown is the
                                    // one held in the event's region mask rather than the
                                    // channel's own setting.
                                    float threshold = channels.findBestMaskThreshold ? fileWithEvent.regionMask.regionMaskThreshold : imageChannel.regionMaskThreshold;
                                    String txt1 = "Mask Threshold: " + PixelStats.decFormat.format(threshold) + " ";
                                    String txt2 = "Smoothing: " + imageChannel.regionMaskSmoothing;
                                    String txt = null;
                                    // Above a scale of 1.2 the threshold and smoothing go on
                                    // separate lines; otherwise they share one line.
                                    if (toolScale > 1.2) {
                                        g.drawString(txt1, x + imageWidth + 10, txtY);
                                        txtY += offset;
                                        txt = txt2;
                                    } else {
                                        txt = txt1 + txt2;
                                    }
                                    g.drawString(txt, x + imageWidth + 10, txtY);
                                }

                                // draw the subregions size threshold in the overlay channel
                                if (imageDisplaySettings.drawSubRegions && isOverlay) {
                                    txtY += offset;
                                    String txt = "Min Subregion Size: " + channels.subRegionSizeThreshold;
                                    g.drawString(txt, x + imageWidth + 10, txtY);
                                }

                                // Rows are at least minTextHeight tall so the text fits: a
                                // 20-pixel image advances y by 30 + 2, then 1 more for the
                                // separator, 33 in all.
                                y += Math.max(imageHeight, minTextHeight) + imageMargin;
                                g.setColor(Color.white);
                                g.drawLine(0, y, this.getWidth(), y);
                                y++;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // if no channels then display brightfield
                image = fileWithEvent.getBufferedImageForChannel(0, channels, filterToolScale);
                // With no channels, channel 0 is drawn once at the top with no labels or row
                // decorations.
                g.drawImage(image, x, y, this);
            }
        } catch (Exception e) {
            // An exception outside the per-channel block is logged and the rest of the paint is
            // skipped.
            e.printStackTrace();
        }
    }

    public void applyFilters() {
        // Filters are applied before the repaint so the redrawn images reflect them.
        imageFilterTool.applyFilters();

        repaint();
    }

    public int getImagesHeight() {
        // Starts from 22 pixels of margin, then adds one scaled row pitch per visible channel.
        // Height 100, scale 0.5 and 3 channels give 22 + (50 + 1 + 2) * 3 = 181.
        double h = margin * 2.2;
        int imageHeight = imageFilterTool.controller.fileWithEvent.getHeight();
        imageHeight = (int) (Math.max(imageHeight, minTextHeight) * imageFilterTool.getFilterToolScale());

        // Counts channels by the same hide-disabled rule that paint uses to skip rows.
        int num = ML_GUI_Mgr.hideDisabledImageChannels ? imageFilterTool.controller.imageFilters.getNumEnabledChannels() : imageFilterTool.controller.imageFilters.size();
        h += (imageHeight + 1 + imageMargin) * num;

        return (int)h;
    }

    // The actual handler for a mouse click
    private void handleMouseClick(MouseEvent event) {
        // Shift, Meta and Ctrl are read from the extended modifier masks of the press.
        boolean isShift = (event.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;
        boolean isOther = (event.getModifiersEx() & InputEvent.META_DOWN_MASK) != 0;
        boolean isCntl = (event.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0;
        FileWithEvent fileWithEvent = imageFilterTool.controller.fileWithEvent;
        if (fileWithEvent == null)
            return;

        // determine which channel was clicked on (images start below the event title)
        int y = event.getY();
        // Converts the press into a visible row number. Height 100 at scale 1 gives a pitch of
        // 103, so y = 150 becomes (150 - 37) / 103 = 1, the second row. A press slightly above the
        // images gives a small negative value that integer division truncates to 0.
        y -= margin + 27;
        int h = Math.max((int) (fileWithEvent.getHeight() * imageFilterTool.getFilterToolScale()), minTextHeight);
        y /= (h + imageMargin + 1);

        int num = ML_GUI_Mgr.hideDisabledImageChannels ? imageFilterTool.controller.imageFilters.getNumEnabledChannels() : imageFilterTool.controller.imageFilters.size();
        // Presses below the last image are clamped to the last visible row.
        if (y > num - 1)
            y = num - 1;

        int index = y; // channel

        // map the clicked row to its overlay index, skipping hidden disabled channels
        if (ML_GUI_Mgr.hideDisabledImageChannels) {
            // Walks overlay order and counts down only on enabled channels, so index skips hidden
            // rows. With enabled, disabled, enabled and row 1, the loop stops at index 2.
            index = 0;
            ImageFilters iChannels = imageFilterTool.getImageChannelsInOverlayOrder();
            for (ChannelFilters filters : iChannels) {
                if (filters.enabled) {
                    y--;
                    if (y < 0)
                        break;
                }
                index++;
            }
        }

        // Turns the overlay position into the channel number; if no filters are found, index stays
        // the overlay position.
        ChannelFilters filters = imageFilterTool.controller.imageFilters.getChannelFiltersAtOverlayIndex(index);
        if (filters != null)
            index = filters.channel;

        // A Ctrl-press leaves the selected channel unchanged.
        if (!isCntl) {
            imageFilterTool.channelSelected(index);
        }

        boolean isOverlay = (index == (imageFilterTool.controller.imageFilters.size() - 1));
        // Region-mask editing needs Shift, region masks in use, and either the overlay channel or
        // the region-mask channel.
        boolean editRegionMask = isShift && imageFilterTool.controller.imageFilters.useRegionMask && (isOverlay || filters.isRegionMaskChannel);
        imageFilterTool.controller.editingRegionMask = editRegionMask;

        boolean isShiftMetaOnRegions = editRegionMask && isOther;
        // Reset on every press so display flags from an earlier press do not carry over;
        // subregions are drawn only while editing the region mask.
        imageDisplaySettings.reset();
        imageDisplaySettings.drawSubRegions = editRegionMask;
        // Shift+Meta on a region-mask row also draws subregion edges, centroids and connections.
        if (isShiftMetaOnRegions) {
            imageDisplaySettings.drawSubRegionEdges = true;
            imageDisplaySettings.drawSubRegionCentroids = true;
            imageDisplaySettings.drawSubRegionConnections = true;
        } else if (!isOverlay && imageFilterTool.controller.imageFilters.useRegionMask && isCntl) {
            // user is toggling region mask channel use on/off, unless the lightloss channel is selected
            boolean isLightLoss = imageFilterTool.controller.imageFilters.getLightLossIndex() == index;
            // Ctrl-press toggles whether this channel is used for the region mask, except for the
            // light-loss channel.
            if (!isLightLoss)
                imageFilterTool.controller.toggleRegionMaskChannelEnable(index);
        }

        // Presses are handled, so a double click first runs the single-press path and then, on the
        // second press, this one as well.
        if (event.getClickCount() == 2)
            imageFilterTool.channelDoubleClicked(index);

        imageFilterTool.adjust();
        repaint();
    }

    @Override
    public void mouseClicked(MouseEvent event) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Handling presses rather than clicks means a press still counts when the mouse moves
        // before release.
        handleMouseClick(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }
}
