package com.fensaza.plugins.vdj.javafx.jfoenix;

import com.jfoenix.assets.JFoenixResources;
import com.jfoenix.controls.JFXColorPicker;

import java.net.URL;

/**
 * Colour picker using the JFoenix colour picker stylesheet as its default style.
 */
public class JFoenixColorPicker extends JFXColorPicker {

    @Override
    public String getUserAgentStylesheet() {
        // A missing or failing lookup falls through to the empty string below.
        try {
            URL userAgentStylesheet = JFoenixResources.load("css/controls/jfx-color-picker.css");
            if (userAgentStylesheet == null) {
                return "";
            }
            return userAgentStylesheet.toExternalForm();
        } catch (Exception e) {
        }
        return "";
    }
}
