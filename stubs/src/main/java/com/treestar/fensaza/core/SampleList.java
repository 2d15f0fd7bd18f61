package com.treestar.fensaza.core;

import java.util.ArrayList;

/**
 * Stand-in of the host's list of samples.
 */
public class SampleList extends ArrayList<Sample> {

	private static final long serialVersionUID = 1L;
}
