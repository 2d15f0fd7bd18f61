/*
 * Clusters labelled points with K centroids, where each centroid follows only one class at a time.
 * Seeds come from both classes. Each iteration assigns every point to its nearest centroid. A
 * centroid is then rebuilt from only its positive members if its cluster's positive fraction beats
 * the dataset-wide positive fraction, and from only its negative members otherwise. The
 * constructor stores the inputs, and getClassification runs the whole process and packs centroids,
 * per-point assignments, per-centroid fractions and centroid labels into a ClassificationResult.
 */
package com.fensaza.plugins.hyperfinder.algorithms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.MatrixOp;

public class BistableKmeansClassifier {
	private final int K;

	private final double[][] dataset;
	private final boolean[] classification;
	private final int numIterations;
	public BistableKmeansClassifier(int K, double[][] dataset, boolean[] classification, int numIterations) {
		super();
		this.K = K;
		this.dataset = dataset;
		this.classification = classification;
		this.numIterations = numIterations;
	}

	/**
	 * Bundle of clustering output; the constructor stores the given arrays by reference and does
	 * not copy them.
	 */
	public class ClassificationResult {
		public final boolean[] originalClassification;
		public final double[][] originalDataset;
		public final double[][] centroids;
		public final boolean[] centroidClassification;
		public final int[] dpToCentroidAssignment;
		public final double[] fracPositivePerCentroid;
		
		public ClassificationResult(boolean[] originalClassification, double[][] originalDataset, double[][] centroids,
				boolean[] centroidClassification, int[] dpToCentroidAssignment, double[] fp) {
			super();
			this.originalClassification = originalClassification;
			this.originalDataset = originalDataset;
			this.centroids = centroids;
			this.centroidClassification = centroidClassification;
			this.dpToCentroidAssignment = dpToCentroidAssignment;
			this.fracPositivePerCentroid = fp;
		}
		
	}
	
	public ClassificationResult getClassification() {
		
		return runClustering (K, dataset, classification, numIterations);
	}
	
	private ClassificationResult runClustering (int K, double[][] dataset, boolean[] originalClassification, int numIterations) {
		// Needs at least 2K rows, e.g. K=5 needs 10; the per-class counts are checked separately
		// below.
		if (dataset.length < K*2) {
			throw new IllegalArgumentException("dataset size is smaller than K*2, cannot continue");
		}
		// K is split as floor and ceil of K/2, so K=5 gives 2 positive and 3 negative seeds, and
		// odd K favours negatives.
		int CntPos = (int)Math.floor(K/2d);
		int CntNeg = (int)Math.ceil(K/2d);
		double[][] centroids = new double[K][];
		boolean[] centroidClassif = new boolean[K];
		List<double[]> positiveDP = new ArrayList<>();
		List<double[]> negativeDP = new ArrayList<>();
		for (int i=0; i<dataset.length; i++) {
			if (originalClassification[i]) {
				positiveDP.add(dataset[i]);
			}
			else {
				negativeDP.add(dataset[i]);
			}
		}
		if (negativeDP.size() < CntNeg) {
			throw new IllegalStateException("Not enough negative datapoints: "+negativeDP.size());
		}
		if (positiveDP.size() < CntPos) {
			throw new IllegalStateException("Not enough positive datapoints: "+positiveDP.size());
		}
		// Seeds are the first rows of each class in dataset order, held by reference; later
		// updates replace them with new arrays.
		int idx = 0;
		for (int i=0; i<CntPos;i++) {
			centroids[idx++] = positiveDP.get(i);
		}
		for (int i=0; i<CntNeg;i++) {
			centroids[idx++] = negativeDP.get(i);
		}
		for(int i=0; i< centroids.length; i++) {
			if (centroids[i] == null) {
				throw new IllegalStateException("centroid is null:"+i);
			}
		}

		int numPos = positiveDP.size();
		// The threshold is the overall positive fraction, e.g. 30 positives in 100 rows gives 0.3.
		// A centroid counts as positive only when its cluster's fraction is above this.
		double fracPosThs = (double)numPos/originalClassification.length;
		
		for (int i=0; i<numIterations; i++) {
			int[] centAssignments = assignDpToCentroids (dataset, centroids);
			centroids = getUpdatedCentroids(dataset, centAssignments, originalClassification, centroids, fracPosThs);
		}
		// One last assignment after the final update, so the returned assignments and fractions
		// match the returned centroids.
		int[] centAssignments = assignDpToCentroids (dataset, centroids);
		double[] fracPosPerCentroid = getFractionPositivePerCentroid(centAssignments, classification, centroids);
		boolean[] centroidClassification = new boolean[centroids.length];
		for (int i=0; i<centroidClassification.length; i++) {
			centroidClassification[i] = fracPosPerCentroid[i] > fracPosThs;
		}
		return new ClassificationResult(originalClassification, dataset, centroids, centroidClassification, centAssignments, fracPosPerCentroid);
	}

	public double[][] getUpdatedCentroids (double[][] dataset, int[] centAssignments, boolean[] classification, double[][] oldCentroids, double fracPosThs) {
		double[] fracPosPerCentroid = getFractionPositivePerCentroid(centAssignments, classification, oldCentroids);
		int numCent = fracPosPerCentroid.length;
		// Sums build up in fresh arrays sized by the first row's dimension, so the old centroids
		// stay untouched.
		double[][] newCentroids = new double[numCent][dataset[0].length];
		double[] countDpPerNewCent = new double[numCent];
		for (int i=0; i<dataset.length; i++) {
			int centID = centAssignments[i];
			double[] newCentroid = newCentroids[centID];
			// The test is strictly greater, so a cluster exactly at the threshold counts as
			// negative and is rebuilt from its negative members.
			if (fracPosPerCentroid[centID] > fracPosThs) {
				if (classification[i]) {
					for (int j=0; j<newCentroid.length; j++) {
						newCentroid[j] += dataset[i][j];
					}
					countDpPerNewCent[centID] ++;
				}
			}
			else {
				if (!classification[i]) {
					for (int j=0; j<newCentroid.length; j++) {
						newCentroid[j] += dataset[i][j];
					}
					countDpPerNewCent[centID] ++;
				}
			}
		}
		for(int i=0; i<newCentroids.length; i++) {
			if (countDpPerNewCent[i]>0) {
				MatrixOp.mult(newCentroids[i], 1d/countDpPerNewCent[i]);
			}
			else {
				// A centroid with no members of its chosen class, or with no members at all, keeps
				// a copy of its previous position.
				newCentroids[i] = Arrays.copyOf(oldCentroids[i], oldCentroids[i].length);
			}
		}
		return newCentroids;
	}

	public double[] getFractionPositivePerCentroid (int[] centAssignments, boolean[] classification, double[][] centroids) {
		double[] numPos = new double[centroids.length];
		double[] numNeg = new double[centroids.length];
		double[] fracPositive = new double[centroids.length];

		for (int i=0; i<centAssignments.length; i++) {
			int centID = centAssignments[i];
			boolean pos = classification[i];
			if (pos) {
				numPos[centID] ++;
			}
			else {
				numNeg[centID] ++;
			}
		}
		for (int i=0; i<centroids.length; i++) {
			// An empty cluster gives 0/0 = NaN here, and the check below replaces it with 0. For
			// example, 3 positives and 1 negative give 0.75.
			fracPositive[i] = numPos[i]/(numPos[i]+numNeg[i]);
			if (numPos[i]+numNeg[i] == 0) {
				fracPositive[i] = 0;
			}
		}
		return fracPositive;
	}
	
	public int[] assignDpToCentroids (double[][] dataset, double[][] centroids) {
		int[] assignment = new int[dataset.length];
		for (int i=0; i<dataset.length; i++) {
			assignment[i] = findNNIndex(dataset[i], centroids);
		}
		return assignment;
	}
	
	/**
	 * Linear scan in which strict < sends ties to the lowest index. Throws when target is empty or
	 * when no distance falls below Double.MAX_VALUE, e.g. all NaN.
	 */
	public static int findNNIndex (double[] query, double[][] target) {
		int nnIdx = -1;
		double minDist = Double.MAX_VALUE;
		for (int i=0; i< target.length; i++) {
			if (target[i] == null) {
				throw new IllegalArgumentException("target#"+i+" is null");
			}
			if (query.length != target[i].length) {
				throw  new IllegalArgumentException("Query and target are of a different size");
			}
			double dist = MatrixOp.lenght(MatrixOp.diff(query, target[i]));
			if (dist < minDist) {
				minDist = dist;
				nnIdx = i;
			}
		}
		if (nnIdx == -1) { throw new IllegalStateException("nnIDX == -1 - nnSearch failed"); };
		return nnIdx;
		
	}
}
