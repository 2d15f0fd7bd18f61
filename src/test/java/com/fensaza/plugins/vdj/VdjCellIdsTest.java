package com.fensaza.plugins.vdj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.fensaza.plugins.vdj.utilities.seqgeq.CellIdsUtilities;

/**
 * Cell ids of concatenated samples carry a sample prefix that the vendor files do not.
 */
class VdjCellIdsTest {

	@Test
	void prefixIsCutOffTheCellId() {
		// Everything up to the last underscore is cut off. With no underscore the result is null.
		assertEquals("AAACCTGAGAAGGCCT-1", CellIdsUtilities.getConcatenatedPrefix("S2_AAACCTGAGAAGGCCT-1"));
		assertEquals("12345", CellIdsUtilities.getConcatenatedPrefix("Run1_S2_12345"));
		assertNull(CellIdsUtilities.getConcatenatedPrefix("12345"));
	}
}
