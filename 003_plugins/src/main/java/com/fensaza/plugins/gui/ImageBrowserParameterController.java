/*
 * A graph-window controller tied to a graph node and an image browser controller, whose
 * perspective, menu bar, expected size, action manager and evaluation hooks do nothing or return
 * null; its one behaviour is on exit, where it passes the image browser's workspace to that
 * workspace's ML_GUI_Mgr through workspaceClosing.
 */
package com.fensaza.plugins.gui;

import com.treestar.fensaza.application.graphwindow.AbstractGraphWinController;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.nodes.GraphNode;
import com.treestar.lib.gui.menu.FJMenuBar;

import java.awt.Dimension;

public class ImageBrowserParameterController extends AbstractGraphWinController {

    public ImageBrowserController imageBrowserController;

    public ImageBrowserParameterController(GraphNode inNode, ImageBrowserController imageBrowserController) {
        super(inNode);
        this.imageBrowserController = imageBrowserController;
    }

    @Override
    public void createPerspective() {
    }

    @Override
    public void finalizePerspective() {
    }

    @Override
    public FJMenuBar makeMenuBar() {
        return null;
    }

    @Override
    protected Dimension getExpectedSize() {
        return null;
    }

    @Override
    public void makeActionManager() {
    }

    @Override
    protected void doEval() {
    }

    /**
     * The workspace is reached through imageBrowserController, so that field must be set before
     * exit, and the whole workspace's manager is told of the closing rather than just this window.
     */
    @Override
    public void exitAction() {
        Workspace ws = imageBrowserController.getWorkspace();
        ML_GUI_Mgr manager = ML_GUI_Mgr.getInstance(ws);
        manager.workspaceClosing(ws);
    }

}
