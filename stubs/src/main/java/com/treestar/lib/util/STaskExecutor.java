package com.treestar.lib.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in of the host's STaskExecutor: runs background tasks one after another on a worker thread.
 */
public class STaskExecutor {
	private static STaskExecutor gInstance;
	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "STaskExecutor");
		t.setDaemon(true);
		return t;
	});

	public static synchronized STaskExecutor getInstance() {
		if (gInstance == null)
			gInstance = new STaskExecutor();
		return gInstance;
	}

	public void executeTask(Runnable task) {
		executor.execute(task);
	}
}
