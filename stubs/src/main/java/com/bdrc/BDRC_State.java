package com.bdrc;

import com.bdrc.gui.panel.BDRC_FileBrowserPanel;
import com.bdrc.model.AbstractBDRC_Object;
import com.bdrc.model.BDRC_File;
import com.bdrc.model.BDRC_Organization;
import com.bdrc.model.BDRC_Project;
import com.bdrc.model.BDRC_User;
import com.bdrc.model.BDRC_Workflow;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in of the cloud client's browsing state: the user's organisations (the folders of the local
 * cloud folder) and the selected organisation, project, workflow, folder path and file or folder.
 * Panels registered for events are updated when a selection is set with notify true.
 */
public class BDRC_State {

	private static BDRC_User user = null;

	private final List<BDRC_Organization> organizations = new ArrayList<BDRC_Organization>();
	private final List<BDRC_FileBrowserPanel> listeners = new ArrayList<BDRC_FileBrowserPanel>();
	private BDRC_Organization selectedOrganization;
	private BDRC_Project selectedProject;
	private BDRC_Workflow selectedWorkflow;
	private AbstractBDRC_Object selectedFileOrFolder;
	private String selectedFolderPath = "/";

	/**
	 * The signed-in user, null before sign-in.
	 */
	public static BDRC_User getUser() {
		return user;
	}

	public static void setUser(BDRC_User u) {
		user = u;
	}

	public List<BDRC_Organization> getOrganizations() {
		return organizations;
	}

	/**
	 * Reads the organisations of the signed-in user: the folders of the cloud folder.
	 */
	public void fetchUserOrganizations(CloudAuthInfoInterface authInfo) {
		organizations.clear();
		if (user == null || (authInfo != null && !authInfo.canConnectToCloud())) {
			return;
		}
		File[] folders = BDRC_API.getCloudFolder().listFiles(File::isDirectory);
		if (folders == null) {
			return;
		}
		Arrays.sort(folders);
		for (File f : folders) {
			organizations.add(new BDRC_Organization(f.getName(), f.getName()));
		}
	}

	/**
	 * The fetched organisation with the id, or null.
	 */
	public BDRC_Organization findOrganization(String id) {
		for (BDRC_Organization org : organizations) {
			if (org.getId().equals(id)) {
				return org;
			}
		}
		return null;
	}

	public BDRC_Organization getSelectedOrganization() {
		return selectedOrganization;
	}

	public void setSelectedOrganization(BDRC_Organization org, CloudAuthInfoInterface authInfo, boolean notify) {
		if (org != selectedOrganization) {
			selectedProject = null;
			selectedWorkflow = null;
			selectedFileOrFolder = null;
			selectedFolderPath = "/";
		}
		selectedOrganization = org;
		fireChanged(notify);
	}

	public BDRC_Project getSelectedProject() {
		return selectedProject;
	}

	public void setSelectedProject(BDRC_Project project, CloudAuthInfoInterface authInfo, boolean notify) {
		selectedProject = project;
		if (project != null) {
			selectedWorkflow = null;
		}
		selectedFileOrFolder = null;
		selectedFolderPath = "/";
		fireChanged(notify);
	}

	public BDRC_Workflow getSelectedWorkflow() {
		return selectedWorkflow;
	}

	public void setSelectedWorkflow(BDRC_Workflow workflow, CloudAuthInfoInterface authInfo, boolean notify) {
		selectedWorkflow = workflow;
		if (workflow != null) {
			selectedProject = null;
		}
		selectedFileOrFolder = null;
		selectedFolderPath = "/";
		fireChanged(notify);
	}

	public String getSelectedFolderPath() {
		return selectedFolderPath;
	}

	public AbstractBDRC_Object getSelectedFileOrFolder() {
		return selectedFileOrFolder;
	}

	/**
	 * Selects a file or folder; the folder path becomes the folder's own path, or the path of the
	 * folder holding the file.
	 */
	public void setSelectedFileOrFolder(AbstractBDRC_Object obj, CloudAuthInfoInterface authInfo, boolean notify) {
		selectedFileOrFolder = obj;
		if (obj instanceof BDRC_File) {
			selectedFolderPath = ((BDRC_File) obj).getFilePath();
		} else if (obj != null) {
			selectedFolderPath = obj.getFolderPath();
		}
		fireChanged(notify);
	}

	/**
	 * The panel is updated when selections change.
	 */
	public void registerForEvents(BDRC_FileBrowserPanel panel) {
		if (!listeners.contains(panel)) {
			listeners.add(panel);
		}
	}

	/**
	 * The panel is no longer updated.
	 */
	public void unregisterForEvents(BDRC_FileBrowserPanel panel) {
		listeners.remove(panel);
	}

	private void fireChanged(boolean notify) {
		if (notify) {
			for (BDRC_FileBrowserPanel panel : new ArrayList<BDRC_FileBrowserPanel>(listeners)) {
				panel.updateSelections();
			}
		}
	}
}
