package com.bdrc.model;

import java.io.File;

/**
 * Stand-in of the cloud client's file: a file in the local cloud folder. A file made by the code
 * with an empty id is found by its organisation, parent (project id), folder path and name.
 */
public class BDRC_File extends AbstractBDRC_Object {

	protected String groupId;
	protected String organizationId;
	protected String parentId;
	protected String path;
	protected AbstractBDRC_Object parent;

	public BDRC_File(String id, String name, String groupId, String orgId, String parentId, String path) {
		super(id, name);
		this.groupId = groupId == null ? "" : groupId;
		this.organizationId = orgId == null ? "" : orgId;
		this.parentId = parentId == null ? "" : parentId;
		this.path = path == null ? "" : path;
	}

	@Override
	public boolean isFile() {
		return true;
	}

	/**
	 * The folder path (inside the project) that holds this file.
	 */
	public String getFilePath() {
		return path;
	}

	@Override
	public String getOrganizationId() {
		return organizationId.isEmpty() ? super.getOrganizationId() : organizationId;
	}

	/**
	 * The project, workflow or folder holding the file, when known.
	 */
	public AbstractBDRC_Object getParent() {
		return parent;
	}

	public void setParent(AbstractBDRC_Object parent) {
		this.parent = parent;
	}

	/**
	 * Whether the file is an image (TIFF, PNG or JPEG).
	 */
	public boolean isImageFile() {
		String n = name.toLowerCase();
		return n.endsWith(".tiff") || n.endsWith(".tif") || n.endsWith(".png") || n.endsWith(".jpg");
	}

	@Override
	public File getCloudFile() {
		if (!id.isEmpty()) {
			return super.getCloudFile();
		}
		String projectId = parentId.contains("/") ? parentId : organizationId + "/" + parentId;
		return new File(new File(new AbstractBDRC_Object(projectId, "").getCloudFile(), path), name);
	}

	@Override
	protected String getProjectId() {
		return id.isEmpty() ? parentId : super.getProjectId();
	}
}
