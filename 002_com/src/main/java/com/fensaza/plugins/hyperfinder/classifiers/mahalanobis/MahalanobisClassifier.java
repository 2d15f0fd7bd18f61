package com.fensaza.plugins.hyperfinder.classifiers.mahalanobis;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;

import com.bd.fensaza.plugins.ns_plugins_common.Util;
import com.fensaza.plugins.hyperfinder.algorithms.Binner;
import com.fensaza.plugins.hyperfinder.algorithms.FStats;
import com.fensaza.plugins.hyperfinder.classifiers.Classifier;
import com.fensaza.plugins.hyperfinder.util.HyperfinderConfig;

import java.util.Arrays;
import java.util.stream.IntStream;

import util.MatrixOp;

/**
 * Distance in units of standard deviation, measured from class centroid.
 * Centroid computed as the mean of the positive training examples.
 * <p/>
 * Standard deviations aligned to the eigenvectors computed from Cov matrix of positive training examples.
 * Distance cutoff value found through parameter search (coordinate descent).
 *
 */
public class MahalanobisClassifier extends Classifier {
    private double[][] covMtx;
    private double[][] invCovMtx;
    /**
     * Starts at the largest double so every point counts as within until recenter sets a real
     * cutoff from the positive examples.
     */
    private double distanceCutoff = Double.MAX_VALUE;
    private double[] centroid;

    public MahalanobisClassifier(Binner binner) {
        recenter(binner);
    }

    public double getDistanceCutoff() {
        return distanceCutoff;
    }

    /**
     * Multiplicative step for the cutoff search: each step scales the cutoff by about 1%, so the
     * search moves in relative, not absolute, terms.
     */
    private static double learningRate = 1.01d;

    /**
     * Coordinate search on the cutoff alone: first shrink while the F-measure strictly improves,
     * then grow while it does not get worse, and return the best score seen.
     */
    public FStats optimize(Binner binner) {
        //initial search for downward direction
        boolean[] classification = binner.getDatapointClassification(HyperfinderConfig.getInstance().POP_INDEX_TARGET_TRAINING);
        FStats prevFm = computeFMeasure(binner.getBinnedVectors(),
                classification,
                binner.getTrainingSetMask());
        boolean improvement;
        do {
            // This move is never undone when it fails, so the upward search below starts one step
            // below the last improving cutoff.
            distanceCutoff /= learningRate;
            FStats newFM = computeFMeasure(binner.getBinnedVectors(),
                    classification,
                    binner.getTrainingSetMask());
            improvement = (newFM.FMeasure > prevFm.FMeasure);
            if (improvement) {
                prevFm = newFM;
                System.out.println("Mahalonobis distance improvement found: " + prevFm +
                        ", distanceCutoff = " + distanceCutoff);
            }
        } while (improvement);

        //second search for upward direction
        // Past the farthest point no classification can change any more.
        double maxDist = Arrays.stream(binner.getBinnedVectors())
                .mapToDouble(vec -> getDistTo(vec))
                .max().orElse(0d);
        FStats upFm;
        do {
            // Stops on the first step that scores below the best, or once the cutoff has passed
            // the farthest point.
            distanceCutoff *= learningRate;
            upFm = computeFMeasure(binner.getBinnedVectors(),
                    classification,
                    binner.getTrainingSetMask());
            if (upFm.FMeasure > prevFm.FMeasure) {
                prevFm = upFm;
            }
        } while (upFm.FMeasure >= prevFm.FMeasure && distanceCutoff <= maxDist);

        //undo the last move of the distanceCutoff if no improvement found
        if (upFm.FMeasure < prevFm.FMeasure)
            distanceCutoff /= learningRate;
        return prevFm;
    }

    /**
     * Mahalanobis distance sqrt(d^T * invCov * d), with d = vec - centroid; with an identity
     * inverse covariance it reduces to Euclidean distance.
     */
    private double getDistTo(double[] vec) {
        double[] diff = MatrixOp.diff(vec, centroid);
        double dist = MatrixOp.mult(diff, MatrixOp.mult(invCovMtx, diff));
        return Math.sqrt(dist);
    }

    @Override
    public boolean isPointWithin(double[] vec) {
        return getDistTo(vec) < distanceCutoff;
    }

    /**
     * Refits centroid, covariance and cutoff from the points of class 1; on a repeat call only
     * those inside the current cutoff are kept, so successive calls can shrink the population.
     */
    public void recenter(Binner binner) {
        boolean[] classification = binner.getDatapointClassification(HyperfinderConfig.getInstance().POP_INDEX_TARGET_TRAINING);

        double[][] positivePop = IntStream.range(0, binner.getRowCount())
                .filter(i -> classification[i])
                .parallel().mapToObj(i -> binner.getBinnedVectors()[i])
                .toArray(double[][]::new);

        // Skipped on the first call from the constructor, where centroid and invCovMtx are still
        // null.
        if (centroid != null && invCovMtx != null) {
            positivePop = Arrays.stream(positivePop)
                    .filter(vec -> isPointWithin(vec))
                    .toArray(double[][]::new);
        }

        // An empty positive population reaches this point unguarded; the max() below then has no
        // value and getAsDouble throws.
        centroid = Util.getAverage(positivePop);

        DenseDoubleMatrix2D ddm = new DenseDoubleMatrix2D(Arrays.stream(positivePop)
                .map(vec -> MatrixOp.diff(vec, centroid))
                .toArray(double[][]::new));
        DoubleMatrix2D cov = Algebra.DEFAULT.mult(Algebra.DEFAULT.transpose(ddm), ddm);
        for (int x = 0; x < cov.rows(); x++) {
            for (int y = 0; y < cov.columns(); y++) {
                // ddm.size() is rows times columns, not the row count, so each entry is divided by
                // n*d rather than n; e.g. 100 points in 3 dimensions divide by 300.
                cov.setQuick(x, y, cov.getQuick(x, y) / ddm.size());
            }
        }
        covMtx = cov.toArray();
        // A singular covariance, for instance from fewer distinct points than dimensions or a
        // constant column, makes this inversion fail.
        invCovMtx = Algebra.DEFAULT.inverse(cov).toArray();

        //set the distance cutoff to the max of distances to positive training examples from the centroid
        distanceCutoff = Arrays.stream(positivePop)
                .mapToDouble(vec -> getDistTo(vec))
                .max().getAsDouble();

    }
}
