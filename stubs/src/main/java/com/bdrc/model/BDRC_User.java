package com.bdrc.model;

/**
 * Stand-in of the cloud client's signed-in user: only a name; no password or token is kept.
 */
public class BDRC_User {

	private final String username;

	public BDRC_User(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}
}
