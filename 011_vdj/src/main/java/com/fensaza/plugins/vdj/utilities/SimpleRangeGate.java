package com.fensaza.plugins.vdj.utilities;

import com.treestar.lib.data.Range;

/**
 * A gate name with the range it covers on a parameter.
 */
public class SimpleRangeGate {

	private final String gateName;
	private final Range range;

	public SimpleRangeGate(String gateName, Range range) {
		this.gateName = gateName;
		this.range = range;
	}

	public String getGateName() {
		return gateName;
	}

	public Range getRange() {
		return range;
	}
}
