/*
 * Second step of training: lists the available neural network architectures in a single-selection
 * table and keeps the training panel's selectedNeuralNetwork in step with the chosen row. Picking
 * a row sets the network, then asks the training panel to refresh its network details and the
 * parent panel to adjust. Below the table sit a hint naming the folder where more Python scripts
 * can be placed, and a nested code panel that updateCNNInfo forwards to.
 */
package com.fensaza.plugins.gui.panels.ml.training;

import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.gui.ml.ML_CNNTableModel;
import com.fensaza.plugins.gui.panels.ml.ML_LabelPanel;
import com.fensaza.plugins.gui.panels.ml.ML_Panel;
import com.fensaza.plugins.gui.panels.ml.ML_Subpanel;
import com.fensaza.plugins.gui.panels.ml.NeuralNetTrainingPanel;
import com.fensaza.plugins.model.ml.ML_NeuralNetwork;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.panels.FJLabel;

import java.awt.Dimension;
import java.io.File;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TrainingChooseNeuralNetPanel extends ML_Subpanel {

	private JTable cnnTable;
	private TrainingPythonCodePanel codePanel;

	public TrainingChooseNeuralNetPanel(NeuralNetTrainingPanel parent, boolean initExpanded) {
		super(parent, initExpanded);
	}

	protected ML_LabelPanel makeLabelPanel(final boolean initExpanded) {
		String tip = "Select an existing neural net architecture to train a new model";
		return new ML_LabelPanel("2. Choose Neural Network", tip, this, initExpanded);
	}

	protected JComponent makeSubPanel(boolean initExpanded) {
		Map<String, ML_NeuralNetwork> nNets = parentPanel.getAllNeuralNets();
		String[] models = nNets.keySet().toArray(new String[nNets.size()]);
		// Preselects the network for the first key the map's key set yields, or null when there
		// are none, before any table row is selected.
		getNeuralNetTrainingPanel().selectedNeuralNetwork = (models.length == 0 ? null : nNets.get(models[0]));

		cnnTable = new JTable(new ML_CNNTableModel(parentPanel.mlTool));
		cnnTable.setFont(ML_Panel.textFont);
		cnnTable.getTableHeader().setReorderingAllowed(false);// drag columns
		cnnTable.getTableHeader().setFont(ML_Panel.textFont);
		cnnTable.setIntercellSpacing(new Dimension(0, 0));
		cnnTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		cnnTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);// horiz scroll
		for (int i = 0; i < ML_CNNTableModel.ColumnNames.length; i++) {
			cnnTable.getColumnModel().getColumn(i).setHeaderValue(ML_CNNTableModel.ColumnNames[i]);
			cnnTable.getColumnModel().getColumn(i).setPreferredWidth(ML_CNNTableModel.ColumnWidths[i]);
		}

		cnnTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Skips intermediate events while a selection is still changing, so the work runs
				// once per settled choice; the network must be set before updateCNNInfo reads it.
				if (e.getValueIsAdjusting()) return;
				setSelectedNeuralNet();
				getNeuralNetTrainingPanel().updateCNNInfo();
				parentPanel.adjust();
			}
		});

		JScrollPane scrollPane = new JScrollPane(cnnTable);
		// Taking the smaller of the count and 4, then the larger of that and 4, gives 4 for any
		// count, so the pane is 1045 by 120 pixels.
		int num = Math.min(parentPanel.mlTool.controller.getAllNeuralNets().size(), 4);
		num = Math.max(num, 4);
		Dimension dim = new Dimension(1045,30*num);
		GuiFactory.setSizes(scrollPane, dim);

		File mlModels = getNeuralNetTrainingPanel().getMgr().getMLModelsFolder();
		FJLabel label = new FJLabel("You can add more neural networks by placing Python scripts in " + mlModels.getAbsolutePath());
		label.setFont(ML_Panel.infoFont);

		codePanel = new TrainingPythonCodePanel(getNeuralNetTrainingPanel(), false);

		JPanel panel = makePanel(false);
		panel.add(scrollPane);
		panel.add(label);
		panel.add(codePanel);

		ML_GUI_Mgr.setAlignments(scrollPane);

		return panel;
	}
	
	/**
	 * Selecting row 0 fires the selection listener above, which sets the network and refreshes the
	 * dependent panels.
	 */
	public void selectFirstModel() {
		cnnTable.getSelectionModel().setSelectionInterval(0, 0);
	}

	public void setSelectedNeuralNet() {
		int index = cnnTable.getSelectedRow();
		if (index >= 0) {
			ML_CNNTableModel tableModel = (ML_CNNTableModel)cnnTable.getModel();
			// The view row is used directly as an index into cnnNames; no row sorter is set, so
			// view and model rows coincide.
			String model = tableModel.cnnNames[index]; 
			getNeuralNetTrainingPanel().selectedNeuralNetwork = parentPanel.getAllNeuralNets().get(model);
		} else {
			getNeuralNetTrainingPanel().selectedNeuralNetwork = null;
		}
		updateInfoLabel();
	}

	/**
	 * Builds a suffix naming the selected row's network, or "(None selected)" when no row is
	 * selected, in which case it also clears selectedNeuralNetwork.
	 */
	public void updateInfoLabel() {
		int index = cnnTable.getSelectedRow();
		String suffix = "(None selected)";
		if (index >= 0) {
			ML_CNNTableModel tableModel = (ML_CNNTableModel)cnnTable.getModel();
			String model = tableModel.cnnNames[index];
			suffix = "(" + model + ")";
		} else {
			getNeuralNetTrainingPanel().selectedNeuralNetwork = null;
		}
		updateInfoLabel(suffix);
	}

	public boolean hasCNNSelection() {
		if (cnnTable.getSelectedRow() >= 0) return true;
		return false;
	}

	public void updateCNNInfo() {
		codePanel.updateCNNInfo();
	}

}
