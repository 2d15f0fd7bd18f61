package com.fensaza.plugins.util;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.model.FileWithEvent;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;

/**
 * Useful plugin methods
 * 
 */
public class PluginImagesUtility {

	/**
	 * Holds channel names and resolutions read from one TIFF file; -1.0 marks a resolution that
	 * was never read.
	 */
	public class TiffChannelsInfo {

		public List<String> channelNames = new ArrayList<String>();
		
		public double xResolution = -1.0;
		public double yResolution = -1.0;

		/**
		 * Ratio of horizontal to vertical resolution, e.g. 300/150 gives 2.0; with both unread it
		 * is -1/-1 = 1.0.
		 */
		public double getAspectRatioCorrection() {
			return xResolution / yResolution;
		}
		
		@Override
		public String toString() {
			StringWriter sw = new StringWriter();
			sw.append("");
			for (String n : channelNames)
				sw.append(n).append(", ");
			sw.append("\n"); 
			sw.append("xResolution=").append(Double.toString(xResolution)).append(" yResolution=").append(Double.toString(yResolution)).append("\n");
			return sw.toString();
		}
	}

	/**
	 * Never returns null and never throws: on a read failure the result keeps whatever was filled
	 * before the exception.
	 */
	public TiffChannelsInfo extractChannelNames(FileWithEvent fwe) {
		TiffChannelsInfo tiffInfo = new TiffChannelsInfo();
		try {
			int keyCt = 0;
			ImageMetadata metadata = Imaging.getMetadata(fwe.getFile());
			@SuppressWarnings("unchecked")
			List<TiffImageMetadata.TiffMetadataItem> items = (List<TiffImageMetadata.TiffMetadataItem>) metadata
					.getItems();

			// Only the first XResolution and YResolution seen are kept, since later ones fail the
			// below-zero check.
			for (TiffImageMetadata.TiffMetadataItem item : items) {
				String key = item.getKeyword();
				String text = item.getText();
				if ("PageName".equals(key)) {
					// strip surrounding single quotes
					if (text.startsWith("'"))
						text = text.substring(1);
					if (text.endsWith("'"))
						text = text.substring(0, text.length() - 1);
					tiffInfo.channelNames.add(text);
				} else if ("ImageWidth".equals(key)) {
					// one ImageWidth entry per image page, used to count channels
					keyCt++;
				} else if ("XResolution".equals(key) && tiffInfo.xResolution < 0) {
					tiffInfo.xResolution = parseResolutionValue(text);
				} else if ("YResolution".equals(key) && tiffInfo.yResolution < 0) {
					tiffInfo.yResolution = parseResolutionValue(text);
				}
			}
			// Names are made up only when no PageName was found, so a file with some named pages
			// keeps just those names.
			if (tiffInfo.channelNames.isEmpty() && keyCt > 0) {
				// If can't find channel names, make up channel names according
				// to channel ordinal zero-based
				for (int i = 0; i < keyCt; i++)
					tiffInfo.channelNames.add("Channel " + i);
			}

		} catch (Exception e) {
			// Errors are only printed, so callers get a partly filled or empty result instead of
			// an exception.
			e.printStackTrace();
		}

		if (BD_CellView_Lens.debug) { // debugging
			System.out.println(new StringBuilder("PluginImagesUtility")
					.append(".extractChannelNames for file:\n").append(fwe.getFile().getAbsolutePath()).append("\n")
					.append("TiffChannelsInfo:\n").append(tiffInfo.toString()).toString());
		}

		return tiffInfo;
	}

	/**
	 * Do some basic parsing: if the text contains parentheses,
	 * the value between them is parsed. Returns 1.0 if parsing fails.
	 */
	private double parseResolutionValue(String str) {
		double d = 1.0;
		String orig = str;
		try {
			// extract double inside parenthesis if there
			int sparen = str.indexOf("(");
			if (sparen >= 0 && str.contains(")")) {
				str = str.substring(sparen + 1);
				// Get rid of anything past the closing parenthesis
				int eparen = str.indexOf(")");
				if (eparen >= 0)
					str = str.substring(0, eparen);
			}
			if (BD_CellView_Lens.debug) { // debugging
				System.out.println(
						new StringBuilder("PluginImagesUtility.parseResolutionValue: ").append(orig).append(" -> ")
								.append(str).toString());
			}
			d = Double.parseDouble(str);
		} catch (Exception e) {
			System.out.println(
					new StringBuilder("PluginImagesUtility could not parseResolutionValue: ").append(orig).append(" -> ")
							.append(str).append("\n").append(e.getMessage()).toString());
		}
		return d;
	}
	
	public TiffChannelsInfo getEmptyTiffChannelsInfo() {
		return new TiffChannelsInfo();
	}

	/**
	 * Built once on first use and shared by all callers; keys run from 0 to the Smooth maximum
	 * level.
	 */
	public static Map<Integer, float[]> convolutionKernelsMap = new HashMap<>();
	public static int convolutionKernelSize = 3;

	/**
	 * obtain 2D Gaussian coefficients for a kernel (matrix) of width/height kernelSize
	 * @param kernelSize  (same width and height)
	 * @param sigma the higher, the stronger the gaussian blur
	 * @return a one-dimensional array holding normalized Gaussian filter coefficients
	 */
	private static float[] generate2DGaussianCoefficients(int kernelSize, float sigma){
		// Each weight is later divided by the total, so the kernel always sums to 1.0 and this
		// scale only affects rounding.
		final float scale = (float) (1.0 / (2 * Math.PI * sigma * sigma));
		// Odd sizes give a centred kernel, e.g. 3 spans -1..1 for 9 weights; an even size leaves
		// the last entries at zero.
		int limit = kernelSize / 2;
		float[] coeff2D = new float[kernelSize * kernelSize];
		int index= 0;
		float sum = 0.0f ;
		for (int y = -limit;y<=limit;y++) {
			for (int x = -limit;x<=limit;x++) {
				float val = (float) (scale * Math.exp( -(x * x + y * y) / (2.0f * sigma * sigma)));
				coeff2D[index++] = val;
				sum += val;
			}
		}
		for (int i = 0; i < coeff2D.length; i++)
			coeff2D[i] /= sum;
		return coeff2D;
	}
	
	/**
	 * @param smoothLevel level 0 (no smoothing) up to ImagePixelsOperation.Smooth max level
	 * @return convolution kernel coefficients for the level
	 */
	public static float[] getConvolutionKernel(int smoothLevel) {
		// Filled lazily with no locking, so concurrent first calls may both build the map.
		if (convolutionKernelsMap.isEmpty()) {
			int maxFilterSmoothLevel = (int) ImagePixelsOperation.Smooth.getDefaultMinMax()[1];
			// first a nil smoothing
			float[] nilSmoothing = { 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f};
			convolutionKernelsMap.put(0,nilSmoothing);
			
			float maxGaussianSmoothingValue = 3.50f; // constant maximum smoothing when pref filterSmoothLevel = maxFilterSmoothLevel
			float minGaussianSmoothingValue = 0.4f; // smoothing at level 1
			
			// spread between min and max
			float stepGaussianSmoothingValue =  (maxGaussianSmoothingValue - minGaussianSmoothingValue) / (maxFilterSmoothLevel-1);
			// smooth level zero we already did
			float startGaussianSmoothingValue = minGaussianSmoothingValue - stepGaussianSmoothingValue;
			
			for (int siz = 1; siz <= maxFilterSmoothLevel; siz++) {
				float smoothingValue = siz*stepGaussianSmoothingValue+startGaussianSmoothingValue;
				float[] kernelMatrix = generate2DGaussianCoefficients(convolutionKernelSize, smoothingValue);
				convolutionKernelsMap.put(siz,kernelMatrix);
			}
		} 
		// Returns null for any level outside 0..maximum.
		return convolutionKernelsMap.get(smoothLevel);
	}

}
