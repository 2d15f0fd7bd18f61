/*
 * Fits an ellipse to 2-D points. quantileFilter first drops points outside a central
 * per-coordinate range. The mean of the remaining points gives the centre, and the
 * eigen-decomposition of their covariance gives the axis lengths and the orientation.
 */
package com.fensaza.plugins.hyperfinder.algorithms;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;
import cern.colt.matrix.linalg.EigenvalueDecomposition;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.correlation.Covariance;

import util.ProfileAverager;
import util.logger;

public class EllipseFitter {

	private static final double filteringQuantile = 0.1;

	public static double[] fitCovMtx (double[][] pointsInRect) {
		pointsInRect = quantileFilter(pointsInRect, filteringQuantile);
		int nPoints = pointsInRect.length;
		ProfileAverager pa = new ProfileAverager();
		for (double[] p : pointsInRect) {
			pa.addProfile(p);
		}
		double[] centroid = pa.getAverage();
		double xC = centroid[0];
		double yC = centroid[1];

		// covariance matrix of the filtered points
		RealMatrix cov1 = new Covariance(pointsInRect).getCovarianceMatrix();
		logger.print(cov1);
		DoubleMatrix2D cov = new DenseDoubleMatrix2D(cov1.getData());

		EigenvalueDecomposition ed = new EigenvalueDecomposition(cov);
		DoubleMatrix2D eigenVec = ed.getV();
		DoubleMatrix1D eigenValues = ed.getRealEigenvalues();
		logger.print(eigenValues);
		final double angle = Math.atan(eigenVec.get(0, 1)/eigenVec.get(0, 0));
		// Returns {centre x, centre y, two axis lengths scaled from the two eigenvalues,
		// rotation}. The rotation is the negated atan of the ratio of the first-row entries of the
		// eigenvector matrix.
		return new double[] {xC, yC, 2*Math.sqrt(6*eigenValues.get(0)), 2*Math.sqrt(6*eigenValues.get(1)), -angle};
	}

	/**
	 * Per-dimension bounds are order statistics. With quantile 0.1 and 20 points, the kept range
	 * runs from sorted[floor(20*0.05)=1] to sorted[floor(20*0.95)=19], so only the smallest value
	 * is cut. With 10 points both indices land on the ends and nothing is removed. A point is
	 * dropped if any one coordinate falls outside its range.
	 */
	public static double[][] quantileFilter (final double[][] pts, final double quantile) {
		double[][] transp = Algebra.DEFAULT.transpose(new DenseDoubleMatrix2D(pts)).toArray();
		ArrayList<double[]> filtered = new ArrayList<>();
		double[] minBounds = new double[transp.length];
		double[] maxBounds = new double[transp.length];
		for (int i=0; i<transp.length; i++) {
			final double[] col = Arrays.copyOf(transp[i], transp[i].length);
			Arrays.sort(col);
			minBounds[i] = col[(int)Math.floor(col.length*(quantile/2d))];
			maxBounds[i] = col [(int)Math.floor(col.length*(1-(quantile/2d)))];
		}
		// keep only points lying within the bounds in every dimension
		for (int i=0; i<pts.length; i++) {
			boolean inside = true;
			for (int j=0; j<pts[i].length; j++) {
				if ((pts[i][j] < minBounds[j]) 
						|| (pts[i][j] > maxBounds[j])) 
				{
					inside = false;
					break;
				}
			}
			if (inside) {
				filtered.add(pts[i]);
			}
		}
		return filtered.toArray(new double[filtered.size()][]);
	}
}
