/*
 * Fills a filterable, sortable table with the current experiment's cells and turns a multi-row
 * selection into a new population on the current sample. initialize first loads the cells through
 * a ControlsFX TableFilter and then builds the columns. handleGateCells reads the table selection,
 * maps the selected cells to their IDs and hands them to VDJUtilities, along with the sample's
 * full ID list and a generated name. The experiment and the sample both come from the ContextVDJ
 * singleton.
 */
package com.fensaza.plugins.vdj.javafx.panels.cells;

import com.fensaza.plugins.vdj.classes.CellVDJ;
import com.fensaza.plugins.vdj.classes.ExperimentVDJ;
import com.fensaza.plugins.vdj.classes.SampleVDJ;
import com.fensaza.plugins.vdj.context.ContextVDJ;
import com.fensaza.plugins.vdj.dictionary.VDJ;
import com.fensaza.plugins.vdj.javafx.controllers.JavaFXController;
import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixButton;
import com.fensaza.plugins.cba.javafx.utilities.TableViewUtilities;
import com.fensaza.plugins.cba.utilities.StringUtils;
import com.fensaza.plugins.vdj.utilities.VDJUtilities;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.controlsfx.control.table.TableFilter;

public class CellsPanelController extends JavaFXController {
    ContextVDJ context = ContextVDJ.getInstance();

    @FXML
    private TableView CellsTable;

    @FXML
    private JFoenixButton GateFromSelection;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        ExperimentVDJ experimentVDJ = context.getExperiment();
        // With no experiment in the context, no filter is created and the table gets no rows, but
        // the columns are still configured below.
        if(experimentVDJ != null) {
            ObservableList<CellVDJ> cells = experimentVDJ.getCells();
            TableFilter filter = new TableFilter(CellsTable);
            // Rows go into the filter's backing list, which the TableFilter uses as the unfiltered
            // source behind the rows the table shows.
            filter.getBackingList().setAll(cells);
        }

        this.configureMetadataTable();

        // This listener fires only when the selection model object itself is replaced, not when
        // the set of selected rows changes.
        this.CellsTable.selectionModelProperty().addListener((ChangeListener) (observableValue, o, t1) -> {
            boolean unSelected = this.CellsTable.getSelectionModel().getSelectedItems().size() == 0;
        });
    }

    @FXML
    void handleGateCells(ActionEvent event) {
        // When nothing is selected, the handler does nothing.
        List<CellVDJ> selectedCells = this.CellsTable.getSelectionModel().getSelectedItems();
        if(selectedCells != null && !selectedCells.isEmpty()) {
            SampleVDJ sampleVDJ = context.getSample();
            // The name is the fixed prefix VDJ_ followed by whatever getSaltString returns for 4;
            // nothing here checks it against existing population names.
            String populationName = "VDJ_" + StringUtils.getSaltString(4);

            ObservableList<String> sampleCellIds = sampleVDJ.getCellIds();
            // Selected IDs come from CellVDJ.getID in selection order, and they travel with the
            // sample's complete cell ID list.
            List<String> selectedCellIds = selectedCells.stream().map(c -> c.getID()).collect(Collectors.toList());

            VDJUtilities.createPopulationFromCellIds(sampleVDJ, sampleCellIds, selectedCellIds, populationName);
        }
    }

    /**
     * Builds twelve columns, from Owned to CELL TYPE. Each value factory but the last returns the
     * cell's own observable property, so a cell in the table updates when that property changes.
     * The UMIS column becomes the default sort key.
     */
    private void configureMetadataTable() {
        ObservableList<TableColumn> columns = FXCollections.observableArrayList();

        TableColumn<CellVDJ, Boolean> ownedSample = new TableColumn<>("Owned");
        ownedSample.setStyle("-fx-alignment: CENTER;");
        ownedSample.setPrefWidth(75);
        // Owned shows the cell's boolean hasSample property, meaning whether the cell belongs to a
        // sample.
        ownedSample.setCellValueFactory(cellData -> {
            return cellData.getValue().getHasSample();
        });
        columns.add(ownedSample);

        TableColumn<CellVDJ, VDJ.Type> typeColumn = new TableColumn<>("TYPE");
        typeColumn.setStyle("-fx-alignment: CENTER;");
        typeColumn.setPrefWidth(125);
        typeColumn.setCellValueFactory(cellData -> {
            return cellData.getValue().getTypeProperty();
        });
        columns.add(typeColumn);

        TableColumn<CellVDJ, VDJ.ChainType> chainColumn = new TableColumn<>("CHAIN");
        chainColumn.setStyle("-fx-alignment: CENTER;");
        chainColumn.setPrefWidth(125);
        chainColumn.setCellValueFactory(cellData -> {
            return cellData.getValue().getChainProperty();
        });
        columns.add(chainColumn);

        TableColumn<CellVDJ, Number> readsColumn = new TableColumn<>("READS");
        // Numeric columns (reads and UMIs) are right-aligned, while gene and sequence columns are
        // left-aligned.
        readsColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        readsColumn.setPrefWidth(100);
        readsColumn.setCellValueFactory(cellData -> {
            return cellData.getValue().getReadsProperty();
        });
        columns.add(readsColumn);

        TableColumn<CellVDJ, Number> moleculesColumn = new TableColumn<>("UMIS");
        moleculesColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        moleculesColumn.setPrefWidth(100);
        moleculesColumn.setCellValueFactory(cellData -> {
            return cellData.getValue().getMoleculesProperty();
        });
        // The descending direction only matters because this column is also put into the sort
        // order further down. Rows therefore open with the highest UMI count first, for example
        // 120 above 45 above 3.
        moleculesColumn.setSortType(TableColumn.SortType.DESCENDING);
        columns.add(moleculesColumn);

        TableColumn<CellVDJ, String> variableColumn = new TableColumn<>("VARIABLE");
        variableColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        variableColumn.setPrefWidth(100);
        variableColumn.setCellValueFactory(cellData -> {
            return cellData.getValue().getVariableProperty();
        });
        columns.add(variableColumn);

        TableColumn<CellVDJ, String> diversityColumn = new TableColumn<>("DIVERSITY");
        diversityColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        diversityColumn.setPrefWidth(100);
        diversityColumn.setCellValueFactory(cellData -> {
            return cellData.getValue().getDiversityProperty();
        });
        columns.add(diversityColumn);

        TableColumn<CellVDJ, String> joiningColumn = new TableColumn<>("JOINING");
        joiningColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        joiningColumn.setPrefWidth(100);
        joiningColumn.setCellValueFactory(cellData -> {
            return cellData.getValue().getJoiningProperty();
        });
        columns.add(joiningColumn);

        TableColumn<CellVDJ, String> constantColumn = new TableColumn<>("CONSTANT");
        constantColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        constantColumn.setPrefWidth(100);
        constantColumn.setCellValueFactory(cellData -> {
            return cellData.getValue().getConstantProperty();
        });
        columns.add(constantColumn);

        TableColumn<CellVDJ, String> cdr3Column = new TableColumn<>("CDR3");
        cdr3Column.setStyle("-fx-alignment: CENTER-LEFT;");
        cdr3Column.setPrefWidth(150);
        cdr3Column.setCellValueFactory(cellData -> {
            return cellData.getValue().getCDR3Property();
        });
        columns.add(cdr3Column);

        TableColumn<CellVDJ, String> nucleotideColumn = new TableColumn<>("NUCLEOTIDES");
        nucleotideColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        nucleotideColumn.setPrefWidth(400);
        nucleotideColumn.setCellValueFactory(cellData -> {
            return cellData.getValue().getNucleotideProperty();
        });
        columns.add(nucleotideColumn);

        TableColumn<CellVDJ, String> cellTypeColumn = new TableColumn<>("CELL TYPE");
        cellTypeColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        cellTypeColumn.setPrefWidth(200);
        cellTypeColumn.setCellValueFactory(cellData -> {
            // A null row, a null property or a null value all show NA.
            CellVDJ cellVDJ = cellData.getValue();
            if(cellVDJ != null) {
                StringProperty cellTypeProperty = cellVDJ.getCellTypeProperty();
                if (cellTypeProperty != null && cellTypeProperty.get() != null) {
                    return cellTypeProperty;
                }
            }
            // A new property is made on each call, so the fallback is not tied to the cell and
            // will not change if a cell type is set on it later.
            return new SimpleStringProperty("NA");
        });
        columns.add(cellTypeColumn);

        // setAll replaces any columns declared in the FXML with the twelve built here, in this
        // order.
        this.CellsTable.getColumns().setAll(columns);
        this.CellsTable.getSortOrder().setAll(moleculesColumn);
        // Column reordering is disabled and grid lines are removed through the shared table
        // utilities.
        TableViewUtilities.setDisableReorderColumns(this.CellsTable);
        // Multiple selection lets handleGateCells gather several cells into one population.
        this.CellsTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        TableViewUtilities.removeGridLines(this.CellsTable);
    }
}
