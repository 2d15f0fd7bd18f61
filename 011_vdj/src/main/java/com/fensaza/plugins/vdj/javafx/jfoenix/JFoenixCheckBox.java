/*
 * JFXCheckBox subclass that resolves the JFoenix check-box CSS through JFoenixResources as its
 * user-agent stylesheet, giving an empty string when the resource is missing or loading throws.
 */
package com.fensaza.plugins.vdj.javafx.jfoenix;

import com.jfoenix.assets.JFoenixResources;
import com.jfoenix.controls.JFXCheckBox;

import java.net.URL;

public class JFoenixCheckBox extends JFXCheckBox {
    @Override
    public String getUserAgentStylesheet() {
        try {
            URL userAgentStylesheet = JFoenixResources.load("css/controls/jfx-check-box.css");
            if (userAgentStylesheet == null) {
                return "";
            }
            return userAgentStylesheet.toExternalForm();
        } catch (Exception e) {
            return "";
        }
    }
}
