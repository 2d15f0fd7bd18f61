/*
 * Holds regular expressions for parameter short names, such as SampleID, Time and embedding
 * outputs, whose dataset columns are left out.
 */
package com.bd.fensaza.plugins.ns_plugins_common;

import java.util.Arrays;
import java.util.List;

public class Config {
	public List<String> forbiddenColumns = Arrays.asList("SampleID.*", "void.*", "X-shift.*", "Time.*", "Event #.*",
			"EventNumber.*", "tSNE.*", "UMAP.*", "FlowSOM.*", "EmbedSOM.*", "Phenograph.*", "FlowClean.*", "flowClean.*",
			"flowAI.*", "FlowAI.*", "FItSNE.*");

}
