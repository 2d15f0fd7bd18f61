/*
 * Names the java.beans events that ContextClonotypes fires when its cells or its analysis type
 * change.
 */
package com.fensaza.plugins.vdj.javafx.panels.clonotypes.context;

public class ContextClonotypesDictionary {
    public static final String CURRENT_ANALYSIS_PANEL_CHANGE = "CURRENT_ANALYSIS_PANEL_CHANGE";

    public static final String CLONOTYPE_CELLS_CHANGE = "CLONOTYPE_CELLS_CHANGE";
}
