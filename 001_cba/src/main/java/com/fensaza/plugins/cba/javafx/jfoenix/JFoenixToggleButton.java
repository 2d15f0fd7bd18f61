/*
 * JFoenix toggle button that takes its default stylesheet from jfx-toggle-button.css in the plugin
 * folder, and returns an empty string if building that URL throws.
 */
package com.fensaza.plugins.cba.javafx.jfoenix;

import com.fensaza.plugins.cba.classes.CBA;
import com.jfoenix.controls.JFXToggleButton;

import java.net.URL;
import java.nio.file.Paths;

public class JFoenixToggleButton extends JFXToggleButton {

    @Override
    public String getUserAgentStylesheet() {
        try {
            final URL url = Paths.get(CBA.getPluginFolderPath(),"jfx-toggle-button.css").toUri().toURL();
            return (url == null) ? "" : url.toExternalForm();
        } catch (Exception e) {
            return "";
        }
    }
}
