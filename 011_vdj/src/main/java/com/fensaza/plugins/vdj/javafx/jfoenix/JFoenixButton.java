/*
 * JFXButton subclass whose user-agent stylesheet is the JFoenix button CSS, loaded through
 * JFoenixResources and returned as an external URL string.
 */
package com.fensaza.plugins.vdj.javafx.jfoenix;

import com.jfoenix.assets.JFoenixResources;
import com.jfoenix.controls.JFXButton;

import java.net.URL;

public class JFoenixButton extends JFXButton {

    /**
     * Creates a button with no label text.
     */
    public JFoenixButton() {
    }

    public JFoenixButton(String text) {
        super(text);
    }

    @Override
    public String getUserAgentStylesheet() {
        try {
            URL userAgentStylesheet = JFoenixResources.load("css/controls/jfx-button.css");
            // A missing resource and any exception from loading both give an empty string instead
            // of a URL.
            if (userAgentStylesheet == null) {
                return "";
            }
            return userAgentStylesheet.toExternalForm();
        } catch (Exception e) {
            return "";
        }
    }
}
