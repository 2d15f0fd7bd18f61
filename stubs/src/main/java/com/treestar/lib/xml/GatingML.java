package com.treestar.lib.xml;

/**
 * Stand-in of the host's Gating-ML names: the root element name of a Gating-ML document.
 */
public class GatingML {

	/** Name of the Gating-ML root element. */
	public static final String gatingML = "gating:Gating-ML";
}
