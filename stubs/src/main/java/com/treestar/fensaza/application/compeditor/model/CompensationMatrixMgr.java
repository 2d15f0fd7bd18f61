package com.treestar.fensaza.application.compeditor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host's list of the compensation matrices of a workspace.
 */
public class CompensationMatrixMgr {

	private final List<CompensationMatrix> fMatrices = new ArrayList<>();

	/**
	 * Returns the matrices (the live list).
	 */
	public List<CompensationMatrix> getMatrices() {
		return fMatrices;
	}

	/**
	 * Adds a matrix.
	 */
	public void addMatrix(CompensationMatrix matrix) {
		fMatrices.add(matrix);
	}
}
