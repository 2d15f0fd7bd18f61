package com.treestar.fensaza.core.histogram;

/**
 * Stand-in of the host's one-parameter histogram: event counts per channel of the parameter's
 * display scale.
 */
public class Histogram {

	private final double[] fValues;

	/**
	 * Makes a histogram of the counts.
	 */
	public Histogram(double[] values) {
		fValues = values;
	}

	/**
	 * Returns the counts, one per channel.
	 */
	public double[] getValues() {
		return fValues;
	}

	/**
	 * Returns the channel of the lowest count between the two highest peaks (the middle one when
	 * several channels share it), or the
	 * middle channel when there are fewer than two peaks.
	 */
	public int getValleyChannel() {
		PeakList peaks = new PeakFinder(new DiscreteFunction(fValues)).findPeaks(8);
		if (peaks.size() < 2) {
			return fValues.length / 2;
		}
		PeakInfo first = null, second = null;
		for (PeakInfo p : peaks) {
			if (first == null || fValues[p.getMax()] > fValues[first.getMax()]) {
				second = first;
				first = p;
			} else if (second == null || fValues[p.getMax()] > fValues[second.getMax()]) {
				second = p;
			}
		}
		PeakInfo lo = first.getMax() < second.getMax() ? first : second;
		PeakInfo hi = lo == first ? second : first;
		int valley = lo.getMax();
		for (int i = lo.getMax(); i <= hi.getMax(); i++) {
			if (fValues[i] < fValues[valley]) {
				valley = i;
			}
		}
		// the middle of the lowest stretch (e.g. of the empty channels between two populations)
		int last = valley;
		while (last + 1 <= hi.getMax() && fValues[last + 1] == fValues[valley]) {
			last++;
		}
		return (valley + last) / 2;
	}
}
