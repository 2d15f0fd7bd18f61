/*
 * Builds automatic gates on a sample's population tree: a polygon size gate on forward and side
 * scatter, and one range gate per peak of a single-parameter histogram. The size-gate methods
 * chain two offscale range gates and build a 256-by-256 histogram request by reflection. They run
 * it through a query callback, let SizeGater trace a polygon in channel space, then map its points
 * to scale values and attach the new node. The peak methods take a 256-bin histogram, zero its
 * edge bins in place and run PeakFinder with an argument of 4, 8 or 32. attachPeaksNew then turns
 * the gaps between neighbouring peak means into adjacent range gates, converting channels through
 * channelToScale.
 */
package com.fensaza.plugins.lex.Utils;

import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.CoordinateTransformer;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.GraphSpec;
import com.treestar.fensaza.core.LogTransform;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.Transform;
import com.treestar.fensaza.core.gates.PolyGate;
import com.treestar.fensaza.core.gates.RangeGate;
import com.treestar.fensaza.core.gates.ScalePolygon;
import com.treestar.fensaza.core.histogram.DiscreteFunction;
import com.treestar.fensaza.core.histogram.Histogram2DQueryCallback;
import com.treestar.fensaza.core.histogram.PeakFinder;
import com.treestar.fensaza.core.histogram.PeakInfo;
import com.treestar.fensaza.core.histogram.PeakList;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.engine.Query;
import com.treestar.fensaza.main.FJApplicationInfo;
import com.treestar.fensaza.prefs.FJPrefs;
import com.treestar.lib.data.Range;
import com.treestar.lib.fjml.types.ScalePoint;
import com.treestar.lib.xml.SElement;

import java.awt.Dimension;
import java.awt.Point;
import java.lang.reflect.Constructor;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Iterator;

import javafx.collections.FXCollections;

import javax.swing.JOptionPane;

public class Graph_Utilities {


	/**
	 * Passed as the final double argument of whichever histogram-request constructor is found.
	 */
	private static final double gMinThreshold = 0.01;
	
	/**
	 * Bin count for single-parameter histograms, and the channel range that attachPeaksNew passes
	 * to channelToScale, so peak means are read as positions between 0 and 256.
	 */
	private final int histoSize = 256;
	/**
	 * Channel range used when mapping polygon points to scale values; it matches the 256-by-256
	 * grid of the histogram request.
	 */
	private final int frameSize = 256;
	/**
	 * Fully qualified class name that both size-gate methods resolve at runtime through a class
	 * loader instead of linking to it directly.
	 */
	private String histogramRequest = "com.treestar.fensaza.application.engine.HistogramRequest";

	/**
	 * The size-gate methods call this and discard the result, so any exception it throws lands in
	 * their catch block and stops the gate from being built.
	 */
	public String appVersion() {
	
		return FJApplicationInfo.getApplication().getVersion();
    }
	
	/**
	 * Builds a polygon size gate on the sample's forward and side scatter and attaches it under
	 * the sample's root node. Returns null if either scatter parameter is missing, if no polygon
	 * can be traced, or if any step of the histogram query throws. selectedPop only supplies the
	 * sample.
	 */
	public PopNode createSizeGatePolygonNode(PopNode selectedPop, String statParameter ) { 		
		Sample sample = selectedPop.getSample();

		
		GParameter forwardScatter = sample.getForwardScatter(); //FSC -A
		GParameter sideScatter = sample.getSideScatter(); 
		//get FSC and SSC -A
		if(forwardScatter != null && sideScatter != null) {		
			
			PopNode sampleNode = sample.getSampleNode();
			
			// The second offscale node is built under the first, so the histogram covers events
			// inside both ranges. makeOffScalePopulation passes attach false, so neither node is
			// added through addAnalysisNode.
			PopNode fscOffScaleNode = this.makeOffScalePopulation(sampleNode, sample.getForwardScatter(), statParameter );
			PopNode sscOffScaleNode = this.makeOffScalePopulation(fscOffScaleNode, sample.getSideScatter(), statParameter );
			
			
			ScalePolygon polygon = null;
			try {
				
				
				appVersion(); //just ensuring you have authentication
				SElement s = null;
				 
				  // Anonymous loader that simply delegates to super.loadClass; the no-argument
				  // ClassLoader constructor makes the system class loader its parent.
				  ClassLoader CLL = new ClassLoader(){
				   public Class<?> loadClass(String name)
				   throws ClassNotFoundException{
				     return super.loadClass(name);
				   }};
				   Object histoReq = null;
				   Class<?> HistoReq = CLL.loadClass(this.histogramRequest);//loads class histogram request
				   Constructor<?> constructors = null;
				
				  	// the HistogramRequest constructor differs between engine versions, so try both signatures
				  	try {
				  		constructors = HistoReq.getConstructor(PopNode.class, GParameter.class, GParameter.class, int.class, boolean.class, double.class);
				  		s = (SElement)constructors.newInstance(sscOffScaleNode, forwardScatter, sideScatter, 256, true, gMinThreshold);
				  	}catch(NoSuchMethodException e) {

						System.out.println(e);
					}
				  	if (s== null) {
				  		try {
				  			constructors = HistoReq.getConstructor(PopNode.class, GParameter.class, GParameter.class, int.class, int.class, double.class);
							s = (SElement)constructors.newInstance(sscOffScaleNode, forwardScatter, sideScatter, 256, 256, gMinThreshold);
						}catch(NoSuchMethodException e) {

							System.out.println(e);
						}
				  	}
					
							
				// The callback collects the 2-D histogram and the event count while the query
				// runs, and both are passed to SizeGater.
				Histogram2DQueryCallback callback = new Histogram2DQueryCallback(sample);
				new Query(s, callback).executeQuery();
				
				SizeGater autoGateMaker = new SizeGater(callback.getHistogram2d(), callback.getNumEvents());
				
				//get polygon
				polygon = autoGateMaker.createPolygonForGate();
				if (polygon == null) {
					System.out.println("Polygon null");
					return null;
				}
			} catch (Exception e) {

				// Any exception from class loading, reflection, the query or polygon tracing ends
				// up here: a dialog is shown and null is returned.
				JOptionPane.showMessageDialog(null, "FensaZa engine is not authenticated.");
				e.printStackTrace();
				return null;
			}
			
			
			// Shifts the traced polygon 3 units along x while it is still in channel space, before
			// any scale conversion.
			polygon.translate(3, 0);
			
							
			Dimension dim256 = new Dimension(256, 256);
		
			CoordinateTransformer polyScaler = new CoordinateTransformer (dim256,forwardScatter,sideScatter);
			
			// convert polygon points from histogram channels to scale values (axes swapped)
			polygon.getPoints().forEach(point -> {
				ScalePoint pt = (ScalePoint)point;
				
				// Each point's coordinates are swapped and truncated. A channel point (40.7,
				// 120.2) becomes x=120, y=40 before being scaled.
				int x = (int) pt.getY(); 
				int y = (int) pt.getX();
						
				double xx = polyScaler.channelToScaleX(x, frameSize);
				double yy = polyScaler.channelToScaleY(y, frameSize);
				
				pt.set(xx, yy);

			});
		
		
			// The gate is built on the sample root node, not on the offscale chain, so the
			// offscale ranges only shape the histogram used to trace the polygon.
			PolyGate polyGate = new PolyGate(sample.getSampleNode(), forwardScatter, sideScatter, polygon);
			polyGate.setAnnoOffset(new Point(20, -20));

			
			FJPrefs prefs = sample.getWorkspace().getPrefs(); //gets workspaces prefs
			GraphSpec spec = new GraphSpec(forwardScatter.getName(), sideScatter.getName(), prefs.getDisplayType());

		    PopNode node = new PopNode("size", polyGate, spec, sample.getWorkspace(), sample);

		    

	sample.getSampleNode().addAnalysisNode(node, null, true);
		    //add node to workspace
			
			
		    node.setDirty();
	    	node.updateIfDirty();
			
			polyGate.setUserDefined(false);
			
			
			return node;
		} else {
			System.out.println("FSC or SSC were null");
			return null;
		}
		
	}
	
/**
 * Variant that gates below selectedPop itself. The offscale chain starts at selectedPop, the new
 * node takes autoGateName and is added to selectedPop instead of the sample root. The PolyGate is
 * still constructed with selectedPop's sample node.
 */
public PopNode SpecialCreateSizeGatePolygonNode(PopNode selectedPop, String statParameter, String  autoGateName ) { 		
		Sample realsample = selectedPop.getSample();
	 
		
		// Here sample is the selected population node, not a Sample; realsample is the Sample used
		// for the scatter parameters and the query callback.
		PopNode sample = selectedPop;
		
		GParameter forwardScatter = realsample.getForwardScatter();
		GParameter sideScatter = realsample.getSideScatter(); 
		//get FSC and SSC
		if(forwardScatter != null && sideScatter != null) {		
			
			PopNode sampleNode = sample.getSampleNode();
			
			PopNode fscOffScaleNode = this.makeOffScalePopulation(sample, realsample.getForwardScatter(), statParameter );
			PopNode sscOffScaleNode = this.makeOffScalePopulation(fscOffScaleNode, realsample.getSideScatter(), statParameter );
			
			
			
			ScalePolygon polygon = null;
			try {
				
				
				appVersion(); //just ensuring you have authentication
				SElement s = null;
				Object histoReq = null;
				 ClassLoader CLL = new ClassLoader(){
				   public Class<?> loadClass(String name)
				   throws ClassNotFoundException{
				     return super.loadClass(name);
				   }};
				   Class<?> HistoReq = CLL.loadClass(this.histogramRequest);//loads class histogram request
				   Constructor<?> constructors = null;
				
				  	// the HistogramRequest constructor differs between engine versions, so try both signatures
				  	try {
				  		constructors = HistoReq.getConstructor(PopNode.class, GParameter.class, GParameter.class, int.class, int.class, double.class);
				  		s = (SElement)constructors.newInstance(sscOffScaleNode, forwardScatter, sideScatter, 256, 256, gMinThreshold);
				  	}catch(NoSuchMethodException e) {

						System.out.println(e);
					}
				  	
				  	
				  
				  		if (s == null) {
				  			try {
				  				constructors = HistoReq.getConstructor(PopNode.class, GParameter.class, GParameter.class, int.class, boolean.class, double.class);
				  				s = (SElement)constructors.newInstance(sscOffScaleNode, forwardScatter, sideScatter, 256,true,  gMinThreshold);
				  			}catch(NoSuchMethodException e) {
				  				System.out.println(e);
				  			}
				  		}
				
				
				
				Histogram2DQueryCallback callback = new Histogram2DQueryCallback(realsample);
				new Query(s, callback).executeQuery();
				
				SizeGater autoGateMaker = new SizeGater(callback.getHistogram2d(), callback.getNumEvents());
				
				//get polygon
				polygon = autoGateMaker.createPolygonForGate();
				if (polygon == null) {
					System.out.println("Polygon null");
					return null;
				}
			} catch (Exception e) {

				JOptionPane.showMessageDialog(null, "FensaZa engine is not authenticated.");
				e.printStackTrace();
				return null;
			}
			
		
		polygon.translate(3, 0);
		
		 						
		 Dimension dim256 = new Dimension(256, 256);
		 		
		 CoordinateTransformer polyScaler = new CoordinateTransformer (dim256,forwardScatter,sideScatter);
		
		 // convert polygon points from histogram channels to scale values (axes swapped)
		 polygon.getPoints().forEach(point -> {
			 ScalePoint pt = (ScalePoint)point;
			 		
			 int x = (int) pt.getY(); 
			 int y = (int) pt.getX();
					 		
			double xx = polyScaler.channelToScaleX(x, frameSize);
			double yy = polyScaler.channelToScaleY(y, frameSize);
					
			pt.set(xx, yy);
	
		 });
		 
		 
		 PolyGate polyGate = new PolyGate(sample.getSampleNode(), forwardScatter, sideScatter, polygon);
		 polyGate.setAnnoOffset(new Point(20, -20));

		 
		 FJPrefs prefs = sample.getWorkspace().getPrefs(); //gets workspaces prefs
		 GraphSpec spec = new GraphSpec(forwardScatter.getName(), sideScatter.getName(), prefs.getDisplayType());
		 PopNode node = new PopNode(autoGateName, polyGate, spec, sample.getWorkspace(), realsample);
		
		 // Added under the selected population rather than under the sample root.
		 sample.addAnalysisNode(node, null, true); 
		 
			
		    node.setDirty();
	    	node.updateIfDirty();
			
			polyGate.setUserDefined(false);
			
			return node;
		} else {
			
			System.out.println("FSC or SSC were null");
			return null;
		}
		
	}
/**
 * Switches the named parameter to a log transform, takes a 256-bin histogram through getHistogram,
 * and finds peaks with argument 8. attachPeaksNew later converts peak positions through whatever
 * transform the parameter holds at that point.
 */
public PeakList getPeakFinder(PopNode node, String  peakParameter) {
	
	GParameter param = node.getSample().getParameter(peakParameter);
	try {
		
		// If the parameter is not found or the LogTransform constructor throws, the exception is
		// swallowed and the histogram is read with the existing transform.
		param.setTransform(new LogTransform(param));
	} catch (Exception e) {}
	double[] histogramData = node.getHistogram(peakParameter, this.histoSize, false).getValues();
	int total = 0;
	
	for(int i =1; i < histogramData.length;i++) {
		if (histogramData[i] > 0 )
		total++;
	}
	
	// peakfinder zeroes edge bins of this array in place before searching.
	return peakfinder(histogramData);
}

/**
 * Same as getPeakFinder, but reads getHistogramOfThis and searches with peakfinderImproved, which
 * uses argument 4.
 */
public PeakList getImprovedPeakFinder(PopNode node, String  peakParameter) {
	
	GParameter param = node.getSample().getParameter(peakParameter);
	try {
		
		param.setTransform(new LogTransform(param));
	} catch (Exception e) {}
	double[] histogramData = node.getHistogramOfThis(peakParameter, this.histoSize, false).getValues();
	
	int total = 0;
		
	for(int i =1; i < histogramData.length;i++) {
		if (histogramData[i] > 0 )
		total++;
	}
	
	return peakfinderImproved(histogramData);
}

/**
 * Like getImprovedPeakFinder, but leaves the parameter's transform unchanged.
 */
public PeakList getImprovedPeakFinderNoScale(PopNode node, String  peakParameter) {
	
	GParameter param = node.getSample().getParameter(peakParameter);
	
	double[] histogramData = node.getHistogramOfThis(peakParameter, this.histoSize, false).getValues();
	
	int total = 0;
		
	for(int i =1; i < histogramData.length;i++) {
		if (histogramData[i] > 0 )
		total++;
	}
	
	return peakfinderImproved(histogramData);
}

/**
 * Uses the parameter's current transform and the getHistogram path, and searches with
 * peakfinderFinderest, which uses argument 32.
 */
public PeakList getLinearPeakFinder(PopNode node, String  peakParameter) {
	
	
	
	double[] histogramData = node.getHistogram(peakParameter, this.histoSize, false).getValues();
	int total = 0;
	
	for(int i =1; i < histogramData.length;i++) {
		if (histogramData[i] > 0 )
		total++;
	}
	
	return peakfinderFinderest(histogramData);
}


/**
 * Counts peaks through getPeakFinder, so it also sets a log transform on the parameter.
 */
public int getPeakCount(PopNode node, String  peakParameter) {
	return this.getPeakFinder(node, peakParameter).size();
}
	
/**
 * Only node, peakParameter, derived and parameterName reach attachPeaksNew, which builds one range
 * gate per found peak under node.
 */
public void findPeaks(PopNode node, GParameter parameterName, String peakParameter, String statParameter, boolean derived, String sizeGateName) {
		
		FXCollections.observableArrayList();
		Sample sample = node.getSample();
	
		
		this.attachPeaksNew(sample,node, this.getPeakFinder(node,peakParameter),
				peakParameter, derived, parameterName);
		
	}

/**
 * Case-insensitive linear search over every gate under the sample root. It returns the first match
 * or null, and casts each item to PopNode.
 */
public static PopNode findPopNode(Sample sample, String popName) {
	Iterator iterator = sample.getSampleNode().getAllGates().iterator();
	while(iterator.hasNext()) {
		PopNode found = (PopNode) iterator.next();
		if (found.getName().equalsIgnoreCase(popName) ) {
			return found;
		}
	}
	
	return null;
	
}

/**
 * Builds, without attaching, a range gate named offscale_ plus the parameter name. It spans from
 * the scale value of channel 0 to the range width minus 2; for a range width of 262144 the upper
 * bound is 262142.
 */
public PopNode makeOffScalePopulation(PopNode node,GParameter param, String reporterParameter) {
	String paramName = param.getName();
	String gateName = "offscale_" + paramName;
	
	double xmin = param.channelToScale(0);
	
	double xmax = param.getRangeWidth() -2;
	
	return attachSubrangeNode(node, paramName, gateName, new Range(xmin, xmax), false, false);
	
	
}


/**
 * Creates a RangeGate node for rng on paramName. Tinted gates get offset 0.5 and others 0.3. When
 * attach is false the node is not passed to addAnalysisNode and is linked only through setParent.
 */
private PopNode attachSubrangeNode(PopNode parentNode, String  paramName, String  gateName, Range rng,
		boolean attach, boolean tinted) {
	
	double offset = 0.3;
	if (tinted) offset = 0.5;
	RangeGate rangeGate = new RangeGate(paramName, rng, offset);
	rangeGate.setUserDefined(false);
	
	GraphSpec spec = new GraphSpec(paramName);
	
	Workspace ws = parentNode.getWorkspace();
	PopNode subrangeNode = new PopNode(gateName, rangeGate, spec, ws, parentNode.getSample());
	
	
	if (attach) parentNode.addAnalysisNode(subrangeNode);
	subrangeNode.setDirty();
  // The parent is set for attached and unattached nodes alike, before updateIfDirty runs.
  subrangeNode.setParent(parentNode);
  subrangeNode.updateIfDirty();
	
	return subrangeNode;
}

/**
 * Builds the same range node as attachSubrangeNode, then returns 0.
 */
private double attachSubrangeNodeStat(PopNode parentNode, String  paramName, String  gateName, Range rng,
		boolean attach, boolean tinted) {
	
	double offset = 0.3;
	if (tinted) offset = 0.5;
	RangeGate rangeGate = new RangeGate(paramName, rng, offset);
	rangeGate.setUserDefined(false);
	
	GraphSpec spec = new GraphSpec(paramName);
	
	Workspace ws = parentNode.getWorkspace();
	PopNode subrangeNode = new PopNode(gateName, rangeGate, spec, ws, parentNode.getSample());
		
	if (attach) parentNode.addAnalysisNode(subrangeNode);
	subrangeNode.setDirty();
  subrangeNode.setParent(parentNode);
  subrangeNode.updateIfDirty();
  
	DecimalFormat df = new DecimalFormat("#.##");
	
		return 0;
}

	
	/**
	 * Turns a peak list into consecutive range gates named "Peak i" under parentNode; fewer than
	 * two peaks produce no gates. Boundaries are midpoints between neighbouring peak means, in
	 * channel units, converted to scale values with channelToScale over histoSize.
	 */
	private void attachPeaksNew(Sample sample, PopNode parentNode, PeakList peaks, String parameter, boolean derivedParam, GParameter parameterNames)
	{

		double prevlimit = 0;
		double min = 0;
		double max = 0;
		int start = 0;
		
		if (peaks.size() < 2) {
			boolean tint = false;
			
			String n = parameterNames.getName();	
			
			double d = 0.0;
			return;
			
		}
		

		// Example with peak means at channels 40, 100 and 180. Peak 0 spans channels 10 to 70 (70
		// is halfway to 100, and 10 mirrors that distance below 40). Peak 1 runs from scale(70)+3
		// to scale(140). Peak 2 runs from scale(140)+3 to scale(its max + 8×CV + 1000).
		for (int i = start; i < peaks.size(); i++)
		{
			boolean tint = true;
			
			try {
				
					if (i == start)
					{
						double halfWayPoint = (((PeakInfo)peaks.get(i)).getMean() + ((PeakInfo)peaks.get(i + 1)).getMean())/2;
						max = channelToScale(sample, parameter, halfWayPoint, (double)histoSize);
						
						double firstPoint = ((PeakInfo)peaks.get(i)).getMean() - (halfWayPoint
								- ((PeakInfo)peaks.get(i)).getMean());
						min = channelToScale(sample, parameter, firstPoint,  (double)histoSize);
						
						prevlimit = max;
						

					} else if (i == peaks.size() - 1)
					{
						min = prevlimit + 3; // create a gap in the gate hierarchy, looks nicer, otherwise they are right on top of each other.
						double lastPoint =
								((PeakInfo)peaks.get(i)).getMax() + ((PeakInfo)peaks.get(i)).getCV() * 8 + 1000;
						
						max = channelToScale(sample, parameter, lastPoint, (double)histoSize);
					} else if (i < peaks.size() - 1)
					{

						// The 3-unit gap is added to a value that is already converted, so its
						// width in channels depends on the parameter's transform.
						min = prevlimit + 3;
						double midPoint = (((PeakInfo)peaks.get(i)).getMean() + ((PeakInfo)peaks.get(i + 1)).getMean())/2;	
						max = channelToScale(sample, parameter, midPoint, (double)histoSize);
						prevlimit = max;
					
					} else
					{
						System.out.println("Error in range gate");
						return;
					}

					
					// Even-indexed peaks are untinted and odd ones tinted. This only affects the
					// stat node, because the Peak node below always passes tinted true.
					if(i%2 == 0) { tint = false;} else { tint = true;}
					
					// The stat node is not added to the parent; the "Peak i" node below is the
					// peak's gate.
					boolean attach = false;
					double medianRet = 0.0;

					int cur = i - start;
						
					medianRet = this.attachSubrangeNodeStat(parentNode,parameter, parameterNames.getName(), new Range(min, max), attach, tint);				
				
				} catch (Exception e) {
					System.out.println("Error in getting peak means");
				}
			
			
			Range newRange = new Range(min, max);
			
			// Each Peak node is attached to parentNode and tinted.
			attachSubrangeNode(parentNode, parameter,"" +"Peak " +i, newRange, true, true);
			
		}
	}

	
	
	/**
	 * Converts a channel position to the parameter's scale through its current transform. Returns
	 * NaN if the sample, the named parameter or its transform is null.
	 */
	public static double channelToScale(Sample sample,  String   parameterName, double channelValue, double channelRange)
	{
		if (sample == null)
			return Double.NaN;

		GParameter param = sample.getParameter(parameterName);
		if (param == null)
			return Double.NaN;

		Transform transform = param.getTransform();
		if (transform == null) {
			return Double.NaN;
		}

		return transform.channelToScale(channelValue, channelRange);
	}
	
	
	/**
	 * Zeroes bins 0 and 1 and the last bin of the caller's array in place, then runs PeakFinder
	 * with argument 8.
	 */
	private PeakList peakfinder(double[] histogramData) {
		
			// clear the edge bins before searching
			for(int i = 0; i < 2; i++){
				histogramData[i] = 0;
			}
	
			for(int i = 1; i < 2; i++){
				histogramData[histogramData.length - i] = 0;
			}
			DiscreteFunction DF = new DiscreteFunction(histogramData);
			PeakFinder PF = new PeakFinder(DF);
			return PF.findPeaks(8);
	}
	
	
	/**
	 * Same edge clearing as peakfinder, searching with argument 32.
	 */
	private PeakList peakfinderFinderest(double[] histogramData) {
		
		for(int i = 0; i < 2; i++){
			histogramData[i] = 0;
		}

		for(int i = 1; i < 2; i++){
			histogramData[histogramData.length - i] = 0;
		}
		DiscreteFunction DF = new DiscreteFunction(histogramData);
		PeakFinder PF = new PeakFinder(DF);
		return PF.findPeaks(32);
}
	

/**
 * Same edge clearing as peakfinder, searching with argument 4.
 */
private PeakList peakfinderImproved(double[] histogramData) {
	
	for(int i = 0; i < 2; i++){
		histogramData[i] = 0;
	}

	for(int i = 1; i < 2; i++){
		histogramData[histogramData.length - i] = 0;
	}
	DiscreteFunction DF = new DiscreteFunction(histogramData);
	PeakFinder PF = new PeakFinder(DF);
	return PF.findPeaks(4);
}



/**
 * Sorts numArray in place, so the caller sees it reordered, and returns the middle value, or the
 * mean of the two middle values for an even length. {5,1,4,2} sorts to {1,2,4,5} and gives (2+4)/2
 * = 3. An empty array reads index 0 and throws ArrayIndexOutOfBoundsException.
 */
public static double findMedians(double[] numArray){

    double median;
    double sum = 0;
    
    Arrays.sort(numArray);
    
    
    if (numArray.length % 2 == 0)
        median = (numArray[numArray.length/2] + numArray[numArray.length/2 - 1])/2;
    else
        median = numArray[numArray.length/2];
    
    return median;
}
	
	

}
