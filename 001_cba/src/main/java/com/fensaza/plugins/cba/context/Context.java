/*
 * Holds the shared settings of one CBA session and tells listeners when they change. Most setters
 * compare the new value with the stored one and, only when it differs, store it and fire a
 * java.beans event named by one of the string constants below, carrying the old and new values.
 * The dilution factors and the sample list change without such an event. Several values sit in
 * JavaFX properties so views can bind to them, and the regression and sample lists are observable
 * lists. The close-request flag is the value JavaFXInSwing reacts to when closing its stage.
 */
package com.fensaza.plugins.cba.context;

import com.fensaza.plugins.cba.classes.KitCBA;
import com.fensaza.plugins.cba.classes.RegressionCBA;
import com.fensaza.plugins.cba.classes.SampleCBA;
import com.fensaza.plugins.cba.javafx.application.ApplicationController;
import com.fensaza.plugins.cba.regression.CurveFit;
import com.fensaza.plugins.cba.regression.CurveFitFunction;
import com.google.common.base.Objects;
import com.treestar.fensaza.core.GParameter;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Context {

    /**
     * Starts false; setCloseRequest fires only on a change, so one false-to-true step yields
     * exactly one close event.
     */
    private BooleanProperty closeRequest = new SimpleBooleanProperty(false);
    private ApplicationController.PanelType currentPanel = ApplicationController.PanelType.SAMPLES;
    private ApplicationController.ModalType currentModal = ApplicationController.ModalType.NONE;

    /**
     * Master list of loaded samples; getSampleCBAStandards builds its filtered view over whichever
     * list this field holds at call time.
     */
    private ObservableList<SampleCBA> sampleCBAList = FXCollections.observableArrayList();

    /**
     * Defaults are 8 clusters, smoothing 0.5, 1D clustering and a dilution of 4.0 for both
     * controls and tests; clone copies all five.
     */
    private IntegerProperty clusterCount = new SimpleIntegerProperty(8);
    private DoubleProperty smoothingFactor = new SimpleDoubleProperty(0.5);
    private BooleanProperty is2DClustering = new SimpleBooleanProperty(false);
    private DoubleProperty controlsDilutionFactor = new SimpleDoubleProperty(4.0);
    private DoubleProperty testsDilutionFactor = new SimpleDoubleProperty(4.0);

    /**
     * The three parameters start null; their setters treat two parameters with the same name as
     * the same value.
     */
    private GParameter reporterParameter;
    private GParameter clusteringXParameter;
    private GParameter clusteringYParameter;

    /**
     * Starts as the Rodbard fit; setCurveFitFunction compares functions by reference, not by
     * equals.
     */
    private CurveFitFunction curveFitFunction = CurveFit.getRodbard();
    private ObservableList<RegressionCBA> regressions = FXCollections.observableArrayList();

    /**
     * setKitCBA ignores null, and clone calls kitCBA.clone() on this field.
     */
    private KitCBA kitCBA = new KitCBA();

    /**
     * Property names passed to firePropertyChange; listeners switch on these strings, as
     * propertyChangeImpl in JavaFXInSwing does for CLOSE_REQUEST_CHANGE.
     */
    public static final String CLUSTERING_X_PARAMETER_CHANGE = "clusteringXParameterChange";
    public static final String CLUSTERING_Y_PARAMETER_CHANGE = "clusteringYParameterChange";
    public static final String REPORTER_PARAMETER_CHANGE= "reporterParameterChange";
    public static final String CURRENT_PANEL_CHANGE = "currentPanelChange";
    public static final String SMOOTHING_FACTOR_CHANGE = "smoothingFactorChange";
    public static final String CLUSTER_COUNT_CHANGE = "clusterCountChange";
    public static final String CURRENT_MODAL_CHANGE = "currentModalChange";
    public static final String CURVE_FITTING = "curveFitting";
    public static final String REGRESSIONS_CHANGE = "regressionsChange";
    public static final String CLOSE_REQUEST_CHANGE = "closeRequestChange";


    /**
     * Dispatches the events above with this Context as the source; listeners added here are not
     * carried over by clone.
     */
    private PropertyChangeSupport changes =  new PropertyChangeSupport(this);

    public Context() {

    }

    public KitCBA getKitCBA() {
        return this.kitCBA;
    }

    /**
     * Null is ignored. A non-null kit replaces the current one, turns 2D clustering on when the
     * kit type is "2D" in any letter case and off otherwise, and notifies listeners under
     * REGRESSIONS_CHANGE with the previous and new kit.
     */
    public void setKitCBA(KitCBA newKitCBA) {
        KitCBA previousKitCBA = getKitCBA();
        if (newKitCBA != null) {
            this.kitCBA = newKitCBA;
            this.is2DClustering.set(kitCBA.getType().equalsIgnoreCase("2D"));
            changes.firePropertyChange(Context.REGRESSIONS_CHANGE, previousKitCBA, newKitCBA);
        }
    }

    /**
     * Returns a live filtered view holding only samples whose getIsStandard is true; it follows
     * later adds and removals on the current list, but not a list installed afterwards by
     * setSampleCBAList.
     */
    public ObservableList<SampleCBA> getSampleCBAStandards() {
        return sampleCBAList
                .filtered(SampleCBA::getIsStandard);
    }

    public CurveFitFunction getCurveFitFunction() {
        return this.curveFitFunction;
    }

    /**
     * Passing the function already held does nothing, while any other instance, even an equal one,
     * is stored and fired under CURVE_FITTING.
     */
    public void setCurveFitFunction(CurveFitFunction curveFitFunction) {
        if (this.curveFitFunction != curveFitFunction){
            CurveFitFunction oldValue = this.curveFitFunction;
            this.curveFitFunction = curveFitFunction;
            changes.firePropertyChange(CURVE_FITTING, oldValue, curveFitFunction);
        }
    }

    public ObservableList<RegressionCBA> getRegressions() {
        return regressions;
    }

    /**
     * Copies the new items into the existing observable list with setAll rather than replacing it,
     * so views bound to getRegressions keep the same list object. An empty new list while the
     * current one is also empty returns early with no change.
     */
    public void setRegressions(ObservableList<RegressionCBA> newRegressions) {
        ObservableList<RegressionCBA> previousSelectedAnalytes = getRegressions();
        if ((newRegressions != null) && (newRegressions.size() == 0) && (previousSelectedAnalytes.size() == 0)) {
            return;
        } else if ((newRegressions == null) && (previousSelectedAnalytes.containsAll(newRegressions))) {
            return;
        }
        regressions.setAll(newRegressions);
        changes.firePropertyChange(REGRESSIONS_CHANGE, previousSelectedAnalytes, newRegressions);
    }

    public boolean getCloseRequest() {
        return closeRequest.get();
    }

    /**
     * Setting true twice produces one CLOSE_REQUEST_CHANGE event, since the flag is written and
     * fired only when it flips.
     */
    public void setCloseRequest(boolean newCloseRequest) {
        boolean previousCloseRequest = getCloseRequest();
        if (newCloseRequest != previousCloseRequest) {
            this.closeRequest.set(newCloseRequest);
            changes.firePropertyChange(CLOSE_REQUEST_CHANGE, previousCloseRequest, newCloseRequest);
        }
    }

    /**
     * Gets the sample CBA list.
     *
     * @return the sample CBA list
     */
    public ObservableList<SampleCBA> getSampleCBAList() {
        return sampleCBAList;
    }

    /**
     * Sets the sample CBA list.
     *
     * @param sampleCBAList the new sample CBA list
     */
    public void setSampleCBAList(ObservableList<SampleCBA> sampleCBAList) {
        // Replaces the list object without firing any event; holders of the old list, or of a
        // filtered view over it, keep tracking the old one.
        this.sampleCBAList = sampleCBAList;
    }

    /**
     * Gets the state of the current panel.
     *
     * @return the state of the current panel
     */
    public ApplicationController.PanelType getCurrentPanel(){
        return currentPanel;
    }

    /**
     * Sets the state of the current panel.
     *
     * @param newCurrentPanel the new state of the current panel
     */
    public void setCurrentPanel(ApplicationController.PanelType newCurrentPanel) {
        ApplicationController.PanelType previousPanelType = getCurrentPanel();
        // Enum values are compared by identity, so re-selecting the shown panel fires nothing.
        if (newCurrentPanel != previousPanelType) {
            this.currentPanel = newCurrentPanel;
            changes.firePropertyChange(CURRENT_PANEL_CHANGE, previousPanelType, newCurrentPanel);
        }
    }

    public ApplicationController.ModalType getCurrentModal() { return currentModal;
    }

    public void setCurrentModal(ApplicationController.ModalType newCurrentModal) {
        ApplicationController.ModalType previousCurrentModal = getCurrentModal();
        // As with panels, CURRENT_MODAL_CHANGE fires only when a different modal type is set.
        if (newCurrentModal != previousCurrentModal) {
            this.currentModal = newCurrentModal;
            changes.firePropertyChange(CURRENT_MODAL_CHANGE, previousCurrentModal, newCurrentModal);
        }
    }

    public GParameter getClusteringXParameter() {
        return clusteringXParameter;
    }

    /**
     * Compares by name and handles null: if both are null or both share a name, nothing is stored
     * or fired, so a new GParameter object with the old name leaves the old object in place. For
     * example, A to another A is a no-op, while A to B or A to null stores and fires.
     */
    public void setClusteringXParameter(GParameter newClusteringXParameter) {
        GParameter previousClusteringXParameter = getClusteringXParameter();
        if (!Objects.equal((newClusteringXParameter != null) ? newClusteringXParameter.getName() : null, (previousClusteringXParameter != null) ? previousClusteringXParameter.getName() : null)) {
            this.clusteringXParameter = newClusteringXParameter;
            changes.firePropertyChange(CLUSTERING_X_PARAMETER_CHANGE, previousClusteringXParameter, newClusteringXParameter);
        }
    }

    public GParameter getClusteringYParameter() {
        return clusteringYParameter;
    }

    /**
     * Same name-based comparison as setClusteringXParameter, firing CLUSTERING_Y_PARAMETER_CHANGE.
     */
    public void setClusteringYParameter(GParameter newClusteringYParameter) {
        GParameter previousClusteringYParameter = getClusteringYParameter();
        if (!Objects.equal((newClusteringYParameter != null) ? newClusteringYParameter.getName() : null, (previousClusteringYParameter != null) ? previousClusteringYParameter.getName() : null)) {
            this.clusteringYParameter = newClusteringYParameter;
            changes.firePropertyChange(CLUSTERING_Y_PARAMETER_CHANGE, previousClusteringYParameter, newClusteringYParameter);
        }
    }

    public GParameter getReporterParameter() {
        return reporterParameter;
    }

    /**
     * Same name-based comparison as setClusteringXParameter, firing REPORTER_PARAMETER_CHANGE.
     */
    public void setReporterParameter(GParameter newReporterParameter) {
        GParameter previousReporterParameter = getReporterParameter();
        if (!Objects.equal((newReporterParameter != null) ? newReporterParameter.getName() : null, (previousReporterParameter != null) ? previousReporterParameter.getName() : null)) {
            this.reporterParameter = newReporterParameter;
            changes.firePropertyChange(REPORTER_PARAMETER_CHANGE, previousReporterParameter, newReporterParameter);
        }
    }

    /**
     * Gets the smoothing factor
     * @return the smoothing factor
     */
    public double getSmoothingFactor() {
        return smoothingFactor.get();
    }

    /**
     * Sets the smoothing factor
     * @param newSmoothingFactor The new smoothing factor
     */
    public void setSmoothingFactor(double newSmoothingFactor) {
        double previousSmoothingFactor = getSmoothingFactor();
        // Exact double comparison: 0.5 to 0.5 fires nothing, while 0.5 to 0.50001 stores the value
        // and fires with the boxed old and new values.
        if (previousSmoothingFactor != newSmoothingFactor) {
            this.smoothingFactor.set(newSmoothingFactor);
            changes.firePropertyChange(SMOOTHING_FACTOR_CHANGE, previousSmoothingFactor, newSmoothingFactor);
        }
    }

    public int getClusterCount() {
        return clusterCount.get();
    }

    public void setClusterCount(int clusterCount) {
        int previousClusterCount = getClusterCount();
        // Fires with old and new counts only when they differ, for example 8 then 10.
        if (clusterCount != previousClusterCount) {
            this.clusterCount.set(clusterCount);
            changes.firePropertyChange(CLUSTER_COUNT_CHANGE, previousClusterCount, clusterCount);
        }
    }

    /**
     * There is no plain setter; the value changes through setKitCBA, clone, or the property
     * returned by getIs2DClusteringProperty.
     */
    public boolean getIs2DClustering() {
        return is2DClustering.get();
    }

    public BooleanProperty getIs2DClusteringProperty() {
        return is2DClustering;
    }

    /**
     * Exposes the JavaFX property itself so controls can bind to it or listen on it; changes made
     * through it raise no PropertyChangeSupport event.
     */
    public DoubleProperty controlsDilutionFactor() {
        return controlsDilutionFactor;
    }

    public double getControlsDilutionFactor() {
        return controlsDilutionFactor.get();
    }

    public DoubleProperty testsDilutionFactor() {
        return testsDilutionFactor;
    }

    public double getTestsDilutionFactor() {
        return testsDilutionFactor.get();
    }

    /**
     * Writes through the JavaFX property, so only its own listeners and bindings see the change,
     * not listeners added with addPropertyChangeListener.
     */
    public void setControlsDilutionFactor(double newDilutionFactor){
        this.controlsDilutionFactor().setValue(newDilutionFactor);
    }

    public void setTestsDilutionFactor(double newTestsDilutionFactor){
        this.testsDilutionFactor().setValue(newTestsDilutionFactor);
    }

    public String getName(){
        return "CBA";
    }

    /**
     * Add a property change listener.
     *
     * @param l the listener to add
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        changes.addPropertyChangeListener(l);
    }

    /**
     * Remove a property change listener.
     *
     * @param l the listener to remove
     */
    public void removePropertyChangeListener(PropertyChangeListener l) {
        changes.removePropertyChangeListener(l);
    }

    /**
     * Clone a new Context.
     *
     * @return the clone
     */
    @Override
    public Context clone() {
        // Copies the curve fit by reference, a clone of the kit, and the five numeric and boolean
        // settings. Samples, regressions, the three parameters, panel, modal, close request and
        // listeners keep the defaults of a new Context, so the copy starts on the samples panel
        // with empty lists.
        Context clone = new Context();
        clone.curveFitFunction = this.curveFitFunction;
        clone.kitCBA = this.kitCBA.clone();
        clone.controlsDilutionFactor.set(this.controlsDilutionFactor.get());
        clone.smoothingFactor.set(this.smoothingFactor.get());
        clone.is2DClustering.set(this.is2DClustering.get());
        clone.testsDilutionFactor.set(this.testsDilutionFactor.get());
        clone.clusterCount.set(this.clusterCount.get());
        return clone;
    }
}
