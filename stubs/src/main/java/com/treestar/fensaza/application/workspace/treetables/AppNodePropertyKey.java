package com.treestar.fensaza.application.workspace.treetables;

/**
 * Stand-in of the host's key of a column of the workspace's tree table (the property of a node it shows).
 */
public class AppNodePropertyKey {
}
