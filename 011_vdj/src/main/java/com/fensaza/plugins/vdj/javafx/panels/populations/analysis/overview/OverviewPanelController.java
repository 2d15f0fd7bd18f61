/*
 * A JavaFX controller whose only state is the VBox injected from FXML by field name; its
 * initialize hook does no setup.
 */
package com.fensaza.plugins.vdj.javafx.panels.populations.analysis.overview;

import com.fensaza.plugins.vdj.javafx.controllers.JavaFXController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.layout.VBox;

public class OverviewPanelController extends JavaFXController {

	@FXML
	public VBox ContextVBox;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}

}
