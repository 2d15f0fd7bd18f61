/*
 * Wraps a core Sample for the VDJ plugin. It infers the data's manufacturer from the sample name,
 * loads the sample's cell IDs on a background thread, and keeps the VDJ cells and populations
 * linked to it. Name bindings expose the sample, experiment and manufacturer names, and each is
 * null while its source is unset.
 */
package com.fensaza.plugins.vdj.classes;

import com.fensaza.plugins.vdj.dictionary.VDJ;
import com.fensaza.plugins.vdj.utilities.seqgeq.CellIdsUtilities;
import com.treestar.fensaza.core.Sample;

import java.util.List;

import javafx.beans.binding.Binding;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

public class SampleVDJ {

	private ObjectProperty<VDJ.Manufacturer> manufacturer = new SimpleObjectProperty<>();
	private final Binding<String> manufacturerNameBinding = Bindings.createObjectBinding(()-> manufacturer.get() == null ? null: manufacturer.get().toString(), manufacturer);
	private final ObjectProperty<ExperimentVDJ> experiment = new SimpleObjectProperty<>();
	private final Binding<String> experimentNameBinding = Bindings.createObjectBinding(()-> experiment.get() == null ? null : experiment.get().getName(), experiment);
	private ObjectProperty<Sample> sample = new SimpleObjectProperty<>();
	private Binding<String> sampleNameBinding = Bindings.createObjectBinding(()-> sample.get() == null ? null : sample.get().getName(), sample);
	private ListProperty<String> cellIds = new SimpleListProperty<>(FXCollections.observableArrayList());
	private ListProperty<CellVDJ> cells = new SimpleListProperty<>(FXCollections.observableArrayList());
	private ListProperty<PopulationVDJ> populations = new SimpleListProperty<>(FXCollections.observableArrayList());
	
	public SampleVDJ(Sample sample, ExperimentVDJ experimentVDJ) {
		// Reads sample.getName(), so the sample must be non-null and must have a name.
		inferManufacturer(sample);
		
		// The task works on the parameter, so it does not depend on this.sample being set first;
		// cellIds stays empty until the thread finishes.
		requestCellIds(sample);
		this.sample.set(sample);
		this.experiment.set(experimentVDJ);
	}
	
	private void requestCellIds(Sample sample) {
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() {
				List<String> parsedCellIds = CellIdsUtilities.getCellIds(sample);
				// If parsing yields null, the list stays as it was.
				if(parsedCellIds != null) {
					cellIds.setAll(parsedCellIds);
				}

				return null;
			}
		};
		
		new Thread(task).start();
	}


	/**
	 * Requires a manufacturer, because a null value makes the switch throw NullPointerException.
	 * BD returns 2 and every other manufacturer returns 1.
	 */
	public int getManufacturerCellDivider() {
		VDJ.Manufacturer manufacturer = getManufacturer();
		switch(manufacturer) {
			case BD:
				return 2;
			case TENX: {
				return 1;
			}
			case IGMT:
				return 1;
			default:
				return 1;
		}
	}
	
	/**
	 * The tests run in order, so a name containing both markers is BD; any name with neither
	 * marker falls back to TENX.
	 */
	private void inferManufacturer(Sample sample) {
		String sampleName = sample.getName();
		if(sampleName.contains("MolsPerCell")) {
			this.manufacturer.set(VDJ.Manufacturer.BD);
		} else if(sampleName.contains("Vquest")) {
			this.manufacturer.set(VDJ.Manufacturer.IGMT);
		} else {
			this.manufacturer.set(VDJ.Manufacturer.TENX);
		}
	}
	
	public ObservableList<String> getCellIds() {
		return this.cellIds.get();
	}
	
	public void setCellIds(ObservableList<String> cellIds) {
		this.cellIds.set(cellIds);
	}
	
	public boolean hasCellId(String cellId) {
		return cellIds.contains(cellId);
	}
	
	/**
	 * Appends without checking for an existing ID, unlike addPopulation.
	 */
	public void addCellId(String cellId) {
		cellIds.add(cellId);
	}
	
	/**
	 * Removes every ID that contains the argument as a substring; for example, removing "12" also
	 * drops "A12B".
	 */
	public void removeCellId(String cellId) {
		cellIds.removeIf(s->s.contains(cellId));
	}

	public ObservableList<CellVDJ> getCells() {
		return cells.get();
	}

	/**
	 * Swaps in the caller's list object rather than copying it.
	 */
	public void setCells(ObservableList<CellVDJ> cells) {
		this.cells.set(cells);
	}
	
	public void addCellVDJ(CellVDJ cellVDJ) {
		this.cells.add(cellVDJ);
	}
	
	public void removeCellVDJ(CellVDJ cellVDJ) {
		this.cells.remove(cellVDJ);
	}

	public String getName() {return this.sampleNameBinding.getValue(); }
	
	public Binding<String> getNameProperty() { return sampleNameBinding; }
	
	public VDJ.Manufacturer getManufacturer() {
		return this.manufacturer.get();
	}
	
	public void setManufacturer(VDJ.Manufacturer manufacturer) {
		this.manufacturer.set(manufacturer);
	}
	
	public Binding<String> getManufacturerNameBinding() {
		return manufacturerNameBinding;
	}
	
	public Binding<String> getExperimentNameBinding() {
		return experimentNameBinding;
	}
	
	public Binding<String> getSampleNameBinding() {return sampleNameBinding;}
	
	public Sample getSample() {
		return this.sample.get();
	}
	
	public ExperimentVDJ getExperiment() {
		return experiment.get();
	}
	
	@Override
	public String toString() {
		return getName();
	}

	public void addPopulation(PopulationVDJ populationVDJ) {
		if(populations.contains(populationVDJ)) {
			return;
		}
		populations.add(populationVDJ);
	}

	public ObservableList<PopulationVDJ> getPopulations() {
		return populations.get();
	}

	public void setPopulations(ObservableList<PopulationVDJ> populations) {
		this.populations.set(populations);
	}

	public ListProperty<PopulationVDJ> getPopulationsProperty() {
		return populations;
	}
}
