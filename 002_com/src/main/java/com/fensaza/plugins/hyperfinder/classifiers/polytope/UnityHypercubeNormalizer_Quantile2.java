/*
 * Learns a per-column centre and spread from a training DataSet, then maps features into a roughly
 * unit range with transform. It maps binned values and polygon gates back to raw units with the
 * inverse, value times scale plus centre. The constructor must finish before any other method is
 * called, since all of them read meanVec and scaleVec.
 */
package com.fensaza.plugins.hyperfinder.classifiers.polytope;

import com.fensaza.plugins.hyperfinder.algorithms.PolygonGateResult;
import com.fensaza.plugins.hyperfinder.gui.progress.ProgressControllerFX;

import java.util.Arrays;

import org.nd4j.linalg.api.ndarray.INDArray;
import org.nd4j.linalg.dataset.DataSet;
import org.nd4j.linalg.factory.Nd4j;

/**
 * Normalize datapoints by subtracting the per-column median of the dataset and dividing by the larger
 * distance from the median to the lower or upper 0.5% quantile.
 */
public class UnityHypercubeNormalizer_Quantile2 {
    /**
     * Despite its name, this holds each column's median, not its mean; scaleVec holds the matching
     * spread.
     */
    public double[] meanVec;
    public double[] scaleVec;


    public UnityHypercubeNormalizer_Quantile2(DataSet trainingSet) {
        meanVec = new double[trainingSet.numInputs()];
        System.out.println("meanVec dim: " + meanVec.length);
        double[][] features = trainingSet.getFeatures().transpose().toDoubleMatrix();

        System.out.println("Feature matrix dim: " + features.length + ", " + features[0].length);


        scaleVec = new double[meanVec.length];
        for (int i = 0; i < features.length; i++) {
            double[] col = Arrays.copyOf(features[i], features[i].length);
            Arrays.sort(col);

            double maxQuantile = 0.995;
            // Indices truncate toward zero, so with 1000 values q1 is 4, q2 is 994 and the median
            // is col[500], the upper middle for even counts.
            int q1 = (int) ((col.length - 1) * (1 - maxQuantile));
            int q2 = (int) ((col.length - 1) * maxQuantile);
            double med = col[col.length / 2];
            // The wider side wins, so after transform the 0.5% and 99.5% quantiles both fall
            // within [-1, 1].
            scaleVec[i] = Math.max(-(col[q1] - med),col[q2] - med);
            meanVec[i] = med;

        }
        System.out.println("scaleVec dim: " + meanVec.length);
    }


    /**
     * Returns column-major ints, scaledData[column][row], and columns absent from colsToInclude
     * stay null. The cast truncates toward zero, so 0.5 with scale 40 and median 100 gives 120.
     */
    public int[][] scaleDataToBinnedRaw(double[][] arr, int[] colsToInclude) {
        int rows = arr.length;
        int cols = arr[0].length;
        int[][] scaledData = new int[cols][];

        double[] origMean = getMeanVec();
        double[] origScale = getScaleVec();

        for (int j = 0; j < cols; j++) {
            final int col = j;
            if (Arrays.stream(colsToInclude).anyMatch(i -> i == col)) {
                scaledData[j] = new int[rows];
                for (int k = 0; k < rows; k++) {
                    double val = (arr[k][j]);
                    scaledData[j][k] = (int) (val * origScale[j] + origMean[j]);
                }
            }
        }

        return scaledData;
    }


    /*
    map binned vector data to raw data format (instead of the original raw table)
     */
    public void scalePolygonsToRaw(PolygonGateResult[] pgr, ProgressControllerFX prog) {
        // Rewrites the gates in place. Centroids get both scale and offset, while direction
        // vectors get scale only because they carry no position. After that, changePolygonShape
        // runs with each gate's own weights.
        double[] origMean = getMeanVec();
        double[] origScale = getScaleVec();

        prog.setIndeterminate(false);
        prog.setProgressMax(pgr.length);
        int iter = 0;
        for (PolygonGateResult pg : pgr) {
            prog.setValue(iter++);
            int x = pg.getColX();
            int y = pg.getColY();

            double[][] ulv = pg.getUnityLenVec();
            double[] cent = pg.getCentroid();

            cent[0] *= origScale[x];
            cent[0] += origMean[x];
            cent[1] *= origScale[y];
            cent[1] += origMean[y];

            for (int j = 0; j < ulv.length; j++) {
                ulv[j][0] = ulv[j][0] * origScale[x];
                ulv[j][1] = ulv[j][1] * origScale[y];
            }

            pg.changePolygonShape(pg.getVecLenWeights());
        }
    }

    public double[] getMeanVec() {
        return meanVec;
    }

    public double[] getScaleVec() {
        return scaleVec;
    }

    //Normalize the features in place
    public void transform(INDArray features) {
        features.subi(Nd4j.createFromArray(meanVec));
        features.divi(Nd4j.createFromArray(scaleVec));
    }
}
