/*
 * Holds the user's choices for a similar-image search: the parameter names to compare and k, which
 * starts at 50 and returns to 50 on clear.
 */
package com.fensaza.plugins.model.similar;

import java.util.ArrayList;
import java.util.List;

public class SimilarImages {
	public static final int K_Default = 50;
	private List<String> parameterNames = new ArrayList<String>();
	private int k = K_Default;

	public int getK() {
		return k;
	}

	public void setK(int k) {
		this.k = k;
	}

	public SimilarImages() {
		clear();
	}

	private void clear() {
		parameterNames.clear();
		k = K_Default;
	}

	public void setParameterNames(List<String> parameterNames) {
		this.parameterNames.clear();
		// Copies into its own list, so later changes to the caller's list do not reach it, though
		// the getter hands out this live list.
		this.parameterNames.addAll(parameterNames);
	}

	public List<String> getParameterNames() {
		return parameterNames;
	}
}
