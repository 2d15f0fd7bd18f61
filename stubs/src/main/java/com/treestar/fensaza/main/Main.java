package com.treestar.fensaza.main;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.application.workspace.manager.FJApplication;
import com.treestar.fensaza.core.Sample;

/**
 * Stand-in of the host's start: {@code Main [sample.csv ...] [workspace.wsp ...] [plugin class]} opens a workspace
 * window with the samples in one group; given a plug-in class, it runs it at once on the first
 * sample.
 */
public class Main {

	private static final Set<Workspace> sShown = Collections.newSetFromMap(new WeakHashMap<>());

	/**
	 * Starts the stand-in.
	 */
	public static void main(String[] args) {
		List<File> files = new ArrayList<>();
		String pluginClass = null;
		List<Workspace> opened = new ArrayList<>();
		for (String a : args) {
			if (a.endsWith(".wsp") && new File(a).isFile()) {
				opened.add(FJApplication.getInstance().openWorkspace(new File(a)));
			} else if (new File(a).isFile()) {
				files.add(new File(a));
			} else {
				pluginClass = a;
			}
		}
		Workspace ws = files.isEmpty() && !opened.isEmpty() ? opened.remove(0) : FJApplication.getInstance().newWorkspace();
		for (File f : files) {
			try {
				Sample s = ws.getSampleMgr().addSample(f);
				System.out.println("Sample " + s.getName() + ": " + s.getTotal() + " events, parameters " + s.getParameterNameList());
			} catch (Exception e) {
				System.out.println("Can't load " + f + ": " + e.getMessage());
			}
		}
		if (!FJApplication.getInstance().isHeadless()) {
			show(ws);
			for (Workspace w : opened) {
				show(w);
			}
		}
		if (pluginClass != null) {
			final String pc = pluginClass;
			List<Sample> samples = ws.getSampleMgr().getSamples();
			new Thread(() -> PluginRunner.run(pc, ws, samples.isEmpty() ? null : samples.get(0).getSampleNode(), true), "plugin").start();
		}
	}

	/**
	 * Shows the workspace's window; closing the last window Main shows ends the program.
	 */
	public static void show(Workspace ws) {
		synchronized (sShown) {
			sShown.add(ws);
		}
		SwingUtilities.invokeLater(() -> {
			ws.getJFrame().addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					synchronized (sShown) {
						sShown.remove(ws);
						if (!sShown.isEmpty()) {
							return;
						}
					}
					System.exit(0);
				}
			});
			ws.getJFrame().setVisible(true);
		});
	}

	/**
	 * Tells whether Main shows the workspace's window.
	 */
	static boolean isWindowShown(Workspace ws) {
		synchronized (sShown) {
			return sShown.contains(ws);
		}
	}
}
