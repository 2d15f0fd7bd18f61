package com.bdrc.comms;

import com.bdrc.model.BDRC_File;

import java.io.File;

/**
 * Stand-in of the cloud client's download/upload answer.
 */
public class BDRC_Response {

	public boolean success = false;
	public BDRC_File uploadedFile = null;
	public File downloadedFile = null;

	/**
	 * The local copy of a downloaded file, null when the download failed.
	 */
	public File getDownloadedFile() {
		return downloadedFile;
	}
}
