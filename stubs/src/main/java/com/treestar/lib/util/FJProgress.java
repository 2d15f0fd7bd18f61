package com.treestar.lib.util;

import com.treestar.lib.i18n.DictKey;

import java.awt.Component;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

/**
 * Stand-in of the host's progress bar: a progress monitor over the component (none when the
 * program runs without a screen), counted up by stepProgress.
 */
public class FJProgress {
	private ProgressMonitor fMonitor;
	private int fCount;
	private volatile boolean fCancelled;

	public void startProgress(Component parent, DictKey message, int max) {
		fCount = 0;
		System.out.println("Progress: " + message.lookup());
		if (!java.awt.GraphicsEnvironment.isHeadless()) {
			fMonitor = new ProgressMonitor(parent, message.lookup(), "", 0, Math.max(1, max));
			fMonitor.setMillisToDecideToPopup(500);
		}
	}

	public void stepProgress() {
		fCount++;
		if (fMonitor != null) {
			ProgressMonitor m = fMonitor;
			int c = fCount;
			SwingUtilities.invokeLater(() -> m.setProgress(c));
			fCancelled = m.isCanceled();
		}
	}

	public void endProgress() {
		if (fMonitor != null) {
			ProgressMonitor m = fMonitor;
			SwingUtilities.invokeLater(m::close);
			fMonitor = null;
		}
	}

	public boolean progressIsCancelled() {
		return fCancelled;
	}
}
