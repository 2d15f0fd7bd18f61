package com.treestar.fensaza.application.engine;

import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's engine request: an element whose name is the kind of request (e.g.
 * "Export").
 */
public class EngineRequestElement extends SElement {

	public EngineRequestElement(String requestType) {
		super(requestType);
	}

	/**
	 * Carries out the request and returns the engine's response; null for requests the Query
	 * itself carries out.
	 */
	public SElement execute() {
		return null;
	}
}
