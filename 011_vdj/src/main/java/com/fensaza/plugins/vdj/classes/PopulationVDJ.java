/*
 * Links a gated population node of one sample to the VDJ cells that fall in it. Construction
 * stores the experiment, sample, node and optional clonotype, then starts a background load. That
 * load reads the node's cell IDs and keeps the sample's included cells whose ID is among them. On
 * the JavaFX thread it then stores both lists and registers this population on each kept cell.
 * Count and name bindings over these properties update as the load lands, and until then the ID
 * and cell lists are empty; refreshCellIds repeats the load with the current node and sample.
 */
package com.fensaza.plugins.vdj.classes;

import com.fensaza.plugins.vdj.utilities.ColorUtilities;
import com.fensaza.plugins.vdj.utilities.seqgeq.CellIdsUtilities;
import com.treestar.fensaza.core.nodes.PopNode;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Binding;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.scene.paint.Color;

public class PopulationVDJ {
	
	private final ObjectProperty<ExperimentVDJ> experiment = new SimpleObjectProperty<>();
	private final ObjectProperty<SampleVDJ> sample = new SimpleObjectProperty<>();
	private final ObjectProperty<PopNode> popNode = new SimpleObjectProperty<>();
	private final ObjectProperty<ClonotypeVDJ> clonotypeVDJ = new SimpleObjectProperty<>();
	private BooleanProperty include = new SimpleBooleanProperty(false);
	/**
	 * Each instance starts with a random color from the material palette.
	 */
	private ObjectProperty<Color> color = new SimpleObjectProperty<>(ColorUtilities.MaterialColors.getRandomColor());
	private ListProperty<CellVDJ> cells = new SimpleListProperty<>(FXCollections.observableArrayList());
	/**
	 * Counts distinct cell IDs, not list entries; see calculateCellSize.
	 */
	private Binding<Number> cellsCount = Bindings.createObjectBinding(()->calculateCellSize(), cells);
	private ListProperty<String> cellIds = new SimpleListProperty<>(FXCollections.observableArrayList());
	/**
	 * Counts the parsed IDs as given, duplicates included, so it can differ from cellsCount.
	 */
	private Binding<Number> cellIdsCount = Bindings.createObjectBinding(()->(cellIds.size()), cellIds);
	/**
	 * Both name bindings give an empty string, never null, when their source is unset, which
	 * compare relies on.
	 */
	private Binding<String> populationName = Bindings.createObjectBinding(()-> popNode.getValue() == null ? "" : popNode.getValue().getName(), popNode);
	private Binding<String> sampleName = Bindings.createObjectBinding(()-> sample.getValue() == null ? "" : sample.getValue().getName(), sample);
	
	public PopulationVDJ(ExperimentVDJ experimentVDJ, SampleVDJ sampleVDJ, PopNode popNode) {
		
		this.experiment.set(experimentVDJ);
		this.sample.set(sampleVDJ);
		this.popNode.set(popNode);
		requestCellIds(popNode, sampleVDJ);
	}
	
	public PopulationVDJ(ExperimentVDJ experimentVDJ, SampleVDJ sampleVDJ, PopNode popNode, ClonotypeVDJ clonotypeVDJ) {
		experiment.set(experimentVDJ);
		sample.set(sampleVDJ);
		this.popNode.set(popNode);
		this.clonotypeVDJ.set(clonotypeVDJ);
		requestCellIds(popNode, sampleVDJ);
	}
	
	/**
	 * Works in two passes: first keep the cells whose ID appears in the parsed IDs, then keep only
	 * those flagged included. Each contains call scans the ID list, so the cost grows with the
	 * number of cells times the number of IDs.
	 */
	private ObservableList<CellVDJ> filteredCells(ObservableList<String> cellIds, ObservableList<CellVDJ> cells) {
		ObservableList<CellVDJ> matchingCells = cells.stream().filter(cellVDJ -> cellIds.contains(cellVDJ.getID())).collect(Collectors.toCollection(FXCollections::observableArrayList));
		return matchingCells.stream().filter(CellVDJ::getIncluded).collect(Collectors.toCollection(FXCollections::observableArrayList));
	}
	
	/**
	 * Deduplicates by ID using a list; for example, cells with IDs A, A and B give 2.
	 */
	private int calculateCellSize() {
		List<String> uniqueCells = new ArrayList<>();
		for (CellVDJ cellVDJ : this.cells) {
			String ID = cellVDJ.getID();
			if(!uniqueCells.contains(ID)) {
				uniqueCells.add(ID);
			}
		}
		return uniqueCells.size();
	}
	
	/**
	 * Each call starts a new thread to parse and match the IDs; the lists are then set on the
	 * JavaFX application thread.
	 */
	private void requestCellIds(PopNode popNode, SampleVDJ sampleVDJ) {
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() {
				// With no node or no sample there is nothing to parse, so the lists keep their
				// previous contents.
				if(popNode == null || sampleVDJ == null) {
					return null;
				}
				ObservableList<CellVDJ> cells = sampleVDJ.getCells();
				List<String> parsedCellIds = CellIdsUtilities.getCellIds(popNode);
				// A null parse result also leaves the lists unchanged.
				if(parsedCellIds != null) {
					ObservableList<CellVDJ> matchingCells = filteredCells(FXCollections.observableArrayList(parsedCellIds), cells);
					// The lists are set on the JavaFX application thread, one load after another,
					// since the tables' counts are bound to them.
					Platform.runLater(() -> {
						PopulationVDJ.this.cellIds.setAll(parsedCellIds);
						setCells(matchingCells);
						// Must follow setCells, since it walks the newly set cell list.
						assignCells();
					});
				}
				
				return null;
			}
		};
		
		new Thread(task).start();
	}

	private void assignCells() {
		for (CellVDJ cell : cells) {
			cell.addPopulation(this);
		}
	}
	
	public void refreshCellIds() {
		requestCellIds(popNode.get(), sample.get());
	}

	public Number getCellIdsCount() {
		return cellIdsCount.getValue();
	}
	
	public Binding<Number> getCellIdsCountProperty() {
		return cellIdsCount;
	}

	public Number getCellsCount() { return cellsCount.getValue(); }

	public Binding<Number> getCellsCountProperty() {
		return cellsCount;
	}

	public ObservableList<CellVDJ> getCells() {
		return cells.get();
	}

	/**
	 * Replaces the list object rather than copying into it; cellsCount is bound to the property,
	 * so it still recomputes.
	 */
	public void setCells(ObservableList<CellVDJ> cells) {
		this.cells.set(cells);
	}
	
	public ListProperty<CellVDJ> getCellsProperty() {return cells;}
	
	public ObservableList<String> getCellIds() {
		return this.cellIds.get();
	}
	
	public ListProperty<String> getCellIdsProperty() { return cellIds; }
	
	public boolean getInclude() {
		return this.include.get();
	}

	public void setInclude(boolean include) {
		this.include.set(include);
	}

	public BooleanProperty getIncludeProperty() {
		return this.include;
	}
	
	public Color getColor() {
		return this.color.get();
	}
	
	public void setColor(Color color) {
		this.color.set(color);
	}
	
	public ObjectProperty<Color> getColorProperty() {return this.color; }

	public String getPopulationName() {return populationName.getValue();}
	
	public Binding<String> getPopulationNameBinding() {
		return populationName;
	}
	
	public String getSampleName() {return sampleName.getValue();}
	
	public Binding<String> getSampleNameBinding() {
		return sampleName;
	}
	
	public ExperimentVDJ getExperiment() {
		return this.experiment.get();
	}

	public ObjectProperty<ExperimentVDJ> getExperimentProperty() {return this.experiment; }

	public SampleVDJ getSample() {
		return this.sample.get();
	}

	public ObjectProperty<SampleVDJ> getSampleProperty() {
		return this.sample;
	}

	public PopNode getPopNode() {
		return this.popNode.get();
	}

	public ObjectProperty<PopNode> getPopNodeProperty() {
		return this.popNode;
	}
	
	public ClonotypeVDJ getClonotypeVDJ() {
		return this.clonotypeVDJ.get();
	}
	
	public ObjectProperty<ClonotypeVDJ> getClonotypeVDJProperty() {
		return this.clonotypeVDJ;
	}

	/**
	 * Matches when both the population name and the sample name are equal ignoring case; for
	 * example, "CD3" in "S1" equals "cd3" in "s1". Two populations that have no node and no sample
	 * both have empty names, and so they match.
	 */
	public boolean compare(PopulationVDJ populationVDJ) {
		String name = getPopulationName();
		String sampleName = getSampleName();
		String compareName = populationVDJ.getPopulationName();
		String compareSampleName = populationVDJ.getSampleName();

		boolean nameMatches = name.equalsIgnoreCase(compareName);
		boolean sampleNameMatches = sampleName.equalsIgnoreCase(compareSampleName);

		return nameMatches && sampleNameMatches;
	}
	
	/**
	 * Checks the IDs parsed from the node, not the filtered cells, so the ID of an excluded cell
	 * still counts.
	 */
	public boolean hasCellId(String cellId) {
		return cellIds.contains(cellId);
	}
}
