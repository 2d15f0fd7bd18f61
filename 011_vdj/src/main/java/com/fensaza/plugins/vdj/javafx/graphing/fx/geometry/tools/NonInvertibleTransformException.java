/*
 * Checked exception that carries a message, so callers must catch or declare it.
 */
package com.fensaza.plugins.vdj.javafx.graphing.fx.geometry.tools;

public class NonInvertibleTransformException extends Exception {

    public NonInvertibleTransformException(final String S) {
        super(S);
    }
}
