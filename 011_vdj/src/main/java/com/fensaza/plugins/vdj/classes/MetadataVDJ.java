/*
 * Holds one loaded VDJ file's contents for an experiment: the cells and clonotypes read from it,
 * plus observable counts for display. The file and the cell list feed JavaFX bindings, so the
 * name, cell count and mapped-cell count recompute whenever the file is set or the cell list
 * changes. Clonotypes sit in their own list with a count binding. A separate running total is
 * changed only through its setter or its increment method.
 */
package com.fensaza.plugins.vdj.classes;

import com.fensaza.plugins.vdj.vendors.bd.RhapsodyCellVDJ;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.Binding;
import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class MetadataVDJ {
	private ObjectProperty<File> file = new SimpleObjectProperty<>(null);
	/**
	 * Yields null, not an empty string, while no file is set.
	 */
	private Binding<String> fileName = Bindings.createObjectBinding(()-> file.get() == null ? null : file.get().getName(), file);
	private ObjectProperty<ExperimentVDJ> experiment = new SimpleObjectProperty<>(null);
	private ListProperty<CellVDJ> cells = new SimpleListProperty(FXCollections.observableArrayList());
	/**
	 * Both cell counts are null only if the list property itself is set to null; otherwise any
	 * add, remove or setAll on the list invalidates them.
	 */
	private Binding<Number> cellCount = Bindings.createObjectBinding(() -> cells.get() == null ? null : cells.get().size(), cells);
	private Binding<Number> mappedCellCount = Bindings.createObjectBinding(()-> cells.get() == null ? null : calculateMappedCellCount(), cells);

	private ListProperty<ClonotypeVDJ> clonotypes = new SimpleListProperty(FXCollections.observableArrayList());
	/**
	 * Unlike the cell counts, this falls back to 0 when the list is null.
	 */
	private Binding<Number> clonotypeCount = Bindings.createObjectBinding(() -> clonotypes.get() == null ? 0 : clonotypes.get().size(), clonotypes);
	private IntegerProperty totalClonotypeCount = new SimpleIntegerProperty(0);

	public MetadataVDJ(File file, ExperimentVDJ experimentVDJ) {

		this.file.set(file);

		this.experiment.set(experimentVDJ);

	}

	/**
	 * Counts cells whose hasSample() is true; for example, five cells with three mapped to a
	 * sample give 3.
	 */
	private Number calculateMappedCellCount() {
		List<CellVDJ> mappedCells = cells.get().stream().filter(cellVDJ -> cellVDJ.hasSample()).collect(Collectors.toList());
		return mappedCells.size();
	}

	public Binding<Number> getMappedCellCountProperty() {return mappedCellCount;}

	public Number getMappedCellCount() {
		return mappedCellCount.getValue();
	}

	public String getName() {
		return fileName.getValue();
	}

	public Binding<String> getNameProperty() {
		return fileName;
	}

	public File getFile() {
		return file.get();
	}

	public ObservableList<CellVDJ> getCells() {
		return cells;
	}

	/**
	 * Copies the given cells into the existing list, so bindings and callers holding getCells()
	 * keep seeing the same list object, whereas setClonotypes swaps in the caller's list.
	 */
	public void setCells(ObservableList<RhapsodyCellVDJ> cells) {
		this.cells.setAll(cells);
	}

	public void addCell(CellVDJ cellVDJ) {
		this.cells.add(cellVDJ);
	}

	public Number getCellCount() {
		return cellCount.getValue();
	}

	public Binding<Number> getCellCountProperty() {
		return cellCount;
	}

	public Number getClonotypeCount() {
		return clonotypeCount.getValue();
	}

	public Binding<Number> getClonotypeCountProperty() {
		return clonotypeCount;
	}

	/**
	 * Returns the same binding as getClonotypeCountProperty.
	 */
	public Binding<Number> getClonotypeProperty() {
		return clonotypeCount;
	}

	public ObservableList<ClonotypeVDJ> getClonotypes() {
		return clonotypes.get();
	}

	public void setClonotypes(ObservableList<ClonotypeVDJ> clonotypes) {
		this.clonotypes.set(clonotypes);
	}

	/**
	 * Skips a clonotype that is already present by equals, so adding through this method creates
	 * no duplicates.
	 */
	public void addClonotype(ClonotypeVDJ clonotypeVDJ) {
		if(!clonotypes.contains(clonotypeVDJ)) {
			clonotypes.add(clonotypeVDJ);
		}
	}

	public void removeClonotype(ClonotypeVDJ clonotypeVDJ) {
		clonotypes.remove(clonotypeVDJ);
	}

	public int getTotalClonotypeCount() {
		return totalClonotypeCount.get();
	}

	public IntegerProperty totalClonotypeCountProperty() {
		return totalClonotypeCount;
	}

	public void setTotalClonotypeCount(int totalClonotypeCount) {
		this.totalClonotypeCount.set(totalClonotypeCount);
	}

	/**
	 * Adds one to the running total; this total is not tied to the size of the clonotypes list.
	 */
	public void increaseClonotypeCount() {
		totalClonotypeCount.set(totalClonotypeCount.getValue()+1);
	}

}
