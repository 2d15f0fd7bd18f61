package com.fensaza.plugins.vdj.javafx.panels.clonotypes.analysis.tbadb.classes;

import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Class used for representing a TBAdb database
 *
 * @code ListProperty<TBAdbEntry> entries - The list of entries into the database
 *
 */
public class TBAdbDatabase {

    //Database
    private ListProperty<TBAdbEntry> entries = new SimpleListProperty<TBAdbEntry>(
            FXCollections.observableArrayList());


    /**
     * Adding goes through the property, so listeners on getEntriesProperty see each new entry.
     */
    public void addEntry(TBAdbEntry tbAdbEntry) { entries.add(tbAdbEntry); }

    public ObservableList<TBAdbEntry> getEntries() { return entries.get(); }

    /**
     * Replaces the whole backing list; listeners are told of the swap, and the old list is no
     * longer tracked.
     */
    public void setEntries(ObservableList<TBAdbEntry> entries) { this.entries.set(entries); }

    public ListProperty<TBAdbEntry> getEntriesProperty() { return entries; }

}
