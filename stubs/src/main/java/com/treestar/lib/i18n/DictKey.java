package com.treestar.lib.i18n;

/**
 * Stand-in of the host's dictionary key of a user interface text: the stand-in has one language,
 * so the text is the key itself.
 */
public class DictKey {

	private final String fKey;

	public DictKey(String key) {
		fKey = key;
	}

	/**
	 * Returns the text of the key.
	 */
	public String lookup() {
		return fKey;
	}

	@Override
	public String toString() {
		return fKey;
	}
}
