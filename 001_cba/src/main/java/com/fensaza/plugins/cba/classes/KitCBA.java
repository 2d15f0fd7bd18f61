/*
 * Describes one kit, with its name, type, model, description and custom flag held as JavaFX
 * properties. Its observable list of analytes also serves as its children in a JFoenix tree table.
 * AnalyteCBA reads the model and description back from its kit. clone deep-copies the analyte
 * list, but each cloned analyte still refers to the original kit, because AnalyteCBA.clone passes
 * its own kit along.
 */
package com.fensaza.plugins.cba.classes;

import com.jfoenix.controls.datamodels.treetable.RecursiveTreeObject;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Class representing a CBAKit
 * <p>
 * A KitCBA can contain a list of AnalyteCBA, which represent the catalog of analytes available with this particular kit
 *
 * </p>
 */

public final class KitCBA extends RecursiveTreeObject<AnalyteCBA> {

    private StringProperty name = new SimpleStringProperty();
    private StringProperty type = new SimpleStringProperty();
    private StringProperty description = new SimpleStringProperty();
    private StringProperty model = new SimpleStringProperty();
    /**
     * The same list instance is kept for the object's whole life; setAnalytes replaces its
     * contents so views bound to it keep working.
     */
    private ObservableList<AnalyteCBA> analytes = FXCollections.observableArrayList();
    private BooleanProperty isCustom = new SimpleBooleanProperty(false);

    /**
     * Leaves every string property null; clone fills them afterward.
     */
    public KitCBA() {
    }

    /**
     * The arguments are given as name, type, model, description, not in the order the fields are
     * declared.
     */
    public KitCBA(String name, String type, String model, String description) {
        this(name, type, model, description, false);
    }

    public KitCBA(String name, String type, String model, String description, boolean isCustom) {
        this.name.set(name);
        this.type.set(type);
        this.model.set(model);
        this.description.set(description);
        this.isCustom.set(isCustom);
    }

    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public StringProperty getNameProperty() {
        return this.name;
    }

    public String getDescription() {
        return description.get();
    }

    public StringProperty getDescriptionProperty() {
        return this.description;
    }

    public String getType() {
        return type.get();
    }

    public StringProperty getTypeProperty() {
        return this.type;
    }

    public String getModel() {
        return model.get();
    }

    public StringProperty getModelProperty() {
        return this.model;
    }

    public ObservableList<AnalyteCBA> getAnalytes() {
        return analytes;
    }

    public void setAnalytes(ObservableList<AnalyteCBA> analytes) {
        this.analytes.setAll(analytes);
    }

    public void addAnalyte(AnalyteCBA analyteCBA) {
        analytes.add(analyteCBA);
    }

    public void setIsCustom(boolean isCustom) {
        this.isCustom.set(isCustom);
    }

    public boolean getIsCustom() {
        return isCustom.get();
    }

    public BooleanProperty getIsCustomProperty() {
        return this.isCustom;
    }

    @Override
    public ObservableList<AnalyteCBA> getChildren() {
        return getAnalytes();
    }


    @Override
    public KitCBA clone() {
        KitCBA clone = new KitCBA();
        clone.name.set(this.getName());
        clone.type.set(this.getType());
        clone.description.set(this.getDescription());
        clone.model.set(this.getModel());
        clone.isCustom.set(this.getIsCustom());
        // Analytes are copied one by one, giving the clone its own analyte objects in the same
        // order.
        this.analytes.forEach(a -> clone.analytes.add(a.clone()));
        return clone;
    }
}
