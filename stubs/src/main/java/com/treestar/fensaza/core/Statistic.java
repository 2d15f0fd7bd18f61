package com.treestar.fensaza.core;

import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's statistic value: a named value with the name of its expected range.
 */
public class Statistic {

	private final String fName;
	private double fValue = Double.NaN;
	private String fExpectedRangeName = "";

	/**
	 * Makes the statistic of that name, with no value yet.
	 */
	public Statistic(String name) {
		fName = name;
	}

	/**
	 * Sets the value.
	 */
	public void setValue(double value) {
		fValue = value;
	}

	/**
	 * Returns the value.
	 */
	public double getValue() {
		return fValue;
	}

	/**
	 * Sets the name of the statistic's expected range.
	 */
	public void setExpectedRangeName(String name) {
		fExpectedRangeName = name;
	}

	/**
	 * Writes the statistic's name, value and expected range into the element.
	 */
	public void addToElement(SElement element) {
		element.setString("name", fName);
		element.setDouble("value", fValue);
		element.setString("expectedRange", fExpectedRangeName);
	}

	@Override
	public String toString() {
		return fName + " = " + fValue;
	}
}
