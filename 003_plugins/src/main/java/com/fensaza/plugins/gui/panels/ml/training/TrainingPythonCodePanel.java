/*
 * Shows the Python code for the parent's selected neural network in a read-only, scrollable text
 * pane. updateCNNInfo refreshes both the pane and the step header whenever it is called, and it
 * relies on makeSubPanel having created the pane first.
 */
package com.fensaza.plugins.gui.panels.ml.training;

import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.gui.panels.ml.ML_LabelPanel;
import com.fensaza.plugins.gui.panels.ml.ML_Panel;
import com.fensaza.plugins.gui.panels.ml.ML_Subpanel;
import com.fensaza.plugins.gui.panels.ml.NeuralNetTrainingPanel;
import com.treestar.lib.file.FileUtil;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.text.FJTextPane;

import java.awt.Dimension;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class TrainingPythonCodePanel extends ML_Subpanel {

	public FJTextPane cnnInfoPane;

	public TrainingPythonCodePanel(NeuralNetTrainingPanel parent, boolean initExpanded) {
		super(parent, initExpanded, false);
	}

	@Override
	protected ML_LabelPanel makeLabelPanel(boolean initExpanded) {
		String tip = "Shows the pythons statements that create and compile the neural network";
		return new ML_LabelPanel("Python Code", tip, this, initExpanded, true);
	}

	@Override
	protected JComponent makeSubPanel(boolean initExpanded) {

		cnnInfoPane = new FJTextPane();
		cnnInfoPane.setEditable(false);
		cnnInfoPane.setFont(ML_Panel.textFont);

		JScrollPane scrollPane = new JScrollPane(cnnInfoPane);

		// The width follows the shared inner panel width while the height is fixed at 340.
		Dimension dim = new Dimension(ML_Panel.getInnerPanelWidth(), 340);

		JPanel panel = makePanel(true);
		panel.add(scrollPane);

		GuiFactory.setSizes(panel, dim);
		ML_GUI_Mgr.setAlignments(scrollPane);

		return panel;
	}

	public void updateCNNInfo() {
		NeuralNetTrainingPanel parent = getNeuralNetTrainingPanel();
		// With no network selected, both the header and the pane are cleared instead of showing
		// stale text.
		if (parent.selectedNeuralNetwork == null) {
			updateInfoLabel("");
			cnnInfoPane.setText("");
			return;
		}

		updateInfoLabel("(" + parent.selectedNeuralNetwork.filePath + ")");

		// Code stored under "CODE" in the network's info map is preferred; when that entry is null
		// or empty, the whole file at the network's filePath is read and shown instead.
		String cnnCode = parent.selectedNeuralNetwork.info.get("CODE");

		if (cnnCode == null || cnnCode.isEmpty()) {
			cnnCode = FileUtil.readFile(new File(parent.selectedNeuralNetwork.filePath));
		}
		cnnInfoPane.setText(cnnCode);
	}
}
