/*
 * JFXRadioButton subclass that supplies the JFoenix radio-button CSS as its user-agent stylesheet,
 * or an empty string when it cannot be loaded.
 */
package com.fensaza.plugins.vdj.javafx.jfoenix;

import com.jfoenix.assets.JFoenixResources;
import com.jfoenix.controls.JFXRadioButton;

import java.net.URL;

public class JFoenixRadioButton extends JFXRadioButton {

    @Override
    public String getUserAgentStylesheet() {
        try {
            URL userAgentStylesheet = JFoenixResources.load("css/controls/jfx-radio-button.css");
            if (userAgentStylesheet == null) {
                return "";
            }
            return userAgentStylesheet.toExternalForm();
        } catch (Exception e) {
        }
        return "";
    }
}
