/*
 * Holds one cell type's per-run metrics as JavaFX properties, so a row can be filled through
 * setters and shown in a table keyed by its cell type. The constructor puts the cell type into an
 * observable property, and a derived binding turns it into a display string that follows any later
 * change made through the exposed property. A second CellType value, set separately, sits beside
 * it so rows from several runs can be told apart when they are aggregated. Every numeric metric is
 * a DoubleProperty starting at 0.0 and is read or written only through plain double accessors, so
 * an unset metric reads as zero rather than null.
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
 * Container class for Mavericks per cell type metric.
 * This class handles data coming for each run including those with multiple cell type.
 *
 * We need this data to show a pivot table including all runs so the data needs to be aggregated.
 * For that reason I added access to experimentVDJ... so we can know by each run its name and cell type
 * so then we can aggregate.
 */
public class CellTypeMetricRhapsody{

    /**
     * Package-private and final: the property object never changes, but its value can be reset
     * through getCellTypeProperty, and cellTypeName follows it.
     */
    final ObjectProperty<VDJ.CellType> cellType = new SimpleObjectProperty<>();
    /**
     * Lazy binding whose only dependency is cellType: it returns null while no cell type is set
     * and otherwise the cell type's toString(); after cellType changes it recomputes on the next
     * read.
     */
    private Binding<String> cellTypeName = Bindings.createObjectBinding(() -> cellType.get() == null ? null : cellType.get().toString(), cellType);
    //experiment data was added for table displays. Table displays have pivot option.
   private ObjectProperty<VDJ.CellType> experimentVDJ = new SimpleObjectProperty<>();

    /**
     * No setter in this class checks its argument, so every value is stored exactly as given, and
     * a metric that was never set reads 0.0.
     */
    private DoubleProperty numberCells = new SimpleDoubleProperty();
    private DoubleProperty bcrPairedChainsPercent = new SimpleDoubleProperty();
    private DoubleProperty tcrPairedChainsPercent = new SimpleDoubleProperty();
    private DoubleProperty bcrHeavyPercentCellsPositive = new SimpleDoubleProperty();
    private DoubleProperty bcrHeavyMeanMoleculesPerCell = new SimpleDoubleProperty();
    private DoubleProperty bcrKappaPercentCellsPositive = new SimpleDoubleProperty();
    private DoubleProperty bcrKappaMeanMoleculesPerCell = new SimpleDoubleProperty();
    private DoubleProperty bcrLambdaPercentCellsPositive = new SimpleDoubleProperty();
    private DoubleProperty bcrLambdaMeanMoleculesPerCell = new SimpleDoubleProperty();
    private DoubleProperty tcrAlphaPercentCellsPositive = new SimpleDoubleProperty();
    private DoubleProperty tcrAlphaMeanMoleculesPerCell = new SimpleDoubleProperty();
    private DoubleProperty tcrBetaPercentCellsPositive = new SimpleDoubleProperty();
    private DoubleProperty tcrBetaMeanMoleculesPerCell = new SimpleDoubleProperty();

    /**
     * Delta and gamma TCR chains use the same percent-positive and mean-molecules pair as the
     * chains above.
     */
    private DoubleProperty tcrDeltaPercentCellsPositive = new SimpleDoubleProperty();
    private DoubleProperty tcrDeltaMeanMoleculesPerCell = new SimpleDoubleProperty();
    private DoubleProperty tcrGammaPercentCellsPositives = new SimpleDoubleProperty();
    private DoubleProperty tcrGammaMeanMoleculesPerCell = new SimpleDoubleProperty();

    /**
     * A null cell type is accepted; getCellType then returns null and the name binding yields
     * null.
     */
    public  CellTypeMetricRhapsody(final VDJ.CellType cellType){
        this.cellType.set(cellType);
    }

    /**
     * Writes the separate experimentVDJ property, not cellType; the two can hold different
     * CellType values, and this one stays null until this setter is called.
     */
    public void  setExperimentVDJ(VDJ.CellType cellType){
        experimentVDJ.set(cellType);
    }

    public VDJ.CellType getExperimentVDJ(){
       return experimentVDJ.get();
    }

    /**
     * Returned as a read-only Binding, so a view can observe the name but not set it; a change has
     * to go through getCellTypeProperty.
     */
    public  Binding<String> getCellTypeNameProperty(){
        return cellTypeName;
    }

    public  VDJ.CellType getCellType(){
        return cellType.get();
    }

    /**
     * Exposes the writable property itself; setting it changes what getCellType returns and
     * invalidates cellTypeName.
     */
    public ObjectProperty<VDJ.CellType> getCellTypeProperty(){
        return cellType;
    }

    /**
     * Number of cells for this cell type, kept as a double like the percentages; it is 0.0 until
     * set.
     */
    public double getNumberCells() {
        return numberCells.get();
    }

    public void setNumberCells(final double numberCells) {
        this.numberCells.set(numberCells);
    }

    public double getBcrPairedChainsPercent() {
        return bcrPairedChainsPercent.get();
    }

    public void setBcrPairedChainsPercent(final double bcrPairedChainsPercent) {
        this.bcrPairedChainsPercent.set(bcrPairedChainsPercent);
    }

    public double getTcrPairedChainsPercent() {
        return tcrPairedChainsPercent.get();
    }

    public void setTcrPairedChainsPercent(final double tcrPairedChainsPercent) {
        this.tcrPairedChainsPercent.set(tcrPairedChainsPercent);
    }

    public double getBcrHeavyPercentCellsPositive() {
        return bcrHeavyPercentCellsPositive.get();
    }

    public void setBcrHeavyPercentCellsPositive(final double bcrHeavyPercentCellsPositive) {
        this.bcrHeavyPercentCellsPositive.set(bcrHeavyPercentCellsPositive);
    }

    /**
     * Mean molecules per cell and percent of cells positive are stored independently; nothing here
     * derives one from the other or from numberCells.
     */
    public double getBcrHeavyMeanMoleculesPerCell() {
        return bcrHeavyMeanMoleculesPerCell.get();
    }

    public void setBcrHeavyMeanMoleculesPerCell(final double bcrHeavyMeanMoleculesPerCell) {
        this.bcrHeavyMeanMoleculesPerCell.set(bcrHeavyMeanMoleculesPerCell);
    }

    public double getBcrKappaPercentCellsPositive() {
        return bcrKappaPercentCellsPositive.get();
    }

    public void setBcrKappaPercentCellsPositive(final double bcrKappaPercentCellsPositive) {
        this.bcrKappaPercentCellsPositive.set(bcrKappaPercentCellsPositive);
    }

    public double getBcrKappaMeanMoleculesPerCell() {
        return bcrKappaMeanMoleculesPerCell.get();
    }

    public void setBcrKappaMeanMoleculesPerCell(final double bcrKappaMeanMoleculesPerCell) {
        this.bcrKappaMeanMoleculesPerCell.set(bcrKappaMeanMoleculesPerCell);
    }

    public double getBcrLambdaPercentCellsPositive() {
        return bcrLambdaPercentCellsPositive.get();
    }

    public void setBcrLambdaPercentCellsPositive(final double bcrLambdaPercentCellsPositive) {
        this.bcrLambdaPercentCellsPositive.set(bcrLambdaPercentCellsPositive);
    }

    public double getBcrLambdaMeanMoleculesPerCell() {
        return bcrLambdaMeanMoleculesPerCell.get();
    }

    public void setBcrLambdaMeanMoleculesPerCell(final double bcrLambdaMeanMoleculesPerCell) {
        this.bcrLambdaMeanMoleculesPerCell.set(bcrLambdaMeanMoleculesPerCell);
    }

    public double getTcrAlphaPercentCellsPositive() {
        return tcrAlphaPercentCellsPositive.get();
    }

    public void setTcrAlphaPercentCellsPositive(final double tcrAlphaPercentCellsPositive) {
        this.tcrAlphaPercentCellsPositive.set(tcrAlphaPercentCellsPositive);
    }

    public double getTcrAlphaMeanMoleculesPerCell() {
        return tcrAlphaMeanMoleculesPerCell.get();
    }

    public void setTcrAlphaMeanMoleculesPerCell(final double tcrAlphaMeanMoleculesPerCell) {
        this.tcrAlphaMeanMoleculesPerCell.set(tcrAlphaMeanMoleculesPerCell);
    }

    public double getTcrBetaPercentCellsPositive() {
        return tcrBetaPercentCellsPositive.get();
    }

    public void setTcrBetaPercentCellsPositive(final double tcrBetaPercentCellsPositive) {
        this.tcrBetaPercentCellsPositive.set(tcrBetaPercentCellsPositive);
    }

    public double getTcrBetaMeanMoleculesPerCell() {
        return tcrBetaMeanMoleculesPerCell.get();
    }

    public void setTcrBetaMeanMoleculesPerCell(final double tcrBetaMeanMoleculesPerCell) {
        this.tcrBetaMeanMoleculesPerCell.set(tcrBetaMeanMoleculesPerCell);
    }

    public double getTcrDeltaPercentCellsPositive() {
        return tcrDeltaPercentCellsPositive.get();
    }

    public void setTcrDeltaPercentCellsPositive(final double tcrDeltaPercentCellsPositive) {
        this.tcrDeltaPercentCellsPositive.set(tcrDeltaPercentCellsPositive);
    }

    public double getTcrDeltaMeanMoleculesPerCell() {
        return tcrDeltaMeanMoleculesPerCell.get();
    }

    public void setTcrDeltaMeanMoleculesPerCell(final double tcrDeltaMeanMoleculesPerCell) {
        this.tcrDeltaMeanMoleculesPerCell.set(tcrDeltaMeanMoleculesPerCell);
    }

    public double getTcrGammaPercentCellsPositives() {
        return tcrGammaPercentCellsPositives.get();
    }

    /**
     * Keeps the plural "Positives" spelling of its field, so callers must use this exact name for
     * the gamma percent.
     */
    public void setTcrGammaPercentCellsPositives(final double tcrGammaPercentCellsPositives) {
        this.tcrGammaPercentCellsPositives.set(tcrGammaPercentCellsPositives);
    }

    public double getTcrGammaMeanMoleculesPerCell() {
        return tcrGammaMeanMoleculesPerCell.get();
    }

    public void setTcrGammaMeanMoleculesPerCell(final double tcrGammaMeanMoleculesPerCell) {
        this.tcrGammaMeanMoleculesPerCell.set(tcrGammaMeanMoleculesPerCell);
    }
}
