/*
 * Renders accuracy or loss curves for a machine-learning training run onto any Graphics, either
 * for a Swing panel or for a PNG file written by createPlotFile. A caller must set dimension and
 * type (and usually epochInfo) before paint. paint clears the area, frames the plot, draws both
 * axes and a legend, then draws training values in red and validation values in blue. Every
 * drawing helper recomputes the plot frame from dimension and the two scale fields, so all of them
 * agree on where the frame is. Values are read from the Epoch children of epochInfo and capped at
 * 1.
 */
package com.fensaza.plugins.gui.panels.ml;

import com.fensaza.plugins.model.ml.ML_TrainingRun;
import com.fensaza.plugins.util.PluginUtility;
import com.treestar.lib.xml.SElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

public class EpochPlotPainter {
    /**
     * Its Epoch children hold one entry per epoch; when it is null the plot stays blank.
     */
    public SElement epochInfo;
    /**
     * Only "accuracy" selects accuracy keys and labels; any other non-null value means loss. A
     * null here throws once paint reaches the axes.
     */
    public String type;
    /**
     * Fraction of the panel width used by the plot frame; heightScale does the same for height.
     */
    public double widthScale = .7;
    public double heightScale = .7;
    public Dimension dimension;

    public void paint(Graphics g) {
        PluginUtility.prepareGraphicsForImage(g);
        g.setColor(Color.white);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (epochInfo == null) {
            return;
        }
        // epochInfo with no Epoch children leaves a blank white plot, as a missing epochInfo does.
        List<SElement> epochs = epochInfo.getChildren("Epoch");
        if (epochs.isEmpty()) {
            return;
        }

        // paint the plot
		Point origin = getPlotOrigin();
        Dimension plotDim = getPlotDimension();
        g.setColor(Color.black);
        g.drawRect(origin.x, origin.y, plotDim.width, plotDim.height);

		paintXAxis(g, epochs.size());
        paintYAxis(g);
        plotLegend(g);

        // plot the values
        double[] traininingVals = getEpochValues(true);
        double[] validationVals = getEpochValues(false);
        plotValues(g, traininingVals, origin, plotDim, Color.red);
        plotValues(g, validationVals, origin, plotDim, Color.blue);

    }

    private int getWidth() {
        return (int) dimension.getWidth();
    }

    private int getHeight() {
        return (int) dimension.getHeight();
    }

    private void paintXAxis(Graphics g, int numEpochs) {
		Point origin = getPlotOrigin();
		Dimension plotDim = getPlotDimension();
        int x = origin.x;
        // Integer division: with 5 epochs over a 420-pixel frame xIncr is 84, so ticks fall at
        // origin.x + 84, 168, ... and the last one meets the right edge. Any remainder leaves the
        // last tick short of the edge. numEpochs is never zero here, because paint returns early
        // on an empty list.
        int xIncr = plotDim.width / numEpochs;
        x += xIncr;
        int y = origin.y + plotDim.height;

        FontMetrics metrics = g.getFontMetrics();
        for (int i = 1; i <= numEpochs; i++) {
            g.drawLine(x, y, x, y + 5);
		String k = Integer.toString(i);
            Rectangle2D rect = metrics.getStringBounds(k, g);
            int xx = x - (int) (rect.getWidth() / 2);
            int yy = y + (int) rect.getHeight() + 5;
            g.drawString(k, xx, yy);
            x += xIncr;
        }
		String k = "Epochs";
        Rectangle2D rect = metrics.getStringBounds(k, g);
		x = origin.x + (int) ((plotDim.width / 2) - (rect.getWidth() / 2));
        int yy = y + (int) (rect.getHeight() * 2) + 5;
        g.drawString(k, x, yy);
    }

    private void paintYAxis(Graphics g) {
		Point origin = getPlotOrigin();
		Dimension plotDim = getPlotDimension();
		int x = origin.x;
        int yUnits = 10;
		int yIncr = plotDim.height / yUnits;
		int y = origin.y;
        FontMetrics metrics = g.getFontMetrics();
        for (int i = 0; i < yUnits; i++) {
            // The tick is drawn before y moves down one step, but the label goes on the moved y.
            // So the label for val sits one step below its tick: the first label, 0.9, lands at
            // origin.y + yIncr.
            g.drawLine(x, y, x - 5, y);
            y += yIncr;

			double val = (double) (yUnits - i - 1) / yUnits;
            String k = Double.toString(val);
            Rectangle2D rect = metrics.getStringBounds(k, g);
			int xx = (int) (x - rect.getWidth() - 10);
            int deltaY = (int) (rect.getHeight() / 2);
            // A label of 0.0 is skipped.
            if (val > 0)
                g.drawString(k, xx, y + deltaY);
        }
		String k = type.equals("accuracy") ? "Accuracy" : "Loss";
        x = origin.x - 50;
        y = origin.y - plotDim.height;
        Graphics2D g2 = (Graphics2D) g;
        AffineTransform saveTransform = g2.getTransform();

        // After a 270-degree rotation, drawing at (a, b) lands at device point (b, -a). For that
        // reason the arguments are swapped, and the label reads bottom to top to the left of the
        // y-axis.
        g2.rotate(Math.toRadians(270));
        g.drawString(k, y, x);
        g2.setTransform(saveTransform);
    }

	/**
	 * With a 600x400 dimension and both scales at 0.7: xLeft = 90 + 20 = 110 and the top is 60.
	 * The frame from getPlotDimension is then 420x280.
	 */
	private Point getPlotOrigin() {
        // top left corner of the plot frame
        int panelWidth = getWidth();
        int panelHeight = getHeight();

		int xLeft = (int) (panelWidth * ((1.0 - widthScale) / 2.0)) + 20;
		int yBottom = (int) (panelHeight * ((1.0 - heightScale) / 2.0));

		return new Point(xLeft, yBottom);
    }

	private Dimension getPlotDimension() {
        int panelWidth = getWidth();
        int panelHeight = getHeight();

        int displayW = (int) (panelWidth * widthScale);
        int displayH = (int) (panelHeight * heightScale);

		return new Dimension(displayW, displayH);
    }

    private void plotValues(Graphics g, double[] values, Point origin, Dimension plotDim, Color color) {
        // Point i sits at origin.x + (i + 1) * xIncr, so it matches x-axis tick i + 1. With a
        // single value, the loop draws nothing.
        int xIncr = plotDim.width / values.length;
        int x1 = origin.x;
        x1 += xIncr;
        for (int i = 0; i < values.length - 1; i++) {
            int x2 = x1 + xIncr;
            int y1 = (int) ((values[i] * plotDim.height) + origin.y);
            int y2 = (int) ((values[i + 1] * plotDim.height) + origin.y);

            y1 = (int) (values[i] * plotDim.height);
            y2 = (int) (values[i + 1] * plotDim.height);

            // Flips the y-axis so that 0 sits on the bottom edge and 1 on the top edge. A value of
            // 0.5 in a 280-high frame at origin.y 60 gives y = 280 - 140 + 60 = 200.
            y1 = plotDim.height - y1 + origin.y;
            y2 = plotDim.height - y2 + origin.y;

            g.setColor(color);
            g.drawLine(x1, y1, x2, y2);
            x1 += xIncr;
        }
    }

    private void plotLegend(Graphics g) {
		Point origin = getPlotOrigin();
		Dimension plotDim = getPlotDimension();
        boolean isAccuracy = type.equals("accuracy");

        String k1 = "Training " + (isAccuracy ? "Accuracy" : "Loss");
        String k2 = "Validation " + (isAccuracy ? "Accuracy" : "Loss");
        FontMetrics metrics = g.getFontMetrics();
        Rectangle2D rect2 = metrics.getStringBounds(k2, g);
        // Accuracy puts the legend near the bottom of the frame and loss near the top. With a text
        // height of 15, origin.y 60 and frame height 280, accuracy starts at 60 + 280 - 10 - 30 =
        // 300 and loss at 75.
        int y = origin.y + (int) (isAccuracy ? plotDim.height - 10 - rect2.getHeight() * 2 : rect2.getHeight());
        // The x position is measured from the longer validation label, so both entries share one
        // left edge.
        int xx = (int) (plotDim.width - rect2.getWidth() - 5);

        g.setColor(Color.red);
        g.drawLine(xx, y, xx + 20, y);
        xx += 25;
        y += rect2.getHeight() / 2;
        g.drawString(k1, xx, y);

        y += (rect2.getHeight());
        xx = (int) (plotDim.width - rect2.getWidth() - 5);
        g.setColor(Color.blue);
        g.drawLine(xx, y, xx + 20, y);
        xx += 25;
        y += rect2.getHeight() / 2;
        g.drawString(k2, xx, y);
    }

    private double[] getEpochValues(boolean isTraining) {
        boolean isAccuracy = type.equals("accuracy");
        List<SElement> epochs = epochInfo.getChildren("Epoch");
        int numEpochs = epochs.size();
        double[] values = new double[numEpochs];
        for (int i = 0; i < numEpochs; i++) {
            String key = isAccuracy ? isTraining ? "accuracy" : "valAccuracy" : isTraining ? "loss" : "valLoss";
            double val = epochs.get(i).getDouble(key);
            // Values above 1 are capped at 1 so the curve stays inside the frame.
            values[i] = val > 1 ? 1 : val;
        }
        return values;
    }

    /**
     * Paints onto an offscreen RGB image sized by the training run, then writes it as PNG to the
     * accuracy or loss path chosen by type. A run without runInfo or EpochInfo still yields a
     * blank white image. Null is returned on an IOException or when the file is absent after the
     * write.
     */
    public static File createPlotFile(ML_TrainingRun ml_TrainingRun, String type) {
        Dimension dim = ML_TrainingRun.getAccuracyLossCurvesPlotsDimension();
        try {
            BufferedImage image = new BufferedImage((int) dim.getWidth(), (int) dim.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = image.createGraphics();

			EpochPlotPainter painter = new EpochPlotPainter();
			painter.dimension = dim;
			painter.type = type;
			SElement epochInfo = ml_TrainingRun.runInfo == null ? null : ml_TrainingRun.runInfo.getChild("EpochInfo");
			painter.epochInfo = epochInfo;
			painter.paint(g2d);

            File newFile = "accuracy".equals(type) ? new File(ml_TrainingRun.getAccuracyCurvesFilePath()) : new File(ml_TrainingRun.getLossCurvesFilePath());
            ImageIO.write(image, "png", newFile);
            if (!newFile.exists()) {
                return null;
            }
            return newFile;
        } catch (IOException e) {
            return null;
        }
    }

}
