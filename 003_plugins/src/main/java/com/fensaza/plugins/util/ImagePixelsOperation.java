/*
 * Enumerates image pixel filters and gives, for each constant, the settings a caller needs to
 * offer it: whether it takes a value, whether it has a second setting, a description, a slider
 * range, a label and a default. The extra flag chooses the maximum rather than the minimum setting
 * for Threshold, and the other constants ignore it. Sharpen, Edges and Invert take no value, so
 * they get a 0..0 range and a 0 default.
 */
package com.fensaza.plugins.util;

public enum ImagePixelsOperation {
	Smooth, Sharpen, BlurGaussian, Threshold, GammaCorrection, Edges, 
	Invert, Intensity, Exposure;
	
	/**
	 * Six constants take a value; Sharpen, Edges and Invert do not, which matches their 0..0 range
	 * in getDefaultMinMax.
	 */
	public boolean needsValue() {
		if (this == BlurGaussian || this == Threshold || this == GammaCorrection || this == Intensity
						|| this == Smooth || this == Exposure)
			return true;
		return false;
	}
	
	/**
	 * Only Threshold has the second (maximum) setting that the extra flag selects in the other
	 * methods.
	 */
	public boolean hasExtraFlag() {
		if (this == Threshold)
			return true;
		return false;
	}
	
	public String getDescription() {
		String m = "";
		switch (this) {
		case Smooth:
			m += "Replaces each pixel with the 3x3 neighborhood mean";
			break;
		case Sharpen:
			m += "Sharpens the image using a 3x3 convolution kernel";
			break;
		case BlurGaussian:
			m += "Blurs the image by convolving with a Gaussian function";
			break;
		case Threshold:
			m += "Set the minimum pixel value to display (hold shift key for maximum)";
			break;
		case GammaCorrection:
			m += "Performs gamma correction of the image";
			break;
		case Edges:
			m += "Finds edges in the image using a Sobel operator";
			break;
		case Invert:
			m += "Invert the intensity value of each pixel";
			break;
		case Intensity:
			m += "Increase or decrease the intensity value of each pixel";
			break;
		case Exposure:
			m += "Rescale the pixel values with a smaller maximum pixel value";
			break;
		default:
			break;
		}
		return m;
	}
	
	/**
	 * For Threshold, extra=true describes the maximum clamp and false the minimum clamp; every
	 * other constant ignores extra and returns getDescription().
	 */
	public String getBasicFilterDescription(boolean extra) {
		String m = "";
		switch (this) {
		case Threshold:
			if (extra)
				m += "All pixel values above the maximum threshold are set to the threshold";
			else
				m += "All pixel values below the minimum threshold are set to the threshold";
			break;
		default:
			m += getDescription();
		}
		return m;
	}
	

	/**
	 * Returns a new array {min, max}; for example GammaCorrection gives {0.1, 5}.
	 */
	public double[] getDefaultMinMax() {
		double[] result = new double[2];
		switch (this) {
		case Smooth:
			result[0] = 0;
			result[1] = 20;
			break;
		case BlurGaussian:
			result[0] = 0;
			result[1] = 8;
			break;
		case Threshold:
		case Intensity:
			result[0] = 0;
			result[1] = 100;
			break;
		case GammaCorrection:
			result[0] = 0.1;
			result[1] = 5;
			break;
		case Exposure:
			result[0] = 1;
			result[1] = 100;
			break;
		default:
			result[0] = 0;
			result[1] = 0;
			break;
		}
		return result;
	}
	
	/**
	 * Starts from the constant name, so a constant not listed here, such as BlurGaussian, is
	 * labelled "BlurGaussian".
	 */
	public String getGUI_Name(boolean extra) {
		String value = toString();
		switch (this) {
		case Smooth:
			value = "Smoothing";
			break;
		case Threshold:
			value = extra ? "Max" : "Min";
			break;
		case GammaCorrection:
			value = "Gamma";
			break;
		default:
			break;
		}
		return value;
	}
	
	/**
	 * Each default lies inside its getDefaultMinMax range, for example Exposure 90 in 1..100;
	 * Threshold defaults to 100 for max and 0 for min.
	 */
	public double getDefaultValue(boolean extra) {
		double value = 0;
		switch (this) {
		case Smooth:
			value = 1;
			break;
		case BlurGaussian:
			value = 1;
			break;
		case Threshold:
			value = extra ? 100 : 0;
			break;
		case GammaCorrection:
			value = 1;
			break;
		case Intensity:
			value = 50;
			break;
		case Exposure:
			value = 90;
			break;
		default:
			break;
		}
		return value;
	}

	/**
	 * Only Smooth takes a whole-number value, in line with its 0..20 range and default of 1.
	 */
	public boolean isIntegerValue() {
		if (this == Smooth)
			return true;
		return false;
	}

}
