/*
 * JavaFX controller for a panel whose initialize does nothing; it fetches the shared VDJ and
 * clonotype context singletons into fields when the controller is constructed.
 */
package com.fensaza.plugins.vdj.javafx.panels.clonotypes.analysis.mcpastcr;

import com.fensaza.plugins.vdj.context.ContextVDJ;
import com.fensaza.plugins.vdj.javafx.controllers.JavaFXController;
import com.fensaza.plugins.vdj.javafx.panels.clonotypes.context.ContextClonotypes;

import java.net.URL;
import java.util.ResourceBundle;

public class McPASTCRAnalysisPanelController extends JavaFXController {

    ContextVDJ context = ContextVDJ.getInstance();
    ContextClonotypes contextClonotypes = ContextClonotypes.getInstance();

    @Override
    public void initialize(URL location, ResourceBundle resources) { }
}
