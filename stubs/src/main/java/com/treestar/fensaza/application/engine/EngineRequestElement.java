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
}
