package com.bdrc;

import java.io.File;

import org.json.JSONObject;

/**
 * Stand-in of the cloud client's request result: the JSON answer or the downloaded file.
 */
public class BDRC_HttpResult {

	public JSONObject responseJSON = null;
	public boolean success = false;
	public File downloadedFile = null;
}
