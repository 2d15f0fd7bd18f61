package com.treestar.layout.presentation;

import com.treestar.fensaza.charting.FigChartBox;
import com.treestar.fensaza.charting.LEChartController;
import com.treestar.fensaza.core.GraphSpec;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.layout.editor.Editor;
import com.treestar.layout.editor.LayoutEditor;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Stand-in of the host's FigFactory: makes text figures and chart boxes for layouts.
 */
public class FigFactory {
	/** A text figure (HTML allowed) at the given place. */
	public static FigStyledText makeFigHtmlText(int x, int y, int width, int height, Editor editor, String html) {
		return new FigStyledText(new Rectangle(x, y, width, height), html);
	}

	/** A chart box showing the population's graph. */
	public static FigChartBox makeFigChartBox(Point location, Object chartAttributes, PopNode node, Editor editor, GraphSpec spec, boolean showAxes, boolean showAnnotation) {
		return new FigChartBox(location, node, spec);
	}

	/** A chart box with axes, made through a chart controller. */
	public static FigChartBox makeLEChartWithAxis(Point location, LEChartController controller, PopNode node, LayoutEditor editor, GraphSpec spec) {
		return new FigChartBox(location, node, spec);
	}
}
