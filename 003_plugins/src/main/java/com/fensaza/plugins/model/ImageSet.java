/*
 * Holds a named, ordered set of event ids plus optional model details (model name, parameter
 * names, kNN value and the name of the set it was derived from), and writes and reads them as an
 * SElement. addEvent refuses ids already present, and the remove methods report the first
 * remaining id. indexOfEvents, getIndices and cloneEvents turn the ids into row or position
 * arrays.
 */
package com.fensaza.plugins.model;

import com.fensaza.plugins.model.similar.OrderSet;
import com.treestar.lib.xml.SElement;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ImageSet {
	public static final String defaultImageSetName = "Images";
	
	public String name = "";
	public String relatedImageSetName = "";
	public OrderSet eventIds = new OrderSet();
	
	public String model = "";
	public List<String> parameters = new ArrayList<String>();
	/**
	 * -1 means no k, and getElement and getDescription use the value only when it is above zero.
	 */
	public int kNNValue = -1;
	
	public ImageSet(String name) {
		this.name = name;
	}
	public ImageSet(SElement e) {
		setElement(e);
	}

	public SElement getElement() {
		SElement e = new SElement("ImageSet");
		e.setString("name", name);
		if (!model.isEmpty()) {
			e.setString("model", model);
		}
		if (!relatedImageSetName.isEmpty()) {
			e.setString("relatedImageSetName", relatedImageSetName);
		}
		if (kNNValue > 0) {
			e.setInt("kNNValue", kNNValue);
		}
		// Ids are written in set order as space-separated text with a trailing space; for example,
		// ids 7 and 3 give "7 3 ".
		StringWriter sw = new StringWriter();
		for (int evt : eventIds) {
			sw.append(Integer.toString(evt)).append(" ");
		}
		e.setString("events", sw.toString());
		if (!parameters.isEmpty()) {
			SElement pe = new SElement("Parameters");
			e.addContent(pe);
			for (String p : parameters) {
				SElement childE = new SElement("Parameter");
				childE.setString("name", p);
				pe.addContent(childE);
			}
		}
		return e;
	}
	
	public void setElement(SElement e) {
		name = e.getString("name");
		eventIds.clear();
		
		String str = e.getString("events");
		// Tokens that are not integers are skipped, so "7 x 3" reads back as 7 and 3.
		StringTokenizer tk = new StringTokenizer(str, " ");
		List<Integer> list = new ArrayList<Integer>();
		while (tk.hasMoreTokens()) {
			try {
				int evt = Integer.parseInt(tk.nextToken());
				list.add(evt);
			} catch (NumberFormatException x) {
			}
		}
		eventIds.addAll(list);
		
		model = e.getString("model", model);
		relatedImageSetName = e.getString("relatedImageSetName", relatedImageSetName);
		kNNValue = e.getInt("kNNValue", kNNValue);
		
		// Parameters are replaced only when a Parameters child exists. getElement omits that child
		// for an empty list, so reading such an element keeps the earlier parameters.
		SElement pe = e.getChild("Parameters");
		if (pe != null) {
			parameters.clear();
			for (SElement childE : pe.getChildren("Parameter")) {
				parameters.add(childE.getString("name"));
			}
		}
	}
	
	public boolean containsEvent(int eventId) {
		return eventIds.contains(eventId);
	}
	
	public boolean addEvent(int eventId) {
		if (eventIds.contains(eventId))
			return false;	// duplicate event id
		
		eventIds.add(eventId);
		return true;
	}
	
	public boolean addEvent(int eventId, int index) {
		if (eventIds.contains(eventId))
			return false;	// duplicate event id
		
		// An index equal to the size inserts at the end, and any index outside 0..size appends
		// instead of failing.
		if (index < 0 || index > eventIds.size()) {
			// index out of range, just add to the end of list
			eventIds.add(eventId);
		} else {
			eventIds.insert(eventId, index);
		}
		return true;
	}
	
	/**
	 * Returns the first id left in set order, or -1 once the set is empty.
	 */
	public int removeEvent(int eventId) {
		eventIds.remove(eventId);
		if (eventIds.isEmpty())
			return -1;
		else
			return eventIds.iterator().next();
	}
	public int removeEvents(int[] indices) {
		for (int index : indices) {
			eventIds.remove(index);
		}
		if (eventIds.isEmpty())
			return -1;
		else
			return eventIds.iterator().next();
	}

	/**
	 * Clearing the events also drops the model, parameters and k.
	 */
	public void clearEvents() {
		eventIds.clear();
		clearModel();
	}
	
	public void clearModel() {
		model = "";
		parameters.clear();
		kNNValue = -1;
	}

	@Override
	public String toString() {
		return name + " (" + eventIds.size() + " events)";
	}

	/**
	 * Column 0 of each row is read as the event id, truncated to int. Matching rows are collected
	 * in eventList order, and unfilled slots stay 0.
	 */
	public int[] indexOfEvents(double[][] eventList) {
		int[] rows = new int[eventIds.size()];
		int index = 0;
		for (int rowIndex = 0; rowIndex < eventList.length; rowIndex ++) {
			double[] event = eventList[rowIndex];
			int eventId = (int) event[0];
			if (eventIds.contains(eventId)) {
				rows[index ++] = rowIndex;
			}
		}
		return rows;
	}
	
	/**
	 * Example: name Sel, related Images, model kNN and k 5 give 'Sel' derived from 'Images' (kNN
	 * k=5).
	 */
	public String getDescription() {
		StringWriter sw = new StringWriter();
		sw.append("'").append(name).append("'");
		if (!relatedImageSetName.isEmpty())
			sw.append(" derived from '").append(relatedImageSetName).append("'");
		if (!model.isEmpty()) {
			sw.append(" (").append(model);
			if (kNNValue > 0) {
				sw.append(" k=").append(Integer.toString(kNNValue));
			}
			sw.append(")");
		}
		return sw.toString();
	}

	/**
	 * Convenience method. 
	 * @return eventIds as simple array (in the current order)
	 */
	public int[] cloneEvents() {
		int i = 0, indicies[] = new int[eventIds.size()];
		for (int index : eventIds) {
			indicies[i ++] = index;
		}
		return indicies;
	}
	/**
	 * Maps each id to its position in the set through indexOf, keeping the input order.
	 */
	public int[] getIndices(int[] eventIdxAtViewRow) {
		int[] ii = new int[eventIdxAtViewRow.length];
		for (int i = 0; i < eventIdxAtViewRow.length; i ++) {
			ii[i] = eventIds.indexOf(eventIdxAtViewRow[i]);
		}
		return ii;
	}
}
