package com.bdrc.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in of the cloud client's organisation: a folder directly inside the local cloud folder.
 */
public class BDRC_Organization extends AbstractBDRC_Object {

	public BDRC_Organization(String id, String name) {
		super(id, name);
	}

	/**
	 * The projects of this organisation: its sub-folders.
	 */
	public List<BDRC_Project> getProjects() {
		List<BDRC_Project> result = new ArrayList<BDRC_Project>();
		File[] files = getCloudFile().listFiles(File::isDirectory);
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				result.add(new BDRC_Project(id + "/" + f.getName(), f.getName()));
			}
		}
		return result;
	}
}
