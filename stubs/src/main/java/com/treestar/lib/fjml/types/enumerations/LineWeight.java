package com.treestar.lib.fjml.types.enumerations;

/**
 * Stand-in of the host's line weights of gates and figures.
 */
public enum LineWeight {
	NORMAL,
	HEAVY
}
