/*
 * Backs a modal dialog built on the shared context, with a population table, an analyte table and
 * two buttons, all injected from FXML by field name.
 */
package com.fensaza.plugins.cba.javafx.modals.selectClusterPopNode;

import com.fensaza.plugins.cba.classes.AnalyteCBA;
import com.fensaza.plugins.cba.context.Context;
import com.fensaza.plugins.cba.javafx.jfoenix.JFoenixButton;
import com.fensaza.plugins.cba.javafx.panels.beads.AbstractContextController;
import com.treestar.fensaza.core.nodes.PopNode;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TableView;

public class SelectClusterPopNodeController  extends AbstractContextController
{

    /**
     * FXMLLoader injects these by matching field names to fx:id values, so renaming a field
     * requires the same change in the FXML.
     */
    @FXML
    private TableView<PopNode> PopulationsTableView;
    @FXML
    private TableView<AnalyteCBA> AnalytesTableView;
    @FXML
    private JFoenixButton CancelSelectionButton;
    @FXML
    private JFoenixButton SetSelectedClusterPopNodesButton;

    /**
     * Passes the shared context to the base controller.
     */
    public SelectClusterPopNodeController(Context context)
    {
        super(context);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources)
    {

    }

    @FXML
    void handleCancelSelection(ActionEvent event)
    {

    }

    @FXML
    void handleSetSelectedPopNodes(ActionEvent event)
    {

    }

    @Override
    protected void finalize() throws Throwable
    {

    }
}
