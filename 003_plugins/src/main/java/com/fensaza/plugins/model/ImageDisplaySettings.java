/*
 * Holds the flags and colors that decide which region-mask details are drawn over a cell image,
 * and draws them. augmentImage paints onto the image's own Graphics in the mask's pixel
 * coordinates and can add sub-region count and threshold text. The four-argument version scales
 * every coordinate by scaleX and scaleY for an enlarged image and draws no text. getElement and
 * setElement save and restore the flags and colors as an XML element. reset turns off the label
 * and drawing flags other than drawSubRegions.
 */
package com.fensaza.plugins.model;

import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.util.PixelStats;
import com.treestar.lib.gui.color.ColorUtil;
import com.treestar.lib.xml.SElement;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Supports fine control of how images are shown in CellView. Additionally,
 * results can be readily saved to and loaded from XML
 *
 */
public class ImageDisplaySettings
{

    public ImageDisplaySettings()
    {
    }

    /**
     * When true, display an overlay of image sub-regions
     */
    public boolean drawSubRegions = false;
    /**
     * Used for the color of the background mask if provided
     */
    public Color backgroundMaskColor;

    /**
     * Defines the color of the edges to show when subRegion edges are shown
     */
    public Color edgesColor = Color.black;
    /**
     * Defines the color of the connections to show when subRegion connections
     * are shown
     */
    public Color connectionsColor = Color.red;
    /**
     * Defines the centroid color
     */
    public Color centroidColor = Color.black;

    /**
     * When true, display the number of identified subregions
     */
    public boolean showNumberOfSubRegions = false;

    /**
     * When true, display the threshold value
     */
    public boolean showPixelThresholdValue = false;

    /**
     * When true, display the subRegion edges
     */
    public boolean drawSubRegionEdges = false;

    /**
     * When true, display the subRegion centroids
     */
    public boolean drawSubRegionCentroids = false;

    /**
     * When true, display the subRegion connections
     */
    public boolean drawSubRegionConnections = false;

    /**
     * drawSubRegions and the colors are left as they are.
     */
    public void reset()
    {
        this.showNumberOfSubRegions = false;
        this.showPixelThresholdValue = false;
        this.drawSubRegionEdges = false;
        this.drawSubRegionCentroids = false;
        this.drawSubRegionConnections = false;
    }

    /**
     * Adds information such as centroids and connections to an image using
     * current settings
     *
     * @param image - the image to display information on
     * @param regionMask - the RegionMask to display
     */
    public void augmentImage(BufferedImage image, RegionMask regionMask)
    {
        // getAvgDistance is called only when connections are drawn; its return value is not used
        // here.
        if (drawSubRegionConnections)
        {
            regionMask.getAvgDistance();
        }

        // Drawing goes straight into the image's pixels; setPaintMode makes each stroke overwrite
        // the existing pixels rather than XOR with them.
        Graphics g = image.getGraphics();
        g.setPaintMode();

        // Both text labels are suppressed while ML_GUI_Mgr.showEventNums is set, whatever their
        // own flags say.
        final boolean showNumSubRegions = showNumberOfSubRegions && (!ML_GUI_Mgr.showEventNums);
        final boolean showThreshold = showPixelThresholdValue && (!ML_GUI_Mgr.showEventNums);

        if (showNumSubRegions)
        {
            g.setFont(new Font("Dialog", Font.BOLD, 11));
            g.setColor(Color.white);
            String num = "" + regionMask.subRegionsMap.size();
            // The count text sits at the top-left, with its baseline 10 pixels down.
            g.drawString(num, 3, 10);
        }
        if (showThreshold)
        {
            g.setFont(new Font("Dialog", Font.BOLD, 11));
            g.setColor(Color.white);
            String thresh = "" + PixelStats.decFormat.format(regionMask.regionMaskThreshold);
            FontMetrics fm = g.getFontMetrics();
            Rectangle2D rect = fm.getStringBounds(thresh, g);
            // Right-aligns the threshold with a 2-pixel margin, using the mask's width rather than
            // the image's: width 100 and a 20-pixel-wide string put it at x = 78.
            int x = (int) (regionMask.width - rect.getWidth()) - 2;
            g.drawString(thresh, x, 10);
        }

        if (drawSubRegionCentroids)
        {
            g.setColor(centroidColor);
            // Each centroid gets a plus sign with 5-pixel arms, 11 pixels across.
            int sz = 5;
            for (RegionMask.SubRegionInfo info : regionMask.subRegionsMap.values())
            {
                Point c = info.getCentroid();
                g.drawLine(c.x, c.y - sz, c.x, c.y + sz);
                g.drawLine(c.x - sz, c.y, c.x + sz, c.y);
            }
        }

        if (drawSubRegionEdges)
        {
            g.setColor(edgesColor);
            for (RegionMask.SubRegionInfo info : regionMask.subRegionsMap.values())
            {
                for (Point pt : info.getEdges())
                {
                    int sz = 1;
                    // Marks the pixel left of and the pixel above each edge point, not the point
                    // itself: an edge at (10,10) fills (9,10) and (10,9).
                    g.fillRect(pt.x - sz, pt.y, 1, 1);
                    g.fillRect(pt.x, pt.y - sz, 1, 1);
                }
            }
        }

        if (drawSubRegionConnections)
        {
            g.setColor(connectionsColor);
            for (List<Point> centroidLine : regionMask.edgePointsOnCentroidLines)
            {
                // Only lines with exactly two points form a segment; all others are skipped.
                if (centroidLine.size() != 2)
                {
                    continue;
                }

                int x1 = centroidLine.get(0).x;
                int y1 = centroidLine.get(0).y;
                int x2 = centroidLine.get(1).x;
                int y2 = centroidLine.get(1).y;
                g.drawLine(x1, y1, x2, y2);
            }
        }
    }

    /**
     * Scaled variant for a display enlarged from the mask: each mask coordinate is multiplied by
     * scaleX or scaleY and truncated to int, so a centroid at (7,3) with scale 2.5 lands at
     * (17,7). A null mask or null map fields skip their part instead of failing.
     */
    public void augmentImage(BufferedImage image, RegionMask regionMask, double scaleX, double scaleY)
    {
        if (regionMask == null)
        {
            return;
        }

        if (drawSubRegionConnections)
        {
            regionMask.getAvgDistance();
        }

        Graphics2D g = (Graphics2D) image.getGraphics();
        g.setPaintMode();

        if (drawSubRegionCentroids && regionMask.subRegionsMap != null)
        {
            g.setColor(centroidColor);
            // A larger cross (10-pixel arms) and a 3-pixel stroke keep centroids visible at the
            // enlarged scale; the previous stroke is restored afterwards.
            int sz = 10;

            Stroke saveStroke = g.getStroke();
            g.setStroke(new BasicStroke((float) 3));
            for (RegionMask.SubRegionInfo info : regionMask.subRegionsMap.values())
            {
                Point c = info.getCentroid();
                int cx = (int) (c.x * scaleX);
                int cy = (int) (c.y * scaleY);
                g.drawLine(cx, cy - sz, cx, cy + sz);
                g.drawLine(cx - sz, cy, cx + sz, cy);
            }
            g.setStroke(saveStroke);
        }

        if (drawSubRegionEdges && regionMask.subRegionsMap != null)
        {
            g.setColor(edgesColor);
            for (RegionMask.SubRegionInfo info : regionMask.subRegionsMap.values())
            {
                // Edge square size follows the scale: scale 2.5 gives 2-pixel squares, and any
                // scale under 1.25 gives zero size, so nothing is filled.
                int sx = (int) (scaleX / 1.25);
                int sy = (int) (scaleY / 1.25);
                for (Point pt : info.getEdges())
                {
                    int sz = 1;
                    int ptx = (int) (pt.x * scaleX);
                    int pty = (int) (pt.y * scaleY);
                    g.fillRect(ptx - sz, pty, sx, sy);
                    g.fillRect(ptx, pty - sz, sx, sy);
                }
            }
        }

        if (drawSubRegionConnections && regionMask.edgePointsOnCentroidLines != null)
        {
            g.setColor(connectionsColor);
            Stroke saveStroke = g.getStroke();
            // Connections use a 4-pixel stroke, which is restored after the loop.
            g.setStroke(new BasicStroke((float) 4));
            for (List<Point> centroidLine : regionMask.edgePointsOnCentroidLines)
            {
                if (centroidLine.size() != 2)
                {
                    continue;
                }

                int c1x = centroidLine.get(0).x;
                int c1y = centroidLine.get(0).y;
                int c2x = centroidLine.get(1).x;
                int c2y = centroidLine.get(1).y;
                c1x = (int) (c1x * scaleX);
                c1y = (int) (c1y * scaleY);
                c2x = (int) (c2x * scaleX);
                c2y = (int) (c2y * scaleY);

                g.drawLine(c1x, c1y, c2x, c2y);
            }
            g.setStroke(saveStroke);
        }
    }

    /**
     * Writes only the four drawing flags and three colors; a null color is left out, so loading
     * keeps the receiver's current color.
     */
    public SElement getElement()
    {
        SElement result = new SElement(ImageDisplaySettings.class.getSimpleName());
        result.setBool("drawSubRegions", drawSubRegions);
        result.setBool("drawSubRegionEdges", drawSubRegionEdges);
        result.setBool("drawSubRegionCentroids", drawSubRegionCentroids);
        result.setBool("drawSubRegionConnections", drawSubRegionConnections);

        if (edgesColor != null)
        {
            result.setString("edgesColor", ColorUtil.colorToString(edgesColor));
        }
        if (connectionsColor != null)
        {
            result.setString("connectionsColor", ColorUtil.colorToString(connectionsColor));
        }
        if (centroidColor != null)
        {
            result.setString("centroidColor", ColorUtil.colorToString(centroidColor));
        }

        // showNumberOfSubRegions and showPixelThresholdValue are not persisted
        return result;
    }

    public void setElement(SElement elem)
    {
        // Each flag falls back to its current value when the attribute is absent, so a partial
        // element changes only what it names.
        this.drawSubRegions = elem.getBool("drawSubRegions", this.drawSubRegions);
        this.drawSubRegionEdges = elem.getBool("drawSubRegionEdges", this.drawSubRegionEdges);
        this.drawSubRegionCentroids = elem.getBool("drawSubRegionCentroids", this.drawSubRegionCentroids);
        this.drawSubRegionConnections = elem.getBool("drawSubRegionConnections", this.drawSubRegionConnections);

        String color = elem.getString("edgesColor");
        // An empty string leaves the color unchanged; otherwise the text is parsed by ColorUtil,
        // matching what getElement wrote.
        if (!color.isEmpty())
        {
            this.edgesColor = ColorUtil.colorFromString(color);
        }
        color = elem.getString("connectionsColor");
        if (!color.isEmpty())
        {
            this.connectionsColor = ColorUtil.colorFromString(color);
        }
        color = elem.getString("centroidColor");
        if (!color.isEmpty())
        {
            this.centroidColor = ColorUtil.colorFromString(color);
        }
    }
}
