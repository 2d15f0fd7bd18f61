package com.treestar.fensaza.core;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in of the host's list of parameters; it can be read while parameters are added.
 */
public class ParameterList extends CopyOnWriteArrayList<GParameter> {

	private static final long serialVersionUID = 1L;

	/**
	 * Returns the parameter with the name (or long name), or null.
	 */
	public GParameter getParameter(String name) {
		for (GParameter p : this) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		for (GParameter p : this) {
			if (p.getLongName().equals(name)) {
				return p;
			}
		}
		return null;
	}
}
