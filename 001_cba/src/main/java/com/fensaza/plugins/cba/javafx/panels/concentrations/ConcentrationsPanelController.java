package com.fensaza.plugins.cba.javafx.panels.concentrations;

import com.fensaza.plugins.cba.classes.AnalyteCBA;
import com.fensaza.plugins.cba.classes.SampleCBA;
import com.fensaza.plugins.cba.context.Context;
import com.fensaza.plugins.cba.javafx.application.ApplicationController;
import com.fensaza.plugins.cba.javafx.jfoenix.JFoenixButton;
import com.fensaza.plugins.cba.javafx.jfoenix.JFoenixComboBox;
import com.fensaza.plugins.cba.javafx.jfoenix.JFoenixToggleButton;
import com.fensaza.plugins.cba.javafx.panels.beads.AbstractContextController;
import com.fensaza.plugins.cba.utilities.MathUtilities;
import com.jfoenix.controls.JFXTextField;
import com.treestar.fensaza.core.KeywordList;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.StatisticNode;
import com.treestar.lib.fjml.types.Keyword;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.converter.NumberStringConverter;

public abstract class ConcentrationsPanelController extends AbstractContextController {

    @FXML
    private JFoenixButton PreviousSampleButton;

    @FXML
    private JFoenixButton NextSampleButton;

    @FXML
    private JFoenixComboBox<AnalyteCBA> AnalytesComboBox;

    @FXML
    private TableView<SampleCBA> ConcentrationsTable;

    @FXML
    private JFXTextField DilutionValueField;

    @FXML
    private JFXTextField DilutionDenominatorField;

    @FXML
    private JFXTextField DilutionDividerField;

    @FXML
    private JFoenixButton DiluteConcentrationButton;

    @FXML
    private JFoenixComboBox<Keyword> KeywordsComboBox;

    @FXML
    private JFoenixButton ParseConcentrationButton;

    @FXML
    private JFoenixButton ResetConcentrationsButton;

    @FXML
    private JFoenixButton ConcentrationsNextButton;

    @FXML
    private JFoenixToggleButton BlankToggleButton;

    public ConcentrationsPanelController(Context context) {
        super(context);
    }

    public void initialize(URL url, ResourceBundle rb) {

        // Create the sample list
        SortedList<SampleCBA> sampleCBAS = context.getSampleCBAStandards().sorted();
        // Binding the comparator lets column-header sorting reorder the sorted view without
        // changing the underlying standards list in the context.
        sampleCBAS.comparatorProperty().bind(ConcentrationsTable.comparatorProperty());
        ConcentrationsTable.setItems(sampleCBAS);

        // Fill the analytes combo box from the first sample
        if (!sampleCBAS.isEmpty()) {

            // The analyte choices come only from the first sample in sorted order. Other samples
            // are matched against them by name in the MFI column.
            SampleCBA sampleCBA = sampleCBAS.get(0);

            if (sampleCBA != null) {
                ObservableList<AnalyteCBA> analytes = sampleCBA.getAnalytes();
                AnalytesComboBox.getItems().setAll(analytes);
                AnalytesComboBox.getSelectionModel().selectFirst();
            }
        }

        // Initialize this panel
        initializeConcentrationsTable();

        // Add the text field formatters
        addFieldTextFormatters();

        // Add the context menu for the concentrations table
        addConcentrationsTableContextMenu();

        // Add the list of keywords to the combo box
        addCurrentSelectedSampleKeywords();

        // Add the keywords combo box listener
        addKeywordsComboBoxListener();

        // Add button toggle listener
        addToggleButtonListener();

        // Disable the dilution button if there is no selection
        DiluteConcentrationButton.disableProperty().bind(ConcentrationsTable.getSelectionModel().selectedItemProperty().isNull());

        // Disable the parse keyword button
        ParseConcentrationButton.disableProperty().bind(ConcentrationsTable.getSelectionModel().selectedItemProperty().isNull());
        // This second bind replaces the one just above, because a property holds only one binding.
        // The button therefore depends only on the keyword selection and not on the table
        // selection.
        ParseConcentrationButton.disableProperty().bind(KeywordsComboBox.getSelectionModel().selectedItemProperty().isNull());

        // Disable the keywords combo box if there is no selection
        KeywordsComboBox.disableProperty().bind(ConcentrationsTable.getSelectionModel().selectedItemProperty().isNull());

        // Disable the dilution series values if there is no selection
        DilutionDenominatorField.disableProperty().bind(ConcentrationsTable.getSelectionModel().selectedItemProperty().isNull());
        DilutionValueField.disableProperty().bind(ConcentrationsTable.getSelectionModel().selectedItemProperty().isNull());
        DilutionDividerField.disableProperty().bind(ConcentrationsTable.getSelectionModel().selectedItemProperty().isNull());
    }

    //========================================================================//
    // Misc Helper Functions
    //========================================================================//

    private void addFieldTextFormatters() {

        // Keep only digits and dots in the dilution value text field
        DilutionValueField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Setting the text from inside its own listener fires the listener again. It stops
            // after one pass because the filtered text no longer changes. A value such as "1.2.3"
            // still passes the filter and makes Double.parseDouble fail later.
            String formattedValue = newValue.replaceAll("[^\\d.]", "");
            DilutionValueField.setText(formattedValue);
        });

        // Keep only digits and dots in the dilution denominator text field
        DilutionDenominatorField.textProperty().addListener((observable, oldValue, newValue) -> {
            String formattedValue = newValue.replaceAll("[^\\d.]", "");
            DilutionDenominatorField.setText(formattedValue);
        });

        // Keep only digits and dots in the dilution divider text field
        DilutionDividerField.textProperty().addListener((observable, oldValue, newValue) -> {
            String formattedValue = newValue.replaceAll("[^\\d.]", "");
            DilutionDividerField.setText(formattedValue);
        });
    }

    //========================================================================//
    // Initialize Concentrations Table
    //========================================================================//

    private void initializeConcentrationsTable() {

        // Order column
        TableColumn<SampleCBA,String> orderColumn = new TableColumn("#");
        orderColumn.setPrefWidth(50);
        orderColumn.setStyle( "-fx-alignment: CENTER;");
        orderColumn.setCellValueFactory(cellData -> {

            SampleCBA sampleCBA = cellData.getValue();

            if (sampleCBA == null)
                return new SimpleStringProperty("NA");

            // Concatenating with an empty string turns a null order or name into the text "null".
            return new SimpleStringProperty("" + sampleCBA.getOrder());
        });

        // Name column
        TableColumn<SampleCBA,String> nameColumn = new TableColumn("Name");
        nameColumn.setPrefWidth(300);
        nameColumn.setStyle( "-fx-alignment: CENTER-LEFT;");
        nameColumn.setCellValueFactory(cellData -> {

            SampleCBA sampleCBA = cellData.getValue();

            if (sampleCBA == null)
                return new SimpleStringProperty("NA");

            return new SimpleStringProperty("" + sampleCBA.getName());
        });

        // Median Column
        TableColumn<SampleCBA,Number> medianColumn = new TableColumn("MFI");
        medianColumn.setPrefWidth(100);
        medianColumn.setStyle( "-fx-alignment: CENTER-RIGHT;");
        medianColumn.setSortable(true);
        medianColumn.setCellValueFactory(cellData -> {

            SampleCBA sampleCBA = cellData.getValue();

            if (sampleCBA == null) {
                return new SimpleDoubleProperty(0);
            }

            // The column reads the combo box on every evaluation, so a change of analyte only
            // shows once the table is refreshed.
            AnalyteCBA analyteCBA = AnalytesComboBox.getValue();

            if (analyteCBA != null) {

                String currentAnalyteName = analyteCBA.getName();

                // The analyte is matched by name, ignoring case, rather than by identity, because
                // each sample holds its own analyte objects. A sample without that analyte shows
                // 0.
                AnalyteCBA matchingAnalyteCBA = sampleCBA.getAnalytes().stream().filter(analyte -> analyte.getName().equalsIgnoreCase(currentAnalyteName)).findFirst().orElse(null);

                if (matchingAnalyteCBA != null) {

                    StatisticNode analyteCBAReporterMedian = matchingAnalyteCBA.getReporterMedian();

                    if (analyteCBAReporterMedian != null) {
                        double reporterMedian = MathUtilities.roundTwoDecimal(analyteCBAReporterMedian.getValue());
                        return new SimpleDoubleProperty(reporterMedian);
                    }
                }
            }

            return new SimpleDoubleProperty(0);
        });

        // Concentration column
        TableColumn<SampleCBA,Number> concentrationColumn = new TableColumn("Concentration");
        concentrationColumn.setPrefWidth(100);
        concentrationColumn.setStyle("-fx-alignment: CENTER;");
        concentrationColumn.setSortable(true);
        concentrationColumn.setCellValueFactory(cellData -> {

            SampleCBA sampleCBA = cellData.getValue();

            if (sampleCBA == null)
                return new SimpleDoubleProperty();

            double roundedConcentration = MathUtilities.roundTwoDecimal(sampleCBA.getConcentration());

            return new SimpleDoubleProperty(roundedConcentration);
        });
        concentrationColumn.setEditable(true);
        concentrationColumn.setCellFactory(TextFieldTableCell.forTableColumn(new NumberStringConverter()));
        concentrationColumn.setOnEditCommit(event -> {
            // The row index refers to the table's sorted view, so the edit lands on the sample
            // shown in that row.
            SampleCBA sampleCBA = event.getTableView().getItems().get(event.getTablePosition().getRow());
            sampleCBA.setConcentration(event.getNewValue().doubleValue());
        });

        // Add columns to the table
        ConcentrationsTable.setEditable(true);
        ConcentrationsTable.getColumns().setAll(orderColumn, nameColumn, medianColumn, concentrationColumn);

        // Set the median column to be sorted
        medianColumn.setSortType(TableColumn.SortType.DESCENDING);
        // The table starts sorted by MFI from highest to lowest, so standards appear in dilution
        // order, from most to least concentrated, before a series is run.
        ConcentrationsTable.getSortOrder().add(medianColumn);
        ConcentrationsTable.sort();
    }

    private void addConcentrationsTableContextMenu() {

        // Create the context menu
        ContextMenu rowMenu = new ContextMenu();

        // Create the toggle blank menu item
        MenuItem toggleBlank = new MenuItem("Toggle Blank");
        toggleBlank.setOnAction(event -> {

            SampleCBA sampleCBA = ConcentrationsTable.getSelectionModel().getSelectedItem();

            if (sampleCBA != null) {
                // Toggling in either direction clears the concentration, so a sample that is
                // un-blanked here starts again at 0.
                sampleCBA.setIsBlank(!sampleCBA.isBlank());
                sampleCBA.setConcentration(0.0);
                ConcentrationsTable.refresh();
            }
        });

        rowMenu.getItems().addAll(toggleBlank);
        ConcentrationsTable.setContextMenu(rowMenu);
    }

    //========================================================================//
    // Event Handlers
    //========================================================================//

    @FXML
    void handleNextSample(ActionEvent event) {

        // Examine the position of the current analyte selected
        int selectedIndex = AnalytesComboBox.getSelectionModel().getSelectedIndex();
        int maxIndex = AnalytesComboBox.getItems().size() - 1;

        // If the selected index is not at the max, increment the selected index in the combo box
        if (selectedIndex != maxIndex) {
            // With nothing selected the index is -1, which is not the max, so this selects index
            // 0. With an empty list the max is -1, so the else branch selects 0.
            AnalytesComboBox.getSelectionModel().select(selectedIndex + 1);
        }

        // Otherwise the index is at the max, select the first index in the combo box
        else {
            AnalytesComboBox.getSelectionModel().select(0);
        }

        // Refresh the table
        ConcentrationsTable.refresh();
    }

    @FXML
    void handlePreviousButton(ActionEvent event) {

        // Examine the position of the current analyte selected
        int selectedIndex = AnalytesComboBox.getSelectionModel().getSelectedIndex();
        int maxIndex = AnalytesComboBox.getItems().size() - 1;

        // If the selected index is not at zero, decrement the selected index in the combo box
        if (selectedIndex != 0) {
            AnalytesComboBox.getSelectionModel().select(selectedIndex - 1);
        }

        // Otherwise the index is at the zero, select the last index in the combo box
        else {
            // With an empty list the max index is -1, so nothing can be selected.
            AnalytesComboBox.getSelectionModel().select(maxIndex);
        }

        // Refresh the table
        ConcentrationsTable.refresh();
    }

    @FXML
    void handleChangeAnalyte(ActionEvent event) {
        ConcentrationsTable.refresh();
    }

    @FXML
    void handleConcentrationsNext(ActionEvent event) {
        context.setCurrentPanel(ApplicationController.PanelType.CURVE_FIT);
    }

    //========================================================================//
    // Concentrations Panel Event Handlers
    //========================================================================//

    @FXML
    void handleDiluteConcentration(ActionEvent event) {
        runDilutionSeries();
    }

    private void addCurrentSelectedSampleKeywords() {

        // Every change of selection rebuilds the keyword list from the newly selected sample and
        // loads its concentration, rounded to two decimals, into the dilution value field.
        ConcentrationsTable.getSelectionModel().selectedItemProperty().addListener(observable -> {

            // Get the selected CBA sample
            SampleCBA sampleCBA = ConcentrationsTable.getSelectionModel().getSelectedItem();

            if (sampleCBA != null) {

                // Get a handle to the sample and the keyword list
                Sample sample = sampleCBA.getSample();
                // getSample is assumed to be non-null here, unlike in
                // applySelectedKeywordToAllSamples, which checks it.
                KeywordList keywordList = sample.getKeywordList();

                // Create an observable list of keywords
                ObservableList<Keyword> keywords = FXCollections.observableArrayList();

                // Add each keyword to the list
                for (Keyword keyword : keywordList) {
                    keywords.add(keyword);
                }

                // Add the keywords to the combo box
                KeywordsComboBox.setItems(keywords);

                double formattedValue = MathUtilities.roundTwoDecimal(sampleCBA.getConcentration());

                // Set the dilution value
                DilutionValueField.setText(String.valueOf(formattedValue));

                // Set the state of the toggle switch
                BlankToggleButton.setSelected(sampleCBA.isBlank());
            }
        });
    }

    private void addToggleButtonListener() {

        BlankToggleButton.selectedProperty().addListener((observable, oldValue, newValue) -> {
            SampleCBA sampleCBA = ConcentrationsTable.getSelectionModel().getSelectedItem();

            if (sampleCBA != null){
                // This listener also fires when a row selection calls setSelected with the
                // sample's own flag. In that case it writes back the same value, and a blank
                // sample's concentration is set to 0 again.
                sampleCBA.setIsBlank(newValue);

                if (sampleCBA.isBlank()) {
                    sampleCBA.setConcentration(0.0);
                }
            }
            ConcentrationsTable.refresh();

        });
    }

    private void addKeywordsComboBoxListener() {

        KeywordsComboBox.getSelectionModel().selectedItemProperty().addListener(observable -> {

            Keyword keyword = KeywordsComboBox.getSelectionModel().getSelectedItem();

            if (keyword != null) {
                try {
                    // Keyword values that are not numeric fall into the catch below and leave the
                    // dilution value field unchanged.
                    double keywordValue = Double.parseDouble(keyword.getValue());
                    DilutionValueField.setText(String.valueOf(keywordValue));
                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                }
            }
        });
    }

    private void runDilutionSeries(){

        // Get the selected index
        int selectedIndex = ConcentrationsTable.getSelectionModel().getSelectedIndex();

        // Return if less than zero
        if (selectedIndex < 0) {
            return;
        }

        // Get the list of samples
        ObservableList<SampleCBA> sampleList = ConcentrationsTable.getItems();

        // Get the dilution value
        double dilutionConcentration;
        double dilutionDivider;
        double dilutionDenominator;
        try {
            dilutionConcentration = Double.parseDouble(DilutionValueField.getText());
            dilutionDivider = Double.parseDouble(DilutionDividerField.getText());
            dilutionDenominator = Double.parseDouble(DilutionDenominatorField.getText());
        } catch (NumberFormatException ex) {
            System.out.println(ex.getMessage());
            return;
        }

        // Calculate the dilution factor
        double dilutionFactor = dilutionDenominator / dilutionDivider;

        // Create the running dilution value
        double runningDilutionValue = dilutionConcentration;

        // Iterate over the samples from the selected index until the end
        for (int i = selectedIndex; i < sampleList.size(); i++) {

            // Get the sample at the index
            SampleCBA selectedSampleCBA = sampleList.get(i);

            // Blank rows keep their concentration and their order, so the series runs on over
            // them.
            if (!selectedSampleCBA.isBlank()) {

                // Set the concentration
                selectedSampleCBA.setConcentration(runningDilutionValue);

                // Update the running dilution value
                runningDilutionValue *= dilutionFactor;

                // Update the order of the sample
                selectedSampleCBA.setOrder(i);
            }
        }

        // Refresh the table
        ConcentrationsTable.refresh();
    }

    @FXML
    void handleParseConcentration(ActionEvent event) {
        applySelectedKeywordToAllSamples();
    }

    private void applySelectedKeywordToAllSamples() {

        // Get all the CBA sample standards
        ObservableList<SampleCBA> sampleCBAStandards = context.getSampleCBAStandards();

        // Get the selected keyword
        Keyword selectedKeyword = KeywordsComboBox.getSelectionModel().getSelectedItem();

        // This loop works on the context list, not the sorted view, so the order of the table has
        // no effect here.
        for (SampleCBA sampleCBAStandard : sampleCBAStandards) {

            // Get the CBA sample
            Sample sample = sampleCBAStandard.getSample();

            if (sample != null) {

                // Get the keyword
                Keyword keyword = sample.getKeywordList().getKeyword(selectedKeyword.getAttribute());

                if (keyword != null) {
                    try {
                        sampleCBAStandard.setConcentration(Double.parseDouble(keyword.getValue()));
                    } catch (Exception x) {
                        // Ignore
                    }
                }
            }
        }

        // Refresh the table
        ConcentrationsTable.refresh();

    }

    @FXML
    void handleResetConcentrations(ActionEvent event) {

        // Get the list of samples
        ObservableList<SampleCBA> sampleList = ConcentrationsTable.getItems();

        // Blank flags and order are left as they are; only the concentrations go back to 0.
        sampleList.forEach(sampleCBA -> sampleCBA.setConcentration(0.0));

        // Refresh the table
        ConcentrationsTable.refresh();
    }
}
