/*
 * Builds the "Choose Model" step of the prediction panel: a single-selection table of trained
 * neural net runs, a row with a delete-copies checkbox and an Add New Models button, a strip of
 * example images, and the plots and model-details subpanels below them. Selecting a table row
 * writes the matching run into the parent's selectedModel, then asks the parent to refresh its
 * selected-model info and its layout. shownRuns holds the filtered list last given to the table
 * model, so that row indices resolve against the runs the table actually shows. A right-click
 * popup on a selected, non-shared model offers to delete it through the controller.
 */
package com.fensaza.plugins.gui.panels.ml.prediction;

import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.gui.ml.MLModelTableModel;
import com.fensaza.plugins.gui.panels.ml.ML_LabelPanel;
import com.fensaza.plugins.gui.panels.ml.ML_Panel;
import com.fensaza.plugins.gui.panels.ml.ML_Subpanel;
import com.fensaza.plugins.gui.panels.ml.NeuralNetPredictionPanel;
import com.fensaza.plugins.model.ml.ML_TrainingRun;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.gui.swing.FJCheckBox;
import com.treestar.lib.i18n.DictKey;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PredictionChooseModelPanel extends ML_Subpanel implements MouseListener {
	public JTable mlModelTable;

	public FJCheckBox deleteFolderCB;

	protected PredictionModelInfoPanel preditionModelInfoPanel;
	protected PredictionPlotsPanel predictionPlotsPanel;
	/**
	 * One label per example-image slot, created once in makeExamplesPanel and reused for every
	 * selected model.
	 */
	private List<JLabel> exampleImages;
	/**
	 * Stays null until updateMLModelTable first runs; until then setSelectedModel falls back to
	 * the parent's full run list.
	 */
	private List<ML_TrainingRun> shownRuns;

	public PredictionChooseModelPanel(NeuralNetPredictionPanel parent, boolean initExpanded) {
		super(parent, initExpanded);
	}


	@Override
	protected ML_LabelPanel makeLabelPanel(boolean initExpanded) {
		String tip = "Select a previously trained neural net model to classify new subpopulations";
		return new ML_LabelPanel("2. Choose Model", tip, this, initExpanded);
	}


	@Override
	protected JComponent makeSubPanel(boolean initExpanded) {
		// Must run before the scroll pane is built, because it is what assigns mlModelTable.
		makeModelsTable();
		int h = 170;
		Dimension dim = new Dimension(ML_Panel.getInnerPanelWidth(), h);
		JScrollPane scrollPane = new JScrollPane(mlModelTable);
		GuiFactory.setSizes(scrollPane, dim);

		JComponent threshRow = makeAddNewModelsRow();
		// The button row gets a fixed 1045 by 30 size, independent of the inner panel width used
		// for the table.
		Dimension dim2 = new Dimension(1045, 30);
		GuiFactory.setSizes(threshRow, dim2);
		FJLabel examplesLabel = new FJLabel("Example Images");
		examplesLabel.setFont(ML_Panel.labelFont);
		examplesLabel.setAlignmentX(0);
		JPanel examplesPanel = makeExamplesPanel();

		JPanel panel = makePanel(false);
		panel.add(scrollPane);
		panel.add(Box.createVerticalStrut(5));
		panel.add(threshRow);
		panel.add(Box.createVerticalStrut(5));
		panel.add(examplesLabel);
		panel.add(Box.createVerticalStrut(5));
		panel.add(examplesPanel);
		panel.add(Box.createVerticalStrut(5));
		ML_GUI_Mgr.setAlignments(threshRow, scrollPane, examplesLabel, examplesPanel);

		// Added after the example images, so the plots and details panels sit below them in the
		// vertical layout.
		makeOptionalPanels(panel);
		return panel;
	}

	private void makeOptionalPanels(JPanel panel) {
		NeuralNetPredictionPanel parent = getNeuralNetPredictionPanel();
		predictionPlotsPanel = new PredictionPlotsPanel(parent, true);
		// The details panel is created with initExpanded false, so it starts collapsed.
		preditionModelInfoPanel = new PredictionModelInfoPanel(parent, false);
		panel.add(predictionPlotsPanel);
		panel.add(preditionModelInfoPanel);
		ML_GUI_Mgr.setAlignments(predictionPlotsPanel, preditionModelInfoPanel);
	}


	public void updateSelectedModelInfo() {
		// These panels exist only after makeSubPanel has run makeOptionalPanels, so both are
		// checked for null before use.
		if (preditionModelInfoPanel != null)
			preditionModelInfoPanel.updateSelectedModelInfo();
		if (predictionPlotsPanel != null)
			predictionPlotsPanel.updateSelectedModelInfo();
		ML_TrainingRun selectedModel = getNeuralNetPredictionPanel().selectedModel;
		if (selectedModel == null) {
			// With no model selected, every example label is hidden; their old icons are left in
			// place but not shown.
			for (JLabel e : exampleImages) e.setVisible(false);
			return;
		}
		try {
			List<File> exampleImageFiles = selectedModel.findExampleImageFiles();
			// Shows no more images than there are label slots; for example, 4 slots and 6 files
			// gives 4, and 4 slots and 2 files gives 2.
			int num = Math.min(exampleImages.size(), exampleImageFiles.size());
			// Every slot is cleared first, so images from a previously selected model do not
			// linger when the new model has fewer files.
			for (JLabel l : exampleImages) {
				l.setIcon(null);
				l.setVisible(false);
			}
			// Horizontal budget for the image strip; each image's width is subtracted as it is
			// placed.
			int totalWidth = 550 - ML_Panel.margin * 2;
			for (int i = 0; i < num; i++) {
				BufferedImage exampleImg = ImageIO.read(exampleImageFiles.get(i));
				int w = exampleImg.getWidth();
				totalWidth -= w;
				int h = exampleImg.getHeight();
				Dimension dim = new Dimension(w, h);
				exampleImages.get(i).setMaximumSize(dim);
				exampleImages.get(i).setMinimumSize(dim);
				exampleImages.get(i).setPreferredSize(dim);
				exampleImages.get(i).setIcon(new ImageIcon(exampleImg));
				// With a 500-pixel budget and two 300-pixel images, the first leaves 200 and is
				// shown, while the second drives the budget to -100. That second image keeps its
				// icon and size but stays hidden, and the loop stops there.
				if (totalWidth < 0 ) break;
				exampleImages.get(i).setVisible(true);
			}
		} catch (Exception e) {
		}

	}

	private JPanel makeExamplesPanel() {
		JPanel hPanel = makePanel(true);
		hPanel.add(Box.createHorizontalStrut(30));
		exampleImages = new ArrayList<>();
		// Creates ML_Mgr.numExampleImageFiles labels, each with a red line border, laid out left
		// to right after a 30-pixel indent in an 85-pixel-tall strip.
		for (int i = 0; i < ML_Mgr.numExampleImageFiles; i++) {
			JLabel exampleImg = new JLabel();
			exampleImg.setBorder(BorderFactory.createLineBorder(Color.red));
			ML_GUI_Mgr.setAlignments(exampleImg);
			hPanel.add(exampleImg);
			exampleImages.add(exampleImg);
		}
		Dimension dim = new Dimension(ML_Panel.getInnerPanelWidth(), 85);
		GuiFactory.setSizes(hPanel, dim);
		return hPanel;
	}


	private void makeModelsTable() {
		// The model starts out holding the parent's full run list and the manager's networks;
		// updateMLModelTable later replaces that content with a filtered list.
		mlModelTable = new JTable(
				new MLModelTableModel(getNeuralNetPredictionPanel().getAllTrainingRuns(), getNeuralNetPredictionPanel().getMgr().mlNeuralNetworks));
		mlModelTable.setFont(ML_Panel.textFont);
		mlModelTable.getTableHeader().setReorderingAllowed(false);
		mlModelTable.getTableHeader().setFont(ML_Panel.textFont);
		mlModelTable.setIntercellSpacing(new Dimension(0, 0));
		mlModelTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mlModelTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Header text and preferred widths come from the table model's arrays by column index, so
		// ColumnWidths and the column model need at least as many entries as ColumnNames.
		for (int i = 0; i < MLModelTableModel.ColumnNames.length; i++) {
			mlModelTable.getColumnModel().getColumn(i).setHeaderValue(MLModelTableModel.ColumnNames[i]);
			mlModelTable.getColumnModel().getColumn(i).setPreferredWidth(MLModelTableModel.ColumnWidths[i]);
		}
		mlModelTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(final ListSelectionEvent e) {
				// Intermediate events fired while a selection is still changing are ignored, so
				// the work below runs once per final selection.
				if (e.getValueIsAdjusting()) return;
				// Runs first so that the parent's selectedModel is already updated when the parent
				// refreshes its info and layout.
				setSelectedModel();
				getNeuralNetPredictionPanel().updateSelectedModelInfo();
				getNeuralNetPredictionPanel().adjust();
			}
		});
		// Registered so that right-clicks on the table reach handleMouseClick through mousePressed
		// and mouseReleased.
		mlModelTable.addMouseListener(this);
	}


	private JComponent makeAddNewModelsRow() {

		JButton addModelsButton = ML_Panel.makeButton("Add New Models", "Choose a folder that will be recursively searched for new neural net models to add");
		addModelsButton.addActionListener(new ActionListener() {
			public void actionPerformed(final java.awt.event.ActionEvent e) {
				// The directory dialog opens at the plug-in folder; a null result, as on cancel,
				// skips the search.
				File dir = getNeuralNetPredictionPanel().mlTool.getCellViewPluginFolder();
				dir = SDialogs.askUserDirectory(dir, new DictKey("Choose folder to start search for neural net models"), false);
				if (dir != null) getNeuralNetPredictionPanel().mlTool.controller.addNewNeuralNetModels(dir);
			}
		});
		JPanel panel = makePanel(true);
		// Must run before deleteFolderCB is added below, because it is what assigns that field.
		makeDeleteFolderButton();
		panel.add(Box.createHorizontalStrut(50));
		panel.add(deleteFolderCB);
		panel.add(Box.createHorizontalStrut(50));
		panel.add(addModelsButton);
		return panel;
	}

	private void makeDeleteFolderButton() {
		deleteFolderCB = new FJCheckBox("Delete image copies folder?", getNeuralNetPredictionPanel().deletePredictionFolder);
		deleteFolderCB.setToolTipText("After running model is complete, remove the image files that were copied");
		deleteFolderCB.setAlignmentX(Component.LEFT_ALIGNMENT);
		deleteFolderCB.setFont(ML_Panel.textFont);
		// The box is explicitly checked when the panel is built.
		deleteFolderCB.setSelected(true);
		deleteFolderCB.setOpaque(false);
	}


	public void selectFirstModel() {
		// Changing the selection fires the table's selection listener, which runs setSelectedModel
		// and the parent refresh just as a user click would.
		mlModelTable.getSelectionModel().setSelectionInterval(0, 0);
	}

	/**
	 * Maps the selected row to a training run by its index in the list the table shows. A negative or
	 * out-of-range row, or an empty list, clears the selection and the info text.
	 */
	private void setSelectedModel() {
		int index = mlModelTable.getSelectedRow();
		String info = "";
		// Prefers the filtered list the table was last given, so that row n maps to the nth run
		// shown.
		List<ML_TrainingRun> trainingRuns = shownRuns != null ? shownRuns : getNeuralNetPredictionPanel().getAllTrainingRuns();

		if ((index < 0) || trainingRuns.isEmpty() || index >= trainingRuns.size())
			getNeuralNetPredictionPanel().selectedModel = null;
		else {
			getNeuralNetPredictionPanel().selectedModel = trainingRuns.get(index);
			info = " (" + getNeuralNetPredictionPanel().selectedModel.getName() + ", labels: ";
			info = info + trainingRuns.get(index).getSortedClassNamesString() + ")";
		}
		updateInfoLabel(info);
	}

	public void updateMLModelTable() {
		List<ML_TrainingRun> runs = new ArrayList<ML_TrainingRun>();
		for (ML_TrainingRun run : getNeuralNetPredictionPanel().getAllTrainingRuns()) {
			// Runs whose configuration outputs raw multi-channel data are left out of the table.
			if (!run.runConfig.outputRawMultiChannelData) runs.add(run);
		}
		MLModelTableModel tableModel = (MLModelTableModel) mlModelTable.getModel();
		// Stored alongside the table model update so that later row lookups in setSelectedModel
		// use this same filtered list.
		shownRuns = runs;
		tableModel.updateModel(runs, getNeuralNetPredictionPanel().getMgr().mlNeuralNetworks);

	}

	protected void handleMouseClick(MouseEvent event) {
		// Only a popup trigger opens the menu; this runs on press and on release, so platforms
		// that trigger on either get it.
		if (event.isPopupTrigger()) {
			final ML_TrainingRun model = getNeuralNetPredictionPanel().selectedModel;
			// No menu appears when nothing is selected or when the manager reports the model as
			// shared.
			if (model == null) return;
			boolean isShared = getNeuralNetPredictionPanel().getMgr().isSharedModel(model.runConfig);
			if (isShared) return;
			JPopupMenu menu = new JPopupMenu();
			JMenuItem item = new JMenuItem("Delete " + model.getName());
			item.setToolTipText("Delete the model from file system");
			item.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(final java.awt.event.ActionEvent e) {
					if (SDialogs.confirm(new DictKey("Delete " + model.getName() + "\n(Cannot be undone)"), getNeuralNetPredictionPanel().mlTool)) {
						// The selection is cleared before deletion; setSelectedModel then
						// re-derives the selected model and the info text from whatever row the
						// table selects afterwards.
						getNeuralNetPredictionPanel().selectedModel = null;
						getNeuralNetPredictionPanel().mlTool.controller.deleteModel(model);
						setSelectedModel();
					}
				}
			});
			menu.add(item);
			// The menu is shown at the click point relative to the component that received the
			// event, here the table.
			menu.show((Component) event.getSource(), event.getX(), event.getY());
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		handleMouseClick(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		handleMouseClick(e);
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}


}
