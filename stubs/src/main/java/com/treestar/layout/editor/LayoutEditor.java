package com.treestar.layout.editor;

import com.treestar.fensaza.application.leditor.Layout;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.charting.FigChartBox;
import com.treestar.fensaza.core.nodes.NodeList;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.layout.presentation.FigList;

import java.awt.Point;

/**
 * Stand-in of the host's layout editor: the figures of one layout.
 */
public class LayoutEditor extends Editor {
	/** Re-evaluates the layout's figures (the stand-in repaints and prints the page). */
	public class BackgroundEvaluator {
		public void refresh() {
			repaint();
			for (Layout l : fWorkspace.getLayoutEditor().getLayouts()) {
				if (l.getEditor() == LayoutEditor.this) {
					System.out.println(l);
				}
			}
		}
	}

	/** The page-break lines, which can be hidden. */
	public static class PageBreakLayer {
		private boolean fVisible = true;

		public void setVisible(boolean b) {
			fVisible = b;
		}

		public boolean isVisible() {
			return fVisible;
		}
	}

	private final BackgroundEvaluator fEvaluator = new BackgroundEvaluator();
	private final PageBreakLayer fPageBreaks = new PageBreakLayer();

	public LayoutEditor(Workspace workspace) {
		super(workspace);
	}

	/** The layout's figures (the live list). */
	public FigList getFigLayerContents() {
		return fFigs;
	}

	public BackgroundEvaluator getBackgroundEvaluator() {
		return fEvaluator;
	}

	public PageBreakLayer getPageBreakLayer() {
		return fPageBreaks;
	}

	/** Adds a chart box for each population in the list, side by side from the given point. */
	public void addFigs(NodeList nodes, Point location, Object unused) {
		int x = location.x;
		for (AppNode n : nodes) {
			if (n instanceof PopNode) {
				PopNode node = (PopNode) n;
				FigChartBox box = new FigChartBox(new Point(x, location.y), node, node.getGraphSpec());
				fFigs.add(box);
				x += box.getWidth() + 10;
			}
		}
		updateDrawingSize();
	}
}
