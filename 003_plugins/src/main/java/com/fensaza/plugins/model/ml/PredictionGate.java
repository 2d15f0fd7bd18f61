/*
 * Pairs a derived parameter name with a gating node path and converts both to and from a
 * PredictionGate XML element with name and path attributes.
 */
package com.fensaza.plugins.model.ml;

import com.treestar.lib.xml.SElement;

public class PredictionGate {

	public String derivedParameterName;
	public String gatingNodePath;

	public PredictionGate() {}
	
	public SElement getElement() {
		SElement result = new SElement("PredictionGate");
		result.setString("name", derivedParameterName);
		result.setString("path", gatingNodePath);
		return result;
	}
	public void setElement(SElement e) {
		derivedParameterName = e.getString("name");
		gatingNodePath = e.getString("path");
	}
	
}
