/*
 * Builds an automatic polygon gate on a sample from a smoothed 2D histogram. Events are first
 * limited by two chained range-gate nodes, one per parameter. The histogram of that subset goes to
 * AutoGateMakerCBA, and the polygon it returns is treated as bin coordinates, converted to scale
 * values, and added as a child gate of the sample node. The scatter variant first switches forward
 * and side scatter to log transforms and then delegates.
 */
package com.fensaza.plugins.cba.clustering;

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

public class TwoDimensionalDensityGate {

    /**
     * Bins per axis, used both for the histogram request and for converting polygon points from
     * channels to scale values; the two must match.
     */
    private static final int DEFAULT_HISTOGRAM_SIZE = 256;

    /**
     * Replaces the transforms on the sample's scatter parameters with log transforms, and the
     * change persists after the call.
     */
    public static PopNode createTwoDimensionalDensityGateOnScatter(Sample sample, double smoothingFactor, String gateName) {
        GParameter fscParam = sample.getForwardScatter();
        fscParam.setTransform(new LogTransform(fscParam));
        GParameter sscParam = sample.getSideScatter();
        sscParam.setTransform(new LogTransform(sscParam));
        return createTwoDimensionalDensityGate(sample, fscParam, sscParam, smoothingFactor, gateName);
    }

    /**
     * @param sample        Sample
     * @param xParameter    GParameter
     * @param yParameter    GParameter
     * @param smoothingFactor double
     * @return PopNode
     */
    public static PopNode createTwoDimensionalDensityGate(Sample sample, GParameter xParameter, GParameter yParameter, double smoothingFactor, String gateName) {
        // Any exception is shown in a dialog and printed, and null is returned. Null is also
        // returned when a parameter is missing or the gate maker produces no polygon.
        try {
        if (xParameter == null || yParameter == null)
            return null;

        PopNode sampleNode = sample.getSampleNode();
        PopNode xParameterOffScaleNode = makeOffScalePopulation(sampleNode, xParameter);
        // The y range node sits under the x range node, so the histogram counts only events that
        // fall inside both ranges. Here these nodes are given a parent but are not added as
        // analysis nodes.
        PopNode yParameterOffScaleNode = makeOffScalePopulation(xParameterOffScaleNode, yParameter);

        int clusterCount = 13;
        SElement histogramRequest = new HistogramRequest(yParameterOffScaleNode, xParameter, yParameter, clusterCount, DEFAULT_HISTOGRAM_SIZE, smoothingFactor);
        Histogram2DQueryCallback callback = new Histogram2DQueryCallback(sample);
        new Query(histogramRequest, callback).executeQuery();

        // The gate maker receives both the histogram and the event count from the same query.
        AutoGateMakerCBA autoGateMaker = new AutoGateMakerCBA(callback.getHistogram2d(), callback.getNumEvents());
        ScalePolygon polygon = autoGateMaker.createPolygonForGate();

        // polygon will go beyond borders on the left, correct it
        if (polygon == null)
            return null;
        // Shifts every point 3 bins along the polygon's own x before conversion.
        polygon.translate(3d, 0d);
        Dimension dimension = new Dimension(DEFAULT_HISTOGRAM_SIZE, DEFAULT_HISTOGRAM_SIZE);
        CoordinateTransformerCBA coordinateTransformerCBA = new CoordinateTransformerCBA(dimension, xParameter, yParameter);
        // Each point's y is read as the x-parameter channel and its x as the y-parameter channel,
        // truncated to int, so the polygon's axes are swapped relative to the gate's parameters.
        // Example: the point (40.7, 120.2) converts channel 120 on x and channel 40 on y.
        polygon.getPoints().forEach(pt -> {
            int x = (int) pt.getY();
            int y = (int) pt.getX();
            double xx = coordinateTransformerCBA.channelToScaleX(x, (long) DEFAULT_HISTOGRAM_SIZE);
            double yy = coordinateTransformerCBA.channelToScaleY(y, (long) DEFAULT_HISTOGRAM_SIZE);
            pt.set(xx, yy);
        });
        // The gate hangs on the sample node, not under the range nodes, so the ranges only affect
        // which events shaped the polygon.
        PolyGate polyGate = new PolyGate(sample.getSampleNode(), xParameter, yParameter, polygon);
        polyGate.setAnnoOffset(new Point(20, -20));
        polyGate.setUserDefined(false);

        /*
         * Build new polygon node
         */
        Workspace workspace = sample.getWorkspace();
        String xParameterName = xParameter.getName();
        String yParameterName = yParameter.getName();
        // The display type comes from workspace preferences rather than a fixed type.
        DisplayType displayType = workspace.getPrefs().getDisplayType();
        GraphSpec graphSpec = new GraphSpec(xParameterName, yParameterName, displayType);
        PopNode populationNode = new PopNode(gateName, polyGate, graphSpec, workspace, sample);
        sampleNode.addAnalysisNode(populationNode);

        /*
         * Make sure gate updates
         */
        sampleNode.setDirtyWithAllDependents();
        // Recomputes the sample node and its dependents so the new gate's events exist before the
        // node is returned.
        sampleNode.updateIfDirty();
        return populationNode;

        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Could not create the density gate: " + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * wrap a node in an off scale node so it is easier to draw an arbitrary population in an
     * off scale bin without affecting other population node
     *
     * @param node  PopNode
     * @param param GParameter
     * @return PopNode
     */
    public static PopNode makeOffScalePopulation(PopNode node, GParameter param) {
        // The range runs from the scale value of channel 0 up to two below the parameter's range
        // width; for example, a width of 1024 gives an upper bound of 1022. The gate name is
        // derived from the parameter name.
        String paramName = param.getName();
        String gateName = "offscale_" + paramName;
        double xMinimum = param.channelToScale(0d);
        double xMaximum = param.getRangeWidth() - 2d;

        Range range = new Range(xMinimum, xMaximum);
        return attachSubrangeNode(node, paramName, gateName, range);
    }

    /**
     * Builds a range gate node on one parameter that is not user-defined and has a
     * single-parameter graph spec. The node is marked dirty and given its parent before it is
     * updated, so its events exist before the histogram query reads from it.
     */
    private static PopNode attachSubrangeNode(PopNode parentNode, String paramName, String gateName, Range rng) {
        double offset = 0.3;
        RangeGate rangeGate = new RangeGate(paramName, rng, offset);

        rangeGate.setUserDefined(false);

        GraphSpec spec = new GraphSpec(paramName);
        Workspace ws = parentNode.getWorkspace();

        PopNode subrangeNode = new PopNode(gateName, rangeGate, spec, ws, parentNode.getSample());
        subrangeNode.setDirty();
        subrangeNode.setParent(parentNode);
        subrangeNode.updateIfDirty();
        return subrangeNode;
    }
}
