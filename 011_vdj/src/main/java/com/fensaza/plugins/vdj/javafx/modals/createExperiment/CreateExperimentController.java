/*
 * Drives the create-experiment dialog. Initialization fills the sample and manufacturer combo
 * boxes, proposes a default experiment name and binds the metrics-file button text to the pending
 * experiment. That pending ExperimentVDJ is created together with the controller and filled as the
 * user works: choosing a metrics file parses it into that object, and the create action names it
 * and adds it to the shared context's experiment list before closing the modal. Cancel only closes
 * the modal and leaves the pending experiment out of the list.
 */
package com.fensaza.plugins.vdj.javafx.modals.createExperiment;

import com.fensaza.plugins.vdj.classes.ExperimentVDJ;
import com.fensaza.plugins.vdj.classes.SampleVDJ;
import com.fensaza.plugins.vdj.classes.VDJ_Explorer;
import com.fensaza.plugins.vdj.context.ContextVDJ;
import com.fensaza.plugins.vdj.dictionary.VDJ;
import com.fensaza.plugins.vdj.javafx.application.ApplicationController;
import com.fensaza.plugins.vdj.javafx.controllers.JavaFXController;
import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixButton;
import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixComboBox;
import com.fensaza.plugins.cba.utilities.StringUtils;
import com.fensaza.plugins.vdj.vendors.bd.utilities.RhapsodyVDJMetricsUtilities;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXTextField;
import com.treestar.fensaza.core.Sample;

import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public class CreateExperimentController extends JavaFXController {

    /**
     * The experiment under construction; metrics parsing, naming and the final add all act on this
     * one object.
     */
    final ExperimentVDJ experimentVDJ = new ExperimentVDJ();
    /**
     * Shared context that holds the experiment list and the current modal.
     */
    ContextVDJ context = ContextVDJ.getInstance();
    @FXML
    private JFXDialogLayout DialogLayout;

    @FXML
    private MaterialDesignIconView NameFieldIcon;

    @FXML
    private JFXTextField NameTextField;

    @FXML
    private Text NameFieldTitle;

    @FXML
    private Text SampleFieldTitle;

    @FXML
    private MaterialDesignIconView SampleFieldIcon;

    @FXML
    private JFoenixComboBox<SampleVDJ> SamplesComboBox;

    @FXML
    private Text AnnotationsFieldTitle;

    @FXML
    private MaterialDesignIconView AnnotationsFileIcon;

    @FXML
    private JFoenixButton BrowseAnnotationsFileButton;

    @FXML
    private Text ManufacturerFieldTitle;

    @FXML
    private MaterialDesignIconView ManufacturerFieldIcon;

    @FXML
    private JFoenixComboBox<VDJ.Manufacturer> ManufacturerComboBox;

    @FXML
    private Text ExperimentMetricFileFieldTitle;

    @FXML
    private MaterialDesignIconView ExperimentMetricFileIcon;

    @FXML
    private JFoenixButton BrowseExperimentMetricsFile;

    @FXML
    private JFoenixButton CancelButton;

    @FXML
    private JFoenixButton CreateExperimentButton;


    /**
     * Fills both combo boxes, sets the default name and binds the metrics button label; each step
     * reads an injected control, so the FXML fields must already be set.
     */
    public void initialize(URL location, ResourceBundle resources) {
        configureSamplesComboBox();
        configureManufacturerComboBox();
        initializeNameTextField();
        configureMetricsFileTextField();
    }

    private void configureMetricsFileTextField() {
        // The button label follows the experiment's metrics file name property from now on, and
        // because it is bound it can no longer be set directly.
        BrowseExperimentMetricsFile.textProperty().bind(experimentVDJ.getMetricsFileNameProperty());
    }

    private void initializeNameTextField() {
        // Appends the four characters from StringUtils.getSaltString(4) to a fixed prefix, giving
        // names of the form VDJ_Experiment_ plus those four; the user can edit the result before
        // creating.
        String saltString = StringUtils.getSaltString(4);
        String nameText = "VDJ_Experiment_" + saltString;
        NameTextField.setText(nameText);
    }

    private void configureSamplesComboBox() {

        // The local experimentVDJ below shadows the field, so each SampleVDJ is tied to
        // context.getExperiment() and not to the experiment this dialog builds.
        List<Sample> samples = VDJ_Explorer.getCurrentGroupSamples();
        ObservableList<SampleVDJ> sampleVDJs = FXCollections.observableArrayList();
        ExperimentVDJ experimentVDJ = context.getExperiment();
        for (Sample sample : samples) {
            SampleVDJ sampleVDJ = new SampleVDJ(sample, experimentVDJ);
            sampleVDJs.add(sampleVDJ);
        }

        SamplesComboBox.setItems(sampleVDJs);

        // With no samples in the list this selects nothing and the box stays empty.
        SamplesComboBox.getSelectionModel().selectFirst();

        // The listener is added after selectFirst, so the first selection does not touch the icon;
        // later changes show it when a sample is chosen and hide it when the selection clears.
        SamplesComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                SampleFieldIcon.setVisible(true);
            } else {
                SampleFieldIcon.setVisible(false);
            }
        });
    }

    private void configureManufacturerComboBox() {

        // The list is fixed as BD, TENX, IGMT in that order, so selectFirst makes BD the default.
        final ObservableList<VDJ.Manufacturer> manufacturers = getManufacturers();
        ManufacturerComboBox.setItems(manufacturers);

        ManufacturerComboBox.getSelectionModel().selectFirst();
    }

    private ObservableList<VDJ.Manufacturer> getManufacturers() {
        ObservableList<VDJ.Manufacturer> manufacturers = FXCollections.observableArrayList();

        manufacturers.add(VDJ.Manufacturer.BD);
        manufacturers.add(VDJ.Manufacturer.TENX);
        manufacturers.add(VDJ.Manufacturer.IGMT);

        return manufacturers;
    }

    @FXML
    void handleBrowseAnnotationsFile(ActionEvent event) {

    }

    @FXML
    void handleBrowseExperimentMetricFile(ActionEvent event) {

        // The chooser opens over the window of the clicked control, reached through the event
        // source; cancelling it returns null and nothing changes.
        FileChooser fileChooser = new FileChooser();
        Node source = (Node) event.getSource();
        Window stage = source.getScene().getWindow();
        File selectedFile = fileChooser.showOpenDialog(stage);

        if (selectedFile != null) {
            // The parser receives experimentVDJ together with the file and reports whether it
            // accepted the file; only then is the file stored on the experiment.
            boolean isMetricsFile = RhapsodyVDJMetricsUtilities.parseRhapsodyVDJMetricsCSVFile(selectedFile, experimentVDJ);
            if (isMetricsFile) {
                experimentVDJ.setMetricsFile(selectedFile);
            }
        }
    }

    @FXML
    void handleCancel(ActionEvent event) {
        // Closing the modal this way leaves the partly built experiment out of the context's list.
        context.setCurrentModal(ApplicationController.ModalType.NONE);
    }

    @FXML
    void handleCreateExperiment(ActionEvent event) {

        // The name is read at click time, so any edit to the proposed default is kept.
        String experimentName = NameTextField.getText();
        experimentVDJ.setName(experimentName);

        VDJ.Manufacturer manufacturerVDJ = ManufacturerComboBox.getValue();

        ObservableList<ExperimentVDJ> experiments = context.getExperiments();
        // The experiment becomes part of the context's shared observable list before the modal is
        // reset to NONE.
        experiments.add(experimentVDJ);

        context.setCurrentModal(ApplicationController.ModalType.NONE);
    }
}
