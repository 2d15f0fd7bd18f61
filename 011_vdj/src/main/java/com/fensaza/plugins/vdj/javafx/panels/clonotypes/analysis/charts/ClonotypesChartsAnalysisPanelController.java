/*
 * Draws a chart of the shared clonotype list in a JavaFX panel, with the chart kind and the
 * grouping attribute picked from two combo boxes; a change to either selection or to the clonotype
 * list rebuilds the chart. updateChartType dispatches to setBarChart or setPieChart, which each
 * create an empty chart and pass it to getBarChartData or getPieChartData. Those methods copy the
 * current clonotypes, compute the data on a background thread, and post the result back to the FX
 * thread, where setChart or setPieChart(PieChart) puts the chart in GraphPane. The shared counter
 * chartRequest tags each run so that only the newest run's result is shown. Bar segments get a
 * context menu that opens the clonotype's population graph or narrows the shared list to that
 * clonotype.
 */
package com.fensaza.plugins.vdj.javafx.panels.clonotypes.analysis.charts;

import com.fensaza.plugins.vdj.classes.CellVDJ;
import com.fensaza.plugins.vdj.classes.ClonotypeVDJ;
import com.fensaza.plugins.vdj.classes.PopulationVDJ;
import com.fensaza.plugins.vdj.javafx.controllers.JavaFXController;
import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixButton;
import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixComboBox;
import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixProgressBar;
import com.fensaza.plugins.vdj.javafx.panels.clonotypes.context.ContextClonotypes;
import com.fensaza.plugins.vdj.javafx.utilities.ComboBoxUtilities;
import com.fensaza.plugins.vdj.javafx.utilities.JavaFXChartUtilities;
import com.treestar.fensaza.core.nodes.PopNode;

import java.net.URL;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.Chart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class ClonotypesChartsAnalysisPanelController extends JavaFXController
{
    /**
     * Shared context singleton: it supplies the clonotypes to chart and the flag that shows the
     * selectors, and the "Open Clonotype" menu item writes back into it.
     */
    ContextClonotypes contextClonotypes = ContextClonotypes.getInstance();

    private Chart DataChart;

    /**
     * Incremented at the start of each data run. Each worker keeps its own number and applies its
     * result only if the counter still equals it, so a slower earlier run cannot overwrite a newer
     * chart.
     */
    private int chartRequest;

    /**
     * Visible while a worker thread is computing chart data.
     */
    @FXML
    private JFoenixProgressBar ProgressBar;

    @FXML
    private JFoenixComboBox<ChartType> ChartTypeCombobox;

    @FXML
    private JFoenixComboBox<AxisType> XAxisCombobox;

    @FXML
    private JFoenixButton PreviousXAxisButton;

    @FXML
    private JFoenixButton NextXAxisButton;

    @FXML
    private VBox ChartTypeVBox;

    @FXML
    private VBox XAxisVBox;

    @FXML
    private Pane GraphPane;

    /**
     * These four handlers only move a combo selection. The value listeners added in initialize do
     * the redraw.
     */
    @FXML
    void handleNextChartType(ActionEvent event) {
        ComboBoxUtilities.nextItem(ChartTypeCombobox);
    }

    @FXML
    void handleNextXAxis(ActionEvent event) {
        ComboBoxUtilities.nextItem(XAxisCombobox);
    }

    @FXML
    void handlePreviousChartType(ActionEvent event) {
        ComboBoxUtilities.previousItem(ChartTypeCombobox);
    }

    @FXML
    void handlePreviousXAxis(ActionEvent event) {
        ComboBoxUtilities.previousItem(XAxisCombobox);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle)
    {
        // The list is filled and the first item selected before the listener is added, so this
        // initial selection does not start a run; the explicit updateChartType call below draws
        // the first chart.
        ChartTypeCombobox.setItems(FXCollections.observableArrayList(ChartType.values()));
        ChartTypeCombobox.getSelectionModel().selectFirst();
        ChartTypeCombobox.valueProperty().addListener((observable, oldValue, newValue) -> updateChartType());

        XAxisCombobox.setItems(FXCollections.observableArrayList(AxisType.values()));
        XAxisCombobox.getSelectionModel().selectFirst();
        // The axis selection also goes through updateChartType, because both chart builders read
        // XAxisCombobox when they start.
        XAxisCombobox.valueProperty().addListener((observable, oldValue, newValue) -> updateChartType());

        // Replacing the shared clonotype list recomputes the chart for the new list.
        contextClonotypes.getClonotypesProperty().addListener((observable, oldValue, newValue) -> updateChartType());

        // Both selector boxes follow the context flag, so they are hidden while it is false.
        ChartTypeVBox.visibleProperty().bind(contextClonotypes.showSelectionControlsProperty());
        XAxisVBox.visibleProperty().bind(contextClonotypes.showSelectionControlsProperty());

        updateChartType();

        // This runs before the worker's queued runLater call, so the progress bar still appears
        // once that call executes on the FX thread.
        ProgressBar.setVisible(false);
    }

    private void updateChartType()
    {
        // Only BAR and PIE have builders. Each call creates a new chart object instead of reusing
        // the one on screen.
        ChartType chartType = ChartTypeCombobox.getValue();
        switch(chartType)
        {
            case BAR:
                setBarChart();
                break;
            case PIE:
                setPieChart();
                break;
        }
    }

    /**
     * PIE is listed first, so selectFirst in initialize makes a pie chart the initial view.
     */
    private enum ChartType
    {
        PIE, BAR
    }

    /**
     * Each constant maps to one CellVDJ attribute in getClonotypeXAxis. toString supplies the axis
     * label and the chart title, and VARIABLE is the initial selection.
     */
    private enum AxisType
    {
        VARIABLE,
        DIVERSITY,
        JOINING,
        CONSTANT,
        CDR3,
        CDR3_LENGTH,
        MOLECULES,
        READS,
        CHAIN,
        TYPE,
        CELL_TYPE
        {
            // Gives a spaced label in place of the enum name. CDR3_LENGTH has no override and
            // shows its name as written.
            @Override
            public String toString() {
                return "CELL TYPE";
            }
        },
    }

    /**
     * Sizes the bar chart to GraphPane through bindings, so it follows pane resizes, and turns off
     * animation and grid lines before showing it.
     */
    private void setChart(XYChart chart)
    {
        chart.prefHeightProperty().bind(GraphPane.heightProperty());
        chart.prefWidthProperty().bind(GraphPane.widthProperty());
        chart.setHorizontalGridLinesVisible(false);
        chart.setVerticalGridLinesVisible(false);
        chart.setAnimated(false);

        // Hide the legend when there are too many series to list
        int itemSize = chart.getData().size();
        // Each series is one clonotype, so 30 clonotypes keep the legend and 31 hide it.
        chart.setLegendVisible(itemSize <= 30);

        // Replaces any earlier chart, so the pane holds one chart at a time.
        GraphPane.getChildren().clear();
        GraphPane.getChildren().setAll(chart);
    }

    /**
     * Pie counterpart of setChart. The title is taken from the axis selection at the moment the
     * result is shown.
     */
    private void setPieChart(PieChart chart)
    {
        chart.prefHeightProperty().bind(GraphPane.heightProperty());
        chart.prefWidthProperty().bind(GraphPane.widthProperty());
        chart.setAnimated(false);
        chart.setLegendVisible(true);

        AxisType axisType = XAxisCombobox.getValue();
        chart.setTitle(axisType.toString());

        GraphPane.getChildren().clear();
        GraphPane.getChildren().setAll(chart);
    }

    /**
     * Reduces one chain's record to the category text for the chosen attribute. Numeric attributes
     * become decimal strings, so a 12-character CDR3 yields the category "12". The null from the
     * default branch is treated as "no value" by callers.
     */
    private String getClonotypeXAxis(CellVDJ cellVDJ, AxisType axisType)
    {
        switch(axisType)
        {
            case VARIABLE: return cellVDJ.getVariable();

            case DIVERSITY: return cellVDJ.getDiversity();

            case JOINING : return cellVDJ.getJoining();

            case CONSTANT : return cellVDJ.getConstant();

            case CDR3 : return cellVDJ.getCDR3();

            case CDR3_LENGTH : return cellVDJ.getCDR3().length() + "";

            case MOLECULES: return cellVDJ.getMolecules() + "";

            case READS: return cellVDJ.getReads() + "";

            case CHAIN: return cellVDJ.getChain().toString();

            case TYPE: return cellVDJ.getType().toString();

            case CELL_TYPE: return cellVDJ.getCellType();

            default: break;
        }

        return null;
    }

    /**
     * Only sets up axes and titles. The chart stays off screen until getBarChartData's worker
     * delivers data and the request check passes.
     */
    private void setBarChart()
    {
        CategoryAxis xAxis = new CategoryAxis();
        AxisType axisType = XAxisCombobox.getValue();
        xAxis.setLabel(axisType.toString());

        NumberAxis yAxis = new NumberAxis();
        yAxis.setLabel("COUNT");

        StackedBarChart<String, Number> barChart = new StackedBarChart<>(xAxis, yAxis);
        barChart.setCategoryGap(3.0);
        barChart.setTitle(axisType.toString());

        getBarChartData(barChart);
    }

    /**
     * Bar nodes exist only after the data is attached to the chart, so this runs after setData.
     * Points without a node are skipped.
     */
    private void addSeriesOnClick(XYChart<String, Number> chart)
    {
        for(XYChart.Series<String, Number> series : chart.getData())
        {
            for(XYChart.Data<String, Number> data : series.getData())
            {
                Node node = data.getNode();

                if(node != null)
                {
                    node.setCursor(Cursor.HAND);
                    node.setOnContextMenuRequested((event -> {

                        // getSeries stores the owning clonotype as each point's extra value, so
                        // both menu actions act on that clonotype.
                        ClonotypeVDJ clonotypeVDJ = (ClonotypeVDJ) data.getExtraValue();

                        ContextMenu menu = new ContextMenu();

                        MenuItem openPopulation = new MenuItem("Open Population");
                        openPopulation.setOnAction(actionEvent -> openClonotypePopulation(clonotypeVDJ));
                        menu.getItems().add(openPopulation);
                        // The population entry stays in the menu but is greyed out for clonotypes
                        // that are not gated.
                        openPopulation.setDisable(! clonotypeVDJ.isGated());

                        MenuItem openClonotype = new MenuItem("Open Clonotype");
                        // Replaces the shared list with a one-element list holding just this
                        // clonotype.
                        openClonotype.setOnAction(actionEvent -> contextClonotypes.setClonotypes(FXCollections.observableArrayList(clonotypeVDJ)));
                        menu.getItems().add(openClonotype);

                        menu.show(node, event.getScreenX(), event.getScreenY());
                    }));
                }
            }
        }
    }

    /**
     * Each link from clonotype to population to PopNode is checked, and nothing happens if any
     * link is null.
     */
    private void openClonotypePopulation(ClonotypeVDJ clonotypeVDJ)
    {
        if(clonotypeVDJ != null)
        {
            PopulationVDJ populationVDJ = clonotypeVDJ.getPopulation();
            if(populationVDJ != null)
            {
                PopNode popNode = populationVDJ.getPopNode();
                if(popNode != null)
                {
                    popNode.openOriginalGraph();
                }
            }
        }
    }

    /**
     * Builds one series per clonotype, named by its CDR3 pair, with up to two bars: the
     * heavy-chain attribute and the light-chain attribute, each as tall as the clonotype's total
     * cell count. For example, a 7-cell clonotype whose chains share one value gets a single bar
     * of 7. The method returns null when neither chain has a non-blank value.
     */
    private XYChart.Series getSeries(ClonotypeVDJ clonotypeVDJ, AxisType axisType)
    {
        XYChart.Series<String, Number> series = new XYChart.Series<>();

        series.setName(clonotypeVDJ.getPrimarySecondaryCDR3());
        Number cellCount = clonotypeVDJ.getCellsCount();
        CellVDJ primaryCellVDJ = clonotypeVDJ.getHeavy();
        String primaryAttribute = getClonotypeXAxis(primaryCellVDJ, axisType);
        boolean primaryValid = (primaryAttribute != null) && ! primaryAttribute.trim().isEmpty();

        if(primaryValid)
        {
            XYChart.Data<String, Number> primaryData = new XYChart.Data<>(primaryAttribute, cellCount);
            series.getData().add(primaryData);
            primaryData.setExtraValue(clonotypeVDJ);
        }

        CellVDJ secondaryCellVDJ = clonotypeVDJ.getLight();
        String secondaryAttribute = getClonotypeXAxis(secondaryCellVDJ, axisType);
        boolean secondaryValid = (secondaryAttribute != null) && ! secondaryAttribute.trim().isEmpty();

        // The comparison ignores case, so values that differ only in case give one bar. If the
        // primary value is null the comparison is false and the light-chain bar is still added.
        if(secondaryValid && ! secondaryAttribute.equalsIgnoreCase(primaryAttribute))
        {
            XYChart.Data<String, Number> secondaryData = new XYChart.Data<>(secondaryAttribute, cellCount);
            series.getData().add(secondaryData);
            secondaryData.setExtraValue(clonotypeVDJ);
        }

        if(! primaryValid && ! secondaryValid)
        {
            return null;
        }

        return series;
    }

    /**
     * The clonotype list is copied on the FX thread, so the worker iterates a fixed snapshot even
     * if the context list changes while it runs.
     */
    private void getBarChartData(XYChart chart)
    {
        AxisType axisType = XAxisCombobox.getValue();
        ObservableList<ClonotypeVDJ> clonotypes = FXCollections.observableArrayList(contextClonotypes.getClonotypes());
        int request = ++chartRequest;
        Task<Void> task = new Task<>()
        {
            @Override
            protected Void call()
            {
                // call() runs off the FX thread, so every UI change is posted with runLater.
                Platform.runLater(() -> {
                  ProgressBar.setVisible(true);
                });

                // Built in a detached list and attached to the chart only inside the FX-thread
                // block below.
                ObservableList<XYChart.Series<String, Number>> data = FXCollections.observableArrayList();

                for(ClonotypeVDJ clonotypeVDJ : clonotypes)
                {
                    XYChart.Series series = getSeries(clonotypeVDJ, axisType);
                    if(series != null)
                    {
                        data.add(series);
                    }
                }

                // Runs on the FX thread after the worker finishes; the chart type may have changed
                // meanwhile, so data is only applied when the combo box still shows BAR and no
                // newer chart run has started; a stale result is dropped.
                Platform.runLater(() -> {

                    ChartType chartType = ChartTypeCombobox.getValue();

                    if((request == chartRequest) && (chartType != null) && (chartType == ChartType.BAR))
                    {
                        chart.setData(data);
                        JavaFXChartUtilities.addBarChartDataTooltips(chart);
                        addSeriesOnClick(chart);
                        setChart(chart);
                    }

                    // The bar is hidden whether the result was applied or dropped.
                    if(ProgressBar.isVisible())
                    {
                        ProgressBar.setVisible(false);
                    }
                });
                return null;
            }
        };

        // Each request starts its own thread. Older threads are not cancelled; their results are
        // dropped by the request check.
        new Thread(task).start();
    }

    /**
     * Adds up cell counts per attribute value across all clonotypes: if two clonotypes with 3 and
     * 5 cells share heavy-chain value X, the slice for X is 8.0. A clonotype contributes to each
     * distinct value of its two chains, as in getSeries.
     */
    private void getPieChartData(PieChart chart)
    {
        AxisType axisType = XAxisCombobox.getValue();
        ObservableList<ClonotypeVDJ> clonotypes = FXCollections.observableArrayList(contextClonotypes.getClonotypes());
        int request = ++chartRequest;
        Task<Void> task = new Task<>()
        {
            @Override
            protected Void call()
            {
                Platform.runLater(() -> {
                    ProgressBar.setVisible(true);
                });

                HashMap<String, Number> attributesMap = new HashMap<>();

                for(ClonotypeVDJ clonotypeVDJ : clonotypes)
                {
                    Number cellCount = clonotypeVDJ.getCellsCount();

                    CellVDJ primaryCellVDJ = clonotypeVDJ.getHeavy();
                    String primaryAttribute = getClonotypeXAxis(primaryCellVDJ, axisType);
                    boolean primaryValid = (primaryAttribute != null) && ! primaryAttribute.trim().isEmpty();

                    if(primaryValid)
                    {
                        if(attributesMap.containsKey(primaryAttribute))
                        {
                            Number currentCount = attributesMap.get(primaryAttribute);
                            // A key seen for the first time keeps the original Number. Later
                            // additions store a double sum.
                            Number newCount = currentCount.doubleValue() + cellCount.doubleValue();
                            attributesMap.put(primaryAttribute, newCount);
                        }
                        else
                        {
                            attributesMap.put(primaryAttribute, cellCount);
                        }
                    }

                    CellVDJ secondaryCellVDJ = clonotypeVDJ.getLight();
                    String secondaryAttribute = getClonotypeXAxis(secondaryCellVDJ, axisType);
                    boolean secondaryValid = (secondaryAttribute != null) && ! secondaryAttribute.trim().isEmpty();

                    // Applies the same case-insensitive duplicate rule as getSeries, so one
                    // clonotype never counts twice toward a single value.
                    if(secondaryValid && ! secondaryAttribute.equalsIgnoreCase(primaryAttribute))
                    {
                        if(attributesMap.containsKey(secondaryAttribute))
                        {
                            Number currentCount = attributesMap.get(secondaryAttribute);
                            Number newCount = currentCount.doubleValue() + cellCount.doubleValue();
                            attributesMap.put(secondaryAttribute, newCount);
                        }
                        else
                        {
                            attributesMap.put(secondaryAttribute, cellCount);
                        }
                    }
                }

                ObservableList<PieChart.Data> data = FXCollections.observableArrayList();

                // Slices follow HashMap iteration order, so they are not sorted by name or size.
                for(String attributeKey : attributesMap.keySet())
                {
                    Number count = attributesMap.get(attributeKey);

                    PieChart.Data dataPoint = new PieChart.Data(attributeKey, count.doubleValue());
                    data.add(dataPoint);
                }

                Platform.runLater(() -> {

                    ChartType chartType = ChartTypeCombobox.getValue();

                    // The check is the same as in the bar worker, but accepts only PIE.
                    if((request == chartRequest) && (chartType != null) && (chartType == ChartType.PIE))
                    {
                        chart.setData(data);
                        JavaFXChartUtilities.addPieChartDataTooltips(chart);
                        setPieChart(chart);
                    }

                    if(ProgressBar.isVisible())
                    {
                        ProgressBar.setVisible(false);
                    }
                });
                return null;
            }
        };

        new Thread(task).start();
    }

    /**
     * No-argument entry point used by updateChartType. It creates an empty pie chart and leaves
     * filling and showing it to the worker.
     */
    private void setPieChart()
    {
        PieChart pieChart = new PieChart();
        getPieChartData(pieChart);
    }

    private void setAreaChart(){}

    private void setLineChart(){}

    private void setBubbleChart(){}

    private void setScatterChart(){}
}
