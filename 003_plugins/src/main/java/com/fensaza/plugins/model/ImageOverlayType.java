/*
 * Names three ways an image overlay can be drawn.
 */
package com.fensaza.plugins.model;

public enum ImageOverlayType {
	AdditiveBlending, 
	Transparent,
	Solid
	}
