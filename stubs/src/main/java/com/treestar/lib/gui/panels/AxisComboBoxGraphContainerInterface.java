package com.treestar.lib.gui.panels;

import com.treestar.fensaza.application.graphwindow.AbstractGraphWinController;
import com.treestar.fensaza.core.GraphSpec;
import com.treestar.fensaza.core.Sample;

/**
 * Stand-in of the host's AxisComboBoxGraphContainerInterface: what an axis combo box asks of the
 * window that holds it.
 */
public interface AxisComboBoxGraphContainerInterface {
	AbstractGraphWinController getController();

	GraphSpec getGraphSpec();

	/** Told of the parameter (a ParameterID) chosen for an axis. */
	void doAxisChanged(Object whichAxis, boolean isX);

	Sample getSample();

	void doHeatMapAxisChanged(String newAxis);
}
