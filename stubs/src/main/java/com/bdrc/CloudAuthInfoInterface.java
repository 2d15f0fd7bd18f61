package com.bdrc;

import com.bdrc.model.BDRC_File;

import java.io.File;

/**
 * Stand-in of the cloud client's sign-in information: what the client asks of the program that
 * uses it (sign-in dialog, download place, time-outs, error details). Keeps no secret.
 */
public interface CloudAuthInfoInterface {

	/**
	 * Shows the sign-in dialog; true when signed in.
	 */
	boolean openLoginDialog();

	/**
	 * Where a downloaded cloud file is saved.
	 */
	File getLocalDownloadFile(BDRC_File obj);

	int getConnectionTimeout();

	void setConnectionTimeout(int newTimeout);

	int getMaxNumRetries();

	boolean canConnectToCloud();

	void setCloudErrorInfo(String errorCode, String errorMessage, String errorURL, String userMsg);
}
