package com.fensaza.plugins.vdj.javafx.panels.metrics;

import com.fensaza.plugins.vdj.classes.ExperimentVDJ;
import com.fensaza.plugins.vdj.context.ContextVDJ;
import com.fensaza.plugins.vdj.javafx.application.ApplicationController;
import com.fensaza.plugins.vdj.javafx.controllers.JavaFXController;
import com.fensaza.plugins.cba.javafx.graphing.LogarithmicNumberAxis;
import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixButton;
import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixComboBox;
import com.fensaza.plugins.vdj.javafx.utilities.JavaFXChartUtilities;
import com.fensaza.plugins.cba.utilities.MathUtilities;
import com.fensaza.plugins.vdj.vendors.bd.CellTypeMetricRhapsody;
import com.fensaza.plugins.vdj.vendors.bd.ChainTypeMetricRhapsody;
import com.fensaza.plugins.vdj.vendors.bd.OverallMetricRhapsody;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.Pane;

public abstract class MetricsPanelController extends JavaFXController {

    // Bar chart with category x-axis and logarithmic y-axis
    final BarChart<String,Number> MetricsBarChart = new BarChart<>(new CategoryAxis(), new LogarithmicNumberAxis());

    ContextVDJ context = ContextVDJ.getInstance();

    /**
     * Removes selected experiments from Experiments TableView
     * @param event
     */
    @FXML
    void handleRemoveExperiment(ActionEvent event) {
        // Remove selected experiments
        removeSelectedExperiments();
    }

    /**
     * Switches to next metrics data
     * @param event
     */
    @FXML
    void handleNextMetric(ActionEvent event) {
        // With no selection the index is -1, which differs from maxIndex, so the next call selects
        // index 0; with an empty list maxIndex is -1 and select(0) has nothing to pick.
        int selectedIndex = MetricsComboBox.getSelectionModel().getSelectedIndex();
        int maxIndex = MetricsComboBox.getItems().size() - 1;
        // If current selected index is not last index in ComboBox
        if(selectedIndex != maxIndex){
            // Select next item in box
            MetricsComboBox.getSelectionModel().select(selectedIndex + 1);
        }
        else{
            // Reselect first item in box
            MetricsComboBox.getSelectionModel().select(0);
        }
    }

    /**
     * Switches to previous metrics data
     * @param event
     */
    @FXML
    void handlePreviousMetric(ActionEvent event) {
        // With no selection the index is -1, so this selects index -2, which select ignores; with
        // three items and index 0 it wraps to index 2.
        int selectedIndex = MetricsComboBox.getSelectionModel().getSelectedIndex();
        int maxIndex = MetricsComboBox.getItems().size() - 1;
        // If current selected index is not first index in ComboBox
        if(selectedIndex != 0){
            // Select previous item in box
            MetricsComboBox.getSelectionModel().select(selectedIndex - 1);
        }
        else{
            // Reselect last item in box
            MetricsComboBox.getSelectionModel().select(maxIndex);
        }
    }

    /**
     * Initialize MetricsPanelController data
     * @param fxmlFileLocation
     * @param resources
     */
    public void initialize(URL fxmlFileLocation, ResourceBundle resources) {

        // Disable remove experiment button if nothing is selected
        RemoveExperimentButton.disableProperty().bind(ExperimentsTable.getSelectionModel().selectedItemProperty().isNull());

        // Configure the MetricsBarChart
        configureMetricsBarChart();

        // Configure the MetricsComboBox
        configureMetricsComboBox();

        // Update metrics data when selection changes
        ExperimentsTable.getSelectionModel().selectedItemProperty().addListener(((observable, oldValue, newValue) -> {
            // Update metrics chart based on selected metric type (e.g. Overall Metrics)
            updateMetricsLineChartData();
        }));

        // Turn animations off on MetricsBarChart
        MetricsBarChart.setAnimated(false);

        // Update table data with context experiments data
        ObservableList<ExperimentVDJ> experiments = context.getExperiments();
        // The table shares the context's list rather than a copy, so removing rows here also
        // removes the experiments from the context.
        ExperimentsTable.setItems(experiments);

        // Select first item
        ExperimentsTable.getSelectionModel().selectFirst();

        // Select multiple items
        ExperimentsTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

    }

    /**
     * Configure metrics combobox
     */
    private void configureMetricsComboBox() {
        // Create list with UI metric types
        ObservableList<String> metrics = FXCollections.observableArrayList();
        // These strings must match the case labels in updateMetricsLineChartData exactly; an
        // unmatched name falls through the switch and leaves the chart unchanged.
        metrics.add("Overall Metrics");
        metrics.add("Chain Type Metrics");
        metrics.add("Cell Type Metrics");

        MetricsComboBox.setItems(metrics);

        // Select first metric type item
        MetricsComboBox.getSelectionModel().selectFirst();

        // Update metrics chart based on selected metric type (e.g. Overall Metrics)
        MetricsComboBox.valueProperty().addListener(((observable, oldValue, newValue) -> {
            // Fires only when the value actually changes, so reselecting the current metric does
            // not redraw.
            updateMetricsLineChartData();
        }));
    }

    /**
     * Configure Metrics BarChart
     */
    private void configureMetricsBarChart(){

        // Add bar chart to MetricsBarChartPane
        MetricsBarChartPane.getChildren().setAll(MetricsBarChart);

        // Configure Experiments Table
        configureExperimentsTable();

        // Bar chart configurations. Reduce gap between bars
        MetricsBarChart.setBarGap(0);

        // Set the inter-category gap in pixels
        MetricsBarChart.setCategoryGap(4);

        // Set min width and height properties
        MetricsBarChart.minWidthProperty().bind(MetricsBarChartPane.widthProperty());
        // Binding the minimum sizes to the pane makes the chart fill it and grow with it; the
        // chart can never be smaller than the pane.
        MetricsBarChart.minHeightProperty().bind(MetricsBarChartPane.heightProperty());

    }

    /**
     * Computes upper y-bound for Metrics Bar Chart based on Points in Series data.
     */
    private void setMetricsBarChartYAxisUpperBound(){
        // The cast holds only because the chart is built with a LogarithmicNumberAxis as its
        // y-axis; changing that axis type makes this throw.
        LogarithmicNumberAxis yAxis = (LogarithmicNumberAxis) MetricsBarChart.getYAxis();

        ObservableList<XYChart.Series<String,Number>> data = MetricsBarChart.getData();

        // Starting at 0 means an empty chart, or one whose values are all zero or negative, passes
        // 0 to nextPowerOf10.
        double maxYValue = 0;

        // For each series
        for (XYChart.Series<String, Number> series : data) {

            // Get max Y value from all bars
            for (XYChart.Data datum : series.getData()) {
                // Every y value is assumed non-null; a null value throws here.
                Number yValue = (Number) datum.getYValue();

                // If new max y value
                if(maxYValue < yValue.doubleValue()){
                    maxYValue = yValue.doubleValue();
                }
            }
        }

        // Round max value up to the next power of 10 for the Y-Axis upper bound
        double nextValue = MathUtilities.nextPowerOf10(maxYValue);
        yAxis.setUpperBound(nextValue);

        // Called after the bound is set and the series are in place, since it works on the chart's
        // current data.
        JavaFXChartUtilities.addLegendSymbolHideData(MetricsBarChart);
    }

    /**
     * Method to update MetricsLineChartData based on MetricsComboBox selected value.
     */
    private void updateMetricsLineChartData(){

        // Get selected value
        String selectedMetric = MetricsComboBox.getValue();

        // If there is a box being selected
        if(selectedMetric != null){

            // Each case reloads the chart for one metric type; the strings mirror those added in
            // configureMetricsComboBox.
            switch (selectedMetric){
                case("Overall Metrics"):
                    setOverallMetricsData();
                    break;
                case("Chain Type Metrics"):
                    setChainTypeMetrics();
                    break;
                case("Cell Type Metrics"):
                    setCellTypeMetrics();
                    break;
            }
        }
    }
    /**
     * Selected chain type metrics
     */
    private void setChainTypeMetrics(){
        ObservableList<XYChart.Series<String,Number>> data = FXCollections.observableArrayList();
        for (ExperimentVDJ experimentVDJ : ExperimentsTable.getSelectionModel().getSelectedItems()) {
            XYChart.Series<String,Number> reads = new XYChart.Series<>();
            reads.setName(experimentVDJ.getName() + " Reads_CDR3_Valid_Putative_Corrected");
            XYChart.Series<String,Number> molecules = new XYChart.Series<>();
            molecules.setName(experimentVDJ.getName() + " Molecules_Corrected_Putative");
            for (ChainTypeMetricRhapsody metric : experimentVDJ.getChainTypeMetrics()) {
                reads.getData().add(new XYChart.Data<>(metric.getChainTypeNameProperty().getValue(), metric.getReadsCDR3ValidPutativeCorrected()));
                molecules.getData().add(new XYChart.Data<>(metric.getChainTypeNameProperty().getValue(), metric.getMoleculesCorrectedPutative()));
            }
            data.addAll(reads, molecules);
        }
        setMetricsData(data);
    }

    /**
     * Selected cell type metrics
     */
    private void setCellTypeMetrics(){
        ObservableList<XYChart.Series<String,Number>> data = FXCollections.observableArrayList();
        for (ExperimentVDJ experimentVDJ : ExperimentsTable.getSelectionModel().getSelectedItems()) {
            XYChart.Series<String,Number> cells = new XYChart.Series<>();
            cells.setName(experimentVDJ.getName() + " Number_cells");
            for (CellTypeMetricRhapsody metric : experimentVDJ.getCellTypeMetrics()) {
                cells.getData().add(new XYChart.Data<>(metric.getCellTypeNameProperty().getValue(), metric.getNumberCells()));
            }
            data.add(cells);
        }
        setMetricsData(data);
    }

    /**
     * Selected overall metrics
     */
    private void setOverallMetricsData(){
        ObservableList<XYChart.Series<String,Number>> data = FXCollections.observableArrayList();
        for (ExperimentVDJ experimentVDJ : ExperimentsTable.getSelectionModel().getSelectedItems()) {
            OverallMetricRhapsody metric = experimentVDJ.getOverallMetric();
            if (metric != null) {
                XYChart.Series<String,Number> series = new XYChart.Series<>();
                series.setName(experimentVDJ.getName());
                series.getData().add(new XYChart.Data<>("Reads_Cellular_Aligned_to_VDJ", metric.getReadsCellularAlignedToVDJ()));
                series.getData().add(new XYChart.Data<>("Reads_CDR3_Valid_Unfiltered", metric.getReadsCDR3ValidUnfiltered()));
                series.getData().add(new XYChart.Data<>("Reads_CDR3_Valid_Putative", metric.getReadsCD3RValidPutative()));
                series.getData().add(new XYChart.Data<>("Reads_CDR3_Valid_Putative_Corrected", metric.getReadsCDR3ValidPutativeCorrected()));
                series.getData().add(new XYChart.Data<>("Molecules_Unfiltered", metric.getMoleculesUnfiltered()));
                series.getData().add(new XYChart.Data<>("Molecules_Corrected_Putative", metric.getMoleculesCorrectedPutative()));
                data.add(series);
            }
        }
        setMetricsData(data);
    }

    /**
     * Shows the series in the bar chart and fits the logarithmic axis to them.
     */
    private void setMetricsData(ObservableList<XYChart.Series<String,Number>> data){
        MetricsBarChart.setData(data);
        setMetricsBarChartYAxisUpperBound();
    }
    @FXML
    private JFoenixButton AddExperimentButton;

    @FXML
    private JFoenixButton RemoveExperimentButton;

    @FXML
    private TableView<ExperimentVDJ> ExperimentsTable;

    @FXML
    private JFoenixButton PreviousMetricButton;

    @FXML
    private JFoenixComboBox<String> MetricsComboBox;

    @FXML
    private JFoenixButton NextMetricButton;

    @FXML
    private Pane MetricsBarChartPane;

    /**
     * Configures experiments table data for each column
     */
    private void configureExperimentsTable() {
        // Setup column's default values
        TableColumn<ExperimentVDJ, String> experimentNameColumn = new TableColumn<>("Name");
        experimentNameColumn.setPrefWidth(200);
        experimentNameColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        // The cell reads the experiment's name property, so renames made elsewhere show here too.
        experimentNameColumn.setCellValueFactory(param -> param.getValue().getNameProperty());

        experimentNameColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        // The row index is taken from the edit position in the table's own item list, which is the
        // context's experiment list.
        experimentNameColumn.setOnEditCommit(event -> {
            // Set the current experiment VDJ's name to new value
            ExperimentVDJ experimentVDJ = event.getTableView().getItems().get(event.getTablePosition().getRow());
            experimentVDJ.setName(event.getNewValue());
        });

        // Setup column's default values
        TableColumn<ExperimentVDJ, String> metricsFileColumn = new TableColumn<>("Metrics FILEML");
        metricsFileColumn.setPrefWidth(100);
        metricsFileColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        metricsFileColumn.setCellValueFactory(param -> param.getValue().getMetricsFileNameProperty());

        // Setup column's default values
        TableColumn<ExperimentVDJ, ExperimentVDJ> analyzeExperimentColumn = new TableColumn<>("Analyze");
        analyzeExperimentColumn.setPrefWidth(100);
        analyzeExperimentColumn.setStyle("-fx-alignment: CENTER;");
        analyzeExperimentColumn.setCellFactory(col -> {
            // Configure button in column
            JFoenixButton button = new JFoenixButton("ANALYZE");

            // Format cell
            TableCell<ExperimentVDJ,ExperimentVDJ> addCell = new TableCell<ExperimentVDJ, ExperimentVDJ>(){
                @Override
                protected void updateItem(ExperimentVDJ item, boolean empty) {
                    super.updateItem(item, empty);
                    // Cells are reused across rows, so the graphic must be cleared for empty rows
                    // or a stale button stays visible.
                    if (!empty)
                    {
                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        setGraphic(button);
                    }
                    else
                    {
                        setGraphic(null);
                    }
                }
            };

            // The button is created once per cell, not per row, so on click it first selects the
            // row the cell currently shows and then opens that experiment.
            button.setOnAction(event -> {
                ExperimentsTable.getSelectionModel().clearAndSelect(addCell.getIndex());
                setCurrentExperiment();
            });

            return addCell;
        });



        // Make the Experiments Table editable
        ExperimentsTable.setEditable(true);

        // Add columns to table
        ExperimentsTable.getColumns().setAll(experimentNameColumn, metricsFileColumn,analyzeExperimentColumn);

    }

    /**
     * Uses getSelectedItem, which under MULTIPLE selection returns only the most recently selected
     * row; with no selection nothing happens.
     */
    private void setCurrentExperiment() {
        // Get the current experiment
        ExperimentVDJ experimentVDJ = ExperimentsTable.getSelectionModel().getSelectedItem();

        // If an experiment was selected
        if(experimentVDJ != null){

            // Switch panels to experiment metadata panel
            context.setExperiment(experimentVDJ);
            // The experiment must be set on the context before the panel switch so the metadata
            // panel reads the new experiment when it is shown.
            context.setCurrentPanel(ApplicationController.PanelType.METADATA);
        }
    }

    /**
     * Handles add experiment button click
     * @param event
     */
    @FXML
    void handleAddExperiment(ActionEvent event) {
        // Opens the create experiment modal
        context.setCurrentModal(ApplicationController.ModalType.CREATE_EXPERIMENT);
    }

    /**
     * Removes selected experiments
     */
    private void removeSelectedExperiments(){
        // The list comes from the selection model and changes as rows are removed, so removeAll
        // works against a shrinking view; copy it first if removal ever proceeds item by item.
        ObservableList<ExperimentVDJ> experiments = ExperimentsTable.getSelectionModel().getSelectedItems();
        // If there are experiments selected
        if(experiments != null){
            // Remove the items selected
            ExperimentsTable.getItems().removeAll(experiments);
        }
    }

}
