/*
 * Keeps an ordered list of polygon gates over binned data, along with caches built from it: one
 * row mask per gate, the cumulative AND of all masks, leave-one-out AND masks, and F-measures per
 * gate prefix for the training and validation populations. A row's membership is found by
 * rasterizing the gate polygon into an image and reading the pixel at the row's binned
 * coordinates. Every mutator keeps pointsInPolygonMask index-aligned with gates, clears the entry
 * it touched, and calls update. update drops the derived caches and notifies listeners with the
 * first changed index. The try* methods score a proposed change on the training set without
 * modifying the strategy.
 */
package com.fensaza.plugins.hyperfinder.algorithms;

import com.bd.fensaza.plugins.ns_plugins_common.Util;
import com.fensaza.plugins.hyperfinder.gui.gatingstrategy.GatingStrategyChangeEvent;
import com.fensaza.plugins.hyperfinder.util.HyperfinderConfig;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.event.ChangeListener;

public class GatingStrategy {

    /**
     * Listeners are called in registration order, synchronously, from update after each mutation.
     */
    private List<ChangeListener> lis = new ArrayList<ChangeListener>();
    /**
     * Holds one mask per gate at the same index as gates; a null entry means the mask has not been
     * computed or was invalidated and will be rebuilt on access.
     */
    private ArrayList<boolean[]> pointsInPolygonMask;
	/**
	 * Entry i scores the AND of gates 0..i, so the last entry scores the whole strategy; null
	 * until the next query after an update.
	 */
	private ArrayList<FStats> fStats_training, fStats_validation;
	/**
	 * Row i holds the AND of every gate mask except gate i; tryRemoveGate and tryReplaceGate read
	 * it.
	 */
	private boolean[][] andMaskMinusOne;
    /**
     * The AND of all gate masks, one flag per binner row; null means it must be recomputed.
     */
    private boolean[] polygonAndMask;

    private ArrayList<PolygonGateResult> gates = new ArrayList<>();
    private Binner binner;

    public void addChangeListener(ChangeListener lis){
        this.lis.add(lis);
    }

    public int size() {
        return gates.size();
    }
    
    public PolygonGateResult[] getGates(){
    	return gates.toArray(new PolygonGateResult[gates.size()]);
    }

    /**
     * Every mask slot starts null, so each gate's mask is computed lazily on first access.
     */
    public GatingStrategy(PolygonGateResult [] pgr, Binner binner) {
        this.gates.addAll(Arrays.asList(pgr));
        pointsInPolygonMask = new ArrayList<boolean[]>();
        for(PolygonGateResult _gate : pgr) {
            pointsInPolygonMask.add(null);
        }
        
        this.binner = binner;
    }

    /**
     * Gates are deep-copied, but the mask list entries and the polygonAndMask array are the same
     * references as in this instance; the F-measure and leave-one-out caches start null, and
     * listeners are not carried over.
     */
    public GatingStrategy copy() {
        GatingStrategy gatingStrategy = new GatingStrategy(
        		gates.stream().map(g -> g.copy()).toArray(PolygonGateResult[]::new), this.binner);
        gatingStrategy.pointsInPolygonMask = new ArrayList<>();
        gatingStrategy.pointsInPolygonMask.addAll(pointsInPolygonMask);
        gatingStrategy.polygonAndMask = polygonAndMask;
        return gatingStrategy;
    }
    
    public Binner getBinner() {
        return binner;
    }
    public void addGate(PolygonGateResult gate) {
        gates.add(gate);
        pointsInPolygonMask.add(null);
        polygonAndMask = null;
        // The new gate is last, so only its own prefix scores change.
        update(gates.size()-1);
    }

    public void insertGate(PolygonGateResult gate, int idx) {
        gates.add(idx, gate);
        // The mask slot is inserted at the same index to keep the two lists aligned; gates after
        // idx shift right, and their cached masks shift with them.
        pointsInPolygonMask.add(idx, null);
        polygonAndMask = null;
        update(idx);
    }
    
    public PolygonGateResult replaceGate(int idx, PolygonGateResult gate) {
    	PolygonGateResult pgr = gates.remove(idx);
    	gates.add(idx, gate);
        pointsInPolygonMask.set(idx, null);
        polygonAndMask = null;
        // Returns the gate that was replaced so the caller can restore it.
        update(idx);
        return pgr;
    }
    
    public PolygonGateResult removeGate(int idx) {
    	PolygonGateResult pgr = gates.remove(idx);
    	pointsInPolygonMask.remove(idx);
    	polygonAndMask = null;
    	// After removal idx may equal size(); listeners get it as the first index whose prefix
    	// changed.
    	update(idx);
    	return pgr;
    }

    /**
     * Starts all true and ANDs in each gate's mask. With zero gates every row passes. Example:
     * gate masks [T,F,T] and [T,T,F] give [T,F,F].
     */
    public boolean[] getPolygonAndMask(){
    	if (polygonAndMask == null){
			polygonAndMask = new boolean[binner.getRowCount()];
    		Arrays.fill(polygonAndMask, true);
    		for(int i = 0; i < gates.size(); i++) {
                boolean[] mask = getPolygonMembershipMask(i);
        		Util.and(polygonAndMask, mask); // cumulative AND mask
    		}
    	}
    	return polygonAndMask;
    }

    // Changes the shape of the gate at idx from the given vector lengths and invalidates its cached mask
    public PolygonGateResult changePolygonShape(int idx, double[] newVecLengths) {
        // The gate is reshaped in place, so the object returned is the same one that was read
        // here.
        PolygonGateResult pgrOld = gates.get(idx);
        pgrOld.changePolygonShape(newVecLengths);
        pointsInPolygonMask.set(idx,  null);
        polygonAndMask = null;
        update(idx);
        return gates.get(idx);
    }

    public boolean[] getPolygonMembershipMask(int idx){
        // Only this gate's mask is rebuilt; the other gates' masks stay valid because their
        // polygons did not change.
        if (pointsInPolygonMask.get(idx) == null) {
            boolean[] mask = computePolygonMembershipMask (gates.get(idx), getBinner().getBinnedColumns());
            pointsInPolygonMask.set(idx, mask);
        }
        return pointsInPolygonMask.get(idx);
    }

    
    public static boolean[] computePolygonMembershipMask(PolygonGateResult pgr, int [][] binnedDS) {
        Polygon newPolygon = pgr.getPolygon();
        // The image is a square of BIAXIAL_PLOT_SIZE pixels, so binned column values act directly
        // as pixel coordinates.
        BufferedImage img = new BufferedImage(
        		HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE,
        		HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE, 
        		BufferedImage.TYPE_INT_RGB);

        // Rasterize the polygon in blue on black, then look up each binned point's pixel
        Graphics2D g2 = img.createGraphics();
        g2.setPaint(Color.BLACK);
        g2.fillRect(0, 0,
        		HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE,
        		HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE);
        g2.setPaint(Color.BLUE);
        g2.fill(newPolygon);

        // One flag for each entry of the gate's X column, which gives one flag per data row.
        boolean [] mask = new boolean[binnedDS[pgr.colX].length];
        for(int j = 0; j < mask.length; j++){
            // Out-of-range bins are clamped to the edge pixel. Example: with a plot size of 256, a
            // bin of -3 reads pixel 0 and a bin of 300 reads pixel 255.
            int x = Math.min(Math.max(0, binnedDS[pgr.colX][j]), img.getWidth()-1);
            int y = Math.min(Math.max(0, binnedDS[pgr.colY][j]), img.getHeight()-1);
            int rgb = img.getRGB(x, y);
            // The black background has a zero blue channel, so any blue means the pixel was
            // painted by the polygon fill.
            int blue = rgb & 0xff;
            mask[j] = blue > 0;
        }
        return mask;
    }

    // firstChangedGate is the index of the first gate affected by the change
    private void update(int firstChangedGate) {
    	// Clears every cache derived from more than one gate; the per-gate masks were already
    	// cleared by the caller where needed.
    	fStats_training = null;
    	fStats_validation = null;
    	polygonAndMask = null;
    	andMaskMinusOne = null;
    	lis.forEach(l -> l.stateChanged(new GatingStrategyChangeEvent(this, firstChangedGate)));
    }
    
   
    /**
     * Tests the effects of adding the given gate on the positive class F-measure
     * @param pgr the gate to be added (it need not be a member of this GatingStrategy's list of gates).
     * @return FStats for the positive class.
     */
    public FStats tryAddGate(PolygonGateResult pgr) {
        // Scored against the target training population, restricted to the binner's training-set
        // mask.
        boolean[] classification = binner.getDatapointClassification(HyperfinderConfig.getInstance().POP_INDEX_TARGET_TRAINING);  
        boolean[] restriction_mask = binner.getTrainingSetMask();  

        boolean [] mask = computePolygonMembershipMask( pgr, getBinner().getBinnedColumns());
        
        // Util.and writes into its first argument, so the fresh candidate mask becomes candidate
        // AND all current gates, and the cached AND mask is left unchanged.
        Util.and(mask, getPolygonAndMask()); // intersect mask with those of previously added polygons
        return FStats.getFMeasure(classification, mask, restriction_mask);
    }

    /**
     * A shortcut method for removing a gate for FMeasure determination purposes.
     * Tests the effects of removing the given gate on the positive class F-measure (training set only)
     * @param idx the index of the gate to leave out
     * @return FStats for the positive class.
     */
    public FStats tryRemoveGate(int idx) {
        boolean[] classification = binner.getDatapointClassification(HyperfinderConfig.getInstance().POP_INDEX_TARGET_TRAINING);
        boolean[] restriction_mask = binner.getTrainingSetMask();
        // The leave-one-out row for idx already equals the strategy with that gate dropped, so no
        // rasterization is needed.
        boolean[] mask = getAndMaskMinusOne()[idx];
        return FStats.getFMeasure(classification, mask, restriction_mask);
    }

    private boolean[][] getAndMaskMinusOne() {
        if (andMaskMinusOne == null) {
        	// Requests every gate mask, which fills any null mask slots as a side effect.
        	boolean[][] polGateMasks =
        		IntStream.range(0, size()).mapToObj(i -> getPolygonMembershipMask(i)).
        			toArray(boolean[][]::new);
        	andMaskMinusOne = Util.getMinusOneAndMask(polGateMasks);
        }
    	return andMaskMinusOne;
    }

    /**
     * A shortcut method for replacing a gate (e.g. shifting one gate's boundary) for FMeasure determination purposes.
     * Tests the effects of replacing the given gate on the positive class F-measure (training set only)
     * @param idx the index of the gate to replace
     * @param pgr the proposed replacement for gates[idx]
     * @return FStats for the positive class.
     */
    public FStats tryReplaceGate(int idx, PolygonGateResult pgr) {
    	boolean[][] andMaskMinusOne = getAndMaskMinusOne();
        boolean[] classification = binner.getDatapointClassification(HyperfinderConfig.getInstance().POP_INDEX_TARGET_TRAINING);
        boolean[] restriction_mask = binner.getTrainingSetMask();
        boolean[] mask = computePolygonMembershipMask(pgr, getBinner().getBinnedColumns());   
        // The candidate takes gate idx's place: it is ANDed with all the other gates, which stay
        // unchanged.
        Util.and(mask, andMaskMinusOne[idx]);
        return FStats.getFMeasure(classification, mask, restriction_mask);
    }
    
    public FStats getFMeasure_Training(int idx) {
            if (idx >= gates.size()) {
                throw new IllegalArgumentException("Index out of bounds: " + idx + ", gates.size()=" + gates.size());
            }
                if (   
                        fStats_training == null) {
                    // All prefix scores are computed in one pass, so one miss fills the cache for
                    // every idx.
                    ArrayList<FStats> list = new ArrayList<>();

                    int ClusterID = HyperfinderConfig.getInstance().POP_INDEX_TARGET_TRAINING;
                    boolean[] classification  = binner.getDatapointClassification(ClusterID);

                	int negClass = HyperfinderConfig.getInstance().POP_INDEX_BG_TRAINING;
                    // Scoring is limited to rows in either the target or the background training
                    // population. This differs from the try* methods, which use
                    // getTrainingSetMask.
                    boolean[] restriction_mask = Util.or(binner.getDatapointClassification(negClass), classification);

                    boolean [] PolygonANDmask = new boolean[classification.length];
                    java.util.Arrays.fill(PolygonANDmask, true);
                    for(int i = 0; i < gates.size(); i++) {
                        Util.and(PolygonANDmask, getPolygonMembershipMask(i));

                        // Example: with three gates the list holds the scores of gate 0, gates
                        // 0–1, and gates 0–2.
                        list.add(FStats.getFMeasure(classification, PolygonANDmask, restriction_mask));
                    }
                fStats_training = list;
                }
                return fStats_training.get(idx);
    }

    public FStats getFMeasure_Training() {
        // An empty strategy gives FStats(0, 0) rather than an index exception.
        return gates.size() == 0 ? new FStats(0, 0) : getFMeasure_Training(gates.size()-1);
    }

    public FStats getFMeasure_Validation(){
        return gates.size() == 0 ? new FStats(0, 0) : getFMeasure_Validation(gates.size()-1); 
    }

    /**
     * The same prefix computation as for training, but over the validation target and background
     * populations.
     */
    synchronized public FStats getFMeasure_Validation(int idx) {
        if (   
            idx >= gates.size()) {
            throw new IllegalArgumentException("Index out of bounds: " + idx + ", gates.size()=" + gates.size());
        }

          if( 
                fStats_validation == null) {
                ArrayList<FStats> list = new ArrayList<FStats>();

                int ClusterID = HyperfinderConfig.getInstance().POP_INDEX_TARGET_VALIDATION;   
                boolean[] classification  = binner.getDatapointClassification(ClusterID);

            	int negClass = HyperfinderConfig.getInstance().POP_INDEX_BG_VALIDATION;
                boolean[] restriction_mask = Util.or(binner.getDatapointClassification(negClass), classification);
                
                boolean [] PolygonANDmask = new boolean[classification.length];
                java.util.Arrays.fill(PolygonANDmask, true);
                for(int i = 0; i < gates.size(); i++) {
                    Util.and(PolygonANDmask, getPolygonMembershipMask(i));
                   
                    list.add(FStats.getFMeasure(classification, PolygonANDmask, restriction_mask));
                }

                fStats_validation = list;
            }
            return fStats_validation.get(idx);
        
    }

}
