package com.treestar.fensaza.charting;

import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.layout.editor.LayoutEditor;

/**
 * Stand-in of the host's chart controller: the population a layout chart shows.
 */
public class LEChartController {
	private final LayoutEditor fEditor;
	private final PopNode fNode;

	public LEChartController(LayoutEditor editor, PopNode node) {
		fEditor = editor;
		fNode = node;
	}

	public PopNode getPopNode() {
		return fNode;
	}

	public LayoutEditor getEditor() {
		return fEditor;
	}
}
