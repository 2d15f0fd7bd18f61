package com.fensaza.plugins.cba.javafx.jfoenix;

import com.jfoenix.controls.JFXProgressBar;

import java.net.URL;

/**
 * JFXProgressBar with its own user-agent stylesheet; an empty string is returned when the resource
 * is not found.
 */
public class JFoenixProgressBar extends JFXProgressBar {

    @Override
    public String getUserAgentStylesheet() {
        try {
            // ClassLoader.getResource does not strip a leading slash, so the path is given without
            // one; a missing resource falls back to "".
            final URL url = JFoenixButton.class.getClassLoader().getResource("com/fensaza/plugins/cba/css/controls/jfx-progress-bar.css");
            return (url == null) ? "" : url.toExternalForm();
        } catch (Exception e) {
            return "";
        }
    }
}
