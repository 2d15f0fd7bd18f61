package com.treestar.lib.logging;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host's ActionLoggerManager: keeps the logged actions.
 */
public class ActionLoggerManager {
	private static ActionLoggerManager gInstance;
	private final List<SimpleLoggable> logged = new ArrayList<SimpleLoggable>();

	public static synchronized ActionLoggerManager getInstance() {
		if (gInstance == null)
			gInstance = new ActionLoggerManager();
		return gInstance;
	}

	public synchronized void logLoggable(SimpleLoggable loggable) {
		logged.add(loggable);
	}
}
