package com.fensaza.plugins.vdj.javafx.jfoenix;

import com.jfoenix.assets.JFoenixResources;
import com.jfoenix.controls.JFXColorPicker;

import java.net.URL;

import javafx.scene.control.Skin;
import javafx.scene.control.skin.ColorPickerSkin;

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

    /**
     * The JFoenix skin of this control reaches JavaFX internals that JavaFX 21 no longer has, so
     * the control is drawn by the standard JavaFX skin.
     */
    @Override
    protected Skin<?> createDefaultSkin() {
        return new ColorPickerSkin(this);
    }
}
