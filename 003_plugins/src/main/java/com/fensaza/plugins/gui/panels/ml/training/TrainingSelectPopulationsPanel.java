/*
 * Builds the collapsible "select training populations" step of a neural-net training panel: a
 * populations table supplied by the parent, a row with buttons and a checkbox, and a strip of
 * small example image panels. The buttons hand work off to the parent panel, either to reuse an
 * earlier folder of training images or to write the selected populations to an XML file through
 * the tool's controller. makeSubPanel must run before the update and toggle methods, because it
 * creates the buttons, the checkbox and the example image list they use. updateExampleImages and
 * updateInfoLabel rebuild their output from the parent's current plugin selection on every call,
 * so they can be re-run whenever that selection changes.
 */
package com.fensaza.plugins.gui.panels.ml.training;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.gui.panels.SingleImagePanel;
import com.fensaza.plugins.gui.panels.ml.ML_LabelPanel;
import com.fensaza.plugins.gui.panels.ml.ML_Panel;
import com.fensaza.plugins.gui.panels.ml.ML_Subpanel;
import com.fensaza.plugins.gui.panels.ml.NeuralNetTrainingPanel;
import com.fensaza.plugins.model.FileWithEvent;
import com.fensaza.plugins.model.ImageFilters;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.gui.swing.FJCheckBox;
import com.treestar.lib.i18n.DictKey;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class TrainingSelectPopulationsPanel extends ML_Subpanel {
	
	
	// GUI data
	public JButton saveTrainingPopsButton;
	public JButton usePreviousInputsButton;
	public FJCheckBox deleteFolderCB;
	
	/**
	 * Folder of the last XML file saved from this panel. It is null until the first save, so the
	 * first save dialog opens in the parent of the manager's plugin folder. It is kept only for
	 * the life of this panel.
	 */
	private File previousSavePopsDir = null;
	
	/**
	 * Filled by makeExamplesPanel with twice ML_Mgr.numExampleImageFiles entries;
	 * updateExampleImages shows only as many as there are example files and the width budget
	 * allows.
	 */
	private List<SingleImagePanel> exampleImages;	// tiny example images for the selected channels and populations
	
	public TrainingSelectPopulationsPanel(NeuralNetTrainingPanel parent, boolean initExpanded) {
		super(parent, initExpanded);		
	}

	
	// top-level visual container
	@Override
	protected ML_LabelPanel makeLabelPanel(boolean initExpanded) {
		String tip = "Select all the populations whose name is used as a classification label";
		return new ML_LabelPanel("4. Select Training Populations", tip, this, initExpanded);
	}

	// Make the sub panel visual container
	@Override
	protected JComponent makeSubPanel(boolean initExpanded) {
		// basic window dimension
		Dimension dim = new Dimension(ML_Panel.getInnerPanelWidth(), 212); 
		
		// populations table
		JComponent scrollPane = getNeuralNetTrainingPanel().makePluginsTable(dim, 2);
		
		// buttons panel
		makeButtons();
		// The buttons added to this row are the fields that makeButtons just set; they are null
		// until it runs.
		JPanel buttonsPanel = makePanel(true);
		buttonsPanel.add(usePreviousInputsButton);
		buttonsPanel.add(Box.createHorizontalStrut(20));

		JComponent cbox = makeDeleteFolderCheckboxRow();
		buttonsPanel.add(cbox);
		
		// The save-for-command-line button is always created, but it is only placed in the row
		// when this flag is set.
		if (ML_Mgr.showCommandLineButtons) {
			buttonsPanel.add(Box.createHorizontalStrut(20));
			buttonsPanel.add(saveTrainingPopsButton);
		}
		
		// size the button panel to the expected size of buttons
		Dimension dim2 = new Dimension(1045, 30);
		GuiFactory.setSizes(buttonsPanel, dim2);
		
		// example images label
		FJLabel examplesLabel = new FJLabel("Example Images");
		examplesLabel.setFont(ML_Panel.labelFont);
		examplesLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

		// example images panel
		JPanel examplesPanel = makeExamplesPanel();
		
		// put everything together
		JPanel panel = makePanel(false);
		panel.add(scrollPane);
		panel.add(Box.createVerticalStrut(10));
		
		panel.add(buttonsPanel);
		panel.add(Box.createVerticalStrut(5));
		panel.add(examplesLabel);
		panel.add(Box.createVerticalStrut(5));
		panel.add(examplesPanel);
		panel.add(Box.createVerticalStrut(5));
		
		// alignment
		ML_GUI_Mgr.setAlignments(scrollPane, buttonsPanel, examplesPanel);		
		return panel;
	}

	// Make the horizontal panel of image files
	private JPanel makeExamplesPanel() {
		JPanel hPanel = makePanel(true);
		hPanel.add(Box.createHorizontalStrut(30));
		
		exampleImages = new ArrayList<SingleImagePanel>();
		// Two panels for each example file count; for example, a count of 3 gives six panels.
		int numImages = ML_Mgr.numExampleImageFiles * 2;
		for (int i = 0; i < numImages; i++) {
			SingleImagePanel panel = new SingleImagePanel(false, 1, 8);	// use 8-bit RGB
			// This size is only a starting value: updateExampleImages resizes each panel it shows
			// to its image's own width and height.
			panel.setSize(100, 100);
			
			ML_GUI_Mgr.setAlignments(panel);
			hPanel.add(panel);
			hPanel.add(Box.createHorizontalStrut(10));
			
			exampleImages.add(panel);
		}
		Dimension dim = new Dimension(ML_Panel.getInnerPanelWidth(), 85);
		GuiFactory.setSizes(hPanel, dim);

		return hPanel;
	}


	private void makeButtons() {
		usePreviousInputsButton = ML_Panel.makeButton("Use Previous Training Files", "Select a folder of image files from an earlier training run");
		usePreviousInputsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				getNeuralNetTrainingPanel().useExistingInputs();
			}
		});

		saveTrainingPopsButton = ML_Panel.makeButton("Save Populations for Cmd Line", "Save the selected training populations as XML for command line input");
		saveTrainingPopsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Opens in the folder of the previous save, or in the parent of the plugin folder
				// the first time.
				File dir = (previousSavePopsDir == null) ? getNeuralNetTrainingPanel().getMgr().pluginFolder.getParentFile() : previousSavePopsDir;
				File popFile = SDialogs.askUserSaveFile(dir, "TrainingPops", "xml", new DictKey("Save training populations as XML for command line"), getNeuralNetTrainingPanel().mlTool);
				// Only a confirmed choice updates the remembered folder. Cancelling gives null,
				// which leaves the folder unchanged and writes nothing.
				if (popFile != null) {
					previousSavePopsDir = popFile.getParentFile();
					// Writes the plugins selected at the moment of the click, read from the parent
					// panel.
					getNeuralNetTrainingPanel().mlTool.controller.saveTrainingPopsFile(popFile, getNeuralNetTrainingPanel().getSelectedPlugins());
				}
			}
		});
	}

	// special on/off checkbox row
	private JComponent makeDeleteFolderCheckboxRow() {
		deleteFolderCB = new FJCheckBox("Delete training image files?", getNeuralNetTrainingPanel().deleteTrainingFolder);
		deleteFolderCB.setToolTipText("If image files are not deleted, they can be used for another training");
		deleteFolderCB.setAlignmentX(Component.LEFT_ALIGNMENT);
		deleteFolderCB.setFont(ML_Panel.labelFont);
		// Forced to ticked after construction, so the box always starts ticked.
		deleteFolderCB.setSelected(true);
		deleteFolderCB.setOpaque(false);
		
		return deleteFolderCB;
	}

	
	
	
	// clicked to allow previous training files
	public void useExistingInputs(String inputsTxt, boolean enabled) {
		// change checkbox
		deleteFolderCB.setSelected(enabled);
		// Selection and enablement move together: false leaves the box unticked and greyed out,
		// and true ticks it and enables it again.
		deleteFolderCB.setEnabled(enabled);
	}
	

	public void useExistingInputs(String btnText, String btnTip, String inputsTxt) {
		usePreviousInputsButton.setText(btnText);
		usePreviousInputsButton.setToolTipText(btnTip);
	}

	/**
	 * Refreshes the example strip from the parent's example files, drawing them with the image
	 * filters of the first selected plugin that has any. Every panel is hidden first, so with no
	 * network chosen, no files, or no plugin with filters, the strip ends up empty.
	 */
	public void updateExampleImages() {
		NeuralNetTrainingPanel parent = getNeuralNetTrainingPanel();
		
		// somethings are not ready yet
		if (parent.selectedNeuralNetwork == null) {
			for (SingleImagePanel exampleImage : exampleImages) {
				exampleImage.setVisible(false);
			}
			return;
		}
		
		List<FileWithEvent> exampleImageFiles = parent.findExampleImageFiles();
		// Caps the loop at the smaller count; for example, 6 panels and 4 files give 4.
		int num = Math.min(exampleImages.size(), exampleImageFiles.size());
		
		// hide all images to start
		for (SingleImagePanel exampleImage : exampleImages) {
			exampleImage.setVisible(false);
		}
		
		// Get the filters from the first selected plugin that has image filters
		ImageFilters filters = null;
		ML_Mgr mgr = ML_Mgr.getInstance(parent.mlTool.getWorkspace());
		// Selection order decides which plugin's filters are used; later plugins that also have
		// filters are ignored.
		for (BD_CellView_Lens plugin : parent.getSelectedPlugins()) {
			if (mgr.hasImageFilters(plugin)) {
				filters = mgr.getCurrentImageFilters(plugin);
				break;
			}
		}
		
		// update the displayed single images, if size allows
		if (filters != null) {
			// Width budget: each shown image subtracts its width. The loop stops after the image
			// that drives the budget below zero, so that image is still shown. For example, if the
			// margin were 10 the budget would be 530, and widths of 200, 200 and 200 would leave
			// 330, 130 and then -70, so three images are shown and a fourth is not.
			int maxTotalWidth = 550 - (2 * ML_Panel.margin);	// a reasonable maximum width
			int maxHeight = 0;
			for (int i = 0; i < num; i++) {
				SingleImagePanel panel = exampleImages.get(i);
				panel.update(exampleImageFiles.get(i), filters, false, 1.0);	// use full scale
				int w = exampleImageFiles.get(i).getWidth();
				maxTotalWidth -= w;
				
				int h = exampleImageFiles.get(i).getHeight();
				if (h > maxHeight) {
					maxHeight = h;
				}
				
				// Each shown panel takes its file's own pixel size rather than the 100 by 100 set
				// at creation.
				Dimension dim = new Dimension(w, h);
				GuiFactory.setSizes(panel, dim);
				panel.setVisible(true);
				panel.repaint();
				
				if (maxTotalWidth < 0) {
					break;
				}
			}
		}
	}
	
	
	/**
	 * Builds the header suffix from the current selection. For example, selected plugins with
	 * popNames B, A and B give " (3 selected, labels: A, B)", and an empty selection gives " (0
	 * selected)". The TreeSet sorts the names and drops duplicates, so the count is of plugins
	 * while the labels are distinct names.
	 */
	public void updateInfoLabel() {
		// show the number of selected plugins
		List<BD_CellView_Lens> selected = getNeuralNetTrainingPanel().getSelectedPlugins();
		String txt = " (" + selected.size() + " selected";
		
		// also list the unique population labels that will be created
		String labelsTxt = selected.isEmpty() ? "" : ", labels: ";
		SortedSet<String> sortedLabels = new TreeSet<String>();
		for (BD_CellView_Lens plugin : selected) {
			sortedLabels.add(plugin.popName);
		}
		
		String[] sortedLabelsArray = sortedLabels.toArray(new String[sortedLabels.size()]);
		for (int i = 0; i < sortedLabelsArray.length; i++) {
			labelsTxt += sortedLabelsArray[i];
			// Adds a separator after every label except the last.
			if (i != sortedLabelsArray.length - 1) {
				labelsTxt += ", ";
			}
		}
		
		txt += labelsTxt + ")";
		// Passes the finished text to the String overload of updateInfoLabel, which this class
		// does not define.
		updateInfoLabel(txt);
		
	}

	

}
