/*
 * Unchecked exception for an illegal path state, created with or without a message.
 */
package com.fensaza.plugins.vdj.javafx.graphing.fx.geometry.tools;

public class IllegalPathStateException extends RuntimeException {

    public IllegalPathStateException() {

    }

    public IllegalPathStateException(final String S) {
        super(S);
    }

}
