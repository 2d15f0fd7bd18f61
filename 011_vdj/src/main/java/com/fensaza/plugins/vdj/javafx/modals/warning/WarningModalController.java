/*
 * Shows a warning dialog whose body text comes from the shared ContextVDJ singleton when the view
 * loads. Closing the dialog resets the context's current modal to NONE.
 */
package com.fensaza.plugins.vdj.javafx.modals.warning;

import com.fensaza.plugins.vdj.context.ContextVDJ;
import com.fensaza.plugins.vdj.javafx.application.ApplicationController;
import com.fensaza.plugins.vdj.javafx.controllers.JavaFXController;
import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixButton;
import com.jfoenix.controls.JFXDialogLayout;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.text.Text;

public class WarningModalController extends JavaFXController {
    ContextVDJ context = ContextVDJ.getInstance();

    @FXML
    private JFXDialogLayout DialogLayout;

    @FXML
    private Text BodyText;

    @FXML
    private JFoenixButton CloseButton;

    @FXML
    void handleClose(ActionEvent event) {
        context.setCurrentModal(ApplicationController.ModalType.NONE);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The body is read once, at initialization, and is not bound, so the context must hold the
        // text before this view loads; later changes to it are not shown.
        String modalBody = context.getModalBody();
        this.BodyText.setText(modalBody);
    }
}
