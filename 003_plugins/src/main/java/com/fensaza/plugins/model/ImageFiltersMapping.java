/*
 * Holds a key, a list of named ImageFilters presets and the name of the current one. It builds the
 * stock presets from channel names and saves and loads them as an SElement tree. createDefault
 * fills the list through the static builders createBasicFilters and createFluorFilters.
 * getCurrentImageFilters and the find methods look presets up by name. getElement and setElement
 * write and read the key, the current name and each preset.
 */
package com.fensaza.plugins.model;

import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.util.ImagePixelsOperation;
import com.treestar.lib.xml.SElement;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImageFiltersMapping {
	public static final String gName = "ImageFiltersMapping";

	public static final String AutoColorSmoothedFilterName = "Auto-Colors Smoothed";
	public static final String AutoColorFilterName = "Auto-Colors";
	public static final String FluorColorFilterName = "Fluor Colors";
	
	public String key;
	/**
	 * getCurrentImageFilters looks this name up, and falls back to another preset when no entry
	 * matches it.
	 */
	public String currentImageFiltersName = ImageFilters.DEFAULT;
	public List<ImageFilters> imageFiltersList = new ArrayList<ImageFilters>();

	
	public ImageFiltersMapping(String key) {
		this.key = key;
	}
	public ImageFiltersMapping(String key, String currentImageFiltersName) {
		this.key = key;
		this.currentImageFiltersName = currentImageFiltersName;
	}
	/**
	 * Field initializers run before setElement, so a null element leaves key null and the current
	 * name at ImageFilters.DEFAULT.
	 */
	public ImageFiltersMapping(SElement e) {
		setElement(e);
	}

	/**
	 * Appends without clearing the list, so a second call adds the presets again. The first preset
	 * gets one bare ChannelFilters per channel only after the auto presets are built. Because the
	 * list holds that same object, the later additions still show in the list.
	 */
	public void createDefault(List<String> channelNames, boolean doAutoColor) {
		ImageFilters defaultImageChannelsFiltersList = new ImageFilters(key);
		imageFiltersList.add(defaultImageChannelsFiltersList);
		
		if (doAutoColor) {
			imageFiltersList.add(createBasicFilters(channelNames, AutoColorSmoothedFilterName, key, ML_GUI_Mgr.getDefaultColorsOriginal(), true));
			
			imageFiltersList.add(createBasicFilters(channelNames, AutoColorFilterName, key, ML_GUI_Mgr.getDefaultColors(), false));
			
			imageFiltersList.add(createFluorFilters(channelNames, FluorColorFilterName, key));
			
			// Only the unsmoothed Auto-Colors preset is made current here, and only when auto
			// coloring was requested.
			if (ML_GUI_Mgr.useAutoSmoothFilterForDefault) {
				currentImageFiltersName = AutoColorFilterName;
			}
		}
		
		for (int i = 0; i < channelNames.size(); i ++) {
			ChannelFilters chanFilters = new ChannelFilters(i, channelNames.get(i));
			defaultImageChannelsFiltersList.add(chanFilters);
		}
	}
	
	/**
	 * 
	 * @param filterName lets say "Auto-Colors" or "Fluor Colors"
	 */
	public static ImageFilters createFluorFilters(List<String> channelNames, String filterName, String key) {
		// start with autocolors
		Color[] colors = ML_GUI_Mgr.getDefaultColorsOriginal();
		// Fluorescent channels take colors from index 1 up and wrap back to 1, and fsc/ssc
		// channels take them from index 4 up and wrap back to 4, so index 0 is not handed out.
		// Example with FSC-A, SSC-A, CD3, CD4, Time: CD3 gets colors[1], CD4 gets colors[2], FSC-A
		// gets colors[4] and SSC-A gets colors[5]. Time is the last channel and keeps its null
		// color unless it is the light-loss channel.
		int fluorIndex = 1;
		int standardIndex = 4;	// fsc, ssc
		ImageFilters autoColor = createBasicFilters(channelNames, filterName, key, colors, true);
		
		
		// The light-loss test comes before the enabled test, so that channel turns gray whether or
		// not it is a scatter channel. Its gamma is changed only if findPixelsFilter returns a
		// filter.
		int lightLossIndex = autoColor.getLightLossIndex();
		int truthIndex = autoColor.size()-1;
		for (int i = 0; i < autoColor.size(); i ++) {
			ChannelFilters chanFilters = autoColor.get(i);
			String channel = chanFilters.channelName.toLowerCase();
			boolean isStandard = channel.contains("fsc") || channel.contains("ssc");
			
			// Scatter channels are switched off in this preset and every other channel is switched
			// on.
			chanFilters.enabled = !isStandard;
			
			if (i == lightLossIndex) {
				chanFilters.channelColor = Color.lightGray;
				// make the gamma value higher
				PixelsFilter pf = chanFilters.findPixelsFilter(ImagePixelsOperation.GammaCorrection, false);
				if (pf != null) {
					pf.value = 2.0;
				}
			} else if (chanFilters.enabled && i != truthIndex) {
				chanFilters.channelColor = colors[fluorIndex];
				fluorIndex ++;
				if (fluorIndex >= colors.length)
					fluorIndex = 1;
			} else {
				if (isStandard) {
					chanFilters.channelColor = colors[standardIndex];
					standardIndex ++;
					if (standardIndex >= colors.length)
						standardIndex = 4;
				}
			}
		}
		
		return autoColor;
	}
	
	/**
	 * Builds filters for every channel but the last one. "Smooth" stays on
	 * for the first channel and, when smooth is false, is turned off for the others.
	 * Channels are colored from the given colors where available.
	 * @param filterName
	 * @param key
	 */
	public static ImageFilters createBasicFilters(List<String> channelNames,
			String filterName, String key, Color[] colors, boolean smooth) {
		
		// useRegionMask follows the smooth flag. Channel i takes colors[i] only when it exists and
		// is non-null, and takes defaultOpacities[i] only when i is also within the colors array.
		ImageFilters autoColors = new ImageFilters(key);
		autoColors.name = filterName;
		autoColors.useRegionMask = smooth;
		for (int i = 0; i < channelNames.size(); i ++) {
			String chanName = channelNames.get(i);
			ChannelFilters chanFilters = new ChannelFilters(i, chanName);
			chanFilters.channelTextColor = Color.white;
			autoColors.add(chanFilters);
			
			if (colors != null && i < colors.length) {
				if (colors[i] != null) {
					chanFilters.channelColor = colors[i];
				}
				if (i < ML_GUI_Mgr.defaultOpacities.length) {
					chanFilters.overlayOpacity = ML_GUI_Mgr.defaultOpacities[i];
				}
			}
			// Example with three channels: channels 0 and 1 get Exposure, Smooth, GammaCorrection
			// and a min and a max Threshold (told apart by extra). Channel 2 gets no filters, and
			// its color is cleared even when colors supplied one.
			if (i < channelNames.size() - 1) {
				// (static) exposure
				PixelsFilter pf = new PixelsFilter(ImagePixelsOperation.Exposure);
				pf.value = 100.;			// 100% = disabled
				pf.extra = true;			// static brightness
				chanFilters.add(pf);
				// smooth - enable smoothed or not based on input parameter
				pf = new PixelsFilter(ImagePixelsOperation.Smooth);
				if (!smooth && i > 0) {
					pf.value = 0.;
				}
				chanFilters.add(pf);
				// gamma
				pf = new PixelsFilter(ImagePixelsOperation.GammaCorrection);
				chanFilters.add(pf);
				// min threshold
				pf = new PixelsFilter(ImagePixelsOperation.Threshold);
				pf.value = 0.;			// disable by default
				chanFilters.add(pf);
				// max threshold
				pf = new PixelsFilter(ImagePixelsOperation.Threshold);
				pf.value = 100.;			// disable by default
				pf.extra = true;			// max
				chanFilters.add(pf);
			} else {
				// last channel - not colorized
				chanFilters.channelColor = null;
			}
		}
		// use last one as default
		autoColors.selectedChannel = autoColors.size()-1;
		
		return autoColors;
	}

	/**
	 * Returns the first preset whose name equals the current name. Failing that, it returns the
	 * last preset named ImageFilters.DEFAULT, then the first preset, and null only for an empty
	 * list.
	 */
	public ImageFilters getCurrentImageFilters() {
		ImageFilters defaultImageChannelsFiltersList = null;
		for (ImageFilters filters : imageFiltersList) {
			if (filters.name.equals(currentImageFiltersName)) {
				return filters;
			} else if (filters.name.equals(ImageFilters.DEFAULT)) {
				defaultImageChannelsFiltersList = filters;
			}
		}
		if (defaultImageChannelsFiltersList == null && !imageFiltersList.isEmpty()) {
			defaultImageChannelsFiltersList = imageFiltersList.get(0);
		}
		return defaultImageChannelsFiltersList;
	}

	/**
	 * Exact-name linear search where the first match wins; it returns null when nothing matches,
	 * and the index variant below returns -1.
	 */
	public ImageFilters findImageFilters(String name) {
		for (ImageFilters ImageFilters : imageFiltersList) {
			if (ImageFilters.name.equals(name))
				return ImageFilters;
		}
		return null;
	}

	public int findImageFiltersIndex(String name) {
		for (int i = 0; i < imageFiltersList.size(); i ++) {
			ImageFilters ImageFilters = imageFiltersList.get(i);
			if (ImageFilters.name.equals(name))
				return i;
		}
		return -1;
	}

	public List<String> getImageFiltersNames() {
		List<String> names = new ArrayList<String>();
		for (ImageFilters ImageFilters : imageFiltersList) {
			names.add(ImageFilters.name);
		}
		return names;
	}

	/**
	 * Each preset becomes a child element in list order, and setElement reads them back in that
	 * order.
	 */
	public SElement getElement() {
		SElement e = new SElement(gName);
		e.setString("key", key);
		e.setString("currentImageFiltersName", currentImageFiltersName);
		for (ImageFilters imageFilters : imageFiltersList) {
			e.addContent(imageFilters.getElement());
		}
		return e;
	}

	/**
	 * Missing attributes keep their current values, but the preset list is emptied and rebuilt as
	 * one ImageFilters per child element, whatever the child's tag.
	 */
	public void setElement(SElement e) {
		if (e == null)
			return;
		key = e.getString("key", key);
		currentImageFiltersName = e.getString("currentImageFiltersName", currentImageFiltersName);
		imageFiltersList.clear();
		for (SElement childE : e.getChildren()) {
			imageFiltersList.add(new ImageFilters(childE));
		}
	}
}
