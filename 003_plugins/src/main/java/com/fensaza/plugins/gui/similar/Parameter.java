package com.fensaza.plugins.gui.similar;

/**
 * A sample parameter offered in the Find Similar dialog, with whether the user chose it.
 */
public class Parameter {
	private final String name;
	private final String longName;
	private boolean selected = false;

	/** A parameter with its name and long name, not chosen. */
	public Parameter(String name, String longName) {
		this.name = name;
		this.longName = longName;
	}

	/** The parameter name. */
	public String getName() {
		return name;
	}

	/** Whether the user chose the parameter. */
	public boolean isSelected() {
		return selected;
	}

	/** Sets whether the user chose the parameter. */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * The label shown in the table: the name, followed by the long name when it differs.
	 */
	@Override
	public String toString() {
		// For example, "CD3" with long name "CD3 FITC" shows "CD3 : CD3 FITC". "FSC-A" with long
		// name "FSC-A" shows just "FSC-A".
		if (longName == null || longName.isEmpty() || longName.equals(name))
			return name;
		return name + " : " + longName;
	}
}
