/*
 * Renders each plot into a fresh 400 by 400 image. The values of the background population fix the
 * log-scale range, and each highlighted or cluster population is drawn over it on that same scale.
 * createImage paints the white page, frame and axis labels and disposes its own Graphics. The
 * caller then opens a second Graphics, draws the background in gray first and the colored overlays
 * after, so the overlays stay on top.
 */
package com.fensaza.plugins.cba.utilities;

import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.SampleNode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the plots of the CBA window with Java2D from the events of the populations: the scatter
 * plot of a sample with its CBA_Beads population, and the histogram or dot plot of the beads with
 * their cluster populations. Axes are base 10 logarithmic, values below 1 are drawn at 1.
 */
public class FensaZaGraphUtilities {

    /**
     * The plot area is SIZE - 1.5 * MARGIN = 340 pixels square, starting 40 pixels from the left
     * and 20 from the top.
     */
    private static final int SIZE = 400;
    private static final int MARGIN = 40;
    /**
     * Overlays take colors by their index modulo 8, so a ninth population reuses the first color.
     */
    private static final Color[] CLUSTER_COLORS = {Color.decode("#1e88e5"), Color.decode("#e53935"), Color.decode("#43a047"),
            Color.decode("#fb8c00"), Color.decode("#8e24aa"), Color.decode("#00897b"), Color.decode("#6d4c41"), Color.decode("#3949ab")};

    /**
     * Forward against side scatter of all events of the sample, the CBA_Beads events in blue.
     */
    public static BufferedImage getScatterBufferedImage(Sample sample) {
        GParameter xParameter = sample.getForwardScatter();
        GParameter yParameter = sample.getSideScatter();
        SampleNode sampleNode = sample.getSampleNode();
        List<PopNode> highlighted = new ArrayList<>();
        // The CBA_Beads child is highlighted only when it is a population; otherwise the plot
        // shows just the gray events.
        AppNode beads = sampleNode.findChild("CBA_Beads");
        if (beads instanceof PopNode) {
            highlighted.add((PopNode) beads);
        }
        return drawDotPlot(xParameter, yParameter, sampleNode, highlighted);
    }

    /**
     * Histogram of the beads on the clustering parameter, each cluster population in its own color.
     */
    public static BufferedImage getUnivariateHistogramImage(GParameter xParameter, PopNode beadsPopNode) {
        // The 128 bins span the log range of all beads, so each cluster histogram shares bin edges
        // with the total.
        int bins = 128;
        double[] all = logValues(xParameter.getParameterData(beadsPopNode, false));
        double[] range = range(all);
        BufferedImage image = createImage(xParameter.getName(), "Count");
        Graphics2D g = image.createGraphics();
        double[] totals = histogram(all, range, bins);
        // Starting at 1 keeps the bar scaling from dividing by zero when there are no events.
        double max = 1;
        for (double total : totals) {
            max = Math.max(max, total);
        }
        drawBars(g, totals, max, Color.LIGHT_GRAY);
        int index = 0;
        for (PopNode cluster : clusters(beadsPopNode)) {
            double[] counts = histogram(logValues(xParameter.getParameterData(cluster, false)), range, bins);
            drawBars(g, counts, max, CLUSTER_COLORS[index++ % CLUSTER_COLORS.length]);
        }
        g.dispose();
        return image;
    }

    /**
     * Dot plot of the beads on the two clustering parameters, each cluster population in its own
     * color.
     */
    public static BufferedImage getBivariateHistogramImage(GParameter xParameter, GParameter yParameter, PopNode beadsPopNode) {
        return drawDotPlot(xParameter, yParameter, beadsPopNode, clusters(beadsPopNode));
    }

    private static List<PopNode> clusters(PopNode parent) {
        List<PopNode> clusters = new ArrayList<>();
        // Only direct children that are populations count, and their order sets their colors.
        for (AppNode child : parent.getChildren()) {
            if (child instanceof PopNode) {
                clusters.add((PopNode) child);
            }
        }
        return clusters;
    }

    private static BufferedImage drawDotPlot(GParameter xParameter, GParameter yParameter, PopNode background, List<PopNode> highlighted) {
        double[] x = logValues(xParameter.getParameterData(background, false));
        double[] y = logValues(yParameter.getParameterData(background, false));
        // Both ranges come from the background, so highlighted values outside it land outside the
        // frame.
        double[] xRange = range(x);
        double[] yRange = range(y);
        BufferedImage image = createImage(xParameter.getName(), yParameter.getName());
        Graphics2D g = image.createGraphics();
        drawDots(g, x, y, xRange, yRange, Color.GRAY);
        int index = 0;
        for (PopNode popNode : highlighted) {
            double[] px = logValues(xParameter.getParameterData(popNode, false));
            double[] py = logValues(yParameter.getParameterData(popNode, false));
            drawDots(g, px, py, xRange, yRange, CLUSTER_COLORS[index++ % CLUSTER_COLORS.length]);
        }
        g.dispose();
        return image;
    }

    private static BufferedImage createImage(String xLabel, String yLabel) {
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, SIZE, SIZE);
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(1));
        g.drawRect(MARGIN, MARGIN / 2, SIZE - MARGIN * 3 / 2, SIZE - MARGIN * 3 / 2);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        g.drawString(xLabel, SIZE / 2 - 20, SIZE - 8);
        // Turning by -90 degrees makes the y label read from bottom to top, about 220 pixels down
        // and 15 pixels in from the left edge.
        g.rotate(-Math.PI / 2);
        g.drawString(yLabel, -SIZE / 2 - 20, 15);
        g.dispose();
        return image;
    }

    private static void drawDots(Graphics2D g, double[] x, double[] y, double[] xRange, double[] yRange, Color color) {
        g.setColor(color);
        int plot = SIZE - MARGIN * 3 / 2;
        // Stops at the shorter array, so two parameters with unequal counts don't overrun.
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            // With an x range of 0 to 4, the log value 2 lands at 40 + 0.5 * 340 = 210.
            int px = MARGIN + (int) ((x[i] - xRange[0]) / (xRange[1] - xRange[0]) * plot);
            // The y pixel is inverted: with a y range of 0 to 4, the value 1 lands at 20 + 340 -
            // 85 = 275.
            int py = MARGIN / 2 + plot - (int) ((y[i] - yRange[0]) / (yRange[1] - yRange[0]) * plot);
            g.fillRect(px, py, 2, 2);
        }
    }

    private static void drawBars(Graphics2D g, double[] counts, double max, Color color) {
        g.setColor(color);
        int plot = SIZE - MARGIN * 3 / 2;
        // Each bin is 340 / 128 ≈ 2.66 pixels wide; the ceiled width of 3 lets bars touch rather
        // than leave gaps.
        double width = (double) plot / counts.length;
        for (int i = 0; i < counts.length; i++) {
            int height = (int) (counts[i] / max * plot);
            g.fillRect(MARGIN + (int) (i * width), MARGIN / 2 + plot - height, (int) Math.ceil(width), height);
        }
    }

    private static double[] histogram(double[] values, double[] range, int bins) {
        double[] counts = new double[bins];
        for (double value : values) {
            // The clamp puts values at or beyond the range ends into the first or last bin, such
            // as cluster values outside the bead range.
            int bin = (int) ((value - range[0]) / (range[1] - range[0]) * bins);
            counts[Math.max(0, Math.min(bins - 1, bin))]++;
        }
        return counts;
    }

    private static double[] logValues(double[] values) {
        double[] logs = new double[values == null ? 0 : values.length];
        for (int i = 0; i < logs.length; i++) {
            // Values below 1, including zero and negatives, are raised to 1 so their log is 0
            // rather than NaN or -Infinity; null data gives an empty array.
            logs[i] = Math.log10(Math.max(1, values[i]));
        }
        return logs;
    }

    private static double[] range(double[] values) {
        // For the logs {1, 3} this gives 1 to 3.02, the 1% headroom keeping the maximum inside the
        // last bin and the frame.
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (double value : values) {
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        // Empty data gives 0 to 1, and equal values v give 0 to max(1, v), so the divisions above
        // never see a zero width.
        if (values.length == 0 || max <= min) {
            return new double[]{0, Math.max(1, max)};
        }
        return new double[]{min, max + (max - min) * 0.01};
    }
}
