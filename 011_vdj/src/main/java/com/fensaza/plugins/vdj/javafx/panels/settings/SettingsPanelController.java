/*
 * An abstract base for settings panel controllers; its FXML initialize hook does nothing.
 */
package com.fensaza.plugins.vdj.javafx.panels.settings;

import com.fensaza.plugins.vdj.javafx.controllers.JavaFXController;

import java.net.URL;
import java.util.ResourceBundle;

public abstract class SettingsPanelController extends JavaFXController {

	@Override
	public void initialize(URL url, ResourceBundle rb) {
	}

}
