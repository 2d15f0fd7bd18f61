package com.fensaza.plugins.vdj.utilities;

import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.nodes.PopNode;

/**
 * Creates populations on a parameter of the sample.
 */
public class PopulationUtilities {

	/**
	 * Adds a child population of the parent gated on [min, max] of the parameter. Returns the new
	 * node, or null when it could not be made.
	 */
	public static PopNode rangeGatePopulation(PopNode parentNode, GParameter parameter, String populationName, double min, double max) {
		return FensaZaImportUtilities.rangeGatePopulation(parentNode, parameter.getName(), populationName, min, max);
	}
}
