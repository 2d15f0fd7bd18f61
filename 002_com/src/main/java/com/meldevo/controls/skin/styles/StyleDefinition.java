/*
 * Declares a single accessor for a type's style name.
 */
package com.meldevo.controls.skin.styles;

public interface StyleDefinition {

	String getStyleName();
}
