package com.treestar.fensaza.core.histogram;

/**
 * Stand-in of the host's peak of a histogram: the channels it spans, the channel of its highest
 * count, its mean channel and its CV (in percent of the mean).
 */
public class PeakInfo {

	private final int fStart;
	private final int fEnd;
	private final int fMax;
	private final double fMean;
	private final int fCV;

	/**
	 * Makes a peak over the channels start..end (inclusive).
	 */
	public PeakInfo(int start, int end, int max, double mean, int cv) {
		fStart = start;
		fEnd = end;
		fMax = max;
		fMean = mean;
		fCV = cv;
	}

	/**
	 * Returns the channel with the highest count.
	 */
	public int getMax() {
		return fMax;
	}

	/**
	 * Returns the mean channel of the peak's events.
	 */
	public double getMean() {
		return fMean;
	}

	/**
	 * Returns the CV of the peak in percent of its mean channel.
	 */
	public int getCV() {
		return fCV;
	}

	@Override
	public String toString() {
		return "Peak[" + fStart + ".." + fEnd + " mean " + fMean + " max " + fMax + " CV " + fCV + "]";
	}
}
