package com.treestar.lib.fcs;

/**
 * Stand-in of the host's ParameterUtil: parameter names of the form "channel :: stain".
 */
public class ParameterUtil {
	/** The channel part of "channel :: stain"; a name without a stain is returned as it is. */
	public static String stripStainName(String name) {
		int index = name.indexOf(" :: ");
		return index < 0 ? name : name.substring(0, index);
	}
}
