package com.fensaza.plugins.vdj.classes;

import com.fensaza.plugins.cba.utilities.StringUtils;
import com.fensaza.plugins.vdj.vendors.bd.CellTypeMetricRhapsody;
import com.fensaza.plugins.vdj.vendors.bd.ChainTypeMetricRhapsody;
import com.fensaza.plugins.vdj.vendors.bd.OverallMetricRhapsody;

import java.io.File;

import javafx.beans.binding.Binding;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Top-level container for one experiment. Cells and clonotypes are not stored here; they are
 * collected from the metadata files on each call.
 */
public class ExperimentVDJ {

    private ListProperty<MetadataVDJ> metadataFiles = new SimpleListProperty<>(FXCollections.observableArrayList());
    private ObjectProperty<File> metricsFile = new SimpleObjectProperty<>();
    private Binding<String> metricsFileName =
        Bindings.createObjectBinding(() -> metricsFile.get() == null ? null : metricsFile.get().getName(), metricsFile);
    /**
     * The default name gets a four-character salt from StringUtils, so experiments created without
     * a name receive different names.
     */
    private StringProperty name = new SimpleStringProperty("VDJ_Experiment_" + StringUtils.getSaltString(4));
    private StringProperty pipelineVersion = new SimpleStringProperty();
    private StringProperty analysisDate = new SimpleStringProperty();
    private StringProperty analysisSampleName = new SimpleStringProperty();
    private StringProperty reference = new SimpleStringProperty();
    private OverallMetricRhapsody overallMetric;
    private ObservableList<ChainTypeMetricRhapsody> chainTypeMetrics = FXCollections.observableArrayList();
    private ObservableList<CellTypeMetricRhapsody> cellTypeMetrics = FXCollections.observableArrayList();

    public ExperimentVDJ() {
    }

    public ExperimentVDJ(String name) {
        this.name.set(name);
    }

    /**
     * Returns a new list on every call. Adding to it does not change any metadata file, and it
     * does not track later changes. A cell found in two files appears twice.
     */
    public ObservableList<CellVDJ> getCells() {
        ObservableList<CellVDJ> cells = FXCollections.observableArrayList();
        ObservableList<MetadataVDJ> metadataFiles = this.getMetadataFiles();
        for (MetadataVDJ metadataVDJ : metadataFiles) {
            cells.addAll(metadataVDJ.getCells());
        }
        return cells;
    }

    /**
     * A new, untracked list each call, like getCells; clonotypes are concatenated in file order
     * without removing duplicates.
     */
    public ObservableList<ClonotypeVDJ> getClonotypes() {
        ObservableList<ClonotypeVDJ> clonotypes = FXCollections.observableArrayList();
        ObservableList<MetadataVDJ> metadataFiles = this.getMetadataFiles();
        for (MetadataVDJ metadataVDJ : metadataFiles) {
            clonotypes.addAll(metadataVDJ.getClonotypes());
        }
        return clonotypes;
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName() {
        return name.get();
    }

    /**
     * Sets the name.
     *
     * @param name
     *     the value to set the name to
     */
    public void setName(String name) {
        this.name.set(name);
    }

    /**
     * Gets the name property.
     *
     * @return the observable name
     */
    public StringProperty getNameProperty() {
        return name;
    }

    /**
     * Gets the metadata files.
     *
     * @return the metadata files.
     */
    public ObservableList<MetadataVDJ> getMetadataFiles() {
        return this.metadataFiles.get();
    }

    /**
     * Sets the metadata files.
     *
     * @param metadataFiles
     *     list of metadata files
     */
    public void setMetadataFiles(ObservableList<MetadataVDJ> metadataFiles) {
        this.metadataFiles.set(metadataFiles);
    }

    /**
     * Gets the observable metadataFiles property.
     *
     * @return the observable metadataFiles
     */
    public ListProperty<MetadataVDJ> getMetadataFilesListProperty() {
        return this.metadataFiles;
    }

    /**
     * Appends without checking for duplicates, so the same file added twice is counted twice by
     * getCells and getClonotypes.
     */
    public void addMetadataFile(MetadataVDJ file) {
        this.metadataFiles.add(file);
    }

    public File getMetricsFile() {
        return this.metricsFile.get();
    }

    public void setMetricsFile(File metricsFile) {
        this.metricsFile.set(metricsFile);
    }

    /**
     * Gets the metrics file name value.
     *
     * @return the experiment's metricsFile name.
     */
    public String getMetricsFileName() {
        return this.metricsFileName.getValue();
    }

    /**
     * Gets the metrics file name binding.
     *
     * @return Returns the binding of the metrics file name
     */
    public Binding<String> getMetricsFileNameProperty() {
        return this.metricsFileName;
    }

    /**
     * Gets the metrics file property.
     *
     * @return the experiment's metricsFile property.
     */
    public ObjectProperty<File> getMetricsFileProperty() {
        return this.metricsFile;
    }

    /**
     * These values are only written; this class has no getter or property accessor for them.
     */
    public void setPipelineVersion(String pipelineVersion) {
        this.pipelineVersion.set(pipelineVersion);
    }

    public void setAnalysisDate(String analysisDate) {
        this.analysisDate.set(analysisDate);
    }

    public void setAnalysisSampleName(String analysisSampleName) {
        this.analysisSampleName.set(analysisSampleName);
    }

    public void setReference(String reference) {
        this.reference.set(reference);
    }

    /**
     * The overall metrics read from the experiment's metrics file, or null before one is read.
     */
    public OverallMetricRhapsody getOverallMetric() {
        return overallMetric;
    }

    public void setOverallMetric(OverallMetricRhapsody overallMetric) {
        this.overallMetric = overallMetric;
    }

    public ObservableList<ChainTypeMetricRhapsody> getChainTypeMetrics() {
        return chainTypeMetrics;
    }

    public ObservableList<CellTypeMetricRhapsody> getCellTypeMetrics() {
        return cellTypeMetrics;
    }
}
