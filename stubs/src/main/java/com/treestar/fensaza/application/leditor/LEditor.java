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
	private com.treestar.fensaza.application.workspace.Workspace fWorkspace;
	private javax.swing.JFrame fFrame;
	private javax.swing.JScrollPane fScroll;
	private final LayoutController fController = new LayoutController();

	/**
	 * Makes the layout editor of the workspace.
	 */
	public LEditor(com.treestar.fensaza.application.workspace.Workspace workspace) {
		fWorkspace = workspace;
	}

	/**
	 * Runs a page's batch output.
	 */
	public class LayoutController {
		/**
		 * Draws the named page (else the current one) as a PNG into its output file.
		 */
		public void batchAndOutput(String layoutName) {
			int index = findTemplateIndex(layoutName);
			Layout layout = index < 0 ? getCurLayout() : fLayouts.get(index);
			java.io.File out = layout == null ? null : layout.getOutputFile();
			if (out == null) {
				return;
			}
			com.treestar.layout.editor.LayoutEditor ed = layout.getEditor();
			ed.updateDrawingSize();
			java.awt.Dimension d = ed.getPreferredSize();
			java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(d.width, d.height, java.awt.image.BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = img.createGraphics();
			ed.setSize(d);
			ed.paint(g);
			g.dispose();
			try {
				javax.imageio.ImageIO.write(img, "png", out);
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}
	}

	public LayoutController getLayoutController() {
		return fController;
	}

	/**
	 * Returns the editor of the current page (a new page when there is none).
	 */
	public com.treestar.layout.editor.LayoutEditor getEditor() {
		if (fCurrent == null) {
			doNewTemplate();
		}
		return fCurrent.getEditor();
	}

	/**
	 * Returns the index of the page of that name, or -1.
	 */
	public int findTemplateIndex(String name) {
		for (int i = 0; i < fLayouts.size(); i++) {
			if (fLayouts.get(i).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public void selectTemplate(int index) {
		fCurrent = fLayouts.get(index);
		changeDisplayedTemplate();
	}

	public void selectTemplate(String name) {
		int index = findTemplateIndex(name);
		if (index >= 0) {
			selectTemplate(index);
		}
	}

	public void setCurrentTemplateByName(String name) {
		selectTemplate(name);
	}

	/**
	 * Shows the current page in the window (when the window exists).
	 */
	public void changeDisplayedTemplate() {
		if (fScroll != null && fCurrent != null) {
			fScroll.setViewportView(fCurrent.getEditor());
			fFrame.setTitle("Layout Editor - " + fCurrent.getName());
		}
	}

	public void fireTemplateChanged(com.treestar.lib.explorer.TemplateChangeEvent e) {
		changeDisplayedTemplate();
		getEditor().updateDrawingSize();
	}

	/**
	 * Returns the window that shows the current page (made on first use).
	 */
	public synchronized javax.swing.JFrame getFrame() {
		if (fFrame == null) {
			fFrame = new javax.swing.JFrame("Layout Editor");
			fScroll = new javax.swing.JScrollPane();
			fFrame.getContentPane().add(fScroll);
			fFrame.setSize(800, 600);
			changeDisplayedTemplate();
		}
		return fFrame;
	}

	public javax.swing.JFrame getExplorerFrame() {
		return getFrame();
	}

	public Point getLocation() {
		return fFrame == null ? new Point(0, 0) : fFrame.getLocation();
	}

	/**
	 * Adds a new page, makes it the current one and returns it.
	 */
	public Layout doNewTemplate() {
		fCurrent = new Layout("Layout " + (fLayouts.size() + 1));
		fCurrent.setWorkspace(fWorkspace);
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

	public void repaint() {
	}
}
