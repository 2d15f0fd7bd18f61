/*
 * Holds one shared, observable state for population analysis: all populations, the selected
 * subset, the current analysis type and whether selection controls show. Cells and clonotypes are
 * not stored but derived lazily through bindings. Populations feed the cell list, and the cell
 * list feeds the clonotype list, so a change to the population list marks both stale and the next
 * get rebuilds them. Analysis type changes made through the setter are also announced to
 * java.beans listeners registered here.
 */
package com.fensaza.plugins.vdj.javafx.panels.populations.context;

import com.fensaza.plugins.vdj.classes.CellVDJ;
import com.fensaza.plugins.vdj.classes.ClonotypeVDJ;
import com.fensaza.plugins.vdj.classes.PopulationVDJ;
import com.fensaza.plugins.vdj.javafx.panels.populations.PopulationsPanelController;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ContextPopulationsPanel {

    /**
     * Created eagerly when the class loads; every caller of getInstance shares this one object and
     * its state.
     */
    private static final ContextPopulationsPanel instance = new ContextPopulationsPanel();

    private PropertyChangeSupport changes = new PropertyChangeSupport(this);

    /**
     * Starts as CHARTS; setting this property directly, rather than through setAnalysisType, fires
     * no java.beans event.
     */
    private ObjectProperty<PopulationsPanelController.AnalysisType> analysisType = new SimpleObjectProperty<>(PopulationsPanelController.AnalysisType.CHARTS);

    //Selected Population
    private ListProperty<PopulationVDJ> selectedPopulations = new SimpleListProperty<>(FXCollections.observableArrayList());

    //Populations
    private ListProperty<PopulationVDJ> populations = new SimpleListProperty<>(FXCollections.observableArrayList());

    //Flattened List Cells
    private ObjectBinding<ObservableList<CellVDJ>> cells         = Bindings.createObjectBinding(this::getPopulationsCells, populations);
    //Flattened List Clonotypes
    private ObjectBinding<ObservableList<ClonotypeVDJ>> clonotypes = Bindings.createObjectBinding(this::getCellsClonotypes, cells);

    private BooleanProperty showSelectionControls = new SimpleBooleanProperty(true);


    public static ContextPopulationsPanel getInstance() {
        return instance;
    }

    /**
     * Keeps each non-null clonotype once, in order of first appearance, and only if it is
     * complete; duplicates are found with contains, which uses equals. For cells A and B with
     * clonotype c1, C with none and D with an incomplete c2, the result is [c1].
     */
    private ObservableList<ClonotypeVDJ> getCellsClonotypes() {
        ObservableList<ClonotypeVDJ> clonotypes = FXCollections.observableArrayList();

        ObservableList<CellVDJ> cells = getCells();

        for (CellVDJ cellVDJ : cells) {
            ClonotypeVDJ clonotypeVDJ = cellVDJ.getClonotype();

            if (clonotypeVDJ != null) {
                if (!clonotypes.contains(clonotypeVDJ)) {
                    if (clonotypeVDJ.isComplete()) {
                        clonotypes.add(clonotypeVDJ);
                    }
                }
            }
        }

        return clonotypes;
    }

    public ObservableList<ClonotypeVDJ> getClonotypes() {
        return clonotypes.get();
    }

    public ObjectBinding<ObservableList<ClonotypeVDJ>> clonotypesBinding() {
        return clonotypes;
    }

    /**
     * Concatenates every population's cells in population order, so a cell in two populations
     * appears twice. This reruns when the populations property or its contents change, but not
     * when one population's own cell list changes.
     */
    private ObservableList<CellVDJ> getPopulationsCells() {
        ObservableList<CellVDJ> cells = FXCollections.observableArrayList();

        for (PopulationVDJ population : populations) {
            cells.addAll(population.getCells());
        }

        return cells;
    }

    /**
     * Swaps the list the property wraps rather than copying into it.
     */
    public void setSelectedPopulations(ObservableList<PopulationVDJ> selectedPopulations) {
        this.selectedPopulations.set(selectedPopulations);
    }


    public BooleanProperty showSelectionControlsProperty() {
        return showSelectionControls;
    }

    public void setShowSelectionControls(boolean showSelectionControls) {
        this.showSelectionControls.set(showSelectionControls);
    }

    public boolean isShowSelectionControls() {
        return showSelectionControls.get();
    }

    public ObservableList<PopulationVDJ> getSelectedPopulations() {
        return selectedPopulations.get();
    }

    public ListProperty<PopulationVDJ> selectedPopulationsProperty() {
        return selectedPopulations;
    }



    /**
     * Overwrites the contents of the list the cells binding currently holds; the next change to
     * populations rebuilds that list from the populations.
     */
    public void setCells(ObservableList<CellVDJ> cells) {
        this.cells.get().setAll(cells);
    }

    public ObservableList<CellVDJ> getCells() {
        return cells.get();
    }

    public ObjectBinding<ObservableList<CellVDJ>> getCellsBinding() {
        return cells;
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

    public PopulationsPanelController.AnalysisType getAnalysisType() {
        return analysisType.get();
    }

    /**
     * Acts only on a real change. A null previous type or an unequal new type is set and announced
     * as CURRENT_ANALYSIS_PANEL_CHANGE with old and new values; setting CHARTS while already
     * CHARTS does nothing.
     */
    public void setAnalysisType(PopulationsPanelController.AnalysisType newAnalysisType) {
        PopulationsPanelController.AnalysisType previousAnalysisType = getAnalysisType();

        if(previousAnalysisType == null || !previousAnalysisType.equals(newAnalysisType)) {
            analysisType.set(newAnalysisType);
            changes.firePropertyChange("CURRENT_ANALYSIS_PANEL_CHANGE", previousAnalysisType, newAnalysisType);
        }
    }

    public ObjectProperty<PopulationsPanelController.AnalysisType> getAnalysisTypeProperty() {
        return analysisType;
    }


    public void addPropertyChangeListener(PropertyChangeListener l) {
        changes.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        changes.removePropertyChangeListener(l);
    }

    /**
     * Clearing populations before cells makes the cell and clonotype bindings rebuild as empty
     * lists; the type event fires only if the type was not already CHARTS.
     */
    public void reset() {
        setAnalysisType(PopulationsPanelController.AnalysisType.CHARTS);
        setSelectedPopulations(FXCollections.observableArrayList());
        setPopulations(FXCollections.observableArrayList());
        setCells(FXCollections.observableArrayList());
    }


}
