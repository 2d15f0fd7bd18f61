/*
 * Counts the cell records of the context populations by one chosen cell attribute and draws the
 * counts as a stacked bar chart or a pie chart. A change of chart type, of attribute or of the
 * populations property calls updateChartType. That call builds a new empty chart, stores it in
 * DataChart and starts a background task to tally the data. The task hands its result back to the
 * FX thread, which installs it only if the selected type still matches and the chart is still the
 * one in DataChart. Bar charts keep one colored series per population, while pie charts merge
 * counts across populations per attribute value.
 */
package com.fensaza.plugins.vdj.javafx.panels.populations.analysis.charts;

import com.fensaza.plugins.vdj.classes.CellVDJ;
import com.fensaza.plugins.vdj.classes.PopulationVDJ;
import com.fensaza.plugins.vdj.javafx.controllers.JavaFXController;
import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixComboBox;
import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixProgressBar;
import com.fensaza.plugins.vdj.javafx.panels.populations.context.ContextPopulationsPanel;
import com.fensaza.plugins.vdj.javafx.utilities.ComboBoxUtilities;
import com.fensaza.plugins.vdj.javafx.utilities.JavaFXChartUtilities;
import com.fensaza.plugins.vdj.javafx.utilities.JavaFXStylingUtilities;
import com.sun.javafx.charts.Legend;
import com.treestar.fensaza.core.nodes.PopNode;

import java.net.URL;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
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
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * <p>
 * Panel that charts the cell attributes of the context populations as a bar or pie chart.
 */
public class PopulationsChartsAnalysisPanelController extends JavaFXController {

    // region Private Fields
    ContextPopulationsPanel contextPopulations = ContextPopulationsPanel.getInstance();

    /**
     * Latest chart requested by updateChartType. Each background task compares its own chart
     * against this field before installing, so an older task that finishes late is dropped and
     * cannot replace a newer chart.
     */
    private Chart DataChart;
    // endregion

    // region FX Injected

    @FXML
    private JFoenixProgressBar ProgressBar;

    /**
     * Filled from ChartType in initialize. Every value change redraws through updateChartType.
     */
    @FXML
    private JFoenixComboBox<ChartType> ChartTypeCombobox;

    /**
     * Filled from AxisType. getClonotypeXAxis reads it once per cell inside the background task,
     * and the chart title and axis label are also taken from it.
     */
    @FXML
    private JFoenixComboBox<AxisType> XAxisCombobox;

    /**
     * Visible only while the context populations panel shows its selection controls, through a
     * binding made in initialize.
     */
    @FXML
    private VBox ChartTypeVBox;

    @FXML
    private VBox XAxisVBox;

    /**
     * Host for the current chart. setChart and setPieChart replace its children, so at most one
     * chart is shown.
     */
    @FXML
    private Pane GraphPane;
    // endregion

    // region Event Handling Methods
    @FXML
    void handleNextChartType(ActionEvent event) {
        // Any change of the selected value fires the listener registered in initialize, which
        // rebuilds the chart.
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
    // endregion

    // region FX Initialize Methods

    /**
     * The initialize() method is called when the controller is created
     * from its associated FXML file.
     *
     * @param location  location to resolve the relative path for the root object, or null if unknown
     * @param resources resources used to localize the root object, or null if the root object was not
     *                  localized
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // The first item is selected before the listener is attached, so filling the box does not
        // start a redraw. The one initial draw happens at the explicit call further down.
        ChartTypeCombobox.setItems(FXCollections.observableArrayList(ChartType.values()));
        ChartTypeCombobox.getSelectionModel().selectFirst();

        ChartTypeCombobox.valueProperty().addListener((ChangeListener<ChartType>) (observable, oldValue,
                newValue) -> updateChartType());

        // The first AxisType, VARIABLE, becomes the default attribute.
        XAxisCombobox.setItems(FXCollections.observableArrayList(AxisType.values()));
        XAxisCombobox.getSelectionModel().selectFirst();

        XAxisCombobox.valueProperty().addListener((ChangeListener<AxisType>) (observable, oldValue,
                newValue) -> updateChartType());

        // Changes to the populations property also redraw, so the chart follows the context
        // populations.
        contextPopulations.getPopulationsProperty()
                .addListener((ChangeListener<ObservableList<PopulationVDJ>>) (observable, oldValue,
                        newValue) -> updateChartType());

        // Initial draw. Both boxes must already hold a value here, because switching on a null
        // enum throws NullPointerException.
        updateChartType();

        ChartTypeVBox.visibleProperty().bind(contextPopulations.showSelectionControlsProperty());
        XAxisVBox.visibleProperty().bind(contextPopulations.showSelectionControlsProperty());

        // The bar starts hidden, and nothing in this class makes it visible.
        ProgressBar.setVisible(false);
    }

    /**
     * Builds a fresh chart on every call rather than updating the old one. Concurrent requests are
     * resolved by the DataChart check in the background tasks.
     */
    private void updateChartType() {
        ChartType chartType = ChartTypeCombobox.getValue();
        switch (chartType) {
            case BAR:
                setBarChart();
                break;
            case PIE:
                setPieChart();
                break;
            default:
                break;
        }
    }

    /**
     * Makes an XY chart fill GraphPane through size bindings, with no grid lines, no animation, a
     * visible legend and a white background. The chart then becomes the pane's only child.
     */
    private void setChart(final XYChart chart) {
        chart.prefHeightProperty().bind(GraphPane.heightProperty());
        chart.prefWidthProperty().bind(GraphPane.widthProperty());

        chart.setHorizontalGridLinesVisible(false);
        chart.setVerticalGridLinesVisible(false);
        chart.setAnimated(false);
        chart.setLegendVisible(true);

        chart.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));

        GraphPane.getChildren().clear();
        GraphPane.getChildren().setAll(chart);
    }

    /**
     * Pie counterpart of setChart. The title is read from the attribute selection at install time,
     * not at the time the request was made.
     */
    private void setPieChart(final PieChart chart) {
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
     * Turns the selected attribute of one cell into the category text. Numeric attributes become
     * decimal strings, so for CDR3_LENGTH a CDR3 of "CASSL" gives "5". Null or blank results are
     * skipped by both data builders.
     */
    private String getClonotypeXAxis(CellVDJ cellVDJ) {
        AxisType axisType = XAxisCombobox.getValue();

        switch (axisType) {
            case VARIABLE:
                return cellVDJ.getVariable();
            case DIVERSITY:
                return cellVDJ.getDiversity();
            case JOINING:
                return cellVDJ.getJoining();
            case CONSTANT:
                return cellVDJ.getConstant();
            case CDR3:
                return cellVDJ.getCDR3();
            case CDR3_LENGTH:
                return cellVDJ.getCDR3().length() + "";
            case MOLECULES:
                return cellVDJ.getMolecules() + "";
            case READS:
                return cellVDJ.getReads() + "";
            case CHAIN:
                return cellVDJ.getChain().toString();
            case TYPE:
                return cellVDJ.getType().toString();
            case CELL_TYPE:
                return cellVDJ.getCellType();
        }

        return null;
    }

    /**
     * The y axis is a count because each cell adds a point of value 1 and points stack. The chart
     * stays off screen until getBarChartData's task installs it.
     */
    private void setBarChart() {
        CategoryAxis xAxis = new CategoryAxis();
        AxisType axisType = XAxisCombobox.getValue();
        xAxis.setLabel(axisType.toString());

        NumberAxis yAxis = new NumberAxis();
        yAxis.setLabel("COUNT");

        StackedBarChart barChart = new StackedBarChart(xAxis, yAxis);
        // Gap between category columns, in pixels.
        barChart.setCategoryGap(3.0f);

        barChart.setTitle(axisType.toString());

        getBarChartData(barChart);
    }

    /**
     * Colors each legend symbol with its population's color. It looks for the Legend among the
     * chart's children and matches legend item text against population names. It runs after
     * setData, so the legend items reflect the series, and names missing from colorMap keep their
     * default symbol style.
     */
    private void addBarChartLegendColor(final XYChart chart, HashMap<String, Color> colorMap) {
        for (Node n : chart.getChildrenUnmodifiable()) {
            if (n instanceof Legend) {

                Legend legend = (Legend) n;

                for (Legend.LegendItem legendItem : legend.getItems()) {

                    String populationName = legendItem.getText();
                    if (colorMap.containsKey(populationName)) {
                        Color color = colorMap.get(populationName);
                        legendItem.getSymbol().setStyle(JavaFXStylingUtilities.getBackgroundColorStyle(getColorHex
                                (color)));
                    }

                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void getBarChartData(final XYChart chart) {

        // Set on the calling FX thread before the task starts, so the check in runLater sees this
        // chart as current until a later request replaces it.
        DataChart = chart;

        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {

                // Built off the FX thread and passed to the FX thread only through runLater below.
                ObservableList<XYChart.Series<String, Number>> data = FXCollections.observableArrayList();
                ObservableList<PopulationVDJ> populations = contextPopulations.getPopulations();

                HashMap<String, Color> colorMap = new HashMap<String, Color>();

                for (PopulationVDJ populationVDJ : populations) {
                    XYChart.Series<String, Number> series = getSeries(populationVDJ);
                    if (series != null) {
                        data.add(series);
                    }

                    // Keyed by population name, so two populations with the same name share the
                    // color of the later one.
                    colorMap.put(populationVDJ.getPopulationName(), populationVDJ.getColor());
                }

                Platform.runLater(() -> {
                    ChartType chartType = ChartTypeCombobox.getValue();

                    // Drops the result if the user has switched to the pie chart or a newer
                    // request has replaced DataChart.
                    if (chartType == null || chartType != ChartType.BAR || chart != DataChart) {
                        return;
                    }

                    // setData must come first. Bar nodes exist only after the data is in the
                    // chart, and the tooltip, click and color steps below depend on those nodes.
                    chart.setData(data);

                    JavaFXChartUtilities.addBarChartDataTooltips(chart);
                    addSeriesOnClick(chart);
                    setChart(chart);

                    addBarChartLegendColor(chart, colorMap);
                });

                return null;
            }
        };

        // A new thread is started per request, so several tasks can run at once. The DataChart
        // check keeps only the latest result.
        new Thread(task).start();
    }

    /**
     * Builds one series named after the population. For example, cells with variable genes TRBV1,
     * TRBV1 and TRBV2 give three points that show as a bar of 2 at TRBV1 and 1 at TRBV2.
     */
    private XYChart.Series<String, Number> getSeries(final PopulationVDJ populationVDJ) {
        XYChart.Series<String, Number> series = new XYChart.Series<String, Number>();
        series.setName(populationVDJ.getPopulationName());

        // Every kept cell record adds a data point of height 1. Points are stacked by category
        // within the series.
        ObservableList<CellVDJ> cells = populationVDJ.getCells();
        for (CellVDJ cellVDJ : cells) {
            String primaryAttribute = getClonotypeXAxis(cellVDJ);
            boolean primaryValid = primaryAttribute != null && !primaryAttribute.trim().isEmpty();

            if (primaryValid) {
                XYChart.Data<String, Number> primaryData = new XYChart.Data<String, Number>(primaryAttribute,
                        1);
                // Carries the population on each point so the click handler and the coloring step
                // can find it.
                primaryData.setExtraValue(populationVDJ);
                series.getData().add(primaryData);
            }
        }

        return series;
    }

    /**
     * Gives each drawn bar a right-click menu that opens its population, plus a hand cursor. It
     * also fills the bar with the population color. Points whose node is still null are skipped.
     */
    private void addSeriesOnClick(final XYChart<String, Number> chart) {
        for (XYChart.Series<String, Number> series : chart.getData()) {
            for (XYChart.Data<String, Number> data : series.getData()) {
                Node node = data.getNode();
                if (node != null) {
                    // The extra value was set in getSeries, so it is a PopulationVDJ or null.
                    PopulationVDJ populationVDJ = (PopulationVDJ) data.getExtraValue();

                    // Add Context Menu Action

                    node.setOnContextMenuRequested(event -> {
                        if (populationVDJ == null) {
                            return;
                        }

                        ContextMenu menu = new ContextMenu();
                        MenuItem openPopulation = new MenuItem("Open Population");
                        openPopulation.setOnAction(action -> openClonotypePopulation(populationVDJ));

                        menu.getItems().add(openPopulation);
                        menu.show(node, event.getScreenX(), event.getScreenY());
                    });
                    node.setCursor(Cursor.HAND);

                    // Apply Population Color

                    if (populationVDJ == null) {
                        continue;
                    }

                    // Called only from the bar path after the BAR check, so this yields the bar
                    // fill property.
                    String stylePrefix = getChartNodeStylePrefix();

                    Color color = populationVDJ.getColor();
                    if (color == null) {
                        continue;
                    }

                    String colorHex = getColorHex(color);
                    if (!colorHex.isEmpty()) {
                        node.setStyle(stylePrefix + colorHex);
                    }
                }
            }
        }
    }

    /**
     * The %08x format pads to eight lowercase hex digits and prints negative ints in two's
     * complement, so the result always has eight digits. For example, 0x0000ffff becomes
     * "#0000ffff".
     */
    private String getColorHex(Color color) {
        // Color.hashCode() packs the color as RRGGBBAA
        return "#" + String.format("%08x", color.hashCode());
    }

    /**
     * Chooses the CSS property that colors a chart node for the current chart type.
     */
    private String getChartNodeStylePrefix() {
        ChartType chartType = ChartTypeCombobox.getValue();

        switch (chartType) {
            case BAR:
                return "-fx-bar-fill: ";
            case PIE:
                return "-fx-pie-color: ";
        }

        return "";
    }

    /**
     * Opens the graph of the population's PopNode. It does nothing when either the population or
     * its node is null.
     */
    private void openClonotypePopulation(PopulationVDJ populationVDJ) {
        if (populationVDJ == null) {
            return;
        }

        final PopNode popNode = populationVDJ.getPopNode();
        if (popNode != null) {
            popNode.openOriginalGraph();
        }
    }

    @SuppressWarnings("unchecked")
    private void getPieChartData(final PieChart chart) {

        // Same request-tracking pattern as getBarChartData.
        DataChart = chart;

        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {

                // One count per attribute value, summed over all populations. Per-population
                // identity and color are lost, so slices are not population colored.
                HashMap<String, Number> attributesMap = new HashMap<String, Number>();
                ObservableList<PopulationVDJ> populations = contextPopulations.getPopulations();

                for (PopulationVDJ populationVDJ : populations) {
                    ObservableList<CellVDJ> cells = populationVDJ.getCells();

                    for (CellVDJ primaryCellVDJ : cells) {
                        String primaryAttribute = getClonotypeXAxis(primaryCellVDJ);
                        boolean primaryValid = primaryAttribute != null && !primaryAttribute.trim().isEmpty();

                        if (primaryValid) {
                            // Each cell record counts once, summed across populations for each
                            // attribute value. Values are held as doubles after the first addition.
                            if (attributesMap.containsKey(primaryAttribute)) {
                                Number currentCount = attributesMap.get(primaryAttribute);
                                Number newCount = currentCount.doubleValue() + 1;

                                attributesMap.put(primaryAttribute, newCount);
                            } else {
                                attributesMap.put(primaryAttribute, 1);
                            }
                        }
                    }
                }

                ObservableList<PieChart.Data> data = FXCollections.observableArrayList();
                // HashMap key order is unspecified, so slice order can differ between runs.
                for (String attributeKey : attributesMap.keySet()) {
                    Number count = attributesMap.get(attributeKey);

                    PieChart.Data dataPoint = new PieChart.Data(attributeKey, count.doubleValue());
                    data.add(dataPoint);
                }

                Platform.runLater(() -> {
                    ChartType chartType = ChartTypeCombobox.getValue();

                    // Drops the result if the bar chart is now selected or a newer request has
                    // replaced DataChart.
                    if (chartType == null || chartType != ChartType.PIE || chart != DataChart) {
                        return;
                    }

                    // setData comes before the tooltip step, so the slices exist when tooltips are
                    // attached. Pie slices get no context menu or color styling.
                    chart.setData(data);

                    JavaFXChartUtilities.addPieChartDataTooltips(chart);
                    setPieChart(chart);
                });

                return null;
            }
        };

        new Thread(task).start();
    }

    /**
     * Starts the asynchronous fill of a new empty pie chart. The PieChart overload installs it
     * once the data is ready.
     */
    private void setPieChart() {
        PieChart pieChart = new PieChart();
        getPieChartData(pieChart);
    }

    // endregion

    // region Enums
    private enum ChartType {BAR, PIE}

    /**
     * Declaration order sets the combo box order and the default. Only CELL_TYPE overrides
     * toString, so the other attributes display their constant names, such as CDR3_LENGTH.
     */
    private enum AxisType {
        VARIABLE, DIVERSITY, JOINING, CONSTANT, CDR3, CDR3_LENGTH, MOLECULES, READS, CHAIN, TYPE, CELL_TYPE {
            @Override
            public String toString() {
                return "CELL TYPE";
            }
        }
    }
    // endregion
}
