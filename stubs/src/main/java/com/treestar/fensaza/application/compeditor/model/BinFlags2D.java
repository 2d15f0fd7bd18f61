package com.treestar.fensaza.application.compeditor.model;

import com.treestar.lib.fjml.types.ScalePoint;

/**
 * Stand-in of the host's square map of flagged 2D histogram bins (a region of bins): set and read
 * flags, grow the region, and measure its area and centroid.
 */
public class BinFlags2D {

	private final int fDimension;
	private boolean[][] fFlags;

	/**
	 * Makes an empty map of dimension x dimension bins.
	 */
	public BinFlags2D(int dimension) {
		fDimension = dimension;
		fFlags = new boolean[dimension][dimension];
	}

	/**
	 * Flags or clears bin (x, y); bins outside the map are ignored.
	 */
	public void set(int x, int y, boolean flag) {
		if (x >= 0 && y >= 0 && x < fDimension && y < fDimension) {
			fFlags[x][y] = flag;
		}
	}

	/**
	 * Tells whether bin (x, y) is flagged; bins outside the map are not.
	 */
	public boolean get(int x, int y) {
		return x >= 0 && y >= 0 && x < fDimension && y < fDimension && fFlags[x][y];
	}

	/**
	 * Smooths the region: flags every bin that has at least 5 of its 8 neighbours flagged.
	 */
	public void inflateRegion() {
		boolean[][] next = copy();
		for (int x = 0; x < fDimension; x++) {
			for (int y = 0; y < fDimension; y++) {
				if (!fFlags[x][y] && neighbours(x, y) >= 5) {
					next[x][y] = true;
				}
			}
		}
		fFlags = next;
	}

	/**
	 * Grows the region by the given number of bins in all 8 directions.
	 */
	public void inflateRegion(int bins) {
		for (int i = 0; i < bins; i++) {
			boolean[][] next = copy();
			for (int x = 0; x < fDimension; x++) {
				for (int y = 0; y < fDimension; y++) {
					if (!fFlags[x][y] && neighbours(x, y) > 0) {
						next[x][y] = true;
					}
				}
			}
			fFlags = next;
		}
	}

	/**
	 * Returns the number of flagged bins.
	 */
	public double regionArea() {
		int n = 0;
		for (int x = 0; x < fDimension; x++) {
			for (int y = 0; y < fDimension; y++) {
				if (fFlags[x][y]) {
					n++;
				}
			}
		}
		return n;
	}

	/**
	 * Returns the mean bin position of the flagged bins ((0, 0) when none is flagged).
	 */
	public ScalePoint regionCentroid() {
		double sx = 0, sy = 0;
		int n = 0;
		for (int x = 0; x < fDimension; x++) {
			for (int y = 0; y < fDimension; y++) {
				if (fFlags[x][y]) {
					sx += x;
					sy += y;
					n++;
				}
			}
		}
		return n == 0 ? new ScalePoint() : new ScalePoint(sx / n, sy / n);
	}

	private int neighbours(int x, int y) {
		int n = 0;
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				if ((dx != 0 || dy != 0) && get(x + dx, y + dy)) {
					n++;
				}
			}
		}
		return n;
	}

	private boolean[][] copy() {
		boolean[][] c = new boolean[fDimension][];
		for (int x = 0; x < fDimension; x++) {
			c[x] = fFlags[x].clone();
		}
		return c;
	}
}
