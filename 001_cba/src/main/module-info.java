/**
 * Declares the icon glyph module: it exports the main, utils and demo packages and opens the main
 * package for reflection. It needs glyph commons, logging and JavaFX controls.
 */
module de.jensd.fx.glyphs.iconsfivetwofive {
    exports de.jensd.fx.glyphs.icons525;
    requires de.jensd.fx.glyphs.commons;

    requires java.logging;
    requires javafx.controls;
    exports de.jensd.fx.glyphs.icons525.utils;
    exports de.jensd.fx.glyphs.icons525.demo;
    opens de.jensd.fx.glyphs.icons525;
}
