package com.fensaza.plugins.model;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.util.PixelStats;
import com.fensaza.plugins.util.PluginUtility;
import com.treestar.fensaza.application.derivedparameters.DerivedParameterNode;
import com.treestar.fensaza.application.engine.FlowDxDerivedParameterRequest;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.ImportedParameter;
import com.treestar.fensaza.core.LinearTransform;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.Transform;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.callbacks.AbstractQueryCallback;
import com.treestar.fensaza.engine.Query;
import com.treestar.lib.util.Pair;
import com.treestar.lib.xml.SElement;

import ij.process.ColorProcessor;
import ij.process.FloatProcessor;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class RegionMask {

	public float[] sourcePixels = null;
	
	/** Mask, 0 for not in region, 1 for in region */
	public float[] mask = null;
	
	/** Edges are pixels on mask circumference which are adjacent to not-mask pixels */
	public float[] edges = null;
	
	/** Threshold value from 0 to 1 */
	public float regionMaskThreshold = 0.20f;

	public float sumIn;

	public float sumOut;
	
	/** Integer number of smoothing operations */
	public int regionMaskSmoothing = 10;
	
	public int width;
	public int height;
	
	/**
	 * The number of pixels in the area of the central region.
	 */
	public int pixelArea = -1;
	
	/** The number of pixels on the edges of the central region */
	public int pixelCircumference = -1;
	
	/**
	 * The number of pixels in the area of the smallest disconnected subregion.
	 */
	public int minSubRegionArea = -1;

	/**
	 * The number of pixels in the area of the largest disconnected subregion.
	 */
	public int maxSubRegionArea = -1;

	/**
	 * The average distance between the connecting points of each pair of disconnected subregions.
	 */
	public double avgSubRegionDistance = -1;

	public Point centroid;
	
	public boolean findBestThreshold = true;
	
	public List<List<SubRegionRange>> subRegionRanges;
	
	/**
	 * Valid when subRegionRanges is not empty. One SubRegionInfo for each regionId in subRegionRanges.
	 * <p>
	 * A SubRegionRange.regionId is a key into this map, *not* an index.
	 */
	public Map<Integer, SubRegionInfo> subRegionsMap;
	
	public static String findBestThresholdAlgorithm = "";
	
	public static int DefaultSubRegionSizeThreshold = 80;
	
	/**
	 * SubRegions with pixelArea < this will be discarded (mask set to 0). 
	 */
	public int subRegionSizeThreshold = DefaultSubRegionSizeThreshold;
	
	public RegionMask(float _regionMaskThreshold, int _regionMaskSmoothing, 
			boolean _findBestThreshold, int _subRegionSizeThreshold, int _width, int _height) {
		regionMaskThreshold = _regionMaskThreshold;
		regionMaskSmoothing = _regionMaskSmoothing;
		subRegionSizeThreshold = _subRegionSizeThreshold;
		findBestThreshold = _findBestThreshold;
		width = _width;
		height = _height;
	}
	
	public static void setRegionMaskDefaults(SElement element) {
		if (element == null) {
			return;
		}
		findBestThresholdAlgorithm = element.getString("regionMaskThresholdAlgorithm");
		DefaultSubRegionSizeThreshold = element.getInt("subRegionSizeThreshold", DefaultSubRegionSizeThreshold);
		if (DefaultSubRegionSizeThreshold > 0) {
			System.out.println("CellView Lens: RegionMask subRegionSizeThreshold=" + DefaultSubRegionSizeThreshold);
		}
	}

	public void createMaskForFileWithEvent(float[] pixels, boolean isMerging) {
		sourcePixels = pixels;
		if (findBestThreshold) {
			if ("edgesIntensityDifference".equals(findBestThresholdAlgorithm)) {
				regionMaskThreshold = findBestThresholdEdgesIntensityDifference();
			} else { // default algorithm
				regionMaskThreshold = findBestThresholdInOutAvgDifference();
			}
		}
		// Subregions are only found when not merging; during a merge subRegionRanges and
		// subRegionsMap keep their earlier values.
		createMask(sourcePixels, !isMerging);		
	}

	private void createMask(float[] pixels, boolean alternate) {
		pixelArea = 0;
		sumIn = 0;
		sumOut = 0;
		// An existing mask is reused and fully overwritten below, so its length must match
		// pixels.length.
		if (mask == null) {
			mask = new float[pixels.length]; // zeroed
		}
		// The processor wraps the given array, and the smoothing and normalization below change
		// the caller's pixels in place; callers that need the originals pass a clone.
		FloatProcessor ip = new FloatProcessor(width, height, pixels);
		for (int i=0; i < regionMaskSmoothing; i++) {
			ip.smooth();
		}
		// Normalization runs after smoothing, so the threshold applies to smoothed values rescaled
		// by normalizePixels and not to the raw input.
		PluginUtility.normalizePixels(pixels);

		int sumX = 0;
		int sumY = 0;

		for (int x=0; x < width; x++) {
			for (int y=0; y < height; y++) {
				int index = x + y * width;
				// The test is strict: a pixel exactly equal to the threshold is outside the mask.
				boolean isSet = pixels[index] > regionMaskThreshold;
				mask[index] = isSet ? 1 : 0;
				if (isSet) {
					sumIn += pixels[index];
					sumX += x;
					sumY += y;
					pixelArea++;
				} else {
					sumOut += pixels[index];
				}
			}
		}
		// Centroid of the masked pixels.
		int avgX = (int)((double)sumX / (double)pixelArea);
		int avgY = (int)((double)sumY / (double)pixelArea);
		centroid = new Point(avgX, avgY);
		if (alternate) {
            findSubRegions();
		}
	}
	
	/**
	 * Averages over the pixels in the mask (pixelArea) and the pixels outside it.
	 */
	public float getAvgPixelIn() {
		return sumIn / pixelArea;
	}

	public float getAvgPixelOut() {
		return sumOut / (width * height - pixelArea);
	}

	private void outputFitValues(List<float[]> fitValues, int indexOfMax) {
		float[] prevValues = null;
		System.out.println("\n============== " + indexOfMax);
		for (int i = 0; i < fitValues.size(); i++) {
			float[] fitValues_i = fitValues.get(i);
			if (prevValues != null) {
				String s = i == indexOfMax ? " ***" : "";
				float dv = fitValues_i[1] - prevValues[1];
				System.out.println("     " + PixelStats.decFormat.format(dv) + s);
			}
			System.out.println(PixelStats.decFormat.format(fitValues_i[0]) + " : " + fitValues_i[1]);
			prevValues = fitValues_i;
		}
	}
	
	private float findBestThresholdEdgesIntensityDifference() {
		final boolean debug = BD_CellView_Lens.debug;
		float a = 0.1f;
		float b = 0.5f;
		float d = 0.1f;
		List<float[]> fitValues = calculateMaskFitValues(a, b, d);

		int indexOfMax = getMaxDeltaIndex(fitValues);
		if (debug) {
			outputFitValues(fitValues, indexOfMax);
		}

		// Refine around the largest change with a finer step.
		a = fitValues.get(indexOfMax)[0];
		if (indexOfMax < fitValues.size()-1)
			b = fitValues.get(indexOfMax+1)[0];
		else
			b = a + 2 * d;
		d = 0.01f;
		fitValues = calculateMaskFitValues(a, b, d);
		
		indexOfMax = getMaxDeltaIndex(fitValues);
		if (debug) {
			outputFitValues(fitValues, indexOfMax);
		}

		// Final refinement.
		d = 0.001f;	
		a = fitValues.get(indexOfMax)[0];
		if (indexOfMax < fitValues.size()-1)
			b = fitValues.get(indexOfMax+1)[0];
		else
			b = a + 2 * d;
		fitValues = calculateMaskFitValues(a, b, d);
		
		indexOfMax = getMaxDeltaIndex(fitValues);
		if (debug) {
			outputFitValues(fitValues, indexOfMax);
		}

		float[] bestB = fitValues.get(indexOfMax);
		float bestVal = bestB[0];
		if (debug) {
			System.out.println("\nfindBestThresholdEdgesIntensityDifference=" + bestVal);
		}
		return bestVal;
	}
	
	private float findBestThresholdInOutAvgDifference() {
		return findBestThresholdIterativeOptimalThresholdSelection();
	}
	
	private float findBestThresholdIterativeOptimalThresholdSelection() {
		final boolean debug = BD_CellView_Lens.debug;
		RegionMask rMask = new RegionMask(regionMaskThreshold, regionMaskSmoothing, false, subRegionSizeThreshold, width, height);
		rMask.sourcePixels = sourcePixels.clone();
		// The first averages are taken on the same 0..1 scale as the masks built below.
		PluginUtility.normalizePixels(rMask.sourcePixels);
		rMask.mask = new float[sourcePixels.length];
		for (int i=0; i < rMask.mask.length; i++) {
			rMask.mask[i] = 1;
		}
		// Always exclude corner pixels
		rMask.mask[0] = 0;
		rMask.mask[width-1] = 0;
		rMask.mask[width * height - width] = 0;
		rMask.mask[width * height - 1] = 0;

		rMask.sumIn = 0f;
		rMask.sumOut = 0f;
		rMask.pixelArea = 0;
		for (int i=0; i <rMask.mask.length; i++) {
			if (rMask.mask[i] == 1) {
				rMask.sumIn += rMask.sourcePixels[i];
				rMask.pixelArea++;
			} else {
				rMask.sumOut += rMask.sourcePixels[i];
			}
		}
		float avgIn = rMask.getAvgPixelIn();
		float avgOut = rMask.getAvgPixelOut();
		float threshold = (avgIn + avgOut) / 2.0f;
		float diff = 10;
		float prevT = threshold;
		int max = 20;
		// Stops once two rounds give the same threshold, or after at most 20 rounds.
		while (diff > 0f && max > 0) {
			RegionMask nextMask = new RegionMask(threshold, regionMaskSmoothing, false, subRegionSizeThreshold, width, height);
			nextMask.sourcePixels = sourcePixels.clone();
			// The mask is rebuilt from the latest threshold on a fresh clone of the source pixels.
			nextMask.createMask(nextMask.sourcePixels, false);
			avgIn = nextMask.getAvgPixelIn();
			avgOut = nextMask.getAvgPixelOut();
			threshold = (avgIn + avgOut) / 2.0f;
			diff = Math.abs(prevT - threshold);
			prevT = threshold;
			max--;
		}
		if (debug) {
			System.out.println("\nfindBestThresholdIterativeOptimalThresholdSelection=" + threshold);
		}
		return threshold;
	}

	/**
	 * Returns the index of the later entry in the pair of neighbours whose fit values differ most;
	 * returns -1 when there are fewer than two entries.
	 */
	private int getMaxDeltaIndex(List<float[]> fitValues) {
		float maxDelta = -1.0f;
		int indexOfMax = -1;
		for (int i=1; i < fitValues.size(); i++) {
			float[] dv1 = fitValues.get(i-1);
			float[] dv2 = fitValues.get(i);
			float delta = Math.abs(dv2[1] - (dv1[1]));
			if (delta > maxDelta) {
				maxDelta = delta;
				indexOfMax = i;
			}
		}
		return indexOfMax;
	}

	private List<float[]> calculateMaskFitValues(float a, float b, float d) {
		List<float[]> result = new ArrayList<>();
		// Float stepping gathers rounding error, so the number of samples between a and b can
		// differ by one, e.g. 0.1 to 0.5 by 0.1 may give 4 or 5 samples.
		for (float m=a; m < b; m += d) {
			RegionMask rMask = new RegionMask(m, regionMaskSmoothing, false, subRegionSizeThreshold, width, height);
			// Each candidate works on a fresh clone because createMask smooths and normalizes its
			// input in place.
			rMask.sourcePixels = sourcePixels.clone();
			rMask.createMask(rMask.sourcePixels, false);
			float val = rMask.calculateMaskFitValue();
			float[] vals = {m, val};
			result.add(vals);
		}
		return result;
	}
	
	
	/**
	 * centroid and edgePointsOnCentroidLines are shared with the copy, not cloned; subregion data
	 * and the area fields are not copied and are rebuilt lazily where getters allow.
	 */
	public RegionMask makeCopy() {
		RegionMask result = new RegionMask(regionMaskThreshold, regionMaskSmoothing, false, subRegionSizeThreshold, width, height);
		result.mask = mask == null ? null : mask.clone();
		result.sourcePixels = sourcePixels == null ? null : sourcePixels.clone();
		result.edges = edges == null ? null : edges.clone();
		result.centroid = centroid;
		result.pixelArea = pixelArea;
		result.pixelCircumference = pixelCircumference;
		result.findBestThreshold = findBestThreshold;
		result.avgSubRegionDistance = avgSubRegionDistance;
		result.edgePointsOnCentroidLines = edgePointsOnCentroidLines;
		return result;
	}

	public float[] getEdges() {
		if (edges == null) {
			edges = calculateEdges();
		}
		return edges;
	}
	
	/**
	 * calculateEdges sets pixelCircumference as a side effect, and its returned array is dropped
	 * here.
	 */
	public int getPixelCircumference() {
		if (pixelCircumference < 0) {
			calculateEdges();
		}
		return pixelCircumference;
	}
	
	public double getAvgDistance() {
		if (avgSubRegionDistance < 0) {
			avgSubRegionDistance = calculateAvgSubRegionDistance();
		}
		return avgSubRegionDistance;
	}
	
	/**
	 * An edge pixel is a mask pixel with at least one of its 8 neighbours outside the mask; pixels
	 * outside the image count as inside, so a mask that fills the whole image has no edges.
	 */
	private float[] calculateEdges() {
		pixelCircumference = 0; // reset
		float[] edges = new float[mask.length];
		for (int x=0; x < width; x++) {
			for (int y=0; y < height; y++) {				
				boolean nextToZero = false;
				int index = x + y * width;
				if (mask[index] == 1) {
					if (x > 0) {
						int i1 = (x-1) + y * width;
						nextToZero = mask[i1] == 0;
						if (!nextToZero && y > 0) {
							int i2 = (x-1) + (y-1) * width;
							nextToZero = mask[i2] == 0;
						}
						if (!nextToZero && y < height-1) {
							int i3 = (x-1) + (y+1) * width;
							nextToZero = mask[i3] == 0;
						}
					}
					if (!nextToZero && x < width-1) {
						int i4 = (x+1) + y * width;
						nextToZero = mask[i4] == 0;
						if (!nextToZero && y > 0) {
							int i5 = (x+1) + (y-1) * width;
							nextToZero = mask[i5] == 0;
						}
						if (!nextToZero && y < height-1) {
							int i6 = (x+1) + (y+1) * width;
							nextToZero = mask[i6] == 0;
						}
					}
					if (!nextToZero && y > 0) {
						int i7 = x + (y-1) * width;
						nextToZero = mask[i7] == 0;
					}
					if (!nextToZero && y < height-1) {
						int i8 = x + (y+1) * width;
						nextToZero = mask[i8] == 0;
					}
				}
				if (nextToZero) {
					edges[index] = 1;
					pixelCircumference++;
				}
			}
		}
		return edges;
	}
	
	/**
	 * Like calculateEdges, but a mask pixel is an edge only when at least num of its 8 neighbours
	 * are outside the mask.
	 */
	private float[] calculateEdges(int num) {
		
		pixelCircumference = 0; // reset
		float[] edges = new float[mask.length];
		for (int x=0; x < width; x++) {
			for (int y=0; y < height; y++) {				
				int ct = 0;
				boolean isZero = false;
				int index = x + y * width;
				if (mask[index] == 1) {
					if (x > 0) {
						int i1 = (x-1) + y * width;
						ct += (mask[i1] == 0) ? 1 : 0;
						if (y > 0) {
							int i2 = (x-1) + (y-1) * width;
							ct += (mask[i2] == 0) ? 1 : 0;
						}
						if (y < height-1) {
							int i3 = (x-1) + (y+1) * width;
							ct += (mask[i3] == 0) ? 1 : 0;
						}
					}
					if (x < width-1) {
						int i4 = (x+1) + y * width;
						ct += (mask[i4] == 0) ? 1 : 0;
						if (y > 0) {
							int i5 = (x+1) + (y-1) * width;
							ct += (mask[i5] == 0) ? 1 : 0;
						}
						if (y < height-1) {
							int i6 = (x+1) + (y+1) * width;
							ct += (mask[i6] == 0) ? 1 : 0;
						}
					}
					if (y > 0) {
						int i7 = x + (y-1) * width;
						ct += (mask[i7] == 0) ? 1 : 0;
					}
					if (y < height-1) {
						int i8 = x + (y+1) * width;
						ct += (mask[i8] == 0) ? 1 : 0;
					}
				}
				// ct stays 0 for pixels outside the mask, so with num <= 0 every pixel counts as
				// an edge.
				if (ct >= num) {
					edges[index] = 1;
					pixelCircumference++;
				}
			}
		}
		return edges;
	}

	/**
	 * Read the image parameters file via ML, causing all events to appear in FJ as a derived parameter.
	 * @param file - the CSV file containing all the parameters for all events
	 * @param popNode - a tube needed to perform the query. No modifications are made to the tube.
	 */
	public static void importImageParametersFile(File file, PopNode popNode) {
		Sample sample = popNode.getSample();
		String importType = "importCsv";
		sample.setNoFastPreview();
		String popName = file.getName();
		// Drops a four-character extension such as ".csv"; shorter names throw.
		popName = popName.substring(0, popName.length() - 4);
		String sampleName = sample.getShortFilename();
		if (popName.startsWith(sampleName)) {
			// Strips the sample name and one separator character after it.
			popName = popName.substring(sampleName.length() + 1);
		}
		SElement queryElement = new FlowDxDerivedParameterRequest(sample, popName, file.getAbsolutePath(), importType, false);
		AbstractQueryCallback callback = new AbstractQueryCallback(sample, true) {

			@Override
			public void doCallback(SElement response) {
				SElement elem = response == null ? null : response.getChild("FcmlQuery");
				if (elem == null) {
					return;
				}
				int ct = 0;
				List<RegionMaskColumn> regionColumns = RegionMaskColumn.getAllColumns();
				for (SElement paramElem : elem.getChildren("DerivedParameter")) {
					// Iterate through each column (added param) in file which was imported.
					String pName = paramElem.getString("name");
					// full path to image parameters file. ex. /ML/image_parameters.csv
					String filePath = paramElem.getString("file"); 
					int range = paramElem.getInt("range", -1); 
					int columnIndex = paramElem.getInt("columnIndex", 1);
					// An old-format response, shown by a lineCt attribute without a range, stops
					// the whole import, including any columns that come after it.
					if (range == -1) {
						if (paramElem.hasAttribute("lineCt")) {
							// range == -1 means the fcml is out of date!
							return;
						}
					}
					if (!filePath.isEmpty()) {
						ImportedParameter newParm = new ImportedParameter(pName, filePath, importType, columnIndex, range, sample.getWorkspace());
						// From imported data to display channel is a LinearTransform.
						int max = 5000;
						// The ct-th derived parameter is matched to the ct-th RegionMaskColumn for
						// its display maximum; the order must stay the same as the columns in the
						// file.
						if (ct < regionColumns.size()) {
							max = regionColumns.get(ct).maxValue;
						}
						Transform dpTransform = new LinearTransform(0.0, max);
						sample.addParameter(newParm);
						newParm.setTransform(dpTransform, false, false);
						// Add a DerivedParameterNode to the workspace
						SElement dpElem = newParm.getElement(false /*full element*/);
						DerivedParameterNode node = new DerivedParameterNode(sample.getWorkspace(), dpElem);
						sample.getSampleNode().addOrReplaceDerivedParameterNode(node);
						node.postAdd();
						sample.getWorkspace().inval();
						sample.getWorkspace().repaint();
					}
					ct++;
				}
			}
			
		};
		Query query = new Query(queryElement, callback);
		query.executeQuery();
	}

	/**
	 * Create file containing all parameters (cell features) for all events in display.
	 * The first row holds the column names, followed by one row per event.
	 * @param cellViewPlugin - provides access to all events in display
	 * @param eventData - event rows; the first value is the original event number, the last the event number plus one
	 * @param filters - applied to events that have no region mask yet
	 * @param ws 
	 */
	public static File makeImageParametersFile(BD_CellView_Lens cellViewPlugin, double[][] eventData, ImageFilters filters, Workspace ws) {
		File imageParametersFile = cellViewPlugin.getImageParametersFile();
		RegionMaskColumn.resetMaxValues();
		
		List<String> columnNames = RegionMaskColumn.getAllColumnNames();
		
		// Write header row first.
		String header = "";
		String missing = "";
		for (int i=0; i < columnNames.size(); i++) {
			String colName = columnNames.get(i);
			header += colName + ", ";
			missing += "0, "; // missing values to use if there is no FileWithEvent available
		}
		header = header.substring(0, header.length()-2); // remove trailing ", "
		header += "\n";
		missing = missing.substring(0, missing.length()-2); // remove trailing ", "
		missing += "\n";
		boolean savePlaceholder = ML_GUI_Mgr.placeholderForMissingImageFiles;
		// Placeholder images are off while the file is written so that events without images get
		// rows of zeros; the setting is put back in finally.
		ML_GUI_Mgr.placeholderForMissingImageFiles = false;
		
		ws.getJFrame().setStatus("Creating image parameters");
		try {
			Writer output = new BufferedWriter(new FileWriter(imageParametersFile));
			output.write(header);
			
			/*
			 * Iterate over the eventData and output via RegionMaskColumn.composeImageParametersFileRow().
			 * Write a placeholder row if there is no event image & mask.
			 */
			if (cellViewPlugin.hasIndexSortInfo()) {
				// Fill in gaps by sort order.
				int total = cellViewPlugin.getSample(ws).getSampleNode().getCount();
				TreeSet<Integer> sortedSortEvents = new TreeSet<Integer>(cellViewPlugin.getIndexSortInfo().getEvents());
				int currentEv = 0;
				for (int ev : sortedSortEvents) {
					// Print gaps first.
					for (int i=currentEv; i < ev; i++) {
						output.write(missing);
					}
					// With index sort, the sorted event number is used both as the original and as
					// the display event.
					int[] evtNums = {ev, ev};
					FileWithEvent fwe = cellViewPlugin.getFileWithEvent(evtNums, ws);
					if (fwe != null) {
						if (fwe.regionMask == null) {
							fwe.applyImageFilters(filters);
						}
						String out = RegionMaskColumn.composeImageParametersFileRow(fwe);
						output.write(out);
					} else {
						output.write(missing);
					}
					currentEv = ev + 1;
				}
				for (int i=currentEv; i < total; i++) {
					output.write(missing);
				}
			} else {
				eventData = PluginUtility.inEventOrder(eventData);
				for (int i=0; i < eventData.length; i++) {
					if (eventData[i] == null) {
						output.write(missing);
						continue;
					}
					// The last column stores the event number plus one, so subtracting 1 gives the
					// zero-based event.
					int lastIndex = eventData[i].length - 1;
					int ev = ((int)eventData[i][lastIndex]) - 1;
					int orig = (int)eventData[i][0];
					int[] evtNums = {orig, ev};
					FileWithEvent fwe = cellViewPlugin.getFileWithEvent(evtNums, ws);
					if (fwe != null) {
						if (fwe.regionMask == null) {
							fwe.applyImageFilters(filters);
						}
						String out = RegionMaskColumn.composeImageParametersFileRow(fwe);
						output.write(out);
					} else {
						// Write placeholder zeros!
						output.write(missing);
					}
				}			
			}
			// The writer is only closed on success; if an IOException occurs it stays open.
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			ML_GUI_Mgr.placeholderForMissingImageFiles = savePlaceholder;
			ws.getJFrame().setStatus("Finished creating image parameters", 4000);
		}
		return imageParametersFile;
	}
    
    /**
     * Average source pixel value along the mask edges.
     */
    private float calculateMaskFitValue() {
		getEdges();
		float result = 0;
		for (int x=0; x <width; x++) {
			for (int y=0; y < height; y++) {
				int index = x + y * width;
				if (edges[index] == 1) {
					result += sourcePixels[index];
				}
			}
		}
		// With no edge pixels, pixelCircumference is 0 and the result is NaN, or infinite if the
		// sum is not 0.
		return result / (float)pixelCircumference;
	}

	/**
	 * Analyze the mask to initialize subRegionRanges
	 */
	public void findSubRegions() {
		subRegionRanges = new ArrayList<>();
		for (int y=0; y < height; y++) {
			List<SubRegionRange> currentRange = null;
			boolean prevSet = false;
			for (int x=0; x < width; x++) {
				int index = x + y * width;
				boolean isSet = mask[index] == 1;
				if (isSet && !prevSet) {
					if (currentRange == null) {
						currentRange = new ArrayList<>();
						subRegionRanges.add(currentRange);
					}
					SubRegionRange subRange = new SubRegionRange(x, -1, y);
					currentRange.add(subRange);
				} else if (!isSet && prevSet) {
					SubRegionRange last = currentRange.get(currentRange.size()-1);
					last.maxX = x;
				}
				prevSet = isSet;
			}
			// Ranges that reach the right border get maxX == width, keeping every maxX exclusive.
			if (prevSet) {
				// Close a range that reaches the right border.
				currentRange.get(currentRange.size()-1).maxX = width;
			}
			// Empty rows hold a null entry so that the list index keeps matching the y coordinate.
			if (currentRange == null) {
				subRegionRanges.add(null);
			}
		}
		
		// Now sweep by row and join/merge ranges if they overlap (any overlap).
		boolean debug = false;
		List<SubRegionRange> prevRanges = null;
		List<Pair<Integer, Integer>> replacements = new ArrayList<>();
		for (int i=0; i < subRegionRanges.size(); i++) {
			List<SubRegionRange> ranges = subRegionRanges.get(i);
			if (ranges != null && prevRanges != null) {
				for (int j=0; j < ranges.size(); j++) {
					SubRegionRange range = ranges.get(j);
					boolean foundOverlap = false;
					int foundRegionId = -1;
					// Check for overlap with the ranges in the row above
					for (int k=0; k < prevRanges.size(); k++) {
						SubRegionRange rangeAbove = prevRanges.get(k);
						if (range.overlaps(rangeAbove)) {
							// A second overlap means this range bridges two regions from the row
							// above, so the later region's id is queued to be renamed to the first
							// one found.
							if (foundOverlap) {
								// Need to remove rangeAbove.regionId
								replacements.add(new Pair<Integer, Integer>(rangeAbove.regionId, foundRegionId));
								range.regionId = foundRegionId;
							} else {
								if (foundRegionId <0) {
									foundRegionId = rangeAbove.regionId;
								}
								range.regionId = foundRegionId;
							}
							foundOverlap = true;
						}
					}
				}
			}
			prevRanges = ranges; // for next row!
		}
		// Replacements run in the order they were recorded; each one also renames its id in the
		// pairs still to come, so chained renames end on a single id.
		for (int r=0; r < replacements.size(); r++) {
			Pair<Integer, Integer> pair = replacements.get(r);
			for (int s=r+1; s < replacements.size(); s++) {
				Pair<Integer, Integer> later = replacements.get(s);
				Integer newKey = later.getKey().equals(pair.getKey()) ? pair.getValue() : later.getKey();
				Integer newValue = later.getValue().equals(pair.getKey()) ? pair.getValue() : later.getValue();
				replacements.set(s, new Pair<Integer, Integer>(newKey, newValue));
			}
			// Sweep and replace rangeIds in subRegionRanges
			for (int i=0; i < subRegionRanges.size(); i++) {
				List<SubRegionRange> ranges = subRegionRanges.get(i);
				if (ranges == null) {
					continue;
				} else for (SubRegionRange range : ranges) {
					if (range.regionId == pair.getKey()) {
						range.regionId = pair.getValue();
					}
				}				
			}
		}
		
		subRegionsMap = new HashMap<>();
		for (int y=0; y < subRegionRanges.size(); y++) {
			List<SubRegionRange> ranges = subRegionRanges.get(y);
			if (ranges == null) {
				continue;
			}
			for (SubRegionRange range : ranges) {
				SubRegionInfo info = subRegionsMap.get(range.regionId);
				if (info == null) {
					info = new SubRegionInfo(range.regionId);
					subRegionsMap.put(range.regionId, info);
				}
				// maxX is exclusive, so range [3,7) adds 4 to pixelArea.
				for (int x=range.minX; x < range.maxX; x++) {
					info.sumX += x;
					info.sumY += y;
					info.pixelArea += 1;
				}
				info.subRegionRanges.add(range);
			}
		}
		// Only runs when the threshold is positive; with a threshold of 0 every subregion is kept.
		if (subRegionSizeThreshold > 0) {
			// Discard SubRegion ranges with a size below subRegionSizeThreshold 
			// First find ids, then loop again over entire range array, replacing 0 for mask values.
			Set<Integer> smallSubRegions = new HashSet<>();
			for (SubRegionInfo info : subRegionsMap.values()) {
				if (info.pixelArea < subRegionSizeThreshold) {
					smallSubRegions.add(info.regionId);
				}
			}
			for (Integer id : smallSubRegions) {
				for (int y=0; y < subRegionRanges.size(); y++) {
					List<SubRegionRange> ranges = subRegionRanges.get(y);
					if (ranges == null) {
						continue;
					}
					for (SubRegionRange range : ranges) {
						if (range.regionId == id) {
							// Clearing uses an exclusive maxX, matching how the ranges were built.
							for (int x=range.minX; x < range.maxX; x++) {
								int index = x + y * width;
								mask[index] = 0;
							}
						}
					}					
				}
				// Only the map entry is removed; the ranges stay in subRegionRanges, so readers
				// must skip ids that are missing from subRegionsMap.
				subRegionsMap.remove(id);
			}
		}
		if (debug) {
			dumpRanges();
		}
	}
	
	/**
	 * Get the (x,y) points on the straight line from p1 toward p2, starting at p1.
	 * @param p1 - center of 'this' subregion
	 * @param p2 - center of other subregion 
	 * @return list of points on the line between the two centers
	 */
	private List<Point> getPointsBetween(Point p1, Point p2) {
		List<Point> centroidLine = new ArrayList<>();
		int deltaX = p1.x - p2.x;
		int deltaY = p1.y - p2.y;
		// The step count is the larger axis distance minus one, so the far endpoint p2 is never
		// included and points one step apart give no points.
		int maxDelta = Math.max(Math.abs(deltaX), Math.abs(deltaY)) -1;
		int ydiff = p2.y - p1.y;
		int xdiff = p2.x - p1.x;
		// Vertical lines divide by zero and give an infinite slope, so x = y / slope becomes 0 and
		// the walk moves straight along y.
		double slope = (p2.y - p1.y) / (double)(p2.x - p1.x);
		for (double i=0; i < maxDelta; i+= 1.0) {
			double y = (slope == 0.0) ? 0.0 : (ydiff * (i / (double)maxDelta));
			double x = (slope == 0.0) ? (xdiff * (i / (double)maxDelta)) : y / slope;
			Point p = new Point((int)Math.round(x) + p1.x, (int)Math.round(y) + p1.y);
			centroidLine.add(p);
		}		
		return centroidLine;
	}
	
	public List<List<Point>> edgePointsOnCentroidLines = new ArrayList<>();

	/**
	 * Also sets minSubRegionArea and maxSubRegionArea; they stay MAX_VALUE and MIN_VALUE when
	 * there are no subregions.
	 */
	private double calculateAvgSubRegionDistance() {
		edgePointsOnCentroidLines.clear(); // reset
		SubRegionInfo[] infos = subRegionsMap.values().toArray(new SubRegionInfo[subRegionsMap.size()]);
		double sumDistCentroids = 0;
		double sumDistEdges = 0;
		int ct = 0;
		int minArea = Integer.MAX_VALUE;
		int maxArea = Integer.MIN_VALUE;
		for (int i=0; i < infos.length; i++) {
			SubRegionInfo info1 = infos[i];
			Point centroid1 = info1.getCentroid();
			List<SubRegionRange> info1Ranges = info1.subRegionRanges;
			if (info1Ranges.isEmpty()) {
				continue;
			}
			for (int j=i+1; j < infos.length; j++) {
				SubRegionInfo info2 = infos[j];
				Point centroid2 = info2.getCentroid();
				List<SubRegionRange> info2Ranges = info2.subRegionRanges;
				if (info2Ranges.isEmpty()) {
					continue;
				}
				sumDistCentroids += centroid1.distance(centroid2);
				ct++;
				final List<Point> edgePointsOnLine = info1.getPointsBetweenSubRegions(info2);
				if (edgePointsOnLine != null && edgePointsOnLine.size() == 2 
						&& edgePointsOnLine.get(0) != null && edgePointsOnLine.get(1) != null) {
					edgePointsOnCentroidLines.add(edgePointsOnLine);
					sumDistEdges += edgePointsOnLine.get(0).distance(edgePointsOnLine.get(1));
				}
			}
			if (info1.pixelArea < minArea) {
				minArea = info1.pixelArea;
			}
			if (info1.pixelArea > maxArea) {
				maxArea = info1.pixelArea;
			}
		}
		minSubRegionArea = minArea;
		maxSubRegionArea = maxArea;
		
		// Averages the edge-to-edge distances over every pair, including pairs that have no edge
		// points; the sum of centroid distances is not used.
		return ct == 0 ? 0 : sumDistEdges / (double)ct;
	}

	/**
	 * Calling calculateAvgSubRegionDistance fills the area fields but leaves avgSubRegionDistance
	 * itself as it was.
	 */
	public int getMinSubRegionArea() {
		if (minSubRegionArea < 0) {
			calculateAvgSubRegionDistance();
		}
		return minSubRegionArea;
	}

	public int getMaxSubRegionArea() {
		if (maxSubRegionArea < 0) {
			calculateAvgSubRegionDistance();
		}
		return maxSubRegionArea;
	}

	public BufferedImage getBufferedImageForMask(ImageDisplaySettings display) {
		// Use the regionId in each subRegionRange to determine the color.
		return createColorProcessorForSubRegions().getBufferedImage();
	}

	private ColorProcessor createColorProcessorForSubRegions() {
		Map<Integer, Color> colorMap = new HashMap<>();
		Color[] colors = ML_GUI_Mgr.getDefaultColors();
		ColorProcessor colorProcessor = new ColorProcessor(width, height);
		int[] back = {55,55,55}; // dark gray
		for (int x=0; x < width; x++) {
			for (int y=0; y < height; y++) {
				colorProcessor.putPixel(x, y, back);
			}
		}
		if (subRegionRanges == null) {
			findSubRegions();
		}
		
		// Sort subregions by pixelArea.
		SubRegionInfo[] infos = subRegionsMap.values().toArray(new SubRegionInfo[subRegionsMap.size()]);
		Arrays.sort(infos, new Comparator<SubRegionInfo>() {
			@Override
			public int compare(SubRegionInfo o1, SubRegionInfo o2) {
				return Integer.compare(o1.pixelArea, o2.pixelArea);
			}
		}) ;
		
		for (int y=0; y < subRegionRanges.size(); y++) {
			List<SubRegionRange> ranges = subRegionRanges.get(y);
			if (ranges == null) {
				continue;
			}
			for (SubRegionRange range : ranges) {
				SubRegionInfo info = subRegionsMap.get(range.regionId);
				if (info == null) {
					// Must have been discarded.
					continue;
				}
				int id = range.regionId;
				for (int i=0; i < infos.length; i++) {
					if (infos[i] == info) {
						id = i;
						break;
					}
				}
				Color color = colorMap.get(id);
				if (color == null) {
					int index = id % colors.length;
					color = colors[index];
					colorMap.put(id, color);
				}
				for (int x=range.minX; x < range.maxX; x++) {
					colorProcessor.putPixel(x, y, new int[] {color.getRed(), color.getGreen(), color.getBlue()});
				}
			}
		}
		return colorProcessor;
	}
	
	public static int currentSubRegionRange = 0;
		
	public void dumpRanges() {
		for (int i=0; i < subRegionRanges.size(); i++) {
			List<SubRegionRange> ranges = subRegionRanges.get(i);
			if (ranges == null) {
				continue;
			}
			System.out.print(i + ": ");
			for (SubRegionRange range : ranges) {
				System.out.print(range + ", ");
			}
			System.out.println();
		}
	}
	
	public class SubRegionInfo {
		
		public int sumX;
		public int sumY;
		
		public int pixelArea;

		public int regionId;

		public Point centroid;

		public List<SubRegionRange> subRegionRanges;

		public List<Point> edges;

		public SubRegionInfo(int _regionId) {
			regionId = _regionId;
			subRegionRanges = new ArrayList<>();
		}


		public Point getCentroid() {
			if (centroid == null) {
				int avgX = (int)((double)sumX / (double)pixelArea);
				int avgY = (int)((double)sumY / (double)pixelArea);
				centroid = new Point(avgX, avgY);
			}
			return centroid;
		}
		
		@Override
		public String toString() {
			return "[" + regionId + ": " + getCentroid().x + "," + getCentroid().y + " area=" + pixelArea + "]";
		}
				
		/** return points inside this subregion, and inside the other subregion */
		public List<Point> getPointsBetweenSubRegions(SubRegionInfo info2) {
			// When centroids are used, the list is empty if the line misses either region;
			// otherwise the two closest edge points are returned.
			if (ML_GUI_Mgr.useCentroidsForRegionConnections) {
				return getEdgePointsBetweenCentroids(info2);
			} else {
				return getClosestPointsOnEdges(info2);
			}
		}
		
		/**
		 * When either region has no edges, both entries are null.
		 */
		public List<Point> getClosestPointsOnEdges(SubRegionInfo info2) {
			List<Point> result = new ArrayList<>();
			Point keepPt1 = null;
			Point keepPt2 = null;
			double minDistance = Double.MAX_VALUE;
			for (Point pt1 : getEdges()) {
				for (Point pt2 : info2.getEdges()) {
					double d = pt1.distance(pt2);
					if (d < minDistance) {
						keepPt1 = pt1;
						keepPt2 = pt2;
						minDistance = d;
					}
				}
			}
			result.add(keepPt1);
			result.add(keepPt2);
			return result;
		}

		/**
		 * Get the 2 points on the edges of the subRegions between the two centroids. 
		 * In other words, what line should be drawn to connect these two subRegions.
		 * <p>
		 * Use &quot;This&quot; SubRegion points as [0], and other subRegion points as [1].
		 */
		public List<Point> getEdgePointsBetweenCentroids(SubRegionInfo info2) {
			List<Point> edgePointsOnLine = new ArrayList<>();
			Point p1 = getCentroid();
			Point p2 = info2.getCentroid();
			List<Point> centroidLine = getPointsBetween(p1, p2);
			// Loop forward
			Point pt1 = null;
			// Keeps the last point on the line that lies inside this region, which is the exit
			// point toward info2.
			for (int index=0; index < centroidLine.size(); index++) {
				Point pt = centroidLine.get(index);
				
				// check pt against each subRegionRange.
				for (SubRegionRange range : subRegionRanges) {
					if (range.y != pt.y) {
						continue;
					}
					if (pt.x >= range.minX && pt.x <= range.maxX) {
						// found it!
						pt1 = pt;
					}
					break;
				}
			}
			// Loop backward.
			Point pt2 = null;
			// Walking backward keeps the point inside info2 that is nearest to this region's
			// centroid.
			for (int index=centroidLine.size()-1; index >= 0; index--) {
				Point pt = centroidLine.get(index);				
				// check pt against each subRegionRange.
				for (SubRegionRange range : info2.subRegionRanges) {
					if (range.y != pt.y) {
						continue;
					}
					if (pt.x >= range.minX && pt.x <= range.maxX) {
						// found it!
						pt2 = pt;
					}
					break;
				}
			}
			if (pt1 != null && pt2 != null) {
				edgePointsOnLine.add(pt1);
				edgePointsOnLine.add(pt2);
			}
			return edgePointsOnLine;
		}

		/**
		 * Edges are built from the range list in row order, so the first and last ranges give the
		 * top and bottom rows and every other range gives its two ends plus any interior points
		 * not covered above and below.
		 */
		public List<Point> getEdges() {
			if (edges != null) {
				return edges;
			}
			edges = new ArrayList<>();
			if (subRegionRanges.isEmpty()) {
				return edges;
			}
			SubRegionRange firstRange = subRegionRanges.get(0);
			for (int x=firstRange.minX; x <= firstRange.maxX; x++) {
				edges.add(new Point(x, firstRange.y));
			}
			// With a single range, the first and last loops both add the same row, so its points
			// appear twice.
			for (int i=1; i < subRegionRanges.size()-1; i++) {
				SubRegionRange range = subRegionRanges.get(i);
				
				// Find a previous and subsequent ranges for this one
				List<SubRegionRange> prevRanges = new ArrayList<>();
				for (int ii=i-1; ii >= 0; ii--) {
					if (subRegionRanges.get(ii).y != range.y) {
						// For each distinct y, there can be more than one range.
						prevRanges.add(subRegionRanges.get(ii));
						for (int j=ii-1; j >= 0; j--) {
							if (subRegionRanges.get(j).y == subRegionRanges.get(ii).y) {
								prevRanges.add(subRegionRanges.get(j));
							} else {
								break;
							}
						}
						break;
					}
				}
				List<SubRegionRange> nextRanges = new ArrayList<>();
				for (int ii=i+1; ii < subRegionRanges.size(); ii++) {
					if (subRegionRanges.get(ii).y != range.y) {
						// For each distinct y, there can be more than one range.
						nextRanges.add(subRegionRanges.get(ii));
						for (int j=ii+1; j < subRegionRanges.size(); j++) {
							if (subRegionRanges.get(j).y == subRegionRanges.get(ii).y) {
								nextRanges.add(subRegionRanges.get(j));
							} else {
								break;
							}
						}
						break;
					}
				}

				edges.add(new Point(range.minX, range.y));
				for (int x=range.minX+1; x <= range.maxX-1; x++) {
					// An interior point is an edge unless covered by ranges in both the previous and the next row
					boolean neighborAbove = false;
					for (SubRegionRange aboveRange : prevRanges) {
						if (x > aboveRange.minX && x < aboveRange.maxX) {
							neighborAbove = true;
						}
					}
					boolean neighborBelow = false;
					for (SubRegionRange belowRange : nextRanges) {
						if (x > belowRange.minX && x < belowRange.maxX) {
							neighborBelow = true;
						}
					}
					if (neighborAbove && neighborBelow) {
						continue;
					}
					edges.add(new Point(x, range.y));
				}
				
				edges.add(new Point(range.maxX, range.y));
			}
			SubRegionRange lastRange = subRegionRanges.get(subRegionRanges.size()-1);
			for (int x=lastRange.minX; x <= lastRange.maxX; x++) {
				edges.add(new Point(x, lastRange.y));
			}
			return edges;
		}
		
	}
	
	public class SubRegionRange {
		public int minX;
		public int maxX;
		public int y;
		public int regionId;
		
		public SubRegionRange(int min, int max, int yy) {
			minX = min;
			maxX = max;
			y = yy;
			// Ids come from a static counter shared by every RegionMask, so they are unique across
			// masks and keep growing; never use a regionId as an index.
			regionId = currentSubRegionRange++;
		}
		public boolean overlaps(SubRegionRange range) {
			// Ranges are half-open [minX, maxX): two ranges overlap only if they share at least
			// one column, e.g. [3,7) and [7,9) do not overlap.
			if (minX < range.maxX && maxX > range.minX) {
				return true;
			}
			return false;
		}
		@Override
		public String toString() {
			return "[" + regionId + ": " + minX + "-" + maxX + "]";
		}
	}

}
