/*
 * Holds one chain type's per-run read and molecule metrics as JavaFX properties for display and
 * for aggregation across runs. The constructor sets the chain type, and a lazy binding mirrors it
 * as a display string. No public method exposes the chainType property, so outside this package
 * its value stays as the constructor set it. A separate experimentVDJ slot holds a VDJ.CellType
 * for grouping rows, and all nine metrics start at an explicit 0 behind plain double getters and
 * setters that do no checks.
 */
package com.fensaza.plugins.vdj.vendors.bd;

import com.fensaza.plugins.vdj.dictionary.VDJ;

import javafx.beans.binding.Binding;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Container class for Mavericks per chain type metric.
 * This class handles data coming for each run including those with multiple cell type.
 * <p>
 * We need this data to show a pivot table including all runs so the data needs to be aggregated.
 * For that reason I added access to experimentVDJ... so we can know by each run its name and cell type
 * so then we can aggregate.
 */
public class ChainTypeMetricRhapsody {

    final ObjectProperty<VDJ.ChainType> chainType = new SimpleObjectProperty<>();
    /**
     * Lazy binding that yields null when chainType is null and otherwise its toString(); because
     * the property is package-private, only code in this package can change it.
     */
    private Binding<String> chainTypeName = Bindings.createObjectBinding(() -> chainType.get() == null ? null : chainType.get().toString(), chainType);

    //experiment data was added for table displays. Table displays have pivot option.
    private ObjectProperty<VDJ.CellType> experimentVDJ = new SimpleObjectProperty<>();


    /**
     * Read and molecule counts are stored as doubles like the percentages, so a value passes
     * through unchanged with no rounding or range check.
     */
    private DoubleProperty readsCDR3ValidUnfiltered = new SimpleDoubleProperty(0);
    private DoubleProperty readsCD3RValidPutative = new SimpleDoubleProperty(0);
    private DoubleProperty pctReadsCDR3ValidFromPutativeCells = new SimpleDoubleProperty(0);
    private DoubleProperty readsCDR3ValidPutativeCorrected = new SimpleDoubleProperty(0);
    private DoubleProperty pctReadsCDR3ValidCorrectedFromPutativeCells = new SimpleDoubleProperty(0);
    private DoubleProperty meansReadsCDR3ValidCorrectedPerPutativeCell = new SimpleDoubleProperty(0);
    private DoubleProperty moleculesUnfiltered = new SimpleDoubleProperty(0);
    private DoubleProperty moleculesCorrectedPutative = new SimpleDoubleProperty(0);
    private DoubleProperty meanMoleculesCorrectedPerPutativeCell = new SimpleDoubleProperty(0);

    /**
     * A null chain type is accepted; getChainType and the name binding then both yield null.
     */
    public ChainTypeMetricRhapsody(final VDJ.ChainType chainType) {
        this.chainType.set(chainType);
    }

    public VDJ.ChainType getChainType() {
        return chainType.get();
    }

    public Binding<String> getChainTypeNameProperty() {
        return chainTypeName;
    }

    public VDJ.CellType getExperimentVDJ(){
        return experimentVDJ.get();
    }

    /**
     * Stores a CellType that is distinct from chainType; the value stays null until this setter is
     * called.
     */
    public void  setExperimentVDJ(VDJ.CellType experimentVDJ){
        this.experimentVDJ.set(experimentVDJ);
    }


    public double getReadsCDR3ValidUnfiltered() {
        return readsCDR3ValidUnfiltered.get();
    }

    public void setReadsCDR3ValidUnfiltered(final double readsCDR3ValidUnfiltered) {
        this.readsCDR3ValidUnfiltered.set(readsCDR3ValidUnfiltered);
    }

    /**
     * Uses the "CD3R" spelling in getter, setter and field alike, unlike the "CDR3" in the
     * neighbouring names.
     */
    public double getReadsCD3RValidPutative() {
        return readsCD3RValidPutative.get();
    }

    public void setReadsCD3RValidPutative(final double readsCD3RValidPutative) {
        this.readsCD3RValidPutative.set(readsCD3RValidPutative);
    }

    public double getPctReadsCDR3ValidFromPutativeCells() {
        return pctReadsCDR3ValidFromPutativeCells.get();
    }

    public void setPctReadsCDR3ValidFromPutativeCells(final double pctReadsCDR3ValidFromPutativeCells) {
        this.pctReadsCDR3ValidFromPutativeCells.set(pctReadsCDR3ValidFromPutativeCells);
    }

    public double getReadsCDR3ValidPutativeCorrected() {
        return readsCDR3ValidPutativeCorrected.get();
    }

    public void setReadsCDR3ValidPutativeCorrected(final double readsCDR3ValidPutativeCorrected) {
        this.readsCDR3ValidPutativeCorrected.set(readsCDR3ValidPutativeCorrected);
    }

    public double getPctReadsCDR3ValidCorrectedFromPutativeCells() {
        return pctReadsCDR3ValidCorrectedFromPutativeCells.get();
    }

    public void setPctReadsCDR3ValidCorrectedFromPutativeCells(final double pctReadsCDR3ValidCorrectedFromPutativeCells) {
        this.pctReadsCDR3ValidCorrectedFromPutativeCells.set(pctReadsCDR3ValidCorrectedFromPutativeCells);
    }

    public double getMeansReadsCDR3ValidCorrectedPerPutativeCell() {
        return meansReadsCDR3ValidCorrectedPerPutativeCell.get();
    }

    /**
     * The setter name begins with "Mean" while the getter begins with "Means"; both reach the same
     * meansReadsCDR3ValidCorrectedPerPutativeCell property.
     */
    public void setMeanReadsCDR3ValidCorrectedPerPutativeCell(final double meansReadsCDR3ValidCorrectedPerPutativeCell) {
        this.meansReadsCDR3ValidCorrectedPerPutativeCell.set(meansReadsCDR3ValidCorrectedPerPutativeCell);
    }

    public double getMoleculesUnfiltered() {
        return moleculesUnfiltered.get();
    }

    public void setMoleculesUnfiltered(final double moleculesUnfiltered) {
        this.moleculesUnfiltered.set(moleculesUnfiltered);
    }

    public double getMoleculesCorrectedPutative() {
        return moleculesCorrectedPutative.get();
    }

    public void setMoleculesCorrectedPutative(final double moleculesCorrectedPutative) {
        this.moleculesCorrectedPutative.set(moleculesCorrectedPutative);
    }

    public double getMeanMoleculesCorrectedPerPutativeCell() {
        return meanMoleculesCorrectedPerPutativeCell.get();
    }

    /**
     * Nothing ties this mean to moleculesCorrectedPutative or to any cell count; each value is
     * stored independently as given.
     */
    public void setMeanMoleculesCorrectedPerPutativeCell(final double meanMoleculesCorrectedPerPutativeCell) {
        this.meanMoleculesCorrectedPerPutativeCell.set(meanMoleculesCorrectedPerPutativeCell);
    }
}
