/*
 * Unchecked exception that carries only a message string.
 */
package com.bd.fensaza.plugins.ns_plugins_common.flann.exception;

public class ExceptionFLANN extends RuntimeException {
	public ExceptionFLANN(String err) {
		super(err);
	}
	
}
