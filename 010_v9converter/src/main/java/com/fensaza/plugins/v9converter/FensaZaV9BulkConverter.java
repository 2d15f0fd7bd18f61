/*
 * A plugin that opens a batch of ".jo" workspaces and saves each one. When asked for options it
 * lets the user pick one or more folders, walks them recursively for readable ".jo" files, lists
 * them for confirmation, then opens each through the application singleton, saves it and closes it
 * without a prompt. promptForOptions drives the whole flow: it calls browseForFiles for the
 * chooser, extractJo for each selected folder and closeWSWithoutPromot after each save. The plugin
 * stores no settings, invokeAlgorithm does no work, and promptForOptions returns false on every
 * path.
 */
package com.fensaza.plugins.v9converter;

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
	private final static String gVersion = "0.2";
	private final static String gName = "FensaZa v9 Bulk Converter";
	
	private final static ExportFileTypes gFileType = ExportFileTypes.NONE;
	/**
	 * Icon caches are static, so every instance shares them. If the image resource is missing a
	 * cache stays null, and the lookup is retried on the next call.
	 */
	private static Icon myIcon = null;
	private static Icon myHiResIcon = null;
	
	public FensaZaV9BulkConverter(){
	}

	@Override
	public String getName() {
		return gName;
	}

	@Override
	public SElement getElement() {
		// The element carries only the class name, which is why setElement has nothing to restore.
		SElement result = new SElement(this.getClass().getName());
		// no values saved
		return result;
	}

	@Override
	public void setElement(SElement element) {
		// no values retrieved
	}

	@Override
	public List<String> getParameters() {
		// currently no parameters are required.
		return new ArrayList<>();
	}

	@Override
	public Icon getIcon() {
		if (myIcon == null) {
			final URL url = getClass().getClassLoader().getResource("images/fensaza9.png");
			if (url != null) {
				myIcon = new ImageIcon(url);
			}
		}
		return myIcon;
	}
	
	/**
	 * Every dialog in promptForOptions uses this icon; when the resource is absent the dialogs are
	 * shown with a null icon.
	 */
	public Icon getHiResIcon() {
		if (myHiResIcon == null) {
			final URL url = getClass().getClassLoader().getResource("images/fensaza9hi.png");
			if (url != null) {
				myHiResIcon = new ImageIcon(url);
			}
		}
		return myHiResIcon;
	}

	@Override
	public ExportFileTypes useExportFileType() {
		return gFileType;
	}
	
	@Override
	public String getVersion() {
		return gVersion;
	}
	
	/**
	 * Returns an empty list for a missing or unreadable path. A directory without execute
	 * permission falls through to the isFile check, which fails, so it also yields nothing. For
	 * example, folder A holding b.jo and sub/c.jo returns both files.
	 */
	private List<File> extractJo(File f) {
		List<File> ret = new ArrayList<>();
		// Any exception, such as listFiles returning null, ends the walk of this path and returns
		// what was gathered before it.
		try {
			if (!f.exists() || !f.canRead()) {
				return ret;
			}
			if (f.isDirectory()) {
				if (f.canExecute()) {
					// only include the directories we can actually get into. eg: not the recycling bin or protected stuff.
					for (File fi : f.listFiles()) {
						ret.addAll(extractJo(fi));
					}
					return ret;
				}
			}
			if (f.isFile()) {
				// this is a file. does it have a .jo extension.
				if (f.getAbsoluteFile().toString().endsWith(".jo")) {
					ret.add(f);
				}
			}
		} catch (Exception e) {
			// unimportant and probably permission related
		}
		return ret;
	}
	
	@Override
	public boolean promptForOptions(SElement fcmlQueryElement, List<String> pNames) {
		// select a directory to start scanning for .jo files.
		// display the list of .jo files that will be processed. continue / cancel
		FileChooserRequest request = new FileChooserRequest();
		// The chooser is limited to directories with multiple selection, so browseForFiles returns
		// the array of every chosen folder.
		request.title = new DictKey("Select a folder (or folders) to scan for FensaZa 9 workspace files.");
		request.directoriesOnly = true;
		request.saveFile = false;
		request.filesOnly = false;
		request.multiple = true;
		
		// if we can figure out the DataSet location from the fcmlQueryElement
		// then use that as the starting point for the file chooser
		try {
			// If the query names a DataSet uri, it becomes the chooser's start location. Any
			// failure here leaves startLocation unset, and browseForFiles then starts in the
			// user's home folder.
			SElement dsEl = fcmlQueryElement.findAnyChildWithName("DataSet");
			if (dsEl != null) {
				String dataLocation = dsEl.getString("uri");
				if (dataLocation != null && !dataLocation.isEmpty()) {
					File f = new File(dataLocation);
					request.startLocation = new LocalFile(f.getAbsolutePath());
				}
			}
		} catch (Exception e) {
			// who cares on error
		}
		
		// A null result means the chooser was cancelled or could not be shown; it is handled the
		// same as an empty selection.
		List<File> files = browseForFiles(request);
		List<File> joFiles = new ArrayList<>();
		if (files != null && !files.isEmpty()) {
			for (File f : files) {
				joFiles.addAll(extractJo(f));
			}
		}
		
		// An empty list covers a cancelled chooser, an empty selection and folders with no matches
		// alike: the user is warned and nothing is opened.
		if (joFiles.isEmpty()) {
			FJLabel label = new FJLabel();
			label.setText("No .jo files found in the selection made.");
			List<Component> componentList = new ArrayList<>();
			componentList.add(label);
			JOptionPane.showMessageDialog(null, componentList.toArray(), getName() + " version " + getVersion(), JOptionPane.WARNING_MESSAGE, getHiResIcon());
			return false;
		}
		
		// show the user what will be processed.
		String toolTip = "Listing the .jo files that will be processed.";
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setToolTipText(toolTip);
		List<String> joPaths = new ArrayList<>(joFiles.size());
		for (File f : joFiles) {
			joPaths.add(f.getAbsolutePath());
		}
		JList<String> pathList = new JList<>(joPaths.toArray(new String[joPaths.size()]));
		scrollPane.setViewportView(pathList);
		pathList.setLayoutOrientation(JList.VERTICAL);
		scrollPane.setMaximumSize(new Dimension(200,300));
		FJLabel label = new FJLabel();
		label.setText("The following " + joFiles.size() + " .jo files will be processed.");
		label.setToolTipText(toolTip);
		List<Component> componentList = new ArrayList<>(2);
		componentList.add(label);
		componentList.add(scrollPane);
		
		// Only OK proceeds. Cancel or closing the dialog returns false without opening any file.
		int option = JOptionPane.showConfirmDialog(null, componentList.toArray(), getName() + " version " + getVersion(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, getHiResIcon());
		if (option == JOptionPane.OK_OPTION) {
			// proceed
			int i = 0;
			// The counter i rises only when open, save and close all return without an exception.
			// A failing file is skipped silently, so with 5 files where 1 fails to open, the
			// message reports 4.
			for (File f : joFiles) {
				try {
					System.out.println("Opening and converting " + f.getAbsolutePath());
					// A result that is not a Workspace throws ClassCastException, which is caught
					// like any other failure for that file.
					Workspace workspace = (Workspace) FJApplication.getInstance().openWorkspace(f);
					workspace.getDoc().save();
					
					System.out.println("Saved " + workspace.getDocName());
					// Closing each workspace after it is saved releases its window and its
					// registration before the next file is opened.
					closeWSWithoutPromot(workspace);
					i++;
				} catch (Exception e) {
					// skip workspaces that fail to convert
				}
			}
			// The count shown is the value of i from the loop above.
			FJLabel labeldone = new FJLabel();
			labeldone.setText("Done. " + i + " .jo workspaces converted to .wsp; please review the results as not all aspects of a .jo file are currently convertable to .wsp.");
			List<Component> componentListDone = new ArrayList<>();
			componentListDone.add(labeldone);
			JOptionPane.showMessageDialog(null, componentListDone.toArray(), getName() + " version " + getVersion(), JOptionPane.ERROR_MESSAGE, getHiResIcon());
		} else {
			return false;
		}
		return false; // always nothing to show to user from here.
	}
	
	/**
	 * Fetches the frame before removing dependents, then hides and disposes it, and finally
	 * unregisters the workspace from the application. Exceptions are ignored, so a failed close
	 * does not stop the batch or the count.
	 */
	private void closeWSWithoutPromot(Workspace workspace) {
		try {
			JFrame jframe = workspace.getFrame();
			workspace.removeAllDependentsForClose();
			if (jframe != null) {
				jframe.setVisible(false);
				jframe.dispose();
			}
			FJApplication.getInstance().removeWorkspace(workspace);
		} catch (Exception e) {
			// on close, we don't care
		}
	}

	@Override
	public ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File sampleFile, File outputFolder) {
		// does nothing
		return null;
	}
	
    /**
     * Builds a chooser from the request and returns null if the user does not approve or if the
     * dialog cannot be run on the event thread. Otherwise it returns every selected file in
     * multi-select open mode, or a one-element list in other modes.
     */
    public static List<File> browseForFiles(final FileChooserRequest request) {
        final FJFileChooser chooser = new FJFileChooser();
        chooser.setDialogTitle(request.getTitle().lookup());
        File directory = null;
        // A start location that is a file is replaced by its parent folder. If no location was
        // set, the chooser falls back to the user.home property.
        if (request.startLocation instanceof LocalFile) {
            directory = ((LocalFile) request.startLocation).getLocalFile();
            if (directory.isFile()) {
                directory = directory.getParentFile();
            }
        }
        if (directory == null) {
            directory = new File(System.getProperty("user.home"));
        }
        chooser.setCurrentDirectory(directory);

        // In save mode the list shows only directories, the request's filter becomes the save
        // filter, and the accept-all filter is removed.
        if (request.saveFile) {
            chooser.setFileFilter(new FileFilter() {
                public String getDescription() {
                    return "";
                }

                public boolean accept(File f) {
                    return f.isDirectory();
                }
            });
            chooser.setSaveFilter(request.filter);
            chooser.setAcceptAllFileFilterUsed(false);
        } else {
            chooser.setFileFilter(request.filter);
        }

        // directoriesOnly is checked last, so it wins when both flags are set; this plugin's
        // request gives DIRECTORIES_ONLY.
        int mode = JFileChooser.FILES_AND_DIRECTORIES;
        if (request.filesOnly) {
            mode = JFileChooser.FILES_ONLY;
        }
        if (request.directoriesOnly) {
            mode = JFileChooser.DIRECTORIES_ONLY;
        }
        chooser.setFileSelectionMode(mode);
        chooser.setMultiSelectionEnabled(request.multiple);

        if (request.approveButton != null) {
            chooser.setApproveButtonText(request.getApproveButton().lookup());
        }

        if (request.saveFile && !StringUtil.isEmpty(request.defaultFilename)) {
            chooser.setSelectedFile(new File(directory, request.defaultFilename));
        }

        int result;
        // The dialog must run on the event thread. Off that thread, invokeAndWait blocks the
        // caller until the dialog closes, and the AtomicInteger carries the result out of the
        // Runnable.
        if (SwingUtilities.isEventDispatchThread()) {
            result = request.saveFile ? chooser.showSaveDialog(request.parentComponent)
                    : chooser.showOpenDialog(request.parentComponent);
        } else {
            final AtomicInteger aResult = new AtomicInteger();
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        aResult.set(request.saveFile ? chooser.showSaveDialog(request.parentComponent)
                                : chooser.showOpenDialog(request.parentComponent));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            result = aResult.get();
        }
        if (result != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        if (request.multiple && !request.saveFile) {
            return Arrays.asList(chooser.getSelectedFiles());
        }

        // In single-selection modes only one file is returned; in save mode its parent directory
        // is created if it does not exist.
        File file = chooser.getSelectedFile();
        if (request.saveFile && request.saveFile) {
            FileUtil.ensureParentExists(file);
        }
        return Arrays.asList(file);

    }
}
