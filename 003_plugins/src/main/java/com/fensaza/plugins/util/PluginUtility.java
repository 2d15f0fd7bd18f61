package com.fensaza.plugins.util;

import com.bdrc.comms.BDRC_JSONResponseParser;
import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.FileWithEventIterator;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.bdrc.CellViewBDRC_CloudAuthInfo;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.model.ChannelFilters;
import com.fensaza.plugins.model.EventToFileMapping;
import com.fensaza.plugins.model.FileWithEvent;
import com.fensaza.plugins.model.ImageFileFetchResult;
import com.fensaza.plugins.model.ImageFilters;
import com.fensaza.plugins.model.ImageSet;
import com.fensaza.plugins.model.PixelsFilter;
import com.fensaza.plugins.model.PixelsHistogram;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.application.workspace.manager.FJApplication;
import com.treestar.fensaza.application.workspace.manager.WSPropertyChange;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.gates.RangeGateCreator;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.templating.ExternalPopNode;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.fcs.ParameterUtil;
import com.treestar.lib.gui.color.ColorUtil;
import com.treestar.lib.gui.swing.SwingUtil;
import com.treestar.lib.i18n.DictKey;
import com.treestar.lib.util.FJProgress;
import com.treestar.lib.util.Pair;
import com.treestar.lib.xml.SElement;

import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility methods
 */
public class PluginUtility {

    /** number of bins to use to create the histograms */
    public static final int HISTO_WIDTH = 256;
    
    /** 
     * Get the PopNode that is the parent of the ExternalPopNode child of a BD CellView Plugin.
     * It is the parent of the FcmlQuery that was the parent of this Plugin.
     * If no node is found at the path of the FcmlQuery, the sample node is returned.
     * 
     * @param fcmlElem
     * @param csvFile optional csvFile from the Plugin, as an alternative for matching the workspace
     * @return the parent PopNode, or null if the sample is not found or the node is not a PopNode
     */
    public static PopNode getParentPopNode(SElement fcmlElem, File csvFile) {
        String analysisPath = getPath(fcmlElem);
        Sample sample = getSingleSample(fcmlElem, analysisPath, csvFile);
        if (sample == null)
            return null;
        
        // An empty path means the query has no ExternalPopNode, so the sample node is the parent.
        if (analysisPath.isEmpty())
            return sample.getSampleNode();
        
        Object o = sample.getSampleNode().findAnalysisNodeDeep(analysisPath);
        if (o != null) {
            // The path usually names the ExternalPopNode itself. Stepping to its parent gives the
            // population that holds the plugin.
            if (((AppNode) o).isExternalPopNode())
                // Expected. If instead the parent of the ExternalPopNode the PopNode IS the parent.
                o = ((AppNode) o).getParent();
            
            if (((AppNode) o).isPopNode())
                return (PopNode) o;
            
            // A node that is neither a PopNode nor an ExternalPopNode under a PopNode yields null,
            // not the sample node.
            return null;
        }
        
        // No node is found at the path, so the sample node is returned.
        return sample.getSampleNode();
    }

    /**
     * Get the Sample for the given SElement.
     * To search elsewhere in the app workspaces, the Sample needs to be exactly the same Sample,
     * as opposed to just a similarly named Sample with the same parent group.
     * Try to match the CellView file with the workspace.
     * 
     * @param fcmlElem contains the path to match
     * @param analysisPath path within the Sample where the ExternalPopNode should be
     *        gathered from the FcmlQuery when the BD CellView Plugin is constructed 
     * @param csvFile optional file from the Plugin, as an alternative for matching the workspace
     * @return
     */
    public static Sample getSingleSample(SElement fcmlElem, String analysisPath, File csvFile) {
        List<Sample> samples = getSameSampleInAllWorkspaces(fcmlElem);
        if (samples.isEmpty())
            return null;
        
        // With a single match, no workspace matching is needed.
        if (samples.size() == 1)
            // unique Sample
            return samples.get(0);
        
        return findSample(samples, fcmlElem, analysisPath, csvFile);
    }
    
    /**
     * The list of samples can be empty if the data set file is no longer in a workspace.
     * 
     * @param fcmlElem
     * @return all samples in all open workspaces whose local file matches the data set uri of the FcmlQuery
     */
    private static List<Sample> getSameSampleInAllWorkspaces(SElement fcmlElem) {
        // try to find the Sample from the fileName
        SElement fcmlQuery = fcmlElem.getChild("FcmlQuery");
        if (fcmlQuery == null)
            return new ArrayList<>();
        
        SElement dataset = fcmlQuery.getChild("DataSet");
		if (dataset == null)
			return new ArrayList<>();
        String uriStr  = dataset.getString("uri");
        
        // The DataSet uri is read as a file path and compared as a file URI with each sample's
        // local file, in all open workspaces.
        File f = new File(uriStr);
        URI uri = f.toURI();
        
        List<Sample> samples = new ArrayList<>();
        for (Workspace wsp : FJApplication.getInstance().getWorkspaces()) {
            for (Sample sample : wsp.getSampleMgr().getSampleMapValues()) {
                // The same sample is found once per open workspace that holds it, which can give
                // several matches.
                if (uri.equals(sample.getLocalFileRef().toURI()))
                    samples.add(sample);
            }
        }
        
        return samples;
    }

    /**
     * Gather the path within the Sample to the ExternalPopNode where the plugin should be
     * @return
     */
    private static String getPath(SElement fcmlElem) {
        SElement fcmlQuery = fcmlElem.getChild("FcmlQuery");
        if (fcmlQuery == null)
            return "";
        SElement extNodeElem = fcmlQuery.getChild("ExternalPopNode");
        if (extNodeElem == null)
            return "";
        // return the path to the parent of the ExternalPopNode
        String path = extNodeElem.getString("path");
        // Only the last path segment is removed. "A/B/Plugin" becomes "A/B", and a path with no
        // slash after position 0 is returned unchanged.
        int index = path.lastIndexOf("/");
        if (index > 0)
            path = path.substring(0, index);
        
        return path;
    }

    /**
     * Find the Sample that should contain the given fcmlElem by trying to match the
     * workspace name with the directory of the csvFile or of the plugin's file name.
     * There can be 2 Samples through opening a wsp twice or opening the copy of a workspace.
     * 
     * @param samples workspace instances of the same sample and getLocalFileRef()
     * @param fcmlElem may contain the full CellView filename
     * @param path location in the Sample where the ExternalPopNode should be
     * @param csvFile optional file used to match the workspace
     * @return
     */
    private static Sample findSample(List<Sample> samples, SElement fcmlElem, String path, File csvFile) {
        try {
            String filename = (csvFile == null ? "" : csvFile.getAbsolutePath());
            if (filename.isEmpty()) {
                // try the filename from the BD_CellView_Lens element
                SElement elem = fcmlElem.findAnyChildWithName("BD_CellView_Lens");
                filename = (elem == null ? "" : elem.getString("fileName"));
            }
            if (filename.isEmpty())
                // try to find the Sample, preferring the Sample that doesn't have a CellView Plugin (so new)
                return findSampleWithNoPluginOnPath(samples, path);
            
            // match the workspace name with the grandparent directory of the file
            File file = new File(filename);
            // The workspace name is taken as the grandparent directory of the file. For
            // "/data/MyWs/sub/file.csv" it is "MyWs".
            file = file.getParentFile();
            file = file.getParentFile();
            String wsName = file.getName();
            
            for (Sample sample : samples) {
                Workspace ws = sample.getWorkspace();
                // A prefix match, so a workspace named "MyWs copy" also matches "MyWs", and the
                // first matching sample in list order wins.
                if (ws.getName().startsWith(wsName))
                    return sample;
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // just return the first one
        return samples.get(0);
    }

    /**
     * Find the Sample among samples where the node at path does not contain a CellView Plugin.
     * If none are found, return the last Sample.
     * @param samples all Samples that match the normal match criteria (file in the workspace(s))
     * @param path to the CellView plugin
     * @return
     */
    private static Sample findSampleWithNoPluginOnPath(List<Sample> samples, String path) {
        for (Sample sample : samples) {
            AppNode node = sample.getSampleNode().findAnalysisNodeDeep(path);
            // Samples that have no node at the path are skipped, not chosen.
            if (node == null)
                continue;
            
            // see if a plugin is among the children
            boolean pluginChildExists = false;
            for (AppNode child : node.getActualChildren()) {
                // A child counts as a plugin when its name contains "BD_CellView_Lens". A matching
                // name is enough; its element is not checked.
                if (child.getName().contains("BD_CellView_Lens"))
                    pluginChildExists = true;
            }
            if (! pluginChildExists)
                return sample;
        }
        // When every sample already has a plugin at the path, the last sample is returned.
        return samples.get(samples.size() - 1);
    }

    /** 
     * @return all Plugins embedded in ExternalPopNodes of the samples of ws, except those of sampleToOmit.
     */
    public static List<BD_CellView_Lens> allCellViewPlugins(Workspace ws, Sample sampleToOmit) {
        List<BD_CellView_Lens> result = new ArrayList<>();
        
        List<ExternalPopNode> list = new ArrayList<>();
        for(Sample s : ws.getSampleMgr().getSamples()) {
            if (s == sampleToOmit)
                continue;
            findCellViewPlugins(list, s.getSampleNode());
            
        }
        
        for (ExternalPopNode eNode : list) {
            SElement elem = eNode.getElement();
            // The plugin element is the first child of the ExternalPopNode element.
            elem = elem.getChild();
            
            BD_CellView_Lens plugin = new BD_CellView_Lens();
            plugin.setElement(elem);
            result.add(plugin);
        }
        
        return result;
    }

    private static void findCellViewPlugins(List<ExternalPopNode> list, AppNode node) {
        if (node.isExternalPopNode()) {
            ExternalPopNode eNode = (ExternalPopNode) node;
            
            SElement e = eNode.getElement().getChild("BD_CellView_Lens");
            if (e != null)
                list.add(eNode);
        }

        // The search goes through the whole subtree, including the children of ExternalPopNodes.
        for (AppNode child : node.getActualChildren()) {
            findCellViewPlugins(list, child);
        }
    }

    public static BD_CellView_Lens findRootCellViewPlugin(PopNode node) {
    	PopNode rootNode = node.getSampleNode();
    	// Only direct children of the sample node are checked. The first ExternalPopNode holding a
    	// plugin element wins.
    	for (AppNode child : rootNode.getActualChildren() ) {
            if (child.isExternalPopNode()) {
                ExternalPopNode eNode = (ExternalPopNode) child;

                // find the plugin element
                SElement elem = eNode.getElement().getChild("BD_CellView_Lens");
                if (elem != null) {
                	BD_CellView_Lens plugin = new BD_CellView_Lens();
                	plugin.setElement(elem);
                	return plugin;
                }
                
            }
        }
        
        return null;
    }

    /**
     * @return the min max pixel values, ignoring NaN values for a FloatProcessor 
     */
	public static float[] getActualMinMax(ImageProcessor ip) {
		// Non-float processors report the processor's own min and max, not a scan of the pixels.
		if (! (ip instanceof FloatProcessor)) {
			return new float[] { (float) ip.getMin(), (float) ip.getMax()};
		}
		
		float[] pixels = (float[]) ip.getPixels();
		return getActualMinMax(pixels);
	}
	
    /**
     * @return the min max pixel values, ignoring NaN values 
     */
	public static float[] getActualMinMax(float [] pixels) {
        float min = Float.MAX_VALUE;
        float max = Float.MIN_VALUE;
        for (float f : pixels) {
        	if (Float.isNaN(f))
        		continue;
        	
            if (f < min)
                min = f;

            if (f > max)
                max = f;
        }
		
        return new float[] { min, max };
	}

	public static void normalizePixels(float[] pixels) {
		float[] minMax = getActualMinMax(pixels);
		float min = minMax[0];
		float max = minMax[1];
	    float range = max - min;
	    
	    normalizePixels(pixels, min, range);
	}

	/**
	 * Normalize the pixels so the min values is set to a value of zero and the max value to one.
	 * @param pixels
	 * @param min
	 * @param range
	 */
	public static void normalizePixels(float[] pixels, float min,
			float range) {
	    for (int i=0; i < pixels.length; i++) {
			pixels[i] = (pixels[i] - min) / range;
	        
			if (pixels[i] < 0)		// change very small negative values introduced by rounding errors
				pixels[i] = 0;
	    }
	}

	public static void normalizePixels(float[] pixels, PixelStats stats) {
		float scale = stats.getScale();
		float offset = stats.getOffset();
		
		normalizePixelsScaleOffset(pixels, scale, offset);
	}
	
	/**
	 * Scale and offset the pixels, setting negative results to zero.
	 */
	public static void normalizePixelsScaleOffset(float[] pixels, float scale,
			float offset) {
	    for (int i=0; i < pixels.length; i++) {
			pixels[i] = (pixels[i] * scale) + offset;
	        
			if (pixels[i] < 0)		// change very small negative values introduced by rounding errors
				pixels[i] = 0;
	    }
	}
	
	/**
	 *  Normalize the ranges of all pixel channels.
	 *  If normalizeChannelsIndividually, normalize each image channel independently.
	 *  Else normalize all pixel channels together.
	 * @param pixelsList must all be FloatProcessors
	 * @param normalizeChannelsIndividually
	 */
	public static void normalizePixels(List<float[]> pixelsList,
			boolean normalizeChannelsIndividually) {
		float min = Float.MAX_VALUE;
		float max = Float.MIN_VALUE;
		
		
		for (int j = 0; j < pixelsList.size(); j++) {
			float[] pixels = pixelsList.get(j);
			
			if (normalizeChannelsIndividually) {
				normalizePixels(pixels);
				continue;
			}
			
			float[] minMax = PluginUtility.getActualMinMax(pixels);
			if (minMax[0] < min)
				min = minMax[0];
			if (minMax[1] > max)
				max = minMax[1];
		}
        
        // Each array has already been normalized on its own in the loop above.
        if (normalizeChannelsIndividually)
        	return;
        
        // All arrays share one min and range, so their relative intensities are kept.
        float range = (max - min);
        
        for (int i=0; i < pixelsList.size(); i++) {
        	float[] pixels = pixelsList.get(i);
        
		    for (int k=0; k < pixels.length; k++) {
				pixels[k] = (pixels[k] - min) / range;
		    }
        }
	}

	/**
	 * @return a copy of the pixel values
	 */
	public static Object copyPixels(ImageProcessor imageProcessor) {
		// The pixels are returned as copies, so changing the copy leaves the processor unchanged.
		// Other processor types give null.
		if (imageProcessor instanceof FloatProcessor) {
			float[] pixels = (float[]) imageProcessor.getPixels();
			return pixels.clone();
		}
		if (imageProcessor instanceof ByteProcessor) {
			byte[] pixels = (byte[]) imageProcessor.getPixels();
			return pixels.clone();
		}
		return null;
	}
	
    /** 
     * Create PNG image files from the TIFF image files for the selected channel in the current image filters of the plugin
     * 
     * @param eventData one entry for each event; null entries are skipped.
     *     The first value of an entry is the event index when created and the last value is the event number (one based) in the original file.
     * 
     * @return the list of the PNG files, one for each entry in eventData with an existing image file, using the current image filters
     */
    public static List<File> createSingleChannelImageFiles(final BD_CellView_Lens cellViewPlugin, double[][] eventData, final Workspace ws, File outFolder) {
        List<File> result = new ArrayList<>();
        ML_Mgr mlMgr = ML_Mgr.getInstance(ws);
        ImageFilters imageChannels = mlMgr.getCurrentImageFilters(cellViewPlugin);
        final int selectedChannel = imageChannels.selectedChannel;
        ChannelFilters channel = imageChannels.getChannelFilters(selectedChannel);
        // The last channel is the overlay. It is rendered from all channel filters, not from a
        // single processor.
        boolean isOverlayChannel = selectedChannel == imageChannels.size()-1;		// special case
        
        final FJProgress progress = new FJProgress();
        SwingUtil.invokeOnEDT(new Runnable() {	
			@Override
			public void run() {
				// The total is one more than the event count, and one step is taken right away, so
				// progress shows as started before the first file.
				progress.startProgress(ws.getFrame(), new DictKey("Creating PNG image files"), cellViewPlugin.count + 1);
                progress.stepProgress();
			}
		});

        // stats data
        long begin = System.currentTimeMillis();
        long end = begin;
        long totalTiffFilesSize = 0;
        long totalPNGFilesSize = 0;
        int numExistingPNGFiles = 0;
        int numTiffFiles = 0;
        int numConvertedTiffFiles = 0;

        try {
	        for (int i=0; i < eventData.length; i++) {
				if (eventData[i] == null)
					continue;
				
	            // eventData columns hold the creation index first and the one-based original event
	            // number last, so ev is converted to zero-based.
	            int lastIndex = eventData[i].length - 1;
	            int ev = (int) eventData[i][lastIndex] - 1;     // event index (0 base) in the original tiff file
	            int orig = (int) eventData[i][0];               // event index (0 based) when created
	            
	            int[] evtNums = new int[] { orig, ev };
		        ImageFileFetchResult fetchResult = cellViewPlugin.getImageFile(evtNums, cellViewPlugin.eventToFileMapping, ws);
	            if (! fetchResult.fileExists())
	                continue;
	            
	            File imageFile = fetchResult.file;
	
	            // if requested, collect upload stats
	            if (ML_Mgr.keepUploadDownloadStats) {
		            totalTiffFilesSize += imageFile.length();
		            numTiffFiles++;
	            }
	            
	            String name = imageFile.getName();
                if (name.endsWith(".tiff"))
                    name = name.substring(0, name.length() - ".tiff".length()) + ".png";
                
                String subfolderName = cellViewPlugin.eventToFileMapping.getSubfolderName(ev);
                File subFolder = new File(outFolder, subfolderName);
                // Files are grouped into subfolders chosen by the mapping for each original event.
                subFolder.mkdirs();
                
                File newFile = new File(subFolder, name);
                result.add(newFile);
                // An existing PNG is reused and still listed in the result, so repeated calls do
                // not convert it again.
                if (newFile.exists()) {
                	numExistingPNGFiles++;
                    continue;
                }
                FileWithEvent fwe = cellViewPlugin.getFileWithEvent(evtNums, ws);
                // Without a FileWithEvent, the file stays in the result even though no PNG is
                // written for it.
                if (fwe == null)
                	continue;
                
                // save the image as a PNG file
                BufferedImage image = null;
                if (isOverlayChannel) {
					fwe.applyImageFilters(imageChannels);
					image = fwe.getBufferedImageForChannel(selectedChannel, imageChannels);
                } else {
					ImageProcessor imgProc = fwe.getProcessor(selectedChannel);
					fwe.applyImageFilters(channel, imgProc);
					image = imgProc.getBufferedImage();
                }
                
                try {
					ImageIO.write(image, "png", newFile);
					numConvertedTiffFiles++;
					
					if (ML_Mgr.keepUploadDownloadStats)
						totalPNGFilesSize += newFile.length();
				} catch (IOException e) {
				}

                // Cancelling stops after the current file is written. The files listed so far are
                // still returned.
                if (progress.progressIsCancelled())
                    break;
                
                SwingUtil.invokeOnEDT(new Runnable() {	
        			@Override
        			public void run() {
			            progress.stepProgress();
        			}
        		});
            }
	        
	        end = System.currentTimeMillis();
	        System.out.println("Time to create PNG files: " + ML_GUI_Mgr.getDurationString(begin, end));

        } finally {
        	// The progress bar is closed on the EDT even when conversion fails.
        	SwingUtil.invokeOnEDT(new Runnable() {	
    			@Override
    			public void run() {
    	            progress.endProgress();
    			}
    		});
        }
        
        // if requested, collect upload stats
        if (ML_Mgr.keepUploadDownloadStats) {
	        Map<String, String> uploadStats = new HashMap<>();
	        uploadStats.put("totalTiffFilesSize", totalTiffFilesSize + "");
	        uploadStats.put("numTiffFiles", numTiffFiles + "");
	        // The averages guard against zero counts, so a run with no files reports 0.
	        uploadStats.put("avgTiffFileSize", (numTiffFiles == 0 ? 0 : totalTiffFilesSize / numTiffFiles) + "");
	        uploadStats.put("totalPNGFilesSize", totalPNGFilesSize + "");
	        uploadStats.put("numConvertedTiffFiles", numConvertedTiffFiles + "");
	        uploadStats.put("avgPNGFileSize", (numConvertedTiffFiles == 0 ? 0 : totalPNGFilesSize / numConvertedTiffFiles) + "");
	        uploadStats.put("avgTimeMsToConvert", (numConvertedTiffFiles == 0 ? 0 : (end - begin) / numConvertedTiffFiles) + "");
	        uploadStats.put("numExistingPNGFiles", numExistingPNGFiles + "");
	        uploadStats.put("duration", (end - begin) + "");
	        uploadStats.put("durationString", ML_GUI_Mgr.getDurationString(begin, end));
	        uploadStats.put("timestamp", begin + "");
	        uploadStats.put("timestampString", ML_GUI_Mgr.getTimestampString(begin));
	        
	        // write the stats for this conversion
	        mlMgr.writeUploadDownloadStats("ConvertTiffToPNG", uploadStats, outFolder.getParentFile());
        }
        
        return result;
    }
	
    public static File makeSimilarImagesGateFile(ImageSet iSet, BD_CellView_Lens cellViewPlugin, Workspace ws) {
        File imagesGateFile = cellViewPlugin.getSimilarImagesGateFile(iSet);
        
        String missing = "1000\n";
        String target = "5000\n";
        String source = "6000\n";

        String parameterName = imagesGateFile.getName();
        if (parameterName.endsWith(".csv"))
            parameterName = parameterName.substring(0, parameterName.length() - ".csv".length());
        
        try {
            Writer output = new BufferedWriter(new FileWriter(imagesGateFile) );
            
            output.write(parameterName + "\n");

            // One line is written per event of the sample, in event order, so line i + 1
            // corresponds to event i after the header.
            int total = cellViewPlugin.getSample(ws).getSampleNode().getCount();
            for (int i = 0; i < total; i++) {
                if (iSet.containsEvent(i))
                    output.write(target);
                else
                    output.write(missing);
            }
            
            output.close();
            
        } catch ( IOException e ) {
            e.printStackTrace();
        } 
        
        return imagesGateFile;
    }

    /**
     * Create a csv file with one value for each event for cellViewPlugin:
     * 5000 if an image file exists for the event, else 1000.
     * 
     * Example csv file:
     *     Images Files
     *     1000
     *     1000
     *     5000
     * where 1000 is missing and 5000 is present.
     * 
     * @param cellViewPlugin
     * @param eventData one entry for each event; null entries are written as missing.
     *     The first value of an entry is the event index when created and the last value is the event number (one based) in the original file.
     * @param ws
     * @return
     */
    public static File makeImagesGateFile(BD_CellView_Lens cellViewPlugin, double[][] eventData, Workspace ws) {
    	// BDRC images from a CVW file without index sort info take their presence from the cloud
    	// image URLs, not from local files.
    	if (cellViewPlugin.isBDRCImages &&
    			cellViewPlugin.eventToFileMapping.isFromCVWFile() &&
    			! cellViewPlugin.hasIndexSortInfo())
    		return makeImagesGateFileFromCVW(cellViewPlugin, eventData, ws);
    	
        File imagesGateFile = cellViewPlugin.getImagesGateFile();
        
        String missing = "1000\n";
        String present = "5000\n";

        ws.getJFrame().setStatus("Creating images gate file");
        
        try {
            Writer output = new BufferedWriter(new FileWriter(imagesGateFile) );
            
            output.write("Images Files\n");

	        if (cellViewPlugin.hasIndexSortInfo()) {
		        int total = cellViewPlugin.getSample(ws).getSampleNode().getCount();
		        // The TreeSet sorts and removes duplicate sort events, so the gap-filling loop
		        // writes exactly one line per event up to total.
		        TreeSet<Integer> sortedSortEvents = new TreeSet<Integer>(cellViewPlugin.getIndexSortInfo().getEvents());
		        
		        int currentEv = 0;
		        for (int ev : sortedSortEvents) {
		            for (int i = currentEv; i < ev; i++) {
		                output.write(missing);
		            }
		            
                    int[] evtNums = new int[] { ev, ev };
	                ImageFileFetchResult fetchResult = cellViewPlugin.getImageFile(evtNums, cellViewPlugin.eventToFileMapping, ws);
		            if (fetchResult != null && fetchResult.fileExists())
		                output.write(present);
		            else
		                output.write(missing);
		            // Events between sort events are written as missing by the inner loop on the
		            // next pass.
		            currentEv = ev + 1;
		        }
		        for (int i = currentEv; i < total; i++) {
		            output.write(missing);
		        }

	        } else {
		        eventData = inEventOrder(eventData);
		        for (int i=0; i < eventData.length; i++) {
					// Null entries still produce a line, so the row count equals eventData.length.
					if (eventData[i] == null) {
						output.write(missing);
		                continue;
		            }
		            
		            int lastIndex = eventData[i].length - 1;
		            int ev = (int) eventData[i][lastIndex] - 1;     // event index (0 base) in the original tiff file
		            int orig = (int) eventData[i][0];               // event index (0 based) when created
		            
		            int[] evtNums = new int[] { orig, ev };
			        ImageFileFetchResult fetchResult = cellViewPlugin.getImageFile(evtNums, cellViewPlugin.eventToFileMapping, ws);
		            
		            if (fetchResult.fileExists())
		                output.write(present);
		            else
		                output.write(missing);
		        }
	        }
            
            output.close();
            
        } catch ( IOException e ) {
            e.printStackTrace();
        } finally {
        	// The status is reset even when writing fails.
        	ws.getJFrame().setStatus("Finished creating images gate file", 4000);
        }
        
        return imagesGateFile;
    }

    /**
     * A copy of the event rows in event order (the first value of each row). The wall sorts
     * eventData in place, and the files written from it are joined to the events in that order.
     */
    public static double[][] inEventOrder(double[][] eventData) {
        double[][] rows = eventData.clone();
        Arrays.sort(rows, Comparator.nullsLast(Comparator.comparingDouble(row -> row[0])));
        return rows;
    }

    /**
     * Same as for makeImagesGateFile except use the image URLs reported by the BDRC cloud API for the CVW file.
     */
    public static File makeImagesGateFileFromCVW(final BD_CellView_Lens cellViewPlugin, double[][] eventData, Workspace ws) {
        File imagesGateFile = cellViewPlugin.getImagesGateFile();
        
        String missing = "1000\n";
        String present = "5000\n";

        try {
            final Writer output = new BufferedWriter(new FileWriter(imagesGateFile) );
            
            output.write("Images Files\n");
        	// The listener writes one line per URL callback, in callback order. An empty URL
        	// counts as missing.
        	BDRC_JSONResponseParser.PresignedURL_UpdateListener listener = new BDRC_JSONResponseParser.PresignedURL_UpdateListener() {
				public void urlUpdated(int evt, String url) {
					try {
						if (! url.isEmpty())
			                output.write(present);
			            else
			                output.write(missing);
					} catch (IOException e) {
			            e.printStackTrace();
					}
				}
			};
			CellViewBDRC_CloudAuthInfo.makeBDRC_API().submitAllImagesURLsRequest(
					cellViewPlugin.eventToFileMapping.getCVWFileId(), cellViewPlugin.count,
					listener);
            
            // The writer is closed after submitAllImagesURLsRequest returns, so only lines written
            // before that are kept.
            output.close();
            
        } catch ( IOException e ) {
            e.printStackTrace();
        }
        
        return imagesGateFile;
    }
    
    /**
     * Create bisecting RangeGates on node at gateValue for the sort parameter of the plugin,
     * or the event number parameter if no sort parameter is set.
     * 
     * @param cellViewPlugin
     * @param gateValue the channel value (or zero-based event number) at which to bisect
     * @param node
     */
    public static void makeImagesBisectorGate(BD_CellView_Lens cellViewPlugin, double gateValue, PopNode node) {
        Sample sample = node.getSample();
        // An empty or missing sort parameter falls back to "Event #".
        String paramName = (cellViewPlugin.guiState.sortParameter != null && ! cellViewPlugin.guiState.sortParameter.isEmpty() ? 
        		cellViewPlugin.guiState.sortParameter : "Event #");
        GParameter param = sample.getParameter(paramName);
        
        // If the sample has no such parameter, no gate is created.
        if (param == null)
        	return;
        
        // if isEventNumber use gateValue+1 since the plugin considers event numbers to be zero-based
        if (! param.isEventNumber()) {
        	// get the actual value rather than the channel value of the parameter
        	// to match the parameter value shown on the plot
        	gateValue = param.getTransform().channelToScale(gateValue, 1024.0);
        } else {
        	gateValue += 1;
        }
        
        RangeGateCreator creator = new RangeGateCreator(node);
        
        List<PopNode> childNodes = creator.createBisectingChildren(param, gateValue);
        if (! childNodes.isEmpty()) {
        	// Listeners are told of the first new child, and the node is then updated.
        	node.getWorkspace().firePropertyChange(node, WSPropertyChange.APPNODE_CHILD_ADDED, null, childNodes.get(0));
        	node.update();
        }
    }
    
    /**
     * Write the precision and recall stats for predictions for the given sample to a CSV file.
     * 
     * @param popPath is the path to the population that contains the predictions
     * @param sample for the FCS file that was predicted
     * @param statsMap keys are the prediction population names, values are the (precision, recall) pairs
     * @param outFolder to receive the CSV file, named after the sample
     * @return the csv file containing the stats
     */
    public static File writeCSVPredictionStats(String popPath, Sample sample, Map<String, Pair<Double, Double>> statsMap, File outFolder) {
        String sampleName = sample.getName();
        File outFile = new File(outFolder, sampleName + ".csv");

        try {
            Writer output = new BufferedWriter(new FileWriter(outFile) );
            
            output.write("Precision / Recall Statistics\n\n");
            output.append("Sample: ").append(sampleName).append("\n\n");
            output.append("Population: ").append(popPath).append("\n\n");
            output.append("Predition Population,Precision,Recall\n");
            
            for (Map.Entry<String, Pair<Double, Double>> entry : statsMap.entrySet()) {
                Pair<Double, Double> pair = entry.getValue();
                output.append(entry.getKey()).append(",");
                output.append(Double.toString(pair.getKey())).append(",");
                output.append(Double.toString(pair.getValue())).append("\n");
            }
            
            output.close();
            
        } catch ( IOException e ) {
            e.printStackTrace();
        } 
        
        return outFile;
    }

	/**
	 * @param name is the name or comment to be shown on a gate representing the histogram
	 */
	public static PixelsHistogram createHistogram(String name, float[] pixels) {
		double[] result = new double[HISTO_WIDTH];
		float[] minMax = getActualMinMax(pixels);
		float range = minMax[1] - minMax[0];
		double histoMax = 0;
		
		for (int i=0; i < pixels.length; i++) {
			// Zero pixels are skipped, so a mostly empty background does not fill the lowest bin,
			// and histoMax reflects only the non-zero pixels.
			if (pixels[i] == 0)		// pixels equal to 0 are not counted
				continue;
			
			// Maps the pixel from [min, max] to a bin index. With min 0 and range 10, a pixel of 5
			// gives t = 0.5 * 256 = 128, and a pixel of 10 gives 256, which the next lines clamp
			// to bin 255 so the maximum is counted.
			float t = (pixels[i] - minMax[0]) / range;		// get value 0 to 1
			t *= HISTO_WIDTH;
			int idx = (int) t;
			if (idx >= HISTO_WIDTH)
				idx = HISTO_WIDTH - 1;
			result[idx]++;
			if (result[idx] > histoMax)
				histoMax = result[idx];
		}
		// histoMax is the tallest bin count, passed with the min and max so the histogram can be
		// scaled and labelled.
		return new PixelsHistogram(name, result, histoMax, Color.black, minMax[0], minMax[1]);
	}

	/**
	 * Get the PixelStats for the given channels in the given ImageFilters for the given node in the FCS file.
	 * Return an empty list if no images found.
	 * 
	 * @param plugin
	 * @param imageChannels
	 * @param node is any gate in the FCS file, most likely Whole Cells or an FCS file title
	 * @param maxToGet is the maximum number of image files to use
	 * @param minMaxOnly if true, do not get the pixel means or std devs
	 * @return
	 */
	public static List<PixelStats> getAllPixelStats(BD_CellView_Lens plugin, ImageFilters imageChannels, PopNode node, int maxToGet, boolean minMaxOnly) {
		List<PixelStats> result = new ArrayList<PixelStats>();

		// determine how many events will be validated
		int totalNumFiles = (plugin.hasIndexSortInfo() ? plugin.getIndexSortInfo().getEvents().size() : plugin.getEventCount(node) );
		int numToGet = Math.min(maxToGet, totalNumFiles);
		
		// get list of FileWithEvent pairs
		int start = 0;
		FileWithEventIterator fweIterator = new FileWithEventIterator(start, plugin, node.getWorkspace() , true);
		
		boolean savePlaceholder = ML_GUI_Mgr.placeholderForMissingImageFiles;
		// The global flag is turned off during the fetch and restored afterwards. Other code
		// reading the flag meanwhile sees false.
		ML_GUI_Mgr.placeholderForMissingImageFiles = false;  		// if true, first image may be missing and no stats gathered

		List<FileWithEvent> fwes = plugin.getImageFiles(numToGet, imageChannels, null, null, node.getWorkspace(), plugin.hasIndexSortInfo(), fweIterator);
		
		ML_GUI_Mgr.placeholderForMissingImageFiles = savePlaceholder;
		
		// keep only entries with a file
		List<FileWithEvent> fwes2 = new ArrayList<>();
		for (FileWithEvent fwe : fwes) {
			if (fwe.getFile() != null)
				fwes2.add(new FileWithEvent (fwe.getFile(), fwe.eventIndex, fwe.event));
		}
		fwes = fwes2;
		
		// collect the stats for each channel
		for (int i = 0; i < imageChannels.size(); i++) {
			ChannelFilters filters = imageChannels.get(i);
			PixelStats stats = new PixelStats(filters.channelName);
			boolean hasStats = false;
			
			// gather the min, max, sums
			for (FileWithEvent fwe : fwes) {
				ImageProcessor ip = fwe.getProcessor(i);
				if (ip instanceof FloatProcessor) {
					hasStats = true;
					float[] pixels = (float[]) ip.getPixels();
					stats.calcPixelSums(pixels, ip.getWidth(), ip.getHeight());
				}
			}
			
			// Standard deviations need the means, so they take a second pass over the same files
			// after the sums.
			if (! minMaxOnly) {
				// gather the standard deviation stats
				for (FileWithEvent fwe : fwes) {
					ImageProcessor ip = fwe.getProcessor(i);
					if (ip instanceof FloatProcessor) {
						float[] pixels = (float[]) ip.getPixels();
						stats.calcPixelMean(pixels);
					}
				}
	
				stats.calcStdDev();
			}
			
			// Channels that have no float pixels in any file are left out of the result.
			if (hasStats)  // ignore empty channels, e.g. Overlay
				result.add(stats);
		}

		return result;
	}
	
	/**
	 * Calc and show the pixel stats, cached in the EventToFileMapping.
	 * Use the given ImageFilters to adjust the image pixel values.
	 * @param cellViewPlugin
	 * @param imageFilters
	 * @param popNode
	 * @param noFilters if true, ignore any filters on the image
	 */
	public static void showPixelStats(final BD_CellView_Lens cellViewPlugin, final ImageFilters imageFilters, final PopNode popNode, final boolean noFilters) {
		Runnable task = new Runnable() {
			ImageFilters filters = imageFilters;
			
			@Override
			public void run() {
				if (noFilters) {
					// With noFilters, a fresh ImageFilters is built with one default
					// ChannelFilters per channel name.
					filters = new ImageFilters(filters.key);
					List<String> channelNames = cellViewPlugin.eventToFileMapping.channelNames;
					for (int i=0; i < channelNames.size(); i++) {
						filters.add(new ChannelFilters(i, channelNames.get(i)));
					}
				}

				long startTime = System.currentTimeMillis();
				
				int maxNumToGet = 500;
				List<PixelStats> statsList = getAllPixelStats(cellViewPlugin, filters, popNode, maxNumToGet, false);
				
				// cache the pixel values in the EventToFileMapping
				cellViewPlugin.eventToFileMapping.samplePixelStats.refresh(new SamplePixelStats(popNode.getSample().getShortFilename(), true, statsList));
				
				long endTime = System.currentTimeMillis();
				
				if (statsList.isEmpty())
					return;
				
				DecimalFormat decFormat = new DecimalFormat("#.####");
				
				StringWriter writer = new StringWriter();
				writer.append("Pixel Statistics  ");
				if (noFilters)
					writer.append("(No image filters applied)\n");
				else
					writer.append("(With current image filters applied)\n");
				PixelStats firstStat = statsList.get(0);
				writer.append("Number of image files: ").append(Integer.toString(firstStat.numImages)).append("\n");
				writer.append("Average image Height: ").append(decFormat.format(firstStat.getAvgHeight())).append("\n");
				// Image count, height and pixel totals are taken from the first channel's stats.
				double avgPixels = (double) firstStat.totalPixelLengths / firstStat.numImages;
				writer.append("Avg number of pixels per image: ").append(decFormat.format(avgPixels)).append("\n");
				writer.append("\n");
				
				for (PixelStats stats : statsList) {
					writer.append(stats.channelName).append("\n");
					writer.append("    ").append(stats.getSimpleStats()).append("\n");
					writer.append("    Mean: ").append(decFormat.format(stats.mean));
					writer.append(" StdDev: ").append(decFormat.format(stats.stdDev)).append("\n");
					if (stats.numBelowZero > 0) {
						double avgBelow = (double) stats.numBelowZero / stats.numImages;
						writer.append("    Avg number of pixel values below zero: ").append(decFormat.format(avgBelow)).append("\n");
					}
					if (stats.numAboveOne > 0) {
						double avgAbove = (double) stats.numAboveOne / stats.numImages;
						writer.append("    Avg number of pixel values above one: ").append(decFormat.format(avgAbove)).append("\n");
					}
				}
				writer.append("\nTime to calculate: ").append(ML_GUI_Mgr.getDurationString(startTime, endTime));
				
				SDialogs.notify(writer.toString());
			}
		};
		
		// With singleThreadImages, the task blocks the caller. Otherwise it runs on a new thread.
		if (ML_GUI_Mgr.singleThreadImages) {
			task.run();
		} else {
			(new Thread(task)).start();
		}
	}

	/**
	 * Extract the channel settings from the sample keyword BDCHORUSDATARECORD, if found,
	 * from RecordingConfiguration/AnalysisModel/VisualizationSettings/ImageWallSettings/ChannelSettings.
	 * 
	 * @param etf the mapping whose channels the filters are created for
	 * 
	 * @return the ImageFilters if found, initialized with the values in the keyword value and saved in the ML_Mgr
	 */
	public static ImageFilters extractChannelSettingsFromKeyword(Sample sample, EventToFileMapping etf) {
		String val = sample.get("BDCHORUSDATARECORD");
		if (val == null)
			return null;

		// replace the backquote symbol with a forward single quote
		val = val.replaceAll("`", "'");

		String key = etf.getImageChannelsKey();
		ML_Mgr mgr = ML_Mgr.getInstance(sample.getWorkspace());
		// The name is "BD FACSChorus " plus the short filename without ".fcs". hasImageWallFilters
		// relies on this prefix and on the filename being contained in the name.
		String filtersName = "BD FACSChorus " + sample.getShortFilename();	// use filename
		if (filtersName.endsWith(".fcs"))
			filtersName = filtersName.substring(0, filtersName.length() - ".fcs".length());
		
		// Filters already saved under this name are reused and updated instead of being created
		// again.
		ImageFilters filters = mgr.findImageFilters(filtersName, etf);
		if (filters == null) {
			filters = new ImageFilters(key);
			filters.name = filtersName;
			for (int i=0; i < etf.channelNames.size(); i++) {
				ChannelFilters chanFilters = new ChannelFilters(i, etf.channelNames.get(i));
				// New filters start with white channels and black text. Every channel except the
				// one named "Overlay" gets the basic image filters.
				chanFilters.channelColor = Color.white;
				chanFilters.channelTextColor = Color.black;
				if (! "Overlay".equals(etf.channelNames.get(i)))
					chanFilters.updateToBasicImageFilters();
				filters.add(chanFilters);
			}
		}

		
	    try {
	    	JSONObject obj = new JSONObject(val);
	    	
	    	// Each level is fetched with optJSONObject, so a missing level yields null. The method
	    	// then returns null before the filters are saved.
	    	obj = obj.optJSONObject("RecordingConfiguration");
	    	obj = obj == null ? null : obj.optJSONObject("AnalysisModel");
	    	obj = obj == null ? null : obj.optJSONObject("VisualizationSettings");
	    	obj = obj == null ? null : obj.optJSONObject("ImageWallSettings");
	    	if (obj == null)
	    		return null;
	    	JSONArray objArray = obj.optJSONArray("ChannelSettings");
	    	if (objArray == null)
	    		return null;
	    	for (int j = 0; j < objArray.length(); j++) {
	    		JSONObject chanSetting = objArray.getJSONObject(j);
	    		
	    		// keyword channel numbers are offset by 2 from the filter indices
	    		int chanNum = chanSetting.optInt("ChannelNumber");
	    		// For example, ChannelNumber 2 selects the filter at index 0. Numbers that fall
	    		// outside the filter list after the shift are skipped.
	    		chanNum -= 2;

				if (chanNum < 0 || chanNum >= filters.size())
					continue;
				
				ChannelFilters chanFilters = filters.get(chanNum);
				boolean enabled = chanSetting.optBoolean("Enabled");
				double threshhold = chanSetting.optDouble("Threshold");
				double saturation = chanSetting.optDouble("Saturation");
				double gamma = chanSetting.optDouble("Gamma");
				int smoothing = chanSetting.optInt("Smoothing");
				long color = chanSetting.optLong("Color");
				// The numeric colour value is turned into a hex string for ColorUtil to parse.
				String hexString = Long.toHexString(color);
				Color colorVal = ColorUtil.colorFromString(hexString);
				
				if (BD_CellView_Lens.debug) {
					System.out.println("PluginUtility.extractChannelSettingsFromKeyword " + chanFilters.channelName + "  COLOR: " + colorVal + "\n" + chanSetting);
					System.out.println("   color=" + color + " toHex=" + hexString + " colorVal=" + colorVal);
				}
				
				chanFilters.enabled = enabled;
				chanFilters.channelColor = colorVal;
				chanFilters.channelTextColor = Color.white;
				
				PixelsFilter filter = chanFilters.findPixelsFilter(ImagePixelsOperation.Smooth,  ImagePixelsOperation.Smooth.hasExtraFlag());
				if (filter != null) {
					double[] minMaxes = ImagePixelsOperation.Smooth.getDefaultMinMax();
					// Smoothing and gamma are applied only when they lie strictly inside the
					// default min and max. Values equal to either bound are ignored.
					if (smoothing > minMaxes[0] && smoothing < minMaxes[1])
						filter.value = smoothing;
				}
				
				filter = chanFilters.findPixelsFilter(ImagePixelsOperation.GammaCorrection,  ImagePixelsOperation.GammaCorrection.hasExtraFlag());
				if (filter != null) {
					double[] minMaxes = ImagePixelsOperation.GammaCorrection.getDefaultMinMax();
					if (gamma > minMaxes[0] && gamma < minMaxes[1])
						filter.value = gamma;
				}
	    	}
	    	// The last filter, which the overlay check in createSingleChannelImageFiles treats as
	    	// the overlay channel, is made the selected channel and given white text.
	    	filters.selectedChannel = filters.size()-1;
	    	filters.get(filters.selectedChannel).channelTextColor = Color.white;
			// The filters are saved in the ML_Mgr only when the keyword JSON is parsed through to
			// the ChannelSettings.
			mgr.updateImageFilters(filters, etf);

	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
	    
	    return filters;
	}

	/**
	 * @return true if the ML_Mgr filters contains any filters loaded from the keyword of the current Sample 
	 */
	public static boolean hasImageWallFilters(BD_CellView_Lens cellViewPlugin, ML_Mgr mgr) {
		for (String filtersName : mgr.getSavedImageFiltersNames(cellViewPlugin)) {
			// A saved filter counts only when it has the FACSChorus prefix and contains this
			// sample's short filename, so filters taken from other samples do not block adding
			// these.
			if (filtersName.startsWith("BD FACSChorus")) {
				Sample sample = cellViewPlugin.getSample(mgr.workspace);
				if (filtersName.contains(sample.getShortFilename()))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Look for the ImageWall filter keyword for the current sample.
	 * If found and not previously added, save the filters in the ML_Mgr and make them the current filters.
	 */
	public static void addImageWallFiltersFromKeyword(BD_CellView_Lens cellViewPlugin, Sample sample) {
		if (! cellViewPlugin.hasChannels())
			return;
		
		ML_Mgr mgr = ML_Mgr.getInstance(sample.getWorkspace());
		
		// only add the ImageWall filters if there aren't any already
		if (PluginUtility.hasImageWallFilters(cellViewPlugin, mgr))
			return;
		
		ImageFilters imageFilters = mgr.getCurrentImageFilters(cellViewPlugin.eventToFileMapping);
		
		// check if this sample has ImageWall filters defined
		ImageFilters chorusFilters = PluginUtility.extractChannelSettingsFromKeyword(sample, cellViewPlugin.eventToFileMapping);
		if (chorusFilters != null) {
			// The filters from the keyword become current only when the keyword was found and
			// parsed.
			mgr.setCurrentImageFilters(chorusFilters.name, cellViewPlugin.eventToFileMapping);
		}
	}

	/**
	 * Set all values less than zero to zero.
	 * @return the number of values changed
	 */
	public static int removeNegativeValues(float [] pixels) {
		int ct = 0;
		for (int i = 0; i<pixels.length; i++) {
			if (pixels[i] < 0) {
				pixels[i] = 0;
				ct++;
			}
		}
		
		return ct;
	}

	/**
	 * @param removeNegs if true, set all values less than zero to zero 
	 * @return {min, max, numNegs} where min and max ignore NaN values and are taken before removing negatives
	 */
	public static float[] getMinMaxRemoveNegatives(float[] pixels, boolean removeNegs) {
        int numNegs = 0;
        float min = Float.MAX_VALUE;
        float max = Float.MIN_VALUE;
        for (int i = 0; i<pixels.length; i++) {
			float f = pixels[i];
        	if (Float.isNaN(f))
        		continue;
        	
            if (f < min)
                min = f;

            if (f > max)
                max = f;
            
            if (f < 0) {
        		numNegs++;
        		if (removeNegs)
        			pixels[i] = 0;
            }
        }
		
        // numNegs is returned as a float in the third slot. The min and max are found before
        // negatives are zeroed.
        return new float[] { min, max, numNegs };
	}

	/**
	 * Starting at the histogram peak, find the low and high bins where more than 5 consecutive
	 * bins have heights below minMaxThreshold, and scale them to pixel values.
	 *
	 * @param histo
	 * @param pixelRange
	 * @param minMaxThreshold
	 * @return the {lowIdx, highIdx, lowPixel, highPixel} where lowPixel, highPixel are the actual pixel values,
	 *     or null if the histogram has no positive bin
	 */
	public static float[] getPixelRangeThresholds(double[] histo,
			float pixelRange, int minMaxThreshold) {
		// get the max index of the histogram peak
		int peakIdx = -1;
		double maxH = Double.MIN_VALUE;
		for (int i=0; i < histo.length; i++) {
			// The peak is the first bin with the largest height. A histogram with no positive bin
			// leaves peakIdx at -1, and the method returns null.
			if (histo[i] > maxH) {
				maxH = histo[i];
				peakIdx = i;
			}
		}
		int highCt = 0;
		int lowCt = 0;
		int maxCt = 5;			// consecutive low bins that end the range
		if (peakIdx >= 0) {
			float scale;
			float lowPixel;
			float highPixel;
			int lowIdx = 0;
			// If no run of low bins is found above the peak, highIdx stays at histo.length, the
			// top of the range.
			int highIdx = histo.length;
			for (int i = peakIdx; i < histo.length; i++) {
				if (histo[i] < minMaxThreshold) {
					// The range ends at the sixth bin in a row below the threshold, since maxCt is
					// 5 and the test is strict. highIdx is that sixth bin. Any bin at or above the
					// threshold resets the run.
					if (++highCt > maxCt) {
						highIdx = i;
						break;
					}
				} else {
					highCt = 0;
				}
			}
			// The same scan runs downward from the peak. If no low run is found, lowIdx stays at
			// 0.
			for (int i=peakIdx; i >= 0; i--) {
				if (histo[i] < minMaxThreshold) {
					if (++lowCt > maxCt) {
						lowIdx = i;
						break;
					}
				} else {
					lowCt = 0;
				}
			}
			
			// Bin indices become fractions of the pixel range. With 256 bins, a pixelRange of 100
			// and lowIdx 64, lowPixel = 100 * 64 / 256 = 25.
			scale = (float) lowIdx / histo.length;
			lowPixel = pixelRange * scale;
			
			scale = (float) highIdx / histo.length;
			highPixel = pixelRange * scale;
			
			// The indices are returned as floats in one array, and callers cast them back to int.
			return new float[] { lowIdx, highIdx, lowPixel, highPixel };
		}
		
		return null;
	}
	
	/**
	 * Normalize each pixel array using the range thresholds found from its histogram.
	 * Nothing is done if the lists differ in size.
	 */
	public static void normalizePixels(List<float[]> pixelsList, List<double[]> histograms) {
		// The two lists are paired by index, so the pixels at index j use the histogram at index
		// j.
		if (pixelsList.size() != histograms.size())
			return;
		// This flag is fixed at false, so each array is normalized with its own min and max.
		boolean useMinMaxOfAll = false;			// if true, use same range for all pixels
		float[] allMinMax = new float[2];

        if (useMinMaxOfAll) {
			float minOfAll = Float.MAX_VALUE;
			float maxOfAll = Float.MIN_VALUE;
			for (int j = 0; j < pixelsList.size(); j++) {
				float[] pixels = pixelsList.get(j);
				
				float[] minMax = PluginUtility.getActualMinMax(pixels);
				if (minMax[0] < minOfAll)
					minOfAll = minMax[0];
				if (minMax[1] > maxOfAll)
					maxOfAll = minMax[1];
			}
			
			allMinMax[0] = minOfAll;
			allMinMax[1] = maxOfAll;
        }
		
        
		for (int j = 0; j < pixelsList.size(); j++) {
			float[] pixels = pixelsList.get(j);
			double[] histo = histograms.get(j);
			
			float[] minMax = (useMinMaxOfAll ? allMinMax : PluginUtility.getActualMinMax(pixels));
			
			normalizePixels(pixels, histo, minMax[0], minMax[1]);
		}
	}
	
	public static void normalizePixels(float[] pixels, double[] histo) {
		float[] minMax = getActualMinMax(pixels);
		
		normalizePixels(pixels, histo, minMax[0], minMax[1]);
	}
	
	public static void normalizePixels(float[] pixels, double[] histo, float min, float max) {
		int minMaxThreshold = 10;	// histogram bins below this height count as empty
		float[] thresholds = getPixelRangeThresholds(histo, max - min, minMaxThreshold);
		// A histogram with no positive bin leaves the pixels untouched.
		if (thresholds == null)
			return;
		
		int lowIdx = (int) thresholds[0];		// low side of histogram range
		int highIdx = (int) thresholds[1];		// high side of histogram range
		float lowPixel = thresholds[2] + min;		// low value for normalized 
		float highPixel = thresholds[3] + min;		// high value for normalized 
		float range = max - min;
		
	    float newPixelRange = highPixel - lowPixel;
	    
	    // cut off values less than lowPixel or greater than highPixel
	    // and translate to (0,1)
	    for (int i=0; i < pixels.length; i++) {
			float val = pixels[i];
			// Values are clamped to [lowPixel, highPixel] and then mapped to [0, 1]. With lowPixel
			// 20 and highPixel 60, a value of 40 becomes 0.5 and a value of 80 becomes 1.
			if (val < lowPixel)
				val = lowPixel;
			else if (val > highPixel)
				val = highPixel;
			val = (val - lowPixel) / newPixelRange;
			pixels[i] = val;
	    }
	    
	    // and now translate to (0,1)
	    normalizePixels(pixels);
	}

	public static void dumpPixels(float[] pixels, int w, int h, String msg) {
		if (msg != null)
			System.out.println(msg);
		for (int y=0; y < h; y++) {
			for (int x=0; x < w; x++) {
				int index = x + (y*w);
				System.out.print(pixels[index] + ", ");
			}
			System.out.println();
		}
		
	}

	/**
	 * Read a CSV file of events.
	 * Only read the number of events expected in this population.
	 * @param popNodeCount is the expected number of events
	 * @param eventsFilePath is the file containing the CSV rows
	 * @return an array of size popNodeCount whose entries are the column values of each row,
	 *     with the first value set to the last column value minus one;
	 *     null if the file is missing, has no header or does not hold exactly popNodeCount events
	 */
	public static double[][] readCsvEventsFile(int popNodeCount,
			String eventsFilePath) {
		double[][] result = null;
		BufferedReader breader = null;
		
		try {
			File file = new File(eventsFilePath);
	        if (BD_CellView_Lens.debug) System.out.println("BD_CellView_Lens.readCsvEventsFile reading " + popNodeCount + " events from " + file.getName());
	        if (! file.exists()) {
	            if (BD_CellView_Lens.debug) System.out.println("BD_CellView_Lens.readCsvEventsFile file does not exist: " + file.getAbsolutePath());
	            return null;
	        }
			FileReader reader = new FileReader(file);
			breader = new BufferedReader(reader);
			List<String> header = new ArrayList<>();			
			
			// read the header labels
			String line = breader.readLine();
			if (line == null) 
				return null;
			
			StringTokenizer tokenizer = new StringTokenizer(line, ",");
			while (tokenizer.hasMoreTokens()) {
				String pName = tokenizer.nextToken();
				// One leading and one trailing quote are stripped from each header label before
				// the stain name is removed.
				if (pName.startsWith("\""))
					pName = pName.substring(1);
				if (pName.endsWith("\""))
					pName = pName.substring(0, pName.length() - 1);
				
				pName = ParameterUtil.stripStainName(pName);
				
				header.add(pName);
			}
			
			int ct = 0;

			result = new double[popNodeCount][];
			line = breader.readLine();			
			int sz = header.size();
			int lastIndex = sz - 1;
			// Reading stops at end of file, at the first empty line, or after popNodeCount rows.
			while (line != null && ! line.isEmpty() && ct < result.length) {
				double[] vals = new double[sz];
				
				// only read the expected number of events
				if (ct < popNodeCount) {
					result[ct] = vals;
					tokenizer = new StringTokenizer(line, ",");
					for (int i = 0; tokenizer.hasMoreTokens(); i++) {
						String val = tokenizer.nextToken();
						vals[i] = Double.parseDouble(val);					
					}

					// The first column is replaced by the last column minus one. A last value of
					// 17 gives 16.
					vals[0] = vals[lastIndex] - 1;			// the actual FCS file Event Number
					ct++;
				}
				
				line = breader.readLine();
			}
	        if (BD_CellView_Lens.debug) System.out.println("BD_CellView_Lens.readCsvEventsFile read " + ct + " events");
			
			// Extra rows are ignored, but fewer than popNodeCount rows gives null.
			if (ct != popNodeCount)
				return null;
			
			return result;
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (breader != null)
				try {
					breader.close();
				} catch (IOException e) {
					;
				}
		}
		
		return result;
	}

	public static void prepareGraphicsForImage(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;

        // use bilinear interpolation when scaling images
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	}

	/**
	 * @param path
	 * @return the path, shortened with "..." in the middle if longer than 100 characters
	 */
	public static String getShortPathString(String path) {
		String result = path;
        // Paths of 100 characters or fewer are returned as they are. Otherwise the start is cut
        // after the first slash if it falls within 50 characters, and the end resumes at the last
        // slash if it lies past that cut.
        if (result.length() > 100) {
            int startIndex = 50;
            int index = result.indexOf("/");
            if (index > 0 && index < startIndex)
        		startIndex = index + 1;
            index = result.lastIndexOf("/");
            int endIndex = result.length() - 50;
            if (index > startIndex)
            	endIndex = index;
            result = result.substring(0, startIndex) + "..." + result.substring(endIndex);
        }
        return result;
	}

}
