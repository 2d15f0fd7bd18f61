package com.bdrc.model;

/**
 * Stand-in of the cloud client's plain file description, made by the code from ids it keeps.
 */
public class SimpleBDRC_File extends BDRC_File {

	public SimpleBDRC_File(String id, String name, String groupId, String orgId, String parentId, String path) {
		super(id, name, groupId, orgId, parentId, path);
	}
}
