package com.fensaza.plugins.vdj.javafx.jfoenix;

import com.jfoenix.assets.JFoenixResources;
import com.jfoenix.controls.JFXProgressBar;

import java.net.URL;

/**
 * Progress bar using the JFoenix progress bar stylesheet as its default style.
 */
public class JFoenixProgressBar extends JFXProgressBar {

    @Override
    public String getUserAgentStylesheet() {
        // A missing or failing lookup falls through to the empty string below.
        try {
            URL userAgentStylesheet = JFoenixResources.load("css/controls/jfx-progress-bar.css");
            if (userAgentStylesheet == null) {
                return "";
            }
            return userAgentStylesheet.toExternalForm();
        } catch (Exception e) {
        }
        return "";
    }
}
