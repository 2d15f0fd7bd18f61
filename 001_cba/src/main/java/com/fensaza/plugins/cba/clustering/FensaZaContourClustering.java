/*
 * Traces the outlines of populated regions in a two-parameter histogram of a population and turns
 * each outline into a polygon child gate. runClustering first replaces both parameters' transforms
 * with log transforms and queries a 2D histogram through them. It then marks the cells that lie on
 * the border between empty and populated bins and walks those border cells, labelling each traced
 * outline with its own number starting at 10. The scale points collected for each label go to
 * createPolygonGate. channelToScale converts bin indices through the parameters' new transforms,
 * so those transforms must be set before either step.
 */
package com.fensaza.plugins.cba.clustering;

import com.fensaza.plugins.cba.utilities.StringUtils;
import com.treestar.fensaza.application.engine.HistogramRequest;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.GraphSpec;
import com.treestar.fensaza.core.LogTransform;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.Transform;
import com.treestar.fensaza.core.gates.PolyGate;
import com.treestar.fensaza.core.gates.ScalePolygon;
import com.treestar.fensaza.core.histogram.Histogram2D;
import com.treestar.fensaza.core.histogram.Histogram2DQueryCallback;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.engine.Query;
import com.treestar.lib.data.Range;
import com.treestar.lib.fjml.types.DisplayType;
import com.treestar.lib.fjml.types.ScalePoint;
import com.treestar.lib.xml.SElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class FensaZaContourClustering {

    /**
     * Bins per axis, used both for the histogram request and as the range argument when bin
     * indices are converted back to scale values; the two uses must stay equal.
     */
    private static final int DEFAULT_HISTOGRAM_RESOLUTION = 256;

    /**
     * @param parentPopNode      PopNode
     * @param primaryParameter   GParameter
     * @param secondaryParameter GParameter
     * @return ObservableList<PopNode>
     */
    public static ObservableList<PopNode> runClustering(PopNode parentPopNode, GParameter primaryParameter, GParameter secondaryParameter, int clusterCount, double smoothing) {
        // Replaces the transforms on both parameters, and the change stays in effect after the
        // call and for the gates created here. Returns one polygon PopNode per traced label, or an
        // empty list when no border cell is found.
        Sample sample = parentPopNode.getSample();

        // Generate a unique identifier for this clustering run.
        String runID = StringUtils.getSaltString(4);

        LogTransform logTransformPrimary = new LogTransform(primaryParameter);
        Transform primaryParameterTransform = primaryParameter.getTransform();
        // The log transform inherits the old maximum, and the old minimum only when it is
        // positive; a zero or negative minimum, which a log scale cannot place, leaves the
        // LogTransform's own minimum in place.
        if (primaryParameterTransform != null) {
            Range range = primaryParameterTransform.getRange();
            if (range != null) {
                double max = range.getMax();
                logTransformPrimary.setMax(max);
                double min = range.getMin();
                if (min > 0.0d)
                    logTransformPrimary.setMin(min);
            }
        }
        primaryParameter.setTransform(logTransformPrimary);

        // Same derivation for the parameter on the y axis.
        LogTransform logTransformSecondary = new LogTransform(secondaryParameter);
        Transform secondaryParameterTransform = secondaryParameter.getTransform();
        if (secondaryParameterTransform != null) {
            Range range = secondaryParameterTransform.getRange();
            if (range != null) {
                double max = range.getMax();
                logTransformSecondary.setMax(max);
                double min = range.getMin();
                if (min > 0.0d)
                    logTransformSecondary.setMin(min);
            }
        }
        secondaryParameter.setTransform(logTransformSecondary);

        // Execute query to get our histogram data
        SElement histogramRequest = new HistogramRequest(parentPopNode, primaryParameter, secondaryParameter, 13, DEFAULT_HISTOGRAM_RESOLUTION, smoothing);
        Histogram2DQueryCallback callback = new Histogram2DQueryCallback(sample);
        new Query(histogramRequest, callback).executeQuery();

        Histogram2D histogram2D = callback.getHistogram2d();
        int rowWidth = histogram2D.getWidth();
        int columnHeight = histogram2D.getHeight();
        // Has the histogram's shape and starts all zero. A cell becomes 1 when it is a border
        // cell, and later takes the label of the outline that visits it.
        double[][] mergedParameterData = new double[rowWidth][columnHeight];

        /*
        Check each 2x2 neighbourhood of the histogram and mark a cell with 1
        when the neighbourhood is only partly populated, i.e. the cell lies on an edge.
        */
        for (int column = 1; column < rowWidth - 1; column++) {
            for (int row = 1; row < columnHeight - 1; row++) {
                boolean q1 = histogram2D.get(column, row + 1) > 0;
                boolean q2 = histogram2D.get(column, row) > 0;
                boolean q3 = histogram2D.get(column + 1, row) > 0;
                boolean q4 = histogram2D.get(column + 1, row + 1) > 0;

                int total = (q1 ? 1 : 0) + (q2 ? 1 : 0) + (q3 ? 1 : 0) + (q4 ? 1 : 0);

                // Example: if two of the four cells in the 2x2 block have counts, total is 2 and
                // the cell is marked; a block that is entirely empty (0) or entirely full (4) is
                // not. The loops never mark the outermost cells, so every neighbour lookup in the
                // walk below stays inside the array.
                if (total >= 1 && total <= 3) {
                    mergedParameterData[column][row] = 1.0d;
                }
            }
        }

        // Loop over our histogram data and find edges
        int gate = 10;
        // Labels start at 10 so they never collide with the border value 1. gate is the label of
        // the outline being traced, and each label's points are collected in the order the walk
        // visits them.
        HashMap<Integer, List<ScalePoint>> clusterScalePoints = new HashMap<>();
        // The body also moves both indices by hand to follow an outline, so the scan does not
        // simply proceed row by row.
        for (int currentRow = 0; currentRow < rowWidth - 1; currentRow++) {
            for (int currentColumn = 0; currentColumn < columnHeight - 1; currentColumn++) {
                double center = mergedParameterData[currentRow][currentColumn];
                // Skips empty cells and cells already labelled by an earlier outline.
                if (center == 0 || (center >= 10 && center < gate))
                    continue;

                // Landing on a cell of the current outline closes that outline, and the scan
                // restarts with a new label. After continue the inner loop moves the column to 1,
                // and index 0 holds only zeros, so the scan resumes over border cells that are
                // still unlabelled.
                if (center == gate) {
                    currentRow = 0;
                    currentColumn = 0;
                    gate++;
                    continue;
                }

                // Only cells still equal to 1 count as neighbours, so labelled cells are never
                // followed again.
                double rightValue = mergedParameterData[currentRow][currentColumn + 1];
                double bottomValue = mergedParameterData[currentRow + 1][currentColumn];
                double leftValue = mergedParameterData[currentRow][currentColumn - 1];
                double topValue = mergedParameterData[currentRow - 1][currentColumn];
                boolean bottom = bottomValue == 1.0d;
                boolean left = leftValue == 1.0d;
                boolean top = topValue == 1.0d;
                boolean right = rightValue == 1.0d;

                // The cell is labelled before the walk moves on; this is what lets a later return
                // to it close the outline.
                mergedParameterData[currentRow][currentColumn] = gate;

                // The second index maps through the primary parameter as x, and the first index
                // maps through the secondary parameter as y.
                double xScaleValue = channelToScale(sample, primaryParameter, currentColumn, DEFAULT_HISTOGRAM_RESOLUTION);
                double yScaleValue = channelToScale(sample, secondaryParameter, currentRow, DEFAULT_HISTOGRAM_RESOLUTION);

                if (clusterScalePoints.containsKey(gate)) {
                    List<ScalePoint> currentClusterScalePoints = clusterScalePoints.get(gate);
                    currentClusterScalePoints.add(new ScalePoint(xScaleValue, yScaleValue));
                } else {
                    List<ScalePoint> newClusterScalePoints = new ArrayList<>();
                    newClusterScalePoints.add(new ScalePoint(xScaleValue, yScaleValue));
                    clusterScalePoints.put(gate, newClusterScalePoints);
                }

                // Chooses the next cell. Each adjustment is one short in the column because the
                // inner loop then adds 1. The order of preference is right, then bottom (first
                // index + 1), then left, then top (first index - 1). Example: bottom sets row+1
                // and column-1, and the increment lands directly below at the same column. With no
                // border neighbour, the scan simply continues.
                if (!right) {
                    if (bottom) {
                        currentRow++;
                        currentColumn--;
                    } else if (left) {
                        currentColumn = currentColumn - 2;
                    } else if (top) {
                        currentRow--;
                        currentColumn--;
                    }
                }
            }
        }

        ObservableList<PopNode> popNodes = FXCollections.observableArrayList();
        // HashMap does not iterate keys in label order, so the returned list need not follow the
        // order in which outlines were traced.
        for (Integer cluster : clusterScalePoints.keySet()) {
            List<ScalePoint> currentClustersScalePoints = clusterScalePoints.get(cluster);

            // Generate a unique identifier for the individual cluster in this run.
            String clusterGateName = runID + "_" + StringUtils.getSaltString(4);
            // Each call also refreshes the parent node, so the refresh repeats once per cluster.
            PopNode clusterPolygonPopNode = createPolygonGate(parentPopNode, clusterGateName, primaryParameter, secondaryParameter, currentClustersScalePoints);
            popNodes.add(clusterPolygonPopNode);
        }

        return popNodes;
    }

    /**
     * @param parentNode      PopNode
     * @param gateName        String
     * @param xAxisGParameter GParameter
     * @param yAxisGParameter GParameter
     * @param points          List<ScalePoint>
     * @return PopNode
     */
    public static PopNode createPolygonGate(PopNode parentNode, String gateName, GParameter xAxisGParameter,
                                            GParameter yAxisGParameter, List<ScalePoint> points) {
        // Points are added in list order, so the order of the outline walk defines the polygon's
        // edges.
        ScalePolygon scalePolygon = new ScalePolygon();
        // add points
        for (ScalePoint point : points) {
            scalePolygon.addpoint(point);
        }
        PolyGate polyGate = new PolyGate(parentNode, xAxisGParameter, yAxisGParameter, scalePolygon);
        // Marked as not user-defined, and displayed as pseudocolor on the same two parameters.
        polyGate.setUserDefined(false);

        /*
         * Build new polygon node
         */
        GraphSpec spec = new GraphSpec(xAxisGParameter.getName(), yAxisGParameter.getName(), DisplayType.Pseudocolor);
        Workspace ws = parentNode.getWorkspace();
        PopNode polygonGateNode = new PopNode(gateName, polyGate, spec, ws, parentNode.getSample());
        // The node is attached before the parent and all its dependents are dirtied, so the update
        // computes the new gate's events.
        parentNode.addAnalysisNode(polygonGateNode);

        /*
         * Make sure gate updates
         */
        parentNode.setDirtyWithAllDependents();
        parentNode.updateIfDirty();
        return polygonGateNode;
    }

    /**
     * @param sample    Sample
     * @param parameter GParameter
     * @param channel   double
     * @param range     double
     * @return double
     */
    public static double channelToScale(Sample sample, GParameter parameter, double channel, double range) {
        // Returns NaN when the sample, the parameter or its transform is null; the sample is not
        // used otherwise. range is the bin count, for example 256, against which the transform
        // interprets channel.
        if (sample == null) {
            return Double.NaN;
        }

        if (parameter == null) {
            return Double.NaN;
        }

        Transform transform = parameter.getTransform();
        if (transform == null) {
            return Double.NaN;
        }
        return transform.channelToScale(channel, range);
    }

}
