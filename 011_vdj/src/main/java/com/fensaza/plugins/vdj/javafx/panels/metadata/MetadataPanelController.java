/*
 * Loads per-cell metadata CSV files into the current experiment, lists them in a table and lets
 * the user remove them, with shared state read and written through the ContextVDJ singleton. On
 * initialize the table is bound to the experiment's metadata list, and a file chooser opens at
 * once if that list is empty. Each chosen file is checked against the files already loaded, and a
 * range gate is added to the sample. The vendor is then picked: a Cell_Index header means BD,
 * otherwise the sample's stored manufacturer is used. The file goes through the matching parser,
 * is added to the experiment and is copied next to the plugin folder. Removal works through
 * selection: a remove button's click first selects its own row, then its action removes the
 * selected item.
 */
package com.fensaza.plugins.vdj.javafx.panels.metadata;

import com.fensaza.plugins.vdj.classes.ClonotypeVDJ;
import com.fensaza.plugins.vdj.classes.ExperimentVDJ;
import com.fensaza.plugins.vdj.classes.MetadataVDJ;
import com.fensaza.plugins.vdj.classes.PopulationVDJ;
import com.fensaza.plugins.vdj.classes.SampleVDJ;
import com.fensaza.plugins.vdj.classes.VDJ_Explorer;
import com.fensaza.plugins.vdj.context.ContextVDJ;
import com.fensaza.plugins.vdj.dictionary.VDJ;
import com.fensaza.plugins.vdj.javafx.application.ApplicationController;
import com.fensaza.plugins.vdj.javafx.controllers.JavaFXController;
import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixButton;
import com.fensaza.plugins.vdj.javafx.utilities.JavaFXStylingUtilities;
import com.fensaza.plugins.cba.javafx.utilities.TableViewUtilities;
import com.fensaza.plugins.cba.utilities.PopulationUtilities;
import com.fensaza.plugins.vdj.vendors.bd.utilities.RhapsodyMetadataParser;
import com.fensaza.plugins.vdj.vendors.tenx.utilities.CellRangerMetadataParser;
import com.google.common.io.Files;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.PopNode;

import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class MetadataPanelController extends JavaFXController {

    /**
     * Shared singleton holding the experiment, sample and population this panel works on, and the
     * warning modal state.
     */
    ContextVDJ context = ContextVDJ.getInstance();


    @FXML
    private TableView<MetadataVDJ> MetadataTable;

    @FXML
    private JFoenixButton AddMetadataFileButton;


    @FXML
    private void handleAddMetadataFile(ActionEvent event) {

       showFileChooser();

    }

    @FXML
    private void handleRefresh(ActionEvent event) {

        MetadataTable.refresh();

    }


    /**
     * If the context holds no experiment, the table gets its columns but no items, and no chooser
     * opens.
     */
    public void initialize(URL location, ResourceBundle resources) {

        configureMetadataTable();

        ExperimentVDJ experimentVDJ = this.context.getExperiment();
        if (experimentVDJ != null) {

            MetadataTable.itemsProperty().bind(experimentVDJ.getMetadataFilesListProperty());

            ObservableList<MetadataVDJ> metadataFiles = experimentVDJ.getMetadataFiles();
            // The chooser opens by itself only when the experiment has no metadata yet, e.g. the
            // first time the panel is shown.
            if (metadataFiles.isEmpty()) {
                showFileChooser();
            }

            MetadataTable.refresh();
        }

    }


    private void showFileChooser() {

        // The stage is passed as owner, so that window is blocked while the dialog is open.
        Stage stage = getStage();

        FileChooser fileChooser = new FileChooser();

        // Select the CSV file filter
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        fileChooser.setSelectedExtensionFilter(extFilter);

        // This returns null when the user cancels; each selected file is handled on its own, so a
        // duplicate or a file that fails to parse does not stop the others.
        List<File> selectedFiles = fileChooser.showOpenMultipleDialog(stage);
        if (selectedFiles != null) {
            for (File selectedFile : selectedFiles) {
                parseManufacturerMetadata(selectedFile);
            }
        }

    }

    /**
     * A file counts as already loaded only if both its name and its absolute path match, ignoring
     * case, so a file of the same name in another folder is loaded again; an experiment must be
     * present in the context.
     */
    private boolean checkMetadataParsed(File file) {

        ObservableList<MetadataVDJ> metadataFiles = this.context.getExperiment().getMetadataFiles();
        for (MetadataVDJ metadataVDJ : metadataFiles) {
            if (metadataVDJ.getName().equalsIgnoreCase(file.getName()) && metadataVDJ.getFile().getAbsolutePath().equalsIgnoreCase(file.getAbsolutePath())) {
                return true;
            }
        }

        return false;

    }


    // Looks for a Cell_Index column header within the first rows of the file
    private static boolean checkFileHeader(File file) {

        // Lines are split on plain commas and each entry must equal Cell_Index apart from case,
        // e.g. "Cell_Index,Sample_Tag" gives true, while a quoted or space-padded entry does not
        // match.
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {

            // Only the first 20 lines are checked, so a header further down is not found.
            int rowsToRead = 20;

            for (int i = 0; i < rowsToRead; i++) {

                String header = bufferedReader.readLine();
                // A file shorter than 20 lines ends the loop early and falls through to the
                // warning.
                if (header == null) {
                    break;
                }

                List<String> entries = Arrays.asList(header.split(","));
                for (String entry : entries) {
                    if (entry.equalsIgnoreCase("Cell_Index")) {
                        return true;
                    }
                }

            }

            // Reached only when none of the lines read held the column, and the warning is set
            // even if the caller then goes on with the sample's stored manufacturer.
            ContextVDJ.getInstance().setModalBody("Metadata file " + file.getName() + " did not contain at least a Cell_Index column header");
            ContextVDJ.getInstance().setCurrentModal(ApplicationController.ModalType.WARNING);

        } catch (Exception e) {
            // A read or open error is printed and gives false without setting the warning.
            e.printStackTrace();
        }

        return false;
    }

    // Creates a range gate on the sample's first parameter, once for the sample
    private void makeFakeGate(SampleVDJ sampleVDJ) {

        Sample sample = sampleVDJ.getSample();

        PopNode popNode = sample.getSampleNode();
        // The sample needs at least one parameter, since the gate is drawn on the one at index 0.
        GParameter parameter = sample.getParameter(0);

        // Looking up the child by name keeps repeated loads from adding a second gate of the same
        // name.
        if (sample.getSampleNode().findChild("VDJ_DATA") == null) {
            PopulationUtilities.rangeGatePopulation(popNode, parameter, "VDJ_DATA", 0.0, 2000.0);
        }

    }

    /**
     * Returns true only when a parser returned a result that was then added; no sample, a
     * duplicate, no known manufacturer or a null parse result all give false.
     */
    private boolean parseManufacturerMetadata(File file) {

        SampleVDJ sampleVDJ = context.getSample();

        PopulationVDJ populationVDJ = this.context.getPopulation();

        if (sampleVDJ != null) {

            // The gate is made before the duplicate check, so it is added even when the file is
            // then rejected.
            makeFakeGate(sampleVDJ);

            // The file goes to the experiment the panel shows (the one chosen in the metrics
            // panel), not the one the sample was first opened with.
            ExperimentVDJ experimentVDJ = this.context.getExperiment();

            // The manufacturer stored on the sample is only the fallback when the header check
            // finds no Cell_Index.
            VDJ.Manufacturer manufacturerVDJ = sampleVDJ.getManufacturer();

            // The duplicate check runs before the file is read, so a repeated file only shows the
            // "already parsed" warning.
            if (checkMetadataParsed(file)) {

                showMetadataFileAlreadyParsedModal(file);

                return false;

            }

            // A Cell_Index header overrides the stored value and saves BD on the sample, e.g. a
            // sample marked TENX given a file with that header goes to the BD parser, and so do
            // its later files.
            if (checkFileHeader(file)) {
                manufacturerVDJ = VDJ.Manufacturer.BD;
                sampleVDJ.setManufacturer(manufacturerVDJ);
            }

            // With no stored manufacturer and no Cell_Index header, nothing is parsed and the
            // method returns false.
            if (manufacturerVDJ != null) {

                if (manufacturerVDJ == VDJ.Manufacturer.BD) {

                    MetadataVDJ rhapsodyMetadataVDJ = RhapsodyMetadataParser.parse(file, experimentVDJ, sampleVDJ, populationVDJ);
                    if (rhapsodyMetadataVDJ != null) {
                        ObservableList<ClonotypeVDJ> clonotypes = rhapsodyMetadataVDJ.getClonotypes();
                        // A file without clonotypes is still added; the user only gets a warning.
                        if (clonotypes.isEmpty()) {
                            showMetadataFileHasNoClonotypes(file);
                        }

                        // Adding to the experiment's list is what makes the new row appear in the
                        // bound table.
                        experimentVDJ.addMetadataFile(rhapsodyMetadataVDJ);

                        addMetadataFile(rhapsodyMetadataVDJ.getFile());

                        return true;

                    }

                } else if (manufacturerVDJ == VDJ.Manufacturer.TENX) {

                    // The TENX branch is reached only when no Cell_Index header was found, so
                    // checkFileHeader's warning has already been set.
                    MetadataVDJ cellRangerMetadataVDJ = CellRangerMetadataParser.parse(file, experimentVDJ, sampleVDJ, populationVDJ);
                    if (cellRangerMetadataVDJ != null) {
                        ObservableList<ClonotypeVDJ> clonotypes = cellRangerMetadataVDJ.getClonotypes();
                        if (clonotypes.isEmpty()) {
                            showMetadataFileHasNoClonotypes(file);
                        }

                        experimentVDJ.addMetadataFile(cellRangerMetadataVDJ);

                        addMetadataFile(cellRangerMetadataVDJ.getFile());

                        return true;

                    }

                }

            }

        }

        return false;

    }

    private void addMetadataFile(File file) {

        // The copy keeps the file name and goes into the folder that contains the plugin folder;
        // if a file of that name is already there, nothing is copied, even if its content differs.
        File pluginFolder = VDJ_Explorer.getPluginFolder();
        if (pluginFolder != null) {
            try {
                File parentPluginFolder = pluginFolder.getParentFile();
                if (parentPluginFolder != null) {
                    File moveToFile = new File(parentPluginFolder, file.getName());
                    if (!moveToFile.exists()) {
                        Files.copy(file, moveToFile);

                    }

                }
            } catch (IOException e) {
                // A copy error is printed only, and the metadata stays added to the experiment.
                e.printStackTrace();
            }


        }

    }

    private void showMetadataFileHasNoClonotypes(File file) {
        // Warnings are raised through the shared context rather than by opening a dialog here.
        context.setModalBody("Metadata file " + file.getName() + " has not clonotypes.");
        context.setCurrentModal(ApplicationController.ModalType.WARNING);
    }

    private void showMetadataFileAlreadyParsedModal(File file) {
        context.setModalBody("Metadata file " + file.getName() + " already parsed.");
        context.setCurrentModal(ApplicationController.ModalType.WARNING);
    }


    private void configureMetadataTable() {


        TableColumn<MetadataVDJ, String> nameColumn = new TableColumn<>("NAME");
        nameColumn.setPrefWidth(250);
        nameColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        // Giving back the property itself lets each cell follow later changes to the value.
        nameColumn.setCellValueFactory(param -> param.getValue().getNameProperty());


        TableColumn<MetadataVDJ, Number> cellsCountColumn = new TableColumn<>("ROWS");
        cellsCountColumn.setPrefWidth(100);
        cellsCountColumn.setStyle("-fx-alignment: CENTER;");
        cellsCountColumn.setCellValueFactory(param -> param.getValue().getCellCountProperty());

        TableColumn<MetadataVDJ, Number> mappedRowsColumn = new TableColumn<>("MAPPED");
        mappedRowsColumn.setPrefWidth(100);
        mappedRowsColumn.setStyle("-fx-alignment: CENTER;");
        mappedRowsColumn.setCellValueFactory(param -> param.getValue().getMappedCellCountProperty());


        TableColumn<MetadataVDJ, Number> clonotypesCountColumns = new TableColumn<>("COMPLETE CLONOTYPES");
        clonotypesCountColumns.setPrefWidth(200);
        clonotypesCountColumns.setStyle("-fx-alignment: CENTER;");
        clonotypesCountColumns.setCellValueFactory(param -> param.getValue().getClonotypeCountProperty());


        // No cell value factory is set, so the item passed to these cells stays null and only the
        // empty flag decides whether a button is shown.
        TableColumn<MetadataVDJ, MetadataVDJ> removeMetadataColumn = new TableColumn<>("REMOVE");
        removeMetadataColumn.setPrefWidth(100);
        removeMetadataColumn.setStyle("-fx-alignment: CENTER;");

        removeMetadataColumn.setCellFactory(col -> {

            // Each cell owns one button, kept for its lifetime while the cell is reused for
            // different rows.
            JFoenixButton removeButton = getRemoveButton();

            TableCell<MetadataVDJ, MetadataVDJ> addCell = new TableCell<MetadataVDJ, MetadataVDJ>() {

                @Override
                protected void updateItem(MetadataVDJ item, boolean empty) {

                    super.updateItem(item, empty);

                    if (!empty) {

                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        setGraphic(removeButton);

                    } else {
                        // Empty rows below the data show no button.
                        setGraphic(null);
                    }

                }
            };

            // A click first selects the row the cell currently shows, so the button removes that row.
            removeButton.addEventFilter(ActionEvent.ACTION, event -> MetadataTable.getSelectionModel().clearAndSelect(addCell.getIndex()));

            // Every cell created adds its own listener, which turns the icon white on the selected
            // row and black on the others.
            MetadataTable.getSelectionModel().getSelectedIndices().addListener((ListChangeListener<Integer>)c -> {
                ObservableList<? extends Integer> indices = c.getList();
                // The index is read when the selection changes, since a reused cell may now show a
                // different row.
                int currentIndex = addCell.getIndex();
                if (indices.contains(currentIndex)){
                    removeButton.getGraphic().setStyle(JavaFXStylingUtilities.getBackgroundColorStyle("WHITE"));
                }
                else {
                    removeButton.getGraphic().setStyle(JavaFXStylingUtilities.getBackgroundColorStyle("BLACK"));
                }
            });

            return addCell;

        });


        TableViewUtilities.removeGridLines(MetadataTable);
        TableViewUtilities.setDisableReorderColumns(MetadataTable);

        // setAll replaces any columns already on the table.
        MetadataTable.getColumns().setAll(nameColumn, cellsCountColumn, mappedRowsColumn, clonotypesCountColumns, removeMetadataColumn);

    }


    private JFoenixButton getRemoveButton() {

        JFoenixButton button = new JFoenixButton();

        MaterialDesignIconView iconView = new MaterialDesignIconView();
        iconView.setGlyphName("DELETE");
        iconView.setGlyphSize(15);

        button.setGraphic(iconView);
        button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

        // Every remove button is disabled until some row is selected, and a click removes the
        // selected row, which the cell factory first sets to the row holding the button.
        button.disableProperty().bind(MetadataTable.getSelectionModel().selectedItemProperty().isNull());

        button.setOnAction(event -> {

            // The event filter has already run, so the selected item is the row holding the
            // clicked button.
            MetadataVDJ metadataVDJ = MetadataTable.getSelectionModel().getSelectedItem();

            if (metadataVDJ != null) {

                ExperimentVDJ experiment = context.getExperiment();

                // Once removed from the experiment's list, the file is no longer seen by
                // checkMetadataParsed and can be loaded again.
                experiment.getMetadataFiles().remove(metadataVDJ);

                MetadataTable.refresh();

            }

        });

        return button;

    }


    @Override
    protected void finalize() throws Throwable {
        // Only passes on to the superclass; no panel state is released here.
        super.finalize();
    }
}
