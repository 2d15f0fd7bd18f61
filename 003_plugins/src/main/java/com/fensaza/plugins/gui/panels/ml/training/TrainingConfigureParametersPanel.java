/*
 * Builds the "Configure Hyperparameters" step of the neural-net training panel as three fixed-size
 * rows. The first row holds the epoch count and the images-per-population count. The second holds
 * input width and height plus a padding-colour radio group. The third holds multi-channel output
 * checkboxes and an optional button that saves model settings as XML. Fields start from the parent
 * NeuralNetTrainingPanel's values; extractPromptOptions copies edits back, and the
 * useExistingInputs overloads reload or lock them. The public methods use component fields that
 * are only assigned while makeSubPanel builds the rows.
 */
package com.fensaza.plugins.gui.panels.ml.training;

import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.gui.panels.ml.ML_LabelPanel;
import com.fensaza.plugins.gui.panels.ml.ML_Panel;
import com.fensaza.plugins.gui.panels.ml.ML_Subpanel;
import com.fensaza.plugins.gui.panels.ml.NeuralNetTrainingPanel;
import com.fensaza.plugins.model.ml.ML_NeuralNetwork;
import com.fensaza.plugins.model.ml.ML_TrainingRun;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.HBox;
import com.treestar.lib.gui.numberfields.RangedIntegerTextField;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.gui.swing.FJCheckBox;
import com.treestar.lib.i18n.DictKey;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.Map;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Listens for focus on its own numeric fields, so leaving any of them refreshes the header
 * summary.
 */
public class TrainingConfigureParametersPanel extends ML_Subpanel implements FocusListener {

	private RangedIntegerTextField numTrainingField;
	private RangedIntegerTextField numEpochsField;
	/**
	 * The three padding buttons share one ButtonGroup, so at most one is selected; black starts
	 * selected.
	 */
	private JRadioButton blackPaddingButton;
	private JRadioButton whitePaddingButton;
	private JRadioButton randomPaddingButton;
	private RangedIntegerTextField imageWidthField;
	private RangedIntegerTextField imageHeightField;
	/**
	 * These three checkboxes are kept mutually exclusive by setMultiChannelCheckboxes, though all
	 * three may be unchecked.
	 */
	private FJCheckBox useMultiChannelDataCB;
	private FJCheckBox useMultiChannelDataInterleavedCB;
	private FJCheckBox useRawMultiChannelDataCB;
	private JButton saveModelButton;

	public TrainingConfigureParametersPanel(NeuralNetTrainingPanel parent, boolean initExpanded) {
		super(parent, initExpanded);
	}

	@Override
	protected ML_LabelPanel makeLabelPanel(boolean initExpanded) {
		String tip = "Enter image size, number of iterations, etc to customize the model";
		return new ML_LabelPanel("3. Configure Hyperparameters", tip, this, initExpanded);
	}

	@Override
	protected JComponent makeSubPanel(boolean initExpanded) {

		// Picks the first key in the map's key-set iteration order as the parent's selected
		// network, or null when no networks exist, so building this panel changes parent state.
		Map<String, ML_NeuralNetwork> nNets = parentPanel.getAllNeuralNets();
		String[] models = nNets.keySet().toArray(new String[ nNets.size() ]);
		getNeuralNetTrainingPanel().selectedNeuralNetwork = models.length == 0 ? null : nNets.get(models[0]);

		JPanel panel = makePanel(false);

		// populate row for number of epochs and number of training images
		JComponent epochsRow = makeEpochsRow();
		panel.add(epochsRow);

		// make row for dimensions of image sent to neural network
		JComponent widthHeightRow = makeWidthHeightRow();
		panel.add(widthHeightRow);
		
		// make row for some parameter checkboxes
		JPanel cboxRow = makeCheckboxesRow();
		panel.add(cboxRow);
		
		// Aligns all three rows together so their left edges line up inside the vertical panel.
		ML_GUI_Mgr.setAlignments(epochsRow, widthHeightRow, cboxRow);
		
		return panel;

    }

	private JComponent makeEpochsRow() {

		FJLabel label = new FJLabel("Number of Epochs:");
		label.setToolTipText("The number of iterations to better learn from the training data");
		label.setFont(ML_Panel.labelFont);

		int maxEpochs = 100;
		// Epochs are limited to 1..100; the initial value comes from the parent's numEpochs.
		numEpochsField = new RangedIntegerTextField(1, maxEpochs, new Dimension(70, 30));
		numEpochsField.setInt(getNeuralNetTrainingPanel().numEpochs);
		numEpochsField.setFont(ML_Panel.textFont);
		// Focus loss on this field goes to focusLost, which rewrites the header summary.
		numEpochsField.addFocusListener(this);

		FJLabel label2 = new FJLabel("Max number of images per population:");
		label2.setToolTipText("The number of image files used for each population when training");
		label2.setFont(ML_Panel.labelFont);

		// Images per population start in the range 1..5000; useExistingInputs(boolean) later
		// lowers the upper bound to the parent's current count.
		numTrainingField = new RangedIntegerTextField(1, 5000, new Dimension(70, 30));
		numTrainingField.setInt(getNeuralNetTrainingPanel().numImagesInTraining);
		numTrainingField.setFont(ML_Panel.textFont);
		numTrainingField.addFocusListener(this);

		JPanel panel = makePanel(true);

		panel.add(label);
		panel.add(numEpochsField);
		panel.add(Box.createHorizontalStrut(20));
		panel.add(label2);
		panel.add(numTrainingField);

		Dimension dim = new Dimension(1045, 30);
		GuiFactory.setSizes(panel, dim);

		return panel;

    }

	private JComponent makeWidthHeightRow() {

		// jlabel with text "width"
		FJLabel label = new FJLabel("Input Data Width:");
		label.setToolTipText("The width of the input data to the neural network");
		label.setFont(ML_Panel.labelFont);
		
		// text field to enter width value
		imageWidthField = new RangedIntegerTextField(10, 4000, new Dimension(70, 30));
		imageWidthField.setInt(getNeuralNetTrainingPanel().imageWidth);
		imageWidthField.setFont(ML_Panel.textFont);
		imageWidthField.addFocusListener(this);
		
		// jlabel with text "height"
		FJLabel label2 = new FJLabel("Height:");
		label2.setToolTipText("The height of the input data to the neural network");
		label2.setFont(ML_Panel.labelFont);
		
		// text field to enter height value
		imageHeightField = new RangedIntegerTextField(10, 4000, new Dimension(70, 30));
		imageHeightField.setInt(getNeuralNetTrainingPanel().imageHeight);
		imageHeightField.setFont(ML_Panel.textFont);
		imageHeightField.addFocusListener(this);
		
		blackPaddingButton = new JRadioButton("Pad with black pixels");
		blackPaddingButton.setToolTipText("Use black pixels to pad the image if needed");
		blackPaddingButton.setOpaque(false);
		blackPaddingButton.setFont(ML_Panel.labelFont);
		blackPaddingButton.setSelected(true);
		
		whitePaddingButton = new JRadioButton("Pad with white pixels");
		whitePaddingButton.setToolTipText("Use white pixels to pad the image if needed");
		whitePaddingButton.setOpaque(false);
		whitePaddingButton.setFont(ML_Panel.labelFont);
		
		randomPaddingButton = new JRadioButton("Pad with random pixels");
		randomPaddingButton.setToolTipText("Use random pixels from the borders to pad the image if needed");
		randomPaddingButton.setOpaque(false);
		randomPaddingButton.setFont(ML_Panel.labelFont);
		
		// Grouping makes selecting one padding button deselect the others.
		ButtonGroup group = new ButtonGroup();
		group.add(blackPaddingButton);
		group.add(whitePaddingButton);
		group.add(randomPaddingButton);

		HBox hbox = new HBox(new Component[]{blackPaddingButton, whitePaddingButton, randomPaddingButton});
			
		JPanel panel = makePanel(true);
		
		panel.add(label);
		panel.add(imageWidthField);
		
		panel.add(label2);
		panel.add(imageHeightField);
		
		panel.add(Box.createHorizontalStrut(20));
		
		panel.add(hbox);
		
		Dimension dim = new Dimension(1045, 30);
		GuiFactory.setSizes(panel, dim);
		
		return panel;
    }

	/**
	 * Restores checkbox and padding choices from a previous run's config. Random padding wins over
	 * colour: random=true selects random even if the colour is white; white with random=false
	 * selects white; any other colour selects black. Exactly one of the three padding flags
	 * computed here is true.
	 */
	public void useExistingInputs(ML_TrainingRun trainingRun) {
		boolean isWhite = trainingRun.runConfig.paddingColor.equals(Color.white) && !trainingRun.runConfig.randomPaddingPixels;
		useMultiChannelDataCB.setSelected(trainingRun.runConfig.outputMultiChannelData);
		useMultiChannelDataInterleavedCB.setSelected(trainingRun.runConfig.outputMultiChannelDataInterleaved);
		useRawMultiChannelDataCB.setSelected(trainingRun.runConfig.outputRawMultiChannelData);
		blackPaddingButton.setSelected(!isWhite && !trainingRun.runConfig.randomPaddingPixels);
		whitePaddingButton.setSelected(isWhite);
		randomPaddingButton.setSelected(trainingRun.runConfig.randomPaddingPixels);
	}

	/**
	 * Enables or locks the padding, checkbox and size controls, and reloads both sizes and the
	 * image count from the parent. The epoch field is left editable in both cases.
	 */
	public void useExistingInputs(boolean enabled) {
		NeuralNetTrainingPanel parent = getNeuralNetTrainingPanel();
		blackPaddingButton.setEnabled(enabled);
		whitePaddingButton.setEnabled(enabled);
		randomPaddingButton.setEnabled(enabled);
		useMultiChannelDataCB.setEnabled(enabled);
		useMultiChannelDataInterleavedCB.setEnabled(enabled);
		useRawMultiChannelDataCB.setEnabled(enabled);
		imageWidthField.setInt(parent.imageWidth);
		imageWidthField.setEnabled(enabled);
		imageHeightField.setInt(parent.imageHeight);
		imageHeightField.setEnabled(enabled);
		numTrainingField.setInt( parent.numImagesInTraining );
		// The maximum is set regardless of enabled, so the count can afterwards only be lowered;
		// for example, a parent value of 300 gives a range of 1..300.
		numTrainingField.setMax( parent.numImagesInTraining );
	}

	/**
	 * Copies every control value into the parent's public fields. The save button calls this
	 * before building a run config, so the config sees the current edits.
	 */
	public void extractPromptOptions() {
		NeuralNetTrainingPanel parent = getNeuralNetTrainingPanel();
		parent.numImagesInTraining = numTrainingField.getInt();
		parent.outputMultiChannelData = useMultiChannelDataCB.isSelected();
		parent.outputMultiChannelDataInterleaved = useMultiChannelDataInterleavedCB.isSelected();
		parent.outputRawMultiChannelData = useRawMultiChannelDataCB.isSelected();
		parent.numEpochs = numEpochsField.getInt();
		parent.imageWidth = imageWidthField.getInt();
		parent.imageHeight = imageHeightField.getInt();
		// Black padding has no flag of its own and is implied when both randomPaddingPixels and
		// whitePadding are false.
		parent.randomPaddingPixels = randomPaddingButton.isSelected();
		parent.whitePadding = whitePaddingButton.isSelected();
    }
	
	/**
	 * Summarises size and epochs for the header; width 128, height 64 and 20 epochs give "(128x64
	 * : 20 Epochs)".
	 */
	public void updateInfoLabel() {
		int imageWidth = imageWidthField.getInt();
		int imageHeight = imageHeightField.getInt();
		int numEpochs = numEpochsField.getInt();
		String txt = "(" + imageWidth + "x" + imageHeight + " : " + numEpochs + " Epochs)";
		updateInfoLabel(txt);
	}
	
	/**
	 * Acts only when the target box has just been checked, clearing the other two; unchecking the
	 * target changes nothing, so zero or one box ends up checked.
	 */
	private void setMultiChannelCheckboxes( FJCheckBox targetCB)
	{
		if (targetCB.isSelected()) {
			FJCheckBox[] allCBs = new FJCheckBox[]{useMultiChannelDataCB, useMultiChannelDataInterleavedCB, useRawMultiChannelDataCB};
			for (FJCheckBox cbox : allCBs) {
				if (cbox != targetCB && cbox.isSelected())
					cbox.setSelected(false);
			}
		}
	}

	private JPanel makeCheckboxesRow() {
		NeuralNetTrainingPanel parent = getNeuralNetTrainingPanel();
		// jcheckbox for data to output multi-channel data
		useMultiChannelDataCB = new FJCheckBox("Concatenate multiple channels", parent.outputMultiChannelData);
		useMultiChannelDataCB.setToolTipText("Concatenate all channel data into a single image as training input");
		useMultiChannelDataCB.setAlignmentX(Component.LEFT_ALIGNMENT);
		useMultiChannelDataCB.setFont(ML_Panel.labelFont);
		useMultiChannelDataCB.setSelected(parent.outputMultiChannelData);
		useMultiChannelDataCB.setOpaque(false);
		// Each checkbox first enforces exclusivity and then calls the parent's adjust, so the
		// parent sees the final combination rather than an intermediate one.
		useMultiChannelDataCB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setMultiChannelCheckboxes( useMultiChannelDataCB );
				parent.adjust();
			}
		});

		useMultiChannelDataInterleavedCB = new FJCheckBox("Interleave multiple channels", parent.outputMultiChannelDataInterleaved);
		useMultiChannelDataInterleavedCB.setToolTipText("Interleave vertically all channel data into a single image as training input");
		useMultiChannelDataInterleavedCB.setAlignmentX(Component.LEFT_ALIGNMENT);
		useMultiChannelDataInterleavedCB.setFont(ML_Panel.labelFont);
		useMultiChannelDataInterleavedCB.setSelected(parent.outputMultiChannelDataInterleaved);
		useMultiChannelDataInterleavedCB.setOpaque(false);
		useMultiChannelDataInterleavedCB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setMultiChannelCheckboxes(useMultiChannelDataInterleavedCB);
				parent.adjust();
			}
		});
		
		
		useRawMultiChannelDataCB = new FJCheckBox("Use raw data for multiple channels", parent.outputRawMultiChannelData);
		useRawMultiChannelDataCB.setToolTipText("Output the raw pixel value for each channel to a csv file");
		useRawMultiChannelDataCB.setAlignmentX(Component.LEFT_ALIGNMENT);
		useRawMultiChannelDataCB.setFont(ML_Panel.labelFont);
		useRawMultiChannelDataCB.setSelected(parent.outputRawMultiChannelData );
		useRawMultiChannelDataCB.setOpaque(false);
		useRawMultiChannelDataCB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setMultiChannelCheckboxes(useRawMultiChannelDataCB);
				parent.adjust();
			}
		});
		
		saveModelButton = ML_Panel.makeButton("Save Model Settings for Cmd Line", "Save the selected neural net model settings as XML for command line input");
		saveModelButton.addActionListener(new ActionListener() { @Override
		public void actionPerformed(ActionEvent e) {
			// Starts the dialog in the last folder a model was saved to, or else in the parent of
			// the plugin folder.
			File dir = parent.previousSaveModelDir == null ? parent.getMgr().pluginFolder.getParentFile() :  parent.previousSaveModelDir;
			File modelFile = SDialogs.askUserSaveFile(dir, "TrainingModel", "xml", new DictKey("Save model settings as XML for command line"), parent.mlTool);
			// A null file means the dialog was cancelled, and nothing is saved or remembered.
			if (modelFile != null) {
				parent.previousSaveModelDir = modelFile.getParentFile();
				// Must run before createModelRunConfig so the saved XML reflects the values now in
				// the fields, not the parent's older copies.
				extractPromptOptions();
				parent.mlTool.controller.saveModelSettingsFile(modelFile, parent.createModelRunConfig());
			}
		} });

		
		JPanel panel = makePanel(true);
		panel.add(useMultiChannelDataCB);
		panel.add(useMultiChannelDataInterleavedCB);
		// The raw-data checkbox is always created and read, but it is shown only when extra
		// settings are enabled.
		if (ML_GUI_Mgr.showExtraSettings)
			panel.add(useRawMultiChannelDataCB);
		// The save button is added only when command-line buttons are enabled; its listener is
		// attached either way.
		if (ML_Mgr.showCommandLineButtons) {
			panel.add(Box.createHorizontalStrut(20));
			panel.add(saveModelButton);
		}

		Dimension dim = new Dimension(1045, 30);
		GuiFactory.setSizes(panel, dim);
				
		return panel;
	 }

	@Override
	public void focusGained(FocusEvent e) {
	}

	@Override
	public void focusLost(FocusEvent e) {
		// Fires for each numeric field, including the image count, even though the summary shows
		// only size and epochs.
		updateInfoLabel();
	}
}
