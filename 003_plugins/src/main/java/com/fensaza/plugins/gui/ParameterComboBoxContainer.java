/*
 * Adapts an ImageBrowserParameterController to the axis combo box container interface. The graph
 * spec and sample come from the controller's population node, and choosing an axis re-sorts the
 * image browser by that parameter's name instead of changing a plotted axis; heat map axis changes
 * are ignored.
 */
package com.fensaza.plugins.gui;

import com.treestar.fensaza.application.graphwindow.AbstractGraphWinController;
import com.treestar.fensaza.core.GraphSpec;
import com.treestar.fensaza.core.Sample;
import com.treestar.lib.core.ParameterID;
import com.treestar.lib.gui.panels.AxisComboBoxGraphContainerInterface;

public class ParameterComboBoxContainer implements AxisComboBoxGraphContainerInterface{
	private ImageBrowserParameterController imageBrowserParameterController;
	
	public ParameterComboBoxContainer(ImageBrowserParameterController controller){
		this.imageBrowserParameterController = controller;
	}
	 public AbstractGraphWinController getController() 
	 {
		 return this.imageBrowserParameterController;
	 }
	 public GraphSpec getGraphSpec() 
	 {
		return imageBrowserParameterController.imageBrowserController.popNode.getGraphSpec();
	 }
	 public void doAxisChanged(Object whichAxis, boolean isX) 
	 {
		 // The cast expects every axis choice to be a ParameterID; any other object throws
		 // ClassCastException. isX is never read, so an X or Y choice sorts the same way.
		 ParameterID paramID=(ParameterID)whichAxis;
		
		 this.imageBrowserParameterController.imageBrowserController.sortByParameter(paramID.getName());
	 }
	
	public Sample getSample() {
		return this.imageBrowserParameterController.imageBrowserController.popNode.getSample();
	}
	public void doHeatMapAxisChanged(String newAxis) {
		//do nothing
	}


}
