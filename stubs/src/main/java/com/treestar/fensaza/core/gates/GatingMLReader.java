package com.treestar.fensaza.core.gates;

import java.util.ArrayList;
import java.util.List;

import com.treestar.lib.data.Range;
import com.treestar.lib.fjml.types.ScalePoint;
import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's Gating-ML reader: turns RectangleGate and PolygonGate elements into
 * gates, each with its id and optional parent id.
 */
public class GatingMLReader {

	/**
	 * One gate read from Gating-ML.
	 */
	public static class Entry {
		/** The gate id (its population name). */
		public final String id;
		/** The parent gate id, or null. */
		public final String parentId;
		/** The gate. */
		public final Gate gate;

		/**
		 * Makes the entry.
		 */
		public Entry(String id, String parentId, Gate gate) {
			this.id = id;
			this.parentId = parentId;
			this.gate = gate;
		}
	}

	/**
	 * Reads the gates of a Gating-ML text, in document order.
	 */
	public static List<Entry> read(String gatingML) {
		List<Entry> list = new ArrayList<>();
		SElement root = SElement.parse(gatingML);
		List<SElement> gates = new ArrayList<>();
		collect(root, gates);
		for (SElement g : gates) {
			String id = g.getString("gating:id");
			String parent = g.hasAttribute("gating:parent_id") ? g.getString("gating:parent_id") : null;
			List<String> params = new ArrayList<>();
			List<Range> ranges = new ArrayList<>();
			for (SElement dim : g.getChildren("gating:dimension")) {
				SElement fcs = dim.getChild("data-type:fcs-dimension");
				params.add(fcs == null ? "" : fcs.getString("data-type:name"));
				ranges.add(new Range(dim.getDouble("gating:min", Double.NEGATIVE_INFINITY),
						dim.getDouble("gating:max", Double.POSITIVE_INFINITY)));
			}
			Gate gate;
			if (g.getName().endsWith("PolygonGate")) {
				ScalePolygon poly = new ScalePolygon();
				for (SElement v : g.getChildren("gating:vertex")) {
					List<SElement> c = v.getChildren("gating:coordinate");
					poly.addpoint(new ScalePoint(c.get(0).getDouble("data-type:value"), c.get(1).getDouble("data-type:value")));
				}
				gate = new PolyGate(params.get(0), params.get(1), poly);
			} else if (params.size() == 1) {
				gate = new RangeGate(params.get(0), ranges.get(0), 0);
			} else {
				gate = new RectGate(params, ranges);
			}
			list.add(new Entry(id, parent, gate));
		}
		return list;
	}

	private static void collect(SElement e, List<SElement> out) {
		if (e.getName().endsWith("RectangleGate") || e.getName().endsWith("PolygonGate")) {
			out.add(e);
			return;
		}
		for (SElement c : e.getChildren()) {
			collect(c, out);
		}
	}
}
