package com.treestar.lib.util;

import java.io.File;

/**
 * Stand-in of the host's PluginUtility: finds the jar (or classes folder) a plug-in class was
 * loaded from.
 */
public class PluginUtility {
	private static PluginUtility gInstance;

	public static synchronized PluginUtility getInstance() {
		if (gInstance == null)
			gInstance = new PluginUtility();
		return gInstance;
	}

	/**
	 * @param pluginType the plug-in interface the class implements
	 * @param className the plug-in class name
	 * @return the jar file or classes folder holding the class, or null if it can't be loaded
	 */
	public File findJarFile(Class<?> pluginType, String className) {
		try {
			Class<?> c = Class.forName(className);
			return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (Exception e) {
			return null;
		}
	}
}
