/*
 * Builds a membership vector over the sample's events for the sample node and every population
 * below it. The constructor first maps each event of the sample node to its row index, keyed by
 * its SampleID and event-number values. It then walks the population tree depth first and marks 1
 * in each node's vector at the rows of the events that node contains. getResults returns the map
 * filled during construction.
 */
package com.bd.fensaza.plugins.ns_plugins_common;

import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.fensaza.core.nodes.PopNode;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.DoubleToIntFunction;

public class PopulationClassification {
	private static final String SAMPLE_ID_PARAM_NAME = "SampleID";
	private Sample sample;
	private HashMap<PopNode, int[]> results;

	public PopulationClassification(Sample sample) {
		this.sample = sample;
		results = new HashMap<PopNode, int[]>();

		processChildNodes(sample.getSampleNode(), 0, results, generateEventIDMap(sample));
	}

	/**
	 * Keys must be unique per event: a repeated sample/event pair throws, since it would otherwise
	 * overwrite an earlier event's row. Without a SampleID parameter the high half of every key is
	 * 0.
	 */
	private HashMap<Long, Integer> generateEventIDMap(Sample sample) {
		HashMap<Long, Integer> map = new HashMap<Long, Integer>();

		GParameter sampleIDparam = sample.getParameter(SAMPLE_ID_PARAM_NAME);
		int[] sampleIDs = sampleIDparam == null ? null
				: Arrays.stream(sampleIDparam.getParameterData(sample.getSampleNode(), false)).mapToInt(toInt)
						.toArray();
		GParameter eventParam = sample.getEventParameter();
		int[] eIDs = Arrays.stream(eventParam.getParameterData(sample.getSampleNode(), false)).mapToInt(toInt)
				.toArray();
		int total = sample.getTotal();
		// For sample 2 and event 5 the big-endian buffer reads back as 2 * 2^32 + 5 = 8589934597.
		for (int i = 0; i < total; i++) {
			// key combines the sample ID (high 32 bits) and the event ID (low 32 bits)
			Long key = ByteBuffer.allocate(8).putInt(sampleIDs == null ? 0 : sampleIDs[i]).putInt(eIDs[i])
					.getLong(0);
			if (map.containsKey(key))
				throw new IllegalStateException("Duplicate key evt= " + eIDs[i] + ", sample= "
						+ (sampleIDs == null ? 0 : sampleIDs[i]));
			map.put(key, i);
		}
		return map;
	}

	public HashMap<PopNode, int[]> getResults() {
		return results;
	}

	/**
	 * Floors rather than truncates, so 3.7 gives 3 and -0.5 gives -1.
	 */
	private static DoubleToIntFunction toInt = new DoubleToIntFunction() {
		@Override
		public int applyAsInt(double value) {
			return (int) Math.floor(value);
		}
	};

	private void processChildNodes(PopNode pNode, int level, HashMap<PopNode, int[]> results,
			HashMap<Long, Integer> eventIDMap) {
		if (eventIDMap == null)
			throw new IllegalArgumentException("eventID map cannot be null");
		if (pNode != null) {
			Sample sample = pNode.getSample();

			GParameter eventParam = sample.getEventParameter();
			int[] eIDs = Arrays.stream(eventParam.getParameterData(pNode, false)).mapToInt(toInt).toArray();
			int total = sample.getTotal();

			GParameter sampleIDparam = sample.getParameter(SAMPLE_ID_PARAM_NAME);
			// A zero-filled array gives every key a high half of 0, matching the keys
			// generateEventIDMap builds in that case.
			int[] sampleIDs = sampleIDparam == null ? new int[total]
					: Arrays.stream(sampleIDparam.getParameterData(pNode, false)).mapToInt(toInt).toArray();
			// Indexed by the event's row in the whole sample, not by its position within this
			// population, so all vectors have the same length.
			int[] res = new int[total];
			for (int i = 0; i < eIDs.length; i++) {
				Long key = ByteBuffer.allocate(8).putInt(sampleIDs == null ? 0 : sampleIDs[i]).putInt(eIDs[i])
						.getLong(0);
				if (!eventIDMap.containsKey(key))
					throw new IllegalStateException("EventID not mapped:" + pNode.getName() + ", evt= " + eIDs[i]
							+ ", sample= " + sampleIDs[i]);
				res[eventIDMap.get(key)] = 1;
			}
			results.put(pNode, res);
			for (AppNode child : pNode.getChildren()) {

				if ((child.isPopNode())) {
					processChildNodes((PopNode) child, level + 1, results, eventIDMap);
				}
			}
		}

	}

}
