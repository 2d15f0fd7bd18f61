/*
 * Holds one set of overall BD Rhapsody VDJ summary figures as ten separate double values, each
 * kept in a JavaFX DoubleProperty that starts at 0. Callers fill it through the setters and read
 * it back through the getters. The property objects are never handed out, so nothing outside can
 * bind to them or listen on them. Nothing is computed here: percentage and mean fields keep
 * exactly what was set and are never derived from the count fields.
 */
package com.fensaza.plugins.vdj.vendors.bd;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/*
    Overall BD Rhapsody VDJ metrics.
 */
public class OverallMetricRhapsody {
    /**
     * Every field starts at 0, so a getter called before its setter returns 0.0, which looks the
     * same as a real zero.
     */
    private DoubleProperty readsCellularAlignedToVDJ = new SimpleDoubleProperty(0);
    private DoubleProperty readsCDR3ValidUnfiltered = new SimpleDoubleProperty(0);
    private DoubleProperty readsCD3RValidPutative = new SimpleDoubleProperty(0);
    /**
     * Stored as given, with no range check or scaling, so a value of 12.5 and a value of 0.125 are
     * both kept unchanged.
     */
    private DoubleProperty pctReadsCDR3ValidFromPutativeCells = new SimpleDoubleProperty(0);
    private DoubleProperty readsCDR3ValidPutativeCorrected = new SimpleDoubleProperty(0);
    private DoubleProperty pctReadsCDR3ValidCorrectedFromPutativeCells = new SimpleDoubleProperty(0);
    /**
     * Not recomputed when the read or cell counts change; a caller that updates
     * readsCDR3ValidPutativeCorrected must set this mean as well, or it goes stale.
     */
    private DoubleProperty meansReadsCDR3ValidCorrectedPerPutativeCell = new SimpleDoubleProperty(0);
    private DoubleProperty moleculesUnfiltered = new SimpleDoubleProperty(0);
    private DoubleProperty moleculesCorrectedPutative = new SimpleDoubleProperty(0);
    private DoubleProperty meanMoleculesCorrectedPerPutativeCell = new SimpleDoubleProperty(0);

    /**
     * Takes no arguments; the field initializers already give every metric its 0 default.
     */
    public OverallMetricRhapsody() {

    }

    // ==========================================================================
    // Getters/Setters
    // -------------------------------------------------------------------------

    public double getReadsCellularAlignedToVDJ() {
        // Unwraps the property to a primitive, so the result is never null.
        return readsCellularAlignedToVDJ.get();
    }

    public void setReadsCellularAlignedToVDJ(double readsCellularAlignedToVDJ) {
        this.readsCellularAlignedToVDJ.set(readsCellularAlignedToVDJ);
    }

    /**
     * Accepts any double, including negative values and NaN, without a check.
     */
    public void setReadsCDR3ValidUnfiltered(double readsCDR3ValidUnfiltered) {
        this.readsCDR3ValidUnfiltered.set(readsCDR3ValidUnfiltered);
    }

    public double getReadsCDR3ValidUnfiltered() {
        return readsCDR3ValidUnfiltered.get();
    }

    public double getReadsCD3RValidPutative() {
        return readsCD3RValidPutative.get();
    }

    public void setReadsCD3RValidPutative(double readsCD3RValidPutative) {
        this.readsCD3RValidPutative.set(readsCD3RValidPutative);
    }

    public double getPctReadsCDR3ValidFromPutativeCells() {
        return pctReadsCDR3ValidFromPutativeCells.get();
    }

    public void setPctReadsCDR3ValidFromPutativeCells(double pctReadsCDR3ValidFromPutativeCells) {
        this.pctReadsCDR3ValidFromPutativeCells.set(pctReadsCDR3ValidFromPutativeCells);
    }

    public double getReadsCDR3ValidPutativeCorrected() {
        return readsCDR3ValidPutativeCorrected.get();
    }

    public void setReadsCDR3ValidPutativeCorrected(double readsCDR3ValidPutativeCorrected) {
        this.readsCDR3ValidPutativeCorrected.set(readsCDR3ValidPutativeCorrected);
    }

    public double getPctReadsCDR3ValidCorrectedFromPutativeCells() {
        return pctReadsCDR3ValidCorrectedFromPutativeCells.get();
    }

    public void setPctReadsCDR3ValidCorrectedFromPutativeCells(double pctReadsCDR3ValidCorrectedFromPutativeCells) {
        this.pctReadsCDR3ValidCorrectedFromPutativeCells.set(pctReadsCDR3ValidCorrectedFromPutativeCells);
    }

    public double getMeansReadsCDR3ValidCorrectedPerPutativeCell() {
        return meansReadsCDR3ValidCorrectedPerPutativeCell.get();
    }

    public void setMeansReadsCDR3ValidCorrectedPerPutativeCell(double meansReadsCDR3ValidCorrectedPerPutativeCell) {
        this.meansReadsCDR3ValidCorrectedPerPutativeCell.set(meansReadsCDR3ValidCorrectedPerPutativeCell);
    }

    public double getMoleculesUnfiltered() {
        return moleculesUnfiltered.get();
    }

    public void setMoleculesUnfiltered(double moleculesUnfiltered) {
        this.moleculesUnfiltered.set(moleculesUnfiltered);
    }

    public double getMoleculesCorrectedPutative() {
        return moleculesCorrectedPutative.get();
    }

    /**
     * Setting the corrected molecule count leaves meanMoleculesCorrectedPerPutativeCell untouched;
     * the two are set separately.
     */
    public void setMoleculesCorrectedPutative(double moleculesCorrectedPutative) {
        this.moleculesCorrectedPutative.set(moleculesCorrectedPutative);
    }

    public double getMeanMoleculesCorrectedPerPutativeCell() {
        return meanMoleculesCorrectedPerPutativeCell.get();
    }

    public void setMeanMoleculesCorrectedPerPutativeCell(double meanMoleculesCorrectedPerPutativeCell) {
        this.meanMoleculesCorrectedPerPutativeCell.set(meanMoleculesCorrectedPerPutativeCell);
    }
}
