package com.fensaza.plugins.bdrc;

import com.bdrc.BDRC_API;
import com.bdrc.BDRC_HttpResult;
import com.bdrc.BDRC_State;
import com.bdrc.comms.BDRC_JSONResponseParser;
import com.bdrc.model.BDRC_ImageFile;
import com.bdrc.model.BDRC_Organization;
import com.bdrc.model.BDRC_Project;
import com.bdrc.model.BDRC_Workflow;
import com.bdrc.model.SimpleBDRC_File;
import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.gui.dialogs.DoEventToFileMappingDialog;
import com.fensaza.plugins.model.EventToFileMapping;
import com.fensaza.plugins.model.FileToIDMap;
import com.fensaza.plugins.model.ImageFileFetchResult;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.gui.swing.SwingUtil;
import com.treestar.lib.i18n.DictKey;
import com.treestar.lib.util.FJProgress;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Event to image file mapping whose images are in BD Research Cloud: either the images of a CVW
 * file, or image files in a cloud folder. Images are fetched on demand into a local cache folder
 * (below the bdrcCacheFolder preference), which is the images folder of the mapping unless one is set.
 */
public class BDRCEventToFileMapping extends EventToFileMapping {

	/**
	 * An empty string means unset. The has/is checks test isEmpty, so these fields must not be
	 * null.
	 */
	public String orgId = "";
	public String parentId = "";
	public boolean isProject = true;
	public String folderPath = "";
	public String cvwFileId = "";
	public String bdrcIndexSortFileId = "";
	public String bdrcRemappingFileId = "";

	/** Number of events whose image URLs are asked for in one request when downloading all images. */
	private static final int urlBatchSize = 500;

	@Override
	protected SElement getElement(boolean includeChildElements) {
		SElement result = super.getElement(includeChildElements);
		// Cloud fields are written only for a mapping with an organization. On reading, isProject
		// defaults to true when missing.
		if (hasBDRCOrganization()) {
			result.setString("orgId", orgId);
			result.setString("parentId", parentId);
			result.setBool("isProject", isProject);
			result.setString("folderPath", folderPath);
			result.setString("cvwFileId", cvwFileId);
			result.setString("bdrcIndexSortFileId", bdrcIndexSortFileId);
			result.setString("bdrcRemappingFileId", bdrcRemappingFileId);
		}
		return result;
	}

	@Override
	public void setElement(SElement e) {
		super.setElement(e);
		orgId = e.getString("orgId");
		parentId = e.getString("parentId");
		isProject = e.getBool("isProject", true);
		folderPath = e.getString("folderPath");
		cvwFileId = e.getString("cvwFileId");
		bdrcIndexSortFileId = e.getString("bdrcIndexSortFileId");
		bdrcRemappingFileId = e.getString("bdrcRemappingFileId");
	}

	/**
	 * Takes the organization, project or workflow and folder selected in the cloud browser. With
	 * useCacheFolder the images are looked for in the cache folder of that selection.
	 */
	public void getState(BDRC_State state, PopNode node, boolean useCacheFolder) {
		BDRC_Organization org = state.getSelectedOrganization();
		BDRC_Project project = state.getSelectedProject();
		BDRC_Workflow workflow = state.getSelectedWorkflow();
		orgId = (org == null) ? "" : org.getId();
		// parentId is the workflow id when a workflow is selected, otherwise the project id;
		// isProject records which.
		isProject = (workflow == null);
		parentId = (workflow != null) ? workflow.getId() : (project == null ? "" : project.getId());
		folderPath = state.getSelectedFolderPath();
		if (useCacheFolder) {
			// An empty images folder path makes getRootImagesFolderPath fall back to the cache
			// folder.
			setImagesFolderPath("");
		}
	}

	@Override
	public boolean hasBDRCOrganization() {
		return !orgId.isEmpty();
	}

	@Override
	public boolean areImagesInCacheFolder(Sample sample) {
		File cacheFolder = getImageCacheFolder(sample, false, ML_Mgr.getBDRC_CacheRootFolder(), false);
		// True only when a cloud mapping's images folder, as an absolute path, equals its cache
		// folder.
		return hasBDRCOrganization() && new File(getRootImagesFolderPath()).getAbsolutePath().equals(cacheFolder.getAbsolutePath());
	}

	@Override
	public boolean isFromCVWFile() {
		return !cvwFileId.isEmpty();
	}

	@Override
	public boolean isFromBDRC_IndexSortFile() {
		return !bdrcIndexSortFileId.isEmpty();
	}

	@Override
	public boolean isFromBDRC_RemappingFile() {
		return !bdrcRemappingFileId.isEmpty();
	}

	@Override
	public String getCVWFileId() {
		return cvwFileId;
	}

	@Override
	public String getBDRC_IndexSortFileId() {
		return bdrcIndexSortFileId;
	}

	@Override
	public String getBDRC_RemappingFileId() {
		return bdrcRemappingFileId;
	}

	@Override
	public void clearCVWFileId() {
		cvwFileId = "";
	}

	@Override
	public void clearBDRC_RemappingFileId() {
		bdrcRemappingFileId = "";
		// The alternative CSV path goes together with the remapping file id.
		altCsvFilePath = "";
	}

	@Override
	public void clearIndexSortInfo() {
		super.clearIndexSortInfo();
		bdrcIndexSortFileId = "";
	}

	/**
	 * Cloud images without an images folder of their own are kept in the cache folder.
	 */
	@Override
	public String getRootImagesFolderPath() {
		String path = super.getRootImagesFolderPath();
		if (path.isEmpty() && hasBDRCOrganization()) {
			return getImageCacheFolder(null, false, ML_Mgr.getBDRC_CacheRootFolder(), false).getAbsolutePath();
		}
		return path;
	}

	@Override
	public File getImageCacheFolder(Sample sample, boolean usesLocalCache, File bdrc_CacheRootFolder) {
		return getImageCacheFolder(sample, usesLocalCache, bdrc_CacheRootFolder, true);
	}

	/**
	 * The cache folder of this mapping's images: [cache root]/BD_RC/[organization]/[CVW file, or
	 * project and folder]; created when usesLocalCache and createFolder.
	 */
	public File getImageCacheFolder(Sample sample, boolean usesLocalCache, File bdrc_CacheRootFolder, boolean createFolder) {
		// cvwFileId "abc.cvw" gives [root]/BD_RC/[org]/abc. Characters other than letters, digits,
		// dot, underscore and hyphen become underscores, so parentId "p1" plus folder "/run 1"
		// gives "p1_run_1", and distinct names may share a folder.
		String name = isFromCVWFile() ? cvwFileId : parentId + folderPath;
		if (name.isEmpty() && sample != null) {
			name = sample.getShortFilename();
		}
		// Only lower-case .cvw and .fcs endings are stripped.
		if (name.endsWith(".cvw") || name.endsWith(".fcs")) {
			name = name.substring(0, name.length() - 4);
		}
		// Without an organization, "local" takes the organization's place.
		File folder = new File(new File(new File(bdrc_CacheRootFolder, "BD_RC"), orgId.isEmpty() ? "local" : orgId), name.replaceAll("[^A-Za-z0-9._-]", "_"));
		if (usesLocalCache && createFolder) {
			folder.mkdirs();
		}
		return folder;
	}

	/**
	 * The folder where the image file of the given name belongs: the images folder, or its
	 * numerical subfolder for the event number that ends the name.
	 */
	public File getFolderForFile(String name) {
		File folder = new File(getRootImagesFolderPath());
		// "img_00042.tif" with an empty suffix gives base "img_00042". Its trailing digits give
		// event 42 for the subfolder. A run of digits beyond int range throws
		// NumberFormatException.
		String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
		if (!suffix.isEmpty() && base.endsWith(suffix)) {
			base = base.substring(0, base.length() - suffix.length());
		}
		int start = base.length();
		while (start > 0 && Character.isDigit(base.charAt(start - 1))) {
			start--;
		}
		if (useNumericalSubfolders && start < base.length()) {
			folder = new File(folder, getSubfolderName(Integer.parseInt(base.substring(start))));
		}
		// The folder is created on every call, even when it is only looked up.
		folder.mkdirs();
		return folder;
	}

	/**
	 * Points this mapping and its linked mappings at their cache folders.
	 */
	public void setImagesFolderPathDeep(File cacheRoot, Sample sample) {
		// The loop walks the linkedMapping chain; mappings without an organization keep their
		// folder.
		for (EventToFileMapping mapping = this; mapping != null; mapping = mapping.linkedMapping) {
			if (mapping instanceof BDRCEventToFileMapping && mapping.hasBDRCOrganization()) {
				mapping.setImagesFolderPath(((BDRCEventToFileMapping) mapping).getImageCacheFolder(sample, false, cacheRoot, false).getAbsolutePath());
			}
		}
	}

	/**
	 * Used when the images folder is gone: the images are fetched again into the cache folders.
	 */
	public void updateImagesFolderPath(Sample sample) {
		setImagesFolderPathDeep(ML_Mgr.getBDRC_CacheRootFolder(), sample);
		new File(getRootImagesFolderPath()).mkdirs();
	}

	/**
	 * One cloud GET request, tried as often as the auth info allows; null when it fails.
	 */
	public JSONObject sendHttpsGET(String url, BDRC_API api, BDRC_API.RequestTypes requestType) {
		// At least one try is made. Retries follow at once, with no delay.
		int tries = Math.max(1, api.getCloudAuthInfo().getMaxNumRetries());
		for (int i = 0; i < tries; i++) {
			BDRC_HttpResult result = api.executeGet(requestType, url);
			if (result.success && result.responseJSON != null) {
				return result.responseJSON;
			}
		}
		return null;
	}

	/**
	 * Downloads a CSV file (index sort or remapping file) of this mapping's cloud folder into the
	 * cache folder; null when it can't be had.
	 */
	public File downloadFileFromBDRC(BD_CellView_Lens plugin, PopNode node, DoEventToFileMappingDialog.BDRC_Selection_Type selType, String fileId, String name) {
		BDRC_ImageHandler handler = new BDRC_ImageHandler(plugin, node, this, selType);
		// null when login fails or is declined.
		if (!handler.controller.loginIfNeeded()) {
			return null;
		}
		return handler.downloadFile(new SimpleBDRC_File(fileId, name, "", orgId, parentId, folderPath));
	}

	/**
	 * An example image file of a cloud mapping without one in its cache is downloaded: the first
	 * image of the CVW file, or the first image file with this mapping's extension in the cloud folder.
	 */
	@Override
	public File findExampleImageFile(BD_CellView_Lens plugin, Workspace ws) {
		File example = super.findExampleImageFile(plugin, ws);
		Sample sample = plugin.getSample(ws);
		if (example != null || !hasBDRCOrganization() || sample == null) {
			return example;
		}
		BDRC_API api = CellViewBDRC_CloudAuthInfo.makeBDRC_API();
		if (!api.openLoginDialogIfNeeded()) {
			return null;
		}
		if (isFromCVWFile()) {
			// A one-element array lets the listener store a value. The first event reported with a
			// non-empty URL wins.
			final int[] firstEvent = { -1 };
			api.submitAllImagesURLsRequest(cvwFileId, sample.getTotal(), new BDRC_JSONResponseParser.PresignedURL_UpdateListener() {
				public void urlUpdated(int evt, String url) {
					if (firstEvent[0] < 0 && !url.isEmpty()) {
						firstEvent[0] = evt;
					}
				}
			});
			if (firstEvent[0] >= 0) {
				// With eventLength 5, event 42 gives "00042." plus the extension.
				String name = String.format("%0" + eventLength + "d", firstEvent[0]) + "." + extension;
				BDRC_HttpResult response = api.submitGetImagePresignedDownloadURLRequest(cvwFileId, firstEvent);
				new BDRC_JSONResponseParser(api, response, null).parseCVWPresignedDownloadURLResponseJSON(cvwFileId);
				String url = BDRC_JSONResponseParser.getPresignedURL(cvwFileId, firstEvent[0]);
				File folder = getFolderForFile(name);
				return BDRC_ImageHandler.downloadImageFile(new BDRC_ImageFile("", name, url), CellViewBDRC_CloudAuthInfo.makeBDRC_API(this, folder));
			}
		} else {
			FileToIDMap map = ML_Mgr.getInstance(ws).getFileToIdMapForSample(sample, this);
			// The TreeMap sorts names, so the same, alphabetically first, matching image is picked
			// each time.
			for (Map.Entry<String, String> entry : new TreeMap<String, String>(map).entrySet()) {
				if (entry.getKey().endsWith("." + extension)) {
					File folder = getFolderForFile(entry.getKey());
					return BDRC_ImageHandler.downloadImageFile(new BDRC_ImageFile(entry.getValue(), entry.getKey(), ""), CellViewBDRC_CloudAuthInfo.makeBDRC_API(this, folder));
				}
			}
		}
		return null;
	}

	/**
	 * Looks for the image locally first; a missing image of a cloud mapping is downloaded.
	 */
	@Override
	public ImageFileFetchResult getImageFile(int[] evtNums, boolean isBDRC, Sample sample, BD_CellView_Lens plugin) {
		// The local lookup may resolve to a linked mapping, so the download goes through
		// result.mapping.
		ImageFileFetchResult result = getImageFile(evtNums, plugin);
		if (result.fileExists() || !result.mapping.hasBDRCOrganization()) {
			return result;
		}
		int evtId = evtNums[1];
		// The concatenation offset is removed only without an alternative CSV file. With one, the
		// event number is used as is.
		if (result.mapping.altCsvFilePath.isEmpty()) {
			evtId -= result.mapping.concatenatedEventOffset;
		}
		return result.mapping.downloadImageFile(evtId, sample, plugin);
	}

	/**
	 * Downloads the event's image into its cache folder, unless it is there already or the cloud
	 * has no image for it (then an "X." marker file is left).
	 */
	@Override
	public ImageFileFetchResult downloadImageFile(int evtNum, Sample sample, BD_CellView_Lens plugin) {
		ImageFileFetchResult local = super.downloadImageFile(evtNum, sample, plugin);
		File file = local.file;
		if (file.exists() || !hasBDRCOrganization()) {
			return local;
		}
		// A marker left by an earlier attempt means the cloud has no image. The result is returned
		// without a request, with the marker flag set.
		File marker = BDRC_ImageHandler.getMarkerFile(file.getParentFile(), file.getName());
		if (marker.exists()) {
			return new ImageFileFetchResult(file, true, this);
		}
		long begin = System.currentTimeMillis();
		BDRC_API api = CellViewBDRC_CloudAuthInfo.makeBDRC_API(this, file.getParentFile());
		// With no token, the local result is returned and no marker is made, so a later call tries
		// again.
		if (!BDRC_API.hasBDRCToken()) {
			return local;
		}
		BDRC_ImageFile imageFile = null;
		if (isFromCVWFile()) {
			// A URL already cached by an earlier batch request is used before a new request is
			// sent.
			String url = BDRC_JSONResponseParser.getPresignedURL(cvwFileId, evtNum);
			if (url == null) {
				BDRC_HttpResult response = api.submitGetImagePresignedDownloadURLRequest(cvwFileId, new int[] { evtNum });
				new BDRC_JSONResponseParser(api, response, null).parseCVWPresignedDownloadURLResponseJSON(cvwFileId);
				url = BDRC_JSONResponseParser.getPresignedURL(cvwFileId, evtNum);
			}
			// An empty URL means the cloud has no image, so a marker is left. A null URL leaves
			// none, so the event is asked for again later.
			if (url != null && !url.isEmpty()) {
				imageFile = new BDRC_ImageFile("", file.getName(), url);
			} else if (url != null) {
				createMarkerFile(marker);
			}
		} else if (sample != null) {
			FileToIDMap map = ML_Mgr.getInstance(sample.getWorkspace()).getFileToIdMapForSample(sample, this);
			String id = map.get(file.getName());
			if (id != null) {
				imageFile = new BDRC_ImageFile(id, file.getName(), "");
			} else if (!map.isEmpty()) {
				createMarkerFile(marker);
			}
		}
		File downloaded = (imageFile == null) ? null : BDRC_ImageHandler.downloadImageFile(imageFile, api);
		// downloadTime is set only when a file was actually downloaded. downloadAllImageFiles
		// counts results on that.
		ImageFileFetchResult result = new ImageFileFetchResult(downloaded == null ? file : downloaded, marker.exists(), this);
		if (downloaded != null) {
			result.downloadTime = System.currentTimeMillis() - begin;
		}
		return result;
	}

	/**
	 * Failures are ignored; without a marker the image is simply requested again next time.
	 */
	private static void createMarkerFile(File marker) {
		try {
			marker.getParentFile().mkdirs();
			marker.createNewFile();
		} catch (IOException e) {
		}
	}

	/**
	 * Downloads the images of all given events (rows hold the event index first and the 1-based
	 * event number last) into the cache folders.
	 */
	public BDRCDownloadInfo downloadAllImageFiles(BD_CellView_Lens plugin, double[][] events, PopNode popNode, boolean showProgress) {
		BDRCDownloadInfo info = new BDRCDownloadInfo();
		info.beginTimestamp = System.currentTimeMillis();
		Workspace ws = popNode.getWorkspace();
		final FJProgress progress = showProgress ? new FJProgress() : null;
		if (progress != null) {
			SwingUtil.invokeOnEDT(new Runnable() {
				public void run() {
					progress.startProgress(ws.getFrame(), new DictKey("Downloading images from BD Research Cloud"), events.length);
				}
			}, false);
		}
		try {
			// the image URLs of a CVW file are asked for in batches rather than one event at a time
			if (isFromCVWFile() && linkedMapping == null && !plugin.hasIndexSortInfo()) {
				BDRC_API api = CellViewBDRC_CloudAuthInfo.makeBDRC_API();
				if (!api.openLoginDialogIfNeeded()) {
					// A declined login returns zero counts. The finally block still ends the
					// progress and sets endTimestamp, but no stats are written.
					return info;
				}
				for (int start = 0; start < events.length; start += urlBatchSize) {
					int[] evts = new int[Math.min(urlBatchSize, events.length - start)];
					for (int i = 0; i < evts.length; i++) {
						// The last column is 1-based: event number 1001 with offset 500 gives 500.
						// 1200 events are sent as batches of 500, 500 and 200.
						evts[i] = (int) events[start + i][events[start + i].length - 1] - 1 - concatenatedEventOffset;
					}
					BDRC_HttpResult response = api.submitGetImagePresignedDownloadURLRequest(cvwFileId, evts);
					new BDRC_JSONResponseParser(api, response, null).parseCVWPresignedDownloadURLResponseJSON(cvwFileId);
				}
			}
			for (double[] event : events) {
				// Cancelling stops the loop; the counts cover only the events handled so far.
				if (progress != null && progress.progressIsCancelled()) {
					break;
				}
				// The pair is the event index and the 0-based event number. The concatenation
				// offset is removed later, in getImageFile.
				int[] evtNums = new int[] { (int) event[0], (int) event[event.length - 1] - 1 };
				ImageFileFetchResult result = plugin.getImageFile(evtNums, this, ws);
				if (result != null && result.fileExists()) {
					if (result.downloadTime >= 0) {
						info.numFilesDownloaded++;
					} else {
						info.numFilesAlreadyCached++;
					}
				}
				if (progress != null) {
					SwingUtil.invokeOnEDT(new Runnable() {
						public void run() {
							progress.stepProgress();
						}
					}, false);
				}
			}
		} finally {
			if (progress != null) {
				SwingUtil.invokeOnEDT(new Runnable() {
					public void run() {
						progress.endProgress();
					}
				}, false);
			}
			info.endTimestamp = System.currentTimeMillis();
		}
		// Stats are written only when the loop ends without an exception.
		if (ML_Mgr.keepUploadDownloadStats) {
			Map<String, String> stats = new HashMap<String, String>();
			stats.put("numFilesDownloaded", info.numFilesDownloaded + "");
			stats.put("numFilesAlreadyCached", info.numFilesAlreadyCached + "");
			stats.put("duration", (info.endTimestamp - info.beginTimestamp) + "");
			stats.put("durationString", info.getDurationString());
			stats.put("timestamp", info.beginTimestamp + "");
			stats.put("timestampString", ML_GUI_Mgr.getTimestampString(info.beginTimestamp));
			File folder = new File(getRootImagesFolderPath());
			folder.mkdirs();
			ML_Mgr.getInstance(ws).writeUploadDownloadStats("DownloadImages", stats, folder);
		}
		return info;
	}
}
