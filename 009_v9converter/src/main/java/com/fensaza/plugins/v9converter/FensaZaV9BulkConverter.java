/*
 * Lets a user pick one or more folders, finds the readable .jo files beneath them, shows the list
 * for confirmation, then opens and saves each one through the host application and writes that
 * workspace's compensation matrices beside it as .mtx files. All of this runs inside
 * promptForOptions: browseForFiles returns the chosen folders, extractJo walks them recursively,
 * and closeWSWithoutPromot tears down each opened workspace before the next one is handled. The
 * parameter and algorithm calls do no work here, and the icons are loaded lazily into static
 * fields shared by all instances.
 */
package com.fensaza.plugins.v9converter;

import com.treestar.fensaza.application.compeditor.model.CompensationMatrix;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.application.workspace.manager.FJApplication;
import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.PopulationPluginInterface;
import com.treestar.lib.data.StringUtil;
import com.treestar.lib.file.FileChooserRequest;
import com.treestar.lib.file.FileUtil;
import com.treestar.lib.file.LocalFile;
import com.treestar.lib.file.ui.FJFileChooser;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.i18n.DictKey;
import com.treestar.lib.xml.GatingML;
import com.treestar.lib.xml.JdomUtil;
import com.treestar.lib.xml.JdomWriteFailed;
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

public class FensaZaV9BulkConverter implements PopulationPluginInterface {

	@Override
	public String getName() {
		return gName;
	}

	@Override
	public SElement getElement() {
		// Each call builds a fresh element named after the fully qualified class name; setElement
		// below ignores what it is given, so no settings are stored or restored.
		return new SElement(this.getClass().getName());
	}

	@Override
	public void setElement(SElement element) {

	}

	@Override
	public List<String> getParameters() {
		// A new empty list on each call, so a caller that adds to it does not affect later calls.
		return new ArrayList<>();
	}

	/**
	 * Filled on first request and shared across instances; if the image resource is absent the
	 * field stays null, so the lookup is repeated on every later call and null is returned.
	 */
	private static Icon myIcon = null;
	private static Icon myHiResIcon = null;

	public Icon getIcon() {
		if (myIcon == null) {
			URL url = getClass().getClassLoader().getResource("images/fensaza9.png");
			if (url != null) {
				myIcon = new ImageIcon(url);
			}
		}
		return myIcon;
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

	private static final ExportFileTypes gFileType = ExportFileTypes.NONE;
	private static final String gVersion = "0.2";
	private static final String gName = "FensaZa v9 Bulk Converter";

	@Override
	public ExportFileTypes useExportFileType() {
		return gFileType;
	}

	@Override
	public String getVersion() {
		return gVersion;
	}

	/**
	 * Walks the tree depth first, collecting regular files whose absolute path ends in .jo; the
	 * test is case sensitive, so a file named X.JO is skipped. A directory is entered only if it
	 * is readable and executable. An exception stops the scan of the current folder but still
	 * returns the matches gathered there so far, which the calling level merges into its own list.
	 */
	private List<File> extractJo(File f) {
		List<File> ret = new ArrayList<>();
		try {
			if (f.exists() && f.canRead()) {
				if (f.isDirectory() && f.canExecute()) {
					for (File fi : f.listFiles()) {
						ret.addAll(extractJo(fi));
					}
				}else if(f.isFile() && f.getAbsoluteFile().toString().endsWith(".jo")) {
					ret.add(f);
				}
			}
		}catch(Exception e) {
		}
		return ret;
	}

	/**
	 * Runs the whole batch from the options prompt: choose folders, confirm the found files, then
	 * open, save, export matrices and close each workspace in turn. Returns false on every path,
	 * including after a successful run.
	 */
	@Override
	public boolean promptForOptions(SElement fcmlQueryElement, List<String> pNames) {

		FileChooserRequest r = new FileChooserRequest();
		r.title = new DictKey("Select a folder (or folders) to scan for FensaZa 9 workspace files.");

		r.directoriesOnly = true;
		r.saveFile = false;
		r.filesOnly = false;
		r.multiple = true;

		// The start folder comes from the query's DataSet uri; browseForFiles moves up to the
		// enclosing folder when that path is a file, and any failure here just leaves the chooser
		// at the user's home folder.
		try {
			SElement dsEl = fcmlQueryElement.findAnyChildWithName("DataSet");
			if (dsEl != null) {
				String dataLocation = dsEl.getString("uri");
				if (dataLocation != null && !dataLocation.isEmpty()) {
					File f = new File(dataLocation);
					r.startLocation = new LocalFile(f.getAbsolutePath());
				}
			}
		} catch (Exception ex) {
			// ignore this and do nothing, we just won't start from this location
		}

		// browseForFiles returns null on cancel, so the null check below treats a cancel like an
		// empty selection, which leads to the warning.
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
		int option = JOptionPane.showConfirmDialog(null, componentList.toArray(), getName() + " version " + getVersion(),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, getHiResIcon());
		// Any choice other than OK, including closing the dialog, ends the method without opening
		// anything.
		if (option == JOptionPane.OK_OPTION) {
			//open and save each file.
			int i=0;
			// i counts only files whose open, save, matrix export and close all finished without
			// throwing out of this try; a failing file is skipped silently, so the final count can
			// be lower than the number of files listed.
			for(File f: joFiles) {
				try {
					System.out.println("Opening and converting " + f.getAbsolutePath());
					Workspace w = FJApplication.getInstance().openWorkspace(f);
					w.getDoc().save();

					//also save any comp matrices as .mtx files...
					File parentFolder = f.getParentFile();

					// Each matrix is wrapped in a new root element so it is written as its own
					// document, named after the matrix and placed in the .jo file's folder;
					// equally named matrices from workspaces in the same folder resolve to the
					// same path. A write failure is printed and the remaining matrices are still
					// written.
					for (CompensationMatrix matrix : w.getMatrices().getMatrices()) {
						SElement elem = new SElement(GatingML.gatingML);
						elem.addContent(matrix.getElement());
						try {
							File compMatrixFile = new File(parentFolder, matrix.getName() + ".mtx");
							JdomUtil.write(elem, compMatrixFile);
						} catch (JdomWriteFailed e) {
							e.printStackTrace();
						}
					}

					System.out.println("Saved " + w.getDocName());
					// Errors while closing are swallowed inside the helper, so they never reduce
					// the count.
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
	 * Closes by hand: detaches the workspace's dependents, hides and disposes its frame when there
	 * is one, then unregisters it from the application; any exception is swallowed.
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
	public ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File sampleFile, File outputFolder) {
		return null;
	}

	/**
	 * Shows a chooser configured from the request and returns the chosen files, or null when the
	 * user does not approve or the dialog could not be dispatched. In multiple-selection open mode
	 * it returns every selected file; otherwise a one-element list.
	 */
	public static List<File> browseForFiles(FileChooserRequest request) {
		FJFileChooser chooser = new FJFileChooser();
		chooser.setDialogTitle(request.getTitle().lookup());

		File directory = null;
		if (request.startLocation instanceof LocalFile) {
			directory = request.startLocation.getLocalFile();
			if (directory.isFile()) directory = directory.getParentFile(); // just start from the enclosing folder
		}
		// Falls back to the user's home folder when no local start location was given.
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
		// directoriesOnly is applied last, so it wins: with both filesOnly and directoriesOnly
		// true the mode is DIRECTORIES_ONLY, and with neither set it stays FILES_AND_DIRECTORIES.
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
		if (SwingUtilities.isEventDispatchThread()) {
			result = request.saveFile ? chooser.showSaveDialog(request.parentComponent) : chooser.showOpenDialog(request.parentComponent);
		} else {
			// invokeAndWait blocks this thread until the dialog closes on the event thread; the
			// AtomicInteger carries the result out because the anonymous Runnable can only capture
			// effectively final locals.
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
