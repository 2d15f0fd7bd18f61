package com.treestar.fensaza.engine.auth.fjcloud;

/**
 * Stand-in of the host's cloud account state: the outcome of the last cloud sign-in (an empty
 * error code when signed in). The stand-in has no demo accounts.
 */
public class CloudAuthInfo {

	private static final CloudAuthInfo instance = new CloudAuthInfo();
	private String cloudErrorCode = "";

	public static CloudAuthInfo getInstance() {
		return instance;
	}

	/**
	 * The error code of the last cloud sign-in, empty when it succeeded.
	 */
	public String getCloudErrorCode() {
		return cloudErrorCode;
	}

	/**
	 * Records the outcome of a cloud sign-in.
	 */
	public void setCloudErrorCode(String code) {
		cloudErrorCode = code == null ? "" : code;
	}

	/**
	 * Whether the account is a demo account that must first be activated (never, in the stand-in).
	 */
	public boolean isDemoMode() {
		return false;
	}
}
