package com.treestar.lib.fjml.types;

/**
 * Stand-in of the host's sample keyword (name and value).
 */
public class Keyword {

	private final String fName;
	private String fValue;

	/**
	 * Makes the keyword.
	 */
	public Keyword(String name, String value) {
		fName = name;
		fValue = value;
	}

	/**
	 * Returns the keyword name.
	 */
	public String getAttribute() {
		return fName;
	}

	/**
	 * Returns the value.
	 */
	public String getValue() {
		return fValue;
	}

	/**
	 * Sets the value.
	 */
	public void setValue(String value) {
		fValue = value;
	}

	@Override
	public String toString() {
		return fName + "=" + fValue;
	}
}
