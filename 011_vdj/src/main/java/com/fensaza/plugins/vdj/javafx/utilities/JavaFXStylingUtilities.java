/*
 * Builds inline JavaFX CSS declarations around a colour string inserted unchecked;
 * getBackgroundColorStyle("red") returns "-fx-background-color: red;".
 */
package com.fensaza.plugins.vdj.javafx.utilities;

public class JavaFXStylingUtilities {
	
	public static String getBackgroundColorStyle(String color) {
		String backgroundColor = "-fx-background-color: " + color + ";";
		return backgroundColor;
	}
	
	public static String getTextFillColorStyle(String color) {
		String backgroundColor = "-fx-text-fill: "+ color + ";";
		return backgroundColor;
	}
	
	public static String getFillColorStyle(String color) {
		String backgroundColor = "-fx-fill: " + color + ";";
		return backgroundColor;
	}
	
}
