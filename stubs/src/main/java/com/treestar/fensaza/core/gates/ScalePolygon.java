package com.treestar.fensaza.core.gates;

import java.util.ArrayList;
import java.util.List;

import com.treestar.fensaza.application.compeditor.model.BinFlags2D;
import com.treestar.lib.fjml.types.ScalePoint;

/**
 * Stand-in of the host's polygon in scale units.
 */
public class ScalePolygon {

	private final List<ScalePoint> fPoints = new ArrayList<>();

	/**
	 * Makes an empty polygon.
	 */
	public ScalePolygon() {
	}

	/**
	 * Makes the outline of the flagged bins in bin units: from the region's centroid, the farthest
	 * flagged bin along each of 72 directions. Points are (first index, second index) of the flags.
	 */
	public ScalePolygon(BinFlags2D flags, int dimension) {
		ScalePoint c = flags.regionCentroid();
		double cx = c.getXValue(), cy = c.getYValue();
		for (int a = 0; a < 72; a++) {
			double dx = Math.cos(a * Math.PI / 36), dy = Math.sin(a * Math.PI / 36);
			double last = 0;
			for (double r = 0; r < 2 * dimension; r += 0.5) {
				int i = (int) Math.round(cx + r * dx), j = (int) Math.round(cy + r * dy);
				if (i < 0 || j < 0 || i >= dimension || j >= dimension) {
					break;
				}
				if (flags.get(i, j)) {
					last = r;
				}
			}
			fPoints.add(new ScalePoint(cx + (last + 0.5) * dx, cy + (last + 0.5) * dy));
		}
	}

	/**
	 * Adds a vertex.
	 */
	public void addpoint(ScalePoint p) {
		fPoints.add(p);
	}

	/**
	 * Returns the vertices.
	 */
	public List<ScalePoint> getPoints() {
		return fPoints;
	}

	/**
	 * Moves all vertices by dx, dy.
	 */
	public void translate(double dx, double dy) {
		for (ScalePoint p : fPoints) {
			p.set(p.getXValue() + dx, p.getYValue() + dy);
		}
	}

	/**
	 * Keeps at most max vertices, dropping evenly spaced ones.
	 */
	public void reducePoints(int max) {
		if (max <= 2 || fPoints.size() <= max) {
			return;
		}
		List<ScalePoint> kept = new ArrayList<>();
		double step = fPoints.size() / (double) max;
		for (int i = 0; i < max; i++) {
			kept.add(fPoints.get((int) (i * step)));
		}
		fPoints.clear();
		fPoints.addAll(kept);
	}

	/**
	 * Tells whether (x, y) lies inside the polygon (even-odd rule).
	 */
	public boolean contains(double x, double y) {
		boolean in = false;
		int n = fPoints.size();
		for (int i = 0, j = n - 1; i < n; j = i++) {
			double xi = fPoints.get(i).getXValue(), yi = fPoints.get(i).getYValue();
			double xj = fPoints.get(j).getXValue(), yj = fPoints.get(j).getYValue();
			if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
				in = !in;
			}
		}
		return in;
	}
}
