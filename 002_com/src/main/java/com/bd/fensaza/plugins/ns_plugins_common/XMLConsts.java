package com.bd.fensaza.plugins.ns_plugins_common;

/**
 * Shared XML attribute names, so that every place writing or reading an attribute uses the same
 * spelling.
 */
public class XMLConsts {
	/**
	 * Name of the "ranBefore" attribute.
	 */
	public static final String ranBefore = "ranBefore";
}
