package com.fensaza.plugins.vdj.classes;

import com.fensaza.plugins.vdj.dictionary.VDJ;

import javafx.beans.binding.Binding;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Abstract base for a single chain record of a cell; subclasses supply the gene segments, counts
 * and sequences. Several records can share one ID, one per chain, so the ID alone does not
 * identify a record.
 */
public abstract class CellVDJ {
    private final ObjectProperty<ExperimentVDJ> experiment = new SimpleObjectProperty<>(null);
    private final ObjectProperty<MetadataVDJ> metadata = new SimpleObjectProperty<>(null);
    private ObjectProperty<SampleVDJ> sample = new SimpleObjectProperty<>(null);
    /**
     * Recomputed whenever the sample property changes, so listeners see hasSample flip as soon as
     * setSample is called with or without null.
     */
    private final Binding<Boolean> hasSample = Bindings.createObjectBinding(() -> sample.get() != null, sample);
    private ObjectProperty<VDJ.ChainType> chain = new SimpleObjectProperty<>();
    private ObjectProperty<ClonotypeVDJ> clonotype = new SimpleObjectProperty<>();
    private ObjectProperty<VDJ.Type> type = new SimpleObjectProperty<>();
    /**
     * Starts as an empty observable list rather than null, so getPopulations and addPopulation can
     * be used right after construction.
     */
    private ListProperty<PopulationVDJ> populations = new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * A new cell counts as included until setIncluded(false) is called.
     */
    private BooleanProperty included = new SimpleBooleanProperty(true);
    private StringProperty ID = new SimpleStringProperty();

    /**
     * Only the sample is set here; experiment and metadata stay null, and getExperiment and
     * getMetadata return null for cells built this way.
     */
    public CellVDJ(SampleVDJ sampleVDJ) {
        this.sample.set(sampleVDJ);
    }

    /**
     * No sample is given, so hasSample is false until setSample is called.
     */
    public CellVDJ(ExperimentVDJ experimentVDJ, MetadataVDJ metadataVDJ) {
        this.experiment.set(experimentVDJ);
        this.metadata.set(metadataVDJ);
    }

    public CellVDJ(ExperimentVDJ experimentVDJ, MetadataVDJ metadataVDJ, SampleVDJ sampleVDJ) {
        this.experiment.set(experimentVDJ);
        this.metadata.set(metadataVDJ);
        this.sample.set(sampleVDJ);
    }

    public CellVDJ(ExperimentVDJ experimentVDJ, MetadataVDJ metadataVDJ, SampleVDJ sampleVDJ, ClonotypeVDJ clonotypeVDJ) {
        this.experiment.set(experimentVDJ);
        this.metadata.set(metadataVDJ);
        this.sample.set(sampleVDJ);
        this.clonotype.set(clonotypeVDJ);
    }

    /**
     * Held apart from the metadata object, so it can be set even when the metadata property is
     * null.
     */
    private StringProperty metadataId = new SimpleStringProperty();

    public void setMetadataId(String metadataId) {
        this.metadataId.set(metadataId);
    }

    public String getMetadataId() {
        return this.metadataId.get();
    }

    public boolean getIncluded() {
        return included.get();
    }

    public void setIncluded(boolean included) {
        this.included.set(included);
    }

    public BooleanProperty includedProperty() {
        return this.included;
    }

    public ObservableList<PopulationVDJ> getPopulations() {
        return this.populations.get();
    }

    /**
     * Skips a population that is already in the list, as judged by equals, so one population is
     * never added twice.
     */
    public void addPopulation(PopulationVDJ populationVDJ) {
        if (!this.populations.get().contains(populationVDJ)) {
            this.populations.get().add(populationVDJ);
        }
    }

    public ListProperty<PopulationVDJ> populationsProperty() {
        return this.populations;
    }

    /**
     * Subclasses decide what counts as an empty cell; the base class holds no rule for this.
     */
    public abstract boolean isCellEmpty();

    /**
     * Gets the clonotype.
     *
     * @return the cell's clonotype.
     */
    public ClonotypeVDJ getClonotype() {
        return this.clonotype.get();
    }

    /**
     * Sets the clonotype.
     *
     * @param clonotype
     *     a clonotype to set for this cell.
     */
    public void setClonotype(ClonotypeVDJ clonotype) {
        this.clonotype.set(clonotype);
    }

    /**
     * Gets the clonotypeVDJ property.
     *
     * @return the clonotypeVDJ property.
     */
    public ObjectProperty<ClonotypeVDJ> getClonotypeProperty() {
        return this.clonotype;
    }

    /**
     * Gets the cell's id.
     *
     * @return cell's id
     */
    public String getID() {
        return ID.get();
    }

    /**
     * Sets the id.
     *
     * @param ID
     *     The cell id value
     */
    public void setID(String ID) {
        this.ID.set(ID);
    }

    /**
     * Gets the cell's id property.
     *
     * @return the cell's id property
     */
    public StringProperty getIDProperty() {
        return ID;
    }

    /**
     * Gets the cell's type.
     *
     * @return the cell's type.
     */
    public VDJ.Type getType() {
        return this.type.get();
    }

    /**
     * Sets the type.
     *
     * @param type
     *     a type to select for this cell.
     */
    public void setType(VDJ.Type type) {
        this.type.set(type);
    }

    public ObjectProperty<VDJ.Type> getTypeProperty() {
        return this.type;
    }

    /**
     * Gets the hasSample binding.
     *
     * @return hasSampleProperty
     */
    public Binding<Boolean> getHasSample() {
        return this.hasSample;
    }

    /**
     * Gets the hasSample binding value.
     *
     * @return hasSample
     */
    public boolean hasSample() {
        // Reads the binding, so this is true exactly when the current sample is non-null.
        return this.hasSample.getValue();
    }

    /**
     * Gets the sample.
     *
     * @return cell's sample.
     */
    public SampleVDJ getSample() {
        return this.sample.get();
    }

    /**
     * Sets the sample.
     *
     * @param sample
     *     a sample to select for this cell.
     */
    public void setSample(SampleVDJ sample) {
        this.sample.set(sample);
    }

    /**
     * Gets the chain type.
     *
     * @return cell's chain type.
     */
    public VDJ.ChainType getChain() {
        return this.chain.get();
    }

    /**
     * Sets the chain.
     *
     * @param chain
     *     a chain to select for this cell.
     */
    public void setChain(VDJ.ChainType chain) {
        this.chain.set(chain);
    }

    /**
     * Gets the chain property.
     *
     * @return cell's chain property.
     */
    public ObjectProperty<VDJ.ChainType> getChainProperty() {
        return this.chain;
    }

    /**
     * Gets the experiment.
     *
     * @return cell's experiment.
     */
    public ExperimentVDJ getExperiment() {
        return this.experiment.get();
    }

    /**
     * Gets the metadata.
     *
     * @return cell's metadata.
     */
    public MetadataVDJ getMetadata() {
        return this.metadata.get();
    }

    /**
     * Determines if the VDJ sequence is a secondary chain entry.
     *
     * @return Boolean for whether the object is the secondary entry for the chain/clonotype
     */
    public boolean isSecondary() {
        // A null chain matches none of the listed types, so this returns false.
        VDJ.ChainType chainType = this.getChain();
        return chainType == VDJ.ChainType.TCR_BETA || chainType == VDJ.ChainType.TCR_GAMMA ||
                   chainType == VDJ.ChainType.BCR_KAPPA || chainType == VDJ.ChainType.BCR_LAMBDA;
    }

    /**
     * Determines if the VDJ sequence is a primary chain entry.
     *
     * @return Boolean for whether the object is the primary entry for the chain/clonotype
     */
    public boolean isPrimary() {
        // A null chain returns false. The light chains (kappa, lambda), beta and gamma are never
        // primary.
        VDJ.ChainType chainType = this.getChain();
        return chainType == VDJ.ChainType.TCR_ALPHA || chainType == VDJ.ChainType.BCR_HEAVY;
    }

    public abstract String getVariable();

    public abstract StringProperty getVariableProperty();

    public abstract String getDiversity();

    public abstract StringProperty getDiversityProperty();

    public abstract String getJoining();

    public abstract StringProperty getJoiningProperty();

    public abstract String getConstant();

    public abstract StringProperty getConstantProperty();

    public abstract double getReads();

    public abstract DoubleProperty getReadsProperty();

    public abstract double getMolecules();

    public abstract DoubleProperty getMoleculesProperty();

    public abstract String getNucleotide();

    public abstract StringProperty getNucleotideProperty();

    public abstract String getCDR3();

    public abstract StringProperty getCDR3Property();

    public abstract String getCellType();

    public abstract StringProperty getCellTypeProperty();
}
