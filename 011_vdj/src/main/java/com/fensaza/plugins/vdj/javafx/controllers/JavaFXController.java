package com.fensaza.plugins.vdj.javafx.controllers;

import com.fensaza.plugins.vdj.javafx.JavaFXInSwing;

import javafx.fxml.Initializable;
import javafx.stage.Stage;

/**
 * Base of the plugin's FXML controllers; the loaders set an instance as the controller of a view.
 */
public abstract class JavaFXController implements Initializable {

    /**
     * The plugin window's stage, owner of the file choosers the panels open.
     */
    public Stage getStage() {
        // Read on each call, so the stage current at that moment is returned.
        return JavaFXInSwing.jfxStage;
    }
}
