/*
 * Drives a panel that, on initialization, adds to each analyte's sample a derived parameter
 * computed from its regression's formula. Where the analyte has a population, it also adds a
 * median statistic of that parameter under the population, and stores both on the analyte. It then
 * fills a combo box with the context's regressions. Selecting one shows that regression's analytes
 * in a table with columns for sample name, reporter median, concentration, derived median, percent
 * difference and sample kind. Previous and next buttons step through the regressions with
 * wrap-around, and the finalize button sets the context's close flag.
 */
package com.fensaza.plugins.cba.javafx.panels.analytes;

import com.fensaza.plugins.cba.classes.AnalyteCBA;
import com.fensaza.plugins.cba.classes.PopulationCBA;
import com.fensaza.plugins.cba.classes.RegressionCBA;
import com.fensaza.plugins.cba.classes.SampleCBA;
import com.fensaza.plugins.cba.context.Context;
import com.fensaza.plugins.cba.javafx.jfoenix.JFoenixButton;
import com.fensaza.plugins.cba.javafx.jfoenix.JFoenixComboBox;
import com.fensaza.plugins.cba.javafx.panels.beads.AbstractContextController;
import com.fensaza.plugins.cba.utilities.MathUtilities;
import com.treestar.fensaza.application.derivedparameters.DerivedParameterNode;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.AlgebraicParameter;
import com.treestar.fensaza.core.BiexTransform;
import com.treestar.fensaza.core.DerivedParameter;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.SampleNode;
import com.treestar.fensaza.core.nodes.StatisticNode;
import com.treestar.lib.i18n.StatKey;
import com.treestar.lib.xml.SElement;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public abstract class AnalytesPanelController extends AbstractContextController
{

    /**
     * FXMLLoader injects these controls by field name, so each name must match an fx:id in the
     * FXML.
     */
    @FXML
    private JFoenixComboBox<RegressionCBA> RegressionsComboBox;
    @FXML
    private TableView<AnalyteCBA> AbsoluteCountsTable;
    @FXML
    private JFoenixButton PreviousAnalyteButton;
    @FXML
    private JFoenixButton NextAnalyteButton;
    @FXML
    private JFoenixButton FinalizeButton;

    public AnalytesPanelController(Context context)
    {
        super(context);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb)
    {

        // Runs before any regression is selected, so the derived medians already exist when the
        // first analytes are shown in the table.
        addDerivedParameterNodes();

        configureAbsoluteCountsTable();
        // The listener is attached before the items are set and the first entry is selected, so
        // the selectFirst call below fires it and fills the table.
        addRegressionsComboBoxListeners();

        ObservableList<RegressionCBA> regressions = context.getRegressions();
        RegressionsComboBox.setItems(regressions);



        // With an empty regression list nothing gets selected and the table keeps no items.
        RegressionsComboBox.getSelectionModel().selectFirst();
    }

    private void addRegressionsComboBoxListeners()
    {

        // Swaps in the selected regression's analyte list as the table's items; a null selection
        // leaves the table showing whatever it had before.
        RegressionsComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
        {
            RegressionCBA newRegression = newValue;
            if (newRegression != null)
            {
                ObservableList<AnalyteCBA> analytes = newRegression.getAnalytes();
                AbsoluteCountsTable.setItems(analytes);

                // Queues a refresh to run later on the FX thread, making cells re-run their value
                // factories, because the values they read from statistic nodes are not observable.
                Platform.runLater(() -> AbsoluteCountsTable.refresh());
            }
        });

    }

    @FXML
    void hadleNextAnalyte(ActionEvent event)
    {

        // Wraps forward: with 3 items, index 2 goes back to 0. With nothing selected the index is
        // -1, which differs from maxIndex when items exist, so index 0 is selected.
        int selectedIndex = RegressionsComboBox.getSelectionModel().getSelectedIndex();
        int maxIndex = RegressionsComboBox.getItems().size() - 1;
        if (selectedIndex != maxIndex)
        {
            RegressionsComboBox.getSelectionModel().select(selectedIndex + 1);
        }
        else
        {
            RegressionsComboBox.getSelectionModel().select(0);
        }
    }

    @FXML
    void handlePreviousAnalyte(ActionEvent event)
    {
        // Wraps backward: with 3 items, index 0 goes to maxIndex 2, and any other index moves down
        // by one.
        int selectedIndex = RegressionsComboBox.getSelectionModel().getSelectedIndex();
        int maxIndex = RegressionsComboBox.getItems().size() - 1;
        if (selectedIndex != 0)
        {
            RegressionsComboBox.getSelectionModel().select(selectedIndex - 1);
        }
        else
        {
            RegressionsComboBox.getSelectionModel().select(maxIndex);
        }
    }

    @FXML
    void handleFinalize(ActionEvent event)
    {
        // Only raises the close flag on the shared context and closes no window itself.
        context.setCloseRequest(true);
    }

    /**
     * Builds all six columns in code and replaces any FXML-defined columns through setAll. Each
     * value factory returns a new property computed at call time, so cells show current statistic
     * values only when they are re-rendered or refreshed.
     */
    private void configureAbsoluteCountsTable()
    {
        TableColumn<AnalyteCBA, String> sampleColumn = new TableColumn<>("Sample");
        sampleColumn.setPrefWidth(200);
        sampleColumn.setCellValueFactory(param ->
        {
            return new SimpleStringProperty(param.getValue().getSampleCBA().getSample().getName());
        });

        TableColumn<AnalyteCBA, Number> medianColumn = new TableColumn<>("Median");
        medianColumn.setPrefWidth(100);
        medianColumn.setStyle("-fx-alignment: CENTER;");
        // Shows the reporter median rounded to two decimals, or 0 when the analyte or its
        // statistic is missing.
        medianColumn.setCellValueFactory(param -> {

            AnalyteCBA analyteCBA = param.getValue();
            if (analyteCBA == null)
            {
                return new SimpleDoubleProperty(0d);
            }

            StatisticNode reporterMedian = analyteCBA.getReporterMedian();
            if (reporterMedian == null)
            {
                return new SimpleDoubleProperty(0d);
            }

            double median = reporterMedian.getValue();
            double formattedMedian = MathUtilities.roundTwoDecimal(median);

            return new SimpleDoubleProperty(formattedMedian);
        });

        TableColumn<AnalyteCBA, Number> absoluteCountColumn = new TableColumn<>("Absolute Count");
        absoluteCountColumn.setPrefWidth(150);
        absoluteCountColumn.setStyle("-fx-alignment: CENTER;");
        // Reads the derived-parameter median set in addDerivedParameterNodes; an analyte without a
        // population or pop node never receives one, so its cell shows 0.
        absoluteCountColumn.setCellValueFactory(param -> {

            AnalyteCBA analyteCBA = param.getValue();

            if (analyteCBA == null)
            {
                return new SimpleDoubleProperty(0d);
            }

            StatisticNode derivedReporterMedian = analyteCBA.getDerivedReporterMedian();
            if (derivedReporterMedian == null)
            {
                return new SimpleDoubleProperty(0d);
            }

            double median = derivedReporterMedian.getValue();
            double formattedMedian = MathUtilities.roundTwoDecimal(median);

            return new SimpleDoubleProperty(formattedMedian);
        });

        TableColumn<AnalyteCBA, Number> concentrationColumn = new TableColumn<>("Concentration");
        concentrationColumn.setPrefWidth(100);
        concentrationColumn.setStyle("-fx-alignment: CENTER;");
        // Standards show their stored concentration rounded to two decimals; any other sample
        // shows 0.
        concentrationColumn.setCellValueFactory(param -> {

            AnalyteCBA analyteCBA = param.getValue();

            if (analyteCBA == null)
            {
                return new SimpleDoubleProperty(0d);
            }

            SampleCBA sampleCBA = analyteCBA.getSampleCBA();
            if (sampleCBA == null)
            {
                return new SimpleDoubleProperty(0d);
            }


            if (!sampleCBA.getIsStandard())
            {
                return new SimpleDoubleProperty(0d);
            }

            double concentration = sampleCBA.getConcentration();
            double formattedConcentration = MathUtilities.roundTwoDecimal(concentration);
            return new SimpleDoubleProperty(formattedConcentration);
        });

        TableColumn<AnalyteCBA, String> differenceColumn = new TableColumn<>("% Difference");
        differenceColumn.setPrefWidth(100);
        differenceColumn.setStyle("-fx-alignment: CENTER;");
        // Uses a text column so that rows with no meaningful value can read NA: blanks,
        // non-standards and analytes without a derived median.
        differenceColumn.setCellValueFactory(param -> {

            AnalyteCBA analyteCBA = param.getValue();

            if (analyteCBA == null)
            {
                return new SimpleStringProperty("NA");
            }

            SampleCBA sampleCBA = analyteCBA.getSampleCBA();

            if (sampleCBA.isBlank())
            {
                return new SimpleStringProperty("NA");
            }

            if (!sampleCBA.getIsStandard())
            {
                return new SimpleStringProperty("NA");
            }

            StatisticNode derivedReporterMedian = analyteCBA.getDerivedReporterMedian();

            if (derivedReporterMedian == null)
            {
                return new SimpleStringProperty("NA");
            }

            double concentration = sampleCBA.getConcentration();
            double median = derivedReporterMedian.getValue();

            // Example: concentration 500 and median 300 give (500 - 300) / 500 * 100 = 40.0.
            double difference = (concentration - median) / concentration * 100;

            // The rounded double is turned into text by concatenation, so 40.0 shows as "40.0". A
            // concentration of 0 makes the quotient infinite or NaN, and that value reaches the
            // text unchanged.
            double formattedDifference = MathUtilities.roundTwoDecimal(difference);


            return new SimpleStringProperty(formattedDifference + "");
        });

        TableColumn<AnalyteCBA, String> isStandardColumn = new TableColumn<>("Standard");
        isStandardColumn.setPrefWidth(100);
        isStandardColumn.setStyle("-fx-alignment: CENTER;");
        // Blank is tested before standard, so a sample flagged as both shows Blank.
        isStandardColumn.setCellValueFactory(param ->
        {

            AnalyteCBA analyteCBA = param.getValue();

            if (analyteCBA == null)
            {
                return new SimpleStringProperty("NA");
            }

            SampleCBA sampleCBA = analyteCBA.getSampleCBA();

            if (sampleCBA.isBlank())
            {
                return new SimpleStringProperty("Blank");
            }

            if (sampleCBA.getIsStandard())
            {
                return new SimpleStringProperty("Standard");
            }
            else
            {
                return new SimpleStringProperty("Test");
            }

        });

        // The order of this list sets the display order, with concentration placed before absolute
        // count.
        AbsoluteCountsTable.getColumns().setAll(sampleColumn, medianColumn, concentrationColumn, absoluteCountColumn, differenceColumn, isStandardColumn);
    }

    /**
     * Each regression's formula is rewritten once. The rewritten formula is added under the same
     * parameter name to the sample of each of that regression's analytes, and a median of it is
     * added under each analyte's pop node when one exists.
     */
    private void addDerivedParameterNodes()
    {

        ObservableList<RegressionCBA> regressions = context.getRegressions();

        for (RegressionCBA regressionCBA : regressions) {

            String currentAlgebraicFJMLFormula = regressionCBA.getFormulaFJML();

            currentAlgebraicFJMLFormula = getAlgebraicFormulaFJML(currentAlgebraicFJMLFormula);

            String regressionName = regressionCBA.getName();

            // Example: a regression named X gives the parameter name CBA_X, which the median
            // statistic later refers to by name.
            String derivedParameterName = "CBA_" + regressionName;

            ObservableList<AnalyteCBA> analytes = regressionCBA.getAnalytes();

            for (AnalyteCBA analyteCBA : analytes) {

                SampleCBA sampleCBA = analyteCBA.getSampleCBA();

                Sample sample = sampleCBA.getSample();

                // The derived parameter is added even when the analyte has no population; only the
                // median statistic below needs a pop node.
                DerivedParameterNode derivedParameterNode = addAlgebraicParameterNode(sample, derivedParameterName, currentAlgebraicFJMLFormula);

                analyteCBA.setDerivedParameterNode(derivedParameterNode);

                PopulationCBA populationCBA = analyteCBA.getPopulationCBA();

                if (populationCBA == null)
                {
                    continue;
                }

                PopNode currentPopNode = populationCBA.getPopNode();
                if (currentPopNode == null)
                {
                    continue;
                }

                StatisticNode medianStatisticNode = addMedianStatisticNode(currentPopNode, derivedParameterName);
                analyteCBA.setDerivedReporterMedian(medianStatisticNode);
            }
        }
    }

    /**
     * Creates a median statistic of the named parameter for the population and attaches it to the
     * pop node. It then marks the statistic dirty and forces an update, so a value can be read
     * right after this returns.
     */
    private StatisticNode addMedianStatisticNode(PopNode popNode, String parameterName)
    {
        Workspace workspace = popNode.getWorkspace();
        StatisticNode medianStatNode = new StatisticNode(StatKey.Median, parameterName, 50d, "", workspace, popNode);
        popNode.addAnalysisNode(medianStatNode);
        medianStatNode.setDirty();
        medianStatNode.forceUpdate();

        return medianStatNode;
    }

    /**
     * Builds the parameter definition as an XML element, wraps it in a node tied to the sample's
     * workspace, attaches it to the sample node and updates it at once. It then gives the
     * parameter a default transform and tries to set a BiexTransform in its place; an exception
     * there is swallowed and the node is still returned.
     */
    private DerivedParameterNode addAlgebraicParameterNode(Sample sample, String parameterName, String algebraicFormula)
    {
        SampleNode sampleNode = sample.getSampleNode();

        SElement algebraicParameterElement = createAlgebraicParameterElement(parameterName, algebraicFormula);

        DerivedParameterNode derivedParameterNode = new DerivedParameterNode(sampleNode.getWorkspace(), algebraicParameterElement);
        DerivedParameter derivedParameter = derivedParameterNode.getParameter();


        sampleNode.addOrReplaceDerivedParameterNode(derivedParameterNode);

        derivedParameterNode.setDirty();
        derivedParameterNode.updateIfDirty();

        derivedParameter.createDefaultTransform();
        try
        {
            if (derivedParameter != null)
            {
                BiexTransform biexTransform = new BiexTransform(derivedParameter);

                derivedParameter.setTransform(biexTransform);
            }
        }
        catch (Exception e)
        {
        }

        return derivedParameterNode;
    }

    /**
     * Raises 10 to the power of the regression formula and wraps each reporter parameter reference
     * in log. Example: with reporter R, the formula 2*<Param name="R" /> becomes 10^(2*log(<Param
     * name="R"/>)). The match is on exact text, including the space before "/>", so a reference
     * written any other way is left as it is.
     */
    private String getAlgebraicFormulaFJML(String algebraicFormula)
    {
        String currentAlgebraicFJMLFormula = "10^(" + algebraicFormula + ")";

        GParameter reporterParameter = context.getReporterParameter();

        String reporterParameterName = reporterParameter.getName();

        currentAlgebraicFJMLFormula = currentAlgebraicFJMLFormula.replace("<Param name=\"" + reporterParameterName + "\" />", "log(<Param name=\"" + reporterParameterName + "\"/>)");

        return currentAlgebraicFJMLFormula;
    }

    /**
     * Sets the name, type and formula attributes, builds an AlgebraicParameter from that element
     * and gives it a default transform. It then calls setAttributes on the same element and
     * appends the parameter's string form as content. The result is the element that
     * addAlgebraicParameterNode passes to the DerivedParameterNode constructor.
     */
    private SElement createAlgebraicParameterElement(String parameterName, String algebraicParameterFormula)
    {
        SElement algebraicParameterElement = new SElement("DerivedParameter");
        algebraicParameterElement.setString("name", parameterName);
        algebraicParameterElement.setString("type", "algebraic");
        algebraicParameterElement.setString("formula", algebraicParameterFormula);

        DerivedParameter derivedAlgebraicParameter = new AlgebraicParameter("EventNumberDP", algebraicParameterElement);

        derivedAlgebraicParameter.createDefaultTransform();
        derivedAlgebraicParameter.setAttributes(algebraicParameterElement, true);

        algebraicParameterElement.addContent(derivedAlgebraicParameter.toString());

        return algebraicParameterElement;
    }
}
