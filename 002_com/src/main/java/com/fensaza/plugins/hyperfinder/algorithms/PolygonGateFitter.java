/*
 * Fits a polygon gate on two binned columns around the positive events, meaning those whose
 * classification is true and which lie inside the optional parent-gate mask. The positives'
 * centroid and the Cholesky factor of their quantile-filtered covariance give one ray per vertex,
 * so equal ray lengths trace an ellipse-like polygon that follows the point cloud. A shared ray
 * length is grown until the polygon holds more than the minimum-recall share of positives. If
 * carving is on, single rays are then shortened step by step while the count allows it. Point
 * counts come from rasterizing the polygon into an image, and the result keeps the rays and
 * per-ray lengths so the polygon can be rebuilt.
 */
package com.fensaza.plugins.hyperfinder.algorithms;

import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.CholeskyDecomposition;

import com.bd.fensaza.plugins.ns_plugins_common.Util;
import com.fensaza.plugins.hyperfinder.util.HyperfinderConfig;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.correlation.Covariance;

import util.MatrixOp;

public class PolygonGateFitter {
    /**
     * Supplies the binned columns, indexed by column and then by event, and the column names
     * stored in the result.
     */
    private final Binner binner;

    public PolygonGateFitter(Binner binner) {
        this.binner = binner;
    }


    public PolygonGateResult createPolygonRadial_RecallOptimization(int colX, int colY, boolean[] classification, boolean[] parentGateMask, int numRays, boolean polygonCarving) {
        if (colX == colY) throw new IllegalArgumentException("colX and colY should not be equal");

        // The bin values are used directly as pixel coordinates in countInPolygon, so they must
        // lie inside the BIAXIAL_PLOT_SIZE square.
        int[][] binnedDS = binner.getBinnedColumns();

        int[][] subset = new int[2][];
        subset[0] = binnedDS[colX];
        subset[1] = binnedDS[colY];

        if (subset[0].length != classification.length) {
            throw new IllegalArgumentException("subset[0].length!=classification.length: " + subset[0].length + "=" + classification.length);
        }

        //deal with parentGate filter
        if (parentGateMask != null && subset[0].length != parentGateMask.length) {
            throw new IllegalArgumentException("bDST.length!=parentGateMask.length: " + subset[0].length + "=" + parentGateMask.length);
        }

        boolean[] parentGateMask_F = parentGateMask == null ? null : Arrays.copyOf(parentGateMask, parentGateMask.length);

        //apply parentGate filter to both classification and the subset
        int cntParentGate = 0, cntPosSubset = 0;
        // Two passes over the events: the first counts events in the parent gate and positives
        // among them so exact-size arrays can be allocated, and the second fills those arrays. A
        // null mask counts every event as inside.
        for (int i = 0; i < classification.length; i++) {
            if (parentGateMask_F == null || parentGateMask_F[i]) {
                cntParentGate++;
                if (classification[i]) cntPosSubset++;
            }
        }

        boolean[] parentGateClassification = new boolean[cntParentGate];
        int[][] bDST_posSubset = new int[cntPosSubset][];

        cntParentGate = 0;
        cntPosSubset = 0;
        for (int i = 0; i < classification.length; i++) {
            if (parentGateMask_F == null || parentGateMask_F[i]) {
                parentGateClassification[cntParentGate] = classification[i];
                // Each positive becomes an (x, y) pair of its bin values in the two chosen
                // columns, and bDST_posSubset is the set every later count is taken over.
                if (classification[i]) bDST_posSubset[cntPosSubset++] = new int[]{subset[0][i], subset[1][i]};
                cntParentGate++;
            }
        }

        //compute centroid of positives
        double[] centroid = new double[2];
        // The centroid is the plain mean of all positives, while the covariance below is computed
        // on the output of EllipseFitter.quantileFilter.
        int cnt = 0;
        for (int[] p : bDST_posSubset) {
            centroid[0] += p[0];
            centroid[1] += p[1];
            cnt++;
        }
        centroid[0] /= cnt;
        centroid[1] /= cnt;

        //get base covariance matrix
        double[][] ds = Util.convertToDouble(bDST_posSubset);
        RealMatrix cov1 = new Covariance(EllipseFitter.quantileFilter(ds, HyperfinderConfig.getInstance().ellipseFittingFilteringQuantile)).getCovarianceMatrix();

        double angleStep = 1d / numRays;

        //deal with vertices
        CholeskyDecomposition cd = new CholeskyDecomposition(new DenseDoubleMatrix2D(cov1.getData()));
        // L is the lower-triangular Cholesky factor of the covariance, so mapping the unit circle
        // through it gives an ellipse whose axes follow the spread of the positives.
        double[][] L = cd.getL().toArray();

        double[][] rayVectors = new double[numRays][];
        cnt = 0;
        // Angles are fractions of a full turn spaced 1/numRays apart; with numRays = 8 the
        // directions are 0°, 45°, ..., 315°. The cnt bound stops at numRays rays even if
        // floating-point accumulation lets angle reach 1.0, which would repeat 0°.
        for (double angle = 0d; angle <= 1d && cnt < rayVectors.length; angle += angleStep) {
            double[] uLenVec = new double[]{Math.cos(2d * Math.PI * angle), Math.sin(2d * Math.PI * angle)};
            uLenVec = MatrixOp.mult(L, uLenVec);
            rayVectors[cnt++] = uLenVec;
        }

        double[] lengthCoefficients = new double[numRays];
        double lenStep = 0.05;
        double initLen = 0.5;
        Polygon bestPolygon = null;
        int cntInPolygon = 0;
        // The shared length starts at 0.55 because it is raised before the first polygon is built.
        // It grows by 0.05 until the count inside exceeds the MIN_RECALL share of all positives or
        // the length reaches 400, and all rays stay equal during this phase.
        do {
            initLen += lenStep;
            Arrays.fill(lengthCoefficients, initLen);
            bestPolygon = createPolygonRadial(centroid, rayVectors, lengthCoefficients);
            cntInPolygon = countInPolygon(bDST_posSubset, bestPolygon);
        } while (cntInPolygon <= bDST_posSubset.length * HyperfinderConfig.getInstance().MIN_RECALL && initLen < 200 * 2);
        // criticalNumber is the count a lossy shrink must stay above. With 200 positives and a
        // MIN_RECALL of 0.9 it is min(199, floor(180)) = 180, and taking the min with length - 1
        // keeps it below the total.
        int maxCount = bDST_posSubset.length - 1;
        int criticalNumber = (int) Math.min(maxCount, Math.floor(bDST_posSubset.length * HyperfinderConfig.getInstance().MIN_RECALL));

        //now optimize polygon with critical number of included points

        int prevCount = bDST_posSubset.length;
        // prevCount starts at the total number of positives, so a shrink counts as lossless only
        // if the polygon still holds that many. After a lossy shrink is accepted, prevCount
        // becomes the new count to hold.
        if (polygonCarving) {
            boolean improvement;
            // Each pass tries shortening every ray by one step in turn and keeps a lossless shrink
            // at once, so later rays in the same pass see it. A pass with no lossless shrink
            // applies the one lossy shrink that kept the most points, and the loop ends when
            // neither happens.
            do {
                improvement = false;

                int idxLeastLoss = -1;
                int nextBestCount = criticalNumber;

                for (int i = 0; i < numRays; i++) {
                    // Refusing to reach zero also keeps createPolygonRadial from dropping rays, so
                    // vertex i of proposed is still ray i when polygonMinusVertex and xpoints[i]
                    // are used below.
                    if (lengthCoefficients[i] - lenStep <= 0) continue; //do not allow negative or zero length coefficients

                    lengthCoefficients[i] -= lenStep;

                    Polygon proposed = createPolygonRadial(centroid, rayVectors, lengthCoefficients);

                    //Check if the vertex we just moved lies inside the polygon formed without it; don't shrink those vertices
                    Polygon minusOne = polygonMinusVertex(proposed, i);
                    if (minusOne.contains(proposed.xpoints[i], proposed.ypoints[i])) {
                        lengthCoefficients[i] += lenStep;
                        continue;
                    }

                    //count included dp
                    int cntPol = countInPolygon(bDST_posSubset, proposed);

                    // nextBestCount is raised to prevCount, which no lossy count can exceed, so
                    // after a lossless shrink in a pass no later lossy shrink in that pass is
                    // recorded.
                    if (cntPol >= prevCount) { //no points lost => keep the shorter ray
                        nextBestCount = prevCount;
                        improvement = true;
                    } else {
                        // A lossy shrink becomes the candidate only if it keeps more points than
                        // criticalNumber and than every earlier candidate in this pass.
                        if (cntPol > nextBestCount) {
                            idxLeastLoss = i;
                            nextBestCount = cntPol;
                        }
                        //points lost => revert
                        lengthCoefficients[i] += lenStep;
                    }
                }

                //if no improvement - try to select polygon that did lose least number of points (accepting slight reduction in recall)
                if (!improvement && idxLeastLoss >= 0) {
                    // The chosen ray was reverted during the scan, so it is shortened again here.
                    // prevCount drops to the new count, and improvement is set so another pass
                    // runs against the lower count.
                    lengthCoefficients[idxLeastLoss] -= lenStep;
                    bestPolygon = createPolygonRadial(centroid, rayVectors, lengthCoefficients);
                    int countInPoly = countInPolygon(bDST_posSubset, bestPolygon);

                    prevCount = countInPoly;
                    improvement = true;//this allows new segment arrangement
                }

            } while (improvement);
        }

        // Column names are looked up in the binner by the same indices used to pick the data.
        return new PolygonGateResult(colX, colY, binner.getColumnNames()[colX], binner.getColumnNames()[colY], centroid, rayVectors, lengthCoefficients);
    }

    /**
     * Fills the polygon in blue on a black square of BIAXIAL_PLOT_SIZE pixels and counts the
     * points whose pixel has a non-zero blue component. Each (x, y) must lie inside the image, or
     * getRGB throws.
     */
    public static int countInPolygon(int[][] ds, Polygon polygon) {
        //count included dp
        int cnt = 0;
        BufferedImage img = new BufferedImage(HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE, HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = img.createGraphics();
        g2.setPaint(Color.BLACK);
        g2.fillRect(0, 0, HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE, HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE);
        g2.setPaint(Color.BLUE);
        g2.fill(polygon);
        for (int i = 0; i < ds.length; i++) {
            int rgb = img.getRGB(ds[i][0], ds[i][1]);
            int blue = rgb & 0x0000ff;
            if (blue > 0) cnt++;
        }
        return cnt;
    }

    /**
     * Walks the polygon's path and treats every segment except SEG_CLOSE as one vertex in order,
     * copying all vertices but the one at vertexIdx. The float coordinates are cast back to int.
     */
    private static Polygon polygonMinusVertex(Polygon polygon, int vertexIdx) {
        PathIterator iterator = polygon.getPathIterator(null);
        int x, y;
        float[] floats = new float[6];
        Polygon p2 = new Polygon();
        int numVertices = 0;
        while (!iterator.isDone()) {
            int type = iterator.currentSegment(floats);

            x = (int) floats[0];
            y = (int) floats[1];

            if (type == PathIterator.SEG_CLOSE) {
            } else {
                if (numVertices++ == vertexIdx) {//skip
                } else {
                    p2.addPoint(x, y);
                }
            }

            iterator.next();
        }

        return p2;
    }

    /**
     * Creates a polygon from a centroid, ray vectors and a length coefficient per ray
     *
     * @param centroid           Centroid of the polygon
     * @param rayVectors         Ray vectors
     * @param lengthCoefficients Length of each vector
     * @return the polygon
     */
    public static Polygon createPolygonRadial(double[] centroid, double[][] rayVectors, double[] lengthCoefficients) {
        // Each kept ray gives the vertex centroid + lengthCoefficients[i] * rayVectors[i],
        // truncated to int; for example, centroid (100, 80), ray (10, -4) and coefficient 1.5 give
        // (115, 74). Rays with negative coefficients are left out, and vertex indices then no
        // longer match ray indices.
        Polygon pol = new Polygon();
        for (int i = 0; i < rayVectors.length; i++) {
            if (lengthCoefficients[i] < 0) continue; // skip rays with negative length

            double[] uLenVec = rayVectors[i];
            // The ray is copied first so that the stored rayVectors[i] array is not the one passed
            // to the scaling call.
            double[] scaledVec = MatrixOp.copy(uLenVec);
            MatrixOp.mult(scaledVec, lengthCoefficients[i]);
            double[] vertex = MatrixOp.sum(scaledVec, centroid);
            pol.addPoint((int) vertex[0], (int) vertex[1]);
        }
        return pol;
    }
}
