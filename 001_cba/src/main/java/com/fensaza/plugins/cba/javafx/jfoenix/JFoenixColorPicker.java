package com.fensaza.plugins.cba.javafx.jfoenix;

import com.jfoenix.controls.JFXColorPicker;

import java.net.URL;

/**
 * JFXColorPicker with its own user-agent stylesheet; an empty string is returned when the resource
 * is not found.
 */
public class JFoenixColorPicker extends JFXColorPicker {

    @Override
    public String getUserAgentStylesheet() {
        try {
            // ClassLoader.getResource does not strip a leading slash, so the path is given without
            // one; a missing resource falls back to "".
            final URL url = JFoenixButton.class.getClassLoader().getResource("com/fensaza/plugins/cba/css/controls/jfx-color-picker.css");
            return (url == null) ? "" : url.toExternalForm();
        } catch (Exception e) {
            return "";
        }
    }
}
