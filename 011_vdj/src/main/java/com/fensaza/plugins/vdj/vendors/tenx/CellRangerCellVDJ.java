/*
 * Holds one contig row as a cell record. Each column lives in a JavaFX property so views can bind
 * to it, and the CellVDJ overrides map those columns onto the generic accessors. The parser
 * creates one instance per CSV row and fills it through the setters. Later code reads it through
 * the overrides: the variable, diversity, joining and constant genes, reads, molecules (the UMI
 * count), nucleotide (the cdr3_nt sequence) and CDR3 (the cdr3 column). Count setters take an int
 * and store it in a double property that starts at 0, while string properties start as null and
 * boolean ones as false.
 */
package com.fensaza.plugins.vdj.vendors.tenx;

import com.fensaza.plugins.vdj.classes.CellVDJ;
import com.fensaza.plugins.vdj.classes.ExperimentVDJ;
import com.fensaza.plugins.vdj.classes.MetadataVDJ;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class CellRangerCellVDJ extends CellVDJ {

    /**
     * Stores the barcode column; the parser writes the same value into the inherited generic ID,
     * so both read alike.
     */
    private StringProperty barcodeID = new SimpleStringProperty();
    private BooleanProperty isCell = new SimpleBooleanProperty();
    private StringProperty contigID = new SimpleStringProperty();
    private BooleanProperty isHighConfidence = new SimpleBooleanProperty();
    /**
     * Defaults to 0, so a row without a length column reads back as 0.0 rather than null.
     */
    private DoubleProperty length = new SimpleDoubleProperty(0);
    private StringProperty variableGene = new SimpleStringProperty();
    private StringProperty diversityGene = new SimpleStringProperty();
    private StringProperty joiningGene = new SimpleStringProperty();
    private StringProperty constantGene = new SimpleStringProperty();
    private BooleanProperty isFullLength = new SimpleBooleanProperty();
    private BooleanProperty isProductive = new SimpleBooleanProperty();
    private StringProperty identifierCDR3 = new SimpleStringProperty();
    private StringProperty sequenceCDR3 = new SimpleStringProperty();
    /**
     * Read and UMI counts default to 0, so a row lacking either the reads or the umis column makes
     * isCellEmpty report the cell as empty.
     */
    private DoubleProperty countReads = new SimpleDoubleProperty(0);
    private DoubleProperty countUMI = new SimpleDoubleProperty(0);
    private StringProperty rawClonotypeID = new SimpleStringProperty();
    private StringProperty rawConsensusID = new SimpleStringProperty();

    public CellRangerCellVDJ(ExperimentVDJ experimentVDJ, MetadataVDJ metadataVDJ) {
        // Passes the owning experiment and metadata table to CellVDJ; every column property stays
        // at its default until the parser's setters run.
        super(experimentVDJ, metadataVDJ);
    }

    //barcodeID

    public String getBarcodeID() {
        return barcodeID.get();
    }

    public void setBarcodeID(String barcodeID) {
        this.barcodeID.set(barcodeID);
    }

    /**
     * Property accessors hand out the live field rather than a snapshot, so bindings and listeners
     * see every later setter call.
     */
    public StringProperty barcodeIDProperty() {
        return barcodeID;
    }

    //isCell

    public boolean isIsCell() {
        return isCell.get();
    }

    public void setIsCell(boolean isCell) {
        this.isCell.set(isCell);
    }

    public BooleanProperty isCellProperty() {
        return isCell;
    }

    //contigID

    public String getContigID() {
        return contigID.get();
    }

    public void setContigID(String contigID) {
        this.contigID.set(contigID);
    }

    public StringProperty contigIDProperty() {
        return contigID;
    }

    //isHighConfidence

    public boolean isIsHighConfidence() {
        return isHighConfidence.get();
    }

    public void setIsHighConfidence(boolean isHighConfidence) {
        this.isHighConfidence.set(isHighConfidence);
    }

    public BooleanProperty isHighConfidenceProperty() {
        return isHighConfidence;
    }

    //length

    public double getLength() {
        return length.get();
    }

    /**
     * Widens the int into the double property; setting 250 makes getLength return 250.0.
     */
    public void setLength(int length) {
        this.length.set(length);
    }

    public DoubleProperty lengthProperty() {
        return length;
    }

    //variableGene

    public String getVariableGene() {
        return variableGene.get();
    }

    public void setVariableGene(String variableGene) {
        this.variableGene.set(variableGene);
    }

    public StringProperty variableGeneProperty() {
        return variableGene;
    }

    //diversityGene

    public String getDiversityGene() {
        return diversityGene.get();
    }

    public void setDiversityGene(String diversityGene) {
        this.diversityGene.set(diversityGene);
    }

    public StringProperty diversityGeneProperty() {
        return diversityGene;
    }

    //joiningGene

    public String getJoiningGene() {
        return joiningGene.get();
    }

    public void setJoiningGene(String joiningGene) {
        this.joiningGene.set(joiningGene);
    }

    public StringProperty joiningGeneProperty() {
        return joiningGene;
    }

    //constantGene

    public String getConstantGene() {
        return constantGene.get();
    }

    public void setConstantGene(String constantGene) {
        this.constantGene.set(constantGene);
    }

    public StringProperty constantGeneProperty() {
        return constantGene;
    }

    //isFullLength

    public boolean isIsFullLength() {
        return isFullLength.get();
    }

    public void setIsFullLength(boolean isFullLength) {
        this.isFullLength.set(isFullLength);
    }

    public BooleanProperty isFullLengthProperty() {
        return isFullLength;
    }

    //isProductive

    public boolean isIsProductive() {
        return isProductive.get();
    }

    public void setIsProductive(boolean isProductive) {
        this.isProductive.set(isProductive);
    }

    public BooleanProperty isProductiveProperty() {
        return isProductive;
    }

    //identifierCDR3

    public String getIdentifierCDR3() {
        return identifierCDR3.get();
    }

    public void setIdentifierCDR3(String identifierCDR3) {
        this.identifierCDR3.set(identifierCDR3);
    }

    public StringProperty identifierCDR3Property() {
        return identifierCDR3;
    }

    //sequenceCDR3

    //getCDR3
    public String getCDR3Nucleotide() {
        // Returns the cdr3_nt sequence, which getNucleotide also exposes.
        return sequenceCDR3.get();
    }

    public StringProperty sequenceCDR3Property() {
        return sequenceCDR3;
    }

    //setCDR3
    public void getCDR3Nucleotide(String sequenceCDR3) {
        // This one-argument overload sets the value; the parser passes it the cdr3_nt column text.
        this.sequenceCDR3.set(sequenceCDR3);
    }

    //countReads

    public double getCountReads() {
        return countReads.get();
    }

    /**
     * The parser passes Integer.parseInt of the reads column, and a value of 0 also excludes the
     * row there.
     */
    public void setCountReads(int countReads) {
        this.countReads.set(countReads);
    }

    public DoubleProperty countReadsProperty() {
        return countReads;
    }

    //countUMI

    public double getCountUMI() {
        return countUMI.get();
    }

    /**
     * Fed from the umis column; getMolecules and getMoleculesProperty expose this same count.
     */
    public void setCountUMI(int countUMI) {
        this.countUMI.set(countUMI);
    }

    public DoubleProperty countUMIProperty() {
        return countUMI;
    }

    //rawClonotypeID

    public String getRawClonotypeID() {
        return rawClonotypeID.get();
    }

    public void setRawClonotypeID(String rawClonotypeID) {
        // The parser groups cells into clonotypes by this value, and None excludes the row.
        this.rawClonotypeID.set(rawClonotypeID);
    }

    public StringProperty rawClonotypeIDProperty() {
        return rawClonotypeID;
    }

    //rawConsensusID

    public String getRawConsensusID() {
        return rawConsensusID.get();
    }

    /**
     * The parser excludes a row whose value is None; blank or MULTI values are skipped later when
     * clonotypes are grouped.
     */
    public void setRawConsensusID(String rawConsensusID) { this.rawConsensusID.set(rawConsensusID); }

    public StringProperty rawConsensusIDProperty() {
        return rawConsensusID;
    }

    //OVERRRIDES

    @Override
    public boolean isCellEmpty() {
        // A cell counts as empty when either count is zero. With reads 120 and umis 0 the result
        // is true; with reads 120 and umis 3 it is false.
        double reads = getCountReads();
        double molecules = getMolecules();
        return reads == 0 || molecules == 0;
    }

    @Override
    public String getVariable() {
        // The generic gene accessors forward to the vendor-specific gene getters, so both names
        // return the same value.
        return getVariableGene();
    }

    @Override
    public StringProperty getVariableProperty() {
        // Returns the same object as variableGeneProperty, so a listener added through either name
        // observes every update.
        return variableGeneProperty();
    }

    @Override
    public String getDiversity() {
        return getDiversityGene();
    }

    @Override
    public StringProperty getDiversityProperty() {
        return diversityGeneProperty();
    }

    @Override
    public String getJoining() {
        return getJoiningGene();
    }

    @Override
    public StringProperty getJoiningProperty() {
        return joiningGeneProperty();
    }

    @Override
    public String getConstant() {
        return getConstantGene();
    }

    @Override
    public StringProperty getConstantProperty() {
        return constantGeneProperty();
    }

    @Override
    public double getReads() {
        return getCountReads();
    }

    @Override
    public DoubleProperty getReadsProperty() {
        return countReadsProperty();
    }

    @Override
    public double getMolecules() {
        // Molecules are the UMI count in this class, which is what isCellEmpty checks.
        return getCountUMI();
    }

    @Override
    public DoubleProperty getMoleculesProperty() {
        return countUMIProperty();
    }

    @Override
    public String getNucleotide() {
        return getCDR3Nucleotide();
    }

    @Override
    public StringProperty getNucleotideProperty() {
        // The nucleotide property is the cdr3_nt sequence, while getCDR3Property below is the cdr3
        // column.
        return sequenceCDR3Property();
    }

    @Override
    public String getCDR3() {
        return getIdentifierCDR3();
    }

    @Override
    public StringProperty getCDR3Property() {
        return identifierCDR3Property();
    }

    @Override
    public String getCellType() {
        // No cell type is held, so this method and getCellTypeProperty both return null; callers
        // must handle a null value and a null property.
        return null;
    }

    @Override
    public StringProperty getCellTypeProperty() {
        return null;
    }
}
