/*
 * Runs one complete gate search. It checks and clears a shared interlock, then builds an initial
 * GatingStrategy by one of three methods chosen by the init option. It can then run a global
 * boundary optimization, restoring the earlier gate shapes if the training F-measure drops. Next
 * it runs a leave-one-out check on each gate, clears the saved old polygons, and reports the final
 * validation F-measure to the progress controller. The constructor only stores its inputs; each
 * invoke call creates new builder and optimizer objects.
 */
package com.fensaza.plugins.hyperfinder.algorithms;

import com.fensaza.plugins.hyperfinder.classifiers.hyperbox.HyperboxOptimizationAlgorithm;
import com.fensaza.plugins.hyperfinder.classifiers.polytope.PolytopeTraining;
import com.fensaza.plugins.hyperfinder.gui.gatingstrategy.GatingStrategyControllerFX;
import com.fensaza.plugins.hyperfinder.gui.options.OptionsModel;
import com.fensaza.plugins.hyperfinder.gui.progress.ProgressControllerFX;
import com.fensaza.plugins.hyperfinder.util.HyperfinderConfig;
import com.fensaza.plugins.hyperfinder.util.RecalculationInterlock;

import java.io.IOException;
import java.util.Arrays;

public class HyperFinderAlgorithm {
	private ProgressControllerFX progress;
	private GatingStrategyControllerFX gsController;
	private SequentialGateBuilder sgb;
	private GateBoundaryOptimization gbo;
	private HyperboxOptimizationAlgorithm hypergate;
	private Binner binner;
	private OptionsModel.Initialization init;
	private int maxNumGates;

	public HyperFinderAlgorithm (ProgressControllerFX            progress,
	                             GatingStrategyControllerFX gatingStrategyController,
	                             Binner                           binner,
	                             OptionsModel.Initialization init,
	                             int maxNumGates) {
		this.progress = progress;
		this.gsController = gatingStrategyController;
		this.binner = binner;
		this.maxNumGates = maxNumGates;
		this.init = init;

	}

	public GatingStrategy invoke() throws IOException, InterruptedException {

		System.out.println("HyperFinderAlgorithm::invokeAlgorithm , instance:" + this);


		// When the interlock is not ready, the method returns null before touching progress, so
		// callers must handle a null strategy.
		if (RecalculationInterlock.isReadyToRun() == false){
			System.out.println("HyperFinderAlgorithm::invokeAlgorithm: refusing to recalculate, returing null GatingStrategy");
			return null;
		}
		// The flag is cleared before any work starts, so a second call made during this run
		// returns null.
		RecalculationInterlock.setReadyToRun(false);
		
		sgb = new SequentialGateBuilder();
		hypergate = new HyperboxOptimizationAlgorithm();
		gbo = new GateBoundaryOptimization();

		GatingStrategy gatingStrategy = null;
		progress.setStatus("Initializing");

		progress.setIndeterminate(true);

		System.out.println("HyperFinderAlgorithm::invoke starting on " + Thread.currentThread().getName());
		
		boolean test = false;
		FStats fStats = null;
		progress.setStatus("Building gates...");
		// Each method receives maxNumGates as the limit on how many gates it produces.
		switch (init) {
		case HYPERBOX:
			gatingStrategy = hypergate.findGates(binner, progress, gsController, maxNumGates);
			break;

		case POLYGON:
			gatingStrategy = sgb.findGates(binner, progress, gsController, HyperfinderConfig.getInstance().NUM_POLYGON_VERTICES, maxNumGates);
			break;


		case POLYTOPE:
			
			System.out.println("Starting Polytope training");
			// The polytope path first builds candidate gates, then passes them to the sequential
			// builder's greedy selection.
			PolygonGateResult[] pgr = PolytopeTraining.prebuildGates(binner, progress);
			System.out.println("Polytope training returned " + pgr.length + " candidate gates");
			gatingStrategy = sgb.selectGatesByGreedyImprovement(pgr, binner, progress, gsController, maxNumGates);
			break;


		default:
			throw new IllegalArgumentException("Unrecognized initialization type: " + init);

		}


		// On interruption the partly built strategy is returned; optimization, the final progress
		// update and setDone are skipped.
		if (progress.isInterrupted())
			return gatingStrategy;

		FStats oldFMeas = gatingStrategy.getFMeasure_Training();
		FStats newFMeas = oldFMeas;

		// The backup holds independent copies, so the shapes from before optimization can be put
		// back with replaceGate.
		if (HyperfinderConfig.getInstance().DO_BOUNDARY_OPTIMIZATION) {
			progress.setStatus(
			                   "Global optimization of polygon boundaries...");

			// Back up the original vertices to undo changes
			PolygonGateResult[] backup = Arrays.stream(gatingStrategy.getGates())
			                                   .map(g -> g.copy())
			                                   .toArray(PolygonGateResult[]::new);
			System.out.println("F-measure before optimization: " + oldFMeas.FMeasure);

			fStats = gatingStrategy.getFMeasure_Validation();
			newFMeas = gbo.optimizeGates(binner, true, progress, gsController);
			if (progress.isInterrupted())
				return gatingStrategy;
			System.out.println("F-measure returned from the function: " + newFMeas.FMeasure);
			// optimizeGates' own return value is only logged; the comparison uses the strategy's
			// training F-measure, recomputed after the gates changed.
			newFMeas = gatingStrategy.getFMeasure_Training();
			System.out.println("F-measure after optimization: " + newFMeas.FMeasure);
			// Each replaceGate clears that gate's mask and fires a change event, so the validation
			// score below reflects the restored shapes.
			if (newFMeas.FMeasure < oldFMeas.FMeasure) {
				
				for (int i = 0; i < backup.length; i++){
					gatingStrategy.replaceGate(i, backup[i]);
				}
				
				progress.setValue((int) (gatingStrategy.getFMeasure_Validation().FMeasure * 
						HyperfinderConfig.getInstance().FMEAS_FRACTIONS));
				String fmst = String.valueOf(gatingStrategy.getFMeasure_Validation().FMeasure);
				// Shortens the displayed value to eight characters. Example: "0.8734567891"
				// becomes "0.873456".
				fmst = fmst.substring(0, Math.min(fmst.length(), 8));
				progress.setProgressText("F-measure=" + fmst);
			}
		}



		// Check the gates for redundancy:
		progress.setStatus(
		                   "Removing Redundant Gates");
		
		// Copy of the gates before the redundancy check:
		PolygonGateResult [] pgrCopy = new PolygonGateResult[gatingStrategy.getGates().length];


		for(int i = 0; i < gatingStrategy.getGates().length; i++)
			pgrCopy[i] = gatingStrategy.getGates()[i].copy();

		boolean gsWasUpdated = false;
		// A gate meets the condition when leaving it out scores above the current training
		// F-measure minus MIN_FMEAS_IMPROVEMENT. Example: with 0.90 and 0.01, any leave-one-out
		// score above 0.89 qualifies.
		for(int i = 0; i < gatingStrategy.getGates().length; i++){
			FStats optimizedFMinus = gatingStrategy.tryRemoveGate(i);
			if(optimizedFMinus.FMeasure > 
				newFMeas.FMeasure - HyperfinderConfig.getInstance().MIN_FMEAS_IMPROVEMENT){ 
				gatingStrategy.getFMeasure_Training();
}


		}

		// The second optimization pass, with false as its flag, runs only when gsWasUpdated is
		// true.
		if (gsWasUpdated){
			
			gbo.optimizeGates(binner, false, progress, gsController);
		}

		// Done progress update and cleanup here: 
		Arrays.stream(gatingStrategy.getGates()).forEach(g -> g.setOldPolygon(null));
		progress.setStatus(
		                   "HyperFinder done.");
		progress.setDone(true);
		// The progress value is the validation F-measure scaled by FMEAS_FRACTIONS and truncated
		// to an int. Example: a scale of 1000 turns 0.75 into 750.
		progress.setValue((int) (gatingStrategy.getFMeasure_Validation().FMeasure * HyperfinderConfig.getInstance().FMEAS_FRACTIONS));
		String fmst = "F-measure=" + gatingStrategy.getFMeasure_Validation().FMeasure;
		progress.setProgressText(fmst);

		progress.setIndeterminate(false);

		return gatingStrategy;
	}
}
