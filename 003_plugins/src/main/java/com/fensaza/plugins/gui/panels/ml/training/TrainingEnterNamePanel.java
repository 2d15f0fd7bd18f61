/*
 * Builds step 1 of training, a single indented row with a text field for the new model's name. The
 * field is prefilled with a time-based default, and the name is echoed in parentheses in the step
 * header whenever the field loses focus.
 */
package com.fensaza.plugins.gui.panels.ml.training;

import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.gui.panels.ml.ML_LabelPanel;
import com.fensaza.plugins.gui.panels.ml.ML_Panel;
import com.fensaza.plugins.gui.panels.ml.ML_Subpanel;
import com.fensaza.plugins.gui.panels.ml.NeuralNetTrainingPanel;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.gui.text.FJTextField;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class TrainingEnterNamePanel extends ML_Subpanel implements FocusListener {
	
	public FJTextField inputName;
	
	public TrainingEnterNamePanel(NeuralNetTrainingPanel parent, boolean initExpanded) {
		super(parent, initExpanded);
	}

	@Override
	protected ML_LabelPanel makeLabelPanel(boolean initExpanded) {
		String tip = "Give the new model a name to identify what it classifies and how it does it";
		return new ML_LabelPanel("1. Enter New Model Name", tip, this, initExpanded);
	}

	@Override
	protected JComponent makeSubPanel(boolean initExpanded) {

		FJLabel label = new FJLabel("Name of New Model:  ");
		label.setFont(ML_Panel.labelFont);
		label.setToolTipText("Enter the name for a folder where training results are kept");

		inputName = new FJTextField(new Dimension(250, 30));

		// The default keeps the digits of the millisecond clock from index 8 on; a 13-digit value
		// ending in 123456 yields "Training.23456".
		String rName = "Training." + ("" + System.currentTimeMillis()).substring(8);

		inputName.setText(rName);
		inputName.setFont(ML_Panel.textFont);
		inputName.addFocusListener(this);

		JPanel hPanel = makePanel(true);

		hPanel.add(Box.createHorizontalStrut(45));
		hPanel.add(label);
		hPanel.add(inputName);

		Dimension dim2 = new Dimension(1045, 30);
		GuiFactory.setSizes(hPanel, dim2);

		JPanel panel = makePanel(false);
	 	// The indented row sits inside a vertical outer panel, matching the layout of the other
	 	// steps.
	 	panel.add(hPanel);

		ML_GUI_Mgr.setAlignments(hPanel);
		
		return panel;

    }
	
	/**
	 * The header shows the raw field text, for example "(Training.23456)", with no trimming or
	 * validation.
	 */
	public void updateInfoLabel() {
		String txt = "(" + inputName.getText() + ")";
		updateInfoLabel(txt);
	}

	@Override
	public void focusGained(FocusEvent e) {
	}

	@Override
	public void focusLost(FocusEvent e) {
		updateInfoLabel();
	}
}
