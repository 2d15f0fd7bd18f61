/*
 * Generic JFoenix combo box that takes its default stylesheet from jfx-combo-box.css in the plugin
 * folder, and returns an empty string if building that URL throws.
 */
package com.fensaza.plugins.cba.javafx.jfoenix;

import com.fensaza.plugins.cba.classes.CBA;
import com.jfoenix.controls.JFXComboBox;

import java.net.URL;
import java.nio.file.Paths;

public class JFoenixComboBox<T> extends JFXComboBox<T> {

    @Override
    public String getUserAgentStylesheet() {
        try {
            final URL url = Paths.get(CBA.getPluginFolderPath(),"jfx-combo-box.css").toUri().toURL();
            return (url == null) ? "" : url.toExternalForm();
        } catch (Exception e) {
            return "";
        }

    }

}
