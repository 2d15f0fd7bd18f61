/*
 * Lists the cells held by the clonotypes context in a sortable table and lets the user create a
 * population from the selected rows through a right-click menu. Rows come from ContextClonotypes
 * through a binding of the table's items property, so replacing that list swaps the rows shown.
 * Population creation reads the current sample from the ContextVDJ singleton and passes the
 * selected cell IDs, the sample's full ID list and a generated name to VDJUtilities.
 */
package com.fensaza.plugins.vdj.javafx.panels.clonotypes.analysis.cells;

import com.fensaza.plugins.vdj.classes.CellVDJ;
import com.fensaza.plugins.vdj.classes.SampleVDJ;
import com.fensaza.plugins.vdj.context.ContextVDJ;
import com.fensaza.plugins.vdj.dictionary.VDJ;
import com.fensaza.plugins.vdj.javafx.controllers.JavaFXController;
import com.fensaza.plugins.vdj.javafx.panels.clonotypes.context.ContextClonotypes;
import com.fensaza.plugins.cba.javafx.utilities.TableViewUtilities;
import com.fensaza.plugins.cba.utilities.StringUtils;
import com.fensaza.plugins.vdj.utilities.VDJUtilities;

import java.net.URL;
import java.util.List;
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

public class ClonotypesCellsAnalysisPanelController extends JavaFXController {
    ContextVDJ context = ContextVDJ.getInstance();
    ContextClonotypes contextClonotypes = ContextClonotypes.getInstance();

    @FXML
    private TableView<CellVDJ> CellsTable;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // All setup, including the items binding, happens once here after the FXML fields are
        // injected.
        this.configureCellsTable();
    }

    private void configureCellsTable() {
        ObservableList<TableColumn<CellVDJ, ?>> columns = FXCollections.observableArrayList();

        // The first column shows each cell's ID property.
        TableColumn<CellVDJ, String> ownedSample = new TableColumn<>("ID");
        ownedSample.setStyle("-fx-alignment: CENTER;");
        ownedSample.setPrefWidth(75);
        ownedSample.setCellValueFactory(cellData -> {
            return cellData.getValue().getIDProperty();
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
        // The descending direction takes effect because this column is also set as the sort order
        // below, so the rows with the most UMIs come first.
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

        // Each row gets its own context menu. Its action ignores which row was right-clicked and
        // works on the whole table selection.
        this.CellsTable.setRowFactory( tv -> {
            TableRow<CellVDJ> row = new TableRow<>();
            final ContextMenu contextMenu = new ContextMenu();
            MenuItem gatePopulation = new MenuItem("Population From Selection");
            gatePopulation.setOnAction(event -> {
                List<CellVDJ> selectedCells = this.CellsTable.getSelectionModel().getSelectedItems();
                // An empty selection leaves the action with nothing to do.
                if(selectedCells != null && !selectedCells.isEmpty()) {
                    SampleVDJ sampleVDJ = context.getSample();
                    // The name is VDJ_ followed by whatever getSaltString returns for 4, the same
                    // scheme the cells panel uses.
                    String populationName = "VDJ_" + StringUtils.getSaltString(4);

                    ObservableList<String> sampleCellIds = sampleVDJ.getCellIds();
                    // Selected IDs follow selection order and are passed alongside the sample's
                    // complete cell ID list.
                    List<String> selectedCellIds = selectedCells.stream().map(c -> c.getID()).collect(Collectors.toList());

                    VDJUtilities.createPopulationFromCellIds(sampleVDJ, sampleCellIds, selectedCellIds, populationName);
                }
            });
            contextMenu.getItems().add(gatePopulation);
            row.setContextMenu(contextMenu);
            return row ;
        });

        // setAll replaces any FXML-declared columns with the ten built above.
        this.CellsTable.getColumns().setAll(columns);
        this.CellsTable.getSortOrder().setAll(moleculesColumn);
        // Multiple selection lets one menu action gather several cells into one population.
        this.CellsTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        TableViewUtilities.removeGridLines(this.CellsTable);
        TableViewUtilities.setDisableReorderColumns(this.CellsTable);

        // Binding makes the items follow the context's cells property. While it is bound, calling
        // setItems on this table throws, so rows must be changed through ContextClonotypes.
        this.CellsTable.itemsProperty().bind(this.contextClonotypes.getCellsProperty());
    }
}
