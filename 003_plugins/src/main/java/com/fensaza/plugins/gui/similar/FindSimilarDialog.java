/*
 * A dialog where the user ticks one or more parameters in a ParametersTable and sets how many
 * nearest neighbors to find. The constructor lays out the table, the neighbor-count field and an
 * Accept/Close footer, then validates once so that Accept starts enabled only if some parameter is
 * already ticked. Any table model event re-runs that check. After the dialog closes, the caller
 * reads isAccepted or getModel. Only Accept sets the flag, and getModel builds a fresh
 * SimilarImages from the current selection and count, or returns null if Accept was not used.
 */
package com.fensaza.plugins.gui.similar;

import com.bric.swing.DialogFooter;
import com.fensaza.plugins.gui.dialogs.CellViewDialog;
import com.fensaza.plugins.model.similar.SimilarImages;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.actions.FJAction;
import com.treestar.lib.gui.numberfields.RangedIntegerTextField;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.gui.swing.FJCommandButton;
import com.treestar.lib.gui.swing.SwingUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Dialog for choosing the parameters and the number of nearest neighbors
 * used to find similar images. The client/invoker retrieves the resulting model.
 *
 */
public class FindSimilarDialog extends CellViewDialog {
	private final static int BORDER_PADDING = 8;

	/** The table that holds the view which shows the list of parameters to display **/
	protected ParametersTable fParameterNameLists = null;

	/**
	 * Set only by the Accept action; Close and the window's close box both leave it false.
	 */
	private boolean accepted = false;
	private FJCommandButton acceptButton;
	
	private RangedIntegerTextField fKNNInputField;

	
	public FindSimilarDialog(JFrame parent, List<Parameter> parameters, SimilarImages initialModel) {
		super(parent, "Choose Parameters and Number of Neighbors", true);
		
		initialize(parameters, initialModel);

		setPreferredSize(new Dimension(550, 500));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);		
		// Must follow initialize: validateForm reads acceptButton, which exists only after the
		// footer is built.
		adjust();
		pack();
		setLocationRelativeTo(parent);
	}

	public boolean isAccepted() {
		return accepted;
	}
	
	/** Initialize the dialogs contents, view and controller **/
	private void initialize(List<Parameter> parameters, SimilarImages initialModel) {
		JPanel content = (JPanel)getContentPane();
		content.setLayout(new BorderLayout());
		JPanel center = new JPanel(new GridBagLayout());

		fParameterNameLists = new ParametersTable();
	
		fParameterNameLists.getModel().addAll(parameters);

		fParameterNameLists.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
			}
		});

		// This listener is registered after the parameters are loaded, so loading them cannot call
		// validateForm before acceptButton exists.
		fParameterNameLists.getModel().addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				validateForm();	
			}
		});
				
		JScrollPane paramListScrollPane = new JScrollPane(fParameterNameLists);
		paramListScrollPane.setMaximumSize(new Dimension(0, 200));
		paramListScrollPane.setBorder(BorderFactory.createTitledBorder("Parameters"));
		
		FJLabel label = new FJLabel("Number of nearest neighbors to find: ");
		
		// Accepts values from 1 up to Integer.MAX_VALUE; the starting value is the initial model's
		// k.
		fKNNInputField = new RangedIntegerTextField(1, Integer.MAX_VALUE);
		fKNNInputField.setInt(initialModel.getK());
		fKNNInputField.setToolTipText("Number of events to find that are closest to the input image set data.");
		GuiFactory.setSizes(fKNNInputField, new Dimension(80, 25));
		
		// Layout all components
		center.add(paramListScrollPane, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
		// Row 0 holds the parameter list, spans both columns and takes all extra space (weights
		// 1.0, fill BOTH). Row 1 holds the label and the field side by side at their natural size.
		center.add(label, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
		center.add(fKNNInputField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
		
		Box footerBox = makeDialogFooter();
		
		center.setBorder(BorderFactory.createEmptyBorder(BORDER_PADDING, BORDER_PADDING, BORDER_PADDING, BORDER_PADDING));
		
		content.add(center, BorderLayout.CENTER);
		content.add(footerBox, BorderLayout.SOUTH);
		
	}

	private void adjust() {
		validateForm();
	}

	private Box makeDialogFooter() {
		
		// Help button
		GuiFactory.makeCommandButton(new FJAction(FindSimilarCommand.HELP) {
			@Override
			public void doAction(ActionEvent ae) {
		
			}
		});


		// Accept button
		acceptButton = GuiFactory.makeCommandButton(new FJAction(FindSimilarCommand.ACCEPT) {
			@Override
			public void doAction(ActionEvent ae) {				
				// The flag is set before dispose, so isAccepted and getModel still report the
				// acceptance after the window is gone.
				accepted = true;
				setVisible(false);
				dispose();
			}
		});

		// Cancel button
		FJCommandButton cancelButton = GuiFactory.makeCommandButton(new FJAction(FindSimilarCommand.CLOSE) {
			@Override
			public void doAction(ActionEvent ae) {
				setVisible(false);
				dispose();
			}
		});
				
		FJCommandButton[] rightButtons = {acceptButton, cancelButton};
		FJCommandButton[] leftButtons = {};
		// Accept and Close share the larger of their preferred sizes. leftButtons is empty, so the
		// footer has buttons only on the right.
		GuiFactory.setSizesEqualMaxPreferred(rightButtons);
		DialogFooter fFooter = new DialogFooter(leftButtons, rightButtons, false, null, false);
	
		Box footerBox = SwingUtil.vbox(fFooter);
		SwingUtil.pad(footerBox, new double[]{BORDER_PADDING});
		return footerBox;
	}
	

	/** 
	 * Enable the accept button only when at least one parameter is selected
	 **/
	private void validateForm() {
		// Runs on every table model event, so a header click that ticks or clears all rows also
		// updates the button through refresh's data-change event.
		boolean hasSelection = fParameterNameLists.getSelected().size() > 0;
		acceptButton.setEnabled(hasSelection);
	}


	/**
	 * Builds a new model on each call from the current ticks and field value; for example, two
	 * ticked parameters and a count of 5 give a model with those two names and k of 5. Before
	 * acceptance, including after Close, it returns null.
	 */
	public SimilarImages getModel() {
		if (accepted) {
			SimilarImages similarModel = new SimilarImages();
			similarModel.setParameterNames(fParameterNameLists.getSelected());
			similarModel.setK(fKNNInputField.getInt());
			return similarModel;
		}
		
		return null;
	}
	
	
}
