/*
 * Shows the clonotypes of the shared populations context in a multi-select table and turns
 * selected clonotypes into gated populations on their sample. `configureClonotypesTable` builds
 * the columns, the per-row context menu and the selection mode; `initialize` then binds the
 * table's items to the context's clonotype list. Both menu actions write the chosen cell ids to a
 * population CSV with `FensaZaImportUtilities`. `mergeAndGateCellIdsFile` then merges that CSV
 * into the sample, range-gates it under the plugin's parent node and links the new population back
 * to its clonotype on the JavaFX thread.
 */
package com.fensaza.plugins.vdj.javafx.panels.populations.analysis.clonotypes;

import com.fensaza.plugins.vdj.classes.ClonotypeVDJ;
import com.fensaza.plugins.vdj.classes.ExperimentVDJ;
import com.fensaza.plugins.vdj.classes.PopulationVDJ;
import com.fensaza.plugins.vdj.classes.SampleVDJ;
import com.fensaza.plugins.vdj.classes.VDJ_Explorer;
import com.fensaza.plugins.vdj.dictionary.VDJ;
import com.fensaza.plugins.vdj.javafx.controllers.JavaFXController;
import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixButton;
import com.fensaza.plugins.vdj.javafx.panels.populations.context.ContextPopulationsPanel;
import com.fensaza.plugins.vdj.javafx.utilities.JavaFXStylingUtilities;
import com.fensaza.plugins.cba.javafx.utilities.TableViewUtilities;
import com.fensaza.plugins.vdj.utilities.FensaZaImportUtilities;
import com.fensaza.plugins.cba.utilities.StringUtils;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.SampleNode;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

/**
 * FXML controller for the clonotypes table; the selection model of `ClonotypesTable` is the state
 * every column, listener and menu action reads.
 */
public class PopulationsClonotypesPanelController extends JavaFXController {

    /**
     * Shared context singleton whose `clonotypesBinding` supplies the table rows, so the rows
     * change when the context's clonotype list changes.
     */
    ContextPopulationsPanel contextClonotypes = ContextPopulationsPanel.getInstance();

    @FXML
    private TableView<ClonotypeVDJ> ClonotypesTable;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Columns, row factory, sort order and selection mode are set up first, before the table
        // receives rows through the binding below.
        configureClonotypesTable();

        // Once bound, the items can no longer be replaced with `setItems`; JavaFX throws when a
        // bound property is set, so any change must go through the context.
        ClonotypesTable.itemsProperty().bind(contextClonotypes.clonotypesBinding());
    }

    private void configureClonotypesTable() {
        // Columns are gathered here and installed together with `setAll` near the end, which
        // replaces any columns declared in the FXML.
        ObservableList<TableColumn<ClonotypeVDJ, ?>> columns = FXCollections.observableArrayList();

        TableColumn<ClonotypeVDJ, VDJ.Type> chainColumn = new TableColumn<>("TYPE");
        chainColumn.setPrefWidth(50);
        chainColumn.setStyle("-fx-alignment: CENTER;");
        chainColumn.setCellValueFactory(cellData -> cellData.getValue().getTypeProperty());
        columns.add(chainColumn);

        TableColumn<ClonotypeVDJ, ClonotypeVDJ> primaryChainTypeColumn = new TableColumn<>("CHAINS");
        primaryChainTypeColumn.setPrefWidth(75);
        primaryChainTypeColumn.setStyle("-fx-alignment: CENTER;");
        // The cell value is the whole row clonotype rather than one property, so the cell factory
        // can bind two texts (heavy and light) from the same item.
        primaryChainTypeColumn.setCellValueFactory(cellData -> {
            return new SimpleObjectProperty<>(cellData.getValue());
        });

        // Each cell owns two buttons stacked in a VBox, heavy chain name on top and light chain
        // name below; the buttons are created once per cell and reused as the cell is given other
        // rows.
        primaryChainTypeColumn.setCellFactory(column -> {
            JFoenixButton primaryChainTypeText = getJFoenixButton();
            JFoenixButton secondaryChainTypeText = getJFoenixButton();

            VBox buttonVBox = new VBox(primaryChainTypeText, secondaryChainTypeText);

            TableCell<ClonotypeVDJ, ClonotypeVDJ> addCell = new TableCell<ClonotypeVDJ, ClonotypeVDJ>() {
                @Override
                protected void updateItem(ClonotypeVDJ item, boolean empty) {
                    super.updateItem(item, empty);
                    // Empty or null rows clear the graphic, so a reused cell that scrolls past the
                    // end of the list shows no leftover buttons.
                    if (!empty && item != null) {
                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        setGraphic(buttonVBox);

                        // Text fill follows the row's selection state: white when selected, black
                        // otherwise. It is checked here because a reused cell can move to a row
                        // whose selection differs from its last one.
                        ObservableList<Integer> indices = ClonotypesTable.getSelectionModel().getSelectedIndices();
                        int currentIndex = getIndex();
                        if (indices.contains(currentIndex)) {
                            primaryChainTypeText.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("WHITE"));
                            secondaryChainTypeText.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("WHITE"));
                        } else {
                            primaryChainTypeText.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("BLACK"));
                            secondaryChainTypeText.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("BLACK"));
                        }

                        // Calling `bind` on an already bound text property releases the old
                        // binding first, so a reused cell stops showing the previous clonotype's
                        // chain names.
                        primaryChainTypeText.textProperty().bind(item.getHeavyChainTypeNameProperty());
                        secondaryChainTypeText.textProperty().bind(item.getLightChainTypeNameProperty());
                    } else {
                        setGraphic(null);
                    }
                }
            };

            primaryChainTypeText.setMaxWidth(Double.MAX_VALUE);
            // With mnemonic parsing off, an underscore in a chain name is displayed literally
            // rather than being taken as a keyboard shortcut marker.
            primaryChainTypeText.setMnemonicParsing(false);

            secondaryChainTypeText.setMaxWidth(Double.MAX_VALUE);
            secondaryChainTypeText.setMnemonicParsing(false);

            buttonVBox.setAlignment(Pos.CENTER);

            // Changing the selection does not call `updateItem`, so this listener re-colours the
            // buttons when selection changes. Each created cell adds its own listener to the
            // table's selected-indices list.
            ClonotypesTable.getSelectionModel().getSelectedIndices().addListener((ListChangeListener<Integer>) c -> {
                final ObservableList<? extends Integer> indices = c.getList();
                int currentIndex = addCell.getIndex();

                if (indices.contains(currentIndex)) {
                    primaryChainTypeText.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("WHITE"));
                    secondaryChainTypeText.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("WHITE"));
                } else {
                    primaryChainTypeText.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("BLACK"));
                    secondaryChainTypeText.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("BLACK"));
                }
            });

            return addCell;
        });

        columns.add(primaryChainTypeColumn);

        TableColumn<ClonotypeVDJ, ClonotypeVDJ> cdr3Column = new TableColumn<>("CDR3");
        cdr3Column.setPrefWidth(200);
        cdr3Column.setStyle("-fx-alignment: CENTER-LEFT;");
        cdr3Column.setCellValueFactory(cellData -> {
            return new SimpleObjectProperty<>(cellData.getValue());
        });

        // Same two-button layout as the chains column, but the buttons show the heavy and light
        // CDR3 sequences and are left-aligned to suit long sequences.
        cdr3Column.setCellFactory(column -> {
            JFoenixButton primaryCDR3Button = getJFoenixButton();
            JFoenixButton secondaryCDR3Button = getJFoenixButton();

            VBox buttonVBox = new VBox(primaryCDR3Button, secondaryCDR3Button);

            TableCell<ClonotypeVDJ, ClonotypeVDJ> addCell = new TableCell<ClonotypeVDJ, ClonotypeVDJ>() {
                @Override
                protected void updateItem(ClonotypeVDJ item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty && item != null) {
                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        setGraphic(buttonVBox);
                        buttonVBox.setAlignment(Pos.CENTER_LEFT);
                        primaryCDR3Button.setAlignment(Pos.CENTER_LEFT);
                        secondaryCDR3Button.setAlignment(Pos.CENTER_LEFT);

                        ObservableList<Integer> indices = ClonotypesTable.getSelectionModel().getSelectedIndices();
                        int currentIndex = getIndex();
                        if (indices.contains(currentIndex)) {
                            primaryCDR3Button.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("WHITE"));
                            secondaryCDR3Button.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("WHITE"));
                        } else {
                            primaryCDR3Button.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("BLACK"));
                            secondaryCDR3Button.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("BLACK"));
                        }

                        // Heavy CDR3 on the top button and light CDR3 on the bottom one, matching
                        // the order of the chains column, so the two columns line up per chain.
                        primaryCDR3Button.textProperty().bind(item.getHeavyCDR3Property());
                        secondaryCDR3Button.textProperty().bind(item.getLightCDR3Property());
                    } else {
                        setGraphic(null);
                    }
                }
            };

            // Keeps the CDR3 text colour in step with selection changes that happen without a cell
            // update, as in the chains column.
            ClonotypesTable.getSelectionModel().getSelectedIndices().addListener((ListChangeListener<Integer>) c -> {
                final ObservableList<? extends Integer> indices = c.getList();
                int currentIndex = addCell.getIndex();

                if (indices.contains(currentIndex)) {
                    primaryCDR3Button.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("WHITE"));
                    secondaryCDR3Button.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("WHITE"));
                } else {
                    primaryCDR3Button.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("BLACK"));
                    secondaryCDR3Button.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("BLACK"));
                }
            });

            return addCell;
        });

        columns.add(cdr3Column);

        TableColumn<ClonotypeVDJ, Number> cellsCountColumn = new TableColumn<>("CELLS");
        cellsCountColumn.setPrefWidth(75);
        cellsCountColumn.setStyle("-fx-alignment: CENTER;");
        // The count is a binding from the clonotype, so the column and the sort by it track
        // changes in the clonotype's cell count.
        cellsCountColumn.setCellValueFactory(cellData -> cellData.getValue().getCellsCountBinding());
        // Descending, and made the sole sort column further down, so the table opens with the
        // largest clonotype first.
        cellsCountColumn.setSortType(TableColumn.SortType.DESCENDING);
        columns.add(cellsCountColumn);

        // Every row gets its own context menu. Both actions act on the table's current selection,
        // not only on the row that was right-clicked.
        ClonotypesTable.setRowFactory(tableView -> {
            final TableRow<ClonotypeVDJ> row = new TableRow<>();
            final ContextMenu contextMenu = new ContextMenu();
            final MenuItem gatePopulation = new MenuItem("Gate Clonotype");
            // Gates each selected clonotype as its own population, named after its CDR3 pair.
            gatePopulation.setOnAction(event -> {
                ObservableList<ClonotypeVDJ> selectedClonotypes = ClonotypesTable.getSelectionModel().getSelectedItems();
                if (selectedClonotypes != null) {
                    gateClonotypes(selectedClonotypes);
                }
            });
            contextMenu.getItems().add(gatePopulation);

            final MenuItem gateFromClonotypes = new MenuItem("Gate from Clonotypes");
            // Gates the selection as one combined population with a generated name.
            gateFromClonotypes.setOnAction(event -> {
                gateSelectedClonotypes();
            });
            // The item follows the selection, so it is enabled only while exactly one row is selected.
            gateFromClonotypes.disableProperty().bind(Bindings.size(ClonotypesTable.getSelectionModel().getSelectedItems()).isNotEqualTo(1));
            contextMenu.getItems().add(gateFromClonotypes);


            row.setContextMenu(contextMenu);
            return row;
        });

        // Column reordering is disabled and grid lines are removed through the shared table
        // utilities.
        TableViewUtilities.setDisableReorderColumns(ClonotypesTable);
        TableViewUtilities.removeGridLines(ClonotypesTable);

        ClonotypesTable.getColumns().setAll(columns);
        // Makes the descending cell-count column the only sort key.
        ClonotypesTable.getSortOrder().setAll(cellsCountColumn);
        // Multiple selection lets "Gate Clonotype" work on several rows at once. `selectFirst`
        // then selects row zero when rows are present.
        ClonotypesTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        ClonotypesTable.getSelectionModel().selectFirst();
    }

    /**
     * Buttons stretch to the full cell width so the text lines up across rows.
     */
    private JFoenixButton getJFoenixButton() {
        JFoenixButton button = new JFoenixButton();
        button.setMaxWidth(Double.MAX_VALUE);
        return button;
    }

    /**
     * Collects the cell ids of the selected clonotypes into one population. Clonotypes with no
     * sample are skipped. The first clonotype that has a sample provides both the sample and the
     * clonotype used for gating and linking. The menu binding allows this only with exactly one
     * row selected, so normally one clonotype's ids are written.
     */
    private void gateSelectedClonotypes() {
        ObservableList<ClonotypeVDJ> selectedClonotypes = ClonotypesTable.getSelectionModel().getSelectedItems();
        if (selectedClonotypes != null) {
            List<String> cellIds = new ArrayList<>();
            List<String> sampleCellIds = new ArrayList<>();

            SampleVDJ sampleVDJ = null;
            ClonotypeVDJ clonotypeVDJ = null;

            for (ClonotypeVDJ clonotype : selectedClonotypes) {
                SampleVDJ clonotypeVDJSampleVDJ = clonotype.getSampleVDJ();
                if (clonotypeVDJSampleVDJ == null) {
                    continue;
                }

                if (sampleVDJ == null) {
                    sampleVDJ = clonotypeVDJSampleVDJ;
                }

                if (clonotypeVDJ == null) {
                    clonotypeVDJ = clonotype;
                }

                // This reads the ids of the first kept sample, not this clonotype's own sample.
                // `sampleCellIds` is filled once while still empty, and later iterations leave it
                // unchanged.
                List<String> clonotypeSampleCellIds = sampleVDJ.getCellIds();
                if (sampleCellIds.isEmpty()) {
                    sampleCellIds.addAll(clonotypeSampleCellIds);
                }

                // Clonotype ids are appended in selection order. For example, 3 ids and then 5 ids
                // give a list of 8.
                List<String> clonotypeCellIds = clonotype.getCellIds();
                cellIds.addAll(clonotypeCellIds);
            }

            // If every selected clonotype lacked a sample, both stay null and nothing is written
            // or gated.
            if (clonotypeVDJ != null && sampleVDJ != null) {
                // The name is the prefix `VDJ_Selected_` plus a four-character suffix from
                // `getSaltString`, so repeated gating of the same selection gets distinct names.
                String clonotypePopulationName = "VDJ_Selected_" + StringUtils.getSaltString(4);
                File exportedFile = FensaZaImportUtilities.writePopulationCSV(sampleCellIds, cellIds, clonotypePopulationName);
                mergeAndGateCellIdsFile(exportedFile, clonotypeVDJ, sampleVDJ, clonotypePopulationName);
            }
        }
    }

    /**
     * Starts one background thread per clonotype. The check, merge and gate steps run one task at
     * a time.
     */
    private void gateClonotypes(ObservableList<ClonotypeVDJ> clonotypes) {
        // Each task captures its own clonotype from the loop variable, so tasks do not share
        // per-clonotype state; they share only the lock below.
        for (ClonotypeVDJ clonotypeVDJ : clonotypes) {
            Task<Void> task = new Task<Void>() {
                @Override
                protected Void call() {
                    // Runs off the JavaFX thread. A clonotype without a sample is skipped and
                    // yields no population.
                    SampleVDJ sampleVDJ = clonotypeVDJ.getSampleVDJ();
                    if (sampleVDJ != null) {
                        List<String> sampleCellIds = sampleVDJ.getCellIds();

                        List<String> clonotypeCellIds = clonotypeVDJ.getCellIds();

                        String heavyCDR3 = clonotypeVDJ.getHeavyCDR3();
                        String lightCDR3 = clonotypeVDJ.getLightCDR3();

                        // The name joins the two CDR3 strings with an underscore. For example,
                        // heavy "CARW" and light "CQQY" give "CARW_CQQY", and a null CDR3 becomes
                        // the text "null" through string concatenation.
                        String clonotypePopulationName = heavyCDR3 + "_" + lightCDR3;
                        Sample sample = sampleVDJ.getSample();

                        SampleNode sampleNode = sample.getSampleNode();
                        // The existence check and the gate run together under one lock, so a
                        // task sees any population gated by an earlier task.
                        synchronized (PopulationsClonotypesPanelController.this) {
                            // A child node with the same name means this CDR3 pair was already
                            // gated on the sample, so selecting it again does not create a
                            // duplicate population.
                            AppNode child = sampleNode.findChild(clonotypePopulationName);

                            // Only gate clonotypes that do not already have a population
                            if (child == null) {
                                File exportedFile = FensaZaImportUtilities.writePopulationCSV(sampleCellIds, clonotypeCellIds, clonotypePopulationName);
                                mergeAndGateCellIdsFile(exportedFile, clonotypeVDJ, sampleVDJ, clonotypePopulationName);
                            }
                        }
                    }
                    return null;
                }
            };
            // Each task starts on a new plain thread rather than an executor, and no completion or
            // failure handler is attached.
            new Thread(task).start();
        }
    }

    /**
     * Merges the exported CSV into the sample and, only if the merge reports success, gates the
     * merged values. A null sample or a failed merge leaves the workspace unchanged and links no
     * population.
     */
    private void mergeAndGateCellIdsFile(File exportedFile, ClonotypeVDJ clonotypeVDJ, SampleVDJ sampleVDJ, String clonotypePopulationName) {
        Sample sample = sampleVDJ.getSample();
        if (sample != null) {
            boolean mergedFile = FensaZaImportUtilities.mergeCSVFileToSample(exportedFile, sample);
            if (mergedFile) {
                PopNode pluginPopNode = VDJ_Explorer.getParentNode();
                // Range-gates under the plugin's parent node between the fixed bounds 5500.0 and
                // 6500.0. The population name is passed for both name arguments.
                PopNode positivePopNode = FensaZaImportUtilities.rangeGatePopulation(pluginPopNode, clonotypePopulationName, clonotypePopulationName, 5500.0, 6500.0);

                // The new population is linked to the clonotype it came from, so the clonotype
                // keeps a reference to its gated node; the link is set on the JavaFX application
                // thread.
                ExperimentVDJ experimentVDJ = clonotypeVDJ.getExperiment();
                PopulationVDJ populationVDJ = new PopulationVDJ(experimentVDJ, sampleVDJ, positivePopNode, clonotypeVDJ);
                Platform.runLater(() -> clonotypeVDJ.setPopulation(populationVDJ));
                // Marking the parent and all dependents dirty before `updateIfDirty` makes the new
                // gate and any nodes below it recompute straight away.
                pluginPopNode.setDirtyWithAllDependents();
                pluginPopNode.updateIfDirty();
            }
        }
    }
}
