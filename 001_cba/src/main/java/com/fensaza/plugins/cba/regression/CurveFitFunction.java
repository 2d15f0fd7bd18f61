/*
 * Holds one curve-fit option: an integer fit type plus a display name, a short name and function
 * text. Each value is wrapped in a JavaFX property and read back through plain getters.
 */
package com.fensaza.plugins.cba.regression;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

final public class CurveFitFunction {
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

    /**
     * Lists that render items through toString therefore show the full name, not the short name or
     * function text.
     */
    @Override
    public String toString() {
        return name.get();
    }
}
