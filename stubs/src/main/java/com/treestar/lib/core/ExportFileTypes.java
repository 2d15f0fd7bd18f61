package com.treestar.lib.core;

/**
 * Stand-in of the host's export file types: how the host writes a population's events for a
 * plug-in (none, CSV of scale values, CSV of channel values).
 */
public enum ExportFileTypes {
	/** No export. */
	NONE,
	/** CSV of scale values. */
	CSV_SCALE,
	/** CSV of channel values. */
	CSV_CHANNEL
}
