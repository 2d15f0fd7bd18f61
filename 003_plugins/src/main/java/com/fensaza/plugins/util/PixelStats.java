/*
 * Collects running summary statistics for one channel over one or more float pixel arrays and
 * turns min and max into a linear rescale given as a scale and an offset. Each calcPixelStats call
 * adds the image to the totals, recomputes the mean over all images so far, and then recomputes
 * the standard deviation. The calc methods must run in order (sums, mean, std dev), because each
 * one reads totals set by the one before. Only the channel, min, max and numImages are read back
 * from an SElement.
 */
package com.fensaza.plugins.util;

import com.treestar.lib.xml.SElement;

import java.io.StringWriter;
import java.text.DecimalFormat;

/**
 * A record of the main summary stats for image pixels... min, max, mean, std deviation, etc.
 * 
 *
 */
public class PixelStats
{
	public String channelName;
	/**
	 * These starting values let the first non-NaN pixel replace both min and max.
	 */
	public float min = Float.MAX_VALUE;
	public float max = -Float.MAX_VALUE;
	public double mean;
	public double stdDev;
	public int numBelowZero = 0;
	public int numAboveOne = 0;
	public int totalWidth = 0;
	public int totalHeight = 0;
	public double totalPixelValues = 0;
	public double totalMeanDiffs = 0;
	public int totalPixelLengths = 0;
	public int numImages = 0;
	private double totalSquares = 0;
	private int totalCounted = 0;
	
	public PixelStats(String name) { channelName = name; }

	public PixelStats(SElement elem) { setElement(elem); }
	
	public SElement getElement() {
		SElement result = new SElement("PixelStats");
		result.setString("channel", channelName);
		result.setFloat("min", min);
		result.setFloat("max", max);
		result.setFloat("scale", getScale());
		result.setFloat("offset", getOffset());
		result.setInt("numImages", numImages);
		return result;
	}

	/**
	 * The scale and offset written by getElement are not read back, because they are recomputed
	 * from min and max; the defaults of 0 and 1 give scale 1 and offset 0.
	 */
	public void setElement(SElement elem) {
		channelName = elem.getString("channel", "Unknown");
		min = elem.getFloat("min", 0);
		max = elem.getFloat("max", 1);
		numImages = elem.getInt("numImages", numImages);
	}

	public PixelStats(String name, float[] pixels, int w, int h)
	{
		this(name);
		calcPixelStats(pixels, w, h);
	}
	
	public void calcPixelStats(float[] pixels, int w, int h)
	{
		calcPixelSums(pixels, w, h);
		calcPixelMean(pixels);
		calcStdDev();
	}
	
	/**
	 * NaN pixels are left out of the sums and the min and max, but the whole pixels.length is
	 * added to totalPixelLengths.
	 */
	public void calcPixelSums(float[] pixels, int w, int h)
	{
		//	Calc totals 
		++numImages;
		totalWidth += w;
		totalHeight += h;
		totalPixelLengths += pixels.length;
		for (float f : pixels) {
			if (Float.isNaN(f))
				continue;
			totalPixelValues += f;
			if (f < min)
				min = f;
			if (f > max)
				max = f;
			if (f < 0)
				++numBelowZero;
			else if (f > 1)
				++numAboveOne;
		}
	}

	/**
	 * Needs calcPixelSums to have run first, since the mean divides its running totals.
	 */
	public void calcPixelMean(float[] pixels)
	{
		//	Calc mean and mean differences
		mean = totalPixelValues / totalPixelLengths;
		for (float f : pixels) {
			if (Float.isNaN(f))
				continue;
			totalSquares += ((double) f * f);
			++totalCounted;
		}
		// Expands the sum of (f - mean)^2 as sum f^2 - 2·mean·sum f + n·mean^2; for pixels {0, 1}
		// this is 1 - 1 + 0.5 = 0.5, which gives a stdDev of sqrt(0.5/2) = 0.5. The max with 0
		// keeps rounding from producing a negative value.
		totalMeanDiffs = Math.max(0, totalSquares - 2 * mean * totalPixelValues + totalCounted * mean * mean);
	}
	
	public void calcStdDev()
	{
		//	Calc total std deviation
		stdDev = Math.sqrt(totalMeanDiffs/ (totalPixelLengths));
	}
	
	/**
	 * With no images added yet, the division is 0/0 and returns NaN.
	 */
	public double getAvgWidth() { return (double) totalWidth / numImages; }
	public double getAvgHeight() { return (double) totalHeight / numImages; }
	
	public static DecimalFormat decFormat = new DecimalFormat("#.####");
	
	public String getSimpleStats() {
		StringWriter writer = new StringWriter();
		writer.append("Min: ").append(decFormat.format(min));
		writer.append(" Max: ").append(decFormat.format(max));
		writer.append(" Range: ").append(decFormat.format(max - min));
		return writer.toString();
	}
	
	public String getRescaleStats() {
		StringWriter writer = new StringWriter();
		writer.append("Offset: ").append(decFormat.format(getOffset()));
		writer.append(" Scale: ").append(decFormat.format(getScale()));
		return writer.toString();
	}
	
	public String getExtraStats() {
		StringWriter writer = new StringWriter();
		writer.append("Mean: ").append(decFormat.format(mean));
		writer.append(" StdDev: ").append(decFormat.format(stdDev));
		
		if (numBelowZero > 0)
			writer.append(" < 0: ").append(numBelowZero+"");
		if (numAboveOne > 0)
			writer.append(" > 1: ").append(numAboveOne+"");

		return writer.toString();
	}

	@Override
	public String toString() {
		StringWriter writer = new StringWriter();
		writer.append(channelName).append(" ");
		writer.append(getRescaleStats()).append('\n');
		return writer.toString();
	}

	/**
	 * A negative min counts as 0; with min 0.2 and max 1.2 the scale is 1 and the offset is -0.2,
	 * so scale·value + offset maps 0.2 to 0 and 1.2 to 1.
	 */
	public float getOffset() { return -getScale() * ((min < 0) ? 0: min); }
	public float getScale() {
		float range = (max - ((min < 0) ? 0: min));
		return 1/range;
	}
	
}
