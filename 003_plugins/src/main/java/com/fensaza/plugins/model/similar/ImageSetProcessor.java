/*
 * Turns plugin event data into a matrix of the selected parameter columns and runs a Euclidean KNN
 * search centered on the input image set. It then gathers the neighbors' event numbers into a new
 * image set named after the input. doKNN is the entry point: it calls initialize to fill
 * eventData, imageSetIndices and universe, and EuclideanKNN reads those public fields back through
 * this object. outputImageSet stays null whenever a step stops early.
 */
package com.fensaza.plugins.model.similar;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.model.ImageSet;
import com.fensaza.plugins.model.SampleImageSets;
import com.treestar.fensaza.application.embed.Neighbor;
import com.treestar.fensaza.core.nodes.PopNode;

import java.util.ArrayList;
import java.util.List;

public class ImageSetProcessor {
	public double[][] eventData;
	public double[][] universe;
	public int[] imageSetIndices;
	public ImageSet inputImageSet;
	public ImageSet outputImageSet;
	public BD_CellView_Lens plugin;
	public PopNode node;
	public List<String> parameterNames = new ArrayList<String>();
	public int knnValue;
	public transient FindKNN findKNN;

	public ImageSetProcessor(ImageSet is, BD_CellView_Lens plugin, PopNode popNode, List<String> params) {
		this.inputImageSet = is;
		this.plugin = plugin;
		this.node = popNode;
		this.parameterNames = params;
	}

	private void initialize() {
		eventData = plugin.getEventData();
		imageSetIndices = inputImageSet.indexOfEvents(eventData);

		int total = node.getCount();
		int numParamsSelected = parameterNames.size();

		// Column 0 and the last column are not copied, so at most length minus 2 parameters fit;
		// with 7 columns, 6 parameters leave universe null and doKNN stops.
		if (numParamsSelected > eventData[0].length - 2) {
			return;
		}

		// Row count comes from the node, so eventData must have at least that many rows.
		universe = new double[total][numParamsSelected];

		// Copies data columns 1 to n into universe columns 0 to n-1, so the selected parameters
		// must be the first n data columns in that order.
		for (int i = 1; i <= numParamsSelected; i++) {
			for (int j = 0; j < total; j++) {
				universe[j][i - 1] = eventData[j][i];
			}
		}
	}

	public void doKNN(int k) {
		knnValue = k;

		initialize();
		if (universe == null) {
			return;
		}

		FindKNN knnSearch = new EuclideanKNN();

		Neighbor found[] = knnSearch.findKNN(this);

		if (found.length > 0) {
			// Without sample image sets for the plugin's sample, no output set is made.
			SampleImageSets sets = ML_Mgr.getInstance(node.getWorkspace()).getSampleImageSets(plugin.sampleID);
			if (sets == null) {
				return;
			}

			String newName = "Similar to " + inputImageSet.name;
			newName = sets.getUniqueName(newName);

			String relatedName = inputImageSet.name;

			outputImageSet = new ImageSet(newName);
			outputImageSet.kNNValue = knnValue;
			outputImageSet.relatedImageSetName = relatedName;
			outputImageSet.model = "KNN";
			outputImageSet.parameters = parameterNames;

			// Picks the column holding event numbers: column 0 when altCsvFilePath is empty,
			// otherwise the last column.
			int columnIndex = plugin.eventToFileMapping.altCsvFilePath.isEmpty() ? 0 : (eventData[0].length - 1);

			for (Neighbor n : found) {
				int index = n.fNeighboxIndex;
				// Neighbor indexes are universe rows, sized from the node count, so any index past
				// eventData is logged and skipped.
				if (index < eventData.length) {
					int evtIndex = (int) eventData[index][columnIndex];
					outputImageSet.addEvent(evtIndex);
				}
				else {
					System.out.println("ImageSetProcessor.doKNN index " + index + " out of bounds for eventData length " + eventData.length);
				}
			}
		}
	}

}
