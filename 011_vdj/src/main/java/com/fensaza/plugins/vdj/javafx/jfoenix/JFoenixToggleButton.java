/*
 * JFXToggleButton subclass whose user-agent stylesheet is the JFoenix toggle-button CSS, resolved
 * through JFoenixResources, falling back to an empty string on any failure.
 */
package com.fensaza.plugins.vdj.javafx.jfoenix;

import com.jfoenix.assets.JFoenixResources;
import com.jfoenix.controls.JFXToggleButton;

import java.net.URL;

public class JFoenixToggleButton extends JFXToggleButton {

    @Override
    public String getUserAgentStylesheet() {
        try {
            URL userAgentStylesheet = JFoenixResources.load("css/controls/jfx-toggle-button.css");
            if (userAgentStylesheet == null) {
                return "";
            }
            return userAgentStylesheet.toExternalForm();
        } catch (Exception e) {
        }
        return "";
    }
}
