package com.treestar.fensaza.core;

import com.treestar.lib.data.Range;

/**
 * Stand-in of the host's parameter transform: maps scale values to channels
 * (0 .. {@link #CHANNELS}) and back. This base class is linear over the parameter's range.
 */
public class Transform {

	/** Number of channels of the display scale. */
	public static final int CHANNELS = 1024;

	protected double fMin;
	protected double fMax;

	/**
	 * Makes a linear transform over min..max.
	 */
	public Transform(double min, double max) {
		fMin = min;
		fMax = max > min ? max : min + 1;
	}

	/**
	 * Returns the scale minimum.
	 */
	public double getMin() {
		return fMin;
	}

	/**
	 * Returns the scale maximum.
	 */
	public double getMax() {
		return fMax;
	}

	/**
	 * Sets the scale minimum.
	 */
	public void setMin(double min) {
		fMin = min;
	}

	/**
	 * Sets the scale maximum.
	 */
	public void setMax(double max) {
		fMax = max;
	}

	/**
	 * Returns the scale range.
	 */
	public Range getRange() {
		return new Range(fMin, fMax);
	}

	/**
	 * Maps a scale value to its position in 0..1 of the display.
	 */
	protected double toUnit(double v) {
		return (v - fMin) / (fMax - fMin);
	}

	/**
	 * Maps a position in 0..1 of the display to a scale value.
	 */
	protected double fromUnit(double u) {
		return fMin + u * (fMax - fMin);
	}

	/**
	 * Maps a scale value to a channel (0..CHANNELS).
	 */
	public double scaleToChannel(double v) {
		return toUnit(v) * CHANNELS;
	}

	/**
	 * Maps a channel (0..CHANNELS) to a scale value.
	 */
	public double channelToScale(double channel) {
		return fromUnit(channel / CHANNELS);
	}

	/**
	 * Maps a channel out of numChannels channels to a scale value.
	 */
	public double channelToScale(double channel, double numChannels) {
		return fromUnit(channel / numChannels);
	}
}
