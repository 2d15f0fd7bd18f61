/*
 * Builds the "Enter Probability Threshold" step: one row with a labelled percentage field that
 * sets the probability gate, plus a dense-features checkbox that is added to the row only when
 * ML_GUI_Mgr.showExtraSettings is on. The field starts at ML_PredictionInfo's default threshold.
 * Whenever the field loses focus, the step's info label is rewritten with the current value. Both
 * controls are public fields.
 */
package com.fensaza.plugins.gui.panels.ml.prediction;

import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.gui.panels.ml.ML_LabelPanel;
import com.fensaza.plugins.gui.panels.ml.ML_Panel;
import com.fensaza.plugins.gui.panels.ml.ML_Subpanel;
import com.fensaza.plugins.gui.panels.ml.NeuralNetPredictionPanel;
import com.fensaza.plugins.model.ml.ML_PredictionInfo;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.numberfields.IntlFormatter;
import com.treestar.lib.gui.numberfields.RangedDoubleTextField;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.gui.swing.FJCheckBox;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class PredictionEnterGateThresholdPanel extends ML_Subpanel implements FocusListener {
	public RangedDoubleTextField probabilityThresholdValueField;
	public FJCheckBox doDenseFeaturesCB;

	public PredictionEnterGateThresholdPanel(NeuralNetPredictionPanel parent, boolean initExpanded) {
		super(parent, initExpanded);
	}


	@Override
	protected ML_LabelPanel makeLabelPanel(boolean initExpanded) {
		String tip = "Enter the probability required to classify an event";
		return new ML_LabelPanel("3. Enter Probability Threshold", tip, this, initExpanded);
	}

	@Override
	protected JComponent makeSubPanel(boolean initExpanded) {
		JComponent threshRow = makeProbabilityThresholdValueRow();
		Dimension dim2 = new Dimension(1045, 30);
		GuiFactory.setSizes(threshRow, dim2);
		JPanel panel = makePanel(false);
		panel.add(threshRow);
		ML_GUI_Mgr.setAlignments(threshRow);
		return panel;
	}

	private JComponent makeProbabilityThresholdValueRow() {
		String msg = "Create a gate on the probability (between 0 and 100%) of the classified input population";
		FJLabel label = new FJLabel("Probability Gating Threshold: ");
		label.setFont(ML_Panel.labelFont);
		label.setToolTipText(msg);

		// Accepts values from 1.0 to 100.0, shown in a 50 by 30 field.
		probabilityThresholdValueField = new RangedDoubleTextField(1.0, 100.0, new IntlFormatter(2), new Dimension(50, 30));
		// Seeds the field with the shared default threshold, so the gate has a value before the
		// user types anything.
		probabilityThresholdValueField.setDouble(ML_PredictionInfo.DEFAULT_PROBABILITY_THRESHOLD);
		probabilityThresholdValueField.setToolTipText(msg);
		probabilityThresholdValueField.setFont(ML_Panel.textFont);
		// The panel listens to its own field, and focusLost below is the hook that keeps the info
		// label in step with the value.
		probabilityThresholdValueField.addFocusListener(this);
		FJLabel label2 = new FJLabel("%");
		label2.setFont(ML_Panel.labelFont);

		JPanel panel = makePanel(true);
		panel.add(Box.createHorizontalStrut(45));
		panel.add(label);
		panel.add(probabilityThresholdValueField);
		panel.add(label2);

		// The checkbox is always created, so doDenseFeaturesCB is non-null even when extra
		// settings hide it from the row.
		makeDoDenseFeaturesButton();
		if (ML_GUI_Mgr.showExtraSettings) {
			panel.add(Box.createHorizontalStrut(50));
			panel.add(doDenseFeaturesCB);
		}

		return panel;
	}


	public void updateInfoLabel() {
		double threshold = probabilityThresholdValueField.getDouble();
		// Uses Java's default double formatting; for example, 75.5 becomes "(75.5 %)" and 80
		// becomes "(80.0 %)".
		String txt = "(" + threshold + " %)";
		updateInfoLabel(txt);
	}

	@Override
	public void focusGained(FocusEvent e) {

	}

	@Override
	public void focusLost(FocusEvent e) {
		// Refreshes the label when the user leaves the field, not on every keystroke.
		updateInfoLabel();
	}

	private void makeDoDenseFeaturesButton() {
		doDenseFeaturesCB = new FJCheckBox("Create Features Parameters", getNeuralNetPredictionPanel().doDenseFeatures);
		doDenseFeaturesCB.setToolTipText("Create new Feature parameters from the last Dense layer in the neural network");
		doDenseFeaturesCB.setAlignmentX(Component.LEFT_ALIGNMENT);
		doDenseFeaturesCB.setFont(ML_Panel.textFont);
		doDenseFeaturesCB.setOpaque(false);
	}

}
