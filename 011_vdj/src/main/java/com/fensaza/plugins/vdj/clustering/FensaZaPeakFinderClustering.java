package com.fensaza.plugins.vdj.clustering;

import com.fensaza.plugins.cba.utilities.PopulationUtilities;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.LogTransform;
import com.treestar.fensaza.core.Transform;
import com.treestar.fensaza.core.histogram.DiscreteFunction;
import com.treestar.fensaza.core.histogram.Histogram;
import com.treestar.fensaza.core.histogram.PeakFinder;
import com.treestar.fensaza.core.histogram.PeakInfo;
import com.treestar.fensaza.core.histogram.PeakList;
import com.treestar.fensaza.core.nodes.PopNode;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The peak finder clustering takes through a parent node and a GParameter
 * and it returns as result a list of cluster popNodes. The main steps it takes are below:
 * 1. It retrieves the histogram data from the peak finder parameter given as input.
 * 2. It finds the peaks within that data and their average mean.
 * 3. It create range gate populations for each mean peak average.
 */
public class FensaZaPeakFinderClustering {

    /**
     *  Default histogram resolution.
     */
    private static final int DEFAULT_HISTOGRAM_RESOLUTION = 256;

    /**
     * Converts channel value to real scale value using parameter transform.
     */
    private static double channelToScale(GParameter parameter, double channelValue) {
        Transform transform = parameter.getTransform();
        return transform.channelToScale(channelValue, DEFAULT_HISTOGRAM_RESOLUTION);
    }

    /**
     * Finds the peaks in the histogram data of a peak finder parameter.
     */
    private static PeakList getPeakFinder(PopNode node, GParameter peakParameter) {

        // Set that parameter to log transform
        try {
            // Any failure here is ignored, and the histogram below is then built on whatever
            // transform the parameter already has. The new transform persists on the caller's
            // parameter.
            peakParameter.setTransform(new LogTransform(peakParameter));
        } catch (Exception e) {}

        // Retrieve histogram data from node
        Histogram histogram = node.getHistogram(peakParameter.getName() , DEFAULT_HISTOGRAM_RESOLUTION, false);
        double[] histogramData = histogram.getValues();
        return getPeakList(histogramData);
    }

    /**
     * Retrieves a simple list of peaks found inside a histogram double data array.
     */
    private static PeakList getPeakList(double[] histogramData) {
        // zero out first 2 elements
        for (int i = 0; i < 2; i++) {
            // This overwrites the histogram array in place. The first two bins and the last bin
            // are cleared so events piled at the axis ends are not reported as peaks. The array
            // needs at least two elements.
            histogramData[i] = 0.0;
        }
        // zero out last element
        for (int i = 1; i < 2; i++) {
            histogramData[histogramData.length - i] = 0.0;
        }
        DiscreteFunction discreteFunction = new DiscreteFunction(histogramData);
        PeakFinder peakFinder = new PeakFinder(discreteFunction);
        return peakFinder.findPeaks(8);
    }

    /**
     * Public api to start peak finder clustering analysis. As input it accepts a parent popnode reference,
     * a peak finder parameter ( from there the histogram data will be retrieved) and the number of clusters
     * (currently unused).
     */
    public static ObservableList<PopNode> runClustering(PopNode parentNode,
                                                   GParameter peakParameter,
                                                   int clusterCount) {

        PeakList peakList = getPeakFinder(parentNode, peakParameter);

        ObservableList<PopNode> clusterPopNodes = FXCollections.observableArrayList();

        // previousMaximum carries the previous cluster's upper bound in scale units, so each range
        // begins just after the one before it.
        double previousMaximum = 0.0;
        double currentMinimum = 0.0;
        double currentMaximum = 0.0;

        // For each peak retrieved made a range gate with maximum and minimum based on mean, max and cv values
        for (int i = 0; i < peakList.size(); i++) {

            PeakInfo peakInfo = (PeakInfo) peakList.get(i);
            double mean = peakInfo.getMean();
            double nextPeakMean;

            if (i < peakList.size() - 1) {
                PeakInfo nextPeakInfo = (PeakInfo) peakList.get(i + 1);
                nextPeakMean = nextPeakInfo.getMean();
            } else {
                // The last peak has no successor, so its own mean stands in for the next mean.
                nextPeakMean = peakInfo.getMean();
            }

            // A single peak is handled by the last-range branch below, since halfway would equal
            // the mean here and the minimum and maximum would coincide.
            if (i == 0 && peakList.size() > 1) {
                // The first range is symmetric about its mean, with its upper bound halfway to the
                // next peak. For example, mean 60 and next 100 give a halfway point of 80 and a
                // lower point of 40 in channels; both are converted to scale.
                double halfWayPoint = (mean + nextPeakMean) / 2;
                currentMaximum = channelToScale(peakParameter, halfWayPoint);
                double firstPoint = (mean - ((halfWayPoint - mean)));
                currentMinimum = channelToScale(peakParameter, firstPoint);
                previousMaximum = currentMaximum;

            } else if (i == peakList.size() - 1) {
                // The 3 is added in scale units, since previousMaximum is already converted, so
                // adjacent ranges do not share a boundary. The last range extends past the peak
                // maximum by 8 CVs plus 1000 channels.
                currentMinimum = previousMaximum + 3;
                double lastPoint = peakInfo.getMax() + (peakInfo.getCV() * 8) + 1000d;
                currentMaximum = channelToScale(peakParameter, lastPoint);
            } else if (i < peakList.size() - 1) {
                currentMinimum = previousMaximum + 3;
                double midPoint = (mean + nextPeakMean) / 2;
                currentMaximum = channelToScale(peakParameter, midPoint);
                previousMaximum = currentMaximum;
            }

            String parameterName = "Cluster_" + i;

            PopNode popNode = PopulationUtilities.rangeGatePopulation(
                    parentNode,
                    peakParameter,
                    parameterName,
                    currentMinimum,
                    currentMaximum);

            // Null results are skipped, so the Cluster_ indices in the returned list can have
            // gaps.
            if (popNode != null) {
                clusterPopNodes.add(popNode);
            }

        }

        return clusterPopNodes;
    }
}
