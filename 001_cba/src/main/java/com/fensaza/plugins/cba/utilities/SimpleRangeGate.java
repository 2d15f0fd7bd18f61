package com.fensaza.plugins.cba.utilities;

import com.treestar.lib.data.Range;

/**
 * A named range of a parameter, from which a range gate is made.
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
