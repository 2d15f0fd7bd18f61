package com.fensaza.lib.parameters;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Stand-in of the host's parameter selection panel: a list of the manager's parameter names,
 * one (JustParameters) or several (WithSetsAndParameters) to select.
 */
public class ParameterSelectionPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * What the panel offers.
	 */
	public enum eParameterSelectionMode {
		/** Single parameters. */
		JustParameters,
		/** Parameter sets and parameters. */
		WithSetsAndParameters
	}

	private final JList<String> fList;

	/**
	 * Makes the panel of the manager's parameters; the flags (kept out) tune the host's panel.
	 */
	public ParameterSelectionPanel(ParameterSetMgrInterface mgr, eParameterSelectionMode mode, boolean b1, boolean b2,
			boolean b3, boolean b4) {
		super(new BorderLayout());
		fList = new JList<>(mgr == null ? new String[0] : mgr.getParameterNames().toArray(new String[0]));
		fList.setSelectionMode(mode == eParameterSelectionMode.JustParameters ? ListSelectionModel.SINGLE_SELECTION
				: ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		add(new JScrollPane(fList), BorderLayout.CENTER);
	}

	/**
	 * Selects the named parameters.
	 */
	public void setSelectedParameters(List<String> names) {
		fList.clearSelection();
		for (int i = 0; i < fList.getModel().getSize(); i++) {
			if (names.contains(fList.getModel().getElementAt(i))) {
				fList.addSelectionInterval(i, i);
			}
		}
	}

	/**
	 * Returns the selected parameter names.
	 */
	public List<String> getParameterSelection() {
		return fList.getSelectedValuesList();
	}
}
