package com.fensaza.plugins.hyperfinder.util;

import com.bd.fensaza.plugins.ns_plugins_common.Config;

import java.awt.Color;

public class HyperfinderConfig extends Config{
	
	// singleton config - please, do not update this value
	private final static HyperfinderConfig instance = new HyperfinderConfig();
	/**
	 * One shared instance is created at class load; fields are final, so callers read constants
	 * rather than reconfigure.
	 */
	public static HyperfinderConfig getInstance(){ return instance;}
	
	
	final public int BIAXIAL_PLOT_SIZE = 400;
	final public boolean DO_INIT_GATE_BOUNDARY_EXPANSION = true;
	final public double VALIDATION_SET_SIZE = 0.3;
	
	
	final public int POLYTOPE_DIM_CONSTRAINT_MAX_NUM_DIMENSIONS = 2;
	/**
	 * Static, unlike most fields here, so it can be read without the instance.
	 */
	public static final int POLYTOPE_FACET_MAX_DIM = 2; // Facets with more dimensions will not be computed (e.g. 2 = triangle in XYZ).
	
	// Colors
	final public Color INITIAL_GATE_COLOR = new Color(50,150,255, 232);
	final public Color OPTIMIZED_GATE_COLOR = new Color(250,120,0, 232);
	final public Color OLD_GATE_COLOR = new Color(0,0,200,50);
	final public Color TRAINING_SET_DOT_COLOR =  new Color(0,200,0,200); 
	final public Color VALIDATION_SET_DOT_COLOR = new Color(200,0,0,200); 
	final public int BIAXIAL_PLOT_DOT = 1;
	public final int MAX_PAINT_SUBSET = 10000;
	public final String HYPERFINDER_GATE_PREFIX = "HyFi_";
	
	/// population indices
	
	final public int POP_INDEX_BG_TRAINING = 0;
	final public int POP_INDEX_TARGET_TRAINING = 1;
	final public int POP_INDEX_TARGET_VALIDATION = 2;
	final public int POP_INDEX_BG_VALIDATION = 3;
	
	
	/// Boundary optimization/validation top-bottom switch
	
	public static boolean DO_BOUNDARY_OPTIMIZATION = true;
	
	final public int biaxialPlotsPerRow = 4;
	
	
	// gate optimization parameters
	final public double initLearningRate = 0.5;
	final public double learningRateDecayConstant = 0.033;
	public static final double HyperboxExpansionCoeff = 1.3;
	
	final public int NUM_POLYGON_VERTICES = 32; // number of vertices for one polygon
	
	final public double MIN_RECALL = 0.995; // used for background subset estimation (only)
	
	// Data preprocessing
	
	final public double ellipseFittingFilteringQuantile = 0.05;
	
	final public double BIAXIAL_AUTOSCALE_LOWER_QUANTILE = 0.0001;
	final public double BIAXIAL_AUTOSCALE_UPPER_QUANTILE = 0.9999;
	final public double BIAXIAL_AUTOSCALE_MARGIN = 0.1;
	
	
	// Logic core
	
	final public int FMEAS_FRACTIONS = 10000;
	
	final public int PROGRESS_COUNTER_CLASSIFIER_REPORT_MAX_VALUE = 100; // progress maximum while the polytope classifier reports its F-score
	
	final public int DEFAULT_NUM_GATES = 8;
	
	
	
	final public double MIN_FMEAS_IMPROVEMENT = 0.01; // refine will be abandoned if objective function value has not been improved
	
	// Development parameters
	
	final public boolean HYPERGATE_AGGRESSIVE_DIM_ELIMINATION = false; // Apply better dim elimination policy by considering all possible mutations's outcome.
	
	final public boolean ATTEMPT_REMOVE_GATES_DURING_OPTIMIZATION = true; // when set to false - no gates will be removed ever
	
	
	// FMeas stopping condition
	final public int FMEAS_HISTORY_BATCH_SIZE = 5;
	final public double FMEAS_MIN_DELTA = 0.001;
	
	
	final public double polygonCarvingExpansionCoeff = 1.01;
	
	/**
	 * A boxed Boolean, so comparing it with == against another Boolean tests identity, not value.
	 */
	final public  Boolean TEST_MODE = false;
}
