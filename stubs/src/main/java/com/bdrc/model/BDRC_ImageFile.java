package com.bdrc.model;

/**
 * Stand-in of the cloud client's image file: an image in the local cloud folder, known by its id,
 * or by a download URL (an image of a CVW file, see BDRC_API#submitGetImagePresignedDownloadURLRequest).
 */
public class BDRC_ImageFile extends BDRC_File {

	protected String url;

	public BDRC_ImageFile(String id, String name, String url) {
		super(id, name, "", "", "", "");
		this.url = url == null ? "" : url;
	}

	public String getURL() {
		return url;
	}
}
