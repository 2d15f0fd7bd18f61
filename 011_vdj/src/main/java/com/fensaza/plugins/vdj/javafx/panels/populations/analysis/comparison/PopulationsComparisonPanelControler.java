/*
 * Builds an interactive matrix heatmap that compares every ordered pair of populations held by the
 * shared context panel. Changes to any of the three combo boxes, the names toggle or the context
 * panel's population list all go through updateChartType, which for HEATMAP starts
 * setMatrixHeatmap on a background thread. For each pair, that task builds molecule-weighted
 * histograms of the chosen cell property via getProperty, turns them into relative frequencies and
 * scores them with JensenShannonDivergence.run. Cell colours come from getColorAt once all values
 * are known, and clicks on labels or cells push populations back into the context panel's
 * selection.
 */
package com.fensaza.plugins.vdj.javafx.panels.populations.analysis.comparison;

import com.fensaza.plugins.vdj.classes.CellVDJ;
import com.fensaza.plugins.vdj.classes.PopulationVDJ;
import com.fensaza.plugins.vdj.javafx.controllers.JavaFXController;
import eu.hansolo.fx.heatmap.ColorMapping;
import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixButton;
import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixComboBox;
import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixProgressBar;
import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixToggleButton;
import com.fensaza.plugins.vdj.javafx.panels.populations.context.ContextPopulationsPanel;
import com.fensaza.plugins.vdj.javafx.utilities.ComboBoxUtilities;
import com.fensaza.plugins.vdj.javafx.utilities.JavaFXStylingUtilities;
import com.fensaza.plugins.vdj.statistics.JensenShannonDivergence;
import com.fensaza.plugins.cba.utilities.MathUtilities;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.Interpolator;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Stop;

/**
 * Draws the comparison for the populations held by the context panel and writes clicks back to
 * that panel's selection; every redraw builds a new set of nodes and replaces the pane's children
 * with them.
 */
public class PopulationsComparisonPanelControler extends JavaFXController {

    /**
     * Shared instance: it supplies the populations being compared, its populations property
     * triggers redraws, and label and cell clicks write into its selected populations.
     */
    ContextPopulationsPanel contextPopulationsPanel = ContextPopulationsPanel.getInstance();

    @FXML
    private JFoenixComboBox<ChartType> ChartTypeCombobox;

    @FXML
    private JFoenixComboBox<MetricsType> MetricsComboBox;

    @FXML
    private JFoenixComboBox<PropertyType> PropertiesComboBox;

    /**
     * Shown only while a heatmap is being built, from just after the two-population check until
     * the finished chart is attached.
     */
    @FXML
    private JFoenixProgressBar ProgressBar;

    /**
     * Container whose children are replaced on each redraw by either the finished scroll pane or a
     * centred message; the scroll pane's size is bound to this pane's size.
     */
    @FXML
    private Pane GraphPane;

    /**
     * Read each time buttons are built: selected means 150-wide buttons carrying population names,
     * unselected means 75-wide swatches filled with each population's colour.
     */
    @FXML
    private JFoenixToggleButton PopulationsNamesToggleButton;

    @FXML
    void handleTogglePopulationNames(ActionEvent event) {
        // Rebuilds the whole chart because button width and label content are fixed when each
        // button is created, so existing buttons don't follow the toggle.
        updateChartType();
    }

    @FXML
    void handleNextChartType(ActionEvent event) {
        // Moving the selection fires the value listener added in initialize, which redraws; the
        // other next and previous handlers work the same way for their combo boxes.
        ComboBoxUtilities.nextItem(ChartTypeCombobox);
    }

    @FXML
    void handlePreviousChartType(ActionEvent event) {
        ComboBoxUtilities.previousItem(ChartTypeCombobox);
    }

    @FXML
    void handleNextMetric(ActionEvent event) {
        ComboBoxUtilities.nextItem(MetricsComboBox);
    }

    @FXML
    void handlePreviousMetric(ActionEvent event) {
        ComboBoxUtilities.previousItem(MetricsComboBox);
    }

    @FXML
    void handleNextProperty(ActionEvent event) {
        ComboBoxUtilities.nextItem(PropertiesComboBox);
    }

    @FXML
    void handlePreviousProperty(ActionEvent event) {
        ComboBoxUtilities.previousItem(PropertiesComboBox);
    }

    /**
     * Called to initialize a controller after its root element has been completely processed.
     *
     * @param location  The location used to resolve relative paths for the root object, or <tt>null</tt> if the location is not known.
     * @param resources The resources used to localize the root object, or <tt>null</tt> if the root object was not localized.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Stays hidden until a heatmap build passes its two-population check.
        ProgressBar.setVisible(false);

        ChartTypeCombobox.setItems(FXCollections.observableArrayList(ChartType.values()));
        // The first item is selected before the listener is attached, so setting up the combo
        // boxes triggers no redraws; the single explicit call at the end of this method draws the
        // initial chart.
        ChartTypeCombobox.getSelectionModel().selectFirst();
        ChartTypeCombobox.valueProperty().addListener(((observable, oldValue, newValue) -> updateChartType()));

        MetricsComboBox.setItems(FXCollections.observableArrayList(MetricsType.values()));
        MetricsComboBox.getSelectionModel().selectFirst();
        MetricsComboBox.valueProperty().addListener(((observable, oldValue, newValue) -> updateChartType()));

        PropertiesComboBox.setItems(FXCollections.observableArrayList(PropertyType.values()));
        PropertiesComboBox.getSelectionModel().selectFirst();
        PropertiesComboBox.valueProperty().addListener(((observable, oldValue, newValue) -> updateChartType()));

        // A change to the context panel's population list redraws the chart, just as a change to
        // any of the three combo boxes does.
        contextPopulationsPanel.getPopulationsProperty().addListener(((observable, oldValue, newValue) -> updateChartType()));

        updateChartType();
    }

    private void updateChartType(){

        ChartType chartType = ChartTypeCombobox.getValue();

        // HEATMAP is the only chart type, so each call ends in setMatrixHeatmap, which does its
        // work on a new background thread.
        switch (chartType){
            case HEATMAP:
                setMatrixHeatmap();
                return;
        }

    }

    /**
     * Builds one header button for a population, used both along the top row and at the start of
     * each matrix row. A click selects just this population in the context panel; a double-click
     * also empties the panel's selected list before the new one is set.
     */
    private JFoenixButton getLabelButton(PopulationVDJ population){

        JFoenixButton labelButton = getButton();

        String populationName = population.getPopulationName();

        boolean showPopulationName = PopulationsNamesToggleButton.isSelected();

        if(showPopulationName){
            labelButton.setText(populationName);
        }
        else{
            Color color = population.getColor();

            labelButton.setBackground(new Background(new BackgroundFill(color, CornerRadii.EMPTY, Insets.EMPTY)));

        }

        // The tooltip always carries the name, so the population can still be identified in
        // colour-swatch mode.
        labelButton.setTooltip(new Tooltip(populationName));

        labelButton.setOnMouseClicked(event -> {

            ObservableList<PopulationVDJ> selectedPopulations = FXCollections.observableArrayList();

            selectedPopulations.add(population);

            int clickCount = event.getClickCount();

            if(clickCount == 2){
                // clear selection, highlighted populations
                contextPopulationsPanel.getSelectedPopulations().clear();
            }

            contextPopulationsPanel.setSelectedPopulations(selectedPopulations);

        });

        return labelButton;
    }

    /**
     * Maps a fraction to a colour on the BLUE_BLACK_RED gradient by blending linearly between the
     * neighbouring stops; inputs outside 0 to 1 are clamped first, so they get the colour at the
     * nearest end.
     */
    private Color getColorAt(double inputFraction){

        ColorMapping colorMapping = ColorMapping.BLUE_BLACK_RED;

        double fraction;

        if(inputFraction < 0){
            fraction = 0.0;
        }
        else if(inputFraction > 1){
            fraction = 1.0;
        }
        else{
            fraction = inputFraction;
        }

        List<Stop> stops = colorMapping.getGradient().getStops();

        // Defaults for a fraction that lies before the first stop or after the last one; they
        // carry the end colours pinned at offsets 0 and 1.
        Stop lowerLimit = new Stop(0, stops.get(0).getColor());
        Stop upperLimit = new Stop(1, stops.get(stops.size() - 1).getColor());

        // find the gradient stops surrounding the fraction and interpolate between them
        for (Stop stop : stops) {
            // Stops are scanned in order. Each stop below the fraction becomes the new lower
            // bound, an exact match returns its colour at once, and the first stop above the
            // fraction becomes the upper bound and ends the scan. With stops at 0.0 and 0.5, a
            // fraction of 0.25 gets lower 0.0 and upper 0.5.
            if (Double.compare(stop.getOffset(), fraction) < 0) {
                lowerLimit = new Stop(stop.getOffset(), stop.getColor());
            }
            else if (Double.compare(stop.getOffset(), fraction) == 0) {
                return stop.getColor();
            }
            else {
                upperLimit = new Stop(stop.getOffset(), stop.getColor());
                break;
            }
        }

        // Position within the bracketing pair: continuing the example, (0.25 - 0.0) / (0.5 - 0.0)
        // = 0.5, so the result is an even blend of the two stop colours.
        double interpolationFraction = (fraction - lowerLimit.getOffset()) / (upperLimit.getOffset() - lowerLimit.getOffset());

        return (Color) Interpolator.LINEAR.interpolate(lowerLimit.getColor(), upperLimit.getColor(), interpolationFraction);

    }

    /**
     * Creates a blank button sized for one matrix cell. Minimum size equals preferred size so the
     * HBox rows can't shrink the buttons, which keeps each row's cells aligned under the header
     * columns.
     */
    private JFoenixButton getButton(){

        int width = 75;
        int height = 25;

        boolean showPopulationName = PopulationsNamesToggleButton.isSelected();

        if(showPopulationName){
            width = 150;
        }

        JFoenixButton labelButton = new JFoenixButton();
        labelButton.setPrefWidth(width);
        labelButton.setPrefHeight(height);
        labelButton.setMinWidth(width);
        labelButton.setMinHeight(height);

        return labelButton;
    }

    /**
     * Builds the heatmap in a background Task: a header row of population buttons, then one row
     * per population holding a label button and one cell per comparison population. Cells are
     * coloured in a second pass once the minimum and maximum of the displayed values are known,
     * and the finished scroll pane is attached to GraphPane only inside Platform.runLater.
     */
    private void setMatrixHeatmap(){

        Task<Void> task = new Task<Void>() {

            @Override
            protected Void call() {

                ObservableList<PopulationVDJ> populationVDJS = contextPopulationsPanel.getPopulations();

                // With fewer than two populations there is no pair to compare, so a centred
                // message replaces the chart and the progress bar is never shown.
                if(populationVDJS.size() < 2){

                    Platform.runLater(() -> {

                        GraphPane.getChildren().clear();

                        Label label = new Label("At least two children populations must be selected");

                        label.setMaxWidth(Double.MAX_VALUE);
                        label.setMaxHeight(Double.MAX_VALUE);

                        label.prefWidthProperty().bind(GraphPane.prefWidthProperty());
                        label.prefHeightProperty().bind(GraphPane.prefHeightProperty());

                        label.setAlignment(Pos.CENTER);

                        GraphPane.getChildren().setAll(label);

                    });

                    return null;
                }

                Platform.runLater(() -> ProgressBar.setVisible(true));

                ScrollPane scroll = new ScrollPane();

                scroll.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));

                // The scroll pane follows GraphPane's actual size and the box follows the scroll
                // pane's, so the matrix sits in a viewport the size of the panel and larger
                // matrices can be scrolled.
                scroll.prefHeightProperty().bind(GraphPane.heightProperty());
                scroll.prefWidthProperty().bind(GraphPane.widthProperty());

                VBox verticalBox = new VBox();

                verticalBox.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));

                scroll.setContent(verticalBox);

                verticalBox.prefHeightProperty().bind(scroll.heightProperty());
                verticalBox.prefWidthProperty().bind(scroll.widthProperty());

                HBox labelsHorizontalBox = new HBox();

                labelsHorizontalBox.prefWidthProperty().bind(GraphPane.widthProperty());

                ObservableList<Node> labelHorizontalBoxChildren = labelsHorizontalBox.getChildren();

                verticalBox.getChildren().add(labelsHorizontalBox);

                {

                    // An empty cell-sized button fills the top-left corner, so the header labels
                    // that follow sit above the value columns rather than above the row labels.
                    JFoenixButton blankCornerButton = getButton();

                    labelsHorizontalBox.getChildren().add(blankCornerButton);

                }

                ObservableList<PopulationVDJ> populations = contextPopulationsPanel.getPopulations();


                for(PopulationVDJ population : populations){

                    JFoenixButton labelButton = getLabelButton(population);

                    labelsHorizontalBox.getChildren().add(labelButton);

                }

                // Collects every cell, diagonal included, in row-major order for the two colouring
                // passes below.
                List<JFoenixButton> valueButtons = new ArrayList<>();

                for(PopulationVDJ population : populations){

                    HBox rowHorizontalBox = new HBox();

                    verticalBox.getChildren().add(rowHorizontalBox);

                    JFoenixButton labelButton = getLabelButton(population);

                    rowHorizontalBox.getChildren().add(labelButton);

                    for(PopulationVDJ comparisonPopulation : populations){

                        // Computed for every ordered pair, so n populations need n × n
                        // comparisons, including each population against itself and both A against
                        // B and B against A.
                        final double value = calculateJensenShannonDivergence(population, comparisonPopulation);

                        // Rounded to two decimals for display. The colouring passes parse the
                        // button text back, so colours follow the rounded values rather than the
                        // raw divergences.
                        double roundedValue = MathUtilities.roundTwoDecimal(value);

                        JFoenixButton valueButton = getButton();

                        valueButton.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("WHITE"));

                        // Diagonal cells compare a population with itself. They don't get the
                        // VALUE id, and their text is cleared below, which keeps them out of the
                        // colour range and leaves their background uncoloured.
                        if(!comparisonPopulation.equals(population)){
                            valueButton.setId("VALUE");
                        }

                        valueButton.setText(roundedValue + "");

                        String populationAndComparisonPopulationNames = population.getPopulationName() + " vs " + comparisonPopulation.getPopulationName();

                        Tooltip tooltip = new Tooltip(populationAndComparisonPopulationNames);

                        valueButton.setTooltip(tooltip);

                        // A click on a cell clears the context panel's selection and then selects
                        // the row and column populations together; on a diagonal cell the list
                        // holds the same population twice.
                        valueButton.setOnMouseClicked(event -> {
                            ObservableList<PopulationVDJ> selectedPopulations = FXCollections.observableArrayList();

                            selectedPopulations.add(population);
                            selectedPopulations.add(comparisonPopulation);

                            contextPopulationsPanel.getSelectedPopulations().clear();

                            contextPopulationsPanel.setSelectedPopulations(selectedPopulations);

                        });

                        if(comparisonPopulation.equals(population)){
                            valueButton.setText("");
                        }

                        rowHorizontalBox.getChildren().add(valueButton);

                        valueButtons.add(valueButton);

                    }

                }

                // First pass: gather the displayed numbers, skipping the blank diagonal cells, so
                // min and max cover only off-diagonal values.
                List<Double> values = new ArrayList<>();

                for(JFoenixButton valueButton : valueButtons){

                    String value = valueButton.getText();

                    if(value.trim().isEmpty()) continue;

                    double doubleValue = Double.parseDouble(value);

                    values.add(doubleValue);

                }

                double minValue = Collections.min(values);
                double maxValue = Collections.max(values);

                double difference = maxValue - minValue;

                // When every value lies within 1.0 of the others, the range is widened by 1.0 on
                // each side and difference is recomputed over the widened range. Colours then stay near the middle of
                // the gradient instead of stretching a tiny spread across the full scale. For
                // example, min 0.20 and max 0.40 become -0.80 and 1.40. A value of 0.30 then maps
                // to (1.40 - 0.30) / 2.20 = 0.50.
                if(difference < 1.0){
                    minValue = minValue - 1.0;
                    maxValue = maxValue + 1.0;
                    difference = maxValue - minValue;
                }

                for(JFoenixButton valueButton : valueButtons){

                    String value = valueButton.getText();

                    if(value.trim().isEmpty()) continue;

                    double doubleValue = Double.parseDouble(value);

                    // Higher divergences give smaller fractions, and so the colours from the start
                    // of the gradient. For example, with values 0.10 and 1.60 the difference is
                    // 1.50, no widening happens, 1.60 maps to 0.0 and 0.10 maps to 1.0.
                    double colorValue = (maxValue - doubleValue) / difference;

                    Color color = getColorAt(colorValue);

                    valueButton.setBackground(new Background(new BackgroundFill(color, CornerRadii.EMPTY, Insets.EMPTY)));

                }

                // Node changes go through the FX application thread: the progress bar is hidden
                // and the new scroll pane replaces whatever the pane held, whether an earlier
                // heatmap or the message.
                Platform.runLater(() -> {

                    ProgressBar.setVisible(false);

                    if(GraphPane == null) return;

                    GraphPane.getChildren().clear();

                    GraphPane.getChildren().setAll(scroll);

                });

                return null;
            }
        };

        // The Task runs on a new plain thread, so call() and the node building inside it stay off
        // the FX application thread.
        new Thread(task).start();

    }

    /**
     * Returns the Jensen-Shannon divergence between the two populations' distributions of the
     * property chosen in PropertiesComboBox. Each property value is weighted by the summed
     * molecule counts of its cells, and the weights are then scaled to relative frequencies.
     * Example: A has a V1 cell with 3 molecules and a V2 cell with 1, and B has one V1 cell with
     * 2. The maps become {V1:3, V2:1} and {V1:2, V2:0}, giving P = [0.75, 0.25] and Q = [1.0, 0.0]
     * before JensenShannonDivergence.run.
     */
    private double calculateJensenShannonDivergence(PopulationVDJ population, PopulationVDJ comparisonPopulation){

        // get histogram based on the selected property options

        final HashMap<String, Number> populationPropertyMap = new HashMap<>();

        // Cells sharing a property value are merged by adding their molecule counts. The first
        // occurrence stores the count as returned, and later ones replace it with the summed
        // double.
        ObservableList<CellVDJ> cells = population.getCells();

        for(CellVDJ cellVDJ : cells){

            String property = getProperty(cellVDJ);

            Number count = cellVDJ.getMolecules();

            if(populationPropertyMap.containsKey(property)){

                Number value = populationPropertyMap.get(property);

                Number newValue = count.doubleValue() + value.doubleValue();

                populationPropertyMap.put(property, newValue);

            }
            else{
                populationPropertyMap.put(property, count);
            }

        }

        // Same accumulation for the comparison population, keyed by the same getProperty rule.
        final HashMap<String, Number> comparisonPropertyMap = new HashMap<>();

        ObservableList<CellVDJ> comparisonCells = comparisonPopulation.getCells();

        for(CellVDJ cellVDJ : comparisonCells){

            String property = getProperty(cellVDJ);

            Number count = cellVDJ.getMolecules();

            if(comparisonPropertyMap.containsKey(property)){

                Number value = comparisonPropertyMap.get(property);

                Number newValue = count.doubleValue() + value.doubleValue();

                comparisonPropertyMap.put(property, newValue);

            }
            else{
                comparisonPropertyMap.put(property, count);
            }

        }

        // need both populationPropertyMap and comparisonPropertyMap to have same size

        for(final String key : comparisonPropertyMap.keySet()){

            // Missing keys get weight 0 so both maps end up with the same key set. Without this
            // the arrays could differ in length, and equal positions could refer to different
            // properties.
            if(!populationPropertyMap.containsKey(key)){

                populationPropertyMap.put(key, 0);

            }

        }

        for(final String key : populationPropertyMap.keySet()){

            if(!comparisonPropertyMap.containsKey(key)){

                comparisonPropertyMap.put(key, 0);

            }

        }

        // create histograms arrays for both populations from propertyMaps

        final double[] populationArray = new double[populationPropertyMap.size()];

        int populationArrayIndex = 0;

        // Both arrays are filled by iterating over the population map's key set. Index i lines up
        // across the two maps because the maps end up with identical keys.
        for(final String key : populationPropertyMap.keySet()){

            Number value = populationPropertyMap.get(key);

            populationArray[populationArrayIndex] = value.doubleValue();

            populationArrayIndex++;
        }

        final double[] comparisonPopulationArray = new double[comparisonPropertyMap.size()];

        int comparisonPopulationArrayIndex = 0;

        // Iterates the population map's keys, not the comparison map's own, so position i holds
        // the comparison weight for the same property as populationArray[i].
        for(final String key : populationPropertyMap.keySet()){

            Number value = comparisonPropertyMap.get(key);

            comparisonPopulationArray[comparisonPopulationArrayIndex] = value.doubleValue();

            comparisonPopulationArrayIndex++;
        }

        // need probabilities of population and comparison population (relative frequencies)

        double totalp1 = 0;

        // Summing and dividing turns the weights into relative frequencies that add up to 1, as in
        // the worked example above, where 3 and 1 over a total of 4 give 0.75 and 0.25.
        for(int i = 0; i < populationArray.length; i++){

            totalp1 = totalp1 + populationArray[i];

        }

        final double[] newP1 = new double[populationArray.length];

        for(int i = 0; i < populationArray.length; i++){

            newP1[i] = populationArray[i] / totalp1;

        }

        double totalp2 = 0;

        for(int i = 0; i < comparisonPopulationArray.length; i++){

            totalp2 = totalp2 + comparisonPopulationArray[i];

        }

        final double[] newP2 = new double[comparisonPopulationArray.length];

        for(int i = 0; i < comparisonPopulationArray.length; i++){

            newP2[i] = comparisonPopulationArray[i] / totalp2;

        }

        return JensenShannonDivergence.run(newP1, newP2);

    }

    /**
     * Returns the histogram key for one cell under the selected property. Numeric properties are
     * turned into strings, so each distinct number is its own category rather than a point on a
     * scale; CDR3_LENGTH buckets cells by the length of their CDR3 string.
     */
    private String getProperty(CellVDJ cellVDJ){

        PropertyType propertyType = PropertiesComboBox.getValue();

        switch(propertyType){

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
            default:
                return null;

        }

    }

    /**
     * Chart kinds offered in ChartTypeCombobox; updateChartType switches on this value, and only
     * HEATMAP has a drawing routine.
     */
    private enum ChartType {

        HEATMAP,

    }

    /**
     * Cell attributes that can define the histogram categories; the CELL_TYPE override only
     * changes the text shown in PropertiesComboBox.
     */
    private enum PropertyType {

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
        CELL_TYPE {
            public String toString() {
                return "CELL TYPE";
            }
        },

    }

    /**
     * Entries for MetricsComboBox; the toString override supplies the readable label shown in the
     * combo box.
     */
    public enum MetricsType {

        JENSEN_SHANNON_DIVERGENCE {
            public String toString() {
                return "Jensen-Shannon Divergence";
            }
        },

    }

}
