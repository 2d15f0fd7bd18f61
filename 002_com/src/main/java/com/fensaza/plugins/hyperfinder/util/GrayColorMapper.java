/*
 * Maps a value in 0-1 to gray (100,100,100) with alpha 255 times the value, clamped to 0-255, so
 * 0.5 gives alpha 127.
 */
package com.fensaza.plugins.hyperfinder.util;

import java.awt.Color;

public class GrayColorMapper extends ColorMapper{
	
	public int getColor(float value){ // assumes value is in 0-1 domain
		return new Color(100,100,100, (int) Math.min(255, Math.max(255*value, 0))).getRGB();
	}

}
