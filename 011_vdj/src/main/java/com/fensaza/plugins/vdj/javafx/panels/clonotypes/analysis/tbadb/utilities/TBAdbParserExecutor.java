/*
 * Runs the CSV load off the JavaFX thread and publishes the result to a table and to the shared
 * clonotype context. The constructor only builds the Task, and nothing runs until start launches
 * it on a new thread. Inside call, UI changes are posted through Platform.runLater because the
 * body runs on the worker thread, while Task itself invokes succeeded on the FX thread.
 */
package com.fensaza.plugins.vdj.javafx.panels.clonotypes.analysis.tbadb.utilities;

import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixProgressBar;
import com.fensaza.plugins.vdj.javafx.panels.clonotypes.analysis.tbadb.classes.TBAdbDatabase;
import com.fensaza.plugins.vdj.javafx.panels.clonotypes.analysis.tbadb.classes.TBAdbEntry;
import com.fensaza.plugins.vdj.javafx.panels.clonotypes.context.ContextClonotypes;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;

public class TBAdbParserExecutor {
    private String name;
    private Task<Void> task;

    public TBAdbParserExecutor(String name, TableView DataTable, JFoenixProgressBar ProgressBar, ContextClonotypes contextClonotypes) {
        this.name = name;

        // If parse returns null, getEntries throws, the exception is printed and call still
        // returns normally. succeeded then runs and hides the progress bar, while the table keeps
        // its searching placeholder.
        task = new Task<Void>() {
            @Override
            public Void call() {
                try {

                    Platform.runLater(() -> {
                        ProgressBar.setVisible(true);
                        DataTable.setPlaceholder(new Label("Searching for matches..."));
                    });

                    TBAdbDatabase parsedTBAdbDatabase = TBAdbParser.parse();

                    ObservableList<TBAdbEntry> entries = parsedTBAdbDatabase.getEntries();
                    // The list is wrapped with no predicate, so every entry is shown until a
                    // predicate is set.
                    FilteredList<TBAdbEntry> filteredList = new FilteredList<>(entries);

                    Platform.runLater(() -> {
                        ProgressBar.setVisible(false);
                        DataTable.setItems(filteredList);
                    });

                    contextClonotypes.setTbAdbDatabase(parsedTBAdbDatabase);

                } catch(Exception e) {
                    System.out.println(e.getMessage());
                }

                return null;
            }

            @Override  protected void succeeded() {
                super.succeeded();
                try {
                    ProgressBar.setVisible(false);
                } catch(Exception ex) {
                    System.out.println(ex);
                }
            }};
    }

    public void start()
    {
        try {
            Thread th = new Thread(task);
            th.start();
        } catch(Exception ex) {
            System.out.println(ex);
        }
    }
}
