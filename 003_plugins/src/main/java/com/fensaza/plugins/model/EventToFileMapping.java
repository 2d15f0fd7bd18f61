package com.fensaza.plugins.model;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.bdrc.BDRCEventToFileMapping;
import com.fensaza.plugins.util.PluginImagesUtility;
import com.fensaza.plugins.util.PluginImagesUtility.TiffChannelsInfo;
import com.fensaza.plugins.util.SamplePixelStats;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.Sample;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventToFileMapping {

	public static final String gName = "EventToFileMapping";

	private String imagesFolderPath = "";
	public String prefix = "";
	public String suffix = "";
	public int eventLength = 8;
	
	/**
	 * When useNumericalSubfolders is true, the images are grouped in folders
	 * with numerical names. The range of index values for each folder is numFilesPerFolder.
	 */
	public int numFilesPerFolder = 10000;
	
	public int concatenatedEventOffset = 0;   // first event number covered by this mapping in a concatenated sample
	public String extension = "tiff";
	public EventToFileMapping linkedMapping;
	
	/**
	 * Names of the image channels, e.g. as read from an example TIFF file.
	 */
	public List<String> channelNames = new ArrayList<>();
	
	public boolean useNumericalSubfolders = true;
	public String indexSortInfoFilePath = "";	// To support index sorting images.

	public SamplePixelStats samplePixelStats = null;

	/**
	 * Whether the aspect ratio correction read from the images is applied.
	 * This value is stored with the workspace.
	 */
	public boolean useAspectRatioCorrection = true;

	private double aspectRatioCorrection = -1;
	public String altCsvFilePath = "";

	public SElement getElement() {
		return getElement(true);
	}
	
	protected SElement getElement(boolean includeChildElements) {
		SElement result = new SElement(gName);
		
		result.setString("imagesFolderPath", imagesFolderPath);
		result.setString("prefix", prefix);
		result.setString("suffix", suffix);
		result.setInt("eventLength", eventLength);
		
		result.setInt("numFilesPerFolder", numFilesPerFolder);
		
		// A zero offset is omitted; setElement reads the missing value back as the getInt default.
		if (concatenatedEventOffset > 0) {
			result.setInt("concatenatedEventOffset", concatenatedEventOffset);
		}
		
		result.setString("extension", extension);
		
		if (linkedMapping != null) {
			// Linked mappings are written without channel names or pixel stats, since setElement
			// copies those from the outer mapping.
			result.addContent(linkedMapping.getElement(false));
		}
		if (includeChildElements) {
			if (channelNames != null && !channelNames.isEmpty()) {
				SElement chanElems = new SElement("ChannelNames");
				result.addContent(chanElems);
				for (String name : channelNames) {
					SElement chanElem = new SElement("Channel");
					chanElem.setString("name", name);
					chanElems.addContent(chanElem);
				}
			}
		}
		
		result.setBool("useNumericalSubfolders", useNumericalSubfolders);
		if (!indexSortInfoFilePath.isEmpty()) {
			result.setString("indexSortInfoFilePath", indexSortInfoFilePath);
		}
		
		if (includeChildElements && samplePixelStats != null && samplePixelStats.hasStats()) {
			result.addContent(samplePixelStats.getElement());
		}

		result.setBool("useAspectRatioCorrection", useAspectRatioCorrection);
		result.setDouble("aspectRatioCorrection", aspectRatioCorrection);
		
		if (!altCsvFilePath.isEmpty()) {
			result.setString("altCsvFilePath", altCsvFilePath);
		}

		return result;
	}
	
	public void setElement(SElement e) {
		imagesFolderPath = e.getString("imagesFolderPath");
		prefix = e.getString("prefix");
		suffix = e.getString("suffix");
		eventLength = e.getInt("eventLength", eventLength);
		
		numFilesPerFolder = e.getInt("numFilesPerFolder", numFilesPerFolder);
		
		// Read without a fallback, unlike most fields, so an absent attribute does not keep the
		// current offset.
		concatenatedEventOffset = e.getInt("concatenatedEventOffset");
		
		extension = e.getString("extension", extension);
		
		useNumericalSubfolders = e.getBool("useNumericalSubfolders", useNumericalSubfolders);
		indexSortInfoFilePath = e.getString("indexSortInfoFilePath", indexSortInfoFilePath);
		
		altCsvFilePath = e.getString("altCsvFilePath");
		
		SElement chanNamesElem = e.getChild("ChannelNames");
		if (chanNamesElem != null) {
			channelNames.clear();
			for (SElement child : chanNamesElem.getChildren()) {
				channelNames.add(child.getString("name"));
			}
		}
		SElement subElem = e.getChild("SamplePixelStats");
		if (subElem != null) {
			samplePixelStats = new SamplePixelStats(subElem);
		}
		
		// Only the first nested mapping is read here; deeper links are read by the recursive
		// setElement call.
		SElement linked = e.getChild(EventToFileMapping.gName);
		if (linked != null) {
			linkedMapping = EventToFileMapping.createEventToFileMapping();
			linkedMapping.setElement(linked);
			// Every linked mapping in the chain shares this mapping's channel list and pixel stats,
			// so later changes to either list are seen by all.
			for (EventToFileMapping m = linkedMapping; m != null; m = m.linkedMapping) {
				m.channelNames = this.channelNames;
				m.samplePixelStats = samplePixelStats;
			}
		}
		
		useAspectRatioCorrection = e.getBool("useAspectRatioCorrection", useAspectRatioCorrection);
		aspectRatioCorrection = e.getDouble("aspectRatioCorrection", aspectRatioCorrection);
	}
	
	
	/**
	 * This method returns the first mapping in the chain that does NOT have a linked mapping.
	 * If this mapping does not have a linked mapping, this mapping is returned.
	 * 
	 * @return The first mapping that does NOT have a linked mapping.
	 */
	public EventToFileMapping getLastMapping() {
		return (linkedMapping == null) ? this : linkedMapping.getLastMapping();
	}
	
	@Override
	public String toString() {
		return imagesFolderPath + File.separator + prefix + "[" + eventLength + "]" + suffix + "." + extension;
	}
	
	/**
	 * Searches the root images folder (or its subfolders, when numerical
	 * subfolders are used) for an image file matching this mapping.
	 */
	public File findExampleImageFile(BD_CellView_Lens plugin, Workspace ws) {
		File imagesRoot = new File(getRootImagesFolderPath());
		if (!imagesRoot.exists()) {
			return null;
		}

		if (useNumericalSubfolders) {
			// listFiles returns null if the folder cannot be listed, which throws here.
			for (File subFolder : imagesRoot.listFiles()) {
				if (subFolder.isDirectory()) {
					File imageFile = findExampleImageFile(subFolder);
					if (imageFile != null) {
						return imageFile;
					}
				}
			}
		} else {
			return findExampleImageFile(imagesRoot);
		}
		
		return null;
	}
	
	/**
	 * Returns the first file in the folder whose name matches the prefix,
	 * suffix and extension of this mapping, or null if none does.
	 */
	public File findExampleImageFile(File folder) {
		for (File imageFile : folder.listFiles()) {
			String name = imageFile.getName();
			// Files starting with "X." are never chosen as an example even when they otherwise
			// match.
			if (name.endsWith(extension) && !name.startsWith("X.") && name.startsWith(prefix) && name.endsWith(suffix + "." + extension)) {
				return imageFile;
			}
		}
		return null;
	}

	/**
	 * @param evtNums Two numbers: the first selects the linked mapping to use,
	 *  the second is the event number of the image.
	 */
	public ImageFileFetchResult getImageFile(int[] evtNums, boolean isBDRC, Sample sample, BD_CellView_Lens plugin) {
		return getImageFile(evtNums, plugin);
	}

	public EventToFileMapping getMappingToUse(int evtIndex) {
		EventToFileMapping mappingToUse = this;
		if (mappingToUse.linkedMapping != null) {
			EventToFileMapping nextMapping = mappingToUse;
			EventToFileMapping prevMapping = nextMapping;
			// Mappings in the chain must be ordered by ascending concatenatedEventOffset; the last
			// one whose offset is at most evtIndex wins. Example: offsets 0, 500, 900 and evtIndex
			// 700 select the second mapping.
			while (nextMapping != null && nextMapping.concatenatedEventOffset <= evtIndex) {
				prevMapping = nextMapping;
				nextMapping = nextMapping.linkedMapping;
			}
			mappingToUse = prevMapping;
		}
		return mappingToUse;
	}

	public ImageFileFetchResult getImageFile(int[] evtNums, BD_CellView_Lens plugin) {
		int evtIndex = evtNums[0];
		EventToFileMapping mappingToUse = getMappingToUse(evtIndex);
		
		int evtId = evtNums[1];
		// Event numbers become local to the chosen mapping by subtracting its offset, except when
		// an alternate CSV supplies the ids. Example: id 700 with offset 500 resolves file number
		// 200.
		if (mappingToUse.altCsvFilePath.isEmpty()) {
			evtId -= mappingToUse.concatenatedEventOffset;
		}

		String fileName = mappingToUse.getFileNameForEvent(evtId, plugin);
		String sub = mappingToUse.getSubfolderName(evtId);
		sub = sub.isEmpty() ? sub : File.separator + sub;
		String path = mappingToUse.getRootImagesFolderPath();
		String filePath = path + sub + File.separator + fileName;
		File file = new File(filePath);
		return new ImageFileFetchResult(file, mappingToUse);
	}
	
	public String getSubfolderName(int evtNum) {
		if (!useNumericalSubfolders) {
			return "";
		}
		
		String fmtCmd = "%0" + eventLength + "d";
		
		// The folder name is the event number rounded down to a multiple of numFilesPerFolder.
		int m = (evtNum / numFilesPerFolder) * numFilesPerFolder;
		return String.format(fmtCmd, m);
	}
	
	public String getFileNameForEvent(int evtNum, BD_CellView_Lens plugin) {
		// When index-sort information is present it decides the file name, bypassing the prefix,
		// suffix and length fields.
		if(plugin.hasIndexSortInfo()){
			return plugin.getIndexSortInfo().getFileNameForEvent(evtNum, this);
		}
		
		String fmtCmd = "%0" + eventLength + "d";
		String fmt = String.format(fmtCmd, evtNum);
		String filename;
		// Files from a CVW source use the padded number alone, without prefix or suffix.
		if (isFromCVWFile()) {
			filename = fmt + "." + extension;
		} else {
			filename = prefix + fmt + suffix + "." + extension;
		}
		return filename;
	}

	public static double AspectRatioCorrectionMinimum = 0.8;
	public static final double DefaultAspectRatio = 0.8333295455;

	public double getAspectRatioCorrection() {
		// With correction off, the fixed default ratio is returned rather than the stored one.
		if (useAspectRatioCorrection) {
			return aspectRatioCorrection;
		}
		return DefaultAspectRatio;
	}

	public double getActualAspectRatioCorrection() {
		return aspectRatioCorrection;
	}
	
	public void checkTiffChannelsInfo(TiffChannelsInfo tiffChannelsInfo) {
		aspectRatioCorrection = tiffChannelsInfo.getAspectRatioCorrection();
		// A negative ratio from the file means none was found, so the default is substituted
		// before the minimum check.
		if (aspectRatioCorrection < 0) {
			aspectRatioCorrection = DefaultAspectRatio;
		}
		
		// Ratios below the minimum turn correction off, but the measured value is still kept and
		// returned by getActualAspectRatioCorrection.
		if (aspectRatioCorrection < AspectRatioCorrectionMinimum) {
			useAspectRatioCorrection = false;
			if (BD_CellView_Lens.debug) {
				System.out.println("EventToFileMapping.checkTiffChannelsInfo " +
						"disabled aspectRatioCorrection=" + aspectRatioCorrection);
			}
		}
		// Pixel stats keep their own copy of the correction settings, so they are pushed here
		// after any change.
		if (samplePixelStats != null) {
			samplePixelStats.useAspectRatioCorrection = this.useAspectRatioCorrection;
			samplePixelStats.aspectRatioCorrection = this.aspectRatioCorrection;
		}
	}
	
	public void determineChannelNames(BD_CellView_Lens plugin, Workspace ws) {
		File example = findExampleImageFile(plugin, ws);
		// Reset first so a folder with no example image still ends up with the default ratio.
		aspectRatioCorrection = DefaultAspectRatio;
		if (example != null) {
			TiffChannelsInfo info = getChannelNames(example);
			channelNames = info.channelNames;
			checkTiffChannelsInfo(info);
		} else {
			// With no example image the channel list falls back to the single "Single" channel;
			// existing entries are not cleared.
			channelNames.add("Single");
		}
	}
	
	public void verifyChannelNames(BD_CellView_Lens plugin, Workspace ws) {
		// Only TIFF images carry several channels; other formats are reduced to "Single". A TIFF
		// still marked "Single" is re-read from disk.
		if (!extension.equals("tiff") && channelNames.size() > 1) {
			channelNames.clear();
			channelNames.add("Single");
		} else if (extension.equals("tiff") && channelNames.size() == 1 && "Single".equals(channelNames.get(0))) {
			determineChannelNames(plugin, ws);
		}
	}

	public static Object[] guessPrefixSuffix(String name) {
		Object[] result = new Object[3];
		int firstDigit = -1;
		int lastNonDigit = name.length();

		// Scans from the end so the last run of digits is taken as the event number; earlier
		// digits stay in the prefix.
		for (int i = name.length() - 1; i >= 0; i--) {
			char c = name.charAt(i);
			if (Character.isDigit(c)) {
				firstDigit = i;
			} else {
				if (firstDigit >= 0) {
					break;
				}
				lastNonDigit = i;
			}
		}
		// Now firstDigit is the beginning of the event number in the file,
		// and lastNonDigit is the start of the suffix string.

		if (firstDigit < 0 || firstDigit >= lastNonDigit) {
			return result;
		}

		String prefix = name.substring(0, firstDigit);
		int evtLength = lastNonDigit - firstDigit;
		// A suffix is kept only when at least two characters follow the digits; a single trailing
		// character yields an empty suffix.
		String suffix = (lastNonDigit < name.length() - 1) ? name.substring(lastNonDigit, name.length()) : "";
		
		if (!prefix.isEmpty()) {
			result[0] = prefix;
		}
		if (evtLength > 0) {
			result[1] = evtLength;
		}
		if (!suffix.isEmpty()) {
			result[2] = suffix;
		}

		return result;
	}

	public static EventToFileMapping createEventToFileMapping() {
		ML_Mgr.initialize();
		
		// Mappings are always created as BDRCEventToFileMapping so its overrides take effect.
		return new BDRCEventToFileMapping();
	}
	
	public boolean areImagesInCacheFolder(Sample sample) {
		return false;
	}

	public boolean hasBDRCOrganization() {
		return false;
	}
	
	/**
	 * Resolves the image file for the event under the root images folder.
	 */
	public ImageFileFetchResult downloadImageFile(int evtNum, Sample sample, BD_CellView_Lens plugin) {
		String fileName = getFileNameForEvent(evtNum, plugin);
		String subfolder = getSubfolderName(evtNum);
		File destFolder = subfolder.isEmpty() ?
				new File(getRootImagesFolderPath()) :
				new File(getRootImagesFolderPath(), subfolder);

		return new ImageFileFetchResult(new File(destFolder, fileName), this);
	}
	
	public static File findIndexSortFile(Sample sample) {
		String sampleName = sample.getShortFilename();
		if (sampleName.endsWith(".fcs")) {
			sampleName = sampleName.substring(0, sampleName.length() - ".fcs".length());
		}
		sampleName = sampleName + ".csv";

		if (!sample.getLocalFileRef().exists()) {
			return null;
		}

		for (File siblingFile : sample.getLocalFileRef().getParentFile().listFiles()) {
			if (!siblingFile.isDirectory()) {
				// Matches only a CSV named after the sample with ".fcs" replaced by ".csv".
				if (siblingFile.getName().endsWith(".csv") && siblingFile.getName().equals(sampleName)) {
					return siblingFile;
				}
			}
		}
		return null;
	}
	
	public static EventToFileMapping determineEventToFileMapping(Sample sample, boolean useSubfolders, List<File> exampleFiles) {
		if (BD_CellView_Lens.debug) {
			System.out.println("EventToFileMapping.determineEventToFileMapping for " + sample.getShortFilename());
		}
		
		// Single-element array so the nested searches can share and decrement one attempt counter;
		// 10 attempts in total across all folders.
		int[] maxAttemptsList = new int[] { 10 };
		File parentFolder = sample.getLocalFileRef().getParentFile();
		
		List<File> files = new ArrayList<>(Arrays.asList(parentFolder.listFiles()));
		String sampleName = sample.getShortFilename();
		if (sampleName.endsWith(".fcs")) {
			sampleName = sampleName.substring(0, sampleName.length() - ".fcs".length());
		}
		
		// Search the folder named after the sample first.
		for (File file : files) {
			// Moving the sample-named folder to the front makes it the first one searched; the
			// loop breaks at once, so changing the list while iterating is fine.
			if (file.isDirectory() && file.getName().startsWith(sampleName)) {
				files.remove(file);
				files.add(0, file);
				break;
			}
		}
		
		for (File siblingFile : files) {
			if (!siblingFile.isDirectory()) {
				continue;
			}
			if (useSubfolders) {
				for (File imageSubfolder : siblingFile.listFiles()) {
					if (imageSubfolder.isDirectory()) {
						EventToFileMapping etf = determineEventToFileMapping(imageSubfolder,
								siblingFile, maxAttemptsList, exampleFiles);
						if (etf != null) {
							return etf;
						}
						// Stops scanning the remaining folders once the shared attempt budget is
						// spent.
						if (maxAttemptsList[0] == 0) {
							break;
						}
					}
				}
			} else {
				EventToFileMapping etf = determineEventToFileMapping(siblingFile, siblingFile, maxAttemptsList, exampleFiles);
				if (etf != null) {
					return etf;
				}
			}
			if (maxAttemptsList[0] == 0) {
				break;
			}
		}
		
		return null;
	}
	
	public static EventToFileMapping determineEventToFileMapping(File root, boolean useSubfolders, List<File> exampleFiles) {
		int[] maxAttemptsList = new int[] { 10 };
		if (useSubfolders) {
			for (File imageSubfolder : root.listFiles()) {
				EventToFileMapping etf = determineEventToFileMapping(imageSubfolder,
						root, maxAttemptsList, exampleFiles);
				if (etf != null) {
					return etf;
				}
				if (maxAttemptsList[0] == 0) {
					break;
				}
			}
			// Below, the root is treated as the image subfolder.
			return determineEventToFileMapping(root, root, maxAttemptsList, exampleFiles);
		}
		return determineEventToFileMapping(root, root, maxAttemptsList, exampleFiles);
	}
	
	/**
	 * If the return value is null, then this folder does not contain
	 * .tiff, .png or .jpg images from which channel names could be read.
	 * <p>
	 * maxAttemptsList holds a single shared counter of remaining attempts; it is
	 * decremented for each non-folder and each image without channels, and the
	 * search stops when it reaches zero.
	 * 
	 * @param imageSubfolder A folder that is believed to possibly contain image files
	 * @param rootImagesFolder The folder used as the images folder path of the mapping
	 * @param maxAttemptsList
	 * @param exampleFiles Receives the image file the mapping was derived from
	 * @return The EventToFileMapping instance for this image subfolder, or null
	 * 	if this subfolder does not have the right kind of files.
	 */
	public static EventToFileMapping determineEventToFileMapping(File imageSubfolder,
			File rootImagesFolder,
			int[] maxAttemptsList, List<File> exampleFiles) {
		Object[] guesses = null;
		String imageFilePath = "";
		
		if (!imageSubfolder.isDirectory()) {
			// A non-folder costs one attempt from the shared budget.
			maxAttemptsList[0]--;
			return null;
		}
		
		for (File imageFile : imageSubfolder.listFiles()) {
			String imageFileName = imageFile.getName();
			if (imageFileName.endsWith(".tiff") || imageFileName.endsWith(".png") || imageFileName.endsWith(".jpg")) {
				if (BD_CellView_Lens.debug) {
					System.out.println("EventToFileMapping.determineEventToFileMapping found " + imageFile.getAbsolutePath());
				}
				TiffChannelsInfo info = EventToFileMapping.getChannelNames(imageFile);
				List<String> chanNames = info.channelNames;

				// Images whose channels cannot be read each cost one attempt; when the budget
				// reaches zero the search of this folder ends.
				if (chanNames.isEmpty()) {
					maxAttemptsList[0]--;
					if (maxAttemptsList[0] == 0) {
						return null;
					}
					continue;
				}
				else {
					try {
						EventToFileMapping etf = EventToFileMapping.createEventToFileMapping();
						if (imageFileName.endsWith(".tiff")) {
							etf.extension = "tiff";
						} else if (imageFileName.endsWith(".png")) {
							etf.extension = "png";
						} else if (imageFileName.endsWith(".jpg")) {
							etf.extension = "jpg";
						}
						
						// Removes ".tiff" (5 characters) or ".png"/".jpg" (4), so the digit scan
						// sees only the base name.
						int len = imageFileName.endsWith(".tiff") ? 5 : 4;
						imageFileName = imageFileName.substring(0, imageFileName.length() - len);
						guesses = guessPrefixSuffix(imageFileName);
						
						// The mapping points at the root folder, not the subfolder where the
						// example was found; subfolders are derived per event.
						imageFilePath = rootImagesFolder.getAbsolutePath();
						etf.channelNames = chanNames;
						etf.imagesFolderPath = imageFilePath;
						etf.checkTiffChannelsInfo(info);
						
						if (guesses[0] != null) {
							etf.prefix = (String) guesses[0];
						}
						if (guesses[1] != null) {
							etf.eventLength = (Integer) guesses[1];
						}
						if (guesses[2] != null) {
							etf.suffix = (String) guesses[2];
						}
						
						if (BD_CellView_Lens.debug) {
							System.out.println("EventToFileMapping.determineEventToFileMapping EventToFileMapping " + etf);
						}
						// The caller receives the image the mapping was derived from through this
						// list.
						exampleFiles.add(imageFile);
						return etf;
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return null;
	}

	public static TiffChannelsInfo getChannelNames(File example) {
		TiffChannelsInfo info = new PluginImagesUtility().getEmptyTiffChannelsInfo();
		try {
			FileWithEvent fwe = new FileWithEvent(example, 0, 0);
			int num = fwe.getNumChannels();
			// Zero channels, or any exception while reading, returns the empty info, which callers
			// treat as an unusable image.
			if (num == 0) {
				return info;
			}
			
			if (fwe.hasChannels()) {
				info = (new PluginImagesUtility()).extractChannelNames(fwe);
				// An "Overlay" entry is appended after the real channel names from the file.
				info.channelNames.add("Overlay");
			} else {
				info.channelNames.add("Single");
			}
		} catch (Exception e) {
		}
		return info;
	}

	public String getImageChannelsKey() {
		StringWriter writer = new StringWriter();
		for (String chanName : channelNames) {
			// Each name is followed by "::", so channel lists ["A","B"] give "A::B::".
			writer.append(chanName).append("::");
		}
		return writer.toString();
	}
	
	public void clearIndexSortInfo() {
		indexSortInfoFilePath = "";
	}
	
	public void clearCVWFileId() {
		
	}
	
	public void clearBDRC_RemappingFileId() {
		
	}
	
	public boolean isFromCVWFile() {
		return false;
	}
	
	public boolean isFromBDRC_IndexSortFile() {
		return false;
	}
	
	public boolean isFromBDRC_RemappingFile() {
		return false;
	}
	
	public String getCVWFileId() {
		return "";
	}
	
	public String getBDRC_IndexSortFileId() {
		return "";
	}
	
	public String getBDRC_RemappingFileId() {
		return "";
	}
	
	/**
	 * Returns the images folder path, as read from the XML or set directly.
	 */
	public String getRootImagesFolderPath() {
		return imagesFolderPath;
	}

	public void setImagesFolderPath(String imagesFolderPath) {
		this.imagesFolderPath = imagesFolderPath;
	}
	
	public void setUseAspectRatioCorrection(boolean useAspectRatioCorrection) {
		this.useAspectRatioCorrection = useAspectRatioCorrection;
		if (samplePixelStats != null) {
			samplePixelStats.useAspectRatioCorrection = useAspectRatioCorrection;
		}
	}
	
	public void updatePrefixSuffixEventLength(String fileName) {
		String shortName = fileName;
		if (shortName.endsWith(".tiff")) {
			// Strips only "tiff", leaving the dot on the name; the digit scan treats it as the
			// start of the suffix. Example: "cell_0012.tiff" gives suffix ".".
			shortName = shortName.substring(0, shortName.length() - 4);
			extension = "tiff";
		} else if (shortName.endsWith(".png") || shortName.endsWith(".jpg")) {
			extension = shortName.endsWith(".png") ? "png" : "jpg";
			shortName = shortName.substring(0, shortName.length() - 3);
		}
		
		Object[] guesses = EventToFileMapping.guessPrefixSuffix(shortName);
		if (guesses[0] != null) {
			prefix = (String) guesses[0];
		}
		if (guesses[1] != null) {
			eventLength = (Integer) guesses[1];
		}
		if (guesses[2] != null) {
			suffix = (String) guesses[2];
		}
	}

	public File getImageCacheFolder(Sample sample, boolean usesLocalCache, File bdrc_CacheRootFolder) {
		return null;
	}
	
}
