package com.fensaza.plugins.vdj.utilities;

import java.util.Random;

import javafx.scene.paint.Color;

/**
 * Colour helpers for the population colours.
 */
public class ColorUtilities {

	/**
	 * Material design palette (the 500 shade of each hue).
	 */
	public static class MaterialColors {

		private static final String[] PALETTE = { "#F44336", "#E91E63", "#9C27B0", "#673AB7", "#3F51B5", "#2196F3",
				"#03A9F4", "#00BCD4", "#009688", "#4CAF50", "#8BC34A", "#CDDC39", "#FFEB3B", "#FFC107", "#FF9800",
				"#FF5722", "#795548", "#9E9E9E", "#607D8B" };
		/**
		 * One generator shared by every call.
		 */
		private static final Random RANDOM = new Random();

		/**
		 * A random colour of the palette.
		 */
		public static Color getRandomColor() {
			// Each pick is independent of the last, so two populations can get the same of the 19
			// colours.
			return Color.web(PALETTE[RANDOM.nextInt(PALETTE.length)]);
		}
	}
}
