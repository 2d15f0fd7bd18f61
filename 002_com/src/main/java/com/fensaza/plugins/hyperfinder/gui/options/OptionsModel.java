package com.fensaza.plugins.hyperfinder.gui.options;

import com.treestar.fensaza.core.nodes.PopNode;

import java.util.List;

/**
 * The OptionsModel contains the data required for HyperFinder algorithm.
 * It contains data such as parameters that will be used, the target population and the initial settings 
 * for the algorithm.
 * It also provides the getters for the model parameters.
 * This model is the initial setup for HyperFinder algorithm.
 */
public class OptionsModel {
	/**
	 * Holds one set of user choices for a run. Lists and arrays are stored as passed, not copied,
	 * so callers share them.
	 */
	private List<String> selectedParameters;
	private double beta;
	private int subsamplingLimit;
	private int maxNumGates;
	private PopNode targetPopulation;
	/**
	 * Per-event membership of the target population, taken from the classification map; null if
	 * the target had no entry.
	 */
	private int[] targetPopMembership;
	/**
	 * Final, so the gate boundary optimization choice cannot change after construction, unlike the
	 * target population, which has a setter.
	 */
	private final boolean doGateBoundaryOptimization;
	private PopNode parentPopulation;
	private int[] parentPopMembership;
	private Initialization initialization;
	
	public boolean doGateBoundaryOptimization() {
		return this.doGateBoundaryOptimization;
	}
	
	
	public PopNode getParentPopulation() {
		return parentPopulation;
	}

	public int[] getParentPopMembership() {
		return parentPopMembership;
	}

	public void setTargetPopulation(PopNode targetPopulation) {
		this.targetPopulation = targetPopulation;
	}

	public int getMaxNumGates() {
		return maxNumGates;
	}


	public int[] getTargetPopMembership() {
		return targetPopMembership;
	}


	public PopNode getTargetPopulation() {
		return targetPopulation;
	}


	/**
	 * The initial gate shape chosen in the view: POLYGON for convex polygons, HYPERBOX for
	 * hyper-rectangle, POLYTOPE for hyperpolytope.
	 */
	public static enum Initialization {
		POLYGON,
		HYPERBOX,
		POLYTOPE
	}


	public double getBeta() {
		return beta;
	}


	public Initialization getInitialization() {
		return initialization;
	}


	public List<String> getSelectedParameters() {
		return selectedParameters;
	}


	public int getSubsamplingLimit() {
		return subsamplingLimit;
	}

	public OptionsModel(List<String> selectedParameters, double beta, int subsamplingLimit, Initialization initialization, int maxNumGates, PopNode targetPop, int[] targetPopMembership, PopNode parentPopulation, int[] parentPopMembership, boolean doGateBoundaryOptimization) {
		this.selectedParameters = selectedParameters;
		this.beta = beta;
		this.subsamplingLimit = subsamplingLimit;
		this.initialization = initialization;
		this.maxNumGates = maxNumGates;
		this.targetPopulation = targetPop;
		this.targetPopMembership = targetPopMembership;
		this.parentPopMembership = parentPopMembership;
		this.parentPopulation = parentPopulation;
		this.doGateBoundaryOptimization = doGateBoundaryOptimization;
	}
}
