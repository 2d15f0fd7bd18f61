package com.treestar.fensaza.application.embed.distance;

/**
 * Stand-in of the host's EuclideanDistance: the straight-line distance of two points.
 */
public class EuclideanDistance {
	public static final EuclideanDistance INSTANCE = new EuclideanDistance();

	public double distance(double[] a, double[] b) {
		double sum = 0;
		for (int i = 0; i < a.length; i++) {
			double d = a[i] - b[i];
			sum += d * d;
		}
		return Math.sqrt(sum);
	}
}
