/*
 * Holds the state shared by the clonotype panels: the clonotype list, the cell list, the chosen
 * analysis type, the loaded TBAdb database and a flag for the selection controls. The state is
 * exposed as JavaFX properties for binding. setCells and setAnalysisType also notify java.beans
 * listeners registered through addPropertyChangeListener, using the keys in
 * ContextClonotypesDictionary, while clonotype and database changes reach only JavaFX listeners.
 * getInstance returns a static shared instance, but the public constructor still allows separate
 * contexts.
 */
package com.fensaza.plugins.vdj.javafx.panels.clonotypes.context;

import com.fensaza.plugins.vdj.classes.CellVDJ;
import com.fensaza.plugins.vdj.classes.ClonotypeVDJ;
import com.fensaza.plugins.vdj.javafx.panels.clonotypes.ClonotypesPanelController;
import com.fensaza.plugins.vdj.javafx.panels.clonotypes.analysis.tbadb.classes.TBAdbDatabase;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javafx.beans.Observable;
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

public class ContextClonotypes {
    private static final ContextClonotypes instance = new ContextClonotypes();

    /**
     * Backs the java.beans listener API; only setCells and setAnalysisType fire through it.
     */
    private PropertyChangeSupport changes = new PropertyChangeSupport(this);

    private ListProperty<ClonotypeVDJ> clonotypes = new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * The list property is passed as the dependency, so the binding is invalidated when the list's
     * contents change as well as when the list is replaced, and the count follows additions and
     * removals. A null list counts as 0.
     */
    private Binding<Number> clonotypeCount = Bindings.createObjectBinding(() -> (clonotypes.get() == null) ? 0 : clonotypes.get().size(), new Observable[]{clonotypes});
    /**
     * The same count as text. None appears only when the list is null, so an empty list reads 0.
     */
    private Binding<String> clonotypeCountString = Bindings.createObjectBinding(() -> (clonotypes.get() == null) ? "None" : clonotypes.get().size() + "", new Observable[]{clonotypes});

    private ListProperty<CellVDJ> cells = new SimpleListProperty<>(FXCollections.observableArrayList());

    private ObjectProperty<ClonotypesPanelController.AnalysisType> analysisType = new SimpleObjectProperty<>(ClonotypesPanelController.AnalysisType.CELLS);

    private ObjectProperty<TBAdbDatabase> tbAdbDatabase = new SimpleObjectProperty<>();

    private BooleanProperty showSelectionControls = new SimpleBooleanProperty(true);

    public static ContextClonotypes getInstance() {
        return instance;
    }

    public ContextClonotypes() {
    }


    public TBAdbDatabase getTbAdbDatabase() {
        return tbAdbDatabase.get();
    }

    public void setTbAdbDatabase(TBAdbDatabase tbAdbDatabase) {
        this.tbAdbDatabase.set(tbAdbDatabase);
    }

    public ObjectProperty<TBAdbDatabase> getTBAdbDatabaseProperty() {
        return tbAdbDatabase;
    }

    public ObservableList<CellVDJ> getCells() {
        return cells.get();
    }

    public void setCells(ObservableList<CellVDJ> newCells) {
        // The old contents are copied before setAll replaces them in place. Without the copy, the
        // old value sent to listeners would be the same list already holding the new cells. Equal
        // contents skip both the update and the event.
        ObservableList<CellVDJ> previousCells = getCells() == null ? null : FXCollections.observableArrayList(getCells());
        if (previousCells == null || !previousCells.equals(newCells)) {
            this.cells.setAll(newCells);
            changes.firePropertyChange(ContextClonotypesDictionary.CLONOTYPE_CELLS_CHANGE, previousCells, newCells);
        }
    }

    public ListProperty<CellVDJ> getCellsProperty() {
        return this.cells;
    }


    public ObservableList<ClonotypeVDJ> getClonotypes() {
        return this.clonotypes.get();
    }

    public void setClonotypes(ObservableList<ClonotypeVDJ> clonotypes) {
        // setAll copies into the existing list, so bindings to the property stay attached; no
        // java.beans event is fired for clonotypes.
        this.clonotypes.setAll(clonotypes);
    }

    public ListProperty getClonotypesProperty() {
        return this.clonotypes;
    }

    /**
     * Joins each clonotype's cells, in list order, into a new list. A cell that belongs to two
     * clonotypes appears twice, and later changes to the clonotypes do not reach the returned
     * list.
     */
    public ObservableList<CellVDJ> getClonotypeCells() {
        ObservableList<CellVDJ> cells = FXCollections.observableArrayList();
        ObservableList<ClonotypeVDJ> clonotypes = getClonotypes();
        for (ClonotypeVDJ clonotypeVDJ : clonotypes) {
            ObservableList<CellVDJ> clonotypeCells = clonotypeVDJ.getCells();
            cells.addAll(clonotypeCells);
        }
        return cells;
    }

    public BooleanProperty showSelectionControlsProperty() { return showSelectionControls; }
    public void setShowSelectionControls(boolean showSelectionControls) { this.showSelectionControls.set(showSelectionControls); }
    public boolean isShowSelectionControls() { return this.showSelectionControls.get(); }



    public Number getClonotypeCount() {
        return clonotypeCount.getValue();
    }

    public Binding<Number> getClonotypeCountProperty() {
        return clonotypeCount;
    }

    public Binding<String> getClonotypeCountStringProperty() {
        return clonotypeCountString;
    }

    public ClonotypesPanelController.AnalysisType getAnalysisType() {
        return analysisType.get();
    }

    public void setAnalysisType(ClonotypesPanelController.AnalysisType newAnalysisType) {
        ClonotypesPanelController.AnalysisType previousAnalysisType = getAnalysisType();

        // An equal type does nothing, so listeners hear only real changes.
        if (previousAnalysisType == null || !previousAnalysisType.equals(newAnalysisType)) {
            this.analysisType.set(newAnalysisType);
            changes.firePropertyChange(ContextClonotypesDictionary.CURRENT_ANALYSIS_PANEL_CHANGE, previousAnalysisType, newAnalysisType);
        }
    }

    public ObjectProperty<ClonotypesPanelController.AnalysisType> getAnalysisTypeProperty() {
        return analysisType;
    }


    public void addPropertyChangeListener(PropertyChangeListener l) {
        this.changes.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        this.changes.removePropertyChangeListener(l);
    }

    /**
     * Clears the context to its empty state with CHARTS as the analysis type. The cells event
     * fires only if the cells were not already empty.
     */
    public void reset() {
        this.setClonotypes(FXCollections.observableArrayList());
        this.setAnalysisType(ClonotypesPanelController.AnalysisType.CHARTS);
        this.setTbAdbDatabase(null);
        this.setCells(FXCollections.observableArrayList());
    }



}
