package com.treestar.lib.logging;

/**
 * Stand-in of the host's SimpleLoggable: one logged action (name, value, detail).
 */
public class SimpleLoggable {
	public final String name, value, detail;

	public SimpleLoggable(String name, String value, String detail) {
		this.name = name;
		this.value = value;
		this.detail = detail;
	}

	@Override
	public String toString() {
		return name + "=" + value + (detail.isEmpty() ? "" : " (" + detail + ")");
	}
}
