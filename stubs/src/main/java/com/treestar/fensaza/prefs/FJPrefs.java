package com.treestar.fensaza.prefs;

import com.treestar.lib.fjml.types.DisplayType;
import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's preferences: one element of settings for the session (not saved to
 * disk), with the default graph display type.
 */
public class FJPrefs extends SElement {

	private static final FJPrefs sPrefs = new FJPrefs();

	private DisplayType fDisplayType = DisplayType.Pseudocolor;

	private FJPrefs() {
		super("Preferences");
	}

	/**
	 * Returns the preferences.
	 */
	public static FJPrefs getPrefs() {
		return sPrefs;
	}

	/**
	 * Returns the display type of new graphs.
	 */
	public DisplayType getDisplayType() {
		return fDisplayType;
	}

	/**
	 * Returns the boolean attribute of the named child element (false when missing).
	 */
	public boolean getChildBool(String child, String attribute) {
		com.treestar.lib.xml.SElement e = getChild(child);
		return e != null && e.getBool(attribute, false);
	}

	/**
	 * Returns the text attribute of the named child element ("" when missing).
	 */
	public String getChildString(String child, String attribute) {
		com.treestar.lib.xml.SElement e = getChild(child);
		return e == null ? "" : e.getString(attribute);
	}

	/**
	 * Saves the preferences (the stand-in keeps them for the session).
	 */
	public void savePrefs() {
	}
}
