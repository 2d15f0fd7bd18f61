package com.treestar.fensaza.application.embed;

/**
 * Stand-in of the host's Neighbor: one found neighbour, its row index and distance.
 */
public class Neighbor {
	public int fNeighboxIndex;
	public double fDistance;

	public Neighbor(int index, double distance) {
		fNeighboxIndex = index;
		fDistance = distance;
	}
}
