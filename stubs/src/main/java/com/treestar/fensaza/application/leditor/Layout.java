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

	/** The layout's iteration over samples, which can be turned off. */
	public static class Iteration {
		private boolean fOn = true;

		public void turnIterationOff() {
			fOn = false;
		}
	}

	private com.treestar.fensaza.application.workspace.Workspace fWorkspace;
	private com.treestar.layout.editor.LayoutEditor fEditor;
	private final com.treestar.lib.models.fj.layout.BatchSettings fBatchSettings = new com.treestar.lib.models.fj.layout.BatchSettings();
	private final Iteration fIteration = new Iteration();
	private java.io.File fOutputFile;

	void setWorkspace(com.treestar.fensaza.application.workspace.Workspace workspace) {
		fWorkspace = workspace;
	}

	/**
	 * Returns the editor holding the page's figures (made on first use).
	 */
	public synchronized com.treestar.layout.editor.LayoutEditor getEditor() {
		if (fEditor == null) {
			fEditor = new com.treestar.layout.editor.LayoutEditor(fWorkspace);
		}
		return fEditor;
	}

	/**
	 * Returns the page's figures (the live list).
	 */
	public com.treestar.layout.presentation.FigList getFigList() {
		return getEditor().getFigLayerContents();
	}

	public com.treestar.lib.models.fj.layout.BatchSettings getBatchSettings() {
		return fBatchSettings;
	}

	public Iteration getIteration() {
		return fIteration;
	}

	public java.io.File getOutputFile() {
		return fOutputFile;
	}

	public void setOutputFile(java.io.File file) {
		fOutputFile = file;
	}

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}

	public void setShowPageBreaks(boolean show) {
		fShowPageBreaks = show;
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

	/**
	 * The page's name, then its placed images and its figures, one a line.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Layout " + fName);
		for (URL url : fImageUrls) {
			sb.append("\n\tImage: ").append(url);
		}
		for (com.treestar.layout.presentation.Fig f : getFigList().toArray(new com.treestar.layout.presentation.Fig[0])) {
			sb.append("\n\t").append(f.toString().replace("\n", "\n\t"));
		}
		return sb.toString();
	}
}
