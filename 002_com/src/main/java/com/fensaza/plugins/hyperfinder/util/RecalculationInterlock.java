/*
 * Holds one process-wide flag in an AtomicBoolean that starts false; any thread can read it, and
 * each set logs the new value and dumps the caller's stack to stderr.
 */
package com.fensaza.plugins.hyperfinder.util;

import java.util.concurrent.atomic.AtomicBoolean;

// recalculation stop flag
public class RecalculationInterlock{
	private static AtomicBoolean readyToRun = new AtomicBoolean(false);
	public static boolean isReadyToRun(){
		return readyToRun.get();
	}
	public static void setReadyToRun(boolean readyToRun){
		System.out.println("setting recalculation interlock to: " + readyToRun);
		Thread.dumpStack();
		
		RecalculationInterlock.readyToRun.set(readyToRun);
	}
}
