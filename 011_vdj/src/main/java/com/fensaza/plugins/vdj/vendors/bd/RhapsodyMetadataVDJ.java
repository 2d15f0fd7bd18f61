/*
 * Describes one BD Rhapsody VDJ input: its source file, its experiment and its cell list. The file
 * name and the cell count are kept as JavaFX bindings that recompute when their inputs change.
 */
package com.fensaza.plugins.vdj.vendors.bd;

import com.fensaza.plugins.vdj.classes.ExperimentVDJ;

import java.io.File;

import javafx.beans.binding.Binding;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class RhapsodyMetadataVDJ {

    private ObjectProperty<File> file = new SimpleObjectProperty(null);
    /**
     * Yields null when no file is set, and otherwise only the last path element, so a File for
     * dir/sample.csv gives sample.csv.
     */
    private Binding<String> fileName = Bindings.createObjectBinding(() -> file.get() == null ? null : file.get().getName(), file);
    private ObjectProperty<ExperimentVDJ> experiment = new SimpleObjectProperty(null);
    private ListProperty<RhapsodyCellVDJ> cells = new SimpleListProperty<>(FXCollections.observableArrayList());

    /**
     * A ListProperty reports content changes as well as replacement, so the count follows each
     * addCell call.
     */
    private Binding<Integer> cellCount = Bindings.createObjectBinding(() -> cells.get() == null ? null : cells.get().size(), cells);


    public RhapsodyMetadataVDJ(File file, ExperimentVDJ experimentVDJ) {
        this.file.set(file);
        this.experiment.set(experimentVDJ);
    }

    public String getName() {
        return this.fileName.getValue();
    }

    public Binding<String> getNameProperty() {
        return this.fileName;
    }

    public ObservableList<RhapsodyCellVDJ> getCells() {
        return this.cells;
    }

    public void setCells(ObservableList<RhapsodyCellVDJ> cells) {
        // Copies the elements into the existing list instead of swapping lists, so bindings stay
        // attached and later edits to the caller's list are not seen.
        this.cells.setAll(cells);
    }

    public void addCell(RhapsodyCellVDJ cellVDJ) {
        this.cells.add(cellVDJ);
    }

    public Integer getCellCount() {
        return this.cellCount.getValue();
    }

    public Binding<Integer> getCellCountProperty() {
        return this.cellCount;
    }

}
