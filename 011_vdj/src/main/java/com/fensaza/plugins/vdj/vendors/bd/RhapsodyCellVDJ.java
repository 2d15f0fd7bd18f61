/*
 * Holds one cell's immune-receptor record as JavaFX observable properties, with separate gene,
 * CDR3 and count fields for the BCR heavy, BCR light, TCR alpha/gamma and TCR beta/delta chain
 * groups, plus whole-cell totals, pairing flags and a cell type. The overridden CellVDJ methods
 * call getChain() on every call and route to one group, so callers can ask for V, D, J and C
 * genes, CDR3 sequences, reads and molecules without knowing which chain the cell carries. Kappa
 * and lambda share the light group, alpha and gamma share one group, and beta and delta share
 * another. Because routing happens at call time, a property fetched earlier keeps pointing at its
 * old group if getChain() later returns something else. The experiment and metadata are kept in
 * local properties, and the metadata file name is a binding derived from the metadata property.
 */
package com.fensaza.plugins.vdj.vendors.bd;

import com.fensaza.plugins.vdj.classes.CellVDJ;
import com.fensaza.plugins.vdj.classes.ExperimentVDJ;
import com.fensaza.plugins.vdj.classes.MetadataVDJ;
import com.fensaza.plugins.vdj.dictionary.VDJ;

import javafx.beans.binding.Binding;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Represents the data associated to a cell. Includes data related to the various receptor chains (heavy, light, alpha/gamma, beta/delta). There is also data
 * relative to the experiment the cell belongs to and its metadata file.
 */
public class RhapsodyCellVDJ extends CellVDJ {

    /**
     * Observable copy of the experiment passed to the constructor; the shown setter replaces only
     * this property, and listeners obtained through experimentPropertyProperty() see each
     * replacement.
     */
    private final ObjectProperty<ExperimentVDJ> experimentProperty = new SimpleObjectProperty<>();
    /**
     * Observable metadata reference seeded by the constructor; it is the only dependency of
     * metadataFileName, so every set here invalidates the derived name.
     */
    private final ObjectProperty<MetadataVDJ> metadataFile = new SimpleObjectProperty<>();
    /**
     * Derived name: null while metadataFile holds null, otherwise getName() of the current
     * metadata object. Only the metadataFile property is listed as a dependency, so a name that
     * changes inside the same MetadataVDJ object is not seen until metadataFile is set again.
     */
    private Binding<String> metadataFileName = Bindings.createObjectBinding(
            () -> metadataFile.get() == null ? null : metadataFile.get().getName(),
            metadataFile);

    /**
     * Cell identifier as text; starts null until a caller sets it.
     */
    private StringProperty Cell_Index = new SimpleStringProperty();
    /**
     * Whole-cell totals start at 0; none of the routing methods or isCellEmpty read them, so they
     * affect neither getReads nor getMolecules.
     */
    private DoubleProperty Total_VDJ_Read_Count = new SimpleDoubleProperty(0);
    private DoubleProperty Total_VDJ_Molecule_Count = new SimpleDoubleProperty(0);

    /**
     * BCR heavy group: the only B-cell group with a D gene field, which is why getDiversity
     * returns a value for BCR_HEAVY. Strings start null and counts start at 0, so a freshly built
     * heavy-chain cell is empty by isCellEmpty until both counts are set to non-zero values.
     */
    private StringProperty BCR_Heavy_V_gene_Dominant = new SimpleStringProperty();
    private StringProperty BCR_Heavy_D_gene_Dominant = new SimpleStringProperty();
    private StringProperty BCR_Heavy_J_gene_Dominant = new SimpleStringProperty();
    private StringProperty BCR_Heavy_C_gene_Dominant = new SimpleStringProperty();
    private StringProperty BCR_Heavy_CDR3_Nucleotide_Dominant = new SimpleStringProperty();
    private StringProperty BCR_Heavy_CDR3_Translation_Dominant = new SimpleStringProperty();
    private DoubleProperty BCR_Heavy_Read_Count = new SimpleDoubleProperty(0);
    private DoubleProperty BCR_Heavy_Molecule_Count = new SimpleDoubleProperty(0);

    /**
     * BCR light group, shared by the BCR_KAPPA and BCR_LAMBDA chain types; it has no D field, so
     * diversity lookups for those chains yield null or a detached null property.
     */
    private StringProperty BCR_Light_V_gene_Dominant = new SimpleStringProperty();
    private StringProperty BCR_Light_J_gene_Dominant = new SimpleStringProperty();
    private StringProperty BCR_Light_C_gene_Dominant = new SimpleStringProperty();
    private StringProperty BCR_Light_CDR3_Nucleotide_Dominant = new SimpleStringProperty();
    private StringProperty BCR_Light_CDR3_Translation_Dominant = new SimpleStringProperty();
    private DoubleProperty BCR_Light_Read_Count = new SimpleDoubleProperty(0);
    private DoubleProperty BCR_Light_Molecule_Count = new SimpleDoubleProperty(0);

    /**
     * TCR alpha/gamma group, shared by TCR_ALPHA and TCR_GAMMA; like the light group it lacks a D
     * field.
     */
    private StringProperty TCR_Alpha_Gamma_V_gene_Dominant = new SimpleStringProperty();
    private StringProperty TCR_Alpha_Gamma_J_gene_Dominant = new SimpleStringProperty();
    private StringProperty TCR_Alpha_Gamma_C_gene_Dominant = new SimpleStringProperty();
    private StringProperty TCR_Alpha_Gamma_CDR3_Nucleotide_Dominant = new SimpleStringProperty();
    private StringProperty TCR_Alpha_Gamma_CDR3_Translation_Dominant = new SimpleStringProperty();
    private DoubleProperty TCR_Alpha_Gamma_Read_Count = new SimpleDoubleProperty(0);
    private DoubleProperty TCR_Alpha_Gamma_Molecule_Count = new SimpleDoubleProperty(0);

    /**
     * TCR beta/delta group with a D field; the if-based routing methods also use it as the
     * fallback for any chain value they do not test by name, NONE included.
     */
    private StringProperty TCR_Beta_Delta_V_gene_Dominant = new SimpleStringProperty();
    private StringProperty TCR_Beta_Delta_D_gene_Dominant = new SimpleStringProperty();
    private StringProperty TCR_Beta_Delta_J_gene_Dominant = new SimpleStringProperty();
    private StringProperty TCR_Beta_Delta_C_gene_Dominant = new SimpleStringProperty();
    private StringProperty TCR_Beta_Delta_CDR3_Nucleotide_Dominant = new SimpleStringProperty();
    private StringProperty TCR_Beta_Delta_CDR3_Translation_Dominant = new SimpleStringProperty();
    private DoubleProperty TCR_Beta_Delta_Read_Count = new SimpleDoubleProperty(0);
    private DoubleProperty TCR_Beta_Delta_Molecule_Count = new SimpleDoubleProperty(0);

    /**
     * Pairing flags start false; nothing in this class derives them from chain counts or genes, so
     * they hold only what callers set.
     */
    private BooleanProperty TCR_Paired_Chains = new SimpleBooleanProperty(false);
    private BooleanProperty BCR_Paired_Chains = new SimpleBooleanProperty(false);
    /**
     * Free-text cell type that getCellType and getCellTypeProperty expose as this cell's type.
     */
    private StringProperty Cell_Type_Experimental = new SimpleStringProperty();

    /**
     * Hands both objects to the CellVDJ constructor and also stores them in this class's
     * observable properties, so metadataFileName reports the given metadata's name from the first
     * read, or null if null was passed.
     */
    public RhapsodyCellVDJ(ExperimentVDJ experimentVDJ, MetadataVDJ metadataFile) {
        super(experimentVDJ, metadataFile);
        this.experimentProperty.set(experimentVDJ);
        this.metadataFile.set(metadataFile);
    }

    /**
     * Exposes the live metadata property for listening or binding; writes through it also
     * invalidate metadataFileName.
     */
    public ObjectProperty<MetadataVDJ> metadataFileProperty() {
        return metadataFile;
    }

    /**
     * Returns the binding's current value, recomputed lazily after metadataFile has changed; null
     * when no metadata is set.
     */
    public String getMetadataFileName() {
        return metadataFileName.getValue();
    }

    /**
     * Same binding object that getMetadataFileNameBinding returns; it is read-only, so the name
     * changes only by setting metadataFile.
     */
    public Binding<String> metadataFileNameProperty() {
        return metadataFileName;
    }

    /**
     * The per-field accessors follow one pattern: get reads the property value, set writes it and
     * notifies listeners, and the ...Property method returns the live property itself for binding.
     */
    public String getBCR_Heavy_V_gene_Dominant() {
        return BCR_Heavy_V_gene_Dominant.get();
    }

    public void setBCR_Heavy_V_gene_Dominant(String BCR_Heavy_V_gene_Dominant) {
        this.BCR_Heavy_V_gene_Dominant.set(BCR_Heavy_V_gene_Dominant);
    }

    public StringProperty BCR_Heavy_V_gene_DominantProperty() {
        return BCR_Heavy_V_gene_Dominant;
    }

    /**
     * Heavy D gene; getDiversity returns this value, and getDiversityProperty this property, when
     * the chain is BCR_HEAVY.
     */
    public String getBCR_Heavy_D_gene_Dominant() {
        return BCR_Heavy_D_gene_Dominant.get();
    }

    public void setBCR_Heavy_D_gene_Dominant(String BCR_Heavy_D_gene_Dominant) {
        this.BCR_Heavy_D_gene_Dominant.set(BCR_Heavy_D_gene_Dominant);
    }

    public StringProperty BCR_Heavy_D_gene_DominantProperty() {
        return BCR_Heavy_D_gene_Dominant;
    }

    public String getBCR_Heavy_J_gene_Dominant() {
        return BCR_Heavy_J_gene_Dominant.get();
    }

    public void setBCR_Heavy_J_gene_Dominant(String BCR_Heavy_J_gene_Dominant) {
        this.BCR_Heavy_J_gene_Dominant.set(BCR_Heavy_J_gene_Dominant);
    }

    public StringProperty BCR_Heavy_J_gene_DominantProperty() {
        return BCR_Heavy_J_gene_Dominant;
    }

    public String getBCR_Heavy_C_gene_Dominant() {
        return BCR_Heavy_C_gene_Dominant.get();
    }

    public void setBCR_Heavy_C_gene_Dominant(String BCR_Heavy_C_gene_Dominant) {
        this.BCR_Heavy_C_gene_Dominant.set(BCR_Heavy_C_gene_Dominant);
    }

    public StringProperty BCR_Heavy_C_gene_DominantProperty() {
        return BCR_Heavy_C_gene_Dominant;
    }

    public String getBCR_Heavy_CDR3_Nucleotide_Dominant() {
        return BCR_Heavy_CDR3_Nucleotide_Dominant.get();
    }

    public void setBCR_Heavy_CDR3_Nucleotide_Dominant(String BCR_Heavy_CDR3_Nucleotide_Dominant) {
        this.BCR_Heavy_CDR3_Nucleotide_Dominant.set(BCR_Heavy_CDR3_Nucleotide_Dominant);
    }

    public StringProperty BCR_Heavy_CDR3_Nucleotide_DominantProperty() {
        return BCR_Heavy_CDR3_Nucleotide_Dominant;
    }

    public String getBCR_Heavy_CDR3_Translation_Dominant() {
        return BCR_Heavy_CDR3_Translation_Dominant.get();
    }

    public void setBCR_Heavy_CDR3_Translation_Dominant(String BCR_Heavy_CDR3_Translation_Dominant) {
        this.BCR_Heavy_CDR3_Translation_Dominant.set(BCR_Heavy_CDR3_Translation_Dominant);
    }

    public StringProperty BCR_Heavy_CDR3_Translation_DominantProperty() {
        return BCR_Heavy_CDR3_Translation_Dominant;
    }

    /**
     * Heavy counts are doubles and isCellEmpty compares them with exact 0.0, so a tiny value such
     * as 0.0001 already counts as non-empty.
     */
    public double getBCR_Heavy_Read_Count() {
        return BCR_Heavy_Read_Count.get();
    }

    public void setBCR_Heavy_Read_Count(double BCR_Heavy_Read_Count) {
        this.BCR_Heavy_Read_Count.set(BCR_Heavy_Read_Count);
    }

    public DoubleProperty BCR_Heavy_Read_CountProperty() {
        return BCR_Heavy_Read_Count;
    }

    public double getBCR_Heavy_Molecule_Count() {
        return BCR_Heavy_Molecule_Count.get();
    }

    public void setBCR_Heavy_Molecule_Count(double BCR_Heavy_Molecule_Count) {
        this.BCR_Heavy_Molecule_Count.set(BCR_Heavy_Molecule_Count);
    }

    public DoubleProperty BCR_Heavy_Molecule_CountProperty() {
        return BCR_Heavy_Molecule_Count;
    }

    /**
     * Light-chain accessors back both kappa and lambda cells; setting a value here changes what
     * getVariable returns for either chain type.
     */
    public String getBCR_Light_V_gene_Dominant() {
        return BCR_Light_V_gene_Dominant.get();
    }

    public void setBCR_Light_V_gene_Dominant(String BCR_Light_V_gene_Dominant) {
        this.BCR_Light_V_gene_Dominant.set(BCR_Light_V_gene_Dominant);
    }

    public StringProperty BCR_Light_V_gene_DominantProperty() {
        return BCR_Light_V_gene_Dominant;
    }

    public String getBCR_Light_J_gene_Dominant() {
        return BCR_Light_J_gene_Dominant.get();
    }

    public void setBCR_Light_J_gene_Dominant(String BCR_Light_J_gene_Dominant) {
        this.BCR_Light_J_gene_Dominant.set(BCR_Light_J_gene_Dominant);
    }

    public StringProperty BCR_Light_J_gene_DominantProperty() {
        return BCR_Light_J_gene_Dominant;
    }

    public String getBCR_Light_C_gene_Dominant() {
        return BCR_Light_C_gene_Dominant.get();
    }

    public void setBCR_Light_C_gene_Dominant(String BCR_Light_C_gene_Dominant) {
        this.BCR_Light_C_gene_Dominant.set(BCR_Light_C_gene_Dominant);
    }

    public StringProperty BCR_Light_C_gene_DominantProperty() {
        return BCR_Light_C_gene_Dominant;
    }

    public String getBCR_Light_CDR3_Nucleotide_Dominant() {
        return BCR_Light_CDR3_Nucleotide_Dominant.get();
    }

    public void setBCR_Light_CDR3_Nucleotide_Dominant(String BCR_Light_CDR3_Nucleotide_Dominant) {
        this.BCR_Light_CDR3_Nucleotide_Dominant.set(BCR_Light_CDR3_Nucleotide_Dominant);
    }

    public StringProperty BCR_Light_CDR3_Nucleotide_DominantProperty() {
        return BCR_Light_CDR3_Nucleotide_Dominant;
    }

    public String getBCR_Light_CDR3_Translation_Dominant() {
        return BCR_Light_CDR3_Translation_Dominant.get();
    }

    public void setBCR_Light_CDR3_Translation_Dominant(String BCR_Light_CDR3_Translation_Dominant) {
        this.BCR_Light_CDR3_Translation_Dominant.set(BCR_Light_CDR3_Translation_Dominant);
    }

    public StringProperty BCR_Light_CDR3_Translation_DominantProperty() {
        return BCR_Light_CDR3_Translation_Dominant;
    }

    /**
     * Light counts feed getReads, getMolecules and isCellEmpty for BCR_KAPPA and BCR_LAMBDA cells.
     */
    public double getBCR_Light_Read_Count() {
        return BCR_Light_Read_Count.get();
    }

    public void setBCR_Light_Read_Count(double BCR_Light_Read_Count) {
        this.BCR_Light_Read_Count.set(BCR_Light_Read_Count);
    }

    public DoubleProperty BCR_Light_Read_CountProperty() {
        return BCR_Light_Read_Count;
    }

    public double getBCR_Light_Molecule_Count() {
        return BCR_Light_Molecule_Count.get();
    }

    public void setBCR_Light_Molecule_Count(double BCR_Light_Molecule_Count) {
        this.BCR_Light_Molecule_Count.set(BCR_Light_Molecule_Count);
    }

    public DoubleProperty BCR_Light_Molecule_CountProperty() {
        return BCR_Light_Molecule_Count;
    }

    /**
     * BCR pairing flag is plain storage; isCellEmpty and the routing methods never consult it.
     */
    public boolean isBCR_Paired_Chains() {
        return BCR_Paired_Chains.get();
    }

    public void setBCR_Paired_Chains(boolean BCR_Paired_Chains) {
        this.BCR_Paired_Chains.set(BCR_Paired_Chains);
    }

    public BooleanProperty BCR_Paired_ChainsProperty() {
        return BCR_Paired_Chains;
    }

    /*
        A cell is empty when its chain has no reads or no molecules
     */
    @Override
    public boolean isCellEmpty() {
        // The switch below needs a non-null value: a null chain raises NullPointerException here,
        // whereas the if-based routing methods let null fall through to the beta/delta group.
        VDJ.ChainType chainType = getChain();
        double readsCount, moleculeCount;
        switch (chainType) {
            // Each group case tests its own pair of counts; either count at exactly 0.0 is enough.
            // Example: a TCR_DELTA cell with 120 reads and 0 molecules returns true.
            case TCR_BETA:
            case TCR_DELTA:
                readsCount = getTCR_Beta_Delta_Read_Count();
                moleculeCount = getTCR_Beta_Delta_Molecule_Count();
                return readsCount == 0.0 || moleculeCount == 0.0;
            case TCR_ALPHA:
            case TCR_GAMMA:
                readsCount = getTCR_Alpha_Gamma_Read_Count();
                moleculeCount = getTCR_Alpha_Gamma_Molecule_Count();
                return readsCount == 0.0 || moleculeCount == 0.0;
            // Example: a BCR_HEAVY cell with 350 reads and 12 molecules returns false, whatever
            // the light or TCR counts hold.
            case BCR_HEAVY:
                readsCount = getBCR_Heavy_Read_Count();
                moleculeCount = getBCR_Heavy_Molecule_Count();
                return readsCount == 0.0 || moleculeCount == 0.0;
            case BCR_KAPPA:
            case BCR_LAMBDA:
                readsCount = getBCR_Light_Read_Count();
                moleculeCount = getBCR_Light_Molecule_Count();
                return readsCount == 0.0 || moleculeCount == 0.0;
            // NONE is always empty, regardless of counts stored in any group.
            case NONE:
                return true;
            // Any constant not listed above counts as non-empty, while the getters would read the
            // beta/delta group for such a chain.
            default:
                return false;
        }
    }

    /**
     * Picks the dominant V gene of the group matching getChain(): light for kappa or lambda, heavy
     * for BCR_HEAVY, alpha/gamma for alpha or gamma. Example: a BCR_LAMBDA cell returns
     * BCR_Light_V_gene_Dominant.
     */
    @Override
    public String getVariable() {
        VDJ.ChainType chainType = getChain();
        if (chainType == VDJ.ChainType.BCR_LAMBDA || chainType == VDJ.ChainType.BCR_KAPPA) {
            return getBCR_Light_V_gene_Dominant();
        }
        if (chainType == VDJ.ChainType.BCR_HEAVY) {
            return getBCR_Heavy_V_gene_Dominant();
        }
        if (chainType == VDJ.ChainType.TCR_ALPHA || chainType == VDJ.ChainType.TCR_GAMMA) {
            return getTCR_Alpha_Gamma_V_gene_Dominant();
        }
        // Every other chain value, NONE and null included, lands here, so a NONE cell can still
        // report a V gene if this field was filled.
        return getTCR_Beta_Delta_V_gene_Dominant();
    }

    /**
     * Returns the chosen group's live property, not a copy; a binding made from it keeps tracking
     * that group even if getChain() later returns another chain.
     */
    @Override
    public StringProperty getVariableProperty() {
        VDJ.ChainType chainType = getChain();
        if (chainType == VDJ.ChainType.BCR_LAMBDA || chainType == VDJ.ChainType.BCR_KAPPA) {
            return BCR_Light_V_gene_DominantProperty();
        }
        if (chainType == VDJ.ChainType.BCR_HEAVY) {
            return BCR_Heavy_V_gene_DominantProperty();
        }
        if (chainType == VDJ.ChainType.TCR_ALPHA || chainType == VDJ.ChainType.TCR_GAMMA) {
            return TCR_Alpha_Gamma_V_gene_DominantProperty();
        }
        return TCR_Beta_Delta_V_gene_DominantProperty();
    }

    /**
     * Only the heavy and beta/delta groups carry a D gene, so light and alpha/gamma chains return
     * null. Example: TCR_GAMMA gives null, TCR_BETA gives TCR_Beta_Delta_D_gene_Dominant.
     */
    @Override
    public String getDiversity() {
        VDJ.ChainType chainType = getChain();
        if (chainType == VDJ.ChainType.BCR_LAMBDA || chainType == VDJ.ChainType.BCR_KAPPA) {
            return null;
        }
        if (chainType == VDJ.ChainType.BCR_HEAVY) {
            return getBCR_Heavy_D_gene_Dominant();
        }
        if (chainType == VDJ.ChainType.TCR_ALPHA || chainType == VDJ.ChainType.TCR_GAMMA) {
            return null;
        }
        return getTCR_Beta_Delta_D_gene_Dominant();
    }

    @Override
    public StringProperty getDiversityProperty() {
        VDJ.ChainType chainType = getChain();
        if (chainType == VDJ.ChainType.BCR_LAMBDA || chainType == VDJ.ChainType.BCR_KAPPA) {
            // For chains without a D gene a new detached property holding null is built on each
            // call, so two calls return different objects and setting the returned property
            // changes no field of this cell.
            return new SimpleStringProperty(null);
        }
        if (chainType == VDJ.ChainType.BCR_HEAVY) {
            // Heavy and beta/delta cells get the live field itself, so edits through it reach this
            // cell.
            return BCR_Heavy_D_gene_Dominant;
        }
        if (chainType == VDJ.ChainType.TCR_ALPHA || chainType == VDJ.ChainType.TCR_GAMMA) {
            return new SimpleStringProperty(null);
        }
        return TCR_Beta_Delta_D_gene_Dominant;
    }

    /**
     * Same routing as getVariable, applied to the J gene fields; every group has one, so no chain
     * returns a fixed null here.
     */
    @Override
    public String getJoining() {
        VDJ.ChainType chainType = getChain();
        if (chainType == VDJ.ChainType.BCR_LAMBDA || chainType == VDJ.ChainType.BCR_KAPPA) {
            return getBCR_Light_J_gene_Dominant();
        }
        if (chainType == VDJ.ChainType.BCR_HEAVY) {
            return getBCR_Heavy_J_gene_Dominant();
        }
        if (chainType == VDJ.ChainType.TCR_ALPHA || chainType == VDJ.ChainType.TCR_GAMMA) {
            return getTCR_Alpha_Gamma_J_gene_Dominant();
        }
        return getTCR_Beta_Delta_J_gene_Dominant();
    }

    /**
     * Returns the fields directly rather than through the ...Property accessors; both paths yield
     * the same objects.
     */
    @Override
    public StringProperty getJoiningProperty() {
        VDJ.ChainType chainType = getChain();
        if (chainType == VDJ.ChainType.BCR_LAMBDA || chainType == VDJ.ChainType.BCR_KAPPA) {
            return BCR_Light_J_gene_Dominant;
        }
        if (chainType == VDJ.ChainType.BCR_HEAVY) {
            return BCR_Heavy_J_gene_Dominant;
        }
        if (chainType == VDJ.ChainType.TCR_ALPHA || chainType == VDJ.ChainType.TCR_GAMMA) {
            return TCR_Alpha_Gamma_J_gene_Dominant;
        }
        return TCR_Beta_Delta_J_gene_Dominant;
    }

    /**
     * Same routing again for the constant gene; NONE and null fall to
     * TCR_Beta_Delta_C_gene_Dominant.
     */
    @Override
    public String getConstant() {
        VDJ.ChainType chainType = getChain();
        if (chainType == VDJ.ChainType.BCR_LAMBDA || chainType == VDJ.ChainType.BCR_KAPPA) {
            return getBCR_Light_C_gene_Dominant();
        }
        if (chainType == VDJ.ChainType.BCR_HEAVY) {
            return getBCR_Heavy_C_gene_Dominant();
        }
        if (chainType == VDJ.ChainType.TCR_ALPHA || chainType == VDJ.ChainType.TCR_GAMMA) {
            return getTCR_Alpha_Gamma_C_gene_Dominant();
        }
        return getTCR_Beta_Delta_C_gene_Dominant();
    }

    /**
     * Live constant-gene property of the routed group; rebinding is needed if the chain changes.
     */
    @Override
    public StringProperty getConstantProperty() {
        VDJ.ChainType chainType = getChain();
        if (chainType == VDJ.ChainType.BCR_LAMBDA || chainType == VDJ.ChainType.BCR_KAPPA) {
            return BCR_Light_C_gene_DominantProperty();
        }
        if (chainType == VDJ.ChainType.BCR_HEAVY) {
            return BCR_Heavy_C_gene_DominantProperty();
        }
        if (chainType == VDJ.ChainType.TCR_ALPHA || chainType == VDJ.ChainType.TCR_GAMMA) {
            return TCR_Alpha_Gamma_C_gene_DominantProperty();
        }
        return TCR_Beta_Delta_C_gene_DominantProperty();
    }

    /**
     * Reads of the current chain's group only; Total_VDJ_Read_Count is not consulted. Example: a
     * TCR_ALPHA cell with TCR_Alpha_Gamma_Read_Count 80 returns 80.
     */
    @Override
    public double getReads() {
        VDJ.ChainType chainType = getChain();
        if (chainType == VDJ.ChainType.BCR_LAMBDA || chainType == VDJ.ChainType.BCR_KAPPA) {
            return getBCR_Light_Read_Count();
        }
        if (chainType == VDJ.ChainType.BCR_HEAVY) {
            return getBCR_Heavy_Read_Count();
        }
        if (chainType == VDJ.ChainType.TCR_ALPHA || chainType == VDJ.ChainType.TCR_GAMMA) {
            return getTCR_Alpha_Gamma_Read_Count();
        }
        return getTCR_Beta_Delta_Read_Count();
    }

    /**
     * Live read-count property of the routed group; values written through it are the ones
     * isCellEmpty tests.
     */
    @Override
    public DoubleProperty getReadsProperty() {
        VDJ.ChainType chainType = getChain();
        if (chainType == VDJ.ChainType.BCR_LAMBDA || chainType == VDJ.ChainType.BCR_KAPPA) {
            return BCR_Light_Read_CountProperty();
        }
        if (chainType == VDJ.ChainType.BCR_HEAVY) {
            return BCR_Heavy_Read_CountProperty();
        }
        if (chainType == VDJ.ChainType.TCR_ALPHA || chainType == VDJ.ChainType.TCR_GAMMA) {
            return TCR_Alpha_Gamma_Read_CountProperty();
        }
        return TCR_Beta_Delta_Read_CountProperty();
    }

    /**
     * Molecule count of the current chain's group, chosen the same way as getReads; the total
     * molecule count is not used.
     */
    @Override
    public double getMolecules() {
        VDJ.ChainType chainType = getChain();
        if (chainType == VDJ.ChainType.BCR_LAMBDA || chainType == VDJ.ChainType.BCR_KAPPA) {
            return getBCR_Light_Molecule_Count();
        }
        if (chainType == VDJ.ChainType.BCR_HEAVY) {
            return getBCR_Heavy_Molecule_Count();
        }
        if (chainType == VDJ.ChainType.TCR_ALPHA || chainType == VDJ.ChainType.TCR_GAMMA) {
            return getTCR_Alpha_Gamma_Molecule_Count();
        }
        return getTCR_Beta_Delta_Molecule_Count();
    }

    /**
     * Live molecule-count property of the routed group.
     */
    @Override
    public DoubleProperty getMoleculesProperty() {
        VDJ.ChainType chainType = getChain();
        if (chainType == VDJ.ChainType.BCR_LAMBDA || chainType == VDJ.ChainType.BCR_KAPPA) {
            return BCR_Light_Molecule_CountProperty();
        }
        if (chainType == VDJ.ChainType.BCR_HEAVY) {
            return BCR_Heavy_Molecule_CountProperty();
        }
        if (chainType == VDJ.ChainType.TCR_ALPHA || chainType == VDJ.ChainType.TCR_GAMMA) {
            return TCR_Alpha_Gamma_Molecule_CountProperty();
        }
        return TCR_Beta_Delta_Molecule_CountProperty();
    }

    /**
     * CDR3 nucleotide sequence of the routed group; getCDR3 covers the translated sequence
     * instead.
     */
    @Override
    public String getNucleotide() {
        VDJ.ChainType chainType = getChain();
        if (chainType == VDJ.ChainType.BCR_LAMBDA || chainType == VDJ.ChainType.BCR_KAPPA) {
            return getBCR_Light_CDR3_Nucleotide_Dominant();
        }
        if (chainType == VDJ.ChainType.BCR_HEAVY) {
            return getBCR_Heavy_CDR3_Nucleotide_Dominant();
        }
        if (chainType == VDJ.ChainType.TCR_ALPHA || chainType == VDJ.ChainType.TCR_GAMMA) {
            return getTCR_Alpha_Gamma_CDR3_Nucleotide_Dominant();
        }
        return getTCR_Beta_Delta_CDR3_Nucleotide_Dominant();
    }

    /**
     * Mixes the light accessor with direct fields for the other groups; each returns the same live
     * property object.
     */
    @Override
    public StringProperty getNucleotideProperty() {
        VDJ.ChainType chainType = getChain();
        if (chainType == VDJ.ChainType.BCR_LAMBDA || chainType == VDJ.ChainType.BCR_KAPPA) {
            return BCR_Light_CDR3_Nucleotide_DominantProperty();
        }
        if (chainType == VDJ.ChainType.BCR_HEAVY) {
            return BCR_Heavy_CDR3_Nucleotide_Dominant;
        }
        if (chainType == VDJ.ChainType.TCR_ALPHA || chainType == VDJ.ChainType.TCR_GAMMA) {
            return TCR_Alpha_Gamma_CDR3_Nucleotide_Dominant;
        }
        return TCR_Beta_Delta_CDR3_Nucleotide_Dominant;
    }

    /**
     * The CDR3 reported here is the Translation field of the routed group, not the nucleotide
     * field.
     */
    @Override
    public String getCDR3() {
        VDJ.ChainType chainType = getChain();
        if (chainType == VDJ.ChainType.BCR_LAMBDA || chainType == VDJ.ChainType.BCR_KAPPA) {
            return getBCR_Light_CDR3_Translation_Dominant();
        }
        if (chainType == VDJ.ChainType.BCR_HEAVY) {
            return getBCR_Heavy_CDR3_Translation_Dominant();
        }
        if (chainType == VDJ.ChainType.TCR_ALPHA || chainType == VDJ.ChainType.TCR_GAMMA) {
            return getTCR_Alpha_Gamma_CDR3_Translation_Dominant();
        }
        return getTCR_Beta_Delta_CDR3_Translation_Dominant();
    }

    /**
     * Live translation property of the routed group; like the other property getters it is chosen
     * once per call.
     */
    @Override
    public StringProperty getCDR3Property() {
        VDJ.ChainType chainType = getChain();
        if (chainType == VDJ.ChainType.BCR_LAMBDA || chainType == VDJ.ChainType.BCR_KAPPA) {
            return BCR_Light_CDR3_Translation_DominantProperty();
        }
        if (chainType == VDJ.ChainType.BCR_HEAVY) {
            return BCR_Heavy_CDR3_Translation_Dominant;
        }
        if (chainType == VDJ.ChainType.TCR_ALPHA || chainType == VDJ.ChainType.TCR_GAMMA) {
            return TCR_Alpha_Gamma_CDR3_Translation_Dominant;
        }
        return TCR_Beta_Delta_CDR3_Translation_Dominant;
    }

    /**
     * Cell type comes straight from Cell_Type_Experimental and does not depend on the chain.
     */
    @Override
    public String getCellType() {
        return getCell_Type_Experimental();
    }

    @Override
    public StringProperty getCellTypeProperty() {
        return cell_Type_ExperimentalProperty();
    }

    /**
     * Current metadata value, or null if it was cleared.
     */
    public MetadataVDJ getMetadataFile() {
        return metadataFile.get();
    }

    /**
     * Replacing the metadata invalidates metadataFileName, so the next name read reflects the new
     * object; setting null makes the name null.
     */
    public void setMetadataFile(MetadataVDJ metadataFile) {
        this.metadataFile.set(metadataFile);
    }

    /**
     * Returns the same binding object as metadataFileNameProperty.
     */
    public Binding<String> getMetadataFileNameBinding() {
        return metadataFileName;
    }

    /**
     * Despite its name this returns the experiment value, not the property;
     * experimentPropertyProperty returns the property.
     */
    public ExperimentVDJ getExperimentProperty() {
        return experimentProperty.get();
    }

    /**
     * Sets only the local experiment property and notifies its listeners.
     */
    public void setExperimentProperty(ExperimentVDJ experimentProperty) {
        this.experimentProperty.set(experimentProperty);
    }

    public ObjectProperty<ExperimentVDJ> experimentPropertyProperty() {
        return experimentProperty;
    }

    /**
     * Cell identifier accessors; the routing methods never read this field.
     */
    public String getCell_Index() {
        return Cell_Index.get();
    }

    public void setCell_Index(String cell_Index) {
        this.Cell_Index.set(cell_Index);
    }

    public StringProperty cell_IndexProperty() {
        return Cell_Index;
    }

    /**
     * Total read accessors; writes here do not change getReads, which uses the per-chain counts.
     */
    public double getTotal_VDJ_Read_Count() {
        return Total_VDJ_Read_Count.get();
    }

    public void setTotal_VDJ_Read_Count(double total_VDJ_Read_Count) {
        this.Total_VDJ_Read_Count.set(total_VDJ_Read_Count);
    }

    public DoubleProperty total_VDJ_Read_CountProperty() {
        return Total_VDJ_Read_Count;
    }

    /**
     * Total molecule accessors; likewise independent of getMolecules and isCellEmpty.
     */
    public double getTotal_VDJ_Molecule_Count() {
        return Total_VDJ_Molecule_Count.get();
    }

    public void setTotal_VDJ_Molecule_Count(double total_VDJ_Molecule_Count) {
        this.Total_VDJ_Molecule_Count.set(total_VDJ_Molecule_Count);
    }

    public DoubleProperty total_VDJ_Molecule_CountProperty() {
        return Total_VDJ_Molecule_Count;
    }

    /**
     * Alpha/gamma accessors back both TCR_ALPHA and TCR_GAMMA cells; there is no D gene accessor
     * in this group.
     */
    public String getTCR_Alpha_Gamma_V_gene_Dominant() {
        return TCR_Alpha_Gamma_V_gene_Dominant.get();
    }

    public void setTCR_Alpha_Gamma_V_gene_Dominant(String TCR_Alpha_Gamma_V_gene_Dominant) {
        this.TCR_Alpha_Gamma_V_gene_Dominant.set(TCR_Alpha_Gamma_V_gene_Dominant);
    }

    public StringProperty TCR_Alpha_Gamma_V_gene_DominantProperty() {
        return TCR_Alpha_Gamma_V_gene_Dominant;
    }

    public String getTCR_Alpha_Gamma_J_gene_Dominant() {
        return TCR_Alpha_Gamma_J_gene_Dominant.get();
    }

    public void setTCR_Alpha_Gamma_J_gene_Dominant(String TCR_Alpha_Gamma_J_gene_Dominant) {
        this.TCR_Alpha_Gamma_J_gene_Dominant.set(TCR_Alpha_Gamma_J_gene_Dominant);
    }

    public StringProperty TCR_Alpha_Gamma_J_gene_DominantProperty() {
        return TCR_Alpha_Gamma_J_gene_Dominant;
    }

    public String getTCR_Alpha_Gamma_C_gene_Dominant() {
        return TCR_Alpha_Gamma_C_gene_Dominant.get();
    }

    public void setTCR_Alpha_Gamma_C_gene_Dominant(String TCR_Alpha_Gamma_C_gene_Dominant) {
        this.TCR_Alpha_Gamma_C_gene_Dominant.set(TCR_Alpha_Gamma_C_gene_Dominant);
    }

    public StringProperty TCR_Alpha_Gamma_C_gene_DominantProperty() {
        return TCR_Alpha_Gamma_C_gene_Dominant;
    }

    public String getTCR_Alpha_Gamma_CDR3_Nucleotide_Dominant() {
        return TCR_Alpha_Gamma_CDR3_Nucleotide_Dominant.get();
    }

    public void setTCR_Alpha_Gamma_CDR3_Nucleotide_Dominant(String TCR_Alpha_Gamma_CDR3_Nucleotide_Dominant) {
        this.TCR_Alpha_Gamma_CDR3_Nucleotide_Dominant.set(TCR_Alpha_Gamma_CDR3_Nucleotide_Dominant);
    }

    public StringProperty TCR_Alpha_Gamma_CDR3_Nucleotide_DominantProperty() {
        return TCR_Alpha_Gamma_CDR3_Nucleotide_Dominant;
    }

    public String getTCR_Alpha_Gamma_CDR3_Translation_Dominant() {
        return TCR_Alpha_Gamma_CDR3_Translation_Dominant.get();
    }

    public void setTCR_Alpha_Gamma_CDR3_Translation_Dominant(String TCR_Alpha_Gamma_CDR3_Translation_Dominant) {
        this.TCR_Alpha_Gamma_CDR3_Translation_Dominant.set(TCR_Alpha_Gamma_CDR3_Translation_Dominant);
    }

    public StringProperty TCR_Alpha_Gamma_CDR3_Translation_DominantProperty() {
        return TCR_Alpha_Gamma_CDR3_Translation_Dominant;
    }

    /**
     * Alpha/gamma counts feed getReads, getMolecules and isCellEmpty for alpha and gamma cells.
     */
    public double getTCR_Alpha_Gamma_Read_Count() {
        return TCR_Alpha_Gamma_Read_Count.get();
    }

    public void setTCR_Alpha_Gamma_Read_Count(double TCR_Alpha_Gamma_Read_Count) {
        this.TCR_Alpha_Gamma_Read_Count.set(TCR_Alpha_Gamma_Read_Count);
    }

    public DoubleProperty TCR_Alpha_Gamma_Read_CountProperty() {
        return TCR_Alpha_Gamma_Read_Count;
    }

    public double getTCR_Alpha_Gamma_Molecule_Count() {
        return TCR_Alpha_Gamma_Molecule_Count.get();
    }

    public void setTCR_Alpha_Gamma_Molecule_Count(double TCR_Alpha_Gamma_Molecule_Count) {
        this.TCR_Alpha_Gamma_Molecule_Count.set(TCR_Alpha_Gamma_Molecule_Count);
    }

    public DoubleProperty TCR_Alpha_Gamma_Molecule_CountProperty() {
        return TCR_Alpha_Gamma_Molecule_Count;
    }

    /**
     * Beta/delta V gene; besides beta and delta cells, getVariable also returns it for NONE or
     * null chains.
     */
    public String getTCR_Beta_Delta_V_gene_Dominant() {
        return TCR_Beta_Delta_V_gene_Dominant.get();
    }

    public void setTCR_Beta_Delta_V_gene_Dominant(String TCR_Beta_Delta_V_gene_Dominant) {
        this.TCR_Beta_Delta_V_gene_Dominant.set(TCR_Beta_Delta_V_gene_Dominant);
    }

    public StringProperty TCR_Beta_Delta_V_gene_DominantProperty() {
        return TCR_Beta_Delta_V_gene_Dominant;
    }

    /**
     * Beta/delta D gene; getDiversity returns it for beta, delta and every chain not tested by
     * name.
     */
    public String getTCR_Beta_Delta_D_gene_Dominant() {
        return TCR_Beta_Delta_D_gene_Dominant.get();
    }

    public void setTCR_Beta_Delta_D_gene_Dominant(String TCR_Beta_Delta_D_gene_Dominant) {
        this.TCR_Beta_Delta_D_gene_Dominant.set(TCR_Beta_Delta_D_gene_Dominant);
    }

    public StringProperty TCR_Beta_Delta_D_gene_DominantProperty() {
        return TCR_Beta_Delta_D_gene_Dominant;
    }

    public String getTCR_Beta_Delta_J_gene_Dominant() {
        return TCR_Beta_Delta_J_gene_Dominant.get();
    }

    public void setTCR_Beta_Delta_J_gene_Dominant(String TCR_Beta_Delta_J_gene_Dominant) {
        this.TCR_Beta_Delta_J_gene_Dominant.set(TCR_Beta_Delta_J_gene_Dominant);
    }

    public StringProperty TCR_Beta_Delta_J_gene_DominantProperty() {
        return TCR_Beta_Delta_J_gene_Dominant;
    }

    public String getTCR_Beta_Delta_C_gene_Dominant() {
        return TCR_Beta_Delta_C_gene_Dominant.get();
    }

    public void setTCR_Beta_Delta_C_gene_Dominant(String TCR_Beta_Delta_C_gene_Dominant) {
        this.TCR_Beta_Delta_C_gene_Dominant.set(TCR_Beta_Delta_C_gene_Dominant);
    }

    public StringProperty TCR_Beta_Delta_C_gene_DominantProperty() {
        return TCR_Beta_Delta_C_gene_Dominant;
    }

    public String getTCR_Beta_Delta_CDR3_Nucleotide_Dominant() {
        return TCR_Beta_Delta_CDR3_Nucleotide_Dominant.get();
    }

    public void setTCR_Beta_Delta_CDR3_Nucleotide_Dominant(String TCR_Beta_Delta_CDR3_Nucleotide_Dominant) {
        this.TCR_Beta_Delta_CDR3_Nucleotide_Dominant.set(TCR_Beta_Delta_CDR3_Nucleotide_Dominant);
    }

    public StringProperty TCR_Beta_Delta_CDR3_Nucleotide_DominantProperty() {
        return TCR_Beta_Delta_CDR3_Nucleotide_Dominant;
    }

    public String getTCR_Beta_Delta_CDR3_Translation_Dominant() {
        return TCR_Beta_Delta_CDR3_Translation_Dominant.get();
    }

    public void setTCR_Beta_Delta_CDR3_Translation_Dominant(String TCR_Beta_Delta_CDR3_Translation_Dominant) {
        this.TCR_Beta_Delta_CDR3_Translation_Dominant.set(TCR_Beta_Delta_CDR3_Translation_Dominant);
    }

    public StringProperty TCR_Beta_Delta_CDR3_Translation_DominantProperty() {
        return TCR_Beta_Delta_CDR3_Translation_Dominant;
    }

    /**
     * Beta/delta counts; isCellEmpty reads them only for TCR_BETA and TCR_DELTA, while getReads
     * and getMolecules also fall back to them for other chains.
     */
    public double getTCR_Beta_Delta_Read_Count() {
        return TCR_Beta_Delta_Read_Count.get();
    }

    public void setTCR_Beta_Delta_Read_Count(double TCR_Beta_Delta_Read_Count) {
        this.TCR_Beta_Delta_Read_Count.set(TCR_Beta_Delta_Read_Count);
    }

    public DoubleProperty TCR_Beta_Delta_Read_CountProperty() {
        return TCR_Beta_Delta_Read_Count;
    }

    public double getTCR_Beta_Delta_Molecule_Count() {
        return TCR_Beta_Delta_Molecule_Count.get();
    }

    public void setTCR_Beta_Delta_Molecule_Count(double TCR_Beta_Delta_Molecule_Count) {
        this.TCR_Beta_Delta_Molecule_Count.set(TCR_Beta_Delta_Molecule_Count);
    }

    public DoubleProperty TCR_Beta_Delta_Molecule_CountProperty() {
        return TCR_Beta_Delta_Molecule_Count;
    }

    /**
     * TCR pairing flag is plain storage, never consulted by isCellEmpty or the routing methods.
     */
    public boolean isTCR_Paired_Chains() {
        return TCR_Paired_Chains.get();
    }

    public void setTCR_Paired_Chains(boolean TCR_Paired_Chains) {
        this.TCR_Paired_Chains.set(TCR_Paired_Chains);
    }

    public BooleanProperty TCR_Paired_ChainsProperty() {
        return TCR_Paired_Chains;
    }

    /**
     * Cell type accessors; getCellType and getCellTypeProperty return this value and property.
     */
    public String getCell_Type_Experimental() {
        return Cell_Type_Experimental.get();
    }

    public void setCell_Type_Experimental(String cell_Type_Experimental) {
        this.Cell_Type_Experimental.set(cell_Type_Experimental);
    }

    public StringProperty cell_Type_ExperimentalProperty() {
        return Cell_Type_Experimental;
    }
}
