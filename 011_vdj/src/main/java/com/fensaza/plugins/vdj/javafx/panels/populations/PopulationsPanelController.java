/*
 * Builds the populations panel of the VDJ explorer: a table listing the current gate node and its
 * child gates, and a pane showing one of four analysis views chosen from a combo box. On startup
 * the sample's populations are collected into the table, the columns are built, the combo box is
 * bound to the shared panel context, and the selected analysis panel is loaded from FXML. While
 * the edit toggle is on, the colour and include cells can be changed; turning it off publishes the
 * included populations to the shared context and refreshes their cell IDs. Selection in the
 * context is mirrored back into the table.
 */
package com.fensaza.plugins.vdj.javafx.panels.populations;

import com.fensaza.plugins.vdj.classes.ExperimentVDJ;
import com.fensaza.plugins.vdj.classes.PopulationVDJ;
import com.fensaza.plugins.vdj.classes.SampleVDJ;
import com.fensaza.plugins.vdj.classes.VDJ_Explorer;
import com.fensaza.plugins.vdj.context.ContextVDJ;
import com.fensaza.plugins.vdj.javafx.application.ApplicationController;
import com.fensaza.plugins.vdj.javafx.controllers.JavaFXController;
import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixComboBox;
import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixRadioButton;
import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixToggleButton;
import com.fensaza.plugins.vdj.javafx.panels.populations.analysis.cells.PopulationsCellsAnalysisPanelController;
import com.fensaza.plugins.vdj.javafx.panels.populations.analysis.charts.PopulationsChartsAnalysisPanelController;
import com.fensaza.plugins.vdj.javafx.panels.populations.analysis.clonotypes.PopulationsClonotypesPanelController;
import com.fensaza.plugins.vdj.javafx.panels.populations.analysis.comparison.PopulationsComparisonPanelControler;
import com.fensaza.plugins.vdj.javafx.panels.populations.context.ContextPopulationsPanel;
import com.fensaza.plugins.vdj.javafx.tables.ColorPickerCell;
import com.fensaza.plugins.vdj.javafx.tables.RadioButtonCell;
import com.fensaza.plugins.vdj.javafx.utilities.ComboBoxUtilities;
import com.fensaza.plugins.vdj.javafx.utilities.SnapshotUtilities;
import com.fensaza.plugins.cba.javafx.utilities.TableViewUtilities;
import com.fensaza.plugins.cba.utilities.StringUtils;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.SampleNode;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class PopulationsPanelController extends JavaFXController {
    /**
     * Both contexts are singletons, so the analysis type, the included populations and the
     * selected populations set here are seen by the sub-panels and by other panels.
     */
    ContextVDJ context = ContextVDJ.getInstance();
    ContextPopulationsPanel contextPopulationsPanel = ContextPopulationsPanel.getInstance();

    @FXML
    private JFoenixToggleButton EditButton;

    @FXML
    private TableView<PopulationVDJ> PopulationsTable;

    @FXML
    private AnchorPane AnalysisPane;

    @FXML
    private JFoenixComboBox<AnalysisType> AnalysisCombobox;

    /**
     * Declaration order fixes the combo box order, so it also decides what the next and previous
     * buttons step through and which view shows first.
     */
    public enum AnalysisType {
        CHARTS,
        CELLS,
        CLONOTYPES,
        COMPARISON
    }

    @FXML
    void handleNextAnalysis(ActionEvent event) {
        // The combo box value is bound to the context analysis type, so stepping it fires the
        // context listener, which reloads the pane.
        ComboBoxUtilities.nextItem(AnalysisCombobox);
    }

    @FXML
    void handlePreviousAnalysis(ActionEvent event) {
        ComboBoxUtilities.previousItem(AnalysisCombobox);
    }

    @FXML
    void handleSnapshotAnalysisPane(ActionEvent event) {
        // Selection controls are hidden only while the snapshot is taken, so the image holds the
        // analysis content alone; they are shown again right after.
        contextPopulationsPanel.setShowSelectionControls(false);
        // The snapshot goes to the workspace layout editor, named "Populations_" plus a
        // four-character string from getSaltString.
        SnapshotUtilities.snapshotAddLayoutEditor(AnalysisPane, context.getWorkspace(),
                "Populations_" + StringUtils.getSaltString(4));
        contextPopulationsPanel.setShowSelectionControls(true);
    }

    @FXML
    void handleExportSnapshotAnalysisPane(ActionEvent event) {
        // The same hide, capture and restore order is kept here as for the layout-editor snapshot.
        contextPopulationsPanel.setShowSelectionControls(false);
        AnalysisType analysisType = AnalysisCombobox.getValue();
        PopNode parentNode = VDJ_Explorer.getParentNode();
        // Without a parent node, the file is named after the sample node instead. For example,
        // sample node "S1" with CELLS gives "Populations_S1_CELLS.png".
        if ( parentNode == null ) {
            parentNode = context.getSample().getSample().getSampleNode();
        }
        String imageName = "Populations_" + parentNode.getName() + "_" + analysisType.name() + ".png";
        // The image is exported through this controller's stage, so the stage must already be
        // shown.
        SnapshotUtilities.snapshotExportImage(getStage(), AnalysisPane, imageName);
        contextPopulationsPanel.setShowSelectionControls(true);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The table items must exist before the table is built, because building the include
        // column header publishes the included populations from those items.
        getSamplePopulations();
        configurePopulationsTable();
        initializeAnalysisComboBox();
        // Loaded directly because the listener that reloads the pane on analysis type changes is
        // added only after selectFirst, so selecting the first type does not load it.
        loadCurrentPanel();
        EditButton.selectedProperty().addListener((observable, oldValue, newValue) -> {
            EditButton.setText((boolean) newValue ? "FINISH EDITING POPULATIONS" : "EDIT POPULATIONS");
            // Changes are published only when editing finishes (the toggle goes from on to off),
            // not on each edit.
            if (!(boolean) newValue) {
                updatePopulations();
            }
        });
    }

    private void initializeAnalysisComboBox() {
        final ObservableList<AnalysisType> analysisTypes = getAnalysisTypes();
        AnalysisCombobox.setItems(analysisTypes);
        // Two-way binding keeps the combo box and the context in step, so setting the type from
        // either side moves the other.
        AnalysisCombobox.valueProperty().bindBidirectional(contextPopulationsPanel.getAnalysisTypeProperty());
        AnalysisCombobox.getSelectionModel().selectFirst();
        contextPopulationsPanel.getAnalysisTypeProperty().addListener((observable, oldValue, newValue) -> {
            loadCurrentPanel();
        });
    }

    private void loadCurrentPanel() {
        AnalysisType analysisType = contextPopulationsPanel.getAnalysisType();
        // Reads the context instead of the combo box; through the binding they hold the same value
        // after initialisation.
        switch (analysisType) {
            case CELLS:
                loadCellsPanel();
                break;
            case CHARTS:
                loadChartsPanel();
                break;
            case CLONOTYPES:
                loadClonotypesPanel();
                break;
            case COMPARISON:
                loadComparisonPanel();
                break;
        }
    }

    /**
     * Copies every enum constant in declaration order; a new constant also needs a case in
     * loadCurrentPanel and a file name in getAnalysisPanelFXML.
     */
    private ObservableList<AnalysisType> getAnalysisTypes() {
        final ObservableList<AnalysisType> analysisTypes = FXCollections.observableArrayList();
        for ( AnalysisType attribute : AnalysisType.values() ) {
            analysisTypes.add(attribute);
        }
        return analysisTypes;
    }

    @SuppressWarnings("unchecked")
    private void configurePopulationsTable() {
        final ObservableList<TableColumn<PopulationVDJ,?>> columns = FXCollections.observableArrayList();

        // The colour and include columns have no header text; the include column header gets a
        // radio button graphic instead.
        TableColumn<PopulationVDJ, Color> colorColumn = new TableColumn<>();
        colorColumn.setPrefWidth(35);
        colorColumn.setSortable(false);
        colorColumn.setStyle("-fx-alignment: CENTER;");
        colorColumn.setCellValueFactory(cellData -> cellData.getValue().getColorProperty() );
        colorColumn.setCellFactory(column -> {
            ColorPickerCell colorPickerCell = new ColorPickerCell();
            // Each cell is editable only while the edit toggle is selected, because the disable
            // state is bound to the inverse of the toggle.
            colorPickerCell.disableProperty().bind(EditButton.selectedProperty().not());
            return colorPickerCell;
        });
        columns.add(colorColumn);

        TableColumn<PopulationVDJ, Boolean> includedColumn = new TableColumn<>();
        includedColumn.setPrefWidth(30);
        includedColumn.setMinWidth(30);
        includedColumn.setSortable(false);
        includedColumn.setStyle("-fx-alignment: CENTER;");
        includedColumn.setCellValueFactory(cellData -> cellData.getValue().getIncludeProperty() );
        includedColumn.setCellFactory(column -> {
            RadioButtonCell button = new RadioButtonCell();
            button.disableProperty().bind(EditButton.selectedProperty().not());
            return button;
        });

        setIncludedColumnHeaderCheckbox(includedColumn);
        columns.add(includedColumn);

        TableColumn<PopulationVDJ, String> nameColumn = new TableColumn<>("NAME");
        nameColumn.setPrefWidth(200);
        nameColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        nameColumn.setCellValueFactory(cellData -> cellData.getValue().getPopulationNameBinding() );
        columns.add(nameColumn);

        TableColumn<PopulationVDJ, Number> mappedCellsColumn = new TableColumn<>("MAPPED");
        mappedCellsColumn.setPrefWidth(75);
        mappedCellsColumn.setStyle("-fx-alignment: CENTER;");
        mappedCellsColumn.setCellValueFactory(cellData -> cellData.getValue().getCellsCountProperty() );
        columns.add(mappedCellsColumn);

        TableColumn<PopulationVDJ, Number> cellIdsCountColumn = new TableColumn<>("COUNT");
        cellIdsCountColumn.setPrefWidth(75);
        cellIdsCountColumn.setStyle("-fx-alignment: CENTER;");
        cellIdsCountColumn.setCellValueFactory(cellData -> cellData.getValue().getCellIdsCountProperty() );
        columns.add(cellIdsCountColumn);

        // Each row toggles inclusion on double-click, offers an open command through its context
        // menu, and is disabled while its population has no cells.
        PopulationsTable.setRowFactory(tv -> {
            TableRow<PopulationVDJ> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                int clickCount = event.getClickCount();
                // A double-click flips inclusion whether or not edit mode is on; the result
                // reaches the context only when editing next finishes.
                if ( clickCount == 2 ) {
                    if (!row.isEmpty()) {
                        PopulationVDJ populationVDJ = row.getItem();
                        if ( populationVDJ != null ) {
                            boolean included = populationVDJ.getInclude();
                            populationVDJ.setInclude(!included);
                        }
                    }
                }
            });

            ContextMenu contextMenu = new ContextMenu();
            MenuItem gateFromClonotypes = new MenuItem("Open Population(s)");
            // Acts on the whole table selection, not only the clicked row, so several populations
            // can be opened at once.
            gateFromClonotypes.setOnAction(event -> openSelectedPopulations());
            contextMenu.getItems().add(gateFromClonotypes);
            row.setContextMenu(contextMenu);

            // Rebind whenever the row is given a different item
            row.itemProperty().addListener((observable, oldValue, populationVDJ) -> {
                // Rows are reused for other items, so the old binding has to be released first;
                // without it, setDisable(false) on a still-bound property would throw.
                row.disableProperty().unbind();
                if ( populationVDJ != null ) {
                    // A population whose cell list is empty gets a disabled row, and the row
                    // updates as that list fills or empties.
                    row.disableProperty().bind(populationVDJ.getCellsProperty().emptyProperty());
                } else {
                    row.setDisable(false);
                }
            });
            return row;
        });

        TableViewUtilities.setDisableReorderColumns(PopulationsTable);
        PopulationsTable.getColumns().setAll(columns);
        // Multiple selection lets the context menu open several populations and lets the context
        // selection listener select more than one row.
        PopulationsTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    private void updatePopulations() {
        // Publish the included populations to the panel context
        ObservableList<PopulationVDJ> populations = PopulationsTable.getItems();
        // Only populations whose include flag is set at this moment pass the filter. For example,
        // with the root and gates A and B where only A is included, the context receives just A.
        ObservableList<PopulationVDJ> includedPopulations = populations.filtered(PopulationVDJ::getInclude);
        contextPopulationsPanel.setPopulations(includedPopulations);
        // Refresh the cell IDs of the included populations
        for (PopulationVDJ populationVDJ : includedPopulations) {
            // Runs after publishing, so only included populations get their cell IDs recomputed;
            // excluded ones keep their earlier values.
            populationVDJ.refreshCellIds();
        }
    }

    private void openSelectedPopulations() {
        ObservableList<PopulationVDJ> populations = PopulationsTable.getSelectionModel().getSelectedItems();
        // Each selected population whose node is not null has its original graph opened.
        if ( populations != null ) {
            for (PopulationVDJ population : populations) {
                PopNode popNode = population.getPopNode();
                if ( popNode != null ) {
                    popNode.openOriginalGraph();
                }
            }
        }
    }

    private void setIncludedColumnHeaderCheckbox(TableColumn<?,?> target) {
        JFoenixRadioButton checkBox = new JFoenixRadioButton();
        // The header control works as a select-all switch; it starts unselected whatever the row
        // states are.
        checkBox.setSelectedColor(Color.valueOf("#004593"));
        checkBox.setDisableAnimation(true);
        checkBox.setSelected(false);
        // Like the cells, the header switch can be used only in edit mode.
        checkBox.disableProperty().bind(EditButton.selectedProperty().not());
        VBox vBox = new VBox(checkBox);
        vBox.setFillWidth(true);
        vBox.setAlignment(Pos.CENTER);
        vBox.setMaxWidth(Double.MAX_VALUE);
        checkBox.setOnMouseClicked(event -> {
            ObservableList<PopulationVDJ> populations = PopulationsTable.getItems();
            boolean isSelected = checkBox.isSelected();
            for (PopulationVDJ population : populations) {
                // Sets every row to the switch's state, so one click includes or excludes all
                // populations at once.
                population.setInclude(isSelected);
            }
            // The table is refreshed so that the cells redraw the new include values.
            PopulationsTable.refresh();
        });
        target.setGraphic(vBox);
        // Text is cleared so the header shows only the graphic.
        target.setText(null);
        // Publishes the initial included set; this relies on getSamplePopulations having already
        // filled the table.
        updatePopulations();
    }

    private void getSamplePopulations() {
        SampleVDJ sampleVDJ = context.getSample();
        ExperimentVDJ experimentVDJ = context.getExperiment();
        ObservableList<PopulationVDJ> populations = FXCollections.observableArrayList();

        // Fall back to the sample node when there is no parent node
        PopNode popNode = VDJ_Explorer.getParentNode();
        if ( popNode == null ) {
            Sample sample = sampleVDJ.getSample();
            SampleNode sampleNode = sample.getSampleNode();
            popNode = sampleNode;
        }

        // Existing PopulationVDJ objects are reused so their state stays with the sample; a new
        // one is made only when no stored population matches the node.
        PopulationVDJ sampleNodePopulationVDJ = sampleHasPopulation(sampleVDJ, popNode);
        if ( sampleNodePopulationVDJ == null ) {
            sampleNodePopulationVDJ = new PopulationVDJ(experimentVDJ, sampleVDJ, popNode);
        }
        // The root population always comes first, followed by its gates in getAllGates order.
        populations.add(sampleNodePopulationVDJ);
        List<PopNode> children = popNode.getAllGates();
        // Loop over nodes and find all associated gate populations with the sample
        for ( PopNode childPopNode : children ) {
            // External gates get no row.
            if (childPopNode.isExternalPopNode()) continue;
            PopulationVDJ populationVDJ = sampleHasPopulation(sampleVDJ, childPopNode);
            if ( populationVDJ == null ) {
                populationVDJ = new PopulationVDJ(experimentVDJ, sampleVDJ, childPopNode);
            } else {
                // A reused child gate has its cell IDs refreshed here; a reused root does not.
                populationVDJ.refreshCellIds();
            }
            populations.add(populationVDJ);
        }
        // The sample's stored list is replaced by this set, so populations for nodes outside the
        // current root are dropped from it.
        sampleVDJ.getPopulations().setAll(populations);
        PopulationsTable.setItems(populations);
        // Mirrors context selection into the table. Clearing first means rows not in the new
        // context selection lose their highlight, and selected populations not in this table are
        // skipped.
        contextPopulationsPanel.selectedPopulationsProperty().addListener((observable, oldValue, newValue) -> {
            PopulationsTable.getSelectionModel().clearSelection();
            ObservableList<PopulationVDJ> tablePopulations = PopulationsTable.getItems();
            ObservableList<PopulationVDJ> selectedPopulations = contextPopulationsPanel.getSelectedPopulations();
            for (PopulationVDJ population : selectedPopulations) {
                if (tablePopulations.contains(population)) {
                    PopulationsTable.getSelectionModel().select(population);
                }
            }
        });
        PopulationsTable.refresh();
    }

    /**
     * Linear search over the sample's stored populations; the first one whose node compares equal
     * (compareTo returns 0) is returned, else null.
     */
    private PopulationVDJ sampleHasPopulation(SampleVDJ sampleVDJ, PopNode popNode) {
        ObservableList<PopulationVDJ> populations = sampleVDJ.getPopulations();
        for ( PopulationVDJ population : populations ) {
            PopNode populationPopNode = population.getPopNode();
            if ( populationPopNode.compareTo(popNode) == 0 ) {
                return population;
            }
        }
        return null;
    }

    private void loadChartsPanel() {
        AnalysisType analysisType = AnalysisType.CHARTS;
        // A new controller is built on every switch, so each change of analysis type rebuilds the
        // sub-panel and its state from scratch.
        PopulationsChartsAnalysisPanelController controller = new PopulationsChartsAnalysisPanelController() {
            @Override
            public void initialize(URL url, ResourceBundle rb) {
                super.initialize(url, rb);
            }
        };
        // The FXML is loaded with this controller, so its @FXML fields are injected into this
        // instance.
        String fxmlPath = getAnalysisPanelFXML(analysisType);
        setAnalysisPaneFXML(fxmlPath, controller, analysisType.toString());
    }

    private void loadCellsPanel() {
        AnalysisType analysisType = AnalysisType.CELLS;
        PopulationsCellsAnalysisPanelController controller = new PopulationsCellsAnalysisPanelController() {
            @Override
            public void initialize(URL url, ResourceBundle rb) {
                super.initialize(url, rb);
            }
        };
        String fxmlPath = getAnalysisPanelFXML(analysisType);
        setAnalysisPaneFXML(fxmlPath, controller, analysisType.toString());
    }

    private void loadClonotypesPanel() {
        AnalysisType analysisType = AnalysisType.CLONOTYPES;
        PopulationsClonotypesPanelController controller = new PopulationsClonotypesPanelController() {
            @Override
            public void initialize(URL url, ResourceBundle rb) {
                super.initialize(url, rb);
            }
        };
        String fxmlPath = getAnalysisPanelFXML(analysisType);
        setAnalysisPaneFXML(fxmlPath, controller, analysisType.toString());
    }

    private void loadComparisonPanel() {
        AnalysisType analysisType = AnalysisType.COMPARISON;
        PopulationsComparisonPanelControler controller = new PopulationsComparisonPanelControler() {
            @Override
            public void initialize(URL url, ResourceBundle rb) {
                super.initialize(url, rb);
            }
        };
        String fxmlPath = getAnalysisPanelFXML(analysisType);
        setAnalysisPaneFXML(fxmlPath, controller, analysisType.toString());
    }

    /**
     * Gives only a file name; getApplicationFXMLLoader resolves it against the plugin folder. The
     * default branch is never reached by the four current types.
     */
    private String getAnalysisPanelFXML(AnalysisType analysisType) {
        switch (analysisType) {
            case CELLS:
                return "PopulationsCellsAnalysisPanel.fxml";
            case CHARTS:
                return "PopulationsChartsAnalysisPanel.fxml";
            case CLONOTYPES:
                return "PopulationsClonotypesPanel.fxml";
            case COMPARISON:
                return "PopulationsComparisonPanel.fxml";
            default:
                return "";
        }
    }

    private void setAnalysisPaneFXML(String path, JavaFXController controller, String id) {
        FXMLLoader fxmlLoader = getApplicationFXMLLoader(path, controller);
        AnchorPane childAnchorPane = fxmlLoader.getRoot();
        // The child root takes the analysis type name as its id, for example "CLONOTYPES".
        childAnchorPane.setId(id);
        // Bind pane to parent
        childAnchorPane.prefWidthProperty().bind(AnalysisPane.widthProperty().subtract(10));
        childAnchorPane.prefHeightProperty().bind(AnalysisPane.heightProperty().subtract(10));
        // Add the created children to the anchor pane
        AnalysisPane.getChildren().clear();
        // Leaves exactly one child, so the old analysis view is removed when the new one is shown.
        AnalysisPane.getChildren().setAll(childAnchorPane);
    }

    private FXMLLoader getApplicationFXMLLoader(String path, JavaFXController controller) {
        try {
            // The file is read from the plugin folder on disk as a file URL, not from the
            // classpath.
            URL url = Paths.get(VDJ_Explorer.getPluginFolderPath(), path).toUri().toURL();
            FXMLLoader fxmlLoader = new FXMLLoader();
            // Classes named in the FXML are resolved through the class loader that loaded
            // ApplicationController.
            fxmlLoader.setClassLoader(ApplicationController.class.getClassLoader());
            fxmlLoader.setLocation(url);
            // The controller has to be set before load(); injection and the controller's
            // initialize happen during load.
            fxmlLoader.setController(controller);
            fxmlLoader.load();
            return fxmlLoader;
        } catch (IOException e) {
            e.printStackTrace();
            // On a read failure the stack trace is printed and null is returned, so the caller
            // gets no root.
            return null;
        }
    }
}
