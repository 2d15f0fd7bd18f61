package com.treestar.fensaza.core;

import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's derived parameter: a parameter the workspace computes for each event of
 * a sample, described by a "DerivedParameter" element (name, type, ...). The values are added to
 * the sample by its {@link com.treestar.fensaza.application.derivedparameters.DerivedParameterNode}.
 */
public class DerivedParameter extends GParameter {

	protected SElement fElement;

	/**
	 * Makes the derived parameter described by the element.
	 */
	public DerivedParameter(String name, SElement element) {
		super(null, name, null, new double[0], null, true);
		fElement = element;
	}

	/**
	 * Sets the display transform to the default (linear).
	 */
	public void createDefaultTransform() {
		setTransform(new LinearTransform(getMin(), getMax()));
	}

	/**
	 * Takes the parameter's description from the element.
	 */
	public void setAttributes(SElement element, boolean unused) {
		fElement = element;
	}

	/**
	 * Returns the element describing the parameter.
	 */
	public SElement getElement() {
		return fElement;
	}

	/**
	 * Returns the name the parameter gets in the sample: the element's "name", else its own.
	 */
	public String getParameterName() {
		String name = fElement == null ? "" : fElement.getString("name");
		return name.isEmpty() ? getName() : name;
	}

	/**
	 * Computes the values of the sample's events; null when the parameter is not computed from
	 * the sample (its values come from elsewhere).
	 */
	public double[] compute(Sample sample) {
		return null;
	}
}
