/*
 * First step of the prediction workflow: a collapsible section holding a table, built by the
 * parent prediction panel, for choosing the parent population whose new subpopulations are
 * classified.
 */
package com.fensaza.plugins.gui.panels.ml.prediction;

import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.gui.panels.ml.ML_LabelPanel;
import com.fensaza.plugins.gui.panels.ml.ML_Panel;
import com.fensaza.plugins.gui.panels.ml.ML_Subpanel;
import com.fensaza.plugins.gui.panels.ml.NeuralNetPredictionPanel;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class PredictionSelectPopulationPanel extends ML_Subpanel {

	public PredictionSelectPopulationPanel(NeuralNetPredictionPanel parent, boolean initExpanded) {
		super(parent, initExpanded);
	}

	protected ML_LabelPanel makeLabelPanel(final boolean initExpanded) {
		String tip = "Select a population to classify new subpopulations using a neural net model";
		return new ML_LabelPanel("1. Select Parent Population", tip, this, initExpanded);
	}

	protected JComponent makeSubPanel(boolean initExpanded) {
		// Width comes from ML_Panel's shared inner width and height is fixed at 170 pixels; the
		// parent panel builds the table at this size, and this panel only places and aligns it.
		Dimension dim = new Dimension(ML_Panel.getInnerPanelWidth(), 170);
		JComponent scrollPane = getNeuralNetPredictionPanel().makePluginsTable(dim, 0);
		JPanel panel = makePanel(false);
		panel.add(scrollPane);
		ML_GUI_Mgr.setAlignments(scrollPane);
		return panel;
	}

}
