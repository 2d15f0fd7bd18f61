package com.treestar.lib.application;

import javax.swing.Icon;

/**
 * Stand-in of the host's ApplicationInfo: the running application; the stand-in has no icon.
 */
public class ApplicationInfo {
	private static final ApplicationInfo gApplication = new ApplicationInfo();

	public static ApplicationInfo getApplication() {
		return gApplication;
	}

	/** The application's icon; null, since the stand-in has none. */
	public Icon getAppIcon() {
		return null;
	}
}
