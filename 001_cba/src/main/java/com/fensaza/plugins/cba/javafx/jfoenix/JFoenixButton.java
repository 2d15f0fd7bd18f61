/*
 * JFoenix button that reads its default stylesheet from jfx-button.css in the plugin folder, with
 * a bundled classpath stylesheet as the fallback.
 */
package com.fensaza.plugins.cba.javafx.jfoenix;

import com.fensaza.plugins.cba.classes.CBA;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.nio.file.Paths;

public class JFoenixButton extends JFXButton {

    public JFoenixButton() {
        super();
    }

    public JFoenixButton(String text) {
        super(text);
    }

    @Override
    public String getUserAgentStylesheet() {
        try {
            final URL url = Paths.get(CBA.getPluginFolderPath(),"jfx-button.css").toUri().toURL();
            return (url == null) ? "/com/fensaza/plugins/cba/css/controls/jfx-button.css" : url.toExternalForm();
        } catch (Exception e) {
            // Any exception while resolving the plugin folder path or turning it into a URL lands
            // here, and the bundled stylesheet is used instead.
            return "/com/fensaza/plugins/cba/css/controls/jfx-button.css";
        }

    }

}
