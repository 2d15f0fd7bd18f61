/*
 * Shows the current VDJ cells in a multi-select table and lets the user turn a selection into a
 * new population. Initialization builds eleven columns, each reading one observable property of a
 * CellVDJ, and makes the UMI column the default descending sort. It then binds the table's items
 * to the cells binding held by the shared populations-panel context. Each row's context menu reads
 * the whole table selection and the sample from the shared ContextVDJ singleton. It then passes
 * the selected cell IDs to VDJUtilities.createPopulationFromCellIds under a generated name.
 */
package com.fensaza.plugins.vdj.javafx.panels.populations.analysis.cells;

import com.fensaza.plugins.vdj.classes.CellVDJ;
import com.fensaza.plugins.vdj.classes.SampleVDJ;
import com.fensaza.plugins.vdj.context.ContextVDJ;
import com.fensaza.plugins.vdj.dictionary.VDJ;
import com.fensaza.plugins.vdj.javafx.controllers.JavaFXController;
import com.fensaza.plugins.vdj.javafx.panels.populations.context.ContextPopulationsPanel;
import com.fensaza.plugins.cba.javafx.utilities.TableViewUtilities;
import com.fensaza.plugins.cba.utilities.StringUtils;
import com.fensaza.plugins.vdj.utilities.VDJUtilities;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;

public class PopulationsCellsAnalysisPanelController extends JavaFXController {

    /**
     * Both contexts are shared singletons: this one supplies the sample when the menu action runs,
     * while contextPopulationsPanel supplies the list of cells shown.
     */
    ContextVDJ context = ContextVDJ.getInstance();
    ContextPopulationsPanel contextPopulationsPanel = ContextPopulationsPanel.getInstance();

    @FXML
    private TableView<CellVDJ> CellsTable;

    /**
     * The FXML loader calls this after injecting CellsTable, so the table is ready to be
     * configured here.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        configureCellsTable();
    }

    private void configureCellsTable() {

        // Columns are gathered in a separate list and installed in one setAll call, which replaces
        // any columns the FXML declared.
        ObservableList<TableColumn<CellVDJ, ?>> newColumns = FXCollections.observableArrayList();

        TableColumn<CellVDJ, String> ownedSample = new TableColumn<>("ID");
        ownedSample.setStyle("-fx-alignment: CENTER;");
        ownedSample.setPrefWidth(75);
        // Returning the property itself, rather than a copy of its value, lets the table observe
        // it and redraw the cell when the value changes.
        ownedSample.setCellValueFactory(cellData -> cellData.getValue().getIDProperty());
        newColumns.add(ownedSample);

        TableColumn<CellVDJ, VDJ.Type> typeColumn = new TableColumn<>("TYPE");
        typeColumn.setStyle("-fx-alignment: CENTER;");
        typeColumn.setPrefWidth(75);
        typeColumn.setCellValueFactory(cellData -> cellData.getValue().getTypeProperty());
        newColumns.add(typeColumn);

        TableColumn<CellVDJ, VDJ.ChainType> chainColumn = new TableColumn<>("CHAIN");
        chainColumn.setStyle("-fx-alignment: CENTER;");
        chainColumn.setPrefWidth(75);
        chainColumn.setCellValueFactory(cellData -> cellData.getValue().getChainProperty());
        newColumns.add(chainColumn);

        TableColumn<CellVDJ, Number> readsColumn = new TableColumn<>("READS");
        readsColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        readsColumn.setPrefWidth(75);
        readsColumn.setCellValueFactory(cellData -> cellData.getValue().getReadsProperty());
        newColumns.add(readsColumn);

        TableColumn<CellVDJ, Number> moleculesColumn = new TableColumn<>("UMIS");
        moleculesColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        moleculesColumn.setPrefWidth(75);
        moleculesColumn.setCellValueFactory(cellData -> cellData.getValue().getMoleculesProperty());
        // Descending applies only while this column is in the table's sort order, which is set
        // further down.
        moleculesColumn.setSortType(TableColumn.SortType.DESCENDING);
        newColumns.add(moleculesColumn);

        TableColumn<CellVDJ, String> variableColumn = new TableColumn<>("VARIABLE");
        variableColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        variableColumn.setPrefWidth(100);
        variableColumn.setCellValueFactory(cellData -> cellData.getValue().getVariableProperty());
        newColumns.add(variableColumn);

        TableColumn<CellVDJ, String> diversityColumn = new TableColumn<>("DIVERSITY");
        diversityColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        diversityColumn.setPrefWidth(100);
        diversityColumn.setCellValueFactory(cellData -> cellData.getValue().getDiversityProperty());
        newColumns.add(diversityColumn);

        TableColumn<CellVDJ, String> joiningColumn = new TableColumn<>("JOINING");
        joiningColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        joiningColumn.setPrefWidth(100);
        joiningColumn.setCellValueFactory(cellData -> cellData.getValue().getJoiningProperty());
        newColumns.add(joiningColumn);

        TableColumn<CellVDJ, String> constantColumn = new TableColumn<>("CONSTANT");
        constantColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        constantColumn.setPrefWidth(100);
        constantColumn.setCellValueFactory(cellData -> cellData.getValue().getConstantProperty());
        newColumns.add(constantColumn);

        TableColumn<CellVDJ, String> cdr3Column = new TableColumn<>("CDR3");
        cdr3Column.setStyle("-fx-alignment: CENTER-LEFT;");
        cdr3Column.setPrefWidth(150);
        cdr3Column.setCellValueFactory(cellData -> cellData.getValue().getCDR3Property());
        newColumns.add(cdr3Column);

        TableColumn<CellVDJ, String> nucleotideColumn = new TableColumn<>("NUCLEOTIDES");
        nucleotideColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        nucleotideColumn.setPrefWidth(400);
        nucleotideColumn.setCellValueFactory(cellData -> cellData.getValue().getNucleotideProperty());
        newColumns.add(nucleotideColumn);

        // Every row gets its own context menu, but the action works on the table's whole
        // selection, not only on the row that was right-clicked.
        CellsTable.setRowFactory(tableView -> {

            TableRow<CellVDJ> row = new TableRow<>();
            ContextMenu contextMenu = new ContextMenu();

            MenuItem gatePopulation = new MenuItem("Population From Selection");
            gatePopulation.setOnAction(event -> {

                java.util.List<CellVDJ> selectedCells = CellsTable.getSelectionModel().getSelectedItems();

                // With nothing selected the action returns early and no population is created.
                if (selectedCells == null || selectedCells.isEmpty()) {
                    return;
                }

                SampleVDJ sampleVDJ = context.getSample();
                // The name is "VDJ_" followed by a four-character salt string, so it is always
                // eight characters long.
                String populationName = "VDJ_" + StringUtils.getSaltString(4);

                // The utility receives both the sample's full cell ID list and the IDs of the
                // selected cells.
                ObservableList<String> sampleCellIds = sampleVDJ.getCellIds();
                java.util.List<String> selectedCellIds = selectedCells.stream().map(CellVDJ::getID).collect(Collectors.toList());

                VDJUtilities.createPopulationFromCellIds(sampleVDJ, sampleCellIds, selectedCellIds, populationName);
            });

            contextMenu.getItems().add(gatePopulation);
            row.setContextMenu(contextMenu);

            return row;
        });

        CellsTable.getColumns().setAll(newColumns);
        // Rows start sorted by UMIs in descending order, so cells with 12, 40 and 7 UMIs are
        // listed as 40, 12, 7.
        CellsTable.getSortOrder().setAll(moleculesColumn);
        // Multiple selection lets one population include many cells.
        CellsTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        TableViewUtilities.removeGridLines(CellsTable);
        TableViewUtilities.setDisableReorderColumns(CellsTable);

        // While bound, calling setItems on the table would throw, so the displayed cells must be
        // changed through the context's binding.
        CellsTable.itemsProperty().bind(contextPopulationsPanel.getCellsBinding());
    }
}
