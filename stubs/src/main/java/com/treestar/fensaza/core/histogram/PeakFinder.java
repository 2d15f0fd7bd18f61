package com.treestar.fensaza.core.histogram;

/**
 * Stand-in of the host's peak finder: smooths the histogram, takes its local maxima, merges maxima
 * not separated by a valley below 70% of the lower one, drops peaks under 2% of the highest, and
 * splits the channels between peaks at the lowest point of each valley.
 */
public class PeakFinder {

	private final double[] fValues;

	/**
	 * Makes a peak finder over the function.
	 */
	public PeakFinder(DiscreteFunction function) {
		fValues = function.getValues();
	}

	/**
	 * Finds the peaks, smoothing with a window of the given width in channels.
	 */
	public PeakList findPeaks(int width) {
		int n = fValues.length;
		double[] s = new double[n];
		int half = Math.max(1, width / 2);
		for (int i = 0; i < n; i++) {
			double sum = 0;
			int count = 0;
			for (int j = Math.max(0, i - half); j <= Math.min(n - 1, i + half); j++) {
				sum += fValues[j];
				count++;
			}
			s[i] = sum / count;
		}
		double top = 0;
		for (double v : s) {
			top = Math.max(top, v);
		}
		PeakList peaks = new PeakList();
		if (top <= 0) {
			return peaks;
		}
		java.util.List<Integer> maxima = new java.util.ArrayList<>();
		for (int i = 0; i < n; i++) {
			boolean left = i == 0 || s[i] > s[i - 1];
			boolean right = i == n - 1 || s[i] >= s[i + 1];
			if (left && right && s[i] >= 0.02 * top) {
				maxima.add(i);
			}
		}
		// merge maxima that no deep valley separates
		for (int k = 0; k + 1 < maxima.size(); ) {
			int a = maxima.get(k), b = maxima.get(k + 1);
			double valley = Double.MAX_VALUE;
			for (int i = a; i <= b; i++) {
				valley = Math.min(valley, s[i]);
			}
			if (valley > 0.7 * Math.min(s[a], s[b])) {
				maxima.remove(s[a] >= s[b] ? k + 1 : k);
			} else {
				k++;
			}
		}
		int start = 0;
		for (int k = 0; k < maxima.size(); k++) {
			int end = n - 1;
			if (k + 1 < maxima.size()) {
				end = maxima.get(k);
				for (int i = maxima.get(k); i <= maxima.get(k + 1); i++) {
					if (s[i] < s[end]) {
						end = i;
					}
				}
			}
			double w = 0, sum = 0, sq = 0;
			int max = maxima.get(k);
			for (int i = start; i <= end; i++) {
				w += fValues[i];
				sum += fValues[i] * i;
				sq += fValues[i] * (double) i * i;
				if (fValues[i] > fValues[max]) {
					max = i;
				}
			}
			double mean = w > 0 ? sum / w : maxima.get(k);
			double sd = w > 0 ? Math.sqrt(Math.max(0, sq / w - mean * mean)) : 0;
			peaks.add(new PeakInfo(start, end, max, mean, mean > 0 ? (int) Math.round(100 * sd / mean) : 0));
			start = end + 1;
		}
		return peaks;
	}
}
