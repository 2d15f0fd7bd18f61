package com.fensaza.plugins.hyperfinder.util;

import java.awt.Color;

public class ColorMapper { 
	public int getColor(float value){ // assumes value is in 0-1 domain
		// Hue runs from 0.6 at value 0 down to 0 at value 1, so low values map to blue and high
		// values to red at full saturation and brightness.
		return Color.HSBtoRGB((1.0f - value) * 0.6f, 1.0f, 1.0f);
	}
	
	
	
	
};
