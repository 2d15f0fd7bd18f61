package com.treestar.fensaza.engine;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.callbacks.AbstractQueryCallback;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's engine query. Runs the request at once on the calling thread, then hands
 * the response to the callback (if any). Requests it carries out: "Export" (from
 * {@link com.treestar.fensaza.engine.utility.ExternalPopulationAlgorithmUtility}) writes the named
 * parameter of the population given by the "FcmlQuery" ("DataSet" sample, "Gate" path; no path =
 * all events) to the output CSV file. Other requests are answered with the request itself.
 */
public class Query {

	private final SElement fRequest;
	private final AbstractQueryCallback fCallback;
	private boolean fNoCaching;

	public Query(SElement request, AbstractQueryCallback callback) {
		fRequest = request;
		fCallback = callback;
	}

	/**
	 * Asks the engine to recompute instead of using a cached result (the stand-in never caches).
	 */
	public void setNoCaching() {
		fNoCaching = true;
	}

	/**
	 * Runs the request and calls the callback with the response.
	 */
	public void executeQuery() {
		SElement response = fRequest;
		// requests that carry themselves out (derived parameter import, population export)
		SElement own = fRequest instanceof com.treestar.fensaza.application.engine.EngineRequestElement
				? ((com.treestar.fensaza.application.engine.EngineRequestElement) fRequest).execute() : null;
		if (own != null) {
			response = own;
		} else if ("Export".equals(fRequest.getName())) {
			response = export();
		}
		if (fCallback != null) {
			fCallback.doCallback(response);
		}
	}

	private SElement export() {
		SElement query = fRequest.findAnyChildWithName("FcmlQuery");
		Sample sample = query == null ? null : FJPluginHelper.getSample(query);
		if (sample == null) {
			return null;
		}
		PopNode pop = sample.getSampleNode();
		SElement gate = query.findAnyChildWithName("Gate");
		String path = gate == null ? "" : gate.getString("path");
		if (!path.isEmpty()) {
			pop = sample.getSampleNode().findAnalysisNodeDeep(path);
			if (pop == null) {
				return null;
			}
		}
		try {
			sample.exportEvents(pop, Collections.singletonList(fRequest.getString("parameter")), new File(fRequest.getString("outputFile")), false);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return fRequest;
	}
}
