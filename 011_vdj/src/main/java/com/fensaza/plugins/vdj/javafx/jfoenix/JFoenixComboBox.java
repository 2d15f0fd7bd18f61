/*
 * Generic JFXComboBox subclass whose user-agent stylesheet is the JFoenix combo-box CSS, returned
 * as an external URL string.
 */
package com.fensaza.plugins.vdj.javafx.jfoenix;

import com.jfoenix.assets.JFoenixResources;
import com.jfoenix.controls.JFXComboBox;

import java.net.URL;

public class JFoenixComboBox<T> extends JFXComboBox<T> {

    @Override
    public String getUserAgentStylesheet() {
        try {
            URL userAgentStylesheet = JFoenixResources.load("css/controls/jfx-combo-box.css");
            if (userAgentStylesheet == null) {
                return "";
            }
            return userAgentStylesheet.toExternalForm();
        } catch (Exception e) {
        }
        // Reached only after an exception, because both other paths return earlier.
        return "";
    }
}
