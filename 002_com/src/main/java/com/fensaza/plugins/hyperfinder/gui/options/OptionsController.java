package com.fensaza.plugins.hyperfinder.gui.options;

import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.gui.FJDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * This class is the controller for the options dialog. 
 * It interacts with the options view and the OptionsModel.
 * It presents the user with the dialog to select the options.
 * The user selects the options and clicks on the OK button.
 * It then returns the final OptionsModel after filling it with the options selected by user.
 */
public class OptionsController {
	/**
	 * The Swing OptionsView used by the old dialog
	 */
	private OptionsView viewOld;
	

	HashMap<PopNode, int[]> popClassification;
	
	/**
	 * The PopNode to set the parent population
	 */
	private PopNode parentNode;

	/**
	 * @param popClassification the event membership of each population
	 * @param parentNode the parent population
	 */
	public OptionsController(HashMap<PopNode, int[]> popClassification, PopNode parentNode) {
		this.popClassification = popClassification;
		this.parentNode = parentNode;
	}

	/**
	 * This method prompts the user to give the options.
	 * It then returns the OptionsModel containing the options that were given by the user. 
	 * @return the model with data set by user
	 */
	public OptionsModel promptForOptions_old() {
		// Create the dialog
		FJDialog dialog = new FJDialog();
		dialog.setLayout(new GridBagLayout());
		// Add the view to the center
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty=1;
		gbc.weightx=1;
		gbc.insets = new Insets(10, 10, 10, 10);
		// viewOld is never assigned in this class, so this dialog has nothing to show unless the
		// field is set some other way.
		dialog.add(viewOld, gbc);
		
		// Add the buttons
		JButton btnOk = new JButton("OK");
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.insets = new Insets(10, 10, 10, 10);
		gbc.weightx = 0.5;
		btnOk.setPreferredSize(new Dimension(100, 25));
		btnOk.setMinimumSize(new Dimension(100, 25));
		dialog.add(btnOk, gbc);
		JButton btnCancel = new JButton("Cancel");
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridy = 1;
		gbc.gridx = 1;
		gbc.weightx = 0.5;
		gbc.insets = new Insets(10, 10, 10, 10);
		gbc.anchor = GridBagConstraints.WEST;
		dialog.add(btnCancel, gbc);
		btnCancel.setPreferredSize(new Dimension(100, 25));
		btnCancel.setMinimumSize(new Dimension(100, 25));
		btnCancel.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		});
		// Get ready to extract the model from the dialog when the user clicks on OK
		AtomicReference<OptionsModel> modelRef = new AtomicReference<>();
		btnOk.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog is hidden before validation, so a missing population or too few
				// parameters ends the prompt and the caller gets null instead of a second try.
				dialog.setVisible(false);
				PopNode targetPopulation = null;
				int[] targetPopAssignments = null;
				if(viewOld.getPopulationCBTree().getSelectedPopulations().size()<1) {
					JOptionPane.showMessageDialog(null, "You must select at least 1 population to continue", "HyperFinder error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				else {
					// set the target population
					targetPopulation = viewOld.getPopulationCBTree().getSelectedPopulations().get(0);
					// The tree is in single-selection mode, so only the first selected population
					// is used as the target; its membership comes from the classification map and
					// is null if that node is not a key.
					targetPopAssignments = popClassification.get(targetPopulation);
				}
				OptionsModel.Initialization initialization = viewOld.getInitialization();
				//set beta 
				double beta = (double) viewOld.getSpinBeta().getValue();
				int maxNumGates = (int) viewOld.getSpinNumGates().getValue();
				int subsamplingLimit = (int) viewOld.getSpinDownsample().getValue();

				// set the selected parameters
				List<String> selectedParameters = new ArrayList<>();
				selectedParameters.addAll(viewOld.getLstParameterNames().getSelectedValuesList());
				// At least two parameters are required; with fewer the OK press ends without a
				// model.
				if(selectedParameters.size()<2) {
					JOptionPane.showMessageDialog(null, "You must select at least 2 parameters to continue", "HyperFinder error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// The parent membership is looked up by the node given to the constructor, not by
				// the user's choice.
				int[] parentPopulationMembership = popClassification.get(parentNode);
				// create the OptionsModel to store the options given by user
				OptionsModel model = new OptionsModel(selectedParameters,beta, subsamplingLimit, initialization, maxNumGates, targetPopulation, targetPopAssignments, parentNode, parentPopulationMembership, viewOld.getChkGBO().isSelected());
				// add the OptionsModel to the reference that is returned by this class
				modelRef.set(model);
			}
		});
		dialog.setModal(true);
		// resize the dialog
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Example: on a 1920x1080 screen the dialog is 1632x972 and is then placed at (144, 54) to
		// centre it.
		dialog.setSize((int) (screenSize.width * 0.85), (int) (screenSize.height * 0.9));
		// set the position
		dialog.setBounds((screenSize.width - dialog.getWidth())/2,
				(int)((screenSize.getHeight() - dialog.getHeight())/2),
				dialog.getWidth(), dialog.getHeight());
		dialog.setVisible(true);
		// The dialog is modal, so setVisible(true) above blocks until it is hidden; the reference
		// is still null if the user cancelled, closed the window or failed validation.
		return modelRef.get();
	}
	
	/**
	 * Builds the dialog in Swing and fills its content with JavaFX. Returns null unless OK passes
	 * validation.
	 */
	public OptionsModel promptForOptions(int maxSubsampleLimit, List<String> availableParameters, PopNode rootNode, List<String> selectedParams) {
		JDialog dlg = new JDialog();
		dlg.setLayout(new BorderLayout());
		dlg.setTitle("HyperFinder parameter selection");
		JFXPanel jfx = new JFXPanel();
		dlg.setContentPane(jfx);
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		int h = (int) (dim.height*.8), w = (int) (dim.width*.8);
		int x = (int) ((dim.width-w)/2.), y = (int) ((dim.height-h)/2.);
		dlg.setBounds(x, y, w, h);
		dlg.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		AtomicReference<OptionsModel> modelRef = new AtomicReference<>();
		// JavaFX nodes must be created on the FX thread, so the view, buttons and scene are built
		// there while Swing goes on to show the dialog.
		Platform.runLater(()->{
			// Create the view and the buttons
			OptionsViewFX view = new OptionsViewFX(maxSubsampleLimit, availableParameters, rootNode, selectedParams);
			Button ok = new Button("OK");
			Button cancel = new Button("Cancel");
			HBox buttons = new HBox(ok, cancel);
			VBox box = new VBox(view, buttons);
			// lay out the view above the buttons
			box.setAlignment(Pos.CENTER);
			buttons.setAlignment(Pos.CENTER);
			VBox.setVgrow(view, Priority.ALWAYS);
			HBox.setMargin(ok, new javafx.geometry.Insets(10, 10, 10, 10));
			HBox.setMargin(cancel, new javafx.geometry.Insets(10, 10, 10, 10));
			ok.setDefaultButton(true);
			cancel.setCancelButton(true);
			// This handler runs on the FX thread, so message boxes and hiding the dialog are
			// handed to the Swing event thread. Unlike the old dialog, a failed check leaves it
			// open so the user can correct the input.
			ok.setOnAction(a -> {
				PopNode targetPopulation = null;
				int[] targetPopAssignments = null;
				if(view.getSelectedPopulations().size()<1) {
					SwingUtilities.invokeLater(()-> {
						JOptionPane.showMessageDialog(dlg, "You must select at least 1 population to continue");
					});
					return;
				}
				else if (view.getSelectedPopulations().get(0).equals(rootNode)) {
					SwingUtilities.invokeLater(()-> {
						JOptionPane.showMessageDialog(dlg, "HyperFinder cannot be run on the root population");
					});
					return;
				}
				
				// set the target population
				targetPopulation = view.getSelectedPopulations().get(0);
				targetPopAssignments = popClassification.get(targetPopulation);
				OptionsModel.Initialization initialization = view.getInitialization();
				//set beta 
				double beta = (double) view.getSpinBeta().getValue();
				int maxNumGates = (int) view.getSpinNumGates().getValue();
				int subsamplingLimit = (int) view.getSpinDownsample().getValue();

				// set the selected parameters
				List<String> selectedParameters = new ArrayList<>();
				selectedParameters.addAll(view.getLstParameterNames().getSelectionModel().getSelectedItems());
				if(selectedParameters.size()<2) {
					SwingUtilities.invokeLater(()-> {
						JOptionPane.showMessageDialog(dlg, "You must select at least 2 parameters to continue");
					});
					return;
				}
				int[] parentPopulationMembership = popClassification.get(parentNode);
				// create the OptionsModel to store the options given by user
				OptionsModel model = new OptionsModel(selectedParameters,beta, subsamplingLimit, initialization, maxNumGates, targetPopulation, targetPopAssignments, parentNode, parentPopulationMembership, view.getChkGBO().isSelected());
				// add the OptionsModel to the reference that is returned by this class
				modelRef.set(model);
				// The model is stored before the dialog is hidden, so when setVisible returns
				// below the reference is already filled.
				SwingUtilities.invokeLater(()-> dlg.setVisible(false));
				
			});
			// Cancel only hides the dialog and leaves the reference null.
			cancel.setOnAction(a -> SwingUtilities.invokeLater(()-> dlg.setVisible(false)));
			Scene scene = new Scene(box);
			jfx.setScene(scene);
		});
		
		dlg.setModal(true);
		dlg.setAlwaysOnTop(false);
		// Modal: blocks here until OK succeeds, Cancel is pressed or the window is closed
		// (HIDE_ON_CLOSE), then returns whatever OK stored.
		dlg.setVisible(true);
		return modelRef.get();
		
	}

}
