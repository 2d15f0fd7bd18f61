package com.treestar.fensaza.engine;

import com.treestar.fensaza.core.nodes.callbacks.AbstractQueryCallback;
import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's plain query callback: keeps the response of the query.
 */
public class SimpleQueryCallback extends AbstractQueryCallback {

	private SElement fResponse;

	public SimpleQueryCallback() {
	}

	@Override
	public void doCallback(SElement response) {
		fResponse = response;
	}
}
