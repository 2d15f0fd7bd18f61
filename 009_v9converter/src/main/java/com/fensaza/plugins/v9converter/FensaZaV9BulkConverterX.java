/*
 * Offers the same folder-scan-and-resave batch as a workspace plugin: openWorkspace asks for
 * folders, starting from the current workspace's analysis folder, collects the .jo files beneath
 * them, confirms the list and then opens, saves and closes each workspace. Unlike the population
 * plugin it writes no compensation matrix files. save and endSession do nothing, and getElement
 * returns an element with only a fixed name.
 */
package com.fensaza.plugins.v9converter;

import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.application.workspace.manager.FJApplication;
import com.treestar.lib.PluginHelper;
import com.treestar.lib.core.WorkspacePluginInterface;
import com.treestar.lib.data.StringUtil;
import com.treestar.lib.file.FileChooserRequest;
import com.treestar.lib.file.FileUtil;
import com.treestar.lib.file.LocalFile;
import com.treestar.lib.file.ui.FJFileChooser;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.i18n.DictKey;
import com.treestar.lib.xml.SElement;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class FensaZaV9BulkConverterX implements WorkspacePluginInterface {

	private static final String gVersion = "0.2";
	private static final String gName = "FensaZa v9 Bulk Converter";
	/**
	 * Loaded on first use and shared by all instances; it stays null, with the lookup retried on
	 * each call, when the image resource is missing.
	 */
	private static Icon myHiResIcon = null;

	@Override
	public String getName() {
		return gName;
	}

	@Override
	public String getServerUrl() {
		return "https://plugin-host.example";
	}

	@Override
	public SElement getElement() {
		return new SElement("FlowJoV9BulkConverterX");
	}

	/**
	 * Depth-first collection of readable files whose absolute path ends in .jo, matched case
	 * sensitively; directories must be readable and executable to be entered, and an exception
	 * ends the scan of that folder while keeping what it had already found.
	 */
	private List<File> extractJo(File f) {
		List<File> ret = new ArrayList<>();
		try {
			if (f.exists() && f.canRead()) {
				if (f.isDirectory() && f.canExecute()) {
					for (File fi : f.listFiles()) {
						ret.addAll(extractJo(fi));
					}
				} else if (f.isFile() && f.getAbsoluteFile().toString().endsWith(".jo")) {
					ret.add(f);
				}
			}
		} catch (Exception e) {
		}
		return ret;
	}

	public Icon getHiResIcon() {
		if (myHiResIcon == null) {
			URL url = getClass().getClassLoader().getResource("images/fensaza9hi.png");
			if (url != null) {
				myHiResIcon = new ImageIcon(url);
			}
		}
		return myHiResIcon;
	}

	/**
	 * Drives the batch from the host's workspace-open call and returns false on every path,
	 * whether the user cancels, nothing is found or files are converted.
	 */
	public boolean openWorkspace(SElement workspaceElement) {

		FileChooserRequest r = new FileChooserRequest();
		r.title = new DictKey("Select a folder (or folders) to scan for FensaZa 9 workspace files.");

		r.directoriesOnly = true;
		r.saveFile = false;
		r.filesOnly = false;
		r.multiple = true;

		// PluginHelper supplies the current workspace's analysis folder as the chooser start; if
		// it is null or the call throws, the chooser starts in the user's home folder.
		try {
			File wsFolder = PluginHelper.getWorkspaceAnalysisFolder(workspaceElement);
			if(wsFolder != null) {
				r.startLocation = new LocalFile(wsFolder.getAbsolutePath());
			}
		} catch (Exception ex) {
			// ignore this and do nothing, we just won't start from this location
		}

		// A cancelled chooser yields null, which leaves joFiles empty and shows the warning below.
		List<File> files = browseForFiles(r);  //selection should be a folder or nothing.
		List<File> joFiles = new ArrayList<>();
		if (files != null && !files.isEmpty()) {
			for(File f : files) {
				joFiles.addAll(extractJo(f));
			}
		}

		if(joFiles.isEmpty()) {
			FJLabel label = new FJLabel();
			label.setText("No .jo files found in the selection made.");
			List<Component> componentList = new ArrayList<>();
			componentList.add(label);
			JOptionPane.showMessageDialog(null, componentList.toArray(),getName() +" version " + getVersion(), JOptionPane.WARNING_MESSAGE, getHiResIcon());
			return false;
		}

		String toolTip = "Listing the .jo files that will be processed.";

		JScrollPane p = new JScrollPane();
		p.setToolTipText(toolTip);

		List<String> joPaths = new ArrayList<>(joFiles.size());
		for(File f: joFiles) {
			joPaths.add(f.getAbsolutePath());
		}
		JList <String>l = new JList<>(joPaths.toArray(new String[joPaths.size()]));
		p.setViewportView(l);
		l.setLayoutOrientation(JList.VERTICAL);
		p.setMaximumSize(new Dimension(200, 300));

		FJLabel label = new FJLabel();
		label.setText("The following " + joFiles.size() + " .jo files will be processed.");
		label.setToolTipText(toolTip);

		List<Component> componentList = new ArrayList<>(2);
		componentList.add(label);
		componentList.add(p);
		// The confirmation lists absolute paths in a scroll pane; only OK proceeds, and Cancel or
		// closing the dialog returns without touching any file.
		int option = JOptionPane.showConfirmDialog(null, componentList.toArray(), getName() + " version " + getVersion(),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, getHiResIcon());
		if (option == JOptionPane.OK_OPTION) {
			//open and save each file.
			int i=0;
			// Each file is opened, saved and closed on its own; i counts only those that got
			// through without throwing, so the final message can report fewer conversions than
			// files listed.
			for(File f: joFiles) {
				try {
					System.out.println("Opening and converting " + f.getAbsolutePath());
					Workspace w = FJApplication.getInstance().openWorkspace(f);
					w.getDoc().save();
					System.out.println("Saved " + w.getDocName());
					closeWSWithoutPromot(w);
					i++;
				}catch(Exception ex) {
					// skip workspaces that fail to convert
				}
			}


			FJLabel labeldone = new FJLabel();
			labeldone.setText("Done. " + i + " .jo workspaces converted to .wsp; please review the results as not all aspects of a .jo file are currently convertable to .wsp.");
			List<Component> componentListDone = new ArrayList<>();
			componentListDone.add(labeldone);
			JOptionPane.showMessageDialog(null, componentListDone.toArray(),getName() +" version " + getVersion(), JOptionPane.ERROR_MESSAGE, getHiResIcon());
		}
		return false;
	}

	/**
	 * Detaches dependents, hides and disposes the frame when one exists, and unregisters the
	 * workspace; every exception is swallowed so a failed close does not stop the batch.
	 */
	private void closeWSWithoutPromot(Workspace w) {
		try {
			JFrame jframe = w.getFrame();
			w.removeAllDependentsForClose();
			if (jframe != null) {
				jframe.setVisible(false);
				jframe.dispose();
			}
			FJApplication.getInstance().removeWorkspace(w);
		}catch(Exception e) {
			// closing is best effort
		}
	}

	@Override
	public void save(SElement workspaceElement) {
		//don't do anything here
	}

	@Override
	public void endSession() {

	}

	@Override
	public String getVersion() {
		return gVersion;
	}

	/**
	 * Start folder is the request's local location, or its parent when it is a file, else the
	 * user's home; directoriesOnly overrides filesOnly. Returns null on cancel or when dispatching
	 * to the event thread fails.
	 */
	public static List<File> browseForFiles(FileChooserRequest request) {
		FJFileChooser chooser = new FJFileChooser();
		chooser.setDialogTitle(request.getTitle().lookup());

		File directory = null;
		if (request.startLocation instanceof LocalFile) {
			directory = request.startLocation.getLocalFile();
			if (directory.isFile()) directory = directory.getParentFile(); // just start from the enclosing folder
		}
		if (directory == null) {
			directory = new File(System.getProperty("user.home"));
		}
		chooser.setCurrentDirectory(directory);
		if (request.saveFile) {
			chooser.setFileFilter(new FileFilter() {
				@Override
				public String getDescription() {
					return "";
				}

				@Override
				public boolean accept(File f) {
					return f.isDirectory();
				}
			});
			chooser.setSaveFilter(request.filter);
			chooser.setAcceptAllFileFilterUsed(false);
		} else {
			chooser.setFileFilter(request.filter);
		}
		int mode = JFileChooser.FILES_AND_DIRECTORIES;
		if (request.filesOnly) mode = JFileChooser.FILES_ONLY;
		if (request.directoriesOnly) mode = JFileChooser.DIRECTORIES_ONLY;
		chooser.setFileSelectionMode(mode);
		chooser.setMultiSelectionEnabled(request.multiple);

		if (request.approveButton != null) {
			chooser.setApproveButtonText(request.getApproveButton().lookup());
		}

		if (request.saveFile && !StringUtil.isEmpty(request.defaultFilename)) {
			chooser.setSelectedFile(new File(directory, request.defaultFilename));
		}

		// this method will be called either on EDT or off EDT.  Need to handle both cases.  Dispatch the call to EDT and wait
		// for the result if not.
		int result;
		// On the event thread the modal dialog is shown directly; elsewhere invokeAndWait runs it
		// there and blocks until it closes, with the AtomicInteger carrying the choice back.
		if (SwingUtilities.isEventDispatchThread()) {
			result = request.saveFile ? chooser.showSaveDialog(request.parentComponent) : chooser.showOpenDialog(request.parentComponent);
		} else {
			final AtomicInteger aResult = new AtomicInteger();
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						aResult.set(request.saveFile ? chooser.showSaveDialog(request.parentComponent) : chooser.showOpenDialog(request.parentComponent));
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			result = aResult.get();
		}

		if (result != JFileChooser.APPROVE_OPTION) return null;

		// Multi-select open requests return every selected file; any other request returns a
		// one-element list, calling FileUtil.ensureParentExists first only for save requests.
		if (request.multiple && !request.saveFile) {
			// get multiple files
			return Arrays.asList(chooser.getSelectedFiles());
		} else {
			File file = chooser.getSelectedFile();
			if (request.saveFile && request.saveFile) {
				FileUtil.ensureParentExists(file);
			}
			return Arrays.asList(file);
		}
	}
}
