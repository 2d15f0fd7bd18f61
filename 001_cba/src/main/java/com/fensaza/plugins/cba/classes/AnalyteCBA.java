/*
 * Models one analyte of a kit together with the workspace nodes gathered for it, and derives its
 * concentrations from those nodes. setSampleCBA must run before fittedCC() or finalCC() is used,
 * because it stores the sample and context and creates both bindings; before that they return
 * null. calculateFittedCC rounds the derived reporter median to two decimals, and calculateFinalCC
 * scales that value by the controls dilution factor for a standard sample or the tests dilution
 * factor otherwise. clearNodes drops the node references so they can be gathered again, and clone
 * copies only the kit and the identifying strings.
 */
package com.fensaza.plugins.cba.classes;

import com.fensaza.plugins.cba.context.Context;
import com.fensaza.plugins.cba.utilities.MathUtilities;
import com.treestar.fensaza.application.derivedparameters.DerivedParameterNode;
import com.treestar.fensaza.core.nodes.StatisticNode;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

@SuppressWarnings("Duplicates")
public class AnalyteCBA implements Cloneable {

    private final StringProperty id = new SimpleStringProperty();
    private final StringProperty catalogNumber = new SimpleStringProperty();
    private final StringProperty analyte = new SimpleStringProperty();
    private final StringProperty analyte2 = new SimpleStringProperty();
    /**
     * Starts equal to analyte1 but can be changed on its own; toString and the name property both
     * read it.
     */
    private StringProperty name = new SimpleStringProperty();

    private BooleanProperty isCustom = new SimpleBooleanProperty(false);
    private KitCBA kitCBA;
    /**
     * Observable holder so views can follow population changes; it starts empty and
     * getPopulationCBA then returns null.
     */
    private Property<PopulationCBA> populationCBAProperty = new SimpleObjectProperty<>(null);
    private StatisticNode reporterMedian;
    /**
     * Only this median feeds calculateFittedCC; reporterMedian is stored but not used in any
     * calculation here.
     */
    private StatisticNode derivedReporterMedian;
    /**
     * Both bindings are null until setSampleCBA creates them.
     */
    private DoubleBinding fittedCC;
    private DerivedParameterNode derivedParameterNode;
    private SampleCBA sampleCBA;
    private DoubleBinding finalCC;
    private Context context;

    public AnalyteCBA(KitCBA kitCBA, String id, String catalogNumber, String analyte1, String analyte2) {
        this(kitCBA, id, catalogNumber, analyte1, analyte2, false);
    }

    public AnalyteCBA(KitCBA kitCBA, String id, String catalogNumber, String analyte1, String analyte2, boolean isCustom) {
        this.kitCBA = kitCBA;
        this.id.set(id);
        // The display name starts out as the first analyte string.
        name.set(analyte1);
        this.catalogNumber.set(catalogNumber);
        this.analyte.set(analyte1);
        this.analyte2.set(analyte2);
        this.isCustom.set(isCustom);
    }

    /**
     * Also clears the primary and secondary statistics of the linked population, if there is one.
     * The kit, sample, context and bindings stay in place.
     */
    public void clearNodes() {
        PopulationCBA value = populationCBAProperty.getValue();
        if (value != null) {
            value.clearNodes();
        }

        reporterMedian = null;
        derivedReporterMedian = null;
        derivedParameterNode = null;
    }

    public BooleanProperty getIsCustomProperty() {
        return this.isCustom;
    }

    public boolean getIsCustom() {
        return isCustom.get();
    }

    public void setIsCustom(boolean isCustom) {
        this.isCustom.set(isCustom);
    }

    public KitCBA getKitCBA() {
        return kitCBA;
    }

    public StatisticNode getDerivedReporterMedian() {
        return derivedReporterMedian;
    }

    public void setDerivedReporterMedian(StatisticNode statisticNode) {
        derivedReporterMedian = statisticNode;
    }

    public DerivedParameterNode getDerivedParameterNode() {
        return derivedParameterNode;
    }

    public void setDerivedParameterNode(DerivedParameterNode derivedParameterNode) {
        this.derivedParameterNode = derivedParameterNode;
    }

    public SampleCBA getSampleCBA() {
        return sampleCBA;
    }

    /**
     * Each call builds two new bindings, so anyone holding a binding from an earlier call keeps
     * the old object and the old sample.
     */
    public void setSampleCBA(SampleCBA sampleCBA, Context context) {
        this.sampleCBA = sampleCBA;
        this.context = context;

        // The bindings depend only on the two dilution factors. Setting a new derived reporter
        // median does not invalidate them, so a cached value changes only after a dilution factor
        // changes.
        fittedCC = Bindings.createDoubleBinding(() -> calculateFittedCC(), new Observable[]{context.testsDilutionFactor(), context.controlsDilutionFactor()});

        finalCC = Bindings.createDoubleBinding(() -> calculateFinalCC(), new Observable[]{context.testsDilutionFactor(), context.controlsDilutionFactor()});
    }

    public String getModel() {
        return kitCBA.getModel();
    }

    public StringProperty getModelProperty() {
        return kitCBA.getModelProperty();
    }

    public String getDescription() {
        return kitCBA.getDescription();
    }

    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public StringProperty getNameProperty() {
        return name;
    }

    public String getAnalyte() {
        return analyte.get();
    }

    public void setAnalyte(String analyte) {
        this.analyte.set(analyte);
    }

    public String getAnalyte2() {
        return analyte2.get();
    }

    public void setAnalyte2(String analyte2) {
        this.analyte2.set(analyte2);
    }

    public String getCatalogNumber() {
        return catalogNumber.get();
    }

    public void setCatalogNumber(String catalogNumber) {
        this.catalogNumber.set(catalogNumber);
    }

    public String getId() {
        return id.get();
    }

    public void setId(String id) {
        this.id.set(id);
    }

    public StringProperty getIdProperty() {
        return id;
    }

    public PopulationCBA getPopulationCBA() {
        if (populationCBAProperty == null) return null;
        return populationCBAProperty.getValue();
    }

    public void setPopulationCBA(PopulationCBA populationCBAProperty) {
        this.populationCBAProperty.setValue(populationCBAProperty);
    }

    public Property<PopulationCBA> populationProperty() {
        return populationCBAProperty;
    }


    public StatisticNode getReporterMedian() {
        return reporterMedian;
    }

    public void setReporterMedian(StatisticNode reporterMedian) {
        this.reporterMedian = reporterMedian;
    }

    public DoubleBinding fittedCC() {
        return fittedCC;
    }

    public DoubleBinding finalCC() {
        return finalCC;
    }

    /**
     * Returns 0.0 while no derived median is set; otherwise the median is rounded to two decimals
     * by MathUtilities.
     */
    public Double calculateFittedCC() {
        StatisticNode derivedReporterMedian = getDerivedReporterMedian();
        if (derivedReporterMedian == null) return 0.0;
        double median = derivedReporterMedian.getValue();
        return MathUtilities.roundTwoDecimal(median);
    }

    /**
     * For example, a fitted value of 12.5 with a dilution factor of 4 gives 50.0.
     */
    public double calculateFinalCC() {
        double fittedCC = calculateFittedCC();
        return fittedCC * getDilutionFactor();
    }

    /**
     * Needs sampleCBA and context from setSampleCBA; without them this throws
     * NullPointerException.
     */
    private double getDilutionFactor() {
        if (sampleCBA.getIsStandard()) {
            return context.getControlsDilutionFactor();
        }
        return context.getTestsDilutionFactor();
    }

    @Override
    public AnalyteCBA clone() {
        KitCBA kitCBA = this.getKitCBA();
        String id = this.getId();
        String catalogNumber = this.getCatalogNumber();
        String analyte1 = this.getAnalyte();
        String analyte2 = this.getAnalyte2();
        return new AnalyteCBA(kitCBA, id, catalogNumber, analyte1, analyte2, this.getIsCustom());
    }

    @Override
    public String toString() {
        return getName();
    }

}
