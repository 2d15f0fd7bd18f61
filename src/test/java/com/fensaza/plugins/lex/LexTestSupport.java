package com.fensaza.plugins.lex;

import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.fensaza.core.nodes.PopNode;

/**
 * Shared checks of the Lex plugin tests.
 */
class LexTestSupport {

	/**
	 * Waits (up to 6 s) until no plugin node is left under the population; tells whether none is.
	 */
	static boolean pluginNodeRemoved(PopNode pop) throws InterruptedException {
		for (int i = 0; i < 60; i++) {
			boolean found = false;
			for (AppNode n : pop.getChildren()) {
				found |= n.isExternalPopNode();
			}
			if (!found) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}
}
