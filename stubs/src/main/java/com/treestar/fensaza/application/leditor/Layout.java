package com.treestar.fensaza.application.leditor;

import java.awt.Point;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of a page (template) of the host's layout editor: keeps its name, display flags and
 * the images placed on it, so they can be read back.
 */
public class Layout {

	private String fName;
	private boolean fShowPageBreaks = true;
	private boolean fShowGrid = true;
	private final List<Point> fImageLocations = new ArrayList<>();
	private final List<URL> fImageUrls = new ArrayList<>();

	public Layout(String name) {
		fName = name;
	}

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}

	public boolean isShowPageBreaks() {
		return fShowPageBreaks;
	}

	public void setShowPageBreaks(boolean show) {
		fShowPageBreaks = show;
	}

	public boolean isShowGrid() {
		return fShowGrid;
	}

	public void setShowGrid(boolean show) {
		fShowGrid = show;
	}

	/**
	 * Places an image (by its URL) at the location on the page.
	 */
	public void addImage(Point location, URL url) {
		fImageLocations.add(location);
		fImageUrls.add(url);
	}

	/**
	 * Returns the URLs of the images on the page, in the order they were placed.
	 */
	public List<URL> getImageUrls() {
		return fImageUrls;
	}

	/**
	 * Returns the locations of the images on the page, in the order they were placed.
	 */
	public List<Point> getImageLocations() {
		return fImageLocations;
	}

	@Override
	public String toString() {
		return "Layout " + fName + " " + fImageUrls;
	}
}
