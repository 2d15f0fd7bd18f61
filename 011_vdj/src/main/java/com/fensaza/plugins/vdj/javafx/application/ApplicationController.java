/*
 * Runs the main window of a VDJ plugin. It fills the shared ContextVDJ with an experiment, sample,
 * population and workspace, then shows one content panel at a time inside CurrentPanelPane and
 * stacks modal dialogs on top of ApplicationAnchorPane. The navigation handlers don't load panels
 * themselves: they set the current panel on the context, and a property-change listener registered
 * in initialize calls loadCurrentPanel. Modals take the same route through a CURRENT_MODAL_CHANGE
 * listener, which loads the new dialog and then removes the nodes whose id matches the previous
 * modal type. Every panel and modal comes from an FXML file in the plugin folder, loaded with an
 * anonymous controller subclass.
 */
package com.fensaza.plugins.vdj.javafx.application;

import com.fensaza.plugins.vdj.classes.ExperimentVDJ;
import com.fensaza.plugins.vdj.classes.PopulationVDJ;
import com.fensaza.plugins.vdj.classes.SampleVDJ;
import com.fensaza.plugins.vdj.classes.VDJ_Explorer;
import com.fensaza.plugins.vdj.context.ContextVDJ;
import com.fensaza.plugins.vdj.javafx.controllers.JavaFXController;
import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixButton;
import com.fensaza.plugins.vdj.javafx.modals.createExperiment.CreateExperimentController;
import com.fensaza.plugins.vdj.javafx.modals.warning.WarningModalController;
import com.fensaza.plugins.vdj.javafx.panels.cells.CellsPanelController;
import com.fensaza.plugins.vdj.javafx.panels.clonotypes.ClonotypesPanelController;
import com.fensaza.plugins.vdj.javafx.panels.metadata.MetadataPanelController;
import com.fensaza.plugins.vdj.javafx.panels.metrics.MetricsPanelController;
import com.fensaza.plugins.vdj.javafx.panels.populations.PopulationsPanelController;
import com.fensaza.plugins.vdj.javafx.panels.settings.SettingsPanelController;
import com.fensaza.plugins.vdj.javafx.utilities.JavaFXStylingUtilities;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.PopNode;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ResourceBundle;

import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public abstract class ApplicationController implements Initializable {


    /**
     * Cached once when the object is built. The listener registrations below fetch
     * ContextVDJ.getInstance() again instead of reading this field.
     */
    ContextVDJ context =  ContextVDJ.getInstance();

    /**
     * Root container. Each modal's StackPane is added here as a child, and unloadCurrentModal
     * finds it again by its id.
     */
    @FXML
    private AnchorPane ApplicationAnchorPane;

    @FXML
    private VBox NavigationVBox;

    @FXML
    private JFoenixButton SettingsPanelButton;

    @FXML
    private JFoenixButton TitleButton;

    @FXML
    private JFoenixButton VersionButton;

    @FXML
    private JFoenixButton CurrentPanelTitleButton;

    @FXML
    private JFoenixButton ExperimentNameButton;

    @FXML
    private JFoenixButton ManufacturerNameButton;

    @FXML
    private JFoenixButton MetadataPanelButton;

    @FXML
    private JFoenixButton CellsPanelButton;

    @FXML
    private JFoenixButton ClonotypesPanelButton;

    @FXML
    private JFoenixButton PopulationsPanelButton;

    @FXML
    private JFoenixButton MetricsPanelButton;
    /**
     * Holds exactly one panel at a time, because setMainPanelFXML clears it before adding the new
     * one.
     */
    @FXML
    private Pane CurrentPanelPane;



    /**
     * Each constant's toString is used as the loaded panel's node id and as the text of
     * CurrentPanelTitleButton.
     */
    public enum PanelType {
        METRICS, SETTINGS, METADATA, CELLS, CLONOTYPES, POPULATIONS
    }

    /**
     * Only CREATE_EXPERIMENT and WARNING have a loader and an FXML file. The other values fall to
     * the default branches, where they only remove the previous modal. The name becomes the
     * StackPane id and, with underscores replaced by spaces, the dialog heading.
     */
    public enum ModalType {
        WARNING, SAVE, NOTIFICATION, OPEN, NONE, CREATE_EXPERIMENT
    }

    @FXML
    void handleOpenExperiment(ActionEvent event) {

    }

    /**
     * The panel is loaded only when the context fires CURRENT_PANEL_CHANGE with a non-null
     * PanelType, and the listener in addContextCurrentPanelTypeListener then calls
     * loadMetricsPanel.
     */
    @FXML
    void handleOpenMetricsPanel(ActionEvent event) {
        context.setCurrentPanel(PanelType.METRICS);
    }

    /**
     * Highlights the nav button first, then loads the FXML with an anonymous subclass as its
     * controller. FXMLLoader.setController is used, so the FXML file must not declare
     * fx:controller itself, or loading fails.
     */
    private void loadMetricsPanel() {
        var paneltype = PanelType.METRICS;
        setSelectedButton(paneltype);
        JavaFXController controller =
                new MetricsPanelController() {
                    @Override
                    public void initialize(URL url, ResourceBundle rb) {
                        super.initialize(url, rb);
                    }
                };
        String fxmlPath = getPanelFXMLPath(paneltype);
        setMainPanelFXML(fxmlPath, controller, paneltype.toString());
    }

    @FXML
    void handleOpenMetadataPanel(ActionEvent event) {
        context.setCurrentPanel(PanelType.METADATA);
    }

    /**
     * Same sequence as loadMetricsPanel, but for METADATA. initialize calls this directly for the
     * first panel shown.
     */
    private void loadMetadataPanel() {
        var paneltype = PanelType.METADATA;
        setSelectedButton(paneltype);
        JavaFXController controller =
                new MetadataPanelController() {
                    @Override
                    public void initialize(URL url, ResourceBundle rb) {
                        super.initialize(url, rb);
                    }
                };
        String fxmlPath = getPanelFXMLPath(paneltype);
        setMainPanelFXML(fxmlPath, controller, paneltype.toString());
    }

    @FXML
    void handleOpenCellsPanel(ActionEvent event) {
        context.setCurrentPanel(PanelType.CELLS);
    }

    /**
     * Same sequence as loadMetricsPanel, with CellsPanel.fxml and a CellsPanelController subclass.
     */
    private void loadCellsPanel() {
        var paneltype = PanelType.CELLS;
        setSelectedButton(paneltype);
        JavaFXController controller =
                new CellsPanelController() {
                    @Override
                    public void initialize(URL url, ResourceBundle rb) {
                        super.initialize(url, rb);
                    }
                };
        String fxmlPath = getPanelFXMLPath(paneltype);
        setMainPanelFXML(fxmlPath, controller, paneltype.toString());
    }

    @FXML
    void handleOpenClonotypesPanel(ActionEvent event) {
        context.setCurrentPanel(PanelType.CLONOTYPES);
    }

    /**
     * Same sequence as loadMetricsPanel, with ClonotypesPanel.fxml and a ClonotypesPanelController
     * subclass.
     */
    private void loadClonotypesPanel() {
        var paneltype = PanelType.CLONOTYPES;
        setSelectedButton(paneltype);
        JavaFXController controller =
                new ClonotypesPanelController() {
                    @Override
                    public void initialize(URL url, ResourceBundle rb) {
                        super.initialize(url, rb);
                    }
                };
        String fxmlPath = getPanelFXMLPath(paneltype);
        setMainPanelFXML(fxmlPath, controller, paneltype.toString());
    }

    @FXML
    void handleOpenPopulationsPanel(ActionEvent event) {
        context.setCurrentPanel(PanelType.POPULATIONS);
    }

    /**
     * Same sequence as loadMetricsPanel, with PopulationsPanel.fxml and a
     * PopulationsPanelController subclass.
     */
    private void loadPopulationsPanel() {
        var paneltype = PanelType.POPULATIONS;
        setSelectedButton(paneltype);
        JavaFXController controller =
                new PopulationsPanelController() {
                    @Override
                    public void initialize(URL url, ResourceBundle rb) {
                        super.initialize(url, rb);
                    }
                };
        String fxmlPath = getPanelFXMLPath(paneltype);
        setMainPanelFXML(fxmlPath, controller, paneltype.toString());
    }

    @FXML
    void handleOpenSettingsPanel(ActionEvent event) {
        context.setCurrentPanel(PanelType.SETTINGS);
    }

    /**
     * Same sequence as loadMetricsPanel, with SettingsPanel.fxml and a SettingsPanelController
     * subclass.
     */
    private void loadSettingsPanel() {
        var paneltype = PanelType.SETTINGS;
        setSelectedButton(paneltype);
        JavaFXController controller =
                new SettingsPanelController() {
                    @Override
                    public void initialize(URL url, ResourceBundle rb) {
                        super.initialize(url, rb);
                    }
                };
        String fxmlPath = getPanelFXMLPath(paneltype);
        setMainPanelFXML(fxmlPath, controller, paneltype.toString());
    }


    /**
     * Order matters. An experiment must exist before the sample and population are built from
     * context.getExperiment(). The modal listener is registered first, so a warning of the first
     * import is shown; the metadata panel is then loaded directly, so this first load does not
     * depend on a context event.
     */
    public void initialize(URL url, ResourceBundle rb) {

        // An experiment already held by the context is reused. A new one is created only when none
        // is set, and it is both made current and added to the experiments list.
        ExperimentVDJ experimentVDJ = context.getExperiment();
        if (experimentVDJ == null) {
            ExperimentVDJ newExperimentVDJ = new ExperimentVDJ();
            context.setExperiment(newExperimentVDJ);
            context.getExperiments().add(newExperimentVDJ);
        }

        // The sample comes from VDJ_Explorer's static state and must be non-null, since
        // getWorkspace is called on it below.
        Sample sample = VDJ_Explorer.getSample();
        SampleVDJ sampleVDJ = new SampleVDJ(sample, context.getExperiment());
        context.setSample(sampleVDJ);

        PopNode popNode = VDJ_Explorer.getParentNode();
        // Built after the sample so that it can take the same SampleVDJ and the now-guaranteed
        // current experiment.
        PopulationVDJ populationVDJ = new PopulationVDJ(context.getExperiment(), sampleVDJ, popNode);
        context.setPopulation(populationVDJ);

        Workspace workspace = sample.getWorkspace();
        context.setWorkspace(workspace);

        addContextCurrentModalListener();
        loadMetadataPanel();

        addContextCurrentPanelTypeListener();
        addContextPrimaryColorChangeListener();
        addContextSecondaryColorChangeListener();
        context.setCloseRequest(false);

        // The version label is set last; it does not depend on the listeners registered above.
        String versionName = VDJ_Explorer.getVersionName();
        VersionButton.setText(versionName);


    }

    /**
     * The property name is matched case-insensitively and the new value is cast to PanelType. A
     * null value is ignored, so setting the current panel to null leaves the shown panel in place.
     */
    private void addContextCurrentPanelTypeListener() {
        ContextVDJ
                .getInstance()
                .addPropertyChangeListener(
                        (propertyChangeEvent) -> {
                            if (propertyChangeEvent
                                    .getPropertyName()
                                    .equalsIgnoreCase("CURRENT_PANEL_CHANGE")) {
                                PanelType newPanelType = (PanelType) propertyChangeEvent.getNewValue();
                                if(newPanelType != null) {
                                    loadCurrentPanel(newPanelType);
                                }
                            }
                        });
    }

    /**
     * A change is acted on only when both the old and new values are non-null ModalTypes. The
     * context must therefore already hold a modal type, such as NONE, before the first dialog can
     * open. For example, old null and new WARNING shows nothing.
     */
    private void addContextCurrentModalListener() {
        ContextVDJ
                .getInstance()
                .addPropertyChangeListener(
                        (propertyChangeEvent) -> {
                            if (propertyChangeEvent
                                    .getPropertyName()
                                    .equalsIgnoreCase("CURRENT_MODAL_CHANGE")) {
                                ModalType newModalType = (ModalType) propertyChangeEvent.getNewValue();
                                ModalType oldModalType = (ModalType) propertyChangeEvent.getOldValue();
                                if(newModalType != null && oldModalType != null) {

                                    loadModal(newModalType, oldModalType);
                                }
                            }
                        });
    }

    /**
     * Reads the text color from the context when the event fires, not from the event. It styles
     * the nav background and the text of only the title, settings and metrics buttons. setStyle
     * replaces the whole inline style, so a later setSelectedButton call replaces the text fill on
     * the Settings and Metrics buttons with its background style.
     */
    private void addContextPrimaryColorChangeListener() {
        ContextVDJ
                .getInstance()
                .addPropertyChangeListener(
                        (propertyChangeEvent) -> {
                            if (propertyChangeEvent
                                    .getPropertyName()
                                    .equalsIgnoreCase("PRIMARY_COLOR_CHANGE")) {
                                String primaryColor = (String) propertyChangeEvent.getNewValue();
                                String primaryTextColor = context.getPrimaryTextColor();
                                if(primaryColor != null) {
                                    String backgroundColorStyle = JavaFXStylingUtilities.getBackgroundColorStyle(primaryColor);
                                    NavigationVBox.setStyle(backgroundColorStyle);
                                    String textFillColorStyle = JavaFXStylingUtilities.getTextFillColorStyle(primaryTextColor);
                                    TitleButton.setStyle(textFillColorStyle);
                                    SettingsPanelButton.setStyle(textFillColorStyle);
                                    MetricsPanelButton.setStyle(textFillColorStyle);
                                }
                            }
                        });
    }

    private void addContextSecondaryColorChangeListener() {
    }

    /**
     * Opens the new dialog first and then removes every node whose id is the previous type. For
     * example, WARNING to CREATE_EXPERIMENT adds a CREATE_EXPERIMENT StackPane, then removes the
     * WARNING one. Going to NONE loads nothing and only removes the previous dialog, which is how
     * a modal closes.
     */
    private void loadModal(ModalType modalType, ModalType previousModalType) {
        switch (modalType) {
            case CREATE_EXPERIMENT:
                loadCreateExperimentModal();
                break;
            case WARNING:
                loadWarningModal();
                break;
            default: break;
        }
        unloadCurrentModal(previousModalType);
    }

    /**
     * Same pattern as the panel loaders, but the result goes through setModalFXML as an overlay
     * instead of replacing CurrentPanelPane.
     */
    private void loadCreateExperimentModal() {
        var modalType = ModalType.CREATE_EXPERIMENT;
        JavaFXController controller =
                new CreateExperimentController() {
                    @Override
                    public void initialize(URL url, ResourceBundle rb) {
                        super.initialize(url, rb);
                    }
                };
        String fxmlPath = getModalFXMLPath(modalType);
        setModalFXML(fxmlPath, controller, modalType.toString());
    }

    /**
     * Builds the warning dialog with CREATE_EXPERIMENT's pattern, using WarningModal.fxml and a
     * WarningModalController subclass.
     */
    private void loadWarningModal() {
        var modalType = ModalType.WARNING;
        JavaFXController controller =
                new WarningModalController() {
                    @Override
                    public void initialize(URL url, ResourceBundle rb) {
                        super.initialize(url, rb);
                    }
                };
        String fxmlPath = getModalFXMLPath(modalType);
        setModalFXML(fxmlPath, controller, modalType.toString());
    }

    /**
     * Dispatch target of the CURRENT_PANEL_CHANGE listener. Each branch both highlights the button
     * and replaces the shown panel.
     */
    private void loadCurrentPanel(PanelType panelType) {
        switch (panelType) {
            case CELLS:
                loadCellsPanel();
                break;
            case CLONOTYPES:
                loadClonotypesPanel();
                break;
            case METADATA:
                loadMetadataPanel();
                break;
            case POPULATIONS:
                loadPopulationsPanel();
                break;
            case SETTINGS:
                loadSettingsPanel();
                break;
            case METRICS:
                loadMetricsPanel();
                break;
            default:
                break;
        }
    }

    /**
     * The empty string is returned only for types that loadModal never passes to a loader, so it
     * does not reach setModalFXML from this class.
     */
    private String getModalFXMLPath(ModalType modalType) {
        switch (modalType) {
            case CREATE_EXPERIMENT:
                return "CreateExperimentModal.fxml";
            case WARNING:
                return "WarningModal.fxml";
            default:
                return "";
        }
    }

    /**
     * SETTINGS shares the default branch, so any unmatched type also resolves to
     * SettingsPanel.fxml.
     */
    private String getPanelFXMLPath(PanelType panelType) {
        switch (panelType) {
         case METRICS:
             return "MetricsPanel.fxml";
         case METADATA:
             return "MetadataPanel.fxml";
         case CELLS:
             return "CellsPanel.fxml";
         case CLONOTYPES:
             return "ClonotypesPanel.fxml";
         case POPULATIONS:
             return "PopulationsPanel.fxml";
         case SETTINGS:
         default:
             return "SettingsPanel.fxml";
        }
    }

    /**
     * The FXML root must be a JFXDialogLayout, and the loader must have succeeded, since getRoot
     * is called on its result without a null check. The dialog is hosted in a new StackPane that
     * tracks the root pane's size, and it is tagged with id so unloadCurrentModal can find it.
     */
    private void setModalFXML(String path, JavaFXController controller, String id) {

        FXMLLoader fxmlLoader = getApplicationFXMLLoader(path, controller);

        JFXDialogLayout dialogContent = fxmlLoader.getRoot();

        StackPane stackPane = new StackPane();
        stackPane.setId(id);

        dialogContent.autosize();
        // Insets are top 0, right 40, bottom 20, left 40, so the content sits 40 px in from each
        // side and 20 px above the bottom.
        dialogContent.setPadding(new Insets(0, 40, 20, 40));

        stackPane.prefWidthProperty().bind(ApplicationAnchorPane.widthProperty());
        stackPane.prefHeightProperty().bind(ApplicationAnchorPane.heightProperty());

        JFXDialog dialog =
                new JFXDialog(
                        stackPane,
                        dialogContent,
                        JFXDialog.DialogTransition.NONE);


        // Equals the current child count, so add at this index appends the StackPane and puts it
        // above every existing child in z-order.
        int dialogIndex = ApplicationAnchorPane.getChildren().size();

        // Clicking the dimmed overlay does not close the dialog.
        dialog.setOverlayClose(false);
        dialog.setPrefWidth(dialogContent.getPrefWidth());
        dialog.setPrefHeight(dialogContent.getPrefHeight());

        // For example, CREATE_EXPERIMENT becomes the heading "CREATE EXPERIMENT".
        Text header = new Text(id.replace("_", " "));
        header.setStyle("-fx-font: 14pt Roboto;");
        dialogContent.setHeading(header);

        ApplicationAnchorPane.getChildren().add(dialogIndex, stackPane);
        dialog.show();

    }

    /**
     * Ids are compared case-insensitively against the enum name, and nodes with no id are skipped.
     * Every match is removed, so duplicate dialogs of one type go together. The context's modal
     * body is then reset to empty.
     */
    private void unloadCurrentModal(ModalType modalType) {

        //Unload current dialog
        String id = modalType.toString();
        FilteredList<Node> nodes = ApplicationAnchorPane.getChildren().filtered((node) -> {
            if (node != null && node.getId() != null) {
                return node.getId().equalsIgnoreCase(id);
            }
            return false;
        });
        ApplicationAnchorPane.getChildren().removeAll(nodes);
        context.setModalBody("");
    }

    /**
     * The FXML root must be an AnchorPane. Its preferred size is bound to CurrentPanelPane so it
     * fills the area and follows resizes.
     */
    private void setMainPanelFXML(String path, JavaFXController controller, String id) {
        FXMLLoader fxmlLoader = getApplicationFXMLLoader(path, controller);
        AnchorPane childAnchorPane = fxmlLoader.getRoot();
        childAnchorPane.setId(id);

        childAnchorPane.prefWidthProperty().bind(CurrentPanelPane.widthProperty());
        childAnchorPane.prefHeightProperty().bind(CurrentPanelPane.heightProperty());

        // Clearing first drops the previously shown panel, so only the new one stays.
        CurrentPanelPane.getChildren().clear();
        CurrentPanelPane.getChildren().add(childAnchorPane);
    }

    /**
     * Builds a file URL from the plugin folder and the file name, for example a folder path joined
     * with "MetricsPanel.fxml". The plugin class loader is set so that classes named in the FXML
     * resolve from the plugin.
     */
    private FXMLLoader getApplicationFXMLLoader(String path, JavaFXController controller) {
        FXMLLoader fxmlLoader = null;
        try {
            URL url = Paths
                    .get(VDJ_Explorer.getPluginFolderPath(), path)
                    .toUri()
                    .toURL();

            fxmlLoader = new FXMLLoader();
            fxmlLoader.setClassLoader(ApplicationController.class.getClassLoader());
            fxmlLoader.setLocation(url);
            fxmlLoader.setController(controller);
            fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return fxmlLoader;
    }

    /**
     * Resets all six nav buttons to transparent, shows the enum name as the title, then enables
     * and colors the chosen one. For example, CELLS makes CellsPanelButton blue and sets the title
     * to "CELLS".
     */
    private void setSelectedButton(PanelType panelType) {

        SettingsPanelButton.setStyle("-fx-background-color: transparent;");
        MetricsPanelButton.setStyle("-fx-background-color: transparent;");
        MetadataPanelButton.setStyle("-fx-background-color: transparent;");
        CellsPanelButton.setStyle("-fx-background-color: transparent;");
        ClonotypesPanelButton.setStyle("-fx-background-color: transparent;");
        PopulationsPanelButton.setStyle("-fx-background-color: transparent;");


        CurrentPanelTitleButton.setText(panelType.toString());

        switch (panelType) {
            case METRICS:
                MetricsPanelButton.setDisable(false);
                MetricsPanelButton.setStyle("-fx-background-color: #315daf;");
                break;
            case METADATA:
                MetadataPanelButton.setDisable(false);
                MetadataPanelButton.setStyle("-fx-background-color: #315daf;");
                break;
            case CELLS:
                CellsPanelButton.setDisable(false);
                CellsPanelButton.setStyle("-fx-background-color: #315daf;");
                break;
            case CLONOTYPES:
                ClonotypesPanelButton.setDisable(false);
                ClonotypesPanelButton.setStyle("-fx-background-color: #315daf;");
                break;
            case POPULATIONS:
                PopulationsPanelButton.setDisable(false);
                PopulationsPanelButton.setStyle("-fx-background-color: #315daf;");
                break;
            // SETTINGS and any unmatched type highlight SettingsPanelButton, which matches the
            // fallback in getPanelFXMLPath.
            case SETTINGS:
            default:
                SettingsPanelButton.setDisable(false);
                SettingsPanelButton.setStyle("-fx-background-color: #315daf;");
        }
    }

}
