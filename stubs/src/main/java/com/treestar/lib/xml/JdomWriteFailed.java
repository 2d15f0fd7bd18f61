package com.treestar.lib.xml;

/**
 * Stand-in of the host's exception for a failed XML write.
 */
public class JdomWriteFailed extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Makes the exception with a message and cause.
	 */
	public JdomWriteFailed(String message, Throwable cause) {
		super(message, cause);
	}
}
