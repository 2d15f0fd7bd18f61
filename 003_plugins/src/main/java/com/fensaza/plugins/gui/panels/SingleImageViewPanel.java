package com.fensaza.plugins.gui.panels;

import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.model.FileWithEvent;
import com.fensaza.plugins.model.ImageFilters;
import com.fensaza.plugins.util.PluginUtility;
import com.treestar.lib.gui.FontUtil;
import com.treestar.lib.util.Pair;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

public class SingleImageViewPanel extends JPanel {

    protected ImageBrowser2 browser;

    public boolean useInterpolatedImage = true;

    public boolean showInterleavedMultiChannel = false;

    public final static int margin = 10;

    public final static int imageMargin = 2;

    public final static int scale = 4;

    private FileWithEvent lastFileWithEvent;

    private BufferedImage lastImage;

    private boolean lastImageInterp = true;

    private int lastSelectedChannel = -1;

    public SingleImageViewPanel(ImageBrowser2 imageBrowser) {
        browser = imageBrowser;
    }

    public void paint(Graphics g) {
        super.paint(g);
        PluginUtility.prepareGraphicsForImage(g);

        // Nothing is drawn but the black background, a message and the axes until the browser has
        // a file; the early return below skips all image work.
        FileWithEvent fwe = browser.getFileWithEvent();
        Dimension dim = getSize();

        g.setColor(Color.black);
        g.fillRect(0, 0, dim.width, dim.height);

        if (fwe == null) {
            g.setColor(Color.white);
            g.drawLine(0, 0, 0, dim.height);
            g.drawLine(0, dim.height - 1, dim.width, dim.height - 1);

            g.setFont(FontUtil.BoldSerif36);
            FontMetrics metrics = g.getFontMetrics();
            String msg = "No image file";
            Rectangle2D rect = metrics.getStringBounds(msg, g);
            g.drawString(msg, (int) (getWidth() / 2 - rect.getWidth() / 2.0), (int) (getHeight() - rect.getHeight()));
            return;
        }
        int x = margin;
        int y = margin;

        y += 12;  // spacing from above
        // get the filters that should be used to select which channels
        // will be used to make the image
        ImageFilters channels = browser.getImageFilters();
        ImageFilters iChannels = fwe.hasChannels() ? channels.getChannelFiltersInOverlayOrder() : channels;
        int selectedChannel = browser.selectedChannel;

        //select which image to display based on the options
        x = 0;
        y = 0;
        try {
            BufferedImage image = null;

            // Rebuilding the image is costly, so the last result is reused while the file,
            // interpolation flag and channel are all unchanged. The interleaved flag is not part
            // of this key, so toggling it alone does not force a rebuild.
            if (fwe == lastFileWithEvent
                    && lastImageInterp == useInterpolatedImage
                    && lastSelectedChannel == selectedChannel) {
                image = lastImage;
            } // if
            else {
                if (useInterpolatedImage) {
                    image = fwe.getInterpolatedBufferedImageForChannel(selectedChannel, iChannels, scale);
                } // end if
                else if (showInterleavedMultiChannel) {
                    image = fwe.getBufferedImageForInterleavedMultiChannels(iChannels);
                }//end if
                else {
                    image = fwe.getBufferedImageForChannel(selectedChannel, iChannels, 8.0);
                } //end else
                
                lastImage = image;
                lastFileWithEvent = fwe;
                lastImageInterp = useInterpolatedImage;
                lastSelectedChannel = selectedChannel;

                
                // Overlays are drawn into the cached image only when it is first built, so a cache
                // hit never paints them twice. scaleX and scaleY map source pixels to image
                // pixels; a 100-pixel-wide source rendered 400 wide gives 4.0.
                if (useInterpolatedImage) {
                    double scaleX = (double) image.getWidth() / fwe.getWidth();
                    double scaleY = (double) image.getHeight() / fwe.getHeight();
                    // draw images with different actions
                    browser.controller.imageDisplaySettings.augmentImage(image, fwe.regionMask, scaleX, scaleY);
                }
            }
            int w = image.getWidth();
            int h = image.getHeight();

            // center the image in the viewing pane if it is smaller than the pane
            int yOffset = 25;   // number of pixels the images are off center in the y-direction
            //          from the actual center of the image viewing windows
            dim = new Dimension(browser.getWidth() - browser.imagesPanel.getWidth() - 1, browser.getHeight() - browser.operationsPanel.getHeight() - browser.imageChannelsViewPanel.getHeight() - yOffset);
            // vertically scale if the image is too big
            boolean yScaled = false;
            // An image shorter than the area is centred vertically; a 300-high image in a 500-high
            // area gets y = 100.
            if (dim.height > h) {
                y = (dim.height - h) / 2;
            } else {
                // scale the image to the height of the display area
                int dimH = dim.height > 0 ? dim.height : 1;
                double newScale = (double) dimH / h;
                // scale both axis
                int newW = (int) (w * newScale);
                BufferedImage scaledImage = new BufferedImage(newW, dimH, BufferedImage.TYPE_INT_RGB);
                Graphics2D g2d = scaledImage.createGraphics();

                // setToScale replaces the whole transform, so the copied device transform does not
                // survive into the scale.
                AffineTransform newT = new AffineTransform(g2d.getTransform());
                newT.setToScale(newScale, newScale);
                g2d.setTransform(newT);
                g2d.drawImage(image, 0, 0, null);
                image = scaledImage;
                w = image.getWidth();
                h = image.getHeight();
                // Both the width and height are refreshed after this step, so the width branch
                // below reads the scaled size.
                yScaled = true;
            }
            //Horizontally scale the image
            if (dim.width > w) {
                // horizontally center the image
                x = (dim.width - w) / 2;
                // check if we also need to scale vertically and horizontally
                if (!yScaled && ML_GUI_Mgr.autoScaleSingleImageViewPanel) {
                    int dimW = dim.width > 0 ? dim.width : 1;
                    double newScale = (double) dimW / w;
                    // Scale both axis
                    int newW = dim.width;
                    int newH = (int) (h * newScale);
                    int dimH = dim.height > 0 ? dim.height : 1;
                    // When filling the width would make the image too tall, the scale factor is
                    // taken from the height instead, and the buffer is sized to the display
                    // height.
                    if (dim.height < newH) {
                        // scaled to full width the image would be too tall,
                        // so scale it to the display height instead
                        newScale = (double) dimH / h;
                        newW = (int) (w * newScale);
                        newH = dimH;
                        y = 0;
                    } //if
                    BufferedImage scaledImage = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g2d = scaledImage.createGraphics();

                    AffineTransform newT = new AffineTransform(g2d.getTransform());
                    newT.setToScale(newScale, newScale);
                    g2d.setTransform(newT);
                    g2d.drawImage(image, 1, 0, null);
                    image = scaledImage;
                    // Re-centre using the scaled width, since newW may now be smaller than the
                    // area.
                    x = (dim.width - image.getWidth()) / 2;
                    h = image.getHeight();
                    if (dimH > h) {
                        y = (dimH - h) / 2;
                    } //if
                } //if
            } else {
                // scale horizontally to the the width of the display area
                int dimW = dim.width > 0 ? dim.width : 1;
                double newScale = (double) dimW / w;
                // scale the y-axis
                int newH = (int) (h * newScale);
                if (newH <= 0) {
                    newH = 1;
                } //if
                BufferedImage scaledImage = new BufferedImage(dimW, newH, BufferedImage.TYPE_INT_RGB);
                Graphics2D g2d = scaledImage.createGraphics();

                AffineTransform newT = new AffineTransform(g2d.getTransform());
                newT.setToScale(newScale, newScale);
                g2d.setTransform(newT);
                g2d.drawImage(image, 1, 0, null);
                image = scaledImage;
                h = image.getHeight();
                // center vertically, treating a non-positive display height as 1
                int dimH = dim.height > 0 ? dim.height : 1;
                if (dimH > h) {
                    y = (dimH - h) / 2;
                } //if
            } //if

            // draw the image on the screen
            g.drawImage(image, x, y, this);

            // draw the left and bottom axes
            dim = getSize();
            g.setColor(Color.white);
            g.drawLine(0, 0, 0, dim.height);
            g.drawLine(0, dim.height - 1, dim.width, dim.height - 1);

        } //try
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The image is always rendered interpolated at the fixed scale, whatever mode the panel shows,
     * and is written as PNG. A failed write is only printed, and the file and size are still
     * returned. This method assumes the browser has a file.
     */
    public Pair<File, Dimension> saveImages() {
        FileWithEvent fwe = browser.getFileWithEvent();
        Dimension dim = fwe.getInterpolatedImageSize(scale);
        ImageFilters channels = browser.getImageFilters();
        ImageFilters iChannels = fwe.hasChannels() ? channels.getChannelFiltersInOverlayOrder() : channels;
        int selectedChannel = browser.selectedChannel;
        final BufferedImage im = browser.getFileWithEvent().getInterpolatedBufferedImageForChannel(selectedChannel, iChannels, scale);
        double scaleX = (double) im.getWidth() / fwe.getWidth();
        double scaleY = (double) im.getHeight() / fwe.getHeight();

        // draw images with different actions
        browser.controller.imageDisplaySettings.augmentImage(im, browser.getFileWithEvent().regionMask, scaleX, scaleY);

        final Graphics g = im.getGraphics();
        // Set anti-aliasing hint for Graphics2D
        ((Graphics2D) g).setRenderingHint(
                RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        File newFile = browser.controller.cellViewPlugin.getNewImagesFile();
        try {
            ImageIO.write(im, "png", newFile);
        } //try
        catch (IOException e) {
            e.printStackTrace();
        } //catch

        return new Pair(newFile, dim);
    }

    /**
     * Dropping the cached file forces the next paint to rebuild the image.
     */
    public void clear() {
        lastImage = null;
        lastFileWithEvent = null;
    }
}//end class
