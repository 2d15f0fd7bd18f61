package com.treestar.fensaza.core.nodes.callbacks;

import com.treestar.fensaza.core.Sample;
import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's engine query callback: {@link com.treestar.fensaza.engine.Query} hands
 * it the response element of the query when the query is done.
 */
public abstract class AbstractQueryCallback {

	private final Sample fSample;

	protected AbstractQueryCallback() {
		this(null, false);
	}

	/**
	 * A callback for a query on the sample.
	 */
	public AbstractQueryCallback(Sample sample, boolean unused) {
		fSample = sample;
	}

	/**
	 * Returns the sample of the query, or null.
	 */
	public Sample getSample() {
		return fSample;
	}

	/**
	 * Receives the response of the query.
	 */
	public abstract void doCallback(SElement response);
}
