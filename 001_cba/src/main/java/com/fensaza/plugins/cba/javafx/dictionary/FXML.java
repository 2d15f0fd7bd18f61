/*
 * Names of the FXML layout files for the application window, each panel and the kit selection
 * modal, plus the location of the application stylesheet. The FXML entries are bare file names
 * with no folder, while the stylesheet entry is an absolute classpath path that starts with a
 * slash.
 */
package com.fensaza.plugins.cba.javafx.dictionary;

public class FXML {

    public static final String APPLICATION_FXML = "Application.fxml";
    public static final String ANALYTES_PANEL_FXML = "AnalytesPanel.fxml";
    public static final String BEADS_PANEL_FXML = "BeadsPanel.fxml";
    public static final String CLUSTERING_PANEL_FXML = "ClusteringPanel.fxml";
    public static final String CONCENTRATIONS_PANEL_FXML = "ConcentrationsPanel.fxml";
    public static final String SAMPLES_PANEL_FXML = "SamplesPanel.fxml";
    public static final String CURVE_FIT_PANEL_FXML = "CurveFitPanel.fxml";
    public static final String SETTINGS_PANEL_FXML = "SettingsPanel.fxml";
    public static final String SELECT_CBA_KIT_MODAL_FXML = "SelectCBAKitModal.fxml";


    /**
     * Alias of APPLICATION_FXML; both hold the same file name.
     */
    public static final String APPLICATION_VIEW_FXML = APPLICATION_FXML;

    /**
     * Despite the FXML suffix in its name, this entry points to a CSS file.
     */
    public static final String APPLICATION_CSS_FXML_PATH = "/com/fensaza/plugins/cba/javafx/application/Application.css";
}
