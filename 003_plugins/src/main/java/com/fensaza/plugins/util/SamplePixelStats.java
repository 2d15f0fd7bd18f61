/*
 * Holds one sample's pixel statistics (an enabled flag, a name, a list of PixelStats and an
 * optional aspect-ratio correction) and converts them to and from an SElement named
 * SamplePixelStats for saving and restoring. getElement and setElement use the same attribute
 * names and PixelStats children, so they must change together.
 */
package com.fensaza.plugins.util;

import com.treestar.lib.xml.SElement;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Summary of all pixel statistics for all pixels across samples 
 *
 */
public class SamplePixelStats {
	
	public boolean enabled = false ;
	public List<PixelStats> statsList;
	public String name = "";
	/**
	 * -1.0 means no correction recorded; any positive value counts as recorded.
	 */
	public double aspectRatioCorrection = -1.0;
	public boolean useAspectRatioCorrection = true;
	
	public SamplePixelStats(SElement elem) {
		setElement(elem);
	}
	
	public SamplePixelStats(String n, boolean e, List<PixelStats> sl) {
		name = n;
		enabled = e;
		statsList = sl;
	}
	
	/**
	 * @return aspect ratio correction or 1.0 if not enabled
	 */
	public double getAspectRatioCorrection() {
		// Example: 2.0 with the flag on returns 2.0; with the flag off, or still at -1.0, returns
		// 1.0 so callers can always multiply by the result.
		return useAspectRatioCorrection && aspectRatioCorrection > 0.0 ? aspectRatioCorrection : 1.0d;
	}
	
	/**
	 * @return true when aspect ratio is recorded
	 */
	public boolean hasAspectRatioCorrection() {
		return aspectRatioCorrection > 0.0;
	}
	
	/**
	 * @return true when pixel stats are present
	 */
	public boolean hasStats() {
		return statsList != null && !statsList.isEmpty();
	}
	
	public SElement getElement() {
		SElement elem = new SElement("SamplePixelStats");
		elem.setBool("enabled", enabled);
		elem.setString("name", name);
		if (statsList != null) {
			for (PixelStats stat : statsList) 
				elem.addContent(stat.getElement());
		}
		elem.setBool("useAspectRatioCorrection", useAspectRatioCorrection);
		elem.setDouble("aspectRatioCorrection", aspectRatioCorrection);
		return elem;
	}
	
	/**
	 * Attributes missing from elem keep the field's current value, but statsList is always
	 * replaced by a new list of only the PixelStats children found, empty when there are none.
	 */
	public void setElement(SElement elem) {
		enabled = elem.getBool("enabled", enabled);
		name = elem.getString("name", name);
		statsList = new ArrayList<>();
		for (SElement pElem : elem.getChildren("PixelStats")) {
			statsList.add(new PixelStats(pElem));
		}
		useAspectRatioCorrection = elem.getBool("useAspectRatioCorrection", useAspectRatioCorrection);
		aspectRatioCorrection = elem.getDouble("aspectRatioCorrection", aspectRatioCorrection);
	}
	
	@Override
	public String toString() {
		StringWriter sw = new StringWriter();
		sw.append("SamplePixelStats ").append(name).append("\n");
		if (statsList != null) {
			for (PixelStats p : statsList) {
				sw.append(p.channelName).append(" ") ;
				sw.append(p.getRescaleStats()).append('\n');
			}
		}
		return sw.toString();
	}

	/**
	 * @param pStats updated statistics
	 */
	public void refresh(SamplePixelStats pStats) {
		this.enabled = pStats.enabled;
		// The list is shared by reference, not copied, so later changes to pStats.statsList show
		// here too.
		this.statsList = pStats.statsList;
		this.useAspectRatioCorrection = pStats.useAspectRatioCorrection;
		this.name = pStats.name;
		// A non-positive incoming value does not overwrite a recorded one: an existing 1.5 stays
		// when pStats holds -1.0.
		if (pStats.aspectRatioCorrection > 0.0)
			this.aspectRatioCorrection = pStats.aspectRatioCorrection;
	}
	
}
