package com.fensaza.plugins.cba.clustering;

import com.fensaza.plugins.cba.utilities.PopulationUtilities;
import com.fensaza.plugins.cba.utilities.StringUtils;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.Transform;
import com.treestar.fensaza.core.histogram.DiscreteFunction;
import com.treestar.fensaza.core.histogram.Histogram;
import com.treestar.fensaza.core.histogram.PeakFinder;
import com.treestar.fensaza.core.histogram.PeakInfo;
import com.treestar.fensaza.core.histogram.PeakList;
import com.treestar.fensaza.core.nodes.PopNode;

import java.awt.Color;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Splits a 1D histogram into range gates, with a boundary at the midpoint between neighbouring
 * peaks.
 */
public class FensaZaPeakFinderClustering {

    private static final int DEFAULT_HISTOGRAM_RESOLUTION = 256;

    /**
     * Returns x axis scaled value
     *
     * @param parameter GParameter
     * @param channel   double
     * @return double
     */
    private static double channelToScale(GParameter parameter, double channel) {
        // Any transform change the caller made is used here; a null transform throws.
        Transform transform = parameter.getTransform();
        return transform.channelToScale(channel, DEFAULT_HISTOGRAM_RESOLUTION);
    }

    /**
     * Retrieves histogram data and peak finder info for histogram
     *
     * @param node      PopNode
     * @param parameter GParameter
     * @return PeakList
     */
    private static PeakList getPeakFinder(PopNode node, GParameter parameter) {
        int nbins = DEFAULT_HISTOGRAM_RESOLUTION;
        boolean linear = true;
        Histogram histogram = node.getHistogram(parameter.getName(), nbins, linear);
        double[] histogramData = histogram.getValues();
        return getPeakList(histogramData);
    }

    /**
     * gets peak finder info for histogram data
     *
     * @param histogramData double[]
     * @return PeakList
     */
    private static PeakList getPeakList(double[] histogramData) {
        /*
         * Zero out endpoints
         */
        for (int i = 0; i < 2; i++)
            histogramData[i] = 0;
        // This loop only runs with i = 1, so only the last bin is zeroed, while the first two bins
        // are zeroed above.
        for (int i = 1; i < 2; i++)
            histogramData[histogramData.length - i] = 0;

        DiscreteFunction DF = new DiscreteFunction(histogramData);
        PeakFinder PF = new PeakFinder(DF);
        // The peak finder gets the bin values with their endpoints cleared, so pile-ups at the
        // very edges are not taken as peaks.
        return PF.findPeaks(8);
    }

    /**
     * @param parentPopNode PopNode
     * @param peakParameter GParameter
     * @return ObservableList<PopNode>
     */
    public static ObservableList<PopNode> runClustering(PopNode parentPopNode, GParameter peakParameter) {
        PeakList peakList = getPeakFinder(parentPopNode, peakParameter);
        ObservableList<PopNode> clusterPopNodes = FXCollections.observableArrayList();
        // Generate a unique identifier for this clustering run.
        String runID = StringUtils.getSaltString(4);
        double previousMaximum = 0;
        double currentMinimum = 0;
        double currentMaximum = 0;
        // With no peaks this is 1/0, which is infinity, but the loop below then never runs.
        double offsetValue = 1d / peakList.size();
        for (int i = 0; i < peakList.size(); i++) {
            /*
            Calculate the midpoint between the peaks
            This is done to form the range gates
             */
            PeakInfo peakInfo = (PeakInfo) peakList.get(i);
            double mean = peakInfo.getMean();
            double nextPeakMean;
            if (i < peakList.size() - 1) {
                PeakInfo nextPeakInfo = (PeakInfo) peakList.get(i + 1);
                nextPeakMean = nextPeakInfo.getMean();
            } else {
                nextPeakMean = peakInfo.getMean();
            }

            // A single peak is its own next peak, so its gate spans from the start of the histogram
            // past the end of the peak.
            if (i == 0) {
                // For the first gate we calculate over the start of the histogram
                double halfWayPoint = (mean + nextPeakMean) / 2;
                currentMaximum = channelToScale(peakParameter, halfWayPoint);
                // use double the distance between the peak and half way point as the current minimum
                double firstPoint = mean - (halfWayPoint - mean);
                currentMinimum = channelToScale(peakParameter, firstPoint);
                if (peakList.size() == 1) {
                    currentMinimum = channelToScale(peakParameter, 0d);
                    double lastPoint = peakInfo.getMax() + (peakInfo.getCV() * 8) + 1000d;
                    currentMaximum = channelToScale(peakParameter, lastPoint);
                }
                previousMaximum = currentMaximum;
            } else if (i == peakList.size() - 1) {
                // For the final gate we calculated over the end of the histogram
                currentMinimum = previousMaximum + 3;
                // Upper bound goes past the last peak: max plus 8 CVs plus 1000 channel units, so
                // the tail is taken in.
                double lastPoint = peakInfo.getMax() + (peakInfo.getCV() * 8) + 1000d;
                currentMaximum = channelToScale(peakParameter, lastPoint);
            } else if (i < peakList.size() - 1) {
                currentMinimum = previousMaximum + 3;
                double midPoint = (mean + nextPeakMean) / 2;
                currentMaximum = channelToScale(peakParameter, midPoint);
                previousMaximum = currentMaximum;
            }

            // Generate a unique identifier for the individual cluster in this run.
            String parameterName = runID + "_" + StringUtils.getSaltString(4);

            // The label offset goes down with the peak index and is held between 0.1 and 0.9; for
            // example with 4 peaks it is 0.9, 0.75, 0.5, 0.25.
            double offset = 1d - (offsetValue * i);
            //noinspection ConstantConditions
            if (offset > 0.9d) {
                offset = 0.9d;
            }

            //noinspection ConstantConditions
            if (offset < 0.1d) {
                offset = 0.1d;
            }

            //noinspection ConstantConditions
            PopNode clusterRangeGatePopNode = PopulationUtilities.rangeGatePopulation(parentPopNode, peakParameter, parameterName, currentMinimum, currentMaximum, offset);
            // Gates that could not be made are dropped, so the result can hold fewer nodes than
            // there are peaks.
            if (clusterRangeGatePopNode != null) {

                // Set color for cluster range gate
                if (i % 2 == 1) {
                    clusterRangeGatePopNode.getGate().setTint(Color.decode("#90caf9"));
                } else {
                    clusterRangeGatePopNode.getGate().setTint(Color.decode("#9fa8da"));
                }
                clusterRangeGatePopNode.getGate().setTinted(true);
                clusterPopNodes.add(clusterRangeGatePopNode);
            }
        }
        return clusterPopNodes;
    }

}
