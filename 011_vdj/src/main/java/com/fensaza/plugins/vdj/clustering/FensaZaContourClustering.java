package com.fensaza.plugins.vdj.clustering;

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
import com.treestar.lib.fjml.types.DisplayType;
import com.treestar.lib.fjml.types.ScalePoint;
import com.treestar.lib.xml.SElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The contours clustering takes through input a parent node, primary and secondary parameters and
 * it gives as output gates for each cluster. Based on the scalar data it performs the below steps:
 * 1. Creates histogram data based on the supplied primary and secondary parameters.
 * 2. Finds edge coordinates for that histogram data.
 * 3. Follows the connected edge coordinates and marks each contour with its own number.
 * 4. Create polygon gate for each of the above coordinates for each cluster.
 */
public class FensaZaContourClustering {

    /**
     *  Default histogram resolution.
     */
    private static final int DEFAULT_HISTOGRAM_RESOLUTION = 256;

    /**
     * Public api to start contour clustering analysis. It accepts as input
     * parent popnode reference, primary parameter reference, secondary parameter
     * reference, number of clusters (currently unused) and a gaussian parameter for
     * smoothing.
     */
    public static ObservableList<PopNode> runClustering(PopNode parentPopNode,
                                                        GParameter primaryParameter,
                                                        GParameter secondaryParameter,
                                                        int clusterCount,
                                                        double smoothing) {

        Sample sample = parentPopNode.getSample();

        // The new log transform replaces the one on the caller's parameter object, so it is still
        // in place after this method returns. It spans 100 up to the parameter maximum plus 500;
        // for example, a maximum of 262144 gives an upper bound of 262644.
        LogTransform logTransformPrimary = new LogTransform(primaryParameter);
        logTransformPrimary.setMin(100);
        logTransformPrimary.setMax(primaryParameter.getMax() + 500);
        primaryParameter.setTransform(logTransformPrimary);

        // The secondary parameter gets the same treatment, so both histogram axes are binned on
        // comparable log ranges.
        LogTransform logTransformSecondary = new LogTransform(secondaryParameter);
        logTransformSecondary.setMin(100);
        logTransformSecondary.setMax(secondaryParameter.getMax() + 500);
        secondaryParameter.setTransform(logTransformSecondary);

        // Create default histogram, same way FensaZa engine would create internally
        SElement histogramRequest = new HistogramRequest(parentPopNode,
                primaryParameter,
                secondaryParameter,
                DEFAULT_HISTOGRAM_RESOLUTION,
                true,
                smoothing);
        // The callback only receives the histogram once executeQuery has run, so getHistogram2d
        // must be read after it.
        Histogram2DQueryCallback callback = new Histogram2DQueryCallback(sample);
        new Query(histogramRequest, callback).executeQuery();

        // Retrieve histogram data
        Histogram2D histogram2D = callback.getHistogram2d();

        // Retrieve dimensions of histogram data
        int rowWidth = histogram2D.getWidth();
        int columnHeight = histogram2D.getHeight();

        // Create new double[][] array same size with histogram data dimensions
        double[][] mergedParameterData = new double[rowWidth][columnHeight];

        // Mark with 1 the edge coordinates: cells whose 2x2 neighbourhood has some, but not all, non zero values
        for (int column = 1; column < rowWidth - 1; column++) {
            // Both loops stop one short of the edge because the 2x2 window reads column+1 and
            // row+1. Cells on the outer border therefore stay 0 and are never marked as edges.
            for (int row = 1; row < columnHeight - 1; row++) {
                int topLeft, bottomLeft, bottomRight, topRight;
                topLeft = histogram2D.get(column, row + 1) > 0 ? 1 : 0;
                bottomLeft = histogram2D.get(column, row) > 0 ? 1 : 0;
                bottomRight = histogram2D.get(column + 1, row) > 0 ? 1 : 0;
                topRight = histogram2D.get(column + 1, row + 1) > 0 ? 1 : 0;
                int total = topLeft + bottomLeft + bottomRight + topRight;
                // A total of 0 is empty background and 4 is filled interior; only mixed windows
                // count as edges. For example, two occupied cells out of four give 2, so the cell
                // is marked.
                if (total >= 1 && total <= 3) {
                    mergedParameterData[column][row] = 1.0;
                }
            }
        }

        // Make contours using lookup
        int gate = 10;
        // Keys are contour numbers, starting at 10 and counting up. They cannot collide with the
        // edge marker 1 or the empty value 0.
        HashMap<Integer, List<ScalePoint>> clusterScalePoints = new HashMap<>();
        for (int currentRow = 0; currentRow < rowWidth - 1; currentRow++) {
            for (int currentColumn = 0; currentColumn < columnHeight - 1; currentColumn++) {
                // Each cell holds 0 for empty, 1 for an edge not yet traced, or a value of 10 or
                // more for the contour it was assigned to.
                double center = mergedParameterData[currentRow][currentColumn];
                // If the center value is 0 or it already belongs to an earlier contour just continue moving point
                if (center == 0
                        || (center >= 10 && center < gate)) {
                    continue;
                }
                else if (center == gate) {
                    // Reaching a cell that already carries the current contour number means the
                    // trace has closed. The scan then restarts, and the next contour gets gate +
                    // 1.
                    currentRow = 0;
                    currentColumn = 0;
                    gate++;
                } else {
                    // Retrieve values from coordinates around the center value
                    double rightValue = mergedParameterData[currentRow][currentColumn + 1];
                    double bottomValue = mergedParameterData[currentRow + 1][currentColumn];
                    double leftValue = mergedParameterData[currentRow][currentColumn - 1];
                    double topValue = mergedParameterData[currentRow - 1][currentColumn];

                    boolean bottom = bottomValue == 1.0;
                    boolean left = leftValue == 1.0;
                    boolean top = topValue == 1.0;
                    boolean right = rightValue == 1.0;

                    // Mark the current coordinate with the contour number.
                    mergedParameterData[currentRow][currentColumn] = gate;

                    // Calculate x and y coordinate in the scale for each parameter
                    double xScaleValue = channelToScale(sample, primaryParameter.getName(), currentColumn, DEFAULT_HISTOGRAM_RESOLUTION);
                    double yScaleValue = channelToScale(sample, secondaryParameter.getName(), currentRow, DEFAULT_HISTOGRAM_RESOLUTION);

                    if (clusterScalePoints.containsKey(gate)) {
                        List<ScalePoint> currentClusterScalePoints = clusterScalePoints.get(gate);
                        currentClusterScalePoints.add(new ScalePoint(xScaleValue, yScaleValue));
                    } else {
                        List<ScalePoint> newClusterScalePoints = new ArrayList<>();
                        newClusterScalePoints.add(new ScalePoint(xScaleValue, yScaleValue));
                        clusterScalePoints.put(gate, newClusterScalePoints);
                    }

                    // When the right neighbour is an edge, nothing changes here and the inner
                    // loop's increment steps one column right. Each branch subtracts one from the
                    // column to cancel that increment: bottom ends at row+1 in the same column,
                    // left at column-1, and top at row-1 in the same column.
                    if (right == false) {
                        // If the value retrieved from coordinate that is to the right is not 1,
                        // it will try to check first the bellow coordinate value and if this is also not 1
                        // it will check for the left and finally for the top.

                        if (bottom) {
                            currentRow = currentRow + 1;
                            currentColumn = currentColumn - 1;
                        } else if (left) {
                            currentColumn = currentColumn - 2;
                        } else if (top) {
                            currentRow = currentRow - 1;
                            currentColumn = currentColumn - 1;
                        }
                    }
                }
            }
        }

        // Create polygons for each
        ObservableList<PopNode> popNodes = FXCollections.observableArrayList();
        for (Integer cluster : clusterScalePoints.keySet()) {
            List<ScalePoint> currentClustersScalePoints = clusterScalePoints.get(cluster);
            // Cluster names count from 0 because contour numbers start at 10. HashMap iteration
            // order is not sorted, so the returned list need not be in cluster order.
            int clusterIndex = cluster - 10;
            String clusterGateName = "Cluster_" + clusterIndex;
            PopNode clusterPolygonPopNode = createPolygonGate(parentPopNode, clusterGateName, primaryParameter, secondaryParameter, currentClustersScalePoints);
            popNodes.add(clusterPolygonPopNode);
        }

        return popNodes;
    }

    /**
     * Create a polygon popnode from a list of coordinates.
     */
    public static PopNode createPolygonGate(PopNode parentNode,
                                            String gateName,
                                            GParameter xAxisGParameter,
                                            GParameter yAxisGParameter,
                                            List<ScalePoint> points) {
        ScalePolygon scalePolygon = new ScalePolygon();
        for (ScalePoint point :
                points) {
            scalePolygon.addpoint(point);
        }

        // Create polygon gate from the given points
        PolyGate polyGate = new PolyGate(parentNode, xAxisGParameter, yAxisGParameter, scalePolygon);
        // The gate is flagged as not user-defined, since it was generated by this analysis.
        polyGate.setUserDefined(false);

        GraphSpec spec = new GraphSpec(xAxisGParameter.getName(), yAxisGParameter.getName(), DisplayType.Pseudocolor);
        Workspace workspace = parentNode.getWorkspace();

        PopNode polygonGateNode = new PopNode(gateName, polyGate, spec, workspace, parentNode.getSample());
        parentNode.addAnalysisNode(polygonGateNode);

        // The parent and everything below it are marked dirty and recomputed so the new gate has
        // its event counts.
        parentNode.setDirtyWithAllDependents();
        parentNode.updateIfDirty();
        return polygonGateNode;
    }

    /**
     * Convert a channel value from a flow scatter plot to its scale value.
     * Uses the transform of the sample parameter with the given name, the channel value and the channel range.
     * Returns NaN if the sample, the parameter or its transform is missing.
     */
    public static double channelToScale(Sample sample, String parameterName, double channelValue, double channelRange) {
        if (sample == null) return Double.NaN;

        GParameter param = sample.getParameter(parameterName);
        if (param == null) return Double.NaN;

        Transform transform = param.getTransform();
        if (transform == null) return Double.NaN;

        return transform.channelToScale(channelValue, channelRange);
    }
}
