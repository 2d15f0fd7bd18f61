/*
 * Refines a set of radial polygon gates, whose event memberships are intersected, by a parallel
 * stochastic search over each vertex's vector-length weight. optimizeGates runs rounds in which
 * many SGAOptimizer tasks each perturb a few random vertices through modifyVecLens, rasterize
 * every gate, AND the per-gate memberships and score the result. The caller then averages the
 * improving candidates, weighted by their gain, and keeps that average only if it scores higher
 * than the current gates. Each task owns one row of maskBuffer, and rows are reused across rounds;
 * this works because each round waits on all futures before the next round is submitted.
 * trimVecLens is a separate helper that pulls a polygon's vertices inside the plot area.
 */
package com.fensaza.plugins.hyperfinder.algorithms;

import com.bd.fensaza.plugins.ns_plugins_common.Util;
import com.fensaza.plugins.hyperfinder.gui.gatingstrategy.GatingStrategyControllerFX;
import com.fensaza.plugins.hyperfinder.gui.progress.ProgressControllerFX;
import com.fensaza.plugins.hyperfinder.util.HyperfinderConfig;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.SwingUtilities;

public class GateBoundaryOptimization {	
	/**
	 * Set by interruptSearch and checked only while tasks are being submitted, so a round that is
	 * already submitted still runs to completion.
	 */
	private boolean isStopped = false;
	
	/**
	 * Seeds per task are this fraction of the total vertex count, with a floor of 1.
	 */
	private final static double SGA_SEED_FACTOR = 0.05; 
	private final static int SGA_MAX_NUM_ITERATIONS = 100;
	/**
	 * The search stops after this many consecutive rounds without a strictly higher training
	 * F-measure.
	 */
	private final static int SGA_MAX_ITER_WITHOUT_IMPROVEMENT = 10;
	/**
	 * Tasks per round are this multiple of the total vertex count, with a floor of 10.
	 */
	private final static double SGA_NUM_OPTIMIZERS_FACTOR = 2.;

	public void interruptSearch(){
		this.isStopped = true;		
	}
	
	/**
	 * Returns the best training F-measure reached, or the starting one if nothing improved. An
	 * empty strategy returns FStats(0,0) before the progress controller is touched. Accepted
	 * weights are written back through changePolygonShape, so the strategy is changed in place.
	 */
	public FStats optimizeGates(final Binner binner, 
			final boolean initExpansion, // true:  expand all gates prior to optimization 
			final ProgressControllerFX progressController, 
			final GatingStrategyControllerFX gsController) { 
		
		final GatingStrategy gatingStrategy = gsController.getGatingStrategy();
		if (gatingStrategy.size()<1)
			return new FStats(0,0);
		
        System.out.println("Starting gate boundary optimization:");
        
        progressController.setProgressMax(HyperfinderConfig.getInstance().FMEAS_FRACTIONS);
        progressController.setProgressText("Fb= "+ gatingStrategy.getFMeasure_Validation().FMeasure);
        progressController.setIndeterminate(true );
        // The progress value is scaled by FMEAS_FRACTIONS; for example, a validation F-measure of
        // 0.75 with 1000 fractions shows 750.
        progressController.setValue( (int) (gatingStrategy.getFMeasure_Validation().FMeasure*HyperfinderConfig.getInstance().FMEAS_FRACTIONS));
        			    
		final boolean[] classification = binner.getDatapointClassification(HyperfinderConfig.getInstance().POP_INDEX_TARGET_TRAINING);
		final boolean[] restriction_mask = binner.getTrainingSetMask();
		final int[][] binnedDS = binner.getBinnedColumns();
		final PolygonGateResult[] gates = gatingStrategy.getGates();

		//backup the old set of gates
		Arrays.stream(gates).forEach( g->{
			g.setOldPolygon(g.getPolygon());
		});

		if (initExpansion) {
			for (int gate = 0; gate < gates.length; gate++) {				
				PolygonGateResult pgr = gates[gate];
				// Each weight grows by 1% and the polygon is rebuilt at once, so the baseline read
				// below already includes the expansion.
				for (int i=0; i<pgr.getVecLenWeights().length; i++){ //expand this gate
					pgr.getVecLenWeights()[i] *= 1.01;
				}
				gatingStrategy.changePolygonShape(gate, pgr.getVecLenWeights());
			}
		}
		
		// This is the baseline to beat; a candidate must be strictly greater to count.
		FStats prevFMeas = gatingStrategy.getFMeasure_Training();
		int iter_without_improvement = 0;
		int iter = 0;

		// One pool serves the whole run and is shut down on both exit paths.
		ExecutorService es = Executors.newFixedThreadPool( Runtime.getRuntime().availableProcessors() );
		ExecutorCompletionService<PolygonOptimizatonResult> completionService = new ExecutorCompletionService<>( es );

		// For example, three gates of 16 vertices give 48 vertices and therefore 96 tasks; a total
		// below 5 vertices still gives 10 tasks.
		final int SGA_NUM_OPTIMIZERS = (int) Math.max( 10, SGA_NUM_OPTIMIZERS_FACTOR*Arrays.stream( gates ).mapToInt( g->g.getPolygon().npoints ).sum() );
		boolean[][] maskBuffer = new boolean[SGA_NUM_OPTIMIZERS][classification.length];
		
		OPTIM_LOOP: while(true){
			iter++;
			iter_without_improvement++;
			//annealed learning rate: decays exponentially with the iteration count
			final double learningRate = HyperfinderConfig.getInstance().initLearningRate * Math.exp(-HyperfinderConfig.getInstance().learningRateDecayConstant*iter);
			// With zero bias, the log-normal factors in modifyVecLens have mean 1, so growth and
			// shrinkage are equally likely.
			final double growthBias = 0.;
			
			// stochastic gradient algorithm:
			List<Future<PolygonOptimizatonResult>> futures = new ArrayList<>();
			// Every task gets the same gates, rate and bias; only its random draws and its mask
			// row differ.
			for (int i=0;i<SGA_NUM_OPTIMIZERS && !isStopped;i++) {
				futures.add( completionService.submit( new SGAOptimizer(gates, classification, binner, restriction_mask, learningRate, growthBias, maskBuffer[i]) ) );
			}
			
			
			//accumulate results from all SGAOptimizer instances
			List<Double> fMHistory = new ArrayList<>();
			final List<PolygonOptimizatonResult> por = futures.stream().map( f->{
				try{
					// get blocks until the task ends, so the whole round has finished before
					// results are read. A failure or an interrupted task turns into null.
					return f.isCancelled() ? null : f.get();
				}catch(Exception e){ return null; }
			} ).collect( Collectors.toList() );

			// A single missing result ends the run early, keeping the last accepted weights and
			// F-measure.
			for( PolygonOptimizatonResult r: por )
				if (r==null){
					System.out.println("null PolygonOptimizationResult encountered. Breaking the optimization loop");
					SwingUtilities.invokeLater( () -> progressController.setIndeterminate(false) );
					es.shutdown();
					return prevFMeas;
				}

			final double minFM = prevFMeas.FMeasure;
			// An empty result list gives 0 here.
			final double maxFM = por.stream().map( result -> result.fM.FMeasure ).max( Double::compareTo ).orElse( 0. );
			
			if (maxFM <prevFMeas.FMeasure){
				//no success
				
			}else{

				//sum up weighted gate parameters to obtain the next version of the gating strategy
				double sumW = 0;
				double[][] sumVecLen = new double[gates.length][];
				for (int i=0;i<gates.length;i++)
					sumVecLen[i] = new double[gates[i].getVecLenWeights().length];

				// Ties with the baseline are excluded. For example, with a baseline of 0.80 and
				// candidates at 0.82 and 0.85, the weights are 0.02 and 0.05, and the next weights
				// are (0.02·v1 + 0.05·v2) / 0.07.
				for (PolygonOptimizatonResult p: por.stream().filter( result -> result.fM.FMeasure>minFM ).collect( Collectors.toList() )){
					double w = p.fM.FMeasure-minFM;
					sumW += w;
					Util.sum( sumVecLen,Util.multBy( p.vecLen,w) );
				}

				// A zero total happens when the best candidate only ties the baseline; in that
				// case no averaged shape is built.
				if (!(sumW < Double.MIN_VALUE)) {

				final double[][] nextVecLen = Util.multBy( sumVecLen,1./sumW );

				final boolean[] newPolygonAndMask = new boolean[classification.length];
				Arrays.fill(newPolygonAndMask, true);
				//compute the next version of the gating strategy using
				// the recently computed optimized vector length weights
				IntStream.range( 0,gates.length ).forEach( gateIdx->{
					// Each gate is drawn as a blue fill on a black BIAXIAL_PLOT_SIZE square, and
					// an event stays in the mask only if its pixel is blue in every gate.
					final Polygon newPolygon = PolygonGateFitter.createPolygonRadial( gates[gateIdx].getCentroid(), gates[gateIdx].getUnityLenVec(), nextVecLen[gateIdx] );
            	
					final BufferedImage img 
					= new BufferedImage(HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE,
							          HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE, 
							          BufferedImage.TYPE_INT_RGB);
					Graphics2D g2 = img.createGraphics();
					g2.setPaint(Color.BLACK);
					g2.fillRect(0, 0, 
							HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE, 
							HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE );
					g2.setPaint(Color.BLUE);
					g2.fill(newPolygon);

					//keep only events inside the rasterized polygon
					for (int j=0;j<binnedDS[0].length;j++)
						if (newPolygonAndMask[j]){
							// A blue channel above zero means the event's binned (x,y) pixel lies
							// inside the fill. Binned values must lie in [0, BIAXIAL_PLOT_SIZE),
							// or getRGB throws. Events already dropped by an earlier gate are
							// skipped.
							int rgb = img.getRGB(binnedDS[gates[gateIdx].colX][j], binnedDS[gates[gateIdx].colY][j]);
							int blue = rgb & 0xFF;		            		
							newPolygonAndMask[j] &= blue>0;
						}
				});

				//apply the optimal polygons to the training dataset
	            
				final FStats fm = FStats.getFMeasure(classification, newPolygonAndMask, restriction_mask);
				fMHistory.add( fm.FMeasure );
				// The averaged shape is kept only if it beats the baseline; otherwise the gates
				// stay as they are and the round counts toward the stop limit.
				if (fm.FMeasure>prevFMeas.FMeasure ){
					iter_without_improvement = 0;
					prevFMeas = fm;
	            
					IntStream.range( 0,gates.length ).forEach( gateIdx->{
						gatingStrategy.changePolygonShape( gateIdx,nextVecLen[gateIdx] );
					} );
           
					//report the progress to the user
					progressController.setValue( (int) (gatingStrategy.getFMeasure_Validation().FMeasure*HyperfinderConfig.getInstance().FMEAS_FRACTIONS) ); 
					// The text shows the validation F-measure, although acceptance is judged on
					// the training F-measure.
					String fmst = String.valueOf( gatingStrategy.getFMeasure_Validation().FMeasure );
					// The text is cut to 8 characters, so 0.8234567891 shows as 0.823456.
					fmst = fmst.substring( 0,Math.min( fmst.length(),8 ) );
	            
					progressController.setProgressText("F-measure="+fmst );
				}
				}
			}   	    	
				
			// The loop stops after 100 rounds, after 10 rounds in a row without gain, or when the
			// progress controller reports an interrupt; the check runs only after a full round.
			if ((iter>=SGA_MAX_NUM_ITERATIONS) || 
				(iter_without_improvement>=SGA_MAX_ITER_WITHOUT_IMPROVEMENT) ||progressController.isInterrupted()
			){
				break OPTIM_LOOP;
			}
		}    		
        
        SwingUtilities.invokeLater( ()->progressController.setIndeterminate(false) );
        es.shutdown();
        return prevFMeas;
	}
	
	/**
	 * Builds one candidate: it perturbs a few vertices, scores the intersected gate mask on the
	 * training events and returns the perturbed weights with that score. It writes only into the
	 * mask row it was given.
	 */
	private class SGAOptimizer implements Callable<PolygonOptimizatonResult>{
		private PolygonGateResult[] gates;
		private boolean[] classification;
		private int[][] binnedDS;
		private boolean[] restriction_mask;
		private double growthBias;
		private double learningRate;
		private boolean[] newPolygonAndMask;
		
		
		public SGAOptimizer(final PolygonGateResult[] gates, 
				final boolean[] classification,
				final Binner binner,
				final boolean[] restriction_mask,
				final double learningRate,
				final double growthBias,
				final boolean[] newPolygonAndMask
		){
			this.gates=gates;
			this.classification=classification;
			this.binnedDS = binner.getBinnedColumns();
			this.restriction_mask=restriction_mask;
			this.growthBias = growthBias;
			this.learningRate = learningRate;
			this.newPolygonAndMask = newPolygonAndMask;
		}
		
		@Override
		public PolygonOptimizatonResult call() throws Exception {
			
			// short random delay before starting
			try{ Thread.sleep(0, (int) (Math.random()*100.)); }
			catch(InterruptedException ie){ return null; }
					
			// Per-gate weight arrays are obtained through Util.copy; the perturbations below act
			// on these arrays, which become the returned candidate.
			double[][] modAllVL = Arrays.stream( gates ).map( g->Util.copy( g.getVecLenWeights() ) ).toArray( double[][]::new );
			boolean gateModified[] = new boolean[gates.length]; 
			
	        // For example, 48 total vertices give 2 seeds (0.05·48 = 2.4, truncated), and fewer
	        // than 40 vertices give 1.
	        final int SGA_NUM_SEEDS = (int) Math.max( 1,SGA_SEED_FACTOR*Arrays.stream( gates ).mapToInt( g->g.getPolygon().npoints ).sum() );
			
			IntStream.range( 0, SGA_NUM_SEEDS ).forEach( i->{
                // The gate and the vertex are drawn uniformly. The same vertex can be drawn twice,
                // which compounds its change.
                int tryImproveGateIdx = ThreadLocalRandom.current().nextInt(gates.length);
                final Polygon p = gates[tryImproveGateIdx].getPolygon();
                //modify a random point of a polygon
                final int tryImprovePointIndex = (int) Math.floor(ThreadLocalRandom.current().nextDouble() * p.npoints);

                final double learning_rate = learningRate;
                final double growth_offset = growthBias;
            	
                modifyVecLens(tryImprovePointIndex, modAllVL[tryImproveGateIdx], learning_rate, growth_offset);
				gateModified[tryImproveGateIdx]=true;
			} );

			// no per-gate post-processing of the modified vector lengths
			for (int i=0;i<modAllVL.length;i++){
			}
				

			// The row is reset because it still holds this task's mask from the previous round.
			Arrays.fill(newPolygonAndMask, true);
			//rasterize every modified polygon and intersect the resulting memberships

			for (int i=0;i<gates.length;i++){
                PolygonGateResult gateInQuestion = gates[i];
            	final Polygon newPolygon = PolygonGateFitter.createPolygonRadial( gateInQuestion.getCentroid(), gateInQuestion.getUnityLenVec(), modAllVL[i] );
            	
				final BufferedImage img 
					= new BufferedImage(HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE,
							          HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE, 
							          BufferedImage.TYPE_INT_RGB);
					Graphics2D g2 = img.createGraphics();
					g2.setPaint(Color.BLACK);
					g2.fillRect(0, 0, 
							HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE, 
							HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE );
					g2.setPaint(Color.BLUE);
					g2.fill(newPolygon);


				//apply polygon and mask it
				for (int j=0;j<binnedDS[0].length;j++)
               		if (newPolygonAndMask[j]){
               			// Same rasterization test as in optimizeGates: a blue pixel means the
               			// event is inside, and events already excluded by an earlier gate are
               			// skipped.
               			int rgb = img.getRGB(binnedDS[gateInQuestion.colX][j], binnedDS[gateInQuestion.colY][j]);
               			int blue = rgb & 0xFF;		            		
               			newPolygonAndMask[j] &= blue>0;
        		}
            }
			//report performance
			final FStats fm = FStats.getFMeasure(classification, newPolygonAndMask, restriction_mask);

			// The caller uses modAllVL as the candidate shape and fm to weight it.
			return new PolygonOptimizatonResult(modAllVL, fm);
		}
	}

	/**
	 * Rebuilds the polygon and shrinks every vertex lying outside the square inset 1 pixel from
	 * the plot edge by 1% per pass, repeating until the polygon's bounds fit. The vecLen array is
	 * changed in place, and vertex i must correspond to vecLen[i].
	 */
	public static void trimVecLens(double vecLen[], final double[][] unityLenVec, final double[] centroid) {
		final Rectangle2D rect = new Rectangle2D.Double(1,1, HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE-2, HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE-2);
		Polygon p;
		do{
			p = PolygonGateFitter.createPolygonRadial( centroid, unityLenVec, vecLen );
			for (int i=0;i<p.npoints;i++){
		    	// For example, a weight of 100 whose vertex is outside becomes 99, then 98.01 on
		    	// the next pass.
		    	if (!rect.contains( p.xpoints[i], p.ypoints[i]))
		    		vecLen[i] *= 0.99;
			}
		}
		while(!rect.contains( p.getBounds2D() ));
	}

	/*
    Scale the vector length of the chosen point by a random log-normal factor,
    and its two neighbours on each side (wrapping around the polygon) by
    factors with smaller spread.
    */

    public static void modifyVecLens(final int tryImprovePointIndex, final double[] vecLens, final double learningRate,  final double growth_offset){
        final double rand1 = ThreadLocalRandom.current().nextGaussian();

        double sigma = learningRate;
        double normal = rand1+growth_offset;
        // exp(σZ − σ²/2) has mean 1 for standard normal Z. For example, with σ = 0.1 and a draw of
        // 1, the factors are about 1.0997 for the point, 1.0500 for the neighbours at ±1 (σ/2) and
        // 1.0167 for those at ±2 (σ/6).
        double randCoeff = Math.exp( normal*sigma -sigma*sigma/2 );
        sigma /= 2;
        double randCoeff2 = Math.exp( normal*sigma -sigma*sigma/2 );
        sigma /= 3;
        double randCoeff3 = Math.exp( normal*sigma -sigma*sigma/2);

        vecLens[tryImprovePointIndex] *= randCoeff;

        // The four branches wrap the ±1 and ±2 neighbours around both ends of the array. At least
        // four weights are needed to stay in bounds, and with five or more each neighbour is a
        // distinct slot.
        if (tryImprovePointIndex==0){
            vecLens[vecLens.length-1] *= randCoeff2;
            vecLens[vecLens.length-2] *= randCoeff3;
            vecLens[     1          ] *= randCoeff2;
            vecLens[     2          ] *= randCoeff3;
        }else if (tryImprovePointIndex==1){
            vecLens[0] *= randCoeff2;
            vecLens[vecLens.length-1] *= randCoeff3;
            vecLens[2] *= randCoeff2;
            vecLens[3] *= randCoeff3;
        }else if (tryImprovePointIndex==vecLens.length-2){
            vecLens[0] *= randCoeff3;
            vecLens[vecLens.length-1] *= randCoeff2;
            vecLens[vecLens.length-3] *= randCoeff2;
            vecLens[vecLens.length-4] *= randCoeff3;
        }else if (tryImprovePointIndex==vecLens.length-1){
            vecLens[1] *= randCoeff3;
            vecLens[0] *= randCoeff2;
            vecLens[vecLens.length-2] *= randCoeff2;
            vecLens[vecLens.length-3] *= randCoeff3;
        }else{
            vecLens[tryImprovePointIndex+2] *= randCoeff3;
            vecLens[tryImprovePointIndex-2] *= randCoeff3;
            vecLens[tryImprovePointIndex+1] *= randCoeff2;
            vecLens[tryImprovePointIndex-1] *= randCoeff2;
        }
    }

    /**
     * Pairs one task's perturbed per-gate weights with the training F-measure they achieved.
     */
    private class PolygonOptimizatonResult{
    	double[][] vecLen;
    	FStats fM;
    	
		public PolygonOptimizatonResult(double[][] vecLen, FStats fM) {
			this.vecLen = vecLen;
			this.fM = fM;
		}
    }
}
