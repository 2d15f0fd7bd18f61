package com.treestar.fensaza.application.embed.search;

import com.treestar.fensaza.application.embed.Neighbor;
import com.treestar.fensaza.application.embed.distance.EuclideanDistance;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Stand-in of the host's VPTreeKNNSearch: finds the k points nearest to a query point. The
 * stand-in compares the query with every point, which gives the same neighbours as a tree.
 */
public class VPTreeKNNSearch {
	private double[][] points = new double[0][];
	private EuclideanDistance distance = EuclideanDistance.INSTANCE;

	public void init(double[][] points, EuclideanDistance distance) {
		this.points = points;
		this.distance = distance;
	}

	/** The k nearest points, nearest first. */
	public Neighbor[] findKNN(double[] query, int k) {
		Neighbor[] all = new Neighbor[points.length];
		for (int i = 0; i < points.length; i++) {
			all[i] = new Neighbor(i, distance.distance(query, points[i]));
		}
		Arrays.sort(all, Comparator.comparingDouble((Neighbor n) -> n.fDistance));
		return Arrays.copyOf(all, Math.min(k, all.length));
	}
}
