package com.treestar.lib.i18n;

/**
 * Stand-in of the host's statistic kinds.
 */
public enum StatKey {
	/** Median. */
	Median,
	/** Mean. */
	Mean,
	/** Coefficient of variation (robust, percent). */
	CV,
	/** Robust standard deviation. */
	RobustSD,
	/** Standard deviation. */
	SD,
	/** Percentile. */
	Percentile,
	/** Frequency of parent (percent). */
	FreqOfParent,
	/** Event count. */
	Count;

	/**
	 * Finds the kind by name (case ignored), or null.
	 */
	public static StatKey find(String name) {
		for (StatKey k : values()) {
			if (k.name().equalsIgnoreCase(name)) {
				return k;
			}
		}
		return null;
	}
}
