/*
 * Builds the collapsible "Show Model Details" panel: a read-only HTML text pane that describes the
 * parent's selected training run, and a button that reports runs into the layout through
 * ML_GUI_Mgr. A plain click reports the training run found at the table's selected row; holding
 * Shift reports every training run, together with the table model's model names.
 * updateSelectedModelInfo rebuilds the pane's HTML from four of the run's description tables each
 * time it is called, and empties the pane when no model is selected.
 */
package com.fensaza.plugins.gui.panels.ml.prediction;

import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.gui.ml.MLModelTableModel;
import com.fensaza.plugins.gui.panels.ml.ML_LabelPanel;
import com.fensaza.plugins.gui.panels.ml.ML_Panel;
import com.fensaza.plugins.gui.panels.ml.ML_Subpanel;
import com.fensaza.plugins.gui.panels.ml.NeuralNetPredictionPanel;
import com.fensaza.plugins.model.ml.ML_TrainingRun;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.text.FJTextPane;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class PredictionModelInfoPanel extends ML_Subpanel {
	private FJTextPane mlModelInfoPane;

	public PredictionModelInfoPanel(final NeuralNetPredictionPanel parent, boolean initExpanded) {
		super(parent, initExpanded, false);
	}

	@Override
	protected ML_LabelPanel makeLabelPanel(boolean initExpanded) {
		// The header is built with no tooltip.
		String tip = null;
		return new ML_LabelPanel("Show Model Details", tip, this, initExpanded, true);
	}

	@Override
	protected JComponent makeSubPanel(boolean initExpanded) {
		NeuralNetPredictionPanel parent = getNeuralNetPredictionPanel();
		mlModelInfoPane = new FJTextPane();
		mlModelInfoPane.setEditable(false);
		// The HTML content type is set so that setText renders the description tables as markup
		// rather than as literal tags.
		mlModelInfoPane.setContentType("text/html");
		JScrollPane scrollPane = new JScrollPane(mlModelInfoPane);
		int h = 800;
		// The scroll pane is 770 pixels tall, which is 800 minus 30, at the inner panel width.
		Dimension dim = new Dimension(ML_Panel.getInnerPanelWidth(), h - 30);
		GuiFactory.setSizes(scrollPane, dim);
		JButton showModelButton = ML_Panel.makeButton("Show Model in Layout", "Show info on the model in the layout editor (hold shift to show table of all neural net models)");
		showModelButton.addActionListener(new ActionListener() {
			public void actionPerformed(final java.awt.event.ActionEvent e) {
				// Shift is read from the action event's modifier bits, so a shift-click takes the
				// report-all branch.
				boolean shift = (e.getModifiers() & (ActionEvent.SHIFT_MASK)) != 0;
				if (shift) {
					MLModelTableModel tableModel = (MLModelTableModel) parent.chooseModelPanel.mlModelTable.getModel();
					// Passes the parent's full run list together with the names held by the
					// choose-model table's model.
					ML_GUI_Mgr.getInstance(parent.mlTool.getWorkspace()).reportAllTrainingRuns(parent.getAllTrainingRuns(), tableModel.modelNames, parent.mlTool.getWorkspace());
				} else {
					int index = parent.chooseModelPanel.mlModelTable.getSelectedRow();
					// The row index is checked against the parent's full run list before lookup,
					// so a cleared selection (-1) or an out-of-range row reports nothing.
					if (index >= 0 && !parent.getAllTrainingRuns().isEmpty() && index < parent.getAllTrainingRuns().size()) {
						ML_TrainingRun model = parent.getAllTrainingRuns().get(index);
						ML_GUI_Mgr.getInstance(parent.mlTool.getWorkspace()).reportTrainingRun(model, parent.mlTool.getWorkspace());
					}
				}
			}
		});

		JPanel panel = makePanel(false);
		panel.add(scrollPane);
		panel.add(showModelButton);
		ML_GUI_Mgr.setAlignments(scrollPane, showModelButton);
		return panel;
	}

	public void updateSelectedModelInfo() {
		ML_TrainingRun selectedModel = getNeuralNetPredictionPanel().selectedModel;
		if (selectedModel == null) {
			mlModelInfoPane.setText("");
			return;
		}
		StringWriter sWriter = new StringWriter();
		// Wraps all four tables in one div that fixes an 11-pixel font size for the whole pane.
		String htmlPrefix = "<html><div style=\"font-size:" + 11 + "px;" + "font-family: san-serif" + "\">";
		String htmlSuffix = "</div></html>";
		sWriter.append(htmlPrefix);
		// Tables are appended in a fixed order: training populations, neural net, image filters,
		// then the model itself.
		sWriter.append(selectedModel.buildTrainingPopulationsDescriptionTable(getNeuralNetPredictionPanel().mlTool.getWorkspace()));
		sWriter.append(selectedModel.buildNeuralNetDescriptionTable());
		sWriter.append(selectedModel.buildImageFiltersDescriptionTable());
		sWriter.append(selectedModel.buildModelDescriptionTable());
		sWriter.append(htmlSuffix);
		mlModelInfoPane.setText(sWriter.toString());
	}
}
