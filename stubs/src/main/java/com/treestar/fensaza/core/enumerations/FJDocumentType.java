package com.treestar.fensaza.core.enumerations;

/**
 * Stand-in of the host's output document types (of tables and layouts).
 */
public enum FJDocumentType {
	CSV, TXT, HTML, PDF, PNG
}
