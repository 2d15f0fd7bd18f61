package com.fensaza.bdrc;

import com.bdrc.BDRC_API;
import com.bdrc.CloudAuthInfoInterface;
import com.bdrc.model.BDRC_File;
import com.fensaza.envoyintegration.BDRCUriManager;
import com.fensaza.envoyintegration.EnvoyUtil;
import com.treestar.fensaza.engine.auth.fjcloud.CloudAuthInfo;

import java.io.File;

/**
 * Stand-in of the host's cloud sign-in information for plug-ins: sign-in through
 * {@link EnvoyUtil#authenticateEnvoy()}, downloads unpacked by {@link BDRCUriManager}, the cloud
 * reachable when the local cloud folder exists, and the last error details. Keeps no secret.
 */
public class FensaZa_CloudAuthInfo implements CloudAuthInfoInterface {

	protected int connectionTimeout = 30000;
	protected String cloudErrorCode = "";
	protected String cloudErrorMessage = "";
	protected String cloudErrorURL = "";
	private final StringBuilder userMessage = new StringBuilder();

	/**
	 * Shows the sign-in dialog; true when signed in.
	 */
	public boolean openLoginDialog() {
		EnvoyUtil.getInstance().authenticateEnvoy();
		return CloudAuthInfo.getInstance().getCloudErrorCode().isEmpty();
	}

	/**
	 * Where a downloaded cloud file is saved: its unpacking place.
	 */
	public File getLocalDownloadFile(BDRC_File obj) {
		return new File(BDRCUriManager.getLocalUnpackingFile(obj));
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int newTimeout) {
		connectionTimeout = newTimeout;
	}

	/**
	 * How often a failed request is tried.
	 */
	public int getMaxNumRetries() {
		return 1;
	}

	public boolean canConnectToCloud() {
		return canConnectToCloudInterval();
	}

	/**
	 * True when the cloud (the local cloud folder) can be reached.
	 */
	public boolean canConnectToCloudInterval() {
		return BDRC_API.getCloudFolder().isDirectory();
	}

	/**
	 * Keeps the error code, message and URL; the user message is added with
	 * {@link #appendToUserMessage(String)}.
	 */
	public void setCloudErrorInfo(String errorCode, String errorMessage, String errorURL, String userMsg) {
		cloudErrorCode = errorCode == null ? "" : errorCode;
		cloudErrorMessage = errorMessage == null ? "" : errorMessage;
		cloudErrorURL = errorURL == null ? "" : errorURL;
	}

	/**
	 * Adds a line to the message kept for the user.
	 */
	public void appendToUserMessage(String msg) {
		if (userMessage.length() > 0) {
			userMessage.append('\n');
		}
		userMessage.append(msg);
	}
}
