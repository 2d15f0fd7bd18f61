/*
 * Holds the image viewer's window bounds, grid layout, paging, sort, image set and display
 * settings, and converts them to and from a GUIState element. Display settings are flattened into
 * that same element's attributes and read back from it, and updateFromPrefs restores part of this
 * state from saved preferences.
 */
package com.fensaza.plugins.util;

import com.fensaza.plugins.model.ImageDisplaySettings;
import com.treestar.fensaza.prefs.FJPrefs;
import com.treestar.lib.xml.SElement;

public class PluginGUIState {
	public int x = 0;
	public int y = 0;
	public int width = 1500;
	public int height = 1000;
	public double scale = 1.0;
	public int numImageColumns = 5;
	public int numImageRows = 10;
	public int startIndex = 0;
	public boolean showRandom = false;
	public boolean showChannelsView = false;
	
	public String sortParameter = "Event #";
	public boolean sortAscending = true;
	
	public String currentImageSet = "Images";
	
	public ImageDisplaySettings imageDisplaySettings = new ImageDisplaySettings();

	
	/**
	 * Display-settings attributes are merged into this element rather than nested, so setElement
	 * passes the same element to ImageDisplaySettings.
	 */
	public SElement getElement() {
		SElement result = new SElement("GUIState");
		result.setInt("x",x);
		result.setInt("y",y);
		result.setInt("width",width);
		result.setInt("height",height);
		result.setInt("numImageColumns",numImageColumns);
		result.setInt("numImageRows",numImageRows);
		result.setInt("startIndex",startIndex);
		result.setBool("showRandom",showRandom);
		result.setBool("showChannelsView",showChannelsView);
		result.setDouble("scale",scale);
		result.setString("sortParameter",sortParameter);
		result.setBool("sortAscending",sortAscending);
		result.setString("currentImageSet", currentImageSet);
		
		if (imageDisplaySettings != null)
			result.copyAttributes(imageDisplaySettings.getElement());

		return result;
	}
	/**
	 * Numeric and boolean attributes fall back to the current value when absent; sortParameter and
	 * currentImageSet are read with no fallback.
	 */
	public void setElement(SElement element) {
		x = element.getInt("x", x);
		y = element.getInt("y", y);
		width = element.getInt("width", width);
		height = element.getInt("height", height);
		numImageColumns = element.getInt("numImageColumns", numImageColumns);
		numImageRows = element.getInt("numImageRows", numImageRows);
		startIndex = element.getInt("startIndex", startIndex);
		showRandom = element.getBool("showRandom", showRandom);
		showChannelsView = element.getBool("showChannelsView", showChannelsView);
		scale = element.getDouble("scale", scale);
		sortParameter = element.getString("sortParameter");
		sortAscending = element.getBool("sortAscending", sortAscending);
		currentImageSet = element.getString("currentImageSet");
		imageDisplaySettings.setElement(element);		
	}
	
	/**
	 * Reads the CellViewLens/GUIState prefs child through a fresh instance, so an attribute
	 * missing from prefs resets to that instance's default (e.g. width 1500) rather than keeping
	 * the current value; returns unchanged when either element is absent.
	 */
	public void updateFromPrefs() {
		SElement elem = FJPrefs.getPrefs().getChild("CellViewLens");
		if (elem == null)
			return;
		elem = elem.getChild("GUIState");
		if (elem == null)
			return;
		PluginGUIState pref = new PluginGUIState();
		pref.setElement(elem);
		x = pref.x;
		y = pref.y;
		width = pref.width;
		height = pref.height;
		numImageColumns = pref.numImageColumns;
		numImageRows = pref.numImageRows;
		
		//start index, sort order, random order and image set are not restored from prefs
		showChannelsView = pref.showChannelsView;
		
		scale = pref.scale;
		
		imageDisplaySettings.setElement(elem);
	}

}
