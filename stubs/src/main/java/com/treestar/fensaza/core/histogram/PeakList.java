package com.treestar.fensaza.core.histogram;

import java.util.ArrayList;

/**
 * Stand-in of the host's list of histogram peaks, in channel order.
 */
public class PeakList extends ArrayList<PeakInfo> {
}
