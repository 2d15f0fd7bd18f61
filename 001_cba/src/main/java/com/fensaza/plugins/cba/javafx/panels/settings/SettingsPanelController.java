/*
 * Abstract settings-panel controller that hands its Context to the superclass and, when the view
 * is initialized, prints the context's name to standard output.
 */
package com.fensaza.plugins.cba.javafx.panels.settings;

import com.fensaza.plugins.cba.context.Context;
import com.fensaza.plugins.cba.javafx.panels.beads.AbstractContextController;

import java.net.URL;
import java.util.ResourceBundle;

public abstract class SettingsPanelController extends AbstractContextController {
    public SettingsPanelController(Context context) {
        super(context);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        System.out.println(context.getName());
    }
}
