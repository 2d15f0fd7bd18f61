package com.treestar.fensaza.application.flowdx;

import com.treestar.fensaza.core.ImportedParameter;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.SampleNode;

/**
 * Stand-in of the host's external parameter import: adds the columns of a CSV file (one row per
 * event, optional header row) to the sample as parameters.
 */
public class FlowCAPUtil {

	/**
	 * Imports the file's first column as the parameter of the given name.
	 */
	public void importExternalParameter(Sample sample, String name, String filePath, boolean unused1, String importType, SampleNode node, boolean unused2) {
		ImportedParameter p = new ImportedParameter(name, filePath, importType, 1, 0, sample.getWorkspace());
		double[] values = p.compute(sample);
		if (values != null)
			sample.addDerivedParameter(name, values, null);
	}
}
