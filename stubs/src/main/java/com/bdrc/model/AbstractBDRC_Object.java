package com.bdrc.model;

import com.bdrc.BDRC_API;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in of the cloud client's base object (organisation, project, workflow, folder or file).
 * The "cloud" is a local folder (see {@link BDRC_API#getCloudFolder()}): an object's id is its path
 * relative to that folder, with '/' separators ("org/project/folder/file.csv").
 */
public class AbstractBDRC_Object {

	protected String id;
	protected String name;

	public AbstractBDRC_Object(String id, String name) {
		this.id = id == null ? "" : id;
		this.name = name == null ? "" : name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isFile() {
		return false;
	}

	public boolean isFolder() {
		return false;
	}

	public boolean isProject() {
		return false;
	}

	public boolean isWorkflow() {
		return false;
	}

	/**
	 * The folder or file in the cloud folder that this object stands for.
	 */
	public File getCloudFile() {
		return new File(BDRC_API.getCloudFolder(), id);
	}

	/**
	 * Path of this object inside its project, "/" for the project itself.
	 */
	public String getFolderPath() {
		String[] parts = id.split("/");
		StringBuilder path = new StringBuilder();
		for (int i = 2; i < parts.length; i++) {
			path.append('/').append(parts[i]);
		}
		return path.length() == 0 ? "/" : path.toString();
	}

	/**
	 * The files directly in this object's folder, sorted by name.
	 */
	public List<BDRC_File> getFiles() {
		List<BDRC_File> result = new ArrayList<BDRC_File>();
		for (File f : listSorted()) {
			if (f.isFile()) {
				BDRC_File file = new BDRC_File(id + "/" + f.getName(), f.getName(), getOrganizationId(), getOrganizationId(), getProjectId(), getFolderPath());
				file.setParent(this);
				result.add(file);
			}
		}
		return result;
	}

	/**
	 * The folders directly in this object's folder, sorted by name.
	 */
	public List<BDRC_Folder> getFolders() {
		List<BDRC_Folder> result = new ArrayList<BDRC_Folder>();
		for (File f : listSorted()) {
			if (f.isDirectory()) {
				result.add(new BDRC_Folder(id + "/" + f.getName(), f.getName()));
			}
		}
		return result;
	}

	/**
	 * First segment of the id: the organisation.
	 */
	public String getOrganizationId() {
		int index = id.indexOf('/');
		return index < 0 ? id : id.substring(0, index);
	}

	/**
	 * First two segments of the id: the project (or workflow).
	 */
	protected String getProjectId() {
		String[] parts = id.split("/");
		return parts.length < 2 ? id : parts[0] + "/" + parts[1];
	}

	private List<File> listSorted() {
		File[] files = getCloudFile().listFiles();
		if (files == null) {
			return new ArrayList<File>();
		}
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	@Override
	public String toString() {
		return name;
	}
}
