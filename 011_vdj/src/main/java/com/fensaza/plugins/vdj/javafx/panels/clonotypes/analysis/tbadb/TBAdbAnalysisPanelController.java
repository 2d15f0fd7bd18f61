/*
 * Shows TBAdb database entries in a table and narrows them to those that share a CDR3 sequence or
 * gene with the current clonotypes. initialize builds the table columns from TBAdbEntry and starts
 * a parser executor with the table and progress bar. It then attaches a listener to the clonotype
 * cells property. Each cell change runs a background task that gathers clonotype CDR3s and genes
 * and sets a predicate on the table's items, which must already be a FilteredList for filtering to
 * work. Finalizing the controller sets the TBAdb database on the shared clonotype context to null.
 */
package com.fensaza.plugins.vdj.javafx.panels.clonotypes.analysis.tbadb;

import com.fensaza.plugins.vdj.classes.ClonotypeVDJ;
import com.fensaza.plugins.vdj.context.ContextVDJ;
import com.fensaza.plugins.vdj.javafx.controllers.JavaFXController;
import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixProgressBar;
import com.fensaza.plugins.vdj.javafx.panels.clonotypes.analysis.tbadb.classes.TBAdbEntry;
import com.fensaza.plugins.vdj.javafx.panels.clonotypes.analysis.tbadb.utilities.TBAdbParserExecutor;
import com.fensaza.plugins.vdj.javafx.panels.clonotypes.context.ContextClonotypes;
import com.fensaza.plugins.vdj.javafx.tables.ModelTableViewBuilder;
import com.fensaza.plugins.cba.javafx.utilities.TableViewUtilities;
import com.fensaza.plugins.cba.utilities.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;

public class TBAdbAnalysisPanelController extends JavaFXController {

    ContextVDJ context = ContextVDJ.getInstance();
    ContextClonotypes contextClonotypes = ContextClonotypes.getInstance();
    /**
     * These two are injected from FXML by fx:id, so the names must match the ids in the view;
     * injection happens before initialize runs.
     */
    @FXML private JFoenixProgressBar ProgressBar;
    @FXML private TableView<TBAdbEntry> DataTable;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        //Setup the matching table
        ModelTableViewBuilder.buildUpon(TBAdbEntry.class, DataTable);
        TableViewUtilities.setDisableReorderColumns(DataTable);
        TableViewUtilities.removeGridLines(DataTable);
        TableViewUtilities.setAutoFitColumnContent(DataTable);

        //Get database
        getDatabase();

        //Check for cell changes
        contextClonotypes.getCellsProperty().addListener((InvalidationListener) observable -> {

            // Clonotype data is gathered off the FX thread and the filter is applied on the FX
            // thread; a new thread starts on every change of cells, and earlier tasks are not cancelled.
            Task<Void> task = new Task<Void>() { @Override protected Void call()  {

                try {

                    //Get all clonotype heavy and light chain sequences and genes
                    List<ClonotypeVDJ> clonotypes = contextClonotypes.getClonotypes();
                    // Each list has one element per clonotype, in clonotype order, with duplicates
                    // kept; the predicate searches them with List.contains, which scans the whole
                    // list on every lookup.
                    List<String> heavyCDR3Sequences = clonotypes.stream().map(ClonotypeVDJ::getHeavyCDR3).collect(Collectors.toList());
                    List<String> lightCDR3Sequences = clonotypes.stream().map(ClonotypeVDJ::getLightCDR3).collect(Collectors.toList());
                    List<String> allGenes = new ArrayList<>();
                    // Genes from all clonotypes are merged into one flat list, so a gene from any
                    // clonotype can match any entry.
                    for(ClonotypeVDJ clonotypeVDJ : clonotypes) allGenes.addAll(clonotypeVDJ.getAllGenes());

                    //Filter database entries
                    try {
                        // getItems is read on the background thread; the cast below throws if the
                        // items are not a FilteredList, and the empty catch then leaves the table
                        // unfiltered.
                        ObservableList<TBAdbEntry> tbAdbEntries = DataTable.getItems();
                        FilteredList<TBAdbEntry> tbAdbEntryObservableList = (FilteredList<TBAdbEntry>) tbAdbEntries;
                        // The predicate is set on the FX thread so the list is not changed while
                        // the table is drawing.
                        javafx.application.Platform.runLater(() -> {
                        tbAdbEntryObservableList.setPredicate(t -> {

                            List<String> entryGenes = new ArrayList<>();

                            String cdr3_heavy_aa = t.getCDR3_heavy_aa();
                            entryGenes.add(cdr3_heavy_aa);

                            String cdr3_light_aa = t.getCDR3_light_aa();
                            entryGenes.add(cdr3_light_aa);

                            String variableHeavy = t.getVheavy();
                            entryGenes.add(variableHeavy);

                            String variableLight = t.getVlight();
                            entryGenes.add(variableLight);

                            String diversityHeavy = t.getDheavy();
                            entryGenes.add(diversityHeavy);

                            String joiningHeavy = t.getJheavy();
                            entryGenes.add(joiningHeavy);

                            String joiningLight = t.getJlight();
                            entryGenes.add(joiningLight);

                            // An entry matches if any one of its seven fields equals any clonotype
                            // CDR3 or gene exactly, so a single shared V gene is enough to keep
                            // it. Null and empty fields never match.
                            return entryGenes.stream().anyMatch(gene -> gene != null && !gene.isEmpty() && (heavyCDR3Sequences.contains(gene) || lightCDR3Sequences.contains(gene) || allGenes.contains(gene)));
                        });

                        // This check runs after the predicate is applied, so isEmpty reflects the
                        // filtered view. When nothing survives, the same list is set back, a
                        // placeholder label is shown and the table is redrawn in a further queued
                        // FX task.
                        if(tbAdbEntryObservableList.isEmpty()) {
                            javafx.application.Platform.runLater(() -> {
                                DataTable.setItems(tbAdbEntryObservableList);
                                DataTable.setPlaceholder(new Label("No matching entries for selected clonotypes"));
                                DataTable.refresh();
                            });
                        }
                        });


                    }catch (Exception e){}

                }catch(Exception e) {
                    // Errors while collecting clonotype data are only printed to standard output;
                    // the predicate is then never replaced, so the table keeps its previous
                    // filter.
                    System.out.println(e.getMessage());
                }

                return null;
            }};
            // Each change gets its own plain thread, so tasks can overlap, and their predicate
            // updates are applied in the order they reach the FX queue.
            new Thread(task).start();
        });

    }

    private void getDatabase() {

        // getSaltString(4) supplies the executor's first argument; the executor also gets the
        // table, the progress bar and the clonotype context, and it is started before the cell
        // listener is attached.
        String output = StringUtils.getSaltString(4);
        TBAdbParserExecutor parser = new TBAdbParserExecutor(output,DataTable,ProgressBar,contextClonotypes);
        parser.start();

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Finalization runs only when the garbage collector reclaims the controller, at no fixed
        // time, so the shared context can keep the database after the panel is gone.
        contextClonotypes.setTbAdbDatabase(null);
    }

}
