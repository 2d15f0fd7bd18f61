package com.bdrc.model;

/**
 * Stand-in of the cloud client's folder: a folder inside a project of the local cloud folder.
 */
public class BDRC_Folder extends AbstractBDRC_Object {

	public BDRC_Folder(String id, String name) {
		super(id, name);
	}

	@Override
	public boolean isFolder() {
		return true;
	}
}
