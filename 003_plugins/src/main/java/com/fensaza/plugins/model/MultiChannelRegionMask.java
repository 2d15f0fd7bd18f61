/*
 * Combines per-channel region masks into one mask where a pixel is set when any channel sets it.
 * Channels are added first, each resetting width and height from itself, then mergeRegionMasks
 * builds the union and counts its pixels.
 */
package com.fensaza.plugins.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiChannelRegionMask extends RegionMask {
	public List<RegionMask> channelMasks = new ArrayList<RegionMask>();
	
	public MultiChannelRegionMask(boolean isMostInteresting, int threshold) {
		super(1.0f, 0, isMostInteresting, threshold, -1, -1);
	}
	
	public void addRegionMask(RegionMask m) {
		channelMasks.add(m);
		width = m.width;
		height = m.height;
	}
	
	public void mergeRegionMasks() {
		if (channelMasks.isEmpty()) {
			return;
		}
		
		pixelArea = 0;
		sumIn = 0.0f;
		sumOut= 0.0f;
		
		if (mask == null) {
			// Sized from the first channel and reused on later merges; cleared before each
			// merge.
			mask = new float[channelMasks.get(0).mask.length];
		}
		Arrays.fill(mask, 0.0f);
		
		for (RegionMask regionMask : channelMasks) {
			for (int x=0; x<width; x++) {
				for (int y=0; y<height; y++) {
					int index = x + y*width;
					// A pixel already set by an earlier channel is skipped, so pixelArea counts it
					// only once.
					if (mask[index] == 1.0f) continue;
					boolean isSet = (regionMask.mask[index] == 1.0f);
					mask[index] = isSet ? 1 : 0;
					if (isSet) pixelArea++;
				}
			}
		}
	}
}
