package com.fensaza.plugins.cba.javafx.panels.curvefit;

import com.fensaza.plugins.cba.classes.AnalyteCBA;
import com.fensaza.plugins.cba.classes.CBA;
import com.fensaza.plugins.cba.classes.PopulationCBA;
import com.fensaza.plugins.cba.classes.RegressionCBA;
import com.fensaza.plugins.cba.classes.SampleCBA;
import com.fensaza.plugins.cba.context.Context;
import com.fensaza.plugins.cba.javafx.graphing.LogarithmicNumberAxis;
import com.fensaza.plugins.cba.javafx.jfoenix.JFoenixButton;
import com.fensaza.plugins.cba.javafx.jfoenix.JFoenixComboBox;
import com.fensaza.plugins.cba.javafx.panels.beads.AbstractContextController;
import com.fensaza.plugins.cba.regression.CurveFit;
import com.fensaza.plugins.cba.regression.CurveFitFunction;
import com.fensaza.plugins.cba.utilities.LayoutEditorUtils;
import com.fensaza.plugins.cba.utilities.MathUtilities;
import com.fensaza.plugins.cba.utilities.TableUtilities;
import com.treestar.fensaza.application.derivedparameters.DerivedParameterNode;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.AlgebraicParameter;
import com.treestar.fensaza.core.BiexTransform;
import com.treestar.fensaza.core.ColumnSpec;
import com.treestar.fensaza.core.DerivedParameter;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.SampleNode;
import com.treestar.fensaza.core.nodes.StatisticNode;
import com.treestar.lib.i18n.StatKey;
import com.treestar.lib.xml.SElement;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.util.StringConverter;
import javafx.util.converter.NumberStringConverter;

import javax.imageio.ImageIO;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.ValidationResult;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public abstract class CurveFitPanelController extends AbstractContextController {

    final LineChart<Number, Number> RegressionLineChart = new LineChart<>(new LogarithmicNumberAxis(), new LogarithmicNumberAxis());

    @FXML
    private JFoenixComboBox<CurveFitFunction> RegressionsComboBox; /** ComboBox with all the regression functions **/

    @FXML
    private TableView<RegressionCBA> AnalytesTable; /** The table containing all the regression information **/

    @FXML
    private Pane LineChartPane; /** Pane that contains the line chart **/

    @FXML
    private JFoenixButton CurveFitNextButton; /** Button click Moves to the next page **/

    @FXML
    private JFoenixButton PreviousButton; /** Moves to the previous regression function in the regressions combo box **/

    @FXML
    private JFoenixButton NextButton; /** Moves to the next regression function in the regressions combo box **/

    @FXML
    private TableView<AnalyteCBA> AbsoluteCountsTable; /** Shows the sample specific details for the selected analyte **/

    @FXML
    private JFoenixButton FinalizeButton;

    @FXML
    private TextField ControlsDilutionField;

    @FXML
    private TextField TestsDilutionField;

    @FXML
    void handleNext(ActionEvent event) { handleNextRegression(); }

    @FXML
    void handlePrevious(ActionEvent event) { handlePreviousRegression(); }

    public CurveFitPanelController(Context context) { super(context); }

    /**
     * Handles moving to the previous item in the regressions list
     */
    private void handlePreviousRegression() {

        int selectedIndex = RegressionsComboBox.getSelectionModel().getSelectedIndex();
        int maxIndex = RegressionsComboBox.getItems().size() - 1;
        // Moving back from index 0 wraps to the last function. If nothing is selected (-1), the
        // index becomes -2, which selects nothing.
        if (selectedIndex != 0) { RegressionsComboBox.getSelectionModel().select(selectedIndex - 1); }
        else { RegressionsComboBox.getSelectionModel().select(maxIndex); }

        // The combo box listener already rebuilt the derived parameters when the selection
        // changed, so this rebuilds them a second time.
        addDerivedParameterNodes();

    }

    /**
     * Handles moving to the next item in the regressions list
     */
    private void handleNextRegression() {

        int selectedIndex = RegressionsComboBox.getSelectionModel().getSelectedIndex();
        int maxIndex = RegressionsComboBox.getItems().size() - 1;
        // Moving forward past the last function wraps to the first.
        if (selectedIndex != maxIndex) { RegressionsComboBox.getSelectionModel().select(selectedIndex + 1); }
        else { RegressionsComboBox.getSelectionModel().select(0); }

        addDerivedParameterNodes();

    }

    /**
     * Initializes the regressions combo box with the list of available curve fit functions. Once the combo box has
     * been initialized, then run the curve fit for each curve fit object. Adds the listeners for the tables and the combo box.
     * @param location The URL of the FX layout view
     * @param rb The resource bundle that holds the localized translation text for this particular FX layout view
     */
    public void initialize(URL location, ResourceBundle rb) {

        ObservableList<RegressionCBA> analytes = context.getRegressions();
        AnalytesTable.setItems(analytes);

        // Add functions to the combo box and then select the first one
        ObservableList<CurveFitFunction> functions = CurveFit.getFunctions();
        RegressionsComboBox.setItems(functions);
        RegressionsComboBox.getSelectionModel().selectFirst();

        // Set the initial value for the curve fit function in the context to the first option in the combo box
        context.setCurveFitFunction(RegressionsComboBox.getValue());

        setDilutionFields();
        configureRegressionLineChart();
        addTableCellFactories();
        addRegressionsComboBoxListeners();
        addCurveFitFunctionListener();

        runCurveFit();

        // The derived parameters need the formulas produced by runCurveFit, so this call must come
        // after it.
        addDerivedParameterNodes();
        // The Median column has been built by this point. Fitted CC, Final CC and % Difference
        // read the derived nodes added just above.
        configureAbsoluteCountsTable(); // after first run of CF calculate the final results and display in table
        // This is the second call, so each AnalytesTable selection change now runs its listener
        // twice, and each run refits every regression.
        addRegressionsComboBoxListeners();
        // Selecting a row fires the listener that fills AbsoluteCountsTable and draws the chart.
        // Until then the counts table has no items.
        AnalytesTable.getSelectionModel().selectFirst();

    }

    private void setDilutionFields() {
        StringConverter<Number> converter = new NumberStringConverter();

        StringProperty controlsDilutionProperty = ControlsDilutionField.textProperty();
        DoubleProperty controlsDilutionContextProperty = context.controlsDilutionFactor();
        Bindings.bindBidirectional(controlsDilutionProperty, controlsDilutionContextProperty, converter);
        // The bidirectional binding already pushes parseable text into the context. This listener
        // additionally refreshes the table, but only for whole-number input such as "10". Decimals
        // like "2.5" update the context through the binding without a refresh.
        ControlsDilutionField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.matches("\\d+")) {
                try {
                    double value = Double.parseDouble(newValue);
                    context.setControlsDilutionFactor(value);
                    AbsoluteCountsTable.refresh();
                } catch (Exception ignored) {
                }
            }
        });

        StringProperty testsDilutionProperty = TestsDilutionField.textProperty();
        DoubleProperty testsDilutionContextProperty = context.testsDilutionFactor();
        Bindings.bindBidirectional(testsDilutionProperty, testsDilutionContextProperty, converter);
        // Same as the controls field: only digits-only text triggers the table refresh.
        TestsDilutionField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.matches("\\d+")) {
                try {
                    double value = Double.parseDouble(newValue);
                    context.setTestsDilutionFactor(value);
                    AbsoluteCountsTable.refresh();
                } catch (Exception ignored) {
                }
            }
        });
    }

    public void runCurveFit() {

        ObservableList<RegressionCBA> regressions = context.getRegressions();

        // Every regression is refitted with the single function currently held in the context, not
        // just the selected one.
        for (RegressionCBA regressionCBA : regressions) {

            ObservableList<AnalyteCBA> analytes = regressionCBA.getAnalytes();
            // The arrays are sized to all analytes, including blanks, so the indexes line up with
            // getAnalytes().
            double[] medians = new double[analytes.size()];
            double[] concentrations = new double[analytes.size()];

            // Build out the medians and concentration arrays from the regression data object
            for (int i = 0; i < analytes.size(); i++) {

                AnalyteCBA analyteCBA = analytes.get(i);
                StatisticNode reporterMedian = analyteCBA.getReporterMedian();

                if (reporterMedian != null) {
                    double median = reporterMedian.getValue();
                    SampleCBA sampleCBA = analyteCBA.getSampleCBA();
                    if (!sampleCBA.isBlank()) {
                        double concentration = sampleCBA.getConcentration();
                        boolean negativeValue = false, negativeConcentration = false;

                        // Take the log10 for the medians and the calculated concentrations
                        // Handle negative numbers
                        if (median < 0){
                            median = median * -1;
                            negativeValue = true;
                        }

                        // A negative concentration is flipped positive before log10 and the log is
                        // negated afterwards, and that sign is kept, so -100 stores -2.0.
                        if (concentration < 0){ // this is here to prevent calling log on a negative number and getting a NAN value
                            concentration = concentration * -1;
                            negativeConcentration = true;
                        }

                        if (negativeValue)
                            median = Math.log10(median) * -1;
                        else
                            median = Math.log10(median);

                        if (negativeConcentration)
                            concentration = Math.log10(concentration) * -1;
                        else
                            concentration = Math.log10(concentration);

                        // A zero median or zero concentration gives log10 = -Infinity and is
                        // skipped here. That slot stays 0.0 in both arrays, and CurveFit leaves
                        // such (0,0) points out of the fit, as it does blanks and analytes with no
                        // reporter median.
                        if (!Double.isNaN(median) && !Double.isNaN(concentration) && !Double.isInfinite(median) && !Double.isInfinite(concentration)) {
                            // Once the log function is taken store the signed values for all of the fields
                            medians[i] = median;
                            concentrations[i] = concentration;
                        }
                    }
                }
            }

            regressionCBA.setMedians(medians); // Log10 Reporter Medians
            regressionCBA.setConcentrations(concentrations); // Log 10 Concentrations

            CurveFit curveFit = new CurveFit(medians, concentrations); // Class that contains all the logic needed for calculating a curve fit
            CurveFitFunction curveFitFunction = context.getCurveFitFunction();
            int fitType = curveFitFunction.getFitType(); // The id of the function that we are trying to calculate

            curveFit.doFit(fitType); // Run the fit for the selected function

            double rSquared = curveFit.getRSquared(); // Retrieve the r squared value from the curve fit object
            double standardDeviation = curveFit.getSD(); // Get the standard deviation value from the curve fit object
            // Slope is always stored as 0.0. Nothing from the curve fit is read into it.
            double slope = 0.0;

            rSquared = MathUtilities.roundTwoDecimal(rSquared);
            standardDeviation = MathUtilities.roundTwoDecimal(standardDeviation);

            regressionCBA.setSlope(slope);
            regressionCBA.setRSquared(rSquared);
            regressionCBA.setStandardDeviation(standardDeviation);

            GParameter reporterParameter = context.getReporterParameter();
            String reporterParameterName = reporterParameter.getName();

            // The FJML formula is consumed by getAlgebraicFormulaFJML and becomes a workspace
            // derived parameter. The plain formula is parsed with exp4j for the chart. Both must
            // come from the same fitType.
            String formulaFJML = curveFit.getFJMLFormula(reporterParameterName, fitType);
            String formula = curveFit.getFormula(reporterParameterName, fitType);

            regressionCBA.setFormula(formula);
            regressionCBA.setFormulaFJML(formulaFJML);
        }

        updateRegressionLineChart();
        AnalytesTable.refresh(); // refresh to see the R Squared and Standard Deviation

    }

    /**
     * Adds the regression line chart to the layout and sets the display formatting for the chart
     */
    private void configureRegressionLineChart() {
        LineChartPane.getChildren().add(RegressionLineChart); // Add regression line chart into Pane so that it can be resized correctly
        RegressionLineChart.getXAxis().setLabel("Concentration");

        GParameter reporterParameter = context.getReporterParameter();
        RegressionLineChart.getYAxis().setLabel(reporterParameter.getName() + " Median");
        RegressionLineChart.setAnimated(false);
        RegressionLineChart.setCreateSymbols(true);
    }

    /**
     * Adds listeners for when the selected regression changes
     */
    private void addRegressionsComboBoxListeners() {

        AnalytesTable.getSelectionModel()
                .selectedItemProperty()
                .addListener((ChangeListener<RegressionCBA>) (observable, oldValue, newValue) -> {

                    // A null value arrives when the selection is cleared. The chart then keeps its
                    // last content.
                    if(newValue != null) {

                        updateRegression(newValue);

                        // runCurveFit refits all regressions and redraws the chart, so each
                        // selection change costs a full refit.
                        runCurveFit();

                        ObservableList<AnalyteCBA> analytes = newValue.getAnalytes(); // get the absolute counts tables for the selected regression
                        AbsoluteCountsTable.setItems(analytes); // update the absolute counts table

                        updateRegressionLineChart();

                        AbsoluteCountsTable.refresh();

                    }

                });

    }

    private void updateRegression(RegressionCBA newValue) {

        if(newValue == null) {
            RegressionLineChart.setTitle("");
            return;
        }

        double rSquared = newValue.getRSquared();
        double standardDeviation = newValue.getStandardDeviation();

        RegressionLineChart.setTitle(newValue.getName() + " \n" +
                "R²: " + rSquared + " SD: " + standardDeviation);

    }

    /**
     * Adds the listener that reruns the curve fit when the selected curve fit function changes
     */
    private void addCurveFitFunctionListener() {

        RegressionsComboBox.getSelectionModel()
                .selectedItemProperty()
                .addListener((ChangeListener<CurveFitFunction>) (observable, oldValue, newValue) -> {

                    // The context must be updated before runCurveFit, which reads the function
                    // from the context rather than from this event.
                    context.setCurveFitFunction(newValue);
                    runCurveFit();
                    addDerivedParameterNodes();
                    // The chart title shows R² and SD, so it is rebuilt after the refit to show
                    // the new values.
                    updateRegression(AnalytesTable.getSelectionModel().selectedItemProperty().get());

                    AbsoluteCountsTable.refresh();
                    AnalytesTable.refresh();
                });

    }

    public void createLayouts(File outputFile) {

        ObservableList<RegressionCBA> regressions = AnalytesTable.getItems();
        List<File> imageFiles = new ArrayList<>();

        for (RegressionCBA regressionCBA : regressions) {

            // Selecting each row fires the selection listener, which refits and redraws before the
            // snapshot below. The chart must have a non-zero size, or WritableImage rejects the
            // dimensions.
            AnalytesTable.getSelectionModel().select(regressionCBA);

            updateRegressionLineChart();

            String regressionName = regressionCBA.getName();

            WritableImage writableImage = new WritableImage((int) RegressionLineChart.getWidth(), (int) RegressionLineChart.getHeight());
            RegressionLineChart.snapshot(null, writableImage);
            RenderedImage renderedImage = SwingFXUtils.fromFXImage(writableImage, null);
            // The regression name becomes the file name, so two regressions with the same name
            // overwrite each other's image.
            File imageFile = new File(outputFile, regressionName + ".png");

            try {
                ImageIO.write(renderedImage, "png", imageFile);
                imageFiles.add(imageFile);
            } catch (IOException e) {
                e.getMessage();
            }

        }

        // Images are added to the layout editor on the FX thread, after every PNG has been
        // written.
        Platform.runLater(() -> {

            Workspace workspace = CBA.getWorkspace();
            if (workspace != null) {
                LayoutEditorUtils.addImagesToLE(imageFiles, workspace, "CBA", 10, true, false);
            }

        });

    }

    private void updateRegressionLineChart(){

        ObservableList<XYChart.Series<Number, Number>> data = FXCollections.observableArrayList();

        XYChart.Series samples = new XYChart.Series();
        samples.setName("Samples");

        XYChart.Series standards = new XYChart.Series();
        standards.setName("Standards");

        XYChart.Series curve = new XYChart.Series();
        curve.setName("Curve");

        data.addAll(curve, standards, samples);

        GParameter reporterParameter = context.getReporterParameter();
        String reporterParameterName = reporterParameter.getName();  // used in replace to target what the algebraic formula needs to be replaced

        RegressionCBA regressionCBA = AnalytesTable.getSelectionModel().getSelectedItem();

        if(regressionCBA != null){

            String formula = regressionCBA.getFormula();
            String castratedReporterParameter = "Reporter";
            // exp4j variable names cannot contain the characters found in typical parameter names,
            // so the reporter name is swapped for the fixed token "Reporter". That token is then
            // the only variable declared on the expression.
            formula =  formula.replace(reporterParameterName, castratedReporterParameter);

            ObservableList<AnalyteCBA> analytes = regressionCBA.getAnalytes();

            for (AnalyteCBA analyteCBA : analytes) {

                SampleCBA sampleCBA = analyteCBA.getSampleCBA();

                StatisticNode statisticNodeMedian = analyteCBA.getReporterMedian();
                if (statisticNodeMedian == null) continue;
                double median = statisticNodeMedian.getValue();
                double tooltipMedian = MathUtilities.roundTwoDecimal(median);

                if(Double.isNaN(tooltipMedian) || Double.isInfinite(tooltipMedian)) continue;

                if (sampleCBA.getIsStandard()) {
                    double concentration = sampleCBA.getConcentration();
                    // A zero concentration or median has no position on the logarithmic axes, so
                    // the point is dropped.
                    if (concentration == 0.0 || tooltipMedian == 0.0) continue; // can't draw points on the graph axis
                    double tooltipConcentration = MathUtilities.roundTwoDecimal(concentration);

                    XYChart.Data sampleDatum = new XYChart.Data<>(tooltipConcentration, tooltipMedian);

                    // Point nodes only exist once the chart lays the data out, so tooltips are
                    // installed on a later pulse. Running this immediately would pass a null node.
                    Platform.runLater(() -> Tooltip.install(sampleDatum.getNode(), new Tooltip(
                                    "STANDARD \n" + sampleCBA.getSample().getName() + " " +
                                    "\n" + "Concentration " + tooltipConcentration + " \n" + "Median: " + tooltipMedian)));

                    standards.getData().add(sampleDatum);

                } else {
                    // The formula maps log10(median) to log10(concentration), so tests are plotted
                    // at 10^f(log10 median). The median itself is already rounded to two decimals
                    // before the log is taken.
                    double medianLog = Math.log10(tooltipMedian);
                    Expression e = new ExpressionBuilder(formula).variables(castratedReporterParameter).build().setVariable(castratedReporterParameter, medianLog);
                    ValidationResult valid = e.validate();

                    if (!valid.isValid()) continue;
                    try {
                        double concentration = e.evaluate();
                        concentration = Math.pow(10, concentration);

                        if (!Double.isNaN(tooltipMedian) && !Double.isNaN(concentration) && !Double.isInfinite(tooltipMedian) && !Double.isInfinite(concentration)) {

                            XYChart.Data datum = new XYChart.Data(concentration, tooltipMedian);
                            double tooltipConcentration = MathUtilities.roundTwoDecimal(concentration);
                            Platform.runLater(() -> Tooltip.install(datum.getNode(), new Tooltip(
                                    "SAMPLE \n" + sampleCBA.getSample().getName() + " " +
                                            "\n" + "Concentration: " + tooltipConcentration + " \n" + "Median: " + tooltipMedian)));

                            samples.getData().add(datum);
                        }

                    } catch (Exception ex) {
                        System.out.println(ex.getMessage());
                        // Do nothing need to catch exceptions due to the log of a number not existing, just ignore the exception if it exists

                    }
                }
            }

            // Building out the line that represents the fitted curve
            double maximumMedian = 6.0;
            double minimumMedian = 0.0;
            double step = (maximumMedian - minimumMedian) / 20.0;
            for (double i = minimumMedian; i <= maximumMedian; i += step) {
                try {
                    double median = Math.pow(10, i);

                    Expression e = new ExpressionBuilder(formula).variables(castratedReporterParameter).build().setVariable(castratedReporterParameter, i);
                    ValidationResult valid = e.validate();
                    if (!valid.isValid()) continue;

                    double concentration = e.evaluate();
                    concentration = Math.pow(10, concentration);

                    if(Double.isNaN(i) || Double.isNaN(concentration) || Double.isInfinite(i) || Double.isInfinite(concentration)) continue;

                    XYChart.Data datum = new XYChart.Data<>(concentration, median);

                    double finalConcentration = MathUtilities.roundTwoDecimal(concentration);
                    double finalMedian = MathUtilities.roundTwoDecimal(median);

                    Platform.runLater(() -> Tooltip.install(datum.getNode(), new Tooltip(
                            "CURVE " + "\nConcentration: " + finalConcentration +  " \n" + "Median: " + finalMedian)));

                    curve.getData().add(datum);

                } catch (Exception ex) {
                    // Do nothing need to catch exceptions due to the log of a number not existing, just ignore the exception if it exists
                }
            }

            // setData only runs when a regression is selected. With no selection, the previous
            // chart content stays visible.
            RegressionLineChart.setData(data);
        }

        Platform.runLater(() -> {

            // Every series line whose style class starts with "default" is made transparent. This
            // leaves the samples, standards and curve as points only.
            Set<Node> nodes = RegressionLineChart.lookupAll(".chart-series-line");

            for (Node n : nodes) {

                for (String aClass : n.getStyleClass()) {
                    if(aClass.startsWith("default")){

                        n.setStyle("-fx-stroke: transparent;");
                        continue;

                    }

                }

            }

        });

    }

    /**
     * Assigns the cell factories for all the columns in the analytes table
     */
    private void addTableCellFactories() {

        // regression name column
        TableColumn<RegressionCBA, String> samplesTableNameColumn = new TableColumn<>("Name");
        samplesTableNameColumn.setPrefWidth(150);
        samplesTableNameColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        samplesTableNameColumn.setCellValueFactory(cellData -> {
            if(cellData.getValue() == null) return new SimpleStringProperty("NA");
            return new SimpleStringProperty(cellData.getValue().getName());
        });

        // R squared column
        TableColumn<RegressionCBA, Number> clusterCountColumn = new TableColumn<>("R²");
        clusterCountColumn.setPrefWidth(50);
        clusterCountColumn.setStyle("-fx-alignment: CENTER;");
        clusterCountColumn.setCellValueFactory(cellData -> {
            RegressionCBA regressionCBA = cellData.getValue();
            if(regressionCBA == null) return new SimpleDoubleProperty(0);
            return (ObservableValue) regressionCBA.getRSquaredProperty();
        });

        // standard deviation column
        TableColumn<RegressionCBA, Number> medianColumn = new TableColumn<>("SD");
        medianColumn.setPrefWidth(150);
        medianColumn.setStyle("-fx-alignment: CENTER;");
        medianColumn.setCellValueFactory(cellData -> {
            RegressionCBA regressionCBA = cellData.getValue();
            if(regressionCBA == null) return new SimpleDoubleProperty(0);
            return (ObservableValue) regressionCBA.getStandardDeviationProperty();
        });

        AnalytesTable.getColumns().addAll(samplesTableNameColumn, clusterCountColumn, medianColumn);
        AnalytesTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

    }

    /**
     * Adds the cells the final concentrations table
     */
    private void configureAbsoluteCountsTable() {

        // sample column
        TableColumn<AnalyteCBA, String> sampleColumn = new TableColumn<>("Sample");
        sampleColumn.setPrefWidth(200);
        // This assumes every row has a sample. A null analyte, sample or Sample here would throw.
        sampleColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getSampleCBA().getSample().getName()));

        // isStandard column
        TableColumn<AnalyteCBA, String> isStandardColumn = new TableColumn<>("Standard");
        isStandardColumn.setPrefWidth(100);
        isStandardColumn.setStyle("-fx-alignment: CENTER;");
        isStandardColumn.setCellValueFactory(cellData -> {
            AnalyteCBA analyteCBA = cellData.getValue();
            if(analyteCBA == null) return new SimpleStringProperty("NA");
            SampleCBA sampleCBA = analyteCBA.getSampleCBA();
            if(sampleCBA.isBlank()) { return new SimpleStringProperty("Blank"); }
            else if(sampleCBA.getIsStandard()) { return new SimpleStringProperty("Standard"); }
            else { return new SimpleStringProperty("Test"); }
        });

        // Value column
        TableColumn<AnalyteCBA, Number> medianColumn = new TableColumn<>("Median");
        medianColumn.setPrefWidth(100);
        medianColumn.setStyle("-fx-alignment: CENTER;");
        medianColumn.setCellValueFactory(cellData -> {
            AnalyteCBA analyteCBA = cellData.getValue();
            if(analyteCBA == null) return new SimpleDoubleProperty(0);
            StatisticNode reporterMedian = analyteCBA.getReporterMedian();
            if(reporterMedian == null) return new SimpleDoubleProperty(0);
            double median = reporterMedian.getValue();
            double formattedMedian = MathUtilities.roundTwoDecimal(median);
            return new SimpleDoubleProperty(formattedMedian);
        });


        // Nominal Concentrations column
        TableColumn<AnalyteCBA, String> nominalConcentrationColumn = new TableColumn<>("Nominal CC");
        nominalConcentrationColumn.setPrefWidth(100);
        nominalConcentrationColumn.setStyle("-fx-alignment: CENTER;");
        nominalConcentrationColumn.setCellValueFactory(cellData -> {
            AnalyteCBA analyteCBA = cellData.getValue();
            if(analyteCBA == null) return new SimpleStringProperty("NA");
            SampleCBA sampleCBA = analyteCBA.getSampleCBA();
            if(sampleCBA != null && sampleCBA.getIsStandard()){
                // Nominal concentration is the value entered into the grid by the user
                double concentration = sampleCBA.getConcentration();
                double formattedConcentration = MathUtilities.roundTwoDecimal(concentration);
                return new SimpleStringProperty(formattedConcentration + "");
            }
            return new SimpleStringProperty("NA");
        });

        // Calculated concentration column, the concentration that FensaZa gives you
        TableColumn<AnalyteCBA, Number> calculatedConcentrationColumn = new TableColumn<>("Fitted CC");
        calculatedConcentrationColumn.setPrefWidth(150);
        calculatedConcentrationColumn.setStyle("-fx-alignment: CENTER;");
        // fittedCC and finalCC are properties on AnalyteCBA. Final CC is what refresh() updates
        // when a dilution factor changes.
        calculatedConcentrationColumn.setCellValueFactory(cellData -> cellData.getValue().fittedCC());

        // Final concentration column (Calculated Concentration x Dilution Factor)
        TableColumn<AnalyteCBA, Number> finalConcentrationColumn = new TableColumn<>("Final CC");
        finalConcentrationColumn.setPrefWidth(100);
        finalConcentrationColumn.setStyle("-fx-alignment: CENTER;");
        finalConcentrationColumn.setCellValueFactory(cellData -> cellData.getValue().finalCC());

        TableColumn<AnalyteCBA, String> differenceColumn = new TableColumn<>("% Difference");
        differenceColumn.setPrefWidth(100);
        differenceColumn.setStyle("-fx-alignment: CENTER;");
        differenceColumn.setCellValueFactory(cellData -> {
            AnalyteCBA analyteCBA = cellData.getValue();
            if(analyteCBA == null) return new SimpleStringProperty("NA");
            SampleCBA sampleCBA = analyteCBA.getSampleCBA();
            if(sampleCBA.isBlank()) return new SimpleStringProperty("NA");
            if(!sampleCBA.getIsStandard()) return new SimpleStringProperty("NA");
            StatisticNode derivedReporterMedian = analyteCBA.getDerivedReporterMedian();
            if(derivedReporterMedian == null) return new SimpleStringProperty("NA");
            double concentration = sampleCBA.getConcentration();
            double median = derivedReporterMedian.getValue();
            // Percent difference between the nominal concentration and the derived median. For
            // example, a nominal 100 with a median of 90 gives 10.0. A zero concentration divides
            // by zero and gives Infinity or NaN.
            double difference = ((concentration - median) / concentration) * 100;
            double formattedDifference = MathUtilities.roundTwoDecimal(difference);
            return new SimpleStringProperty(formattedDifference + "");
        });

        // Add the columns to the last table
        AbsoluteCountsTable.getColumns().setAll(sampleColumn, isStandardColumn, medianColumn, nominalConcentrationColumn, calculatedConcentrationColumn, finalConcentrationColumn, differenceColumn);

    }

    private void exportAbsoluteCountsTable(File outputFile) {

        Workbook workbook = new HSSFWorkbook();
        Sheet spreadsheet = workbook.createSheet("AbsoluteCounts");
        createColumnHeaders(spreadsheet);
        populateColumnValues(spreadsheet);
        writeOutTable(workbook, outputFile);

    }

    private void cleanUpFiles() {

        File yourDir = new File(CBA.getPluginFolderPath());
        // Deletes every file in the plugin folder whose name ends in css, fxml, ttf or xml. The
        // check has no dot, so a name like "xxml" also matches. listFiles returns null if the
        // folder does not exist, which makes requireNonNull throw.
        Arrays.stream(Objects.requireNonNull(yourDir.listFiles((dir, name) -> hasDeleteExtension(name))))
                .forEach(File::delete);

    }

    private boolean hasDeleteExtension(String name){

        String[] extensions = new String[] {"css", "fxml", "ttf", "xml"};
        for (String extension : extensions) {
            if (name.endsWith(extension))
                return true;
        }
        return false;

    }

    /**
     * Writes out all the data contained in this table in its current state to a users pc when called
     * @param workbook  The workbook object
     * @param outputFile The output file
     */
    private void writeOutTable(Workbook workbook, File outputFile) {

        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {

                // Write the output to the file
                try {
                    // The workbook is written on a background thread. The sheet must be fully
                    // populated before this task starts.
                    File workbookFile = new File(outputFile, "CBA_Concentrations.xls");
                    FileOutputStream fileOut = new FileOutputStream(workbookFile);
                    workbook.write(fileOut);
                    fileOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }
        };

        new Thread(task).start();
    }

    /**
     * Creates the column headers for the absolute counts table
     * @param spreadsheet   The spreadsheet to add the column headers to
     */
    private void createColumnHeaders(Sheet spreadsheet) {

        Row headerRow = spreadsheet.createRow(0);
        for (int i = 0; i < AbsoluteCountsTable.getColumns().size(); i++) {
            TableColumn<AnalyteCBA, ?> column = AbsoluteCountsTable.getColumns().get(i);
            headerRow.createCell(i).setCellValue(column.getText());
        }

    }

    /**
     * Adds all the values from the absolute counts table to the spreadsheet
     * @param spreadsheet The spreadsheet to add the column values to
     */
    private void populateColumnValues(Sheet spreadsheet) {

        for (int i = 0; i < AbsoluteCountsTable.getItems().size(); i++) {
            Row row = spreadsheet.createRow(i + 1);
            for (int j = 0; j < AbsoluteCountsTable.getColumns().size(); j++) {
                // getCellData evaluates each column's cell value factory for row i, so the
                // spreadsheet matches what the table currently shows.
                if (AbsoluteCountsTable.getColumns().get(j).getCellData(i) != null) {
                    row.createCell(j).setCellValue(AbsoluteCountsTable.getColumns().get(j).getCellData(i).toString());
                } else {
                    row.createCell(j).setCellValue("");
                }
            }
        }

    }

    // ------------------------------------------------- Calculate Concentrations from FJML Formula stuff -------------------------------------

    private void addDerivedParameterNodes(){

        ObservableList<RegressionCBA> regressions = context.getRegressions();

        for (RegressionCBA regressionCBA : regressions) {

            String currentAlgebraicFJMLFormula = regressionCBA.getFormulaFJML();
            currentAlgebraicFJMLFormula = getAlgebraicFormulaFJML(currentAlgebraicFJMLFormula);

            String regressionName = regressionCBA.getName();
            // The derived parameter name is "CBA_" plus the regression name. addOrReplace means
            // that recomputing the fit replaces the parameter on each sample instead of adding a
            // duplicate.
            String derivedParameterName = "CBA_" + regressionName;

            ObservableList<AnalyteCBA> analytes = regressionCBA.getAnalytes();
            for (AnalyteCBA analyteCBA : analytes) {

                SampleCBA sampleCBA = analyteCBA.getSampleCBA();
                Sample sample = sampleCBA.getSample();

                DerivedParameterNode derivedParameterNode = addAlgebraicParameterNode(sample, derivedParameterName, currentAlgebraicFJMLFormula);
                analyteCBA.setDerivedParameterNode(derivedParameterNode);

                PopulationCBA populationCBA = analyteCBA.getPopulationCBA();
                // Analytes without a population still get the derived parameter, but no derived
                // median. Columns reading the derived median then show NA or use null.
                if (populationCBA == null) continue;

                PopNode currentPopNode = populationCBA.getPopNode();
                if (currentPopNode == null) continue;

                StatisticNode medianStatisticNode = addMedianStatisticNode(currentPopNode, derivedParameterName);
                analyteCBA.setDerivedReporterMedian(medianStatisticNode);

            }

        }

    }

    private void createPerAnalyteTables(File outputFile){

        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {

                ObservableList<RegressionCBA> regressions = context.getRegressions();

                Workspace workspace = CBA.getWorkspace();
                if (workspace != null) {

                    List<ColumnSpec> allColumnSpecs = new ArrayList<>();

                    for (RegressionCBA regressionCBA : regressions) {

                        String regressionName = regressionCBA.getName();

                        ObservableList<AnalyteCBA> analytes = regressionCBA.getAnalytes();
                        List<ColumnSpec> columnSpecs = new ArrayList<>();

                        // Only the first analyte of each regression feeds the table columns. A
                        // regression with no analytes throws IndexOutOfBounds and ends the whole
                        // task.
                        AnalyteCBA analyteCBA = analytes.get(0);

                        String analyteName = analyteCBA.getName();

                        ColumnSpec reporterParameterColumnSpec = new ColumnSpec(analyteCBA.getReporterMedian());
                        String reporterName = context.getReporterParameter().getName();
                        String medianName = "Median " + reporterName + " " + analyteName;
                        reporterParameterColumnSpec.setRename(medianName);
                        columnSpecs.add(reporterParameterColumnSpec);

                        allColumnSpecs.add(reporterParameterColumnSpec);

                        ColumnSpec derivedParameterColumnSpec = new ColumnSpec(analyteCBA.getDerivedReporterMedian());
                        String derivedParameterName = "Calculated CC " + analyteName;
                        derivedParameterColumnSpec.setRename(derivedParameterName);
                        columnSpecs.add(derivedParameterColumnSpec);

                        allColumnSpecs.add(derivedParameterColumnSpec);

                        ColumnSpec standardsFinalCCColumnSpec = new ColumnSpec();
                        double controlsDilutionFactor = context.getControlsDilutionFactor();
                        // Final CC is the derived Calculated CC column of the same row multiplied
                        // by the dilution factor captured when the task ran, for example x 10.0.
                        standardsFinalCCColumnSpec.setFormula("<Cell column=\"" + derivedParameterName + "\" relativeRow=\"0\" />*" + controlsDilutionFactor);
                        standardsFinalCCColumnSpec.setRename("Final CC Standards x " + controlsDilutionFactor);
                        columnSpecs.add(standardsFinalCCColumnSpec);

                        ColumnSpec testsFinalCCColumnSpec = new ColumnSpec();
                        double testsDilutionFactor = context.getTestsDilutionFactor();
                        testsFinalCCColumnSpec.setFormula("<Cell column=\"" + derivedParameterName + "\" relativeRow=\"0\" />*" + testsDilutionFactor);
                        testsFinalCCColumnSpec.setRename("Final CC Tests x " + testsDilutionFactor);
                        columnSpecs.add(testsFinalCCColumnSpec);

                        String fileName = "CBA_" + regressionName;
                        File file = new File(outputFile, fileName);
                        TableUtilities.createTable(workspace, columnSpecs, fileName, file);

                    }

                    // The summary combines only the median and calculated-CC columns from every
                    // regression. The Final CC columns appear only in the per-regression tables.
                    String fileName = "CBA_Analytes_Summary.csv";
                    File file = new File(outputFile, fileName);
                    TableUtilities.createTable(workspace, allColumnSpecs, fileName, file);

                }

                return null;
            }
        };

        new Thread(task).start();

    }

    /**
     * Adds a Median statistic node to the workspace
     * @param popNode       Population node containing this particular median statistic node
     * @param parameterName The parameter name that has been set
     */
    private StatisticNode addMedianStatisticNode(PopNode popNode, String parameterName) {

        Workspace workspace = popNode.getWorkspace();
        // 50.0 is the percentile that makes this statistic the median of the named derived
        // parameter.
        StatisticNode medianStatNode = new StatisticNode(StatKey.Median, parameterName, 50.0, "", workspace, popNode); // key - represents type of statistic, param name - param which its refering to, 50 - the percentile, median is 50%
        popNode.addAnalysisNode(medianStatNode);
        // Marking the node dirty and forcing an update makes the value available immediately, so
        // getValue in the table sees it.
        medianStatNode.setDirty();
        medianStatNode.forceUpdate();

        return medianStatNode;

    }

    /**
     * Adds an algebraic parameter node to the sample node for this particular sample
     * @param sample       Sample containing this particular algebraic parameter
     * @param parameterName The parameter name that has been set
     */
    private DerivedParameterNode addAlgebraicParameterNode(Sample sample, String parameterName, String algebraicFormula) {

        SampleNode sampleNode = sample.getSampleNode(); // the sample to add this algebraic parameter to
        SElement algebraicParameterElement = createAlgebraicParameterElement(parameterName, algebraicFormula); // create the element based on the name and formula provided
        DerivedParameterNode derivedParameterNode = new DerivedParameterNode(sampleNode.getWorkspace(), algebraicParameterElement); // create the derived parameter node to be added to the sample node
        DerivedParameter derivedParameter = derivedParameterNode.getParameter();
        // Replacing by name keeps one CBA parameter per regression on each sample. It is
        // recalculated before the default transform is created.
        sampleNode.addOrReplaceDerivedParameterNode(derivedParameterNode); // add the node to the sample node
        derivedParameterNode.setDirty();
        derivedParameterNode.updateIfDirty();
        derivedParameter.createDefaultTransform();

        // A biex transform replaces the default one so the concentration parameter displays on a
        // biex scale. Any failure leaves the default transform in place.
        try { if (derivedParameter != null) { BiexTransform biexTransform = new BiexTransform(derivedParameter); derivedParameter.setTransform(biexTransform); }
        } catch (Exception e) {}

        return derivedParameterNode;

    }

    private String getAlgebraicFormulaFJML(String algebraicFormula) {

        String currentAlgebraicFJMLFormula = "10^(" + algebraicFormula + ")";
        // Builds the per-sample formula. The fit works in log10 space, so the whole formula is
        // wrapped in 10^(...) to return a linear concentration, and each reporter <Param>
        // reference is wrapped in log(...) so the parameter is fed in as log10. The replace only
        // matches the exact "<Param name=\"X\" />" spelling with a space before the slash.
        GParameter reporterParameter = context.getReporterParameter();
        String reporterParameterName = reporterParameter.getName();  // used in replace to target what the algebraic formula needs to be replaced
        currentAlgebraicFJMLFormula = currentAlgebraicFJMLFormula.replace("<Param name=\"" + reporterParameterName + "\" />" , "log(<Param name=\"" + reporterParameterName + "\"/>)");

        return currentAlgebraicFJMLFormula;

    }

    /**
     * Creates a new derived parameter element for a Derived Parameter Algebraic.
     * @param parameterName Name of the parameter
     * @param algebraicFormula  FJML Formula to apply
     * @return An SElement used to add an algebraic parameter to a sample.
     */
    private SElement createAlgebraicParameterElement(String parameterName, String algebraicFormula) {

        // Create the parameter element
        SElement algebraicParameterElement = new SElement("DerivedParameter");
        algebraicParameterElement.setString("name", parameterName);
        algebraicParameterElement.setString("type", "algebraic");
        algebraicParameterElement.setString("formula", algebraicFormula);

        // Create the algebraic parameter to ensure we get a properly formatted derived parameter
        DerivedParameter derivedAlgebraicParameter = new AlgebraicParameter("EventNumberDP", algebraicParameterElement);
        derivedAlgebraicParameter.createDefaultTransform();
        derivedAlgebraicParameter.setAttributes(algebraicParameterElement, true);

        // Set the content to the appropriate derived parameter content
        algebraicParameterElement.addContent(derivedAlgebraicParameter.toString());

        return algebraicParameterElement;
    }

    // ---------------------------------------------------------- Finalize Stuff --------------------------------------------------------------------------

    @FXML
    void handleFinalize(ActionEvent event) {

        // A folder stamped with the current time keeps each finalize run separate. hh is a 12-hour
        // clock with no AM/PM marker, so two runs twelve hours apart to the second would share a
        // folder.
        DateFormat df = new SimpleDateFormat("dd_MMMM_yyyy_hh_mm_ss");
        File outputFile = new File(CBA.getPluginFolderPath(), df.format(new Date()));
        outputFile.mkdir();

        // Cleanup runs before the exports and only matches css, fxml, ttf and xml, so the new PNG,
        // xls and table outputs are not removed.
        cleanUpFiles();

        createPerAnalyteTables(outputFile);
        // createLayouts changes the table selection and refits, so it runs on the FX thread while
        // the table export task runs in the background.
        createLayouts(outputFile);
        exportAbsoluteCountsTable(outputFile);

        // Closing is requested right away. The background table and workbook writes may still be
        // running at that point.
        context.setCloseRequest(true); // Close the CBA Popup

    }

}
