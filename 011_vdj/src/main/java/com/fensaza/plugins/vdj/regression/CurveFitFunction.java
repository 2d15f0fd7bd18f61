/*
 * Holds one curve-fit choice as a numeric fit type plus a display name, a short name and a
 * function string, each wrapped in a JavaFX property and read back through plain getters; toString
 * returns the display name, so a list or combo box holding these objects shows that name.
 */
package com.fensaza.plugins.vdj.regression;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class CurveFitFunction {

    final SimpleIntegerProperty fitType;
    final SimpleStringProperty name;
    final SimpleStringProperty shortName;
    final SimpleStringProperty function;

    public CurveFitFunction(int fitType, String name, String shortName, String function) {
        this.fitType = new SimpleIntegerProperty(fitType);
        this.name = new SimpleStringProperty(name);
        this.shortName = new SimpleStringProperty(shortName);
        this.function = new SimpleStringProperty(function);
    }

    public String getName() {
        return name.get();
    }

    public String getFunction() {
        return function.get();
    }

    public String getShortName() {
        return shortName.get();
    }

    public int getFitType() {
        return fitType.get();
    }

    @Override
    public String toString() {
        return name.get();
    }

}
