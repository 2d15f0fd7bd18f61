/*
 * Loads a CSV bundled in the jar into a TBAdbDatabase of TBAdbEntry objects. parse reads every row
 * through JarUtilities and treats the first row as the header, which getColumnNames turns into a
 * map from column name to index. Each later row goes, with that map, to addEntryRow, which copies
 * the cells of the columns it knows into a new entry and appends it to the database. Columns are
 * matched by header text, not position, so their order in the file can change without breaking the
 * load.
 */
package com.fensaza.plugins.vdj.javafx.panels.clonotypes.analysis.tbadb.utilities;

import com.fensaza.plugins.vdj.javafx.panels.clonotypes.analysis.tbadb.classes.TBAdbDatabase;
import com.fensaza.plugins.vdj.javafx.panels.clonotypes.analysis.tbadb.classes.TBAdbEntry;
import com.fensaza.plugins.vdj.utilities.JarUtilities;

import java.util.HashMap;
import java.util.List;

public class TBAdbParser {

    /**
     * Path of the CSV inside the jar; parse reads it again on every call, and nothing in this
     * class caches the result.
     */
    private static final String TBA_DB_FILE_PATH = "/com/fensaza/plugins/vdj/javafx/panels/clonotypes/analysis/tbadb/resources/TBAdb_12242019.csv";

    /**
     * Returns a new database on each call, or null if reading or parsing throws. An empty file
     * gives an empty database, and a header-only file gives a database with no entries.
     */
    public static TBAdbDatabase parse() {
        try {
            List<String[]> parsedLines = JarUtilities.readCSVFromJar(TBA_DB_FILE_PATH);
            // Replaced by the header map at row 0, and every later row reuses that same map.
            HashMap<String, Integer> columnNamesMap = new HashMap<>();
            TBAdbDatabase tbAdbDatabase = new TBAdbDatabase();

            for (int i = 0; i < parsedLines.size(); i++) {
                String[] line = parsedLines.get(i);
                // Row 0 is the header. For a header ICDname,Antigen,HLA the map becomes
                // {ICDname=0, Antigen=1, HLA=2}, and a data row A,B,C then sets ICDname to A,
                // antigen to B and HLA to C, leaving every other field unset.
                if(i == 0) { columnNamesMap = getColumnNames(line); }
                else { addEntryRow(line, columnNamesMap, tbAdbDatabase); }
            }
            return tbAdbDatabase;

        } catch (Exception e) {
            System.out.println("ERROR parsing Metadata: " + e.getMessage());
        }
        return null;
    }

    /**
     * Maps each header cell to its column index. If two header cells share a name, put keeps the
     * later index, so the rightmost of the duplicate columns is the one read.
     */
    private static HashMap<String, Integer> getColumnNames(String[] line) {
        HashMap<String, Integer> columnNamesMap = new HashMap<>();
        for (int i = 0; i < line.length; i++) {
            String cell = line[i];
            columnNamesMap.put(cell, i);
        }

        return columnNamesMap;
    }

    /**
     * Builds one entry per data row. Each block looks up a fixed header name, and if the header
     * lacks that name the setter is skipped, so the field keeps whatever TBAdbEntry starts with.
     * Cells are stored as raw strings, numeric-looking ones such as Case.num or Pubmed.id
     * included, with no trimming or conversion.
     */
    private static void addEntryRow(String[] line, HashMap<String, Integer> columnNamesMap, TBAdbDatabase tbAdbDatabase) {
        TBAdbEntry entry = new TBAdbEntry();

        Integer ICDnameColumnIndex = columnNamesMap.get("ICDname");
        if(ICDnameColumnIndex != null) {
            // Every index found in the header must fall inside the row. A row with fewer cells
            // than the header throws ArrayIndexOutOfBoundsException here or in a later block,
            // which parse catches, ending the whole load.
            String ICDname = line[ICDnameColumnIndex];
            entry.setICDname(ICDname);
        }

        Integer Disease_nameColumnIndex = columnNamesMap.get("Disease.name");
        if(Disease_nameColumnIndex != null) {
            String Disease_name = line[Disease_nameColumnIndex];
            entry.setDisease_name(Disease_name);
        }

        Integer CategoryColumnIndex = columnNamesMap.get("Category");
        if(CategoryColumnIndex != null) {
            String Category = line[CategoryColumnIndex];
            entry.setCategory(Category);
        }

        Integer AntigenColumnIndex = columnNamesMap.get("Antigen");
        if(AntigenColumnIndex != null) {
            String Antigen = line[AntigenColumnIndex];
            entry.setAntigen(Antigen);
        }

        Integer Antigen_sequenceColumnIndex = columnNamesMap.get("Antigen.sequence");
        if(Antigen_sequenceColumnIndex != null) {
            String Antigen_sequence = line[Antigen_sequenceColumnIndex];
            entry.setAntigen_sequence(Antigen_sequence);
        }

        Integer HLAColumnIndex = columnNamesMap.get("HLA");
        if(HLAColumnIndex != null) {
            String HLA = line[HLAColumnIndex];
            entry.setHLA(HLA);
        }

        Integer LocusColumnIndex = columnNamesMap.get("Locus");
        if(LocusColumnIndex != null) {
            String Locus = line[LocusColumnIndex];
            entry.setLocus(Locus);
        }

        Integer CDR3_light_aaColumnIndex = columnNamesMap.get("CDR3.light.aa");
        if(CDR3_light_aaColumnIndex != null) {
            String CDR3_light_aa = line[CDR3_light_aaColumnIndex];
            entry.setCDR3_light_aa(CDR3_light_aa);
        }

        Integer CDR3_heavy_aaColumnIndex = columnNamesMap.get("CDR3.heavy.aa");
        if(CDR3_heavy_aaColumnIndex != null) {
            String CDR3_heavy_aa = line[CDR3_heavy_aaColumnIndex];
            entry.setCDR3_heavy_aa(CDR3_heavy_aa);
        }

        Integer CDR3_light_ntColumnIndex = columnNamesMap.get("CDR3.light.nt");
        if(CDR3_light_ntColumnIndex != null) {
            String CDR3_light_nt = line[CDR3_light_ntColumnIndex];
            entry.setCDR3_light_nt(CDR3_light_nt);
        }

        Integer CDR3_heavy_ntColumnIndex = columnNamesMap.get("CDR3.heavy.nt");
        if(CDR3_heavy_ntColumnIndex != null) {
            String CDR3_heavy_nt = line[CDR3_heavy_ntColumnIndex];
            entry.setCDR3_heavy_nt(CDR3_heavy_nt);
        }

        Integer VlightColumnIndex = columnNamesMap.get("Vlight");
        if(VlightColumnIndex != null) {
            String Vlight = line[VlightColumnIndex];
            entry.setVlight(Vlight);
        }

        Integer JlightColumnIndex = columnNamesMap.get("Jlight");
        if(JlightColumnIndex != null) {
            String Jlight = line[JlightColumnIndex];
            entry.setJlight(Jlight);
        }

        Integer VheavyColumnIndex = columnNamesMap.get("Vheavy");
        if(VheavyColumnIndex != null) {
            String Vheavy = line[VheavyColumnIndex];
            entry.setVheavy(Vheavy);
        }

        Integer DheavyColumnIndex = columnNamesMap.get("Dheavy");
        if(DheavyColumnIndex != null) {
            String Dheavy = line[DheavyColumnIndex];
            entry.setDheavy(Dheavy);
        }

        Integer JheavyColumnIndex = columnNamesMap.get("Jheavy");
        if(JheavyColumnIndex != null) {
            String Jheavy = line[JheavyColumnIndex];
            entry.setJheavy(Jheavy);
        }

        Integer Seq_platformColumnIndex = columnNamesMap.get("Seq.platform");
        if(Seq_platformColumnIndex != null) {
            String Seq_platform = line[Seq_platformColumnIndex];
            entry.setSeq_platform(Seq_platform);
        }

        Integer SpeciesColumnIndex = columnNamesMap.get("Species");
        if(SpeciesColumnIndex != null) {
            String Species = line[SpeciesColumnIndex];
            entry.setSpecies(Species);
        }

        Integer OriginColumnIndex = columnNamesMap.get("Origin");
        if(OriginColumnIndex != null) {
            String Origin = line[OriginColumnIndex];
            entry.setOrigin(Origin);
        }

        Integer Nucleotide_typeColumnIndex = columnNamesMap.get("Nucleotide.type");
        if(Nucleotide_typeColumnIndex != null) {
            String Nucleotide_type = line[Nucleotide_typeColumnIndex];
            entry.setNucleotide_type(Nucleotide_type);
        }

        Integer Cell_subtypeColumnIndex = columnNamesMap.get("Cell.subtype");
        if(Cell_subtypeColumnIndex != null) {
            String Cell_subtype = line[Cell_subtypeColumnIndex];
            entry.setCell_subtype(Cell_subtype);
        }

        Integer Prepare_methodColumnIndex = columnNamesMap.get("Prepare.method");
        if(Prepare_methodColumnIndex != null) {
            String Prepare_method = line[Prepare_methodColumnIndex];
            entry.setPrepare_method(Prepare_method);
        }

        Integer Evaluate_methodColumnIndex = columnNamesMap.get("Evaluate.method");
        if(Evaluate_methodColumnIndex != null) {
            String Evaluate_method = line[Evaluate_methodColumnIndex];
            entry.setEvaluate_method(Evaluate_method);
        }

        Integer Case_numColumnIndex = columnNamesMap.get("Case.num");
        if(Case_numColumnIndex != null) {
            String Case_num = line[Case_numColumnIndex];
            entry.setCase_num(Case_num);
        }

        Integer Control_typeColumnIndex = columnNamesMap.get("Control.type");
        if(Control_typeColumnIndex != null) {
            String Control_type = line[Control_typeColumnIndex];
            entry.setControl_type(Control_type);
        }

        Integer Control_numColumnIndex = columnNamesMap.get("Control.num");
        if(Control_numColumnIndex != null) {
            String Control_num = line[Control_numColumnIndex];
            entry.setControl_num(Control_num);
        }

        Integer FilterationColumnIndex = columnNamesMap.get("Filteration");
        if(FilterationColumnIndex != null) {
            String Filteration = line[FilterationColumnIndex];
            entry.setFilteration(Filteration);
        }

        Integer JournalColumnIndex = columnNamesMap.get("Journal");
        if(JournalColumnIndex != null) {
            String Journal = line[JournalColumnIndex];
            entry.setJournal(Journal);
        }

        Integer Pubmed_idColumnIndex = columnNamesMap.get("Pubmed.id");
        if(Pubmed_idColumnIndex != null) {
            String Pubmed_id = line[Pubmed_idColumnIndex];
            entry.setPubmed_id(Pubmed_id);
        }

        Integer GradeColumnIndex = columnNamesMap.get("Grade");
        if(GradeColumnIndex != null) {
            String Grade = line[GradeColumnIndex];
            entry.setGrade(Grade);
        }

        // Entries are added in file order, so the database keeps the row order of the CSV.
        tbAdbDatabase.addEntry(entry);
    }
}
