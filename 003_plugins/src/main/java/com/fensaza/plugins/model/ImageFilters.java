/*
 * Keeps one ChannelFilters per image channel, plus image-wide settings such as the overlay type,
 * the region-mask options and a key naming the channel layout. Lists are saved to and loaded from
 * XML elements or files, where each child element becomes one channel. Several helpers treat the
 * last channel as the overlay and leave it out of basic-filter checks. Two channel indexes are
 * found by name on first use and then cached.
 */
package com.fensaza.plugins.model;

import com.fensaza.plugins.ML_Mgr;
import com.treestar.lib.xml.SElement;
import com.treestar.lib.xml.XMLUtil;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageFilters extends ArrayList<ChannelFilters>
{

    /**
     * The index of the selected channel.
     */
    public int selectedChannel = 0;

    /**
     * Optional - set by the user or from a config file
     */
    public String name;
    /**
     * The objects with the same key should have identical channel markers and names
     */
    public String key = "";

    public ImageOverlayType overlayType;

    /**
     * When true - show a region mask.
     */
    public boolean useRegionMask = false;

    /**
     * When a region mask is used, this is the subRegionSizeThreshold.
     */
    public int subRegionSizeThreshold = RegionMask.DefaultSubRegionSizeThreshold;

    /**
     * Written to XML only when useRegionMask is also true.
     */
    public boolean findBestMaskThreshold = false;

    public static float DefaultRegionMaskThreshold = .2f;

    public static final String CHORUS_FILTER_NAME = "BD FACSChorus";
    public static String DEFAULT = "No Colors";

    public static final String gName = "ImageFilters";

    /**
     * A new list starts with no channels and AdditiveBlending; channels are added by
     * getChannelFilters or by callers.
     */
    public ImageFilters(String filterKey)
    {
        this.key = filterKey;
        this.name = DEFAULT;
        this.overlayType = ImageOverlayType.AdditiveBlending;
    }

    /**
     * Starts from the same defaults, then takes the element's values; a missing overlayType
     * becomes Transparent rather than AdditiveBlending.
     */
    public ImageFilters(SElement elem)
    {
        this.name = DEFAULT;
        this.overlayType = ImageOverlayType.AdditiveBlending;
        setElement(elem);
    }

    public SElement getElement()
    {
        SElement result = new SElement(gName);
        result.setInt("selectedChannel", selectedChannel);
        result.setString("name", name);
        result.setString("key", key);
        result.setString("overlayType", this.overlayType.toString());
        // Region-mask settings are written only when the mask is on, so an element without them
        // describes an unmasked list.
        if (this.useRegionMask)
        {
            result.setBool("useRegionMask", true);
            result.setInt("subRegionSizeThreshold", this.subRegionSizeThreshold);
            if (this.findBestMaskThreshold)
            {
                result.setBool("findBestMaskThreshold", true);
            }
        }
        for (ChannelFilters c : this)
        {
            SElement elem = c.getElement();
            result.addContent(elem);
        }
        return result;
    }

    public void setElement(SElement elem)
    {
        this.selectedChannel = elem.getInt("selectedChannel", selectedChannel);
        this.name = elem.getString("name", name);
        this.key = elem.getString("key", key);
        // Unlike the other fields, these two booleans are read without falling back to the current
        // value.
        this.useRegionMask = elem.getBool("useRegionMask");
        this.subRegionSizeThreshold = elem.getInt("subRegionSizeThreshold", subRegionSizeThreshold);
        this.findBestMaskThreshold = elem.getBool("findBestMaskThreshold");

        String oType = elem.getString("overlayType");
        if (oType.isEmpty()) { oType = ImageOverlayType.Transparent.toString(); }
        // valueOf throws IllegalArgumentException for a name that is not an ImageOverlayType
        // constant.
        this.overlayType = ImageOverlayType.valueOf(oType);

        // Existing channels are discarded; every child element, whatever its tag, is parsed as a
        // ChannelFilters.
        this.clear();
        for (SElement child : elem.getChildren())
        {
            ChannelFilters filters = new ChannelFilters(child);
            this.add(filters);
        }
    }

    public ChannelFilters getChannelFilters(int channel)
    {
        // Grows the list until the index exists, adding ChannelFilters numbered by position: with
        // 3 channels, asking for 4 adds channels 3 and 4 before returning channel 4. A negative
        // index still fails in get.
        if (channel >= this.size() - 1)
        {
            for (int i = this.size(); i <= channel; i++)
            {
                add(new ChannelFilters(i));
            }
        }
        return get(channel);
    }

    public ImageFilters getChannelFiltersInOverlayOrder()
    {
        // The clone is shallow, so the result holds the same ChannelFilters objects, and each is
        // placed at its overlayOrder; orders 1, 0, 2 swap the first two channels. Every
        // overlayOrder must lie in 0..size()-1.
        ImageFilters result = (ImageFilters) clone();

        for (ChannelFilters imageChannel : this)
        {
            result.set(imageChannel.overlayOrder, imageChannel);
        }
        return result;
    }

    public ImageFilters makeCopy()
    {
        // The constructor sets key, name and overlay type; the cached light-loss and region-mask
        // indexes are not copied and are looked up again on first use.
        ImageFilters copy = new ImageFilters(key);
        copy.selectedChannel = selectedChannel;
        copy.name = name;
        copy.key = key;
        copy.useRegionMask = this.useRegionMask;
        copy.subRegionSizeThreshold = this.subRegionSizeThreshold;
        copy.findBestMaskThreshold = this.findBestMaskThreshold;
        copy.overlayType = overlayType;
        for (ChannelFilters filters : this)
        {
            copy.add(filters.clone());  // Cloned, so changes to the copy stay local
        }
        return copy;
    }

    public int getNumEnabledChannels()
    {
        int result = 0;
        for (ChannelFilters filters : this)
        {
            if (filters.enabled)
            {
                result++;
            }
        }
        return result;
    }

    public ChannelFilters getChannelFiltersAtOverlayIndex(int index)
    {
        for (ChannelFilters filters : this)
        {
            // Returns the first channel with the given overlayOrder, or null.
            if (filters.overlayOrder == index)
            {
                return filters;
            }
        }
        return null;
    }

    public void saveToFile(File dest)
    {
        XMLUtil xmlUtil = new XMLUtil();
        xmlUtil.write(this.getElement(), dest);
    }

    public static ImageFilters loadFromFile(File src)
    {
        XMLUtil xmlUtil = new XMLUtil();
        SElement elem = xmlUtil.fileToElement(src);
        // The key is read twice, in the constructor and again in setElement, so the element's key
        // applies either way.
        ImageFilters result = new ImageFilters(elem.getString("key"));
        result.setElement(elem);
        return result;
    }

    public boolean hasSameChannelNames(ImageFilters channels)
    {
        // Compares only keys, so an empty key never matches, not even another empty key.
        if (this.key.isEmpty() == false)
            if (this.key.equals(channels.key))
                return true;
        return false;
    }

    public ChannelFilters getFirstEnabledChannelFiltersInOverlayOrder()
    {
        for (ChannelFilters channelFilters : getChannelFiltersInOverlayOrder())
        {
            if (channelFilters.enabled)
                return channelFilters;
        }
        return null;
    }

    public List<String> getChannelNames()
    {
        List<String> result = new ArrayList<>();
        for (ChannelFilters channelFilters : this)
        {
            result.add(channelFilters.channelName);
        }
        return result;
    }

    public boolean isTextColorWhite()
    {
        // Reads channel 0's text color, so that color must be set whenever the list is not empty.
        return isEmpty() ? false : get(0).channelTextColor.equals(Color.white);
    }

    /**
     * Get the overlay channel. If only BF and no channel, return null.
     **/
    public ChannelFilters getOverlayChannel()
    {
        // The last channel is taken as the overlay, so a list with one channel or none gives null.
        if (size() < 2)
            return null;
        return get(size() - 1);
    }

    public boolean hasBasicImageFilters()
    {
        // Skips the last channel; lists of zero or one channel report true.
        for (int i = 0; i < size() - 1; i++)
        {
            ChannelFilters c = get(i);
            if (!c.hasBasicImageFilters())
            {
                return false;
            }
        }
        return true;
    }

    public void updateToBasicImageFilters()
    {
        // Index 0 is always updated, so the list must not be empty; with 3 channels only 0 and 1
        // change, and with 1 channel only 0.
        int sz = Math.max(1, size() - 1);
        for (int i = 0; i < sz; i++)
        {
            ChannelFilters filters = get(i);
            filters.updateToBasicImageFilters();
        }
    }

    private int lightLossIndex = -1;
    private int regionMaskChannelIndex = -1;

    public int getLightLossIndex()
    {
        // Cached after the first lookup and not reset when the channels change; falls back to
        // channel 0 when no name matches.
        if (lightLossIndex < 0)
        {
            lightLossIndex = getIndexForName(ML_Mgr.getLightLossChannelName());
            if (lightLossIndex < 0)
                lightLossIndex = 0; // well, can't do anything else...
        }
        return lightLossIndex;
    }

    public int getRegionMaskChannelIndex()
    {
        if (regionMaskChannelIndex < 0)
        {
            // Cached the same way as the light-loss index, with channel 2 as the fallback even
            // when fewer channels exist.
            regionMaskChannelIndex = getIndexForName(ML_Mgr.getRegionMaskChannelName());
            if (regionMaskChannelIndex < 0)
                regionMaskChannelIndex = 2; // well, can't do anything else...
        }
        return regionMaskChannelIndex;
    }

    private int getIndexForName(String channelName)
    {
        for (int i = 0; i < size(); i++)
        {
            ChannelFilters filters = get(i);
            // Substring match, so the first channel whose name contains the given text wins.
            if (filters.channelName.contains(channelName))
                return i;
        }
        return -1;
    }
}
