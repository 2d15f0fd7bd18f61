/*
 * Holds the ordered filter list for one image channel together with that channel's display
 * settings: name, colors, overlay opacity, threshold and order, and region-mask options.
 * getElement and setElement turn the settings into an SElement tree and back, storing each
 * PixelsFilter as a child element in list order. clone gives a separate list of cloned filters.
 * updateToBasicImageFilters appends whichever smooth, gamma, minimum or maximum threshold and
 * exposure filters hasBasicImageFilters would find missing.
 */
package com.fensaza.plugins.model;

import com.fensaza.plugins.util.ImagePixelsOperation;
import com.treestar.lib.gui.color.ColorUtil;
import com.treestar.lib.xml.SElement;

import java.awt.Color;
import java.awt.image.IndexColorModel;
import java.util.ArrayList;

/**
 * A ChannelFilters is an array of PixelsFilter.
 */
public class ChannelFilters extends ArrayList<PixelsFilter> {
    public static final String gName = "ChannelFilters";
    public int channel;           // Index of channel to filter
    public boolean enabled = true;
    public boolean isRegionMaskChannel = false;
    public String channelName = "";
    public Color channelColor;
    /**
     * Not written by getElement; setElement resets it to null, and clone shares the same instance.
     */
    public IndexColorModel colorModel;
    public Color channelTextColor = Color.black;
    public float overlayOpacity = 0.5f;
    public float overlayThreshold = 0.5f;
    /**
     * A negative value means unset; getElement then writes channel instead, and setElement falls
     * back to channel when the attribute is absent.
     */
    public int overlayOrder = -1;
    public float regionMaskThreshold = ImageFilters.DefaultRegionMaskThreshold;
    public int regionMaskSmoothing = 10;

    /**
     * Constructs a structure for holding the filters of one channel.
     *
     * @param ch : channel (0-n) filtered channel
     */
    public ChannelFilters(int ch) {
        // Overlay order starts equal to the channel, and the label text color is black only for
        // channel 0, white for every other channel.
        channel = ch;
        overlayOrder = ch;
        if (ch != 0) channelTextColor = Color.white;
    }

    public ChannelFilters(int ch, String name) {
        this(ch);
        channelName = name;
    }

    /**
     * Restore data from xml element
     */
    public ChannelFilters(SElement elem) {
        // Fields missing from the element keep their declared defaults, because this constructor
        // does not go through the int constructor; for example the text color stays black for any
        // channel unless the element supplies one.
        setElement(elem);
    }

    public PixelsFilter getPixelsFilter(int index) {
        // Returns null for an index at or past the end; a negative index still reaches get and
        // throws IndexOutOfBoundsException.
        if (index < size()) return get(index);
        return null;
    }

    public SElement getElement() {
        SElement result = new SElement(gName);
        result.setString("name", channelName);
        if (channelColor != null)
            result.setString("color", ColorUtil.colorToString(channelColor));
        if (channelTextColor != null)
            result.setString("channelTextColor", ColorUtil.colorToString(channelTextColor));
        result.setInt("index", channel);
        result.setBool("enabled", enabled);
        result.setFloat("overlayOpacity", overlayOpacity);
        result.setFloat("overlayThreshold", overlayThreshold);
        result.setInt("overlayOrder", overlayOrder >= 0 ? overlayOrder : channel);
        // The three region-mask attributes are written only for a mask channel, so reading other
        // channels back leaves those fields at their current values.
        if (isRegionMaskChannel) {
            result.setBool("isRegionMaskChannel", isRegionMaskChannel);
            result.setFloat("regionMaskThreshold", regionMaskThreshold);
            result.setInt("regionMaskSmoothing", regionMaskSmoothing);
        }

        for (PixelsFilter f : this) {
            result.addContent(f.getElement());
        }
        return result;
    }

    public void setElement(SElement elem) {
        channelName = elem.getString("name");
        String color = elem.getString("color");
        if (!color.isEmpty()) {
            this.channelColor = ColorUtil.colorFromString(color);
        }
        colorModel = null;
        color = elem.getString("channelTextColor");
        if (!color.isEmpty()) {
            this.channelTextColor = ColorUtil.colorFromString(color);
        }
        // channel is read before overlayOrder so the overlayOrder fallback can use it: on a fresh
        // object, an element with index 3 and no overlayOrder yields overlayOrder 3; with no
        // index, channel is -1.
        channel = elem.getInt("index", -1);
        enabled = elem.getBool("enabled", enabled);
        isRegionMaskChannel = elem.getBool("isRegionMaskChannel", isRegionMaskChannel);
        overlayOpacity = elem.getFloat("overlayOpacity", overlayOpacity);
        overlayThreshold = elem.getFloat("overlayThreshold", overlayThreshold);
        overlayOrder = elem.getInt("overlayOrder", overlayOrder >= 0 ? overlayOrder : channel);
        regionMaskThreshold = elem.getFloat("regionMaskThreshold", regionMaskThreshold);
        regionMaskSmoothing = elem.getInt("regionMaskSmoothing", regionMaskSmoothing);

        // Children are appended without clearing the list, so calling this on a populated instance
        // keeps its existing filters ahead of the restored ones.
        for (SElement child : elem.getChildren()) {
            this.add(new PixelsFilter(child));
        }
    }

    @Override
    public ChannelFilters clone() {
        // The int constructor sets text color and overlay order, which the copies below overwrite;
        // colors and the color model are shared references, while each filter is cloned.
        ChannelFilters ifs = new ChannelFilters(channel);
        ifs.enabled = enabled;
        ifs.isRegionMaskChannel = isRegionMaskChannel;
        ifs.channelName = this.channelName;
        ifs.channelColor = this.channelColor;
        ifs.colorModel = this.colorModel;
        ifs.channelTextColor = this.channelTextColor;
        ifs.overlayOpacity = overlayOpacity;
        ifs.overlayThreshold = overlayThreshold;
        ifs.overlayOrder = overlayOrder;
        ifs.regionMaskSmoothing = regionMaskSmoothing;
        ifs.regionMaskThreshold = regionMaskThreshold;

        for (PixelsFilter imgFilter : this) {
            ifs.add(imgFilter.clone());
        }
        return ifs;
    }

    @Override
    public String toString() {
        // Gives, for example, name : 2 (2) : opacity:0.5 enabled.
        return channelName + " : " + channel + " (" + overlayOrder + ") : opacity:" + overlayOpacity + " " + (enabled ? "enabled" : "disabled");
    }

    /**
     * Determines if the filters include the basic set: smooth, gamma correction, min and max threshold, and exposure
     *
     * @return true if matches, else false
     */
    public boolean hasBasicImageFilters() {
        boolean foundSmooth = false;
        boolean foundContrast = false;
        boolean foundMin = false;
        boolean foundMax = false;
        boolean foundExp = false;
        for (PixelsFilter filter : this) {
            // Threshold filters are told apart by extra: false marks the minimum, true the
            // maximum.
            if (filter.operation == ImagePixelsOperation.Threshold) {
                foundMin |= !filter.extra;
                foundMax |= filter.extra;
            } else if (filter.operation == ImagePixelsOperation.Smooth) {
                foundSmooth = true;
            } else if (filter.operation == ImagePixelsOperation.GammaCorrection) {
                foundContrast = true;
            } else if (filter.operation == ImagePixelsOperation.Exposure) {
                foundExp = true;
            }
        }
        // True only when all five kinds occur; duplicates make no difference.
        if (!foundSmooth || !foundContrast || !foundMin || !foundMax || !foundExp) {
            return false;
        }
        return true;
    }

    public void updateToBasicImageFilters() {
        boolean foundSmooth = false;
        boolean foundContrast = false;
        boolean foundMin = false;
        boolean foundMax = false;
        boolean foundExp = false;
        for (PixelsFilter filter : this)
            if (filter.operation == ImagePixelsOperation.Threshold) {
                foundMin |= !filter.extra;
                foundMax |= filter.extra;
            } else if (filter.operation == ImagePixelsOperation.Smooth) {
                foundSmooth = true;
            } else if (filter.operation == ImagePixelsOperation.GammaCorrection) {
                foundContrast = true;
            } else if (filter.operation == ImagePixelsOperation.Exposure) {
                foundExp = true;
            }
        // Missing filters are appended in the fixed order smooth, gamma, minimum, maximum,
        // exposure; a list holding only a smoothing filter and a minimum threshold gains gamma,
        // then a maximum threshold at 100 and an exposure at 100, both with extra set.
        if (!foundSmooth) {
            PixelsFilter filter = new PixelsFilter(ImagePixelsOperation.Smooth, 0.0);
            add(filter);
        }
        if (!foundContrast) {
            PixelsFilter filter = new PixelsFilter(ImagePixelsOperation.GammaCorrection);
            add(filter);
        }
        if (!foundMin) {
            PixelsFilter filter = new PixelsFilter(ImagePixelsOperation.Threshold);
            filter.value = 0;
            add(filter);
        }
        if (!foundMax) {
            PixelsFilter filter = new PixelsFilter(ImagePixelsOperation.Threshold);
            filter.value = 100;
            filter.extra = true;
            add(filter);
        }
        if (!foundExp) {
            PixelsFilter filter = new PixelsFilter(ImagePixelsOperation.Exposure);
            filter.value = 100;
            filter.extra = true;
            add(filter);
        }
    }

    public PixelsFilter findPixelsFilter(ImagePixelsOperation operation, boolean extra) {
        // Returns the first filter matching both operation and extra, or null if none does;
        // (Threshold, true) finds the maximum threshold.
        for (PixelsFilter filter : this) {
            if (filter.operation == operation && filter.extra == extra) return filter;
        }
        return null;
    }
}
