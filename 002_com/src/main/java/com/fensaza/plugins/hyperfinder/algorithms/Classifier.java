/*
 * Contract: label each dataset row, given a positive-fraction threshold.
 */
package com.fensaza.plugins.hyperfinder.algorithms;

public interface Classifier {

	public boolean[] getClassification (final double[][] dataset, final double fracPosThs);
	
}
