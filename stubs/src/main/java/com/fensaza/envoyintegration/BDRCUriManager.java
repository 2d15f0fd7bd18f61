package com.fensaza.envoyintegration;

import com.bdrc.model.BDRC_File;

import java.io.File;

/**
 * Stand-in of the host's cloud file places: where a cloud file is unpacked when nothing else is
 * asked for. The folder is the system property {@code bdrc.download.folder}, by default
 * {@code BDRC_Downloads} in the temporary folder; below it the file keeps its cloud path.
 */
public class BDRCUriManager {

	public static String getLocalUnpackingFile(BDRC_File file) {
		String root = System.getProperty("bdrc.download.folder", new File(System.getProperty("java.io.tmpdir"), "BDRC_Downloads").getAbsolutePath());
		String path = file.getId().isEmpty() ? file.getOrganizationId() + "/" + file.getFilePath() + "/" + file.getName() : file.getId();
		return new File(root, path).getAbsolutePath();
	}
}
