package com.fensaza.plugins.vdj.utilities;

import com.treestar.fensaza.core.Sample;

/**
 * Parameter look-ups on a sample.
 */
public class ParameterUtils {

	/**
	 * True when the sample has a parameter of that name.
	 */
	public static boolean checkParameterExists(Sample sample, String parameterName) {
		return sample != null && sample.getParameter(parameterName) != null;
	}
}
