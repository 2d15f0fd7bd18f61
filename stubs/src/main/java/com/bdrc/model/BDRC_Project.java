package com.bdrc.model;

/**
 * Stand-in of the cloud client's project: a folder directly inside an organisation folder.
 */
public class BDRC_Project extends AbstractBDRC_Object {

	public BDRC_Project(String id, String name) {
		super(id, name);
	}

	@Override
	public boolean isProject() {
		return true;
	}

	/**
	 * The group of a project is its organisation.
	 */
	public String getGroupId() {
		return getOrganizationId();
	}
}
