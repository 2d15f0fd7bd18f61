/*
 * Holds the plugin's shared UI and selection state in one eagerly created instance that
 * getInstance hands to every caller. Selections (workspace, experiment, sample, population), the
 * name, the background and the modal text live in JavaFX properties so views can bind to them, and
 * experimentName is derived from the selected experiment. Theme colors, the close request, the
 * current panel and the current modal notify through a PropertyChangeSupport instead: each setter
 * fires a named event only when the value really changes. reset clears the selections and returns
 * navigation to the metadata panel with no modal.
 */
package com.fensaza.plugins.vdj.context;

import com.fensaza.plugins.vdj.classes.ExperimentVDJ;
import com.fensaza.plugins.vdj.classes.PopulationVDJ;
import com.fensaza.plugins.vdj.classes.SampleVDJ;
import com.fensaza.plugins.vdj.javafx.application.ApplicationController;
import com.treestar.fensaza.application.workspace.Workspace;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javafx.beans.binding.Binding;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Color;

public class ContextVDJ {

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final ContextVDJ instance = new ContextVDJ();

    /**
     * Panel shown before the first setCurrentPanel call; reset switches to METADATA rather than
     * back to this value.
     */
    private ApplicationController.PanelType currentPanel = ApplicationController.PanelType.METRICS;

    private ApplicationController.ModalType currentModal = ApplicationController.ModalType.NONE;

    /**
     * A plain field rather than a property, so observers learn of changes only through the
     * CLOSE_REQUEST_CHANGE event.
     */
    private boolean closeRequest = false;

    private StringProperty modalTitle = new SimpleStringProperty("");
    private StringProperty modalBody = new SimpleStringProperty("");

    /**
     * Carries the named *_CHANGE events, with this context as the event source.
     */
    private PropertyChangeSupport changes = new PropertyChangeSupport(this);

    private StringProperty name = new SimpleStringProperty("VDJ_Explorer");

    private StringProperty primaryColor = new SimpleStringProperty("#004593");

    private StringProperty primaryTextColor = new SimpleStringProperty("#FFFFFF");

    private StringProperty secondaryColor = new SimpleStringProperty("#84FFFF");

    private StringProperty secondaryTextColor = new SimpleStringProperty("#263238");

    /**
     * Default is a white fill with square corners and no insets; views bind to it through
     * getBackgroundProperty.
     */
    private ObjectProperty<Background> backgroundProperty = new SimpleObjectProperty<>(
            new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));

    private ObservableList<ExperimentVDJ> experiments = FXCollections.observableArrayList();

    private ObjectProperty<ExperimentVDJ> experiment = new SimpleObjectProperty<>();

    /**
     * Depends only on the experiment property, so it recomputes when a different experiment is
     * selected and yields null when none is. It does not update if the selected experiment's own
     * name changes later.
     */
    private Binding<String> experimentName = Bindings.createObjectBinding(
            () -> experiment.get() == null ? null : experiment.get().getName(), experiment
    );

    private ObjectProperty<SampleVDJ> sample = new SimpleObjectProperty<>();

    private ObjectProperty<PopulationVDJ> population = new SimpleObjectProperty<>();

    private ObjectProperty<Workspace> workspace = new SimpleObjectProperty<>();

    public void setWorkspace(Workspace workspace) {
        this.workspace.set(workspace);
    }

    public Workspace getWorkspace() {
        return workspace.get();
    }

    public static ContextVDJ getInstance() {
        return instance;
    }

    public SampleVDJ getSample() {
        return sample.get();
    }

    public void setSample(SampleVDJ sample) {
        this.sample.set(sample);
    }

    public ObjectProperty<SampleVDJ> getSampleProperty() {
        return sample;
    }

    public PopulationVDJ getPopulation() {
        return population.get();
    }

    public void setPopulation(PopulationVDJ population) {
        this.population.set(population);
    }

    public ObjectProperty<PopulationVDJ> populationProperty() {
        return population;
    }

    public ExperimentVDJ getExperiment() {
        return experiment.get();
    }

    public void setExperiment(ExperimentVDJ experiment) {
        this.experiment.set(experiment);
    }

    public ObjectProperty<ExperimentVDJ> getExperimentProperty() {
        return experiment;
    }

    public Binding<String> getExperimentNameProperty() {
        return experimentName;
    }

    public ObservableList<ExperimentVDJ> getExperiments() {
        return experiments;
    }

    /**
     * Replaces the list reference rather than its contents, so code that kept or bound to the list
     * from an earlier getExperiments call still holds the old list.
     */
    public void setExperiments(ObservableList<ExperimentVDJ> experiments) {
        this.experiments = experiments;
    }

    public String getName() {
        return name.getValue();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public Background getBackground() {
        return backgroundProperty.get();
    }

    public ObjectProperty<Background> getBackgroundProperty() {
        return backgroundProperty;
    }

    public void setBackgroundProperty(Background backgroundProperty) {
        this.backgroundProperty.set(backgroundProperty);
    }

    public String getPrimaryColor() {
        return primaryColor.get();
    }

    public void setPrimaryColor(String newPrimaryColor) {
        String previousPrimaryColor = getPrimaryColor();
        // Compared ignoring case, so changing "#004593" to the same digits in lower case fires
        // nothing. The argument must be non-null, since equalsIgnoreCase is called on it.
        if (!newPrimaryColor.equalsIgnoreCase(previousPrimaryColor)) {
            primaryColor.set(newPrimaryColor);
            // Fired after the property is set, so a listener that calls getPrimaryColor already
            // sees the new value.
            changes.firePropertyChange("PRIMARY_COLOR_CHANGE", previousPrimaryColor, newPrimaryColor);
        }
    }

    public String getPrimaryTextColor() {
        return primaryTextColor.get();
    }

    public void setPrimaryTextColor(String newPrimaryTextColor) {
        String previousPrimaryTextColor = getPrimaryTextColor();
        // Same case-insensitive guard as setPrimaryColor, so a null argument throws
        // NullPointerException here too.
        if (!newPrimaryTextColor.equalsIgnoreCase(previousPrimaryTextColor)) {
            primaryTextColor.set(newPrimaryTextColor);
            changes.firePropertyChange("PRIMARY_TEXT_COLOR_CHANGE", previousPrimaryTextColor, newPrimaryTextColor);
        }
    }

    public String getSecondaryColor() {
        return secondaryColor.get();
    }

    public void setSecondaryColor(String newSecondaryColor) {
        String previousSecondaryColor = getSecondaryColor();
        if (!newSecondaryColor.equalsIgnoreCase(previousSecondaryColor)) {
            secondaryColor.set(newSecondaryColor);
            changes.firePropertyChange("SECONDARY_COLOR_CHANGE", previousSecondaryColor, newSecondaryColor);
        }
    }

    public String getSecondaryTextColor() {
        return secondaryTextColor.get();
    }

    public void setSecondaryTextColor(String newSecondaryTextColor) {
        String previousSecondaryTextColor = getSecondaryTextColor();
        if (!newSecondaryTextColor.equalsIgnoreCase(previousSecondaryTextColor)) {
            secondaryTextColor.set(newSecondaryTextColor);
            changes.firePropertyChange("SECONDARY_TEXT_COLOR_CHANGE", previousSecondaryTextColor, newSecondaryTextColor);
        }
    }

    public boolean getCloseRequest() {
        return closeRequest;
    }

    public void setCloseRequest(boolean newCloseRequest) {
        boolean previousCloseRequest = getCloseRequest();
        // Only a real flip fires the event, so setting true twice in a row notifies once; old and
        // new values arrive as boxed Booleans.
        if (newCloseRequest != previousCloseRequest) {
            closeRequest = newCloseRequest;
            changes.firePropertyChange("CLOSE_REQUEST_CHANGE", previousCloseRequest, newCloseRequest);
        }
    }

    public ApplicationController.PanelType getCurrentPanel() {
        return currentPanel;
    }

    public void setCurrentPanel(ApplicationController.PanelType newCurrentPanel) {
        ApplicationController.PanelType previousPanelType = getCurrentPanel();
        // Reference comparison is enough for enum constants; passing the panel that is already
        // current fires nothing.
        if (newCurrentPanel != previousPanelType) {
            currentPanel = newCurrentPanel;
            changes.firePropertyChange("CURRENT_PANEL_CHANGE", previousPanelType, newCurrentPanel);
        }
    }

    public ApplicationController.ModalType getCurrentModal() {
        return currentModal;
    }

    public void setCurrentModal(ApplicationController.ModalType newCurrentModal) {
        ApplicationController.ModalType previousCurrentModal = getCurrentModal();
        // Same guard as setCurrentPanel, so reselecting the open modal sends no
        // CURRENT_MODAL_CHANGE.
        if (newCurrentModal != previousCurrentModal) {
            currentModal = newCurrentModal;
            changes.firePropertyChange("CURRENT_MODAL_CHANGE", previousCurrentModal, newCurrentModal);
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        changes.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        changes.removePropertyChangeListener(l);
    }

    public PropertyChangeSupport getChanges() {
        return changes;
    }

    /**
     * Listeners added through addPropertyChangeListener were registered on the old support, so
     * replacing it drops all of them.
     */
    public void setChanges(PropertyChangeSupport changes) {
        this.changes = changes;
    }

    public String getModalTitle() {
        return modalTitle.get();
    }

    public void setModalTitle(String modalTitle) {
        this.modalTitle.set(modalTitle);
    }

    public String getModalBody() {
        return modalBody.get();
    }

    public void setModalBody(String modalBody) {
        this.modalBody.set(modalBody);
    }

    /**
     * Navigation changes first, so panel and modal listeners run while the old experiment,
     * population, workspace and sample are still set. Colors, name, background, modal text and the
     * experiments list are left untouched. For example, a reset while already on METADATA with no
     * modal fires neither a panel nor a modal event.
     */
    public void reset() {
        setCurrentPanel(ApplicationController.PanelType.METADATA);
        setCurrentModal(ApplicationController.ModalType.NONE);
        setExperiment(null);
        setPopulation(null);
        setWorkspace(null);
        setSample(null);
        // Fires CLOSE_REQUEST_CHANGE only when a close had been requested before the reset.
        setCloseRequest(false);
    }
}
