package com.treestar.fensaza.application.leditor;

import java.awt.Point;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host's layout editor of a workspace: keeps its pages (templates), the current
 * page and whether it is shown; it draws nothing.
 */
public class LEditor {

	private final List<Layout> fLayouts = new ArrayList<>();
	private Layout fCurrent;
	private boolean fShown;

	/**
	 * Adds a new page, makes it the current one and returns it.
	 */
	public Layout doNewTemplate() {
		fCurrent = new Layout("Layout " + (fLayouts.size() + 1));
		fLayouts.add(fCurrent);
		return fCurrent;
	}

	/**
	 * Adds a copy of the current page (with its images) and makes it the current one.
	 */
	public void doDuplicateTemplate() {
		Layout copy = new Layout(fCurrent == null ? "Layout " + (fLayouts.size() + 1) : fCurrent.getName());
		if (fCurrent != null) {
			for (int i = 0; i < fCurrent.getImageUrls().size(); i++) {
				copy.addImage(fCurrent.getImageLocations().get(i), fCurrent.getImageUrls().get(i));
			}
		}
		fLayouts.add(copy);
		fCurrent = copy;
	}

	/**
	 * Deletes the first page of that name other than the current one (or the current one when it
	 * is the only page of that name).
	 */
	public void deleteTemplate(String name) {
		Layout found = null;
		for (Layout l : fLayouts) {
			if (l.getName().equals(name) && (found == null || found == fCurrent)) {
				found = l;
			}
		}
		if (found != null) {
			fLayouts.remove(found);
			if (found == fCurrent) {
				fCurrent = fLayouts.isEmpty() ? null : fLayouts.get(fLayouts.size() - 1);
			}
		}
	}

	/**
	 * Places an image on the current page (a new page when there is none).
	 */
	public void addImageUrl(Point location, URL url) {
		if (fCurrent == null) {
			doNewTemplate();
		}
		fCurrent.addImage(location, url);
	}

	/**
	 * Returns the current page, or null.
	 */
	public Layout getCurLayout() {
		return fCurrent;
	}

	/**
	 * Returns the pages.
	 */
	public List<Layout> getLayouts() {
		return fLayouts;
	}

	public void show() {
		fShown = true;
		System.out.println("Layout editor shown: " + fCurrent);
	}

	public void hide() {
		fShown = false;
	}

	public boolean isShown() {
		return fShown;
	}

	public void repaint() {
	}
}
