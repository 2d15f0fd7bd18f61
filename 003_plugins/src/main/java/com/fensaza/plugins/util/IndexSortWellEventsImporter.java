package com.fensaza.plugins.util;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.model.IndexSortInfo;
import com.treestar.fensaza.application.derivedparameters.DerivedParameterNode;
import com.treestar.fensaza.application.engine.FlowDxDerivedParameterRequest;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.application.workspace.manager.WSPropertyChange;
import com.treestar.fensaza.core.DerivedParameter;
import com.treestar.fensaza.core.GraphSpec;
import com.treestar.fensaza.core.ImportedParameter;
import com.treestar.fensaza.core.LinearTransform;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.Transform;
import com.treestar.fensaza.core.gates.RangeGate;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.fensaza.core.nodes.NodeList;
import com.treestar.fensaza.core.nodes.OrNode;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.callbacks.AbstractQueryCallback;
import com.treestar.fensaza.engine.Query;
import com.treestar.lib.data.Range;
import com.treestar.lib.xml.SElement;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This helper class facilitates the process of assigning populations to index sorted wells.  It does the following:
 * 
 * 1) Create a file of the same length as the number of events in FensaZa, to be used as a simple FCS derived channel.
 *     The channel value will denote the well. The file is imported as a derived parameter and the
 *     channel is used to create well gates (e.g. Well A1, Well A2, Well A3, etc).  
 * 
 * 2) Once the Well Gates exist, we can use the Well Gates to create the combined population gates that
 *     represent the plate groups.  We know which wells belong to which groups thanks to the xml data.
 *    
 *
 */
public class IndexSortWellEventsImporter {

	protected List<String> wellIds = new ArrayList<String>();
    protected List<List<Integer>> eventLists = new ArrayList<List<Integer>>();  // parallel list
    protected List<Integer> currentStartIndices = new ArrayList<Integer>();
    protected List<Integer> wellValues = new ArrayList<Integer>();  // this tells us what wellX corresponds to.. Well1=10000, Well2=20000, etc...
    protected List<PopNode> wellNodes = new ArrayList<PopNode>();
    private List<Integer> eventsWithSmallest = null;
    private int smallestCurrentStartIndex = -1; 
    private int indexOfSmallest = -1;
    private BD_CellView_Lens cellViewPlugin;
    private Workspace workspace;
    private Sample sample; 
    private IndexSortInfo indexSortInfo;

	public IndexSortWellEventsImporter(IndexSortInfo sortInfo, BD_CellView_Lens plugin, Workspace ws) {
		this.cellViewPlugin = plugin;
		this.workspace = ws;
		this.indexSortInfo = sortInfo;
		this.sample = cellViewPlugin.getSample(workspace);
		
		// Wells with no events are left out of all four parallel lists, so index i means the same
		// well in each of them.
		for (Map.Entry<String, List<Integer>> entry : sortInfo.wellEventsMap.entrySet()) {
			List<Integer> events = entry.getValue();
			if (events == null || events.isEmpty())
				continue;  // skip empty lists
			
			this.wellIds.add(entry.getKey());
			this.eventLists.add(events);        // add the list of events
			this.currentStartIndices.add(0);    // add the current start index for this event list
			// A well keeps 0 here until writeWellEventsFile reaches it; createWellGates reads
			// these values, so the file has to be written before it is imported.
			this.wellValues.add(0);             // initialize the list of well values to 0.. assigned during fetching of the next smallest at runtime
		}

	}

	/**
	 * Finds the smallest pending event over all wells, records which well it belongs to in indexOfSmallest
	 * (-1 if none are left) and advances that well's start index.
	 */
    private int getNextSmallestEventAndUpdate() {
    	// Each well's event list is assumed to be sorted ascending, because only the element at
    	// each well's current start index is compared.
    	int smallestVal = Integer.MAX_VALUE;     
    	indexOfSmallest = -1;
	    for (int i = 0; i < currentStartIndices.size(); ++i) {
    		int index = currentStartIndices.get(i);
    		if (index < 0) 
    			continue;  // skip it
    		
			List<Integer> events = eventLists.get(i);
			// If the same event number appears in two wells, the well seen first wins this round,
			// and the other well's copy comes out on the next call.
			int val = events.get(index);
			if (val < smallestVal) {
	    		smallestVal = val;
	    		this.smallestCurrentStartIndex = index;
	    		this.eventsWithSmallest = events;
	    		this.indexOfSmallest = i;
	    	}
	    }
    	
	    if (this.indexOfSmallest >= 0) {
	    	int sz = eventsWithSmallest.size();
	    	int newIndex = this.smallestCurrentStartIndex + 1;
	    	// Once a well runs out of events its start index becomes -1, and the loop above then
	    	// skips that well for good.
	    	if (newIndex >= sz)
	    		newIndex = -1;  // -1 denotes we are at the end
	    	currentStartIndices.set(indexOfSmallest, newIndex);   // update the current start index for the given entry
	    }
	    return smallestVal;
    }
	
	public void writeWellEventsFile(File outFile) {
	    int totalNumEvents = sample.getSampleNode().getCount();
	    try {
	        Writer output = new BufferedWriter(new FileWriter(outFile));
	    	int currentEv = 0;
	    	// The output has exactly totalNumEvents lines, one value per event, so it can be
	    	// imported as a column alongside the sample's events.
	    	while (currentEv < totalNumEvents) {
	    		int nextEvt = getNextSmallestEventAndUpdate();
	    		// indexOfSmallest is -1 only when every well has run out; the value returned with
	    		// it is then Integer.MAX_VALUE and must not be written.
	    		if (indexOfSmallest < 0)  	    		
	    			break;
	    		
	    		// Event numbers are treated as 1-based: for next event 5, lines 1 to 4 are padded
	    		// with "0" so that event 5 lands on line 5.
	    		while (currentEv < nextEvt - 1) {
	    			output.write("0\n");
	        	    ++currentEv;
	    		}
	    		
	    		// Well i (in the map's iteration order) gets the value (i + 1) * 10000, e.g. the
	    		// third well is 30000; events in no well stay 0, so the gates below can tell wells
	    		// apart.
	    		int dpVal = (this.indexOfSmallest + 1) * 10000;
    			if (wellValues.get(this.indexOfSmallest) == 0) {
    			    wellValues.set(this.indexOfSmallest, dpVal);
    			}
    			
    			String outVal = Integer.toString(dpVal);
    		    output.write(outVal + "\n");
    	   	    ++currentEv;
		    }
		    
	    	// Events after the last well event are padded with "0" up to the sample's event count.
	    	while (currentEv < totalNumEvents) {
	    	    output.write("0\n");
	    	    ++currentEv;
	    	}

		    output.close();
			   	
	    } 
	    catch (IOException e) {
	        e.printStackTrace();
	    }
	}
	
	public void importWellEventsFile(File file) {
		String importType = "importCsv";
		sample.setNoFastPreview();
		String popName = "WellEvents";
	    SElement queryElement = new FlowDxDerivedParameterRequest(sample, popName,
	    		file.getAbsolutePath(), importType, false);
	    
	    final List<DerivedParameter> newParms = new ArrayList<DerivedParameter>();
	    AbstractQueryCallback callback = new AbstractQueryCallback(sample, true) {
	        @Override
	        public void doCallback(SElement responseElement) {
	            SElement elem = (responseElement == null) ? null
	                    : responseElement.getChild("FcmlQuery");
	            if (elem == null)
	                return;
	            String pName = null;
	            for (SElement paramElem : elem.getChildren("DerivedParameter")) {
	                // only needed for manual upload
	                pName = paramElem.getString("name");
	                String filePath = paramElem.getString("file");
	                int range = paramElem.getInt("range", -1);
	                int columnIndex = paramElem.getInt("columnIndex", 1);
	                // A result without a range but with a line count counts as unfinished, and the
	                // whole callback returns before any gates are made.
	                if (range == -1 && paramElem.hasAttribute("lineCt")) {
	                    return;
	                }
	                  
	                // The linear scale runs from 0 up to the largest well value plus 1000, so even
	                // the highest well's gate sits inside the axis.
	                int maxVal = 100;
	                for (int val : IndexSortWellEventsImporter.this.wellValues) {
	                	if (val > maxVal) {
	                		maxVal = val;
	                	}
	                }
	              
	                if (!filePath.isEmpty()) {
	        			ImportedParameter newParm = new ImportedParameter(pName, filePath, importType, columnIndex, range,
	        					IndexSortWellEventsImporter.this.sample.getWorkspace());
	        			Transform dpTransform = new LinearTransform(0, maxVal + 1000);
	        			IndexSortWellEventsImporter.this.sample.addParameter(newParm);
	        			newParms.add(newParm);
	        			newParm.setTransform(dpTransform, false, false);
	        			
	        			// Adds this derived param node to the workspace tree
	        			SElement dpElem = newParm.getElement(false);
	        			DerivedParameterNode node = new DerivedParameterNode(IndexSortWellEventsImporter.this.sample.getWorkspace(), dpElem);
	        			IndexSortWellEventsImporter.this.sample.getSampleNode().addOrReplaceDerivedParameterNode(node);
	        			node.postAdd();
	        			IndexSortWellEventsImporter.this.sample.getWorkspace().inval();
	        			IndexSortWellEventsImporter.this.sample.getWorkspace().repaint();
	        		}				
	            }
	            // pName is the name of the last DerivedParameter element read; it is null if the
	            // response had none.
	            createWellGates(pName);
	            createPlatePopulationGates();
	            IndexSortWellEventsImporter.this.sample.getWorkspace().inval();
	            IndexSortWellEventsImporter.this.sample.getWorkspace().repaint();
	        }
	        
	    };
	    Query query = new Query(queryElement, callback);
	    query.executeQuery();
	
	}
	
	/**
	 * Create a range gate for each unique well (A1, A2, ...)
	 * @param paramName
	 */
	private void createWellGates(String paramName) {
		for (int i = 0; i < wellIds.size(); ++i) {
			int dpVal = wellValues.get(i);
			String gateName = "Well." + wellIds.get(i);
			// A window of plus or minus 10 around the well's value is enough, because the values
			// are 10000 apart and every line of the file is an exact integer.
			Range range = new Range(dpVal - 10, dpVal + 10);
			RangeGate rangeGate = new RangeGate(paramName, range, 0.3);  // use a small width
			GraphSpec spec = new GraphSpec(paramName);
			PopNode node = new PopNode(gateName, rangeGate, spec, workspace, sample);
			sample.getSampleNode().addNodeAndUpdate(node);
			this.wellNodes.add(node);
		}
	}
	
	/**
	 * Look at the populationsToWellMap and create a group gate by consolidating the list of wells.
	 */
    private void createPlatePopulationGates() {
    	
    	for (Map.Entry<String, List<String>> entry : indexSortInfo.populationsToWellMap.entrySet()) {
    		NodeList nodes = new NodeList();
    		for (String wellId : entry.getValue()) {
    			// Well ids listed for a population that have no events, and so no gate, are
    			// skipped.
    			int index = this.wellIds.indexOf(wellId);
    			if (index < 0)
    				continue;
    			nodes.add((AppNode) wellNodes.get(index));
    		}
    		
    		
    		 //  create a group node for the given set of nodes
    	    OrNode orNode = new OrNode(workspace, sample, nodes);
    	    orNode.setName(entry.getKey());
    	    sample.getSampleNode().addAnalysisNode(orNode);
    	    orNode.update();
    	    workspace.firePropertyChange(sample.getSampleNode(), WSPropertyChange.APPNODE_CHILD_ADDED, null, orNode);
    	    
    	}
    }
    

}
