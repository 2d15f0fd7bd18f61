package com.treestar.lib.models.fj.layout;

import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's BatchSettings: the batch output settings of a layout, kept as XML.
 */
public class BatchSettings {
	private SElement element = new SElement("BatchSettings");

	public SElement getElement() {
		return element;
	}

	public void setElement(SElement e) {
		element = e;
	}
}
