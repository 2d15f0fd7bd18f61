package com.treestar.fensaza.core.histogram;

import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.Transform;

/**
 * Stand-in of the host's 2D histogram: event counts in bins of the display scales of two
 * parameters, indexed as rows and columns: get(row, column) with the row along the Y parameter and
 * the column along the X parameter. Gaussian smoothed with a width of 1 + 4 x smoothing bins
 * (cut off at 3 widths, so bins far from all events stay 0).
 */
public class Histogram2D {

	private final double[][] fCounts;

	/**
	 * Bins the given events of the sample on the scales (transforms) of the two parameters.
	 */
	public Histogram2D(Sample sample, GParameter x, GParameter y, int[] events, int resolution, double smoothing) {
		fCounts = new double[resolution][resolution];
		GParameter xData = sample.getParameter(x.getName());
		GParameter yData = sample.getParameter(y.getName());
		for (int e : events) {
			int bx = bin(x.getTransform(), xData, e, resolution);
			int by = bin(y.getTransform(), yData, e, resolution);
			if (bx >= 0 && by >= 0) {
				fCounts[by][bx]++;
			}
		}
		smooth(1 + 4 * smoothing);
	}

	private static int bin(Transform t, GParameter p, int event, int resolution) {
		double v = p == null ? Double.NaN : p.getValue(event);
		if (Double.isNaN(v)) {
			return -1;
		}
		int b = (int) (t.scaleToChannel(v) / Transform.CHANNELS * resolution);
		return Math.max(0, Math.min(resolution - 1, b));
	}

	private void smooth(double sigma) {
		int n = fCounts.length;
		int r = (int) Math.ceil(3 * sigma);
		double[] k = new double[2 * r + 1];
		for (int i = -r; i <= r; i++) {
			k[i + r] = Math.exp(-i * i / (2 * sigma * sigma));
		}
		double[][] tmp = new double[n][n];
		for (int x = 0; x < n; x++) {
			for (int y = 0; y < n; y++) {
				double s = 0;
				for (int i = -r; i <= r; i++) {
					if (x + i >= 0 && x + i < n) {
						s += fCounts[x + i][y] * k[i + r];
					}
				}
				tmp[x][y] = s;
			}
		}
		for (int x = 0; x < n; x++) {
			for (int y = 0; y < n; y++) {
				double s = 0;
				for (int i = -r; i <= r; i++) {
					if (y + i >= 0 && y + i < n) {
						s += tmp[x][y + i] * k[i + r];
					}
				}
				fCounts[x][y] = s;
			}
		}
	}

	/**
	 * Returns the number of rows (bins along Y).
	 */
	public int getWidth() {
		return fCounts.length;
	}

	/**
	 * Returns the number of columns (bins along X).
	 */
	public int getHeight() {
		return fCounts.length == 0 ? 0 : fCounts[0].length;
	}

	/**
	 * Returns the (smoothed) count of the bin at the row (Y bin) and column (X bin), 0 outside.
	 */
	public double get(int row, int column) {
		return row >= 0 && column >= 0 && row < getWidth() && column < getHeight() ? fCounts[row][column] : 0;
	}
}
