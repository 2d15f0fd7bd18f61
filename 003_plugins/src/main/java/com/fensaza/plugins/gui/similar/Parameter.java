package com.fensaza.plugins.gui.similar;

/**
 * A sample parameter offered in the Find Similar dialog, with whether the user chose it.
 */
public class Parameter {
	private final String name;
	private final String longName;
	private boolean selected = false;

	public Parameter(String name, String longName) {
		this.name = name;
		this.longName = longName;
	}

	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * The label shown in the table: the name, followed by the long name when it differs.
	 */
	@Override
	public String toString() {
		if (longName == null || longName.isEmpty() || longName.equals(name))
			return name;
		return name + " : " + longName;
	}
}
