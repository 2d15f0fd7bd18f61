package com.bd.fensaza.plugins.ns_plugins_common;

import com.treestar.fensaza.main.Main;

import java.io.IOException;

/**
 * Launches FensaZa for debugging.
 */
public class RunFensaZaTest {
	/**
	 * Launches FensaZa the same way main does, without declaring its checked exceptions.
	 */
	public void testThis() {
		Main.main(new String[0]);
	}

	public void setUp() {
	}

	public void tearDown() {
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		Main.main(args);
	}
}
