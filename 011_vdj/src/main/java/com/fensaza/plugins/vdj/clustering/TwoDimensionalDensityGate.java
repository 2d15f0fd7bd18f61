package com.fensaza.plugins.vdj.clustering;

import com.treestar.fensaza.application.engine.HistogramRequest;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.GraphSpec;
import com.treestar.fensaza.core.LogTransform;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.gates.PolyGate;
import com.treestar.fensaza.core.gates.RangeGate;
import com.treestar.fensaza.core.gates.ScalePolygon;
import com.treestar.fensaza.core.histogram.Histogram2DQueryCallback;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.engine.Query;
import com.treestar.lib.data.Range;
import com.treestar.lib.fjml.types.DisplayType;
import com.treestar.lib.fjml.types.ScalePoint;
import com.treestar.lib.xml.SElement;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JOptionPane;

/**
 * In order to create a 2D density gate for given sample and set of parameters, one needs to follow
 * the below steps:
 * 1. Query the Histogram2D for selected parameters.
 * 2. Auto gate creation using the AutoGateMakerCBA class.
 * 3. Create Polygon gate.
 */
public class TwoDimensionalDensityGate {

    /**
     * Default size for the histogram to be requested through the HistogramRequest.
     */
    private static final int DEFAULT_HISTOGRAM_SIZE = 256;

    /**
     * Method to to create a two-dimensional density gate on a scatter plot
     * with default FSC and SSC parameters of sample.
     *
     * @param sample to apply two-dimensional density gate
     * @return new PopNode representing new density gate
     */
    public static PopNode createTwoDimensionalDensityGateOnScatter(Sample sample, double smoothingFactor, String gateName) {
        GParameter forwardScatter = sample.getForwardScatter();
        // Both scatter parameters keep the log transform after this call, because it is set on the
        // sample's own parameter objects.
        forwardScatter.setTransform(new LogTransform(forwardScatter));

        GParameter sideScatter = sample.getSideScatter();
        sideScatter.setTransform(new LogTransform(sideScatter));

        return createTwoDimensionalDensityGate(sample, forwardScatter, sideScatter, smoothingFactor, gateName);
    }

    /**
     * Method to to create a two-dimensional density gate on a given plot parameters.
     * Tries to find a two-dimensional cloud of events in the histogram of the
     * off-scale filtered events and turns it into a polygon gate.
     *
     * @param sample          to apply two-dimensional density gate
     * @param xParameter      x parameter of plot to apply two-dimensional density gate
     * @param yParameter      y parameter of plot to apply two-dimensional density gate
     * @param smoothingFactor parameter to control Gaussian smoothing of the plot data
     * @return new PopNode representing new density gate, or null if no gate could be made
     */
    public static PopNode createTwoDimensionalDensityGate(Sample sample, GParameter xParameter, GParameter yParameter, double smoothingFactor, String gateName) {
        try {
            if (xParameter == null || yParameter == null)
                return null;
            PopNode sampleNode = sample.getSampleNode();
            // The off-scale filters are chained: x under the sample node, then y under that. The
            // histogram therefore only counts events inside both ranges.
            PopNode xnNode = makeOffScalePopulation(sampleNode, xParameter);
            PopNode ynNode = makeOffScalePopulation(xnNode, yParameter);

            // Create default histogram, same way FensaZa engine would create internally
            SElement histogramRequest = new HistogramRequest(ynNode, xParameter, yParameter, DEFAULT_HISTOGRAM_SIZE, true, smoothingFactor);
            Histogram2DQueryCallback callback = new Histogram2DQueryCallback(sample);
            new Query(histogramRequest, callback).executeQuery();

            // Combined bivariate algorithm to find the gate polygon
            AutoGateMakerCBA autoGateMaker = new AutoGateMakerCBA(callback.getHistogram2d(), callback.getNumEvents());
            ScalePolygon polygon = autoGateMaker.createPolygonForGate();
            if (polygon == null) {
                return null;
            }

            // Shift polygon by 3 along x
            polygon.translate(3, 0);

            Dimension dimension = new Dimension(DEFAULT_HISTOGRAM_SIZE, DEFAULT_HISTOGRAM_SIZE);
            CoordinateTransformerCBA coordinateTransformerCBA = new CoordinateTransformerCBA(dimension, xParameter, yParameter);
            // Swap the polygon axes and convert channel values to scale values
            polygon.getPoints().forEach(pt -> {
                // The computed polygon's coordinates are swapped relative to the x and y
                // parameters, and the casts truncate them to whole channels.
                int x = (int) pt.getY();
                int y = (int) pt.getX();
                double xx = coordinateTransformerCBA.channelToScaleX(x, DEFAULT_HISTOGRAM_SIZE);
                double yy = coordinateTransformerCBA.channelToScaleY(y, DEFAULT_HISTOGRAM_SIZE);
                pt.set(xx, yy);
            });

            // Create polygon gate from the computed polygon
            PolyGate polyGate = new PolyGate(sample.getSampleNode(), xParameter, yParameter, polygon);
            polyGate.setAnnoOffset(new Point(20, -20));
            polyGate.setUserDefined(false);

            Workspace workspace = sample.getWorkspace();
            String name = xParameter.getName();
            String yName = yParameter.getName();

            DisplayType displayType = workspace.getPrefs().getDisplayType();
            GraphSpec graphSpec = new GraphSpec(name, yName, displayType);
            PopNode populationNode = new PopNode(gateName, polyGate, graphSpec, workspace, sample);
            sampleNode.addAnalysisNode(populationNode);

            sampleNode.setDirtyWithAllDependents();
            sampleNode.updateIfDirty();

            return populationNode;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Could not create the density gate: " + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * This will create a subrange node named offscale_(param name) for the given param
     * and put it under the given node.
     */
    public static PopNode makeOffScalePopulation(PopNode node, GParameter param) {
        String paramName = param.getName();
        String gateName = "offscale_" + paramName;

        // Check the range of the parameter axis.
        double x0 = param.channelToScale(0.0);
        // The range runs from the scale value of channel 0 up to two less than the parameter's
        // range width.
        double x1 = param.getRangeWidth() - 2.0;
        Range range = new Range(x0, x1);
        return attachSubrangeNode(node, paramName, gateName, range);
    }

    /**
     * This will attach this parameter and range to the parent
     * as a sub-range gate pop.
     *
     * @param parentNode the node to attach the sub-range gate to
     * @param rng        the range of the sub-range gate
     * @return The subrange node added to the parent.
     */
    private static PopNode attachSubrangeNode(PopNode parentNode, String paramName, String gateName, Range rng) {
        // This offset of 0.3 is passed unchanged to the RangeGate.
        double offset = 0.3;
        RangeGate rangeGate = new RangeGate(paramName, rng, offset);
        rangeGate.setUserDefined(false);

        GraphSpec spec = new GraphSpec(paramName);
        Workspace workspace = parentNode.getWorkspace();
        PopNode subrangeNode = new PopNode(gateName, rangeGate, spec, workspace, parentNode.getSample());

        // This node is linked with setParent rather than addAnalysisNode, and it is updated at
        // once so its events are available to the query that follows.
        subrangeNode.setDirty();
        subrangeNode.setParent(parentNode);
        subrangeNode.updateIfDirty();
        return subrangeNode;
    }
}
