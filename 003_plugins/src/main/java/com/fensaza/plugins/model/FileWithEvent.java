package com.fensaza.plugins.model;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.util.PixelStats;
import com.fensaza.plugins.util.PluginImagesUtility;
import com.fensaza.plugins.util.PluginUtility;
import com.fensaza.plugins.util.SamplePixelStats;
import com.treestar.lib.util.Pair;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileInfo;
import ij.io.Opener;
import ij.io.TiffDecoder;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.LUT;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Random;

/**
 * Maintains image processor data for an image file and specific event.
 * See {@link #applyImageFilters(ChannelFilters)}, which applies the pixel filters of a {@link ChannelFilters}
 * to the image processor of that channel.
 *
 */
public class FileWithEvent {
	
	private static Opener opener = new Opener();
	
	protected File file;
	public int event;
	public int eventIndex;				// Index into list of actual events (for discarded, hybrid, random, etc files)
	public ImagePlus imagePlus;			// Loaded ImagePlus instance.
	public java.util.List<ImageProcessor> imageProcessors = new ArrayList();
	public java.util.List<PixelsHistogram> histograms = new ArrayList();

	private int[] altOverlayPixels;
	public RegionMask regionMask = null;
	
	public static final boolean useColorProcessor = false;		// TODO; can probably remove this in favor of imagePlus.getType()
	public static boolean normalizeOverlayChannelsIndividually = false;		// else adjust channel by least and most intense channels
	public static int numImageFilesForRescaling = 30;
	public static boolean autoRescalePixelsForOverlay = true;		// TODO: add to option, use this instead of numImageFilesForRescaling (or Options GUI) set to zero?
	public static boolean keepChannelHistograms = false;
	
	// If calibration parameters specified, attempts to automatically adjust imported images such that the min
	// and max values match calibration parameters.
	public SamplePixelStats samplePixelStats;
	
	private static final boolean doMaskLast = false;
	
	public static final int DEFAULT_WIDTH = 104;
	public static final int DEFAULT_HEIGHT = 60;
	
	public FileWithEvent(File f, int index, int e) {
		file = f;
		event = e;
		eventIndex = index;
		resetImagePlus();
	}
	
	public FileWithEvent(File f, int index, int e, SamplePixelStats stats) {
		file = f;
		event = e;
		eventIndex = index;
		samplePixelStats = stats;
		resetImagePlus();
	}
	
	public String getFileName() {
		return (file == null) ? "Unknown" : file.getName();
	}
	
	public boolean isSame(FileWithEvent fwe) {
		if (fwe == null || file == null) {
			return false;
		}
		if (file.equals(fwe.file) && event == fwe.event) {
			if (eventIndex == fwe.eventIndex) {
				return true;
			}
		}
		return false;
		
	}
	
	/**
	 * Opens the ImagePlus instance and this class's associated file. If this file is a multi-channel
	 * tiff, then compute the correct range of values for the display image (in accordance to
	 * the calibration min & max parameters).
	 */
	public void resetImagePlus() {
		String path = file.getAbsolutePath();
		imageProcessors.clear();
		try {
			// Only files named with the ".tiff" extension are treated as multi-channel stacks;
			// ".tif" and others go through the single-image branch.
			if (hasChannels()) {
				TiffDecoder td = new TiffDecoder(opener.getDir(path), opener.getName(path));
				FileInfo[] info = td.getTiffInfo();
				// On a missing TIFF header the method returns with imageProcessors empty and
				// imagePlus null, which is how callers tell an unusable image.
				if (info == null) {
					imagePlus = null;
					return;
				}
				// Stack slice numbers are 1-based in ImageJ, so slice i+1 becomes channel index i.
				imagePlus = opener.openTiffStack(info);
				ImageStack stack = imagePlus.getStack();
				int num = stack.getSize();
				for (int i = 0; i < num; i++) {
					ImageProcessor ip = stack.getProcessor(i + 1);
					handleImageProcessor(ip, i);
				}
				// An empty color processor is appended after the stack channels so the overlay
				// channel has an index, keeping imageProcessors aligned with getNumChannels().
				ColorProcessor cp = new ColorProcessor(getWidth(), getHeight());
				imageProcessors.add(cp);
			} else {
				imagePlus = opener.openImage(path);
				ImageProcessor ip = imagePlus.getProcessor();
				// Single images are converted to float so the float-based filters and rescaling
				// can act on them.
				if (!(ip instanceof FloatProcessor)) {
					ip = ip.convertToFloat();
				}
				handleImageProcessor(ip, 0);
			}
		} catch (Exception e) {		
			System.out.println(e.getMessage());
			imagePlus = null;
		}
		
	}
	
	/*
	 * Rescales float channels (if sample stats are enabled), corrects the aspect ratio and stores the processor.
	 */
	private void handleImageProcessor(ImageProcessor ip, int i) {
		if (ip instanceof FloatProcessor) {
			// rescale normalizes the processor's own pixel array in place and returns that same
			// array, so the processor is only rebuilt to hold it.
			float[] pixels = rescale(ip, i);			// apply rescaling if sample stats enabled
			if (pixels != null) {
				ip = new FloatProcessor(ip.getWidth(), ip.getHeight(), pixels);		
			}
			// Resizing to getWidth() x getHeight() relies on getHeight() already applying the
			// aspect ratio correction, so both must use the same factor.
			if (samplePixelStats != null && samplePixelStats.getAspectRatioCorrection() != 1) {
				ip = ip.resize(getWidth(), getHeight());		// stretch vertically to correct aspect ratio
			}
			imageProcessors.add(ip);
		} else {
			imageProcessors.add(ip);
		}
	}
	
	public ImageProcessor getProcessor(int index) {
		return imageProcessors.get(index);
	}

	/**
	 * Applies all ChannelFilters present in the passed-in argument via {@link #applyImageFilters(ChannelFilters)},
	 * then creates the region mask if enabled.
	 * @param imageChannels
	 */
	public void applyImageFilters (ImageFilters imageChannels)
	{
		try {
			int num = imageChannels.size();
			if (hasChannels()) {
				// The last filter entry belongs to the overlay channel, which is built from the
				// others rather than filtered.
				num--;		// Don't process color overlay channel
			}
			for (int i = 0; i < num; i++) {
				ChannelFilters channelFilters = imageChannels.getChannelFilters(i);
				applyImageFilters(channelFilters);
			}
			// TODO: handle custom threshold channel, if customRegionMask is true, and channel is enabled (use channel threshold instead of maskThreshold)
			if (imageChannels.useRegionMask) {
				// The mask is built after the channel filters so it sees the filtered pixels.
				createMask(imageChannels);
			}

		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
	
	public void applyImageFilters(ChannelFilters filters, ImageProcessor imageProcessor) {
		int channelNum = imageProcessors.indexOf(imageProcessor);
		boolean exposureLast = true;
		PixelsFilter exposureFilter = null;
		for (PixelsFilter imgFilter : filters) {
			boolean filterApplied = false;
			switch (imgFilter.operation) {
			case Smooth:
				filterApplied = smooth(imageProcessor, imgFilter);
				break;
			case Sharpen:
				filterApplied = true;
				imageProcessor.sharpen();
				break;
			case BlurGaussian:
				filterApplied = true;
				imageProcessor.blurGaussian(imgFilter.value);
				break;
			case Threshold:
				filterApplied = threshold(imageProcessor, imgFilter);
				break;
			case GammaCorrection:
				filterApplied = gamma(imageProcessor, imgFilter);
				break;
			case Edges:
				filterApplied = true;
				imageProcessor.findEdges();
				break;
			case Invert:
				filterApplied = invert (imageProcessor);
				break;
			case Intensity:
				filterApplied = intensity(imageProcessor, imgFilter);
				break;
			case Exposure:
				exposureFilter = imgFilter;
				// Exposure is held back and applied once after all other filters, since it clips
				// and then normalizes the whole range.
				if (exposureLast) {
					// Handle after other filters if exposureLast is true.
				} else {
					filterApplied = exposure(imageProcessor, imgFilter);
				}
				break;
			default:
				break;
			}
		}
		if (exposureFilter != null && exposureLast) {
			exposure(imageProcessor, exposureFilter);
		}
		// Color processors keep their own RGB values; only grayscale channels get a lookup table,
		// created once and stored in the filters for reuse.
		if (filters.channelColor != null && ! (imageProcessor instanceof ColorProcessor)) {
			if (filters.colorModel == null) {
				filters.colorModel = LUT.createLutFromColor(filters.channelColor);
			}
			imageProcessor.setColorModel(filters.colorModel);
		}
	}

	/**
	 * Adjusts the gamma by creating a non-linear data mapping.
	 * @param imageProcessor
	 * @param imgFilter
	 */
	private boolean gamma(ImageProcessor imageProcessor, PixelsFilter imgFilter) {
		if (!(imageProcessor instanceof ByteProcessor)) {
			float[] pixels = (float[]) imageProcessor.getPixels();
			float[] minMax = PluginUtility.getActualMinMax(imageProcessor);
			float min = minMax[0];
			float max = minMax[1];
			float range = max - min;

			for (int i = 0; i < pixels.length; i++) {
				float val = pixels[i];
				// Pixels become a 0..1 fraction of their range; a flat channel gives range 0 and
				// the division yields NaN or infinity.
				float rangePercent = (val - min) / range;
				float g = (float) imgFilter.value;
				double gammaCorrection = 1f / g;
				// With a fraction p and gamma g the boost is p^(1/g); for p=0.25 and g=2 that is
				// 0.5, halving the pixel value.
				double gammaBoost = Math.pow(rangePercent, gammaCorrection);
				// Boosts of 1 or more are skipped, so pixels are only ever reduced, never
				// brightened.
				if (gammaBoost < 1) {
					pixels[i] = (float)(pixels[i] * gammaBoost);
				}
			}
			return true;
		}
		
		// Byte images use ImageJ's gamma with the value shifted down by 5, keeping the argument
		// away from 0.
		imageProcessor.gamma(imgFilter.value - 5);		// Can't have 0 as gamma value, so subtract 5
		return true;
	}

	/**
	 * Smooths the image via ImageJ's "smooth" method, with default options.
	 * Or, set {@link ML_GUI_Mgr#useIterativeSmoothing} to true to use an iterative smoothing method.
	 * @param imageProcessor
	 * @param imgFilter
	 * @return
	 */
	private boolean smooth(ImageProcessor imageProcessor, PixelsFilter imgFilter) {
		if (imgFilter.value <= 0) {
			return false;
		}
		if (ML_GUI_Mgr.useIterativeSmoothing) {
			// Iterative mode runs the 3x3 smoothing value times; the value is used as a repeat
			// count.
			for (int i = 0; i < imgFilter.value; i++) {
				imageProcessor.smooth();
			}
		} else {		
			// The kernel size is a shared constant, and the kernel is built for the filter value
			// as its strength.
			float[] kernel = PluginImagesUtility.getConvolutionKernel((int) imgFilter.value);
			imageProcessor.convolve(kernel, PluginImagesUtility.convolutionKernelSize, PluginImagesUtility.convolutionKernelSize);
		}
		return true;
	}

	/**
	 * Returns array of pixel values normalized with the sample pixel stats of the given channel,
	 * or null if sample stats are not enabled or unavailable for that channel.
	 * @param imageProcessor
	 * @param channel
	 * @return
	 */
	private float[] rescale(ImageProcessor imageProcessor, int channel) {
		// Channels beyond the stats list are left unscaled, so a stack with more slices than stats
		// is partly rescaled.
		if (samplePixelStats == null || ! samplePixelStats.enabled || samplePixelStats.statsList == null 
				|| channel >= samplePixelStats.statsList.size()) {
			if (BD_CellView_Lens.debug)
				System.out.println("Did not rescale pixels for " + file.getName());
			return null;
		}
		float[] pixels = (float[]) imageProcessor.getPixels();
		if (pixels == null) {
			return null;
		}
		PixelStats stats = samplePixelStats.statsList.get(channel);
		PluginUtility.normalizePixels(pixels, stats);
		return pixels;
	}
	
	/**
	 * Thresholds the pixels at a percentage (imgFilter.value) of their value range: values below the threshold
	 * are set to 0 (or, if imgFilter.extra, values above it are clipped to the threshold).
	 * @param imageProcessor
	 * @param imgFilter
	 * @return
	 */
	private boolean threshold (ImageProcessor imageProcessor, PixelsFilter imgFilter) {
		// A 0 percent floor or 100 percent ceiling would change nothing, so the filter reports it
		// was not applied.
		if ((!imgFilter.extra && imgFilter.value == 0) || (imgFilter.extra && imgFilter.value == 100)) {
			return false;
		}
		float[] minMax = PluginUtility.getActualMinMax(imageProcessor);
		float min = minMax[0];
		float max = minMax[1];
		// The percent maps onto the actual range: 20 on a range of 10..60 gives a threshold of 20.
		float threshold = (float) (imgFilter.value / 100d);
		threshold = (max - min) * threshold + min;
		
		if (imageProcessor instanceof FloatProcessor) {
			float[] pixels = (float[]) imageProcessor.getPixels();
			for (int i = 0; i < pixels.length; i++) {
				if (!imgFilter.extra) {		// Set to 0 if below threshold
					if (pixels[i] < threshold) {
						pixels[i] = 0;
					} else {
						// Values above the floor are shifted down by it, so the kept range starts
						// at 0 rather than at the threshold.
						pixels[i] -= threshold;
					}
				} else { 					// else set to threshold if above
					if (pixels[i] > threshold) {
						pixels[i] = threshold;
					}
				}
			}
			return true;
		}
		if (imageProcessor instanceof ByteProcessor) {
			byte[] pixels = (byte[]) imageProcessor.getPixels();
			for (int i = 0; i < pixels.length; i++) {
				// Java bytes are signed, so the stored value is read unsigned before the compare.
				if ((pixels[i] & 0xff) < threshold) {
					pixels[i] = (byte) min;
				} else {
					pixels[i] = (byte) max;
				}
			}
			imageProcessor.setPixels(pixels);
			return true;
		}
		return true;
	}

	/**
	 * Clips the brightness level above user-set threshold value imgFilter.value, then normalizes the pixels.
	 * @param imageProcessor
	 * @param imgFilter
	 */
	private boolean exposure(ImageProcessor imageProcessor, PixelsFilter imgFilter) {
		// extra is forced to true, so exposure always acts as a ceiling and the value 100 is the
		// no-op case.
		imgFilter.extra = true;
		if (! ML_GUI_Mgr.enableExposureFilter || (!imgFilter.extra && imgFilter.value == 0) || (imgFilter.extra && imgFilter.value == 100)) {
			return false;
		}
		int index = imageProcessors.indexOf(imageProcessor);
		if (index < 0) {
			return false;
		}
		float[] minMax = PluginUtility.getActualMinMax(imageProcessor);
		float min = minMax[0];
		float max = minMax[1];
		// Percent of range: 80 on a range 0..50 clips every pixel above 40 to 40 before
		// normalization.
		double threshold = imgFilter.value / 100d;
		threshold = threshold * (max - min) + min;
		
		if (imageProcessor instanceof FloatProcessor) {
			float[] pixels = (float[]) imageProcessor.getPixels();
			int numChanged = 0;
			for (int i = 0; i < pixels.length; i++) {
				if (pixels[i] > threshold) {
					pixels[i] = (float) threshold;
					numChanged++;
				}
			}
			// After clipping, the pixels are normalized so the clipped ceiling becomes the new top
			// of the range.
			PluginUtility.normalizePixels(pixels);
			imageProcessor.setPixels(pixels);
			return true;
		}
		if (imageProcessor instanceof ByteProcessor) {
			byte[] pixels = (byte[]) imageProcessor.getPixels();
			for (int i = 0; i < pixels.length; i++) {
				// For byte images pixels above the threshold are clipped to it.
				if ((pixels[i] & 0xff) > threshold) {
					pixels[i] = (byte) threshold;
				}
			}
			imageProcessor.setPixels(pixels);
			return true;
		}
		return true;
	}
	
	/**
	 * Shifts all pixel values by a fraction of the value range ((imgFilter.value - 50) percent).
	 * @param imageProcessor
	 * @param imgFilter
	 */
	private boolean intensity(ImageProcessor imageProcessor, PixelsFilter imgFilter) {
		float[] minMax = PluginUtility.getActualMinMax(imageProcessor);
		double min = minMax[0];
		double max = minMax[1];
		// The value is centred on 50: 70 on a range of 0..200 adds 0.2*200 = 40 to every pixel;
		// below 50 darkens.
		double threshold = (imgFilter.value - 50) / 100d;
		threshold *= (max - min);
		if (imageProcessor instanceof FloatProcessor) {
			float[] pixels = (float[]) imageProcessor.getPixels();
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] += threshold;
			}
			imageProcessor.setPixels(pixels);
			return true;
		}
		if (imageProcessor instanceof ByteProcessor) {
			byte[] pixels = (byte[]) imageProcessor.getPixels();
			for (int i = 0; i < pixels.length; i++) {
				// Byte values are read unsigned and clamped to 0..255.
				pixels[i] = (byte) Math.max(0, Math.min(255, (pixels[i] & 0xff) + threshold));
			}
			imageProcessor.setPixels(pixels);
			return true;
		}
		return true;
	}

	/**
	 * Inverts the colors by computing the opposite range of values (by subtracting from the maximum, 
	 * and then adding the minimum).
	 * @param imageProcessor
	 * @return
	 */
	private boolean invert (ImageProcessor imageProcessor) {
		// This uses the processor's display min and max, unlike the other filters, which use the
		// actual pixel range.
		double min = imageProcessor.getMin();
		double max = imageProcessor.getMax();

		if (imageProcessor instanceof FloatProcessor) {
			float[] pixels = (float[]) imageProcessor.getPixels();
			for (int i = 0; i < pixels.length; i++) {
				// max - p + min mirrors each pixel within the display range: with min 0 and max
				// 100, 30 becomes 70.
				pixels[i] = (float) (max - pixels[i] + min);
			}
			imageProcessor.setPixels(pixels);
			return true;
		}
		if (imageProcessor instanceof ByteProcessor) {
			byte[] pixels = (byte[]) imageProcessor.getPixels();
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = (byte) (max - pixels[i] + min);
			}
			imageProcessor.setPixels(pixels);
			return true;
		}
		return true;
	}
	
	@SuppressWarnings("unused")
	private void blackToWhite (ImageProcessor imageProcessor) {
		if (!(imageProcessor instanceof FloatProcessor)) {
			return;		// Can't handle non floating point data right now
		}
		float[] nPixels = normalizePixels(imageProcessor);
		for (int i = 0; i < nPixels.length; i++) {
			if (nPixels[i] < 0) {
				nPixels[i] = 1;
			}
		}
		imageProcessor.setPixels(nPixels);
	}
	
	public int getHue(int red, int green, int blue) {
	      float min = Math.min(Math.min(red, green),blue);
	      float max = Math.max(Math.max(red, green), blue);
	      if (min == max) {
	          return 0;
	      }

	      float hue = 0f;
	      if (max == red) {
	          // Hue is computed in sixths: red-dominant gives -1..1, green 1..3, blue 3..5, then
	          // times 60 degrees.
	          hue = (green - blue) / (max - min);
	      } else if (max == green) {
	          hue = 2f + (blue - red) / (max - min);
	      } else {
	          hue = 4f + (red - green) / (max - min);
	      }
	      hue = hue * 60;
	      hue = hue % 360;
	      // Negative red-dominant hues wrap to the top, so -30 becomes 330.
	      if (hue<0) hue = hue + 360;

	      return Math.round(hue);
	}
	
	/**
	 * Applies the filters in iChannel (e.g., exposure, threshold, smoothing) to the image processor of its channel.
	 * @param iChannel
	 */
	synchronized public void applyImageFilters(ChannelFilters iChannel) {
		if (imagePlus == null) {
			return;
		}
		if (hasChannels()) {
			try {
				// channel+1 must not exceed the channel count, which includes the overlay slot
				// added by getNumChannels.
				if (iChannel.channel + 1 <= getNumChannels()) {		
					ImageProcessor imageProcessor = getProcessor(iChannel.channel);
					applyImageFilters(iChannel, imageProcessor);
				}
			} catch (Exception e) {
				return;		// ok if thrown
			}
			return;
		}
		ImageProcessor imageProcessor = getProcessor(0);
		applyImageFilters(iChannel, imageProcessor);
	}

	public boolean hasChannels() {
		// Stack files return one more channel than their slices, for the overlay.
		if (file != null && file.getName().endsWith(".tiff")) {
			return true;
		}
		return false;
	}

	public int getNumChannels() {
		if (imagePlus == null) {
			return 0;
		}
		int num = imagePlus.getImageStackSize();
		if (hasChannels()) {
			num++;		// add 1 for the overlay "channel"
		}
		return num;
	}
	

	/**
	 * Writes the normalized pixel values of each enabled channel as CSV to a file in folder,
	 * padded or cropped to inputWidth x inputHeight.
	 * @param imageChannels
	 * @param folder
	 * @param inputWidth
	 * @param inputHeight
	 * @return
	 */
	public File saveImageData(ImageFilters imageChannels, File folder, int inputWidth, int inputHeight) {
		String name = file.getName().toLowerCase();
		if (name.endsWith(".tiff")) {
			// Strips the 5-character ".tiff" or the 4-character ".png"/".jpg" so the CSV takes the
			// base name.
			name = name.substring(0, name.length() - 5);
		} else if (name.endsWith(".png") || name.endsWith(".jpg")) {
			name = name.substring(0, name.length() - 4);
		}
		name += ".csv";
		File resultFile = new File (folder, name);
		java.util.List<float[]> data = new ArrayList();
		for (int i = 0; i < getNumChannels(); i++) {
			if (imageChannels.get(i).enabled && !(getProcessor(i) instanceof ColorProcessor)) {
				ImageProcessor imgProc = getProcessor(i);
				float[] chanVals = (float[]) imgProc.getPixels();
				// Normalization runs on each processor's own pixel array, so writing CSV also
				// alters the stored channel data.
				PluginUtility.normalizePixels(chanVals);
				data.add(chanVals);
			}
		}
		
		if (data.isEmpty()) {
			return resultFile;
		}
		
		BufferedWriter bWriter = null;
		
		try {
			int dataWidth = getWidth();
			int dataHeight = getHeight();
			
			int deltaW = inputWidth - dataWidth;
			int deltaH = inputHeight - dataHeight;
			
			PrintWriter out = new PrintWriter(new FileOutputStream(resultFile, false));
	        bWriter = new BufferedWriter(out);   
	        
	        float bufferVal = 0;
	        
	        int valsToWrite = Math.min(dataHeight, inputHeight);
	        int vStartRow = 0;
	        
	        if (deltaH < 0) {
	        	// When the image is taller than the target, rows are taken from the middle: data
	        	// height 60 into 50 skips 5 rows at the top.
	        	vStartRow = -(deltaH / 2);
	        }
	        
	        int hValsToWrite = Math.min(dataWidth, inputWidth);
	        int hStartCol = 0;
	        if (deltaW < 0) {
	        	hStartCol = -(deltaW / 2);
	        }

	        for (int c = 0; c < data.size(); c++) {		// for each channel
		        float[] chData = data.get(c);
		        int r = 0;
		        
		        // Top padding gets half the extra rows; with 10 extra, 5 go above and the
		        // remainder is written at the bottom, so odd differences put the extra row below.
		        for (int i = 0; i < deltaH / 2; i++) {		// write top buffer
		        	for (int j = 0; j < inputWidth; j++) {
		        		bWriter.append(Float.toString(bufferVal)).append(",");
		        	}
		        	bWriter.append('\n');
		        	r++;
		        }
		        
		        for (int v = 0; v < valsToWrite; v++) {
		        	int h = 0;
		        	// Left padding is half the extra width; a negative difference makes the loop
		        	// run zero times.
		        	for (int i = 0; i < deltaW / 2; i++) {		// write left buffer
		        		bWriter.append(Float.toString(bufferVal)).append(",");
		        		h++;
		        	}
		        	
		        	for (int i = 0; i < hValsToWrite; i++) {
			    		int index = ((v + vStartRow) * dataWidth + i + hStartCol);
			    		bWriter.append(Float.toString(chData[index])).append(",");
			    		h++;
			    	}
		        	
		        	// Right padding fills whatever the left buffer and data left, so each row
		        	// reaches exactly inputWidth values.
		        	int rightCols = inputWidth - h;
		        	for (int i = 0; i < rightCols; i++) {		// write remaining right buffer
		        		bWriter.append(Float.toString(bufferVal)).append(",");
		        		h++;
		        	}
		        	

					bWriter.append('\n');
					if (h != inputWidth) {
						System.out.println("FileWithEvent.saveImageData incorrect numCols");
					}
					r++;
				}
	        	
		        int bottomRows = inputHeight - r;
		        for (int i = 0; i < bottomRows; i++) {		// write remaining bottom buffer
		        	for (int j = 0; j < inputWidth; j++) {
		        		bWriter.append(Float.toString(bufferVal)).append(",");
		        	}
		        	bWriter.append('\n');
		        	r++;
		        }
		        
		        if (r != inputHeight) {
		        	System.out.println("FileWithEvent.saveImageData incorrect numRows");
		        }
	        }
			
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (bWriter != null) {
				try {
					bWriter.close();
				} catch (IOException ex) {
				}
			}
		}
		return resultFile;
	}
	
	public BufferedImage getBufferedImageForChannel (int channelIndex, ImageFilters imageChannels) {
		return getBufferedImageForChannel (channelIndex, imageChannels, 1);
	}
	
	/**
	 * @param imageChannels
	 * @param scale
	 * @param doInterpolate
	 * @param offset
	 * @return
	 */
	private ImageProcessor getOverlayImageProcessor (ImageFilters imageChannels, double scale, boolean doInterpolate, int offset) {
		ImageProcessor currentIP = null;
		// The loop stops before the last channel, which is the overlay slot itself.
		for (int i = 0; i < getNumChannels() - 1; i++) {
			if (imageChannels.get(i).enabled) {
				ChannelFilters channel = imageChannels.get(i);
				ImageProcessor ip = getProcessor(channel.channel);
				if (doInterpolate) {
					ip = interpolatePixels(ip, offset);
				}
				if (currentIP != null) {
					// Each further channel is drawn over the result so far, so later enabled
					// channels cover earlier ones where they exceed their threshold.
					currentIP = binaryOverlay(currentIP, ip, false, channel.overlayThreshold, channel.channelColor);
				} else {
					currentIP = ip;
				}
			}
		}
		return currentIP;
	}
	
	/*
	 * Normalize pixels to 0 and 1. Does not modify 'this' fileWithEvent's pixels; only returns array of new, normalized pixels.
	 */
	private float[] normalizePixels(ImageProcessor ip) {
		float[] pixels = (float[]) PluginUtility.copyPixels(ip);
		PluginUtility.normalizePixels(pixels);
		return pixels;
	}
	
	/**
	 * Places topImage on bottomImage as a binary overlay: pixels of the top image above threshold
	 * are drawn in solidColor, all others come from the bottom image.
	 * @param bottomImageProc
	 * @param topImageProc
	 * @return
	 */
	private ImageProcessor binaryOverlay(ImageProcessor bottomImageProc, ImageProcessor topImageProc, boolean doCaching, float threshold, Color solidColor) {
		int sizeX = bottomImageProc.getWidth();
		int sizeY = bottomImageProc.getHeight();

		float[] nPixels = normalizePixels(topImageProc);
		ColorProcessor result = new ColorProcessor(sizeX, sizeY);
		
		// A cached result is returned only when caching is requested; resetAltOverlayPixels forces
		// a rebuild.
		if (doCaching && altOverlayPixels != null) {
			result.setPixels(altOverlayPixels);
			return result;
		}
		
		ColorProcessor colorRefImage;
		if (!(bottomImageProc instanceof ColorProcessor)) {
			colorRefImage = bottomImageProc.convertToColorProcessor();
		} else {
			colorRefImage = (ColorProcessor) bottomImageProc;
		}
		
		ColorProcessor colorMask;
		if (!(topImageProc instanceof ColorProcessor)) {
			colorMask = topImageProc.convertToColorProcessor();
		} else {
			colorMask = (ColorProcessor) topImageProc;
		}
		
		boolean solidOverlay = true;
		
		int[] overlayPixels = new int[nPixels.length];
		for (int i = 0; i < nPixels.length; i++) {
			int rgb = colorMask.get(i);
			if (solidOverlay) {
				if (nPixels[i] > threshold) {
					rgb = solidColor.getRGB();
				}
			} 
			// Pixels above the normalized threshold take the channel's solid color; all others
			// keep the image beneath.
			overlayPixels[i] = (nPixels[i] > threshold) ? rgb :  colorRefImage.get(i);
		}
		result.setPixels(overlayPixels);
		if (doCaching) {
			altOverlayPixels = overlayPixels;
		}
		return result;
	}
	
	/**
	 * Creates solid / binary overlay of the enabled channels, using each channel's color.
	 * @param imageChannels
	 * @param scale
	 * @param doInterpolate
	 * @param offset
	 * @return
	 */
	private BufferedImage getSolidOverlayImage(ImageFilters imageChannels, double scale, boolean doInterpolate, int offset) {
		ImageProcessor currentIP = getOverlayImageProcessor(imageChannels, scale, doInterpolate, offset);
		if (currentIP == null) {
			return null;
		}
		BufferedImage image = currentIP.getBufferedImage();
		
		if (scale == 1 || doInterpolate) {
			return image;
		}
		return createScaledImage(image.getWidth(), image.getHeight(), scale, image);
	}

	/**
	 * Displays overlay image by summing the channel-colored pixel values of all channels (i.e., adds the channels together).
	 * @param imageFilters
	 * @return
	 */
	private BufferedImage getAdditiveBlendingOverlayImage(ImageFilters imageFilters, double scale, boolean doInterpolate, int offset) {
		if (getHeight() <= 0) {
			BufferedImage image = new BufferedImage(getWidth(), 1, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = image.createGraphics();
			PluginUtility.prepareGraphicsForImage(g2d);
			return image;
		}
		
		java.util.List<float[]> pixelsList = new ArrayList();
		java.util.List<Integer> reds = new ArrayList();
		java.util.List<Integer> greens = new ArrayList();
		java.util.List<Integer> blues = new ArrayList();
		
		int lightLossIndex = imageFilters.getLightLossIndex();
		
		for (int i = 0; i < imageFilters.size(); i++) {
			ChannelFilters imageChannel = imageFilters.get(i);
			// The last filter entry is the overlay itself and is never blended into the sum.
			if (!imageChannel.enabled || imageChannel.channel == imageFilters.size() - 1) {
				continue;
			}

			ImageProcessor ip = getProcessor(imageChannel.channel);
			if (ip instanceof FloatProcessor) {
				// The light loss channel is left unmasked, while all others keep only pixels
				// inside the region mask.
				if (imageFilters.useRegionMask && i != lightLossIndex) {
					 float[] pixels = applyMask (ip, imageFilters);
					 ip = new FloatProcessor(ip.getWidth(), ip.getHeight(), pixels);
				}
				if (doInterpolate && offset > 1) {
					ip = interpolatePixels(ip, offset);
				}
				float[] nPixels = (float[]) PluginUtility.copyPixels(ip);
				// Negative intensities would subtract color from the sum, so they are cleared
				// first.
				PluginUtility.removeNegativeValues(nPixels);		// don't allow negative values so they aren't interpreted as opposite color
				
				Color color = imageChannel.channelColor;
				int red = 0;
				int green = 0;
				int blue = 0;
				if (color != null) {
					red = color.getRed();
					green = color.getGreen();
					blue = color.getBlue();
				}
				reds.add(red);
				greens.add(green);
				blues.add(blue);
				pixelsList.add(nPixels);
			}
		}

		// Channels are normalized either each on its own range or together, depending on the
		// static flag.
		PluginUtility.normalizePixels(pixelsList, normalizeOverlayChannelsIndividually);
		
		int w = getWidth();
		int h = getHeight();
		int origW = w;
		if (doInterpolate && scale > 1) {
			Dimension dim = getInterpolatedImageSize((int)scale);
			w = dim.width;
			h = dim.height;
		}

		ColorProcessor colorProcessor = new ColorProcessor(w, h);
		int errCt = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int index = x + y * w;
				
				float red = 0, green = 0, blue = 0;
				for (int j = 0; j < pixelsList.size(); j++) {
					boolean keepPixelVal = true;
					float[] pixels = pixelsList.get(j);
					float val = (keepPixelVal) ? pixels[index] : 0;
					red += reds.get(j) * val;
					green += greens.get(j) * val;
					blue += blues.get(j) * val;
				}
				// Each channel adds color times its 0..1 intensity; a pure red channel at 0.5 plus
				// a pure green at 1.0 gives (128, 255, 0). Sums are capped at 255.
				int[] iArray = new int[]{Math.min(Math.round(red), 255), Math.min(Math.round(green), 255), Math.min(Math.round(blue), 255)};
				colorProcessor.putPixel(x, y, iArray);
			}
		}
		
		BufferedImage image = colorProcessor.getBufferedImage();
		
		// Interpolated images already have their final size, so only non-interpolated images are
		// scaled here.
		if (scale == 1 || doInterpolate) {
			return image;
		}
		return createScaledImage(w, h, scale, image);
	}

	/**
	 * Get bufferedImage for given channel index (used to determine if channel corresponds to overlay image; all other channels get individual grayscale image).
	 * Also handle overlays if this happens to be a multi-channel tiff representing all event channels in one file.
	 * @param channelNum
	 * @param imageFilters -- requires at least 2 channels (color overlay channel may contain overlay pixels, but we still need at least one more to operate on)
	 * @return BufferedImage for screen display
	 */
	public BufferedImage getBufferedImageForChannel (int channelNum, ImageFilters imageFilters, double scale) {
		// A zero or negative height yields a 1-row blank image instead of a processor lookup.
		if (getHeight() <= 0) {
			BufferedImage image = new BufferedImage(getWidth(), 1, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = image.createGraphics();
			PluginUtility.prepareGraphicsForImage(g2d);
			return image;
		}
		// The overlay channel is drawn from the other channels in the chosen style; any other
		// index shows its own processor.
		if (hasChannels() && channelNum == imageFilters.size() - 1) {
			switch (imageFilters.overlayType) {
			case AdditiveBlending:
				return getAdditiveBlendingOverlayImage (imageFilters, scale, false, 0);
			case Transparent:
				return getTransparentOverlayBufferedImage (imageFilters, scale, false, 0);	
			case Solid:
				return getSolidOverlayImage(imageFilters, scale, false, 0);
			default:
				break;
			}
		}
		ImageProcessor imp = getProcessor(channelNum);
		BufferedImage image = imp.getBufferedImage();
		if (scale != 1) {
			return createScaledImage(getWidth(), getHeight(), scale, image);
		}
		return image;
	}	

	public int getWidth () {
		return (imagePlus == null) ? FileWithEvent.DEFAULT_WIDTH : imagePlus.getWidth();
	}
	
	/**
	 * The corrected height is what all callers see; a correction of 1.5 on a 60-row image yields
	 * 90 rows, matching the resize done when the processors are loaded.
	 */
	public int getHeight () {
		int h = (imagePlus == null) ? FileWithEvent.DEFAULT_HEIGHT : imagePlus.getHeight();
		if (samplePixelStats != null && samplePixelStats.getAspectRatioCorrection() != 1) {
			// The compound assignment casts the product back to int, so fractional rows are
			// truncated.
			h *= samplePixelStats.getAspectRatioCorrection();
		}
		return h;
	}
	
	public Dimension getInterpolatedImageSize (int scale) {
		// Scale is a level, not a factor: scale 3 gives offset 2^(3-1) = 4, so a 104 x 60 image
		// becomes 413 x 237.
		int offset = (int)Math.pow(2, scale - 1);
		int newW = (getWidth() - 1) * offset + 1;
		int newH = (getHeight() - 1) * offset + 1;
		return new Dimension(newW, newH);
	}
	
	public BufferedImage getTransparentOverlayBufferedImage (ImageFilters imageFilters, double scale, boolean doInterpolate, int offset) {
		
		if (doInterpolate) {
			Dimension dim = getInterpolatedImageSize((int)scale);
			BufferedImage image = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = image.createGraphics();
			PluginUtility.prepareGraphicsForImage(g2d);
			for (ChannelFilters imageChannel : imageFilters) {
				if (!imageChannel.enabled || imageChannel.channel == imageFilters.size() - 1) {
					continue;
				}
				ImageProcessor imp = getProcessor(imageChannel.channel);
				ImageProcessor interImp = interpolatePixels(imp, offset);
				BufferedImage img = interImp.getBufferedImage();
				float alpha = imageChannel.overlayOpacity; 
				AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
				g2d.setComposite(ac);
				g2d.drawImage(img, 0, 0, null);
			}
			return image;
		}
		
		// Each channel is drawn with its own opacity through a scaling transform, so later
		// channels blend over earlier ones.
		int w = (int) (getWidth() * scale);
		int h = (int) (getHeight() * scale);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = image.createGraphics();
		PluginUtility.prepareGraphicsForImage(g2d);
		AffineTransform saveT = g2d.getTransform();
		AffineTransform newT = new AffineTransform(saveT);
		newT.setToScale(scale, scale);
		g2d.setTransform(newT);
		for (ChannelFilters imageChannel : imageFilters) {
			if (!imageChannel.enabled || imageChannel.channel == imageFilters.size() - 1) {
				continue;
			}
			BufferedImage img = getProcessor(imageChannel.channel).getBufferedImage();
			float alpha = imageChannel.overlayOpacity; 
			AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
			g2d.setComposite(ac);
			g2d.drawImage(img, 0, 0, null);
		}
		return image;
	}

	public BufferedImage getInterpolatedBufferedImageForChannel (int channelNum, ImageFilters imageFilters, int scale) {
		if (getHeight() <= 0) {
			BufferedImage image = new BufferedImage(getWidth(), 1, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = image.createGraphics();
			PluginUtility.prepareGraphicsForImage(g2d);
			return image;
		}
		// Same level-to-offset rule as getInterpolatedImageSize; scale 1 gives offset 1, which
		// leaves the image unchanged.
		int offset = (int)Math.pow(2, scale - 1);
		if (hasChannels() && channelNum == imageFilters.size() - 1) {
			switch (imageFilters.overlayType) {
			case AdditiveBlending:
				return getAdditiveBlendingOverlayImage (imageFilters, scale, true, offset);
			case Transparent:
				return getTransparentOverlayBufferedImage (imageFilters, scale, true, offset);	
			case Solid:
				return getSolidOverlayImage(imageFilters, scale, true, offset);
			default:
				break;
			}
		}

		ImageProcessor imp = getProcessor(channelNum);
		// At scale 1 the processor is used directly, because interpolation with offset 1 would
		// only copy it.
		ImageProcessor interImp = (scale == 1) ? imp : interpolatePixels(imp, offset);
		return interImp.getBufferedImage();
	}	
	
	/**
	 * Fills an image of the given size with pixels randomly sampled from the top and bottom rows of the channel image.
	 * @param width
	 * @param height
	 * @param imageChannels
	 * @param channelNum
	 * @param debugOutputFolder
	 * @return
	 */
	public BufferedImage makeRandomPixelBackgroundImage (int width, int height, ImageFilters imageChannels, int channelNum, File debugOutputFolder) {
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		
		BufferedImage image = getBufferedImageForChannel(channelNum, imageChannels);
		
		int w = image.getWidth();
		int h = image.getHeight();
		boolean leftRightOnly = false;
		boolean topBottonOnly = true;
		// Only the top and bottom rows are sampled, so the array holds 2*w values.
		int[] rgbs = (topBottonOnly) ? new int[w * 2] : ((leftRightOnly) ? new int[h * 2] : new int[w * 2 + h * 2]);		// TOP and BOTTOM row pixels
		if (topBottonOnly) {
			image.getRGB(0, 0, w, 1, rgbs, 0, w);			// top row
			image.getRGB(0, h - 1, w, 1, rgbs, w, w);		// bottom row
		} else if (leftRightOnly) {
			image.getRGB(0, 0, 1, h, rgbs, 0, 1); 		// left column
			image.getRGB(w - 1, 0, 1, h, rgbs, h, 1);	// right column
		} else {
			image.getRGB(0, 0, w, 1, rgbs, 0, w);			// top row
			image.getRGB(0, h - 1, w, 1, rgbs, w, w);		// bottom row
			image.getRGB(0, 0, 1, h, rgbs, w + w, 1); 	// left column
			image.getRGB(w - 1, 0, 1, h, rgbs, w + w + h, 1);	// right column
		}
		
		Random r = new Random();
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				// Multiplying by length-1 means the last sampled pixel is never picked.
				int index = (int) (r.nextDouble() * (rgbs.length - 1));
				int rgb = rgbs[index];
				result.setRGB(i, j, rgb);
			}
		}
		return result;
	}
	
	public BufferedImage getFixedSizeBufferedImage (BufferedImage image, int destWidth, int destHeight, BufferedImage bgImage, ImageFilters filters, 
			int channelNum, File outFolder, boolean randomPaddingPixels, Color paddingColor) {
		int inputWidth = image.getWidth();
		int inputHeight = image.getHeight();
		if (inputWidth == destWidth && inputHeight == destHeight) {
			return image;
		}
		BufferedImage result = new BufferedImage(destWidth, destHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = result.createGraphics();
		PluginUtility.prepareGraphicsForImage(g2d);
		// A background is drawn only when padding is needed; a supplied bgImage wins over random
		// pixels or paddingColor.
		if (destWidth > inputWidth || destHeight > inputHeight) {
			if (bgImage == null) {
				if (randomPaddingPixels) {
					bgImage = makeRandomPixelBackgroundImage(destWidth, destHeight, filters, channelNum, outFolder);
				} else if (paddingColor != null) {
					g2d.setColor(paddingColor);
					g2d.fillRect(0, 0, destWidth, destHeight);
				}
			}
			g2d.drawImage(bgImage, 0, 0, null);
		}
		// The centring offset is the half of the size difference; with a larger source its
		// absolute value becomes the crop start.
		int x = Math.abs((destWidth - inputWidth) / 2);		// x,y are top left
		int y = Math.abs((destHeight - inputHeight) / 2);
		// Each axis is padded or cropped on its own: a wider but shorter target crops rows and
		// centres horizontally.
		if (destWidth > inputWidth) {
			if (destHeight < inputHeight) {
				image = image.getSubimage(0, y, inputWidth, destHeight);		// get cropped subimage
				y = 0;
			}
		} else if (destHeight > inputHeight) {
			image = image.getSubimage(x, 0, destWidth, inputHeight);		// get cropped subimage
			x = 0;
		} else {
			image = image.getSubimage(x, y, destWidth, destHeight);		// get cropped subimage
			x = 0;
			y = 0;
		}
		g2d.drawImage(image, x, y, null);
		return result;
	}
	
	@Override
	public String toString() {
		return file.getName();
	}

	/**
	 * Expands the pixels array by factor of offset, interpolating the in-between pixels by a somewhat crude data "smoothing" process.
	 * @param ip
	 * @param offset
	 * @return
	 */
	private ImageProcessor interpolatePixels(ImageProcessor ip, int offset) {
		// Upsamples so original pixel (i, j) lands at (i*offset, j*offset); for w=5, offset=4 the
		// new width is (5-1)*4+1 = 17, so the last source pixel sits exactly on the last result
		// column.
		int w = ip.getWidth();
		int h = ip.getHeight();
		int newW = (w - 1) * offset + 1;
		int newH = (h - 1) * offset + 1;
		ImageProcessor result = ip.createProcessor(newW, newH);

		if (ip instanceof FloatProcessor) {
			float[] pixels = (float[]) ip.getPixels();
			float[] resultPixels = (float[]) result.getPixels();

			for (int i = 0, ii = 0; i < w; i++, ii += offset) {
				for (int j = 0, jj = 0; j < h; j++, jj += offset) {
					int idx = j * w + i;
					int index = jj * newW + ii;
					resultPixels[index] = pixels[idx];
				}
			}

			// The in-between pixels are still at their created values here; the recursive pass
			// fills them by halving offset each time, so offset should be a power of two for every
			// gap to be reached.
			interpolatePixels(resultPixels, offset, newW, newH);
			result.setPixels(resultPixels);
		} else if (ip instanceof ByteProcessor) {
			byte[] pixels = (byte[]) ip.getPixels();
			byte[] resultPixels = (byte[]) result.getPixels();

			for (int i = 0, ii = 0; i < w; i++, ii += offset) {
				for (int j = 0, jj = 0; j < h; j++, jj += offset) {
					int idx = j * w + i;
					int index = jj * newW + ii;
					resultPixels[index] = pixels[idx];
				}
			}
			interpolateBytePixels(resultPixels, offset, newW, newH);
			result.setPixels(resultPixels);
		}
		return result;
	}

	/**
	 * Algorithm: 
	 * 1.) For each pixel: compute the average of each of the surrounding 4 (x-axis and y-axis) pixels, 
	 * 	   setting the pixel in the middle to this value.
	 * 2.) Then, Interpolate diagonally between these new set of pixels; average each of the 4 in-between diagonal pixels, 
	 * 	   setting the pixel in the middle of these four to this value.
	 * 3.) Call repeatedly for whatever the current offset is.
	 * @param pixels
	 * @param offset
	 * @param w
	 * @param h
	 */
	private void interpolatePixels(float[] pixels, int offset, int w, int h) {
		// Recursion ends when neighbouring known pixels are adjacent; with offset 8 the passes run
		// at 8, 4, 2 and stop at 1.
		if (offset == 1) {
			return;
		}

		// First pass writes the midpoint between each known pixel and its left, right, upper and
		// lower neighbour at distance offset, so with offset 4 pixel 0 and pixel 4 give pixel 2
		// their average.
		for (int i = 0; i < w; i+= offset) {
			int iL = i - offset;
			int iR = i + offset;
			
			for (int j = 0; j < h; j+= offset) {
				int jU = j - offset;
				int jD = j + offset;

				int index = j * w + i;
				float val1 = pixels[index];

				// Edge pixels have no neighbour beyond the border, so only in-range directions are
				// averaged; this keeps every index inside the w*h array.
				if (iL >= 0) {
					int ii = (i + iL) / 2;
					int index2 = j * w + iL;
					int idx = j * w + ii;
					pixels[idx] = (val1 + pixels[index2]) / 2;
				}
				if (iR < w) {
					int ii = (iR + i) / 2;
					int index2 = j * w + iR;
					int idx = j * w + ii;
					pixels[idx] = (val1 + pixels[index2]) / 2;
				}
				if (jU >= 0) {
					int jj = (j + jU) / 2;
					int index2 = jU * w + i;
					int idx = jj * w + i;
					pixels[idx] = (val1 + pixels[index2]) / 2;
				}
				if (jD < h) {
					int jj = (jD + j) / 2;
					int index2 = jD * w + i;
					int idx = jj * w + i;
					pixels[idx] = (val1 + pixels[index2]) / 2;
				}
			}
		}
		// Second pass fills each cell centre from its four diagonal corners, which are all known
		// after the first pass; for offset 4 the centre (2,2) averages (0,0), (4,0), (0,4) and
		// (4,4).
		int offset2 = offset / 2;
		for (int i = offset2; i < w; i += offset) {
			int iL = i - offset2;
			int iR = i + offset2;
			for (int j = offset2; j < h; j += offset) {
				int jU = j - offset2;
				int jD = j + offset2;

				// The corner indices stay in range only because w and h are of the form
				// (n-1)*offset+1, as produced by the caller; other sizes can index past the array.
				float v1 = pixels[jU * w + iL];
				float v2 = pixels[jU * w + iR];
				float v3 = pixels[jD * w + iL];
				float v4 = pixels[jD * w + iR];

				int idx = j * w + i;
				pixels[idx] = (v1 + v2 + v3 + v4) / 4;
			}
		}
		interpolatePixels(pixels, offset / 2, w, h);
	}

	private void interpolateBytePixels(byte[] pixels, int offset, int w, int h) {
		if (offset == 1) {
			return;
		}

		for (int i = 0; i < w; i+= offset) {
			int iL = i - offset;
			int iR = i + offset;
			
			for (int j = 0; j < h; j+= offset) {
				int jU = j - offset;
				int jD = j + offset;

				int index = j * w + i;
				int val1 = pixels[index] & 0xff;

				if (iL >= 0) {
					int ii = (i + iL) / 2;
					int index2 = j * w + iL;
					int idx = j * w + ii;
					// The sum is done in int on unsigned values and cast back.
					byte val2 = (byte) ((val1 + (pixels[index2] & 0xff)) / 2);
					pixels[idx] = val2;
				}
				if (iR < w) {
					int ii = (iR + i) / 2;
					int index2 = j * w + iR;
					int idx = j * w + ii;
					byte val2 = (byte) ((val1 + (pixels[index2] & 0xff)) / 2);
					pixels[idx] = val2;
				}
				if (jU >= 0) {
					int jj = (j + jU) / 2;
					int index2 = jU * w + i;
					int idx = jj * w + i;
					byte val2 = (byte) ((val1 + (pixels[index2] & 0xff)) / 2);
					pixels[idx] = val2;
				}
				if (jD < h) {
					int jj = (jD + j) / 2;
					int index2 = jD * w + i;
					int idx = jj * w + i;
					byte val2 = (byte) ((val1 + (pixels[index2] & 0xff)) / 2);
					pixels[idx] = val2;
				}
			}
		}
		int offset2 = offset / 2;
		for (int i = offset2; i < w; i += offset) {
			int iL = i - offset2;
			int iR = i + offset2;
			for (int j = offset2; j < h; j += offset) {
				int jU = j - offset2;
				int jD = j + offset2;

				// Bytes are read as unsigned values, as in the first pass.
				float v1 = pixels[jU * w + iL] & 0xff;
				float v2 = pixels[jU * w + iR] & 0xff;
				float v3 = pixels[jD * w + iL] & 0xff;
				float v4 = pixels[jD * w + iR] & 0xff;

				int idx = j * w + i;
				byte val2 = (byte) ((v1 + v2 + v3 + v4) / 4);
				pixels[idx] = val2;
			}
		}
		interpolateBytePixels(pixels, offset / 2, w, h);
	}

	public static void showPixels(float[] pixels, int w, int h) {
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int idx = j * w + i;
				System.out.print(pixels[idx] > 0 ? "X" : "0");
			}
			System.out.println();
		}
		System.out.println("----------------");
	}

	/**
	 * Draws the fixed-size images of each enabled channel side by side.
	 */
	public BufferedImage getBufferedImageForMultiChannels(ImageFilters imageChannels, int destWidth, int destHeight, BufferedImage bgImage, 
			File outFolder, boolean randomPaddingPixels, Color paddingColor) {
		int numChannels = imageChannels.getNumEnabledChannels();
		BufferedImage result = new BufferedImage(destWidth, destHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = result.createGraphics();
		PluginUtility.prepareGraphicsForImage(g2d);
		
		int x = 0;
		// Channels share the width equally, so 300 pixels across 3 enabled channels gives 100
		// each; no enabled channels divide by zero.
		int fixedW = destWidth / numChannels;
		for (ChannelFilters channel : imageChannels) {
			if (!channel.enabled) {
				continue;
			}
			applyImageFilters(channel);
			BufferedImage image = getBufferedImageForChannel(channel.channel, imageChannels);
			image = getFixedSizeBufferedImage(image, fixedW, destHeight, bgImage, imageChannels, channel.channel, outFolder, randomPaddingPixels, paddingColor);
			g2d.drawImage(image, x, 0, null);
			x += fixedW;
		}
		return result;
	}

	/**
	 * Returns numChannel BufferedImages of fixed size that are vertically interleaved, paste on top of each other.
	 * @param imageChannels
	 * @return
	 */
	public BufferedImage getBufferedImageForInterleavedMultiChannels (ImageFilters imageChannels, int destWidth, int destHeight, BufferedImage bgImage, 
			File outFolder, boolean randomPaddingPixels, Color paddingColor) {

		BufferedImage image = getBufferedImageForInterleavedMultiChannels(imageChannels);
		image = getFixedSizeBufferedImage(image, destWidth, destHeight, bgImage, imageChannels, imageChannels.selectedChannel, outFolder, randomPaddingPixels, paddingColor);
		return image;
	}
	
	/**
	 * Returns numChannel BufferedImages of the same size, with their rows interleaved.
	 * @param imageChannels
	 * @return
	 */
	public BufferedImage getBufferedImageForInterleavedMultiChannels (ImageFilters imageChannels){
		
		java.util.List<float[]> pixelsList = new ArrayList();
		java.util.List<LUT> luts = new ArrayList();
		int w = 0;
		int h = 0;
		for (ChannelFilters imageChannel : imageChannels) {
			if (!imageChannel.enabled || imageChannel.channel == imageChannels.size() - 1) {
				continue;
			}
			applyImageFilters(imageChannel);
			ImageProcessor ip = getProcessor(imageChannel.channel);
			w = ip.getWidth();
			h = ip.getHeight();
			if (ip instanceof FloatProcessor) {
				float[] nPixels = (float[]) PluginUtility.copyPixels(ip);
				PluginUtility.normalizePixels(nPixels);
				pixelsList.add(nPixels);
				LUT lut = (LUT) imageChannel.colorModel;
				luts.add(lut);
			}
		}
		if (pixelsList.isEmpty()) {
			return null;
		}
		
		int sz = pixelsList.size();
		ColorProcessor colorProcessor = new ColorProcessor(w, h * sz);
		for (int i = 0; i < sz; i++) {
			LUT lut = luts.get(i);
			float[] nPixels = pixelsList.get(i);
			
			for (int x = 0; x < w; x++) {
				for (int y = 0; y < h; y++) {
					int index = x + y * w;
					float val = nPixels[index];
				
					float red = 0, green = 0, blue = 0;
					// Normalized values map to LUT entries 0..255; 0.5 becomes entry 127.
					int p = (int) (val * 255);
					red = (lut == null) ? p : lut.getRed(p);
					green = (lut == null) ? p : lut.getGreen(p);
					blue = (lut == null) ? p : lut.getBlue(p);
					
					int[]iArray = new int[]{Math.min(Math.round(red), 255), Math.min(Math.round(green), 255), Math.min(Math.round(blue), 255)};
					// Row y of channel i goes to output row i + y*sz, so rows of all channels
					// alternate: with 3 channels, row 0 of each sits in rows 0, 1 and 2.
					colorProcessor.putPixel(x, i + y * sz, iArray);
				}
			}
		}
		
		return colorProcessor.getBufferedImage();
	}
	
	/*
	 * Public method, used to return alternative instance of this file (such as within GUI)
	 */
	public FileWithEvent makeCopy() {
		// The copy reloads the image from disk, so filters applied to this instance are not
		// carried over; only the mask is copied.
		FileWithEvent result = new FileWithEvent(file, eventIndex, event, samplePixelStats);
		result.regionMask = (regionMask == null) ? null : regionMask.makeCopy();
		return result;
	}
	
	public File getFile() {
		return file;
	}
	
	public boolean isBDRCFile() {
		return false;
	}
	
	public void resetAltOverlayPixels() {
		this.altOverlayPixels = null;		// clears the cached overlay pixels so they are recomputed
	}
	
	private BufferedImage createScaledImage (int w, int h, double scale, BufferedImage image){
		w *= scale;
		h *= scale;
		BufferedImage imageFull = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = imageFull.createGraphics();
		AffineTransform saveT = g2d.getTransform();

		AffineTransform newT = new AffineTransform(saveT);
		newT.setToScale(scale, scale);
		g2d.setTransform(newT);

		g2d.drawImage(image, 0, 0, null);
		return imageFull;
	}
	
	public String getDisplayEventNumber (int eventLength) {
		if (ML_GUI_Mgr.showEventNumberFromImageFileName) {
			return Integer.toString(eventIndex);
		}
		// Events are shown 1-based unless the number comes from the file name.
		return Integer.toString(eventIndex + 1);
	}
	
	private float[] applyMask (ImageProcessor ip, ImageFilters imageFilters) {
		float[] pixels = (float[]) PluginUtility.copyPixels(ip);
		if (regionMask == null || regionMask.mask == null) {
			// With no mask yet, filters are applied to create it; if none results, the pixels
			// are left unmasked.
			applyImageFilters(imageFilters);
		}
		if (regionMask == null || regionMask.mask == null) {
			return pixels;
		}
		for (int i = 0; i < pixels.length; i++) {
			// Pixels where the mask is zero are cleared; the mask must be at least as long as the
			// pixel array.
			pixels[i] = regionMask.mask[i] > 0 ? pixels[i] : 0;
		}
		return pixels;
	}
	
	/**
	 * Returns the image for the given channel; for the overlay channel the region mask (and its subregions)
	 * is drawn when enabled.
	 * @param channelIndex
	 * @param scale
	 * @param filters
	 * @param imageDisplaySettings
	 * @return
	 */
	public BufferedImage getBufferedImage (int channelIndex, double scale, ImageFilters filters, ImageDisplaySettings imageDisplaySettings) {
		// The overlay is the last filter entry, and only when there is more than one.
		boolean isOverlay = filters.size() > 1 && channelIndex == filters.size() - 1;
		ImageFilters filtersInOrder = filters.getChannelFiltersInOverlayOrder();
		BufferedImage image = null;
		if (isOverlay && imageDisplaySettings.drawSubRegions && filters.useRegionMask) {
			image = getBufferedImageForMask(scale, filtersInOrder, imageDisplaySettings);		// also draws subregions if imageDisplaySettings.drawSubRegions is true
		} else {
			image = getBufferedImageForChannel(channelIndex, isOverlay ? filtersInOrder : filters, scale);
			if (isOverlay && filters.useRegionMask) {
				imageDisplaySettings.augmentImage(image, regionMask);
			}
		}
		return image;
	}
	
	public BufferedImage getBufferedImageForMask(double scale, ImageFilters filters, ImageDisplaySettings imageDisplaySettings) {
		if (regionMask == null) {
			applyImageFilters(filters);
		}
		if (regionMask == null) {
			return getBufferedImageForChannel(filters.size() - 1, filters, scale);
		}
		BufferedImage image = regionMask.getBufferedImageForMask(imageDisplaySettings);
		imageDisplaySettings.augmentImage(image, regionMask);

		if (scale != 1) {
			return createScaledImage(getWidth(), getHeight(), scale, image);
		}
		return image;
	}
	
	/**
	 * Generates a RegionMask based on the current state of imageFilters.
	 * If several channels are marked as region mask channels, their masks are merged into a MultiChannelRegionMask;
	 * otherwise a single RegionMask is created from the one marked channel, or from the region mask channel index
	 * if none is marked.
	 * @param imageFilters
	 */
	public void createMask (ImageFilters imageFilters) {
		if (!imageFilters.useRegionMask) {
			return;		// if region mask is disabled, then don't find any subregions in this channel.
		}
		java.util.List<Pair<ChannelFilters, ImageProcessor>> maskChannels = new ArrayList();
		// A negative region mask index means no channel is set for masking, so nothing is built.
		int index = imageFilters.getRegionMaskChannelIndex();	
		if (index < 0) {
			return;
		}
		
		ImageProcessor iproc = getProcessor(index);
		if (!(iproc instanceof FloatProcessor)) {
			return;		// non-float not supported
		}
		for (int i = 0; i < imageFilters.size(); i++) {
			ChannelFilters channelFilters = imageFilters.get(i);
			if (channelFilters.isRegionMaskChannel) {
				maskChannels.add(new Pair(channelFilters, getProcessor(i)));
			}
		}
		// With no channel marked, the default mask channel is used, and it is marked at the end so
		// later calls find it.
		if (maskChannels.isEmpty()) {
			maskChannels.add(new Pair(imageFilters.get(index), iproc));
		}
		// Several marked channels each get their own mask, which are merged before subregions are
		// searched.
		if (maskChannels.size() > 1) {
			MultiChannelRegionMask multiMask = new MultiChannelRegionMask(imageFilters.findBestMaskThreshold, imageFilters.subRegionSizeThreshold);
			this.regionMask = multiMask;
			for (Pair<ChannelFilters, ImageProcessor> pair : maskChannels) {
				ChannelFilters channelFilters = pair.getKey();
				ImageProcessor ip = pair.getValue();
				if (ip instanceof FloatProcessor) {
					RegionMask rMask = new RegionMask (channelFilters.regionMaskThreshold, channelFilters.regionMaskSmoothing, 
							imageFilters.findBestMaskThreshold, imageFilters.subRegionSizeThreshold, ip.getWidth(), ip.getHeight());
					float[] pixels = (float[]) PluginUtility.copyPixels(ip);
					rMask.createMaskForFileWithEvent(pixels, true);
					multiMask.addRegionMask(rMask);
				}
			}
			multiMask.mergeRegionMasks();
			regionMask.findSubRegions();
		} else if (maskChannels.size() == 1) {
			Pair<ChannelFilters, ImageProcessor> pair = maskChannels.get(0);
			ChannelFilters channelFilters = pair.getKey();
			ImageProcessor ip = pair.getValue();
			regionMask = new RegionMask (channelFilters.regionMaskThreshold, channelFilters.regionMaskSmoothing, 
					imageFilters.findBestMaskThreshold, imageFilters.subRegionSizeThreshold, ip.getWidth(), ip.getHeight());
			float[] pixels = (float[]) PluginUtility.copyPixels(ip);
			regionMask.createMaskForFileWithEvent(pixels, false);
			channelFilters.isRegionMaskChannel = true;
		}
	}
}
