package com.treestar.fensaza.engine.utility;

import java.io.File;

import com.treestar.fensaza.application.engine.EngineRequestElement;
import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's helper that composes engine requests for plug-ins.
 */
public class ExternalPopulationAlgorithmUtility {

	public ExternalPopulationAlgorithmUtility() {
	}

	/**
	 * Composes the request that exports one parameter of a population to a CSV file: the request
	 * element (attributes "sampleFile", "outputFile", "parameter") holding an "FcmlQuery" (attribute
	 * "numEvents") to which the caller adds the "DataSet" and "Gate" of the population. Run it with
	 * a {@link com.treestar.fensaza.engine.Query}.
	 */
	public SElement composeParameterExportQuery(File sampleFile, File outputFile, EngineRequestElement request, int numEvents, String parameterName, Object unused) {
		request.setString("sampleFile", sampleFile.getAbsolutePath());
		request.setString("outputFile", outputFile.getAbsolutePath());
		request.setString("parameter", parameterName);
		SElement fcmlQuery = new SElement("FcmlQuery");
		fcmlQuery.setInt("numEvents", numEvents);
		request.addContent(fcmlQuery);
		return request;
	}
}
