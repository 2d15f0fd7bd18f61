/*
 * Models one clonotype from a BD Rhapsody VDJ run: its nucleotide sequence, its translated
 * sequence, a TCR flag, the metadata record it belongs to, an experiment and the cells that carry
 * it. Each value sits in a JavaFX property, and the methods ending in Property return those
 * properties so views can bind to them or observe them. The plain getters and setters read and
 * write the same objects.
 */
package com.fensaza.plugins.vdj.vendors.bd;

import com.fensaza.plugins.vdj.classes.ExperimentVDJ;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class RhapsodyClonotypeVDJ {
    private StringProperty nucleotide = new SimpleStringProperty();
    private StringProperty translation = new SimpleStringProperty();
    /**
     * Defaults to true, so a clonotype counts as TCR until setIsTCR(false) is called.
     */
    private BooleanProperty isTCR = new SimpleBooleanProperty(true);
    private ObjectProperty<RhapsodyMetadataVDJ> metadataVDJ = new SimpleObjectProperty<>();
    /**
     * Stays null until setExperimentVDJ is called; it is a separate property, not bound to the
     * experiment that the metadata holds.
     */
    private ObjectProperty<ExperimentVDJ> experimentVDJ = new SimpleObjectProperty<>();
    private ListProperty<RhapsodyCellVDJ> cells = new SimpleListProperty<>(FXCollections.observableArrayList());

    /**
     * Only the metadata is set here; nucleotide and translation start null, and cells starts as an
     * empty list.
     */
    public RhapsodyClonotypeVDJ(RhapsodyMetadataVDJ metadataVDJ) {
        this.metadataVDJ.set(metadataVDJ);
    }

    public String getNucleotide() {
        return nucleotide.get();
    }

    public StringProperty nucleotideProperty() {
        return nucleotide;
    }

    public void setNucleotide(String nucleotide) {
        this.nucleotide.set(nucleotide);
    }

    public String getTranslation() {
        return translation.get();
    }

    public StringProperty translationProperty() {
        return translation;
    }

    public void setTranslation(String translation) {
        this.translation.set(translation);
    }

    public boolean isIsTCR() {
        return isTCR.get();
    }

    public BooleanProperty isTCRProperty() {
        return isTCR;
    }

    public void setIsTCR(boolean isTCR) {
        this.isTCR.set(isTCR);
    }

    public RhapsodyMetadataVDJ getMetadataVDJ() {
        return metadataVDJ.get();
    }

    public ObjectProperty<RhapsodyMetadataVDJ> metadataVDJProperty() {
        return metadataVDJ;
    }

    public void setMetadataVDJ(RhapsodyMetadataVDJ metadataVDJ) {
        this.metadataVDJ.set(metadataVDJ);
    }

    public ExperimentVDJ getExperimentVDJ() {
        return experimentVDJ.get();
    }

    public ObjectProperty<ExperimentVDJ> experimentVDJProperty() {
        return experimentVDJ;
    }

    public void setExperimentVDJ(ExperimentVDJ experimentVDJ) {
        this.experimentVDJ.set(experimentVDJ);
    }

    public ObservableList<RhapsodyCellVDJ> getCells() {
        return cells.get();
    }

    public ListProperty<RhapsodyCellVDJ> cellsProperty() {
        return cells;
    }

    /**
     * Replaces the backing list instead of copying elements, so later edits to the passed list
     * show here, and listeners on cellsProperty see the change.
     */
    public void setCells(ObservableList<RhapsodyCellVDJ> cells) {
        this.cells.set(cells);
    }
}
