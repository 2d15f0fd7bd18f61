/*
 * Links each event of a gated population to an image file and feeds those images to the viewer and
 * machine-learning GUI. The host calls promptForOptions and then, after exporting the population
 * CSV, invokeAlgorithm; together they resolve the event-to-file mapping, set popId, count and
 * csvFilePath, and restore any saved state file. Event rows are loaded on demand from the CSV into
 * eventData, or from an index sort plate into wellEventData. CSV rows may be remapped through the
 * root plugin's alternate CSV and are sorted by the GUI sort parameter. Image lookups go through
 * getImageFile, and the results are written out as PNG or raw files, gate files and reports.
 * Settings persist through getElement/setElement and a per-population State file kept beside the
 * CSV.
 */
package com.fensaza.plugins;

import com.bdrc.BDRC_API;
import com.bdrc.model.SimpleBDRC_File;
import com.fensaza.plugins.bdrc.BDRCDownloadInfo;
import com.fensaza.plugins.bdrc.BDRCEventToFileMapping;
import com.fensaza.plugins.bdrc.BDRC_ImageHandler;
import com.fensaza.plugins.bdrc.CellViewBDRC_CloudAuthInfo;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.gui.dialogs.DoEventToFileMappingDialog;
import com.fensaza.plugins.model.ChannelFilters;
import com.fensaza.plugins.model.EventToFileMapping;
import com.fensaza.plugins.model.FileWithEvent;
import com.fensaza.plugins.model.ImageFileFetchResult;
import com.fensaza.plugins.model.ImageFilters;
import com.fensaza.plugins.model.ImageSet;
import com.fensaza.plugins.model.IndexSortInfo;
import com.fensaza.plugins.model.NoFileWithEvent;
import com.fensaza.plugins.model.RegionMask;
import com.fensaza.plugins.model.ml.ML_PredictionInfo;
import com.fensaza.plugins.model.ml.PredictionRun;
import com.fensaza.plugins.util.Image2DHistogram;
import com.fensaza.plugins.util.ImageFileCopyInfo;
import com.fensaza.plugins.util.ImageFileProcessor;
import com.fensaza.plugins.util.ImageFileUpdateListener;
import com.fensaza.plugins.util.ML_Operation;
import com.fensaza.plugins.util.PixelStats;
import com.fensaza.plugins.util.PluginGUIState;
import com.fensaza.plugins.util.PluginImagesUtility;
import com.fensaza.plugins.util.PluginUtility;
import com.fensaza.plugins.util.SamplePixelStats;
import com.fensaza.plugins.util.ml.MLPluginState;
import com.fensaza.plugins.util.ml.ModelRunConfig;
import com.fensaza.plugins.util.ml.ProbabilitiesImporter;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.AndOrNode;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.templating.ExternalPopNode;
import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.PopulationPluginInterface;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.gui.swing.SwingUtil;
import com.treestar.lib.i18n.DictKey;
import com.treestar.lib.xml.SElement;
import com.treestar.lib.xml.XMLUtil;

import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * FensaZa population plugin that shows the image files linked to the events of one gated
 * population. Each row of eventData holds the original event index in column 0 and the 1-based
 * event number in the last column. Loops read the last column and subtract 1 to get a 0-based
 * event.
 */
public class BD_CellView_Lens implements PopulationPluginInterface {
	/**
	 * Serves as getName's result, the root XML element name in getElement, the folder name for a
	 * BDRC sample's ML_Mgr.xml in getML_MgrFile, and the base of the external node name.
	 */
	public static final String BD_CellView_Lens = "BD_CellView_Lens";
	protected static final String gVersion = "1.3.15";

	/**
	 * Shared by all instances and loaded from the class path on first use; getIcon picks one per
	 * instance by isBDRCImages, and either stays null if its resource is missing.
	 */
	private static Icon gIcon = null;
	private static Icon gIconBDRC = null;

	public static boolean debug = false;
	/**
	 * Static, so across all plugin instances only one at a time can restore saved ML_Mgr settings
	 * in checkForEventToFileMapping.
	 */
	private static final Object singleOperationLock = new Object();

	public String csvFilePath = "";			// location of the exported csv file
	public String popName = "";				// name of population that is applied to this plugin
	public String popPath = "";				// path of population that is applied to this plugin
	public String popId = "";				// ID for this plugin
	public String sampleID = "";
	/**
	 * count is the event count of the population node as last set by invokeAlgorithm or a load;
	 * wellEventsCount is the number of rows built into wellEventData by populateEventsFromWellIds.
	 */
	public int count, wellEventsCount;
	/**
	 * eventData holds the CSV rows, wellEventData holds two-column rows built from index sort
	 * wells, and altEventData caches the remapping rows read by getAltEventData; each stays null
	 * until first loaded.
	 */
	private double[][] eventData, wellEventData, altEventData;		
	
	public PluginGUIState guiState = new PluginGUIState();
	public List<String> parameterNames = new ArrayList<String>();
	public EventToFileMapping eventToFileMapping;

	/**
	 * prevState keeps the state from before readState overlays a saved state file, so that an
	 * Updating state read from the file can fall back to it.
	 */
	public MLPluginState state = MLPluginState.Start, prevState = MLPluginState.Start;

	/**
	 * populateEventsFromWell and populateEventsFromIndexSortPlatePopulation each clear the other
	 * selection, and getElement writes only one of them, plate population first.
	 */
	public String selectedWellId = "";				// selected Index Sort well ID		
	public String selectedIndexSortPlatePopulation = "";	// selected Index Sort Plate population name
	/**
	 * Loaded on demand by getIndexSortInfo or copied from the root plugin in
	 * checkForEventToFileMapping; removeIndexSortPlate sets it back to null.
	 */
	private IndexSortInfo indexSortInfo;
	/**
	 * Cached by getSample after the first successful lookup of sampleID in the workspace.
	 */
	private Sample sample = null;									
	public boolean isBDRCSample = false, isBDRCImages = false;
	/**
	 * Saved ML_Mgr element from setElement; checkForEventToFileMapping restores it into the
	 * manager when the manager has no image filters for this plugin, and getElement writes it back
	 * when no ML_Mgr.xml file exists.
	 */
	public SElement mlMgrElement = null;

	private ML_PredictionInfo predictionInfo;							// keep track of all prediction runs for this plugin

	public String getName() { return BD_CellView_Lens; }
	
	/**
	 * Before handing off to the GUI manager, reads the channel info of the first available image
	 * file so the mapping can check it when its pixel stats lack an aspect ratio correction; when
	 * no image file is found the check is skipped.
	 */
	public boolean showGUI(PopNode node) {
		if ((eventToFileMapping.samplePixelStats != null) && !eventToFileMapping.samplePixelStats.hasAspectRatioCorrection()) {
			FileWithEvent fwe = getFirstFileWithEvent (node.getWorkspace());
			if (fwe != null) {
				PluginImagesUtility.TiffChannelsInfo info = new PluginImagesUtility().extractChannelNames(fwe);
				eventToFileMapping.checkTiffChannelsInfo(info);				
			}
		}
		return ML_GUI_Mgr.getInstance(node.getWorkspace()).showGUI(this, node);
	}

	public double[][] getEventData() { return eventData; }

	/**
	 * Linear search of the last column (the 1-based event number) for evt, returning the row index
	 * in the current, possibly sorted, eventData. Events are loaded first if needed; with no
	 * events or no match evt itself is returned unchanged. E.g. rows whose last columns are 5 and
	 * 3 with evt 3 give 1.
	 */
	public int findIndexForEvent (int evt, Workspace ws) {
		if (eventData == null) populateEventsFromFile(ws);
		if ((eventData == null) || (eventData.length == 0)) return evt;
		int lastIndex = eventData[0].length-1;
		for (int i=0; i<eventData.length; i++) {
			if (eventData[i][lastIndex] == evt)
				return i;
		}
		return evt;
	}

	public Icon getIcon() {
		// Both icons load together the first time gIcon is null.
		if (gIcon==null) {
			URL url = getClass().getClassLoader().getResource("images/viewer.png");
			if (url != null) gIcon = new ImageIcon(url);	
			url = getClass().getClassLoader().getResource("images/viewer.bdrc.png");
			if (url != null) gIconBDRC = new ImageIcon(url);	
		}
		return isBDRCImages ? gIconBDRC : gIcon;
	}

	public Sample getSample (Workspace ws) {
		// A null lookup result is not cached, so the next call looks the sample up again.
		if (sample != null) return sample;
		sample = ws.getSampleMgr().findSampleForID(sampleID);
		return sample;
	}

	/**
	 * evtNums is {original index, 0-based event}. A file that exists but yields no imagePlus is
	 * treated like a missing one; then a NoFileWithEvent placeholder carrying whatever file was
	 * resolved, possibly null, is returned when the GUI manager asks for placeholders, otherwise
	 * null.
	 */
	public FileWithEvent getFileWithEvent (int[] evtNums, Workspace ws) {
		ImageFileFetchResult fetchResult = getImageFile (evtNums, eventToFileMapping, ws);
		if ((fetchResult != null) && fetchResult.fileExists()) {
			FileWithEvent fwe = new FileWithEvent(fetchResult.file, evtNums[0], evtNums[1], eventToFileMapping.samplePixelStats);
			if (fwe.imagePlus != null) // this checks to see if file exists and can be processed
				return fwe;
		}
		File file = (fetchResult == null) ? null : fetchResult.file;
		return ML_GUI_Mgr.placeholderForMissingImageFiles ? new NoFileWithEvent (file, evtNums[0], evtNums[1]) : null;
	}

	/**
	 * An index sort plate takes precedence and looks the file up by the 0-based event alone,
	 * ignoring inputMapping; otherwise the mapping resolves both numbers, with isBDRCImages passed
	 * along.
	 */
	public ImageFileFetchResult getImageFile(int[] evtNums, EventToFileMapping inputMapping, Workspace ws) {
		if (hasIndexSortInfo()) 
			return getIndexSortInfo().getImageFile (evtNums[1], getSample(ws), this);
		return inputMapping.getImageFile(evtNums, isBDRCImages, getSample(ws), this);		
	}

	/**
	 * Builds one tile-sized background: either random pixels derived from the first image file
	 * with an event, or a solid RGB fill of paddingColor. The random branch needs at least one
	 * image file that getFirstFileWithEvent can return.
	 */
	private BufferedImage makeBackgroundImage(int width, int height, ImageFilters imageChannels, boolean randomPaddingPixels, Color paddingColor, Workspace ws) {
		// width, height is the size of a tile
		// imageChannels are the channels selected to be shown
		BufferedImage result = null;
		if (randomPaddingPixels) {
			FileWithEvent fwe = getFirstFileWithEvent(ws);
			result = fwe.makeRandomPixelBackgroundImage(width, height, imageChannels, imageChannels.selectedChannel, getCellViewPluginFolder());
		}
		else {
			result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = result.createGraphics();
			g2d.setColor(paddingColor);
			g2d.fillRect(0, 0, width, height);
		}
		return result;
	}

	/**
	 * Writes processed images for up to numToGet rows, in the current eventData order, into
	 * destFolder, after first writing state and pushing it to the workspace. Rows are visited from
	 * the start and a missing image counts in numInvalidImages instead of being replaced by a
	 * later row, so numToGet 10 with 3 missing images yields 7 files. Cancellation through config
	 * stops the loop between images.
	 */
	public synchronized ImageFileCopyInfo createProcessedImageFiles(File destFolder, 
			int numToGet, ImageFilters imageChannels, ModelRunConfig config, Workspace ws) {

		updateWorkspacePlugin(ws);

		ImageFileCopyInfo result = new ImageFileCopyInfo();
		
		result.beginTimestamp = System.currentTimeMillis();

		if (eventData == null) {
			if (debug) System.out.println("CellViewPlugin.createProcessedImageFiles events are null");
			populateEventsFromFile(this.count, ws);
			if (eventData == null) {
				return result;
			}
		}
		
		int numInvalidImages = 0;
		int num = Math.min(eventData.length, numToGet);
		if (eventData.length == 0) return result;
		
		int lastIndex = eventData[0].length - 1;
		// The overlay order is computed once here and reused for every image written below.
		ImageFilters iChannels = imageChannels.getChannelFiltersInOverlayOrder();
		
		int ct = 0;
		for (int sz=eventData.length; (ct<num) && (ct < sz); ct++) {
			if (config.isCancelled)
				break;
			// Null rows are skipped without counting as invalid images.
			if (eventData[ct] == null) continue;
			// Converts the 1-based event number in the last column to a 0-based event; column 0
			// supplies the original index.
			int ev = (int)eventData[ct][lastIndex]-1;
			int orig = (int)eventData[ct][0];
			int[] evtNums = {orig, ev};
			FileWithEvent fwe = getFileWithEvent (evtNums, ws);
			if (fwe != null) 
				createProcessedImageFile (fwe, result, destFolder, imageChannels, iChannels, config);
			else
				numInvalidImages++;
		}
		result.endTimestamp = System.currentTimeMillis();
		result.numInvalidImages = numInvalidImages;
		return result;
	}
	
	public void createProcessedImageFile(FileWithEvent fwe, ImageFileCopyInfo fileCopyInfo, File destFolder, 
			ImageFilters imageChannels, ImageFilters iChannels, ModelRunConfig config) {
		// The last entry of imageChannels stands for the overlay of all channels.
		boolean isOverlayChannel = imageChannels.selectedChannel == imageChannels.size()-1;
		BufferedImage bgImage = null;
		
		// Three output modes: a multi-channel PNG (interleaved or not), raw multi-channel data, or
		// a PNG of the selected single channel or overlay.
		if (config.outputMultiChannelData || config.outputMultiChannelDataInterleaved) {
			BufferedImage image = null;
			if (config.outputMultiChannelDataInterleaved)
				image = fwe.getBufferedImageForInterleavedMultiChannels(iChannels, config.imageWidth, config.imageHeight, 
						bgImage, getCellViewPluginFolder(), config.randomPaddingPixels, config.paddingColor);
			else
				image = fwe.getBufferedImageForMultiChannels(iChannels, config.imageWidth, config.imageHeight, 
						bgImage, getCellViewPluginFolder(), config.randomPaddingPixels, config.paddingColor);

			String name = fwe.getFileName();
			// Only a .tiff suffix is swapped, e.g. cell_12.tiff becomes cell_12.png; any other
			// name is used unchanged.
			if (name.endsWith(".tiff"))
				name = name.substring (0, name.length() - ".tiff".length()) + ".png";
			File newFile = new File(destFolder, name);
			try {
				ImageIO.write(image, "png", newFile);
			} 
			catch (IOException e) { }
			fileCopyInfo.files.add(newFile);
		}
		else if (config.outputRawMultiChannelData) {
			// The raw writer chooses its own file name, so the returned file is what gets listed.
			File rawDataFile = fwe.saveImageData(imageChannels, destFolder, config.imageWidth, config.imageHeight);
			fileCopyInfo.files.add(rawDataFile);
		}
		else {
			// Filter settings of the selected channel only, used in the single-channel branch.
			ChannelFilters iChannel = imageChannels.get(imageChannels.selectedChannel);

			BufferedImage image = null;
			if (isOverlayChannel) {
				// this will apply the filters to each channel supplied by iChannels, but it assumes that the channels are in the correct order
				// as determined by getChannelFiltersInOverlayOrder
				fwe.applyImageFilters(imageChannels);
				image = fwe.getBufferedImageForChannel(imageChannels.selectedChannel, iChannels);
			}
			else {
				ImageProcessor imgProc = fwe.getProcessor(imageChannels.selectedChannel);
				fwe.applyImageFilters(iChannel, imgProc);
				image = imgProc.getBufferedImage();
			}
			// Brings the image to config.imageWidth by config.imageHeight, passing the
			// random-padding and padding-colour options along.
			image = fwe.getFixedSizeBufferedImage(image, 
					config.imageWidth, config.imageHeight, bgImage, imageChannels, imageChannels.selectedChannel, getCellViewPluginFolder(), config.randomPaddingPixels, config.paddingColor);

			String name = fwe.getFileName();
			if (name.endsWith(".tiff"))
				name = name.substring (0, name.length() - ".tiff".length()) + ".png";
			File newFile = new File(destFolder, name);
			try {
				ImageIO.write(image, "png", newFile);
			}
			catch (IOException e) { }
			fileCopyInfo.files.add(newFile);
		}
	}

	/**
	 * Sort settings last applied to eventData; getEvents compares them with guiState to decide
	 * whether to resort, and populateEventsFromFile empties lastSortParameter so newly loaded rows
	 * get sorted.
	 */
	private String lastSortParameter = "";
	private boolean lastSortAscending = true;

	/**
	 * Appends images to result (a new list when null) until it holds numToGet or the source runs
	 * out; rows come from wellEventData when useWellEvents is set and an index sort plate exists,
	 * and the iterator decides which rows are read and in which direction.
	 */
	public List<FileWithEvent> getImageFiles(int numToGet, ImageFilters imageChannels, ImageFileUpdateListener listener, 
			List<FileWithEvent> result, Workspace ws, boolean useWellEvents, FileWithEventIterator fweIterator) {
		result = (result == null) ? new ArrayList<FileWithEvent>() : result;
		double[][] events = getEvents(result, useWellEvents, ws);
		return iterateToGetImageFiles(numToGet, imageChannels, listener, result, ws, fweIterator, events);
	}

	/**
	 * Picks the event table, loading it on demand and sorting it in place when the GUI sort
	 * parameter or direction differs from the last sort. Returns that same array, or null when
	 * loading leaves it null.
	 */
	private synchronized double[][] getEvents(List<FileWithEvent> result, boolean useWellEvents, Workspace ws) {
		boolean doSort = false;
		double[][] events = (useWellEvents && hasIndexSortInfo()) ? wellEventData : eventData;

		if (events == null) {
			if (debug) System.out.println ("CellViewPlugin.getImageFiles events are null");
			populateEventsFromFile(this.count, ws);	
			// A freshly loaded table is in file order, so any parameter other than the event
			// number needs a sort.
			doSort = !guiState.sortParameter.isEmpty() && !guiState.sortParameter.equals("Event #");
			events = (useWellEvents && hasIndexSortInfo()) ? wellEventData : eventData;
			if (events == null) {
				if (debug) System.out.println ("CellViewPlugin.getImageFiles events are null after populateEventsFromFile");
				return events;
			}
		}
		
		// check for specified sort
		// if new sortParameter or if sortAscending has changed, need to sort the data
		doSort |= (!guiState.sortParameter.isEmpty() && !guiState.sortParameter.equals(lastSortParameter)) || (guiState.sortAscending != lastSortAscending);
	
		if (doSort) sortEvents(useWellEvents && hasIndexSortInfo());

		return events;
	}
	
	/**
	 * Sequential mode pulls rows from fweIterator, adding forward results at the end and backward
	 * ones at the front so the list stays in display order. Random mode draws row indexes at
	 * random and never reuses a row. maxTries bounds the work: max(num, 5) for BDRC images and
	 * twice the row count otherwise, e.g. 200 rows give 400. In sequential mode only misses use up
	 * a try; in random mode every draw does, repeats included.
	 */
	private List<FileWithEvent> iterateToGetImageFiles (int numToGet, ImageFilters imageChannels, ImageFileUpdateListener listener, 
			List<FileWithEvent> result, Workspace ws, FileWithEventIterator fweIterator, double[][] events) {

		// Reset before any early return so the caller never reads a count from an earlier call.
		fweIterator.numMissingImages = 0;
		if ((events == null) || (events.length == 0)) return result;
		
		int lastIndex = events[0].length-1;
		int num = Math.min(events.length, numToGet);
		fweIterator.setEvents(events, result);

		int ct = 0;
		int maxTries = isBDRCImages ? Math.max (num, 5) : events.length * 2;
		if (!guiState.showRandom) {

			// Presigned URLs are fetched ahead for the rows about to be read, starting at the
			// iterator's index and the number of images already in result.
			if (isBDRCImages && ML_GUI_Mgr.prefetchPresignedURLs) {
				new BDRC_ImageHandler(this, (sample == null) ? null : sample.getWorkspace()).updatePresignedURLs(numToGet, events, fweIterator.index, result.size(), ws);
			}
			
			while (( result.size()<num) && (maxTries > 0) && fweIterator.canIterate()) {
				FileWithEvent fwe = fweIterator.nextFileWithEvent();
				if (fwe != null) {
					// this will apply the filters to each channel supplied by imageChannels
					fwe.applyImageFilters(imageChannels);
					if (fweIterator.isForward())
						result.add(fwe);
					else
						result.add(0, fwe);
					if (listener != null)
						listener = listener.fileWithEventUpdated(fwe, ct);
					ct++;
				}
				else {
					// When the iterator reports its maximum reached, maxTries drops to -1 after
					// the decrement and the loop ends.
					if (fweIterator.maxReached) maxTries = 0;
					maxTries--;	// the file is not available, so limit # of tries
				}
			}
		}
		else {											// show random
			Random r = new Random();
			// Marks rows already drawn so each row is tried at most once, even if it gave no
			// image.
			boolean[] done = new boolean[events.length];
			while (( result.size() < num) && (maxTries > 0)) {
				maxTries--;
				int index = r.nextInt(events.length);
				if ((events[index] != null) && !done[index]) {
					done[index] = true;
					int ev = (int)events[index][lastIndex]-1;
					int orig = (int)events[index][0];
					int[] evtNums = {orig, ev};
					FileWithEvent fwe = getFileWithEvent (evtNums, ws);
					if (fwe != null) {
						// this will apply the filters to each channel supplied by imageChannels
						fwe.applyImageFilters(imageChannels);
						result.add(fwe);
						if (listener != null)
							listener = listener.fileWithEventUpdated(fwe, ct);
						ct++;
					}
				}			
			}
		}
		return result;
	}

	/**
	 * Resolves the file for every non-null row in current row order and keeps only files that
	 * exist; unlike getFileWithEvent it never opens the images, so unreadable files are still
	 * listed.
	 */
	public synchronized List<File> getAllImageFiles(Workspace ws) {
		List<File> result = new ArrayList<File>();

		if (eventData == null) {
			if (debug) System.out.println ("CellViewPlugin.getAllImageFiles events are null");
			populateEventsFromFile(this.count, ws);
			if (eventData == null) {
				if (debug) System.out.println ("CellViewPlugin.getImageFiles events are null after populateEventsFromFile");
				return result;
			}
		}
		if (eventData.length == 0) return result;
		int lastIndex = eventData[0].length-1;
		for (int i=0; i< eventData.length; i++) {
			if (eventData[i] != null) {
				int ev = (int)eventData[i][lastIndex]-1;
				int orig = (int)eventData[i][0];
				int[] evtNums = {orig, ev};
				ImageFileFetchResult fetchResult = getImageFile (evtNums, eventToFileMapping, ws);
				if (fetchResult.fileExists()) 
					result.add(fetchResult.file);
			}
		}
		return result;
	}
	
	/**
	 * Loads events if needed and hands the whole eventData to PluginUtility; a table that cannot
	 * be loaded or is empty gives an empty list.
	 */
	public synchronized List<File> createSingleChannelImageFiles(Workspace ws, File outFolder) {
		List<File> result = new ArrayList<File>();

		if (eventData == null) {
			if (debug) System.out.println ("CellViewPlugin.getAllImageFiles events are null");
			populateEventsFromFile(this.count, ws);
			if (eventData == null) {
				if (debug) System.out.println ("CellViewPlugin.getImageFiles events are null after populateEventsFromFile");
				return result;
			}
		}
		if (eventData.length == 0) return result;
		return PluginUtility.createSingleChannelImageFiles(this, eventData, ws, outFolder);
	}
	
	/**
	 * Same traversal as getAllImageFiles, but each existing file goes straight to processor in row
	 * order; nothing is collected or returned.
	 */
	public synchronized void processAllImageFiles(Workspace ws, ImageFileProcessor processor) {

		if (eventData == null) {
			if (debug) System.out.println ("CellViewPlugin.processAllImageFiles events are null");
			populateEventsFromFile(this.count, ws);
			if (eventData == null) {
				if (debug) System.out.println ("CellViewPlugin.processAllImageFiles events are null after populateEventsFromFile");
				return;
			}
		}
		if (eventData.length == 0) return;
		int lastIndex = eventData[0].length-1;
		for (int i=0; i< eventData.length; i++) {
			if (eventData[i] != null) {
				int ev = (int)eventData[i][lastIndex]-1;
				int orig = (int)eventData[i][0];
				int[] evtNums = {orig, ev};
				ImageFileFetchResult fetchResult = getImageFile (evtNums, eventToFileMapping, ws);
				if (fetchResult.fileExists()) {
					processor.processFile(fetchResult.file);
				}
			}
		}
	}
	
	/**
	 * The name embeds popId and the current millisecond time, as Images.<popId>.<millis>.png,
	 * which getLatestImagesFile relies on to find the newest file.
	 */
	public File getNewImagesFile() {
		String name = "Images." + popId + "." + System.currentTimeMillis() + ".png";
		return new File (getCellViewPluginFolder(), name);
	}
	
	/**
	 * Collects files named Images.<popId>.<key>.png in the plugin folder and returns the one whose
	 * key sorts last as a string; millisecond keys of equal digit count therefore sort by time.
	 * Returns null when none match. csvFilePath must name an existing file, because listFiles is
	 * called directly on the plugin folder.
	 */
	public File getLatestImagesFile() {
		String prefix = "Images." + popId + ".", suffix = ".png";
		TreeMap<String,File> imgFiles = new TreeMap<String, File>();
		for (File child : getCellViewPluginFolder().listFiles()) {
			String childName = child.getName();
			if (childName.startsWith(prefix) && childName.endsWith(suffix)) {
				int end = childName.length() - suffix.length();
				// Skips names where prefix and suffix overlap, e.g. Images.<popId>.png, whose
				// substring bounds would be reversed.
				if (prefix.length() < end) {
					String key = childName.substring(prefix.length(), childName.length() - suffix.length());
						imgFiles.put(key, child);
				}
			}
		}
		if (!imgFiles.isEmpty())
			return imgFiles.get(imgFiles.lastKey());
		
		return null;
	}
	
	/**
	 * State.<popId>.xml sits beside the CSV; null when the CSV file does not exist.
	 */
	public File getStateFile() {
		File pluginFolder = getCellViewPluginFolder();
		if (pluginFolder == null) return null;
		return new File (pluginFolder, "State." + popId + ".xml");
	}

	/**
	 * Builds the same path without an instance from a saved element, reading fileName and id as
	 * getElement writes them.
	 */
	public static File getStateFile(SElement elem) {
		File file = new File (elem.getString("fileName"));
		String popId = elem.getString("id");
		return new File (file.getParent(), "State." + popId + ".xml");
	}

	/**
	 * Falls back to the sample's root node when no population node matches, so a sample-level
	 * plugin still gets a node; null only if neither is found.
	 */
	protected PopNode getParentPopNode (SElement fcmlElem, File csvFile) {
		PopNode node = PluginUtility.getParentPopNode(fcmlElem, csvFile);
		if (node == null) {
			Sample sample = PluginUtility.getSingleSample(fcmlElem, "", csvFile); 
			if (sample != null)
				return sample.getSampleNode();
		}
		return node;
	}
	
	private static Object loginLock = new Object();

	/**
	 * The lock only covers the token check and the hand-off; the login dialog itself is passed to
	 * the Swing event thread through invokeOnEDT.
	 */
	private void loginIfNeeded() {
		synchronized (loginLock) {
			if (BDRC_API.hasBDRCToken())
				return;
		
			Runnable runner = new Runnable() {
				@Override
				public void run() {
					CellViewBDRC_CloudAuthInfo.makeBDRC_API().openLoginDialogIfNeeded();
				} 
			};
			SwingUtil.invokeOnEDT(runner, false);
		} 
	}
	
	
	/**
	 * Reconciles eventToFileMapping with the mapping ML_Mgr holds for the node's sample and
	 * returns true when one is found or adopted. Without a manager mapping, a kept mapping for the
	 * same sample is registered with the manager, while one for a different sample triggers the
	 * mapping dialog. A different manager mapping replaces the local one unless it is BDRC and the
	 * local one is not. For BDRC images it may then redirect image paths into a local cache
	 * folder.
	 */
	private boolean checkForEventToFileMapping (PopNode node, boolean promptForCacheFolder) {
		ML_Mgr mgr = ML_Mgr.getInstance(node.getWorkspace());
		if (isBDRCSample || isBDRCImages) {
			loginIfNeeded();
		}
	
		boolean result = false;
		
		// restore the saved ML_Mgr settings only once, even when several plugins check at the same time
		synchronized (singleOperationLock) {
			if (!mgr.hasImageFilters(this) && (mlMgrElement != null)) {
				mgr.setElement(mlMgrElement);
				mgr.writeMgrFile();
			}
		}
		EventToFileMapping mapping = mgr.getEventToFileMappingForSample(node.getSample());
		if (mapping == null) {
			if (eventToFileMapping != null) {
				boolean isSameSample = sampleID.equals(node.getSample().getSampleID());

				// sampleID is empty before the first prompt, so only a mapping saved for another
				// sample opens the dialog.
				if (!isSameSample && !sampleID.isEmpty()) {
					Workspace ws = node.getWorkspace();
					// Cleared first so the dialog starts empty rather than from the other sample's
					// mapping.
					eventToFileMapping = null;
					DoEventToFileMappingDialog dialog = DoEventToFileMappingDialog.open(node, eventToFileMapping, ws.getFrame(), this, ML_GUI_Mgr.autoAcceptMappings);
					if (!dialog.ok) {
						return false;
					}
					getSample(node.getWorkspace());
					return setEventToFileMapping (dialog.evtToFile, ws);
				}
				mgr.updateSampleToEventFileMap(node.getSample(), eventToFileMapping);
				mapping = eventToFileMapping;
				result = true;
			}
		}
		else if (mapping != eventToFileMapping) {
			// A null local mapping counts as the same kind, so the manager's mapping is always
			// adopted then.
			boolean sameLocalOrBDRC = (eventToFileMapping == null) ? true : (mapping.hasBDRCOrganization() == eventToFileMapping.hasBDRCOrganization());	
			if (sameLocalOrBDRC || !mapping.hasBDRCOrganization()) {
				eventToFileMapping = mapping;

				// take the Index Sort File Path from the root plugin
				if (!node.isSampleNode()) {
					BD_CellView_Lens rootPlugin = PluginUtility.findRootCellViewPlugin(node);
					if ((rootPlugin != null) && !rootPlugin.eventToFileMapping.indexSortInfoFilePath.isEmpty()) {
						eventToFileMapping.indexSortInfoFilePath = rootPlugin.eventToFileMapping.indexSortInfoFilePath;
						indexSortInfo = rootPlugin.indexSortInfo;					
					}				
				}
			}
			result = true;
		}
		// Only on prompting calls (promptForOptions passes true) and only when images are not yet
		// in the cache folder; isBDRCImages is relied on to mean the mapping is a
		// BDRCEventToFileMapping for the casts below.
		if (isBDRCImages && promptForCacheFolder && (mapping != null) && !mapping.areImagesInCacheFolder(node.getSample())) {
			File cacheRoot = ML_Mgr.getBDRC_CacheRootFolder();
			File cacheFolder = ((BDRCEventToFileMapping)mapping).getImageCacheFolder(node.getSample(), false, cacheRoot, false);
			boolean okToCache = true;
			
			// The user is asked only when the cache folder does not yet exist; an existing folder
			// is reused without asking.
			if (!cacheFolder.exists()) {
				okToCache = SDialogs.confirm(new DictKey ("OK to download and cache image files in\n"+cacheFolder.getAbsolutePath()));
			}
			if (okToCache) {
				((BDRCEventToFileMapping)mapping).setImagesFolderPathDeep(cacheRoot, node.getSample());		// update all existing paths!
				eventToFileMapping = mapping;
				mgr.updateSampleToEventFileMap(node.getSample(), mapping);		// make this the current Event to File Mapping for this Sample
				cacheFolder.mkdirs();
				if (debug) System.out.println("BD_CellView_Lens.checkForEventToFileMapping updating imagesFolderPath to\n"+cacheFolder.getAbsolutePath());
			}
		}
		
		return result;
	}
	
	/**
	 * Always returns true so callers can return it directly as "export and run". Channel names are
	 * filled from a sample image file only when the mapping has none.
	 */
	public boolean setEventToFileMapping(EventToFileMapping evtToFile, Workspace ws) {
		eventToFileMapping = evtToFile;
		if (eventToFileMapping.channelNames.isEmpty()) {
			eventToFileMapping.determineChannelNames(this, ws);	// set channel names in eventToFileMapping from a sample event file		
		}
		return true;
	}
	
	/**
	 * Returning true asks FensaZa to export and run the plugin. Returning false means it was
	 * handled here (GUI shown or cancelled). While predicting, it always reruns without prompting.
	 */
	public boolean promptForOptions(SElement fcmlElem, List<String> pNames) { 
		if (state == MLPluginState.Predicting)
			return true;
		
		PopNode node = getParentPopNode(fcmlElem, null);
		// Uses the same envoy-reference test that setElement applies to the DataSet uri.
		isBDRCSample = node.getSample().getFileRef().isEnvoyRef();
		sampleID = node.getSample().getSampleID();				// save it for use by getSample

		// Keeps Event # first so parameter positions match row columns, with column 0 holding the
		// event index; sortEvents and makeImagesBisectorGate look columns up by this position.
		if (!parameterNames.contains("Event #"))
			parameterNames.add(0, "Event #");

		String pluginId = getID (node);
		boolean foundMapping = checkForEventToFileMapping(node, true);
		
		// First run: an existing node with this ID is just marked Ready and shows its own prompt;
		// otherwise a found mapping lets the host export and run, and without one the mapping
		// dialog must succeed first. GUI preferences are loaded only on this new-plugin path.
		if (state == MLPluginState.Start) {
			ExternalPopNode eNode = ML_Mgr.findExternalPopNode(node.getWorkspace(), pluginId);
			if (eNode != null) {
				state = MLPluginState.Ready;
				eNode.promptForOptions();
				return false;
			}
			if (foundMapping) return true;

			Workspace ws = node.getWorkspace();
			DoEventToFileMappingDialog dialog = DoEventToFileMappingDialog.open(node, eventToFileMapping, ws.getFrame(), this, ML_GUI_Mgr.autoAcceptMappings);
			if (!dialog.ok) {
				return false;
			}
			getSample(node.getWorkspace());
			
			guiState.updateFromPrefs();
			return setEventToFileMapping (dialog.evtToFile, ws);
		}
		// Later runs: a CSV that is not in a subfolder of the workspace plugin folder forces a
		// rerun.
		boolean needsRestart = checkPluginFolder (node.getWorkspace());
		
		if (!needsRestart) {
			ExternalPopNode eNode = ML_Mgr.findExternalPopNode(node.getWorkspace(), pluginId);
			// Renames the node to follow the population, e.g. population CD4 gives
			// "BD_CellView_Lens of CD4"; a sample node gets the bare name.
			if ((eNode != null) && !eNode.getName().endsWith(node.getName())) {
				if (node.isSampleNode())
					eNode.setName(BD_CellView_Lens);
				else 
					eNode.setName(BD_CellView_Lens + " of " +  node.getName());
			}
		}
		
		boolean hasMapping = ML_Mgr.getInstance(node.getWorkspace()).getEventToFileMappingForSample(node.getSample()) != null;
		// Choosing a mapping here means the export must be redone.
		if (!hasMapping) {
			DoEventToFileMappingDialog dialog = DoEventToFileMappingDialog.open(node, eventToFileMapping, node.getWorkspace().getFrame(), this, ML_GUI_Mgr.autoAcceptMappings);
			if (!dialog.ok) {
				return false;
			}
			needsRestart = true;
		}
		else if (FileWithEvent.autoRescalePixelsForOverlay && (eventToFileMapping != null) && (eventToFileMapping.samplePixelStats == null)) {
			updatePixelStats(node);
		}
		
		// A changed ID (other sample or analysis path) forces a rerun and clears popId so
		// invokeAlgorithm assigns the new one; a same-ID rerun keeps popId.
		boolean sameID = popId.equals(pluginId);
		needsRestart |= !sameID;		
		if (needsRestart) {
			state = MLPluginState.Start;
			popId = sameID ? popId : "";
			return true;
		}

		// No rerun is needed, so the existing GUI is shown and the host is told there is nothing
		// to run.
		showGUI(node);
		return false;
	}

	/**
	 * Builds a file-name-safe ID from the sample ID plus the analysis path for gated nodes, or
	 * plus the IDs of referenced population nodes for AND/OR nodes, recursively. With sample ID S1
	 * and path Lymph/CD4 T the result would be S1LymphCD4T. IDs of 256 characters or more become
	 * their hashCode string, which can start with a minus sign.
	 */
	public static String getID(PopNode node) {
		String id = node.getSample().getSampleID();
		if (node.getGate() != null) {
			id = id + node.getAnalysisPathString();
		}
		else if (node.isAndOrNode()) {
			AndOrNode aNode = (AndOrNode)node;
			for (AppNode n : aNode.getReferenceNodeList()) {
				if (n.isPopNode())
					id += getID((PopNode)n);
			}
		}
		
		id = id.replaceAll("[\\\\/:*?\"<>|]", "");		// remove characters that are not allowed in file names
		id = id.replaceAll(" ", "");							// remove spaces

		if (id.length() >= 256)											// keep file paths short
			id = Integer.toString(id.hashCode());

		return id;
	}

	/**
	 * Called by FensaZa after it exports the population CSV. The order matters: the mapping is
	 * checked first, then count, csvFilePath, popId and sampleID are set. readState then overlays
	 * any saved state file, and a Predicted state triggers the import of the probabilities.
	 */
	public ExternalAlgorithmResults invokeAlgorithm(
			SElement fcmlQueryElement, File sampleFile, File outputFolder) {
		
		ExternalAlgorithmResults results = new ExternalAlgorithmResults();
				
		PopNode node = getParentPopNode(fcmlQueryElement, sampleFile);
		// Without a node nothing is read, but a brand-new plugin still moves to Ready.
		if (node == null) {
			if (state == MLPluginState.Start)
				state = MLPluginState.Ready;
			return results;
		}
		if (debug && (getEventCount(node) != count))
			System.out.println("BD_CellViewLens invokeAlgorithm node.count="+getEventCount(node)+" count="+count);
		isBDRCSample = node.getSample().getFileRef().isEnvoyRef();
		checkForEventToFileMapping(node, false);
		Workspace ws = node.getWorkspace();

		// Set after the mapping check and before any file work, so loads triggered below use the
		// node's current count.
		count = getEventCount(node);
		
		String filePath = sampleFile.getAbsolutePath();

		
		// Only a .csv export updates csvFilePath, from which the plugin folder, state file and
		// gate file paths all derive.
		if (filePath.endsWith(".csv"))
			csvFilePath = sampleFile.getAbsolutePath();

		String pluginId = getID (node);
		// A new or changed ID resets a non-Start state to Ready and computes missing pixel stats;
		// for BDRC images the status line shows a download message because computing stats reads
		// image files.
		if (popId.isEmpty() || !popId.equals(pluginId)) { 
			popId = pluginId;
			if (state != MLPluginState.Start) 
				state = MLPluginState.Ready;
			if (FileWithEvent.autoRescalePixelsForOverlay && (eventToFileMapping != null) && (eventToFileMapping.samplePixelStats == null)) {
				if (isBDRCImages) ws.getWindow().setStatus("Downloading image files");
				updatePixelStats(node);
				if (isBDRCImages) ws.getWindow().setStatus("");
			}
		}
		
		popName = node.getName();
		popPath = node.getAnalysisPathString();
		sampleID = node.getSample().getSampleID();			// save it for use by getSample	
		boolean pluginAdded = false;
		
		// A new plugin becomes Ready, takes filters from the sample keyword and opens the GUI;
		// pluginAdded defers the listener notice until state is restored.
		if (state == MLPluginState.Start) {
			state = MLPluginState.Ready;
			ML_Mgr.getInstance(ws);
			PluginUtility.addImageWallFiltersFromKeyword (this, node.getSample()); 
			showGUI(node);
			pluginAdded = true;
		}
		else {
			ExternalPopNode eNode = ML_Mgr.findExternalPopNode(ws, pluginId);
			if ((eNode != null) && !eNode.getName().endsWith(node.getName())) {
				if (node.isSampleNode())
					eNode.setName(BD_CellView_Lens);
				else
					eNode.setName(BD_CellView_Lens + " of " +  node.getName());
				pluginAdded = true;
				// The cached prediction info is dropped; readState below may load a new one from
				// the state file.
				predictionInfo = null;
			}
		}
		// Must follow the popId update, because the state file name is built from popId.
		readState();
		// Predicted means a model run left a probabilities file; it is imported once here and the
		// state returns to Ready.
		if (state == MLPluginState.Predicted) {
			state = MLPluginState.Ready;

			ProbabilitiesImporter importer = new ProbabilitiesImporter(this, node);
			if (importer.checkProbabilitiesFile()) {
				updatePredictionRunGates (importer.predictionRun, ws);
				importer.predictionRun.done = true;
				updateWorkspacePlugin(ws);

				// add the prediction info to the run info file next to the probabilities file
				File probabilitiesFile = new File (importer.predictionRun.predictionFilePath);
				// runInfo.xml is looked for in the same folder as the probabilities file and
				// updated only when it already exists.
				File runInfoFile = new File (probabilitiesFile.getParentFile(), "runInfo.xml");
				if (runInfoFile.exists()) {
					SElement elem = new XMLUtil().fileToElement(runInfoFile);
					elem.addContent(getPredictionInfo().getElement());
					new XMLUtil().write(elem, runInfoFile);
				}
				ML_GUI_Mgr.getInstance(ws).firePropertyChange(ws, ML_Operation.PredictionAdded, null, this);
			}
		}
		// The state name is stored as the workspace string so the host keeps it with the node.
		results.setWorkspaceString(state.toString());
		
		if (pluginAdded) {
			ML_GUI_Mgr.getInstance(ws).firePropertyChange(ws, ML_Operation.PluginAdded, null, this);
		}
		return results;
	}

	/**
	 * Returns true when the plugin must rerun because its CSV folder is not directly inside the
	 * workspace plugin folder. That folder is the host setting or, when unset, a folder beside the
	 * saved workspace named after it without .wsp, e.g. Exp1.wsp gives Exp1. No CSV path or an
	 * unsaved workspace give false; a missing plugin folder or CSV file give true. E.g. plugin
	 * folder Exp1 and CSV Exp1/X/pop.csv give false.
	 */
	private boolean checkPluginFolder (Workspace ws) {
		if (csvFilePath.isEmpty()) return false;
		
		String pluginPath = ws.getPluginFolder();
		File pluginsFolder = (pluginPath == null) ? null : new File (pluginPath);
		
		if ((pluginPath == null) || pluginPath.isEmpty()) {
			File wsFile = ws.getDoc().getLocalFileRef();
			if (!wsFile.exists()) return false;				// un-saved Workspace
			
			String wsName = ws.getDocName();
			if (wsName.endsWith(".wsp")) 
				wsName = wsName.substring (0, wsName.length() - ".wsp".length());
			pluginsFolder = new File(wsFile.getParentFile(), wsName);
		}
		
		if (!pluginsFolder.exists()) return true;
		
		File csvFolder = getCellViewPluginFolder();
		if (csvFolder == null) return true;
		File csvFolderParent = (csvFolder == null) ? null : csvFolder.getParentFile();
		if ((csvFolderParent == null) || !csvFolderParent.exists() || pluginsFolder.equals(csvFolderParent))
			return false;
		
		return true;
	}

	/**
	 * Splits the CSV's first line on commas and removes one leading and one trailing quote from
	 * each name; StringTokenizer skips empty fields, so a,,b gives two names. When the CSV file is
	 * missing, eventData is also cleared so later calls try to reload it.
	 */
	public synchronized List<String> readFileHeaderParameters() {
		List<String> result = new ArrayList<String>();
		BufferedReader breader = null;
		try {
			File file = new File(csvFilePath);
			if (!file.exists()) {
				if (debug) System.out.println ("CellViewPlugin.readFileHeaderParameters file does not exist: "+file.getAbsolutePath());
				eventData = null;
				return result;
			}

			FileReader reader = new FileReader(file);
			breader = new BufferedReader (reader);
			String line = breader.readLine();
			if (line == null) {
				if (debug) System.out.println ("CellViewPlugin.readFileHeaderParameters first line is null");
				return result;
			}
			
			StringTokenizer tokenizer = new StringTokenizer (line, ",");
			while (tokenizer.hasMoreTokens()) {
				String pName = tokenizer.nextToken();
				if (pName.startsWith("\"")) 	// strip surrounding quotes
					pName = pName.substring(1);
				if (pName.endsWith("\"")) {
					pName = pName.substring(0, pName.length()-1);
				}
				result.add(pName);
			}
			breader.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (breader != null) {
				try {
					breader.close();
				} catch (IOException e) {}
			}
		}
		return result;
	}
	
	/**
	 * Refreshes count from the node found by popPath under the sample before loading, keeping the
	 * stored count when the sample or node cannot be found.
	 */
	public boolean populateEventsFromFile(Workspace ws) {
		Sample sample = getSample(ws);
		if (sample != null) {
			AppNode ruNode = sample.getSampleNode().findAnalysisNodeDeep(popPath);
			if (ruNode != null)
				count = ruNode.getCount();
		}
		return populateEventsFromFile(count, ws);
	}
			
	/**
	 * Flattens the wells' event lists into two-column rows, e.g. event 7 becomes {6, 7}, so
	 * wellEventsCount is the total over all wells. Afterwards the GUI is reset to event order from
	 * the first row.
	 */
	private void populateEventsFromWellIds(List<List<Integer>> wellIdsList) {
		wellEventsCount = 0;
		for (List<Integer> events : wellIdsList) {
			wellEventsCount += events.size();
		}
		
		wellEventData = new double[wellEventsCount][];
		int ct = 0;
		for (List<Integer> events : wellIdsList) {
			for (int i=0; i<events.size(); i++) {
				int ev = events.get(i);
				double[] vals = new double[2];
				vals[0] = ev - 1;		// same layout as eventData: original index first, event number last
				vals[1] = ev;
				wellEventData[ct] = vals;
				ct++;
			}			
		}	
		if (wellIdsList.size() > 1) sortEvents(true);
		guiState.sortParameter = "Event #";
		guiState.startIndex = 0;

		lastSortParameter = "Event #";
	}
	
	/**
	 * Builds wellEventData from the selected plate population if one is set, otherwise from the
	 * selected well. Returns false when there is no index sort info, nothing is selected, or the
	 * selection has no events. getIndexSortInfo may prompt the user when the index sort file is
	 * missing.
	 */
	public synchronized boolean populateEventsFromIndexSort() {
		if (!hasIndexSortInfo()) return false;
		IndexSortInfo sortInfo = getIndexSortInfo();
		if (sortInfo == null) return false;
		List<List<Integer>> wellEventsList = new ArrayList<List<Integer>>();
		if (!selectedIndexSortPlatePopulation.isEmpty()) {
			wellEventsList = sortInfo.getEventsForPopulation(selectedIndexSortPlatePopulation);
		}
		else if (!selectedWellId.isEmpty()) {
			List<Integer> events = getIndexSortInfo().wellEventsMap.get(selectedWellId);
			if ((events == null) || events.isEmpty()) return false;
			wellEventsList.add(events);
		}
		if (!wellEventsList.isEmpty()){
			populateEventsFromWellIds (wellEventsList);
			return true;
		}
		return false;
	}
	
	public synchronized boolean populateEventsFromWell(String wellId) {
		selectedWellId = wellId;
		selectedIndexSortPlatePopulation = "";
		return populateEventsFromIndexSort();
	}
	
	public synchronized boolean populateEventsFromIndexSortPlatePopulation (String popName) {
		selectedWellId = "";			// only one will be selected
		selectedIndexSortPlatePopulation = popName;
		return populateEventsFromIndexSort();
	}
	
	/**
	 * Updates count to popNodeCount; the three-argument form can load without changing it.
	 */
	public synchronized boolean populateEventsFromFile(int popNodeCount, Workspace ws) {
		return populateEventsFromFile (popNodeCount, ws, true);
	}

	/**
	 * Refreshes well rows from index sort info first, then reads the CSV with popNodeCount as the
	 * expected event count. Returns false and leaves eventData null when the read gives null.
	 */
	public synchronized boolean populateEventsFromFile(int popNodeCount, Workspace ws, boolean updateCount) {
		populateEventsFromIndexSort();
		if (updateCount)
			count = popNodeCount;
		eventData = PluginUtility.readCsvEventsFile(popNodeCount, csvFilePath);		// events are indexed from 1 in the file
		if (eventData == null)
			return false;

		lastSortParameter = "";	// force a new sort of the new events

		// Runs after every successful load because it rewrites the freshly read rows in place.
		checkForRemapping(ws);
		return true;
	}

	/**
	 * When the sample's root plugin has an alternate CSV, each row's event number is translated
	 * through the root's alternate rows: alternate row ev supplies the new number in its last
	 * column, and column 0 receives the old 1-based number minus one. E.g. a row ending in 5 whose
	 * alternate row 4 ends in 12 becomes {4, …, 12}. Rows beyond the alternate table keep their
	 * values. The sample must be found and eventData must be non-empty.
	 */
	private void checkForRemapping(Workspace ws) {
		Sample sample = getSample(ws);
		BD_CellView_Lens root = PluginUtility.findRootCellViewPlugin(sample.getSampleNode());
		if ((root == null) || (root.eventToFileMapping == null) || root.eventToFileMapping.altCsvFilePath.isEmpty())
			 return;

		double[][] rootEventData = root.getAltEventData (sample.getSampleNode().getCount(), root.eventToFileMapping, sample.getSampleNode());
		if (debug) System.out.println("BD_CellView_Lens.checkForRemapping is remapping "+getName());
		if (rootEventData == null)  return;

		int lastIndex = eventData[0].length-1;
		
		for (int i=0; i< eventData.length; i++) {
			int ev = (int)eventData[i][lastIndex]-1;

			if (ev < rootEventData.length) {
				int rootLastIndex = rootEventData[ev].length - 1;
				int rootEv = (int) rootEventData[ev][rootLastIndex];
				
				double origVal = eventData[i][lastIndex];
				eventData[i][lastIndex] = rootEv;
				eventData[i][0] = origVal-1;
			}
			else if (debug) 
				System.out.println("BD_CellView_Lens.checkForRemapping did not remap event "+ev);
		}
	}
	
	/**
	 * Reads the alternate rows once and caches them. Linked mappings each contribute the rows
	 * between their concatenatedEventOffset and the next mapping's offset (the last one up to
	 * num), concatenated in link order and capped at num rows; e.g. num 300 with offsets 0 and 120
	 * reads 120 then 180 rows. Any failed read returns null.
	 */
	private double[][] getAltEventData (int num, EventToFileMapping etf, PopNode node) {
		
		if (altEventData == null) {
			if (etf.linkedMapping!= null) {
				altEventData = new double[num][];
				int index = 0;
				for (EventToFileMapping current=etf; current != null; ) {
					// need to determine number of events in this mapping
					int ct = (current.linkedMapping == null) ? (num - current.concatenatedEventOffset) : 
																current.linkedMapping.concatenatedEventOffset - current.concatenatedEventOffset;
																
					checkAltFileExists (current, node);
					double[][] data = PluginUtility.readCsvEventsFile(ct, current.altCsvFilePath);
					if (data == null) return null;
					
					for (int i=0; i<data.length; i++) {
						altEventData[index++] = data[i];					
						if (index >= num) break;
					}
					current = current.linkedMapping;
				}
			}
			else {
				checkAltFileExists (etf, node);
				altEventData = PluginUtility.readCsvEventsFile(num, etf.altCsvFilePath);
			}
		}
		return altEventData;
	}
	
	/**
	 * When the alternate CSV is missing and the mapping has a BDRC remapping file ID, the file is
	 * downloaded under the same name and altCsvFilePath points at the copy; a failed download
	 * leaves the path as it was.
	 */
	private void checkAltFileExists (EventToFileMapping etf, PopNode node) {
		
		File aFile = new File(etf.altCsvFilePath);
		if (!aFile.exists() && !etf.getBDRC_RemappingFileId().isEmpty()) {
			BDRCEventToFileMapping bdrcEtf = (BDRCEventToFileMapping)etf;
			aFile = bdrcEtf.downloadFileFromBDRC(this, node, DoEventToFileMappingDialog.BDRC_Selection_Type.Remapping_CSV, bdrcEtf.bdrcRemappingFileId, aFile.getName());
			if (aFile != null)
				etf.altCsvFilePath = aFile.getAbsolutePath();
		}
	}
		
	public List<String> getParameters() {
		return parameterNames;
	}
	
	/**
	 * While Updating the host is asked not to export; otherwise the population is exported as a
	 * CSV of channel values.
	 */
	public ExportFileTypes useExportFileType() { 
		if (state == MLPluginState.Updating) return ExportFileTypes.NONE;
		return ExportFileTypes.CSV_CHANNEL;
	}

	public String getVersion() {
		return gVersion;
	}

	/**
	 * Serializes everything setElement reads back. ML_Mgr settings are embedded only when
	 * saveMgrWithPlugin is on and a CSV path is known, preferring the current ML_Mgr.xml over the
	 * element kept from the last load.
	 */
	public synchronized SElement getElement() {
		SElement result = new SElement (BD_CellView_Lens);
		result.setString("version", getVersion());
		result.setString("population", popName);
		result.setString("id", popId);
		result.setString("sampleID", sampleID);
		result.setString("path", popPath);
		result.setString("state", state.toString());
		result.setString("prevState", prevState.toString());
		result.setInt("count", count);
		result.setString("fileName", csvFilePath);
		
		for (String s : parameterNames) {
			SElement pElem = new SElement ("Parameter");
			pElem.setString("name", s);
			result.addContent(pElem);
		}

		if (predictionInfo != null)
			result.addContent(predictionInfo.getElement());
		
		if (eventToFileMapping != null) {
			result.addContent(eventToFileMapping.getElement());
		}
		result.addContent(guiState.getElement());

		if (ML_Mgr.saveMgrWithPlugin && !csvFilePath.isEmpty()) {
			File mlMgrFile = getML_MgrFile(null);
			if ((mlMgrFile != null) && mlMgrFile.exists()) {
				SElement mlMgrElem = new XMLUtil().fileToElement(mlMgrFile);
				result.addContent(mlMgrElem);			 		
			}
			else if (mlMgrElement != null) {
				result.addContent (mlMgrElement);						 
			}
		}
		if (!selectedIndexSortPlatePopulation.isEmpty())
			result.setString("selectedIndexSortPlatePopulation", selectedIndexSortPlatePopulation);
		else if (!selectedWellId.isEmpty())
			result.setString("selectedWellId", selectedWellId);

		return result;
	}

	/**
	 * Restores the fields getElement writes. The mapping is always replaced by a fresh one, filled
	 * from its child element when present, and a non-empty orgId marks the images as BDRC. A
	 * top-level indexSortInfoFilePath is used only when the mapping has none.
	 */
	public void setElement(SElement element) {
		csvFilePath = element.getString("fileName");
		popName = element.getString("population");
		popPath = element.getString("path");
		popId = element.getString("id");
		sampleID = element.getString("sampleID");
		count = element.getInt("count");
		state = MLPluginState.valueOf (element.getString("state"));
		String pState = element.getString("prevState");
		// Elements without a prevState reuse the restored state.
		if (pState.isEmpty())
			prevState = state;
		else
			prevState = MLPluginState.valueOf(element.getString("prevState"));

		parameterNames = new ArrayList<String>();
		for (SElement child : element.getChildren("Parameter")) {
			parameterNames.add(child.getString("name"));
		}
		
		eventToFileMapping = EventToFileMapping.createEventToFileMapping();
		SElement subElem = element.getChild("EventToFileMapping");
		if (subElem != null) {
			eventToFileMapping.setElement(subElem);
			isBDRCImages = !subElem.getString("orgId").isEmpty();
		}
		String indexSortInfoFilePath = element.getString("indexSortInfoFilePath");
		if (eventToFileMapping.indexSortInfoFilePath.isEmpty())
			eventToFileMapping.indexSortInfoFilePath = indexSortInfoFilePath;
		
		subElem = element.getChild("GUIState");
		if (subElem != null) {
			guiState.setElement(subElem);
		}

		subElem = element.getChild("PredictionInfo");
		if (subElem != null) {
			boolean isDrop = false; 	// a dropped node does not take over the old predictionInfo
			// Detects a drop by looking for a nodeDrop frame on the current thread's call stack.
			for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
				if ("nodeDrop".equals(ste.getMethodName())) {
					 isDrop = true;
					 break;
				}
			}
			if (!isDrop) {
				predictionInfo = new ML_PredictionInfo();
				predictionInfo.setElement(subElem);
			}
		}
		
	
		// When not already known, the enclosing Sample's DataSet uri decides: an envoyref uri
		// marks a BDRC sample.
		if (!isBDRCSample) {
			SElement sampleElem = ML_Mgr.getParentElementWithName("Sample", element);
			if (sampleElem != null) {
				SElement dsElem = sampleElem.getChild("DataSet");
				String uri = (dsElem == null) ? "" : dsElem.getString("uri");
				this.isBDRCSample = uri.startsWith("envoyref");
			}				
		}
		selectedIndexSortPlatePopulation = element.getString("selectedIndexSortPlatePopulation");
		// A saved plate population clears the well; otherwise the saved well is used, and the
		// current value is kept when none was saved.
		selectedWellId = selectedIndexSortPlatePopulation.isEmpty() ? element.getString("selectedWellId", selectedWellId) : "";
		mlMgrElement = element.getChild("ML_Mgr");
	}		
	
	/**
	 * For BDRC images with a sample element whose DataSet file exists locally (a file: prefix is
	 * dropped), ML_Mgr.xml lives in a BD_CellView_Lens folder beside that file. Otherwise it lives
	 * in the plugin folder, and the result is null when there is no plugin folder.
	 */
	public File getML_MgrFile(SElement sampleElem) {
		if (isBDRCImages && (sampleElem != null)) {
			SElement dsElem = sampleElem.getChild("DataSet");
			String filePath = (dsElem == null) ? "" : dsElem.getString("file");
			if (filePath.startsWith("file:"))
				filePath = filePath.substring("file:".length());
			File sampleFile = new File (filePath);
			if (sampleFile.exists()) {
				File folder = sampleFile.getParentFile();
				folder = new File (folder, BD_CellView_Lens);
				return new File (folder, "ML_Mgr.xml");
			}
		}
		File folder = getCellViewPluginFolder();
		return (folder == null) ? null : new File (folder, "ML_Mgr.xml");
	}
	
	/**
	 * Does nothing when there is no plugin folder to hold the state file.
	 */
	public void writeState() {
		if (debug) System.out.println("CellViewPlugin.writeState for "+popId);
		File stateFile = getStateFile();
		if (stateFile != null)
			new XMLUtil().write(getElement(), stateFile);
	}
	
	public ML_PredictionInfo getPredictionInfo() {
		if (predictionInfo == null) {
			predictionInfo = new ML_PredictionInfo();
		}
		return predictionInfo;
	}
	
	/**
	 * prevState captures the current state before the file's values are applied, so an Updating
	 * state from the file reverts to it; without a file, Updating becomes Ready.
	 */
	public void readState() {
		File stateFile = getStateFile();
		if ((stateFile != null) && stateFile.exists()) {
			if (debug) System.out.println("CellViewPlugin.readState for "+popId);
			SElement element = new XMLUtil().fileToElement(stateFile);
			stateFile.delete();				// the state file is read only once
			prevState = state;
			setElement (element);
			if (state == MLPluginState.Updating)
				state = prevState;
		}
		else if (state == MLPluginState.Updating) {
			state = MLPluginState.Ready;
		}
	}

	public synchronized void resetEvents() {
		eventData = null;		// so data is read from csv file again
	}
	
	/**
	 * Walks rows in current order and returns the first with a usable image, or null; with
	 * placeholders on, a missing file yields a placeholder, so the first row's result is returned.
	 * A non-null eventData must have at least one row.
	 */
	public FileWithEvent getFirstFileWithEvent (Workspace ws) {
		if (eventData == null) return null;

		int lastIndex = eventData[0].length-1;
		for (int i=0; i< eventData.length; i++) {
			int ev = (int)eventData[i][lastIndex]-1;
			int orig = (int)eventData[i][0];
			int[] evtNums = {orig, ev};
			FileWithEvent fwe = getFileWithEvent(evtNums, ws);
			if (fwe != null)
				return fwe;			
		}
		return null;
	}

	/**
	 * Only TIFF mappings count as multi-channel; the extension is compared without a dot and with
	 * matching case.
	 */
	public boolean hasChannels() {
		if ((eventToFileMapping != null) && eventToFileMapping.extension.equals("tiff")) 
			return true;
		return false;
	}

	public synchronized Image2DHistogram make2DHistogram (String param1, String param2, Sample sample) {
		Image2DHistogram result = new Image2DHistogram (this, param1, param2, sample);
		
		// The histogram object is returned only when building it succeeds.
		if (!result.make2DHistogram()) {
			return null;
		}
		
		return result;
	}

	/**
	 * Sorts eventData in place by the column at the sort parameter's position in parameterNames
	 * (the last column when none is set), breaking ties by event number, both in the chosen
	 * direction. E.g. ascending values 3, 1, 1 for events 9, 4, 2 give events 2, 4, 9. Well rows
	 * keep their order, and an unknown parameter leaves the rows and the last sort settings
	 * untouched.
	 */
	private synchronized void sortEvents(boolean useWellEvents) {
		double[][] events = useWellEvents ? wellEventData : eventData;

		if (events.length == 0) 
			return;
		
		int lastIndex;
		if (!useWellEvents) {	//Index Sort Plate does not use indexes
			lastIndex = events[0].length - 1;
			int index = guiState.sortParameter.isEmpty() ? lastIndex  : parameterNames.indexOf(guiState.sortParameter);
			if (index >= 0) {
				Comparator<double[]> compare = new Comparator<double[]>() {
					public int compare(double[] o1, double[] o2) {
						// Null rows compare as equal to any row.
						if ((o1 == null) || (o2 == null))
							return 0;
						int result = guiState.sortAscending ? Double.compare(o1[index], o2[index]) : Double.compare(o2[index], o1[index]);
						if (result == 0)
							result = guiState.sortAscending ? Double.compare(o1[lastIndex], o2[lastIndex]) : Double.compare(o2[lastIndex], o1[lastIndex]);
						return result;
					}
				};
		
				Arrays.sort(events, compare);
				lastSortParameter = guiState.sortParameter;
				lastSortAscending = guiState.sortAscending;
			}
		}
	}	

	/**
	 * The plugin folder is the folder holding the exported CSV; null when no CSV path is set or
	 * the file no longer exists.
	 */
	public File getCellViewPluginFolder() {
		if (csvFilePath.isEmpty()) return null;
		File csvFile = new File(csvFilePath);
		if (!csvFile.exists()) return null;
		return csvFile.getParentFile();
	}
	
	/**
	 * Only BDRC mappings download anything. With index sort info the plate's event set is used
	 * instead of the CSV rows, each as a one-column row holding the event plus one, e.g. 6 becomes
	 * {7}; otherwise the CSV rows are loaded if needed. No rows give an empty result.
	 */
	public BDRCDownloadInfo downloadAllImageFiles (PopNode popNode, boolean showProgress) {
		
		BDRCDownloadInfo result = new BDRCDownloadInfo();
		if (!(eventToFileMapping instanceof BDRCEventToFileMapping)) return result;
		
		double[][] newEventData = eventData;

		if (this.getIndexSortInfo() != null) {
			Set<Integer> evts = this.getIndexSortInfo().getEvents();
			newEventData = new double[evts.size()][];
			int index = 0;
			for (int evt : evts) {
				newEventData[index] = new double[1];
				newEventData[index][0] = evt+1;
				index++;
			}
		}
		else if (eventData == null) {
			if (debug) System.out.println ("CellViewPlugin.downloadAllImageFiles events are null");
			this.populateEventsFromFile(this.count, popNode.getWorkspace());
			if (eventData == null) {
				if (debug) System.out.println ("CellViewPlugin.downloadAllImageFiles events are null after populateEventsFromFile");
				return result;
			}
			newEventData = eventData;
		}
		if (newEventData.length == 0) return result;

		return ((BDRCEventToFileMapping)eventToFileMapping).downloadAllImageFiles(this, newEventData, popNode, showProgress);
	}
	
	/**
	 * E.g. sample file a.fcs with path P1/P2 gives a/P1/P2, or the short path form when shorten is
	 * set; an unknown sample leaves just the slash and the path.
	 */
	public String getPathForDisplay(Workspace ws, boolean shorten) {
		Sample sample = ws.getSampleMgr().findSampleForID(sampleID);
		String path = (sample == null) ? "" : sample.getShortFilename();
		if (path.endsWith(".fcs"))
			path = path.substring(0, path.length() - ".fcs".length());		// drop the extension
		if (!popPath.isEmpty()) {
			String p = shorten ? PluginUtility.getShortPathString(popPath) : popPath;
			path += "/" + p;
		}
		return path;		
	}
	
	/**
	 * Named from the CSV file name with a prefix, e.g. pop.csv gives Images.Gate.pop.csv in the
	 * plugin folder.
	 */
	public File getImagesGateFile() {
		return new File (getCellViewPluginFolder(), "Images.Gate." + new File(csvFilePath).getName());
	}
	
	
	public File getImageParametersFile() {
		return new File (getCellViewPluginFolder(), "Images.Parameters." + new File(csvFilePath).getName());
	}
	
	/**
	 * Named after the image set, e.g. set Cluster1 gives Cluster1.csv in the plugin folder.
	 */
	public File getSimilarImagesGateFile(ImageSet iSet) {
		String name = iSet.name + ".csv";
		return new File(getCellViewPluginFolder(), name);
	}
	
	/**
	 * Returns null when no events can be loaded or the table is empty; otherwise PluginUtility
	 * builds the file from all rows.
	 */
	public File makeImagesGateFile(Workspace ws) {
		if (eventData == null) {
			if (debug) System.out.println ("CellViewPlugin.makeImagesGateFile events are null");
			this.populateEventsFromFile(this.count, ws);
			if (eventData == null) {
				if (debug) System.out.println ("CellViewPlugin.makeImagesGateFile events are null after populateEventsFromFile");
				return null;
			}
		}
		if (eventData.length == 0) return null;

		return PluginUtility.makeImagesGateFile(this, eventData, ws);
	}
	
	/**
	 * Same loading rules as makeImagesGateFile; RegionMask builds the parameters file from all
	 * rows and the given filters.
	 */
	public File makeImageParametersFile(ImageFilters filters, Workspace ws) {
		if (eventData == null) {
			if (debug) System.out.println ("CellViewPlugin.makeImageParametersFile events are null");
			this.populateEventsFromFile(this.count, ws);
			if (eventData == null) {
				if (debug) System.out.println ("CellViewPlugin.makeImageParametersFile events are null after populateEventsFromFile");
				return null;
			}
		}
		if (eventData.length == 0) return null;

		return RegionMask.makeImageParametersFile(this, eventData, filters, ws);
	}
	
	/**
	 * Finds the row for fwe's event and passes that row's value of the GUI sort parameter on to
	 * build the gate. Event # (position 0) is mapped to the last column, so the gate splits on the
	 * 1-based event number. An unknown parameter or an event not in the table does nothing.
	 */
	public void makeImagesBisectorGate(FileWithEvent fwe, PopNode parentNode) {
		if (eventData == null) {
			if (debug) System.out.println ("CellViewPlugin.makeImagesGateFile events are null");
			this.populateEventsFromFile(this.count, parentNode.getWorkspace());
			if (eventData == null) {
				if (debug) System.out.println ("CellViewPlugin.makeImagesGateFile events are null after populateEventsFromFile");
				return;
			}
		}
		if (eventData.length == 0) return;
		
		int lastIndex = eventData[0].length-1;
		int index = guiState.sortParameter.isEmpty() ? lastIndex  : parameterNames.indexOf(guiState.sortParameter);
		
		if (index < 0) return;			// invalid parameter or index sort Plate

		if (index == 0) index = lastIndex;	// getting event num instead of parameter value
		for (int i=0; i<eventData.length; i++) {
			if (eventData[i] != null) {
				int ev = (int)eventData[i][lastIndex]-1;
				if (ev == fwe.event) {
					double paramValue = eventData[i][index];
					PluginUtility.makeImagesBisectorGate(this, paramValue, parentNode);
					return;
				}
			}
		}	
	}

	/**
	 * True whenever a path is set, even when the file is missing; getIndexSortInfo handles that
	 * case.
	 */
	public boolean hasIndexSortInfo() {
		if ((eventToFileMapping != null) && !eventToFileMapping.indexSortInfoFilePath.isEmpty())
			return true;

		return false;
	}
	
	/**
	 * Loads the index sort file once; with no selection at all, the first plate population with
	 * events is selected. A missing file asks the user for another file or, on refusal, removes
	 * the index sort plate, so this call can open dialogs.
	 */
	public IndexSortInfo getIndexSortInfo() {
		if ((indexSortInfo == null) && (eventToFileMapping != null) && !eventToFileMapping.indexSortInfoFilePath.isEmpty()) {
			File file = new File (eventToFileMapping.indexSortInfoFilePath);
			if (file.exists()) {  
				indexSortInfo = new IndexSortInfo(file);
				if (selectedIndexSortPlatePopulation.isEmpty() && selectedWellId.isEmpty()) {
					selectedIndexSortPlatePopulation = indexSortInfo.getFirstPopulationWithEvents();
				}
				else if (selectedWellId.isEmpty()) {
					selectedWellId = indexSortInfo.getFirstWellIdWithEvents();
				}
			}
			else {
				boolean newIndexSortFile = SDialogs.confirm(new DictKey ("Index Sort File does not exist\n" + file.getAbsolutePath() + "\nSet new Index Sort File?\n(otherwise set no file)"));
				if (newIndexSortFile) {
					file = SDialogs.askUserOpenFile(null, new DictKey("Import Index Sort Experiment File"), null, new DictKey("Choose index sort experiment file"), new String[] {"csv"});
					if ((file != null) && file.exists()) {
						eventToFileMapping.indexSortInfoFilePath = file.getAbsolutePath();
						indexSortInfo = new IndexSortInfo(file);
					}
				}
				else {
					removeIndexSortPlate();
				}
			}
		}
		return indexSortInfo;
	}
		
	/**
	 * A missing local images folder with a CVW file ID triggers a BDRC folder update; the index
	 * sort and remapping files are then checked in that order.
	 */
	public void checkFileAndFolderPaths (PopNode node, EventToFileMapping evtMapping) {
		File folder = new File (evtMapping.getRootImagesFolderPath());	
		if (!folder.exists() && !evtMapping.getCVWFileId().isEmpty()) {
			((BDRCEventToFileMapping)evtMapping).updateImagesFolderPath(node.getSample());
		}
		checkIndexSortFile (node, evtMapping);
		checkRemappingFile (node, evtMapping);
	}
	
	/**
	 * Checks this plugin's path but writes the downloaded path into evtMapping;
	 * removeIndexSortPlate must run first because it clears the mapping's index sort info, which
	 * would otherwise wipe the new path when both are the same mapping.
	 */
	private void checkIndexSortFile(PopNode node, EventToFileMapping evtMapping) {
		if ((indexSortInfo == null) && hasIndexSortInfo()) {
			File file = new File (eventToFileMapping.indexSortInfoFilePath);
			if (!file.exists() && !evtMapping.getBDRC_IndexSortFileId().isEmpty()) {
				BDRCEventToFileMapping etf = (BDRCEventToFileMapping)evtMapping;
				File sortFile = etf.downloadFileFromBDRC(this, node, DoEventToFileMappingDialog.BDRC_Selection_Type.IndexSort_CSV, etf.bdrcIndexSortFileId, file.getName());
				if (sortFile != null) {
					removeIndexSortPlate();
					evtMapping.indexSortInfoFilePath = sortFile.getAbsolutePath();
				}
			}
		}
	}
	
	/**
	 * Downloads a missing remapping CSV by building a BDRC file record from the mapping's IDs.
	 * Both separators are stripped from the name, so a path such as C:\x\r.csv read on another
	 * platform still gives r.csv. A failed download leaves altCsvFilePath unchanged.
	 */
	private void checkRemappingFile (PopNode node, EventToFileMapping evtMapping) {
		File file = new File(evtMapping.altCsvFilePath);
		if (!file.exists() && evtMapping.isFromBDRC_RemappingFile()) {
			BDRCEventToFileMapping etf = (BDRCEventToFileMapping)evtMapping;
			BDRC_ImageHandler handler = new BDRC_ImageHandler(this, node, etf, DoEventToFileMappingDialog.BDRC_Selection_Type.Remapping_CSV);
			String id = etf.bdrcRemappingFileId;
			String name = file.getName();
			int index = name.lastIndexOf("\\");
			if (index > 0) name = name.substring(index+1);
			index = name.lastIndexOf("/");
			if (index > 0) name = name.substring(index+1);
			String groupId = "";
			String organizationId = etf.orgId;
			String parentId = etf.parentId;
			String path = "";
			SimpleBDRC_File bdrcFile = new SimpleBDRC_File(id, name, groupId, organizationId, parentId, path);
			File csvFile = handler.downloadFile(bdrcFile);
			if (csvFile != null) 
				evtMapping.altCsvFilePath = csvFile.getAbsolutePath(); 	
		}		
	}
	
	/**
	 * Clears the mapping's path and both selections, so hasIndexSortInfo turns false and the CSV
	 * rows are used again.
	 */
	public void removeIndexSortPlate() {
		if (eventToFileMapping != null)
			eventToFileMapping.clearIndexSortInfo();
		selectedIndexSortPlatePopulation = "";
		selectedWellId = "";
		indexSortInfo = null;
	}
	
	public int getEventCount(PopNode popNode) {
		return popNode.getCount();
	}
	
	/**
	 * Counts events of the selected plate population or well, and gives 0 without index sort info;
	 * a selected well must be present in wellEventsMap.
	 */
	public int getWellEventsCount () {
		if (hasIndexSortInfo()) {
			IndexSortInfo sortInfo = getIndexSortInfo();
			if (!selectedIndexSortPlatePopulation.isEmpty()) {
				return sortInfo.getNumEventsForPlatePopulation(selectedIndexSortPlatePopulation);
			}
			else if (!selectedWellId.isEmpty()) {
				List<Integer> events = sortInfo.wellEventsMap.get(selectedWellId);
				return events.size();
			}
		}
		return 0;
	}

	/**
	 * An existing run with the same name and threshold is returned unchanged; only a new run is
	 * saved to state and pushed to the workspace.
	 */
	public PredictionRun addPredictionRun(String name, double threshold, String filePath, Workspace ws) {
		PredictionRun predRun = getPredictionInfo().findPredictionRun(name, threshold);
		if (predRun != null)
			return predRun;
		predRun = getPredictionInfo().addPredictionRun(name, threshold, filePath);
		updateWorkspacePlugin(ws);
		return predRun;
	}
	
	/**
	 * Copies the gates into the stored run that matches the model run and threshold; a run with no
	 * match is only logged.
	 */
	public void updatePredictionRunGates(PredictionRun predRun, Workspace ws) {
		PredictionRun existingRun = getPredictionInfo().findPredictionRun (predRun.modelRun, predRun.probabilityThresholdValue);
		if (existingRun == null) {
			System.out.println("BD_CellView_Lens.updatePredictionRunGates did not find existing PredictionRun for "+predRun.modelRun);
			return;
		}
		existingRun.predictionGates = predRun.predictionGates;
		updateWorkspacePlugin (ws);
	}
	
	/**
	 * Writes the state file first, then asks ML_Mgr to update the node found by popId, so popId
	 * must already be set.
	 */
	private void updateWorkspacePlugin(Workspace ws) {
		writeState();
		ExternalPopNode eNode = ML_Mgr.findExternalPopNode(ws, popId);
		if (eNode != null) {
			if (debug) System.out.println("BD_CellView_Lens.updateWorkspacePlugin "+popId);
			ML_Mgr.getInstance(ws).updatePluginState(eNode, popId);
		}
		else
			System.out.println("BD_CellView_Lens.updateWorkspacePlugin did not find ExternalPopNode for "+popId);				
	}
	
	/**
	 * Returns column 0 plus one, e.g. row {6, 7} gives 7, or -1 for an out-of-range index, a
	 * missing table or a null row; well rows are chosen under the same rule as getEvents.
	 */
	public int getEventNumberAtIndex(int index, boolean useWellEvents) {
		double[][] events = (useWellEvents && hasIndexSortInfo()) ? wellEventData : eventData;
		return (index >= 0) && (events != null) && (index < events.length) && events[index] != null ?
				(int)events[index][0]+1 : -1;
	}

	/**
	 * Builds sample stats from the pixel stats of numImageFilesForRescaling image files and copies
	 * the mapping's aspect ratio correction only when it is positive.
	 */
	public SamplePixelStats calculateSamplePixelStats (ImageFilters filters, PopNode node) {
		List<PixelStats> statsList = PluginUtility.getAllPixelStats(this, filters, node, FileWithEvent.numImageFilesForRescaling, true);
		SamplePixelStats result = new SamplePixelStats (node.getSample().getShortFilename(), true, statsList);
		if (eventToFileMapping.getAspectRatioCorrection() > 0) {
			result.useAspectRatioCorrection = eventToFileMapping.useAspectRatioCorrection;
			result.aspectRatioCorrection = eventToFileMapping.getAspectRatioCorrection();
		}
		if (debug) System.out.println("BD_CellView_Lens.calculateSamplePixelStats samplePixelStats\n"+result);
		return result;
	}
	
	/**
	 * Leaves the stats unchanged when ML_Mgr has no image filters for this plugin.
	 */
	public void updatePixelStats(PopNode node) {
		ImageFilters filters = ML_Mgr.getInstance(node.getWorkspace()).getCurrentImageFilters(this);
		if (filters == null) return;
		eventToFileMapping.samplePixelStats = calculateSamplePixelStats(filters, node);
	}
	
	/**
	 * Refreshes this plugin's stats from the manager's mapping for the sample; nothing happens
	 * unless both the mapping and local stats exist.
	 */
	public void refreshSamplePixelStats(Workspace ws) {
		EventToFileMapping etf = ML_Mgr.getInstance(ws).getEventToFileMappingForSample(getSample(ws));
		if ((etf == null) || (eventToFileMapping.samplePixelStats == null)) return;
		
		eventToFileMapping.samplePixelStats.refresh(etf.samplePixelStats);
	}
	
	/**
	 * Runs on its own thread and writes one line per image file, marking missing files, for at
	 * most node.getCount() files. It reads eventData, or wellEventData for a sample node with
	 * index sort, as they stand when the thread runs and does not load them.
	 */
	public void generateImageFilesReport(File dest, PopNode node) {
		BD_CellView_Lens myself = this;
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					Writer output = new BufferedWriter(new FileWriter(dest));

					output.write("Image Files for "+node.getDescriptor()+"\n\n");
					
					int total = node.getCount();
					ImageFileIterator iterator = new ImageFileIterator(0, myself, node.getWorkspace(), true);
					double[][] events = (node.isSampleNode() && hasIndexSortInfo()) ? wellEventData : eventData;
					iterator.setEvents(events, (List<FileWithEvent>)null);
						
					for (boolean more = true; more && total>0; ) {
						File imageFile = iterator.nextFile();
						total--;
						
						if (imageFile == null) break;

						output.write(imageFile.getAbsolutePath());
						if (!imageFile.exists()) {
							output.write(" (missing)");
						}
						output.write('\n');
					}
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		String s = "Generating image files report for " + node.getDescriptor();
		(new Thread(task, s)).start();
	}

	/**
	 * True when the mapping chains to further mappings, the case whose alternate rows
	 * getAltEventData concatenates.
	 */
	public boolean hasLinkedMappings () {
		if ((eventToFileMapping != null) && (eventToFileMapping.linkedMapping != null))
			return true;
		return false;
	}
}
