package com.treestar.fensaza.core;

import java.util.ArrayList;

import com.treestar.lib.fjml.types.Keyword;

/**
 * Stand-in of the host's list of sample keywords.
 */
public class KeywordList extends ArrayList<Keyword> {

	private static final long serialVersionUID = 1L;

	/**
	 * Returns the keyword with the name, or null.
	 */
	public Keyword getKeyword(String name) {
		for (Keyword k : this) {
			if (k.getAttribute().equals(name)) {
				return k;
			}
		}
		return null;
	}
}
