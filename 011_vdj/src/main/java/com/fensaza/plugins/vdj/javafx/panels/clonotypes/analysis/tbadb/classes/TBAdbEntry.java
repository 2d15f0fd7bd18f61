/*
 * Holds one TBAdb record as JavaFX string properties, each with a getter, a setter and an accessor
 * that returns the property itself, so table columns can bind to the values and follow later
 * changes. Every property starts with a null value, so a getter returns null for any field a
 * loader never set. All fields are text, counts and identifiers included. The TBAdb panel filter
 * reads seven of them: both amino-acid CDR3s and the Vheavy, Dheavy, Jheavy, Vlight and Jlight
 * genes.
 */
package com.fensaza.plugins.vdj.javafx.panels.clonotypes.analysis.tbadb.classes;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A class used to represent particular entries in the database. These cover a wide range of properties used to describe
 * T cell receptors
 *
 * NOTE: All entries are represented as strings
 *
 *
 */
public class TBAdbEntry {


    //Identifiers
    private StringProperty ICDname = new SimpleStringProperty();
    /**
     * Disease_name and Category sit beside ICDname, and nothing checks that the three agree.
     */
    private StringProperty Disease_name = new SimpleStringProperty();
    private StringProperty Category = new SimpleStringProperty();

    //Antigen information
    private StringProperty Antigen = new SimpleStringProperty();
    /**
     * The antigen sequence is kept as given; nothing here checks its letters or length.
     */
    private StringProperty Antigen_sequence = new SimpleStringProperty();
    /**
     * HLA and Locus are free text, so values that differ in spelling or case compare as different
     * strings.
     */
    private StringProperty HLA = new SimpleStringProperty();
    private StringProperty Locus = new SimpleStringProperty();

    //Amino acid TCR variable region CDR3
    private StringProperty CDR3_light_aa = new SimpleStringProperty();
    /**
     * The panel filter compares this field by exact string equality against clonotype heavy and
     * light CDR3s, so a difference in case or surrounding whitespace stops a match; a null or
     * empty value is skipped there.
     */
    private StringProperty CDR3_heavy_aa = new SimpleStringProperty();

    //Nucleotide TCR variable region CDR3
    private StringProperty CDR3_light_nt = new SimpleStringProperty();
    /**
     * The nucleotide CDR3 fields are not among those the panel filter reads.
     */
    private StringProperty CDR3_heavy_nt = new SimpleStringProperty();

    //TCR alpha associated entries
    private StringProperty Vlight = new SimpleStringProperty();
    /**
     * Vlight and Jlight are matched against the flat list of all clonotype genes, not a
     * light-chain list, so the chain of the match is not checked.
     */
    private StringProperty Jlight = new SimpleStringProperty();

    //TCR Beta genes
    private StringProperty Vheavy = new SimpleStringProperty();
    /**
     * Only the heavy side has a D gene field.
     */
    private StringProperty Dheavy = new SimpleStringProperty();
    /**
     * Like the other gene fields, Jheavy stores one string; if it holds several gene names, the
     * filter compares the whole string, not each name.
     */
    private StringProperty Jheavy = new SimpleStringProperty();

    //Platform and species information
    //Seq_platform = cell sequencing method
    //Prepare_method = sample processed method (raw sample)
    //Evaluate_method = binding or neutralisation assays
    private StringProperty Seq_platform = new SimpleStringProperty();
    /**
     * Species and Origin are descriptive text and play no part in matching.
     */
    private StringProperty Species = new SimpleStringProperty();
    private StringProperty Origin = new SimpleStringProperty();
    private StringProperty Nucleotide_type = new SimpleStringProperty();
    private StringProperty Cell_subtype = new SimpleStringProperty();
    private StringProperty Prepare_method = new SimpleStringProperty();
    private StringProperty Evaluate_method = new SimpleStringProperty();

    //Test cases and controls
    private StringProperty Case_num = new SimpleStringProperty();
    private StringProperty Control_type = new SimpleStringProperty();
    private StringProperty Control_num = new SimpleStringProperty();

    //Filtering type list
    //Filteration - filtering method on selection of CDR3aa
    private StringProperty Filteration = new SimpleStringProperty();

    //Literature reference
    private StringProperty Journal = new SimpleStringProperty();
    /**
     * Stored as a string, the PubMed id keeps any leading zeros and has no numeric range.
     */
    private StringProperty Pubmed_id = new SimpleStringProperty();
    /**
     * Grade is text, and no set of allowed values is enforced here.
     */
    private StringProperty Grade = new SimpleStringProperty();

    //Object constructor
    public TBAdbEntry() { }

    //Identifiers methods
    public String getICDname() { return ICDname.get(); }
    /**
     * Setters write through the property, so listeners and any table cell bound to it see the new
     * value; null is accepted.
     */
    public void setICDname(String ICDname) { this.ICDname.set(ICDname); }
    /**
     * Returns the field's own property object, so a binding to it tracks later setter calls.
     */
    public StringProperty ICDnameProperty() { return this.ICDname; }

    public String getDisease_name() { return Disease_name.get(); }
    public void setDisease_name(String disease_name) { Disease_name.set(disease_name); }
    /**
     * Accessor names differ in case from their fields: disease_nameProperty serves Disease_name,
     * while LocusProperty and ICDnameProperty keep the capital. Code that looks them up by name
     * must use each exact spelling.
     */
    public StringProperty disease_nameProperty() { return this.Disease_name; }

    public String getCategory() { return Category.get(); }
    public void setCategory(String category) { Category.set(category); }
    public StringProperty categoryProperty() { return this.Category; }

    //Antigen information methods
    public String getAntigen() { return Antigen.get(); }
    public void setAntigen(String antigen) { Antigen.set(antigen); }
    public StringProperty antigenProperty() { return Antigen; }

    public String getAntigen_sequence() { return Antigen_sequence.get(); }
    public void setAntigen_sequence(String antigen_sequence) { Antigen_sequence.set(antigen_sequence); }
    public StringProperty antigen_sequenceProperty() { return Antigen_sequence; }

    public String getHLA() { return HLA.get(); }
    /**
     * The value is set through this.HLA because the parameter has the same name as the field.
     */
    public void setHLA(String HLA) { this.HLA.set(HLA); }
    public StringProperty HLAProperty() { return this.HLA; }

    public String getLocus() { return Locus.get(); }
    public void setLocus(String locus) { Locus.set(locus); }
    public StringProperty LocusProperty() { return Locus; }

    //Amino acid TCR sequence methods
    public String getCDR3_light_aa() { return CDR3_light_aa.get(); }
    public void setCDR3_light_aa(String CDR3_light_aa) { this.CDR3_light_aa.set(CDR3_light_aa); }
    public StringProperty CDR3_light_aaProperty() { return CDR3_light_aa; }

    public String getCDR3_heavy_aa() { return CDR3_heavy_aa.get(); }
    public void setCDR3_heavy_aa(String CDR3_heavy_aa) { this.CDR3_heavy_aa.set(CDR3_heavy_aa); }
    public StringProperty CDR3_heavy_aaProperty() { return CDR3_heavy_aa; }

    //Nucleotide TCR sequence methods
    public String getCDR3_light_nt() { return CDR3_light_nt.get(); }
    public void setCDR3_light_nt(String CDR3_light_nt) { this.CDR3_light_nt.set(CDR3_light_nt); }
    public StringProperty CDR3_light_ntProperty() { return CDR3_light_nt; }

    public String getCDR3_heavy_nt() { return CDR3_heavy_nt.get(); }
    public void setCDR3_heavy_nt(String CDR3_heavy_nt) { this.CDR3_heavy_nt.set(CDR3_heavy_nt); }
    public StringProperty CDR3_heavy_ntProperty() { return CDR3_heavy_nt; }

    //TCR chain associated gene methods
    public String getVlight() { return Vlight.get(); }
    public void setVlight(String vlight) { Vlight.set(vlight); }
    public StringProperty vlightProperty() { return Vlight; }

    public String getJlight() { return Jlight.get(); }
    public void setJlight(String jlight) { Jlight.set(jlight); }
    public StringProperty jlightProperty() { return Jlight; }

    public String getVheavy() { return Vheavy.get(); }
    public void setVheavy(String vheavy) { Vheavy.set(vheavy); }
    public StringProperty vheavyProperty() { return Vheavy; }

    public String getDheavy() { return Dheavy.get(); }
    public void setDheavy(String dheavy) { Dheavy.set(dheavy); }
    public StringProperty dheavyProperty() { return Dheavy; }

    public String getJheavy() { return Jheavy.get(); }
    public void setJheavy(String jheavy) { Jheavy.set(jheavy); }
    public StringProperty jheavyProperty() { return Jheavy; }

    //Platform and species information methods
    public String getSeq_platform() { return Seq_platform.get(); }
    public void setSeq_platform(String seq_platform) { Seq_platform.set(seq_platform); }
    public StringProperty seq_platformProperty() { return Seq_platform; }

    public String getSpecies() { return Species.get(); }
    public void setSpecies(String species) { Species.set(species); }
    public StringProperty speciesProperty() { return Species; }

    public String getOrigin() { return Origin.get(); }
    public void setOrigin(String origin) { Origin.set(origin); }
    public StringProperty originProperty() { return Origin; }

    public String getNucleotide_type() { return Nucleotide_type.get(); }
    public void setNucleotide_type(String nucleotide_type) { Nucleotide_type.set(nucleotide_type); }
    public StringProperty nucleotide_typeProperty() { return Nucleotide_type; }

    public String getCell_subtype() { return Cell_subtype.get(); }
    public void setCell_subtype(String cell_subtype) { Cell_subtype.set(cell_subtype); }
    public StringProperty cell_subtypeProperty() { return Cell_subtype; }

    public String getPrepare_method() { return Prepare_method.get(); }
    public void setPrepare_method(String prepare_method) { Prepare_method.set(prepare_method); }
    public StringProperty prepare_methodProperty() { return Prepare_method; }

    public String getEvaluate_method() { return Evaluate_method.get(); }
    public void setEvaluate_method(String evaluate_method) { Evaluate_method.set(evaluate_method); }
    public StringProperty evaluate_methodProperty() { return Evaluate_method; }

    //Tests cases and controls methods
    public String getCase_num() { return Case_num.get(); }
    /**
     * Returns the raw string; a caller that wants a number must parse it and handle null or
     * non-numeric text.
     */
    public void setCase_num(String case_num) { Case_num.set(case_num); }
    public StringProperty case_numProperty() { return Case_num; }

    public String getControl_type() { return Control_type.get(); }
    public void setControl_type(String control_type) { Control_type.set(control_type); }
    public StringProperty control_typeProperty() { return Control_type; }

    public String getControl_num() { return Control_num.get(); }
    public void setControl_num(String control_num) { Control_num.set(control_num); }
    public StringProperty control_numProperty() { return Control_num; }

    //Filtering type list methods
    public String getFilteration() { return Filteration.get(); }
    public void setFilteration(String filteration) { Filteration.set(filteration); }
    public StringProperty filterationProperty() { return Filteration; }

    //Literature methods
    public String getJournal() { return Journal.get(); }
    public void setJournal(String journal) { Journal.set(journal); }
    public StringProperty journalProperty() { return Journal; }

    public String getPubmed_id() { return Pubmed_id.get(); }
    /**
     * Returns the stored string unchanged; the setter applies no format check.
     */
    public void setPubmed_id(String pubmed_id) { Pubmed_id.set(pubmed_id); }
    public StringProperty pubmed_idProperty() { return Pubmed_id; }

    public String getGrade() { return Grade.get(); }
    /**
     * Grade has the same getter, setter and property accessor as every other field, which a column
     * builder can rely on.
     */
    public void setGrade(String grade) { Grade.set(grade); }
    public StringProperty gradeProperty() { return Grade; }

}
