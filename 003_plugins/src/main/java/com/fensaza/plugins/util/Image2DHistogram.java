/*
 * Bins every event of the plugin's event data into a 256 by 256 grid over two chosen parameters.
 * Each cell records the last event number and original index that landed there, and shared cells
 * can optionally list every event in eventMap. getCurrentXY maps a single event to the same pixel
 * coordinates. Both paths scale "Event #" by the event parameter's transform maximum and divide
 * other parameters by 4, with y flipped as 256 minus the value.
 */
package com.fensaza.plugins.util;

import com.fensaza.plugins.BD_CellView_Lens;
import com.treestar.fensaza.core.Sample;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Image2DHistogram {
	public static final int GraphResolution = 256;

	public String parameter1;
	public String parameter2;
	public int[][] histogram;
	public int[][] histogramIndices;
	public BD_CellView_Lens plugin;
	public Sample sample;
	public boolean useEventMap = false;
	/**
	 * Keyed by x bin and then y bin, it lists every event sharing a cell, but is filled only when
	 * useEventMap is set.
	 */
	public Map<Integer, Map<Integer, List<Integer>>> eventMap = new HashMap<Integer, Map<Integer, List<Integer>>>();

	public Image2DHistogram(BD_CellView_Lens plugin, String parameter1, String parameter2, Sample sample) {
		this.plugin = plugin;
		this.parameter1 = parameter1;
		this.parameter2 = parameter2;
		this.sample = sample;
	}

	public int[] getCurrentXY(int currEvent) {
		// The caller's event number is zero-based and the last data column is one-based, so
		// currEvent 0 matches the row holding 1.
		currEvent++;
		double[][] eventData = plugin.getEventData();
		if (eventData == null) {
			return null;
		}

		int index1 = plugin.parameterNames.indexOf(parameter1);
		int index2 = plugin.parameterNames.indexOf(parameter2);

		// Dividing by max/256 maps an "Event #" value from 0 to max onto 0 to 256, while other
		// parameters are divided by 4, so 1020 becomes 255.
		double eventTransform = sample.getEventParameter().getTransform().getMax() / (double) GraphResolution;
		double trans1 = "Event #".equals(parameter1) ? eventTransform : 4.0;
		double trans2 = "Event #".equals(parameter2) ? eventTransform : 4.0;

		int eventNumIndex = eventData[0].length - 1;

		for (int i = 0; i < eventData.length; i++) {
			// A null row ends the search with null, the same result as no match.
			if (eventData[i] == null) {
				return null;
			}
			if (eventData[i][eventNumIndex] == currEvent) {
				double d1 = eventData[i][index1] / trans1;
				double d2 = eventData[i][index2] / trans2;
				return new int[] {
						(int) d1,
						GraphResolution - (int) d2
				};
			}
		}
		return null;
	}

	/**
	 * @return false if failed
	 */
	public boolean make2DHistogram() {
		double[][] eventData = plugin.getEventData();

		final int index1 = plugin.parameterNames.indexOf(parameter1);
		final int index2 = plugin.parameterNames.indexOf(parameter2);

		// Fails when either parameter name is unknown, event data is absent, or a parameter index
		// lies outside the first row.
		if (index1 < 0 || index2 < 0 || eventData == null || eventData[0] == null || index1 >= eventData[0].length || index2 >= eventData[0].length) {
			if (BD_CellView_Lens.debug) {
				System.out.println("Image2DHistogram.make2DHistogram cannot make histogram index1=" + index1 + " index2=" + index2);
			}
			return false;
		}

		boolean eventIndex1 = "Event #".equals(parameter1);
		boolean eventIndex2 = "Event #".equals(parameter2);

		int eventNumIndex = eventData[0].length - 1;

		histogram = new int[GraphResolution][GraphResolution];
		this.histogramIndices = new int[GraphResolution][GraphResolution];

		// init all histogram indexes to -1
		for (int i = 0; i < histogram.length; i++) {
			for (int j = 0; j < histogram[i].length; j++) {
				histogram[i][j] = -1;
				histogramIndices[i][j] = -1;
			}
		}

		eventMap = new HashMap<Integer, Map<Integer, List<Integer>>>();

		// populate histogram
		double eventTransformMax = sample.getEventParameter().getTransform().getMax();
		// Multiplying by 256/max is the same scaling getCurrentXY does by dividing by max/256, so
		// both agree on pixel positions.
		double eventTransform = GraphResolution / eventTransformMax;
		for (int i = 0; i < eventData.length; i++) {
			if (eventData[i] == null) {
				return false;
			}
			double d1 = eventData[i][index1];
			double d2 = eventData[i][index2];
			if (eventIndex1) {
				d1 = d1 * eventTransform;
			}
			else {
				d1 = d1 / 4;
			}
			if (eventIndex2) {
				d2 = d2 * eventTransform;
			}
			else {
				d2 = d2 / 4;
			}
			int id1 = (int) d1;
			// Y is flipped: a scaled value of 255 lands in row 1, while a value below 1 gives 256
			// and the event is dropped by the range check.
			int id2 = GraphResolution - (int) d2;
			if (id1 >= 0 && id1 < GraphResolution && id2 >= 0 && id2 < GraphResolution) {
				int histEventNum = histogram[id1][id2];
				// The stored event number is zero-based; the data column holds it one-based.
				int currEvent = (int) eventData[i][eventNumIndex] - 1;
				// Column 0 of each row is read as the event's original index.
				int originalIndex = (int) eventData[i][0];

				if (useEventMap) {
					// A second event reaching an occupied cell creates that cell's list seeded
					// with the first occupant. Events 3 then 7 in one cell give the list [3, 7]
					// and mark the cell -99.
					if (histEventNum >= 0) {
						Map<Integer, List<Integer>> map = eventMap.get(id1);
						if (map == null) {
							map = new HashMap<Integer, List<Integer>>();
							eventMap.put(id1, map);
						}
						List<Integer> list = map.get(id2);
						if (list == null) {
							list = new ArrayList<Integer>();
							map.put(id2, list);
							list.add(histEventNum);
						}
						list.add(currEvent);
						currEvent = -99;
					}
					else if (histEventNum == -99) {
						// A cell at -99 always had its list created earlier in this pass, since
						// eventMap is rebuilt with the grid; event 9 here makes the list [3, 7,
						// 9].
						Map<Integer, List<Integer>> map = eventMap.get(id1);
						List<Integer> list = map.get(id2);
						list.add(currEvent);
						currEvent = -99;
					}

				}

				// Without the map, a later event in the same cell overwrites the earlier one, and
				// histogramIndices always keeps the last event's original index.
				histogram[id1][id2] = currEvent;
				histogramIndices[id1][id2] = originalIndex;
			}
		}
		return true;
	}

}
