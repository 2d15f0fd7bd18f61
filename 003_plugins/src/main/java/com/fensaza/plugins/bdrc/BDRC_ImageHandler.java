/*
 * Handles BD Research Cloud selection and downloads for the CellView plugin. Each constructor sets
 * a purpose, and prompt() uses it to open a save dialog or a browser dialog through a
 * CellViewBDRC_Controller. The controller calls back into updateBDRCFiles when the user picks
 * files, which stores the chosen ids and local paths on the shared BDRCEventToFileMapping and
 * fires property changes. Downloads land in a cache folder derived from the mapping and sample,
 * and existing local files are reused. updatePresignedURLs walks events through an
 * ImageFileIterator, batches those still lacking local images, and asks the server for presigned
 * URLs, leaving "X." marker files for events that get an empty URL.
 */
package com.fensaza.plugins.bdrc;

import com.bdrc.BDRC_API;
import com.bdrc.BDRC_DialogState;
import com.bdrc.BDRC_DialogStatesEnum;
import com.bdrc.BDRC_HttpResult;
import com.bdrc.comms.BDRC_JSONResponseParser;
import com.bdrc.comms.BDRC_Response;
import com.bdrc.model.BDRC_File;
import com.bdrc.model.BDRC_ImageFile;
import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.ImageFileIterator;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.gui.dialogs.DoEventToFileMappingDialog;
import com.fensaza.plugins.model.FileWithEvent;
import com.fensaza.plugins.model.ImageFileFetchResult;
import com.fensaza.plugins.util.ml.MLPluginState;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.templating.ExternalPopNode;
import com.treestar.lib.core.ExternalPopulationAlgorithmInterface;
import com.treestar.lib.util.PluginUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Used in setup for image acquisition through BD Research Cloud.
 *
 */
public class BDRC_ImageHandler {
    /**
     * Set by the constructors; prompt() opens a dialog only for UPLOAD_IMAGES and
     * EVENT_TO_FILE_MAPPING, so UPLOAD_FCS does nothing there.
     */
    public enum BDRC_Handler_Purpose {
        UPLOAD_IMAGES, EVENT_TO_FILE_MAPPING, UPLOAD_FCS
    };

    public BD_CellView_Lens cellViewPlugin;
    public PopNode popNode;
    public Workspace workspace;
    /**
     * Receives the selected CVW/CSV ids and downloaded paths; it stays null after the workspace
     * constructor, and after the node constructor when the plugin's mapping is not a
     * BDRCEventToFileMapping.
     */
    public BDRCEventToFileMapping eventToFileMapping;
    public BDRC_Handler_Purpose purpose;
    public DoEventToFileMappingDialog.BDRC_Selection_Type bdrcSelectionType;

    public boolean OK = false;
    public long uploadDuration = 0;
    public CellViewBDRC_Controller controller;
    public boolean singleChannelUpload = false;

    /**
     * Property names fired through controller.propertyChange, with an empty string as the old
     * value and the selected file id as the new value.
     */
    public static final String cvwFileSelected = "cvwFileSelected";
    public static final String bdrcIndexSortFileSelected = "bdrcIndexSortFileSelected";
    public static final String bdrcRemappingFileSelected = "bdrcRemappingFileSelected";

    public static final boolean debugCVW = false;

    /**
     * Sets no node, mapping or purpose, so prompt() does nothing and getCacheFolder returns the
     * cache root.
     */
    public BDRC_ImageHandler(BD_CellView_Lens plugin, Workspace ws) {
        this.cellViewPlugin = plugin;
        this.workspace = ws;
        this.controller = new CellViewBDRC_Controller(this);
    }

    public BDRC_ImageHandler(BD_CellView_Lens plugin, PopNode node) {
        this.cellViewPlugin = plugin;
        this.popNode = node;
        // Adopts the plugin's current mapping only when it is the BDRC kind.
        if (cellViewPlugin.eventToFileMapping instanceof BDRCEventToFileMapping) {
            this.eventToFileMapping = (BDRCEventToFileMapping) cellViewPlugin.eventToFileMapping;
        }
        purpose = BDRC_Handler_Purpose.UPLOAD_IMAGES;
        // Created last because the controller constructor reads this handler's eventToFileMapping
        // and cache folder.
        this.controller = new CellViewBDRC_Controller(this);
    }

    public BDRC_ImageHandler(BD_CellView_Lens plugin, PopNode node, BDRCEventToFileMapping etf,
            DoEventToFileMappingDialog.BDRC_Selection_Type selType) {
        this.cellViewPlugin = plugin;
        this.popNode = node;
        this.eventToFileMapping = etf;
        // The mapping is assigned just above, so the controller's auth info gets it; purpose and
        // selection type are not read by the controller constructor.
        this.controller = new CellViewBDRC_Controller(this);
        this.purpose = BDRC_Handler_Purpose.EVENT_TO_FILE_MAPPING;
        this.bdrcSelectionType = selType;
    }

    Workspace getWorkspace() {
        // Lazily takes the workspace from the node and caches it; returns null if neither was
        // given.
        if (workspace == null && popNode != null) {
            workspace = popNode.getWorkspace();
        }
        return workspace;
    }

    private ML_Mgr getMgr() {
        return ML_Mgr.getInstance(getWorkspace());
    }

    /**
     * Presents the BDRC dialog that matches the purpose of this handler.
     */
    public void prompt() {
        if (purpose == BDRC_Handler_Purpose.UPLOAD_IMAGES) {
            String title = "Choose the location to upload images into subfolders";
            controller.open(new BDRC_DialogState(BDRC_DialogStatesEnum.Save, title), null);
        } else if (purpose == BDRC_Handler_Purpose.EVENT_TO_FILE_MAPPING) {
            // Browser dialog whose filter shows only folders and .cvw or .csv files.
            controller.open(CellViewBDRC_Controller.makeBDRC_BrowserDialogState(), CellViewBDRC_Controller.makeObjectFilter());
        }
    }

    /**
     * Called upon selection of CVW or CSV files.
     */
    protected void updateBDRCFiles(BDRC_File cvwFile, BDRC_File csvFile) {
        // Mapping state is refreshed only when something was picked and the selection is not a
        // remapping CSV. Example: a Remapping_CSV pick of one CSV skips the refresh but still
        // downloads and records the file below.
        boolean doUpdate = (cvwFile != null || csvFile != null) &&
                        bdrcSelectionType != DoEventToFileMappingDialog.BDRC_Selection_Type.Remapping_CSV;

        if (doUpdate) {
            // Runs before the new ids and paths are written below, so they are stored on the
            // refreshed mapping.
            eventToFileMapping.getState(controller.getBDRC_State(), popNode, true);

        }

        if (cvwFile != null) {
            this.eventToFileMapping.cvwFileId = cvwFile.getId();
            // An old value of "" and a non-empty id differ, so PropertyChangeSupport delivers the
            // event, which it suppresses only when old and new are equal and non-null.
            controller.propertyChange.firePropertyChange(cvwFileSelected, "", cvwFile.getId());
        }

        if (csvFile != null) {
            // downloadFile reuses a cached copy and returns null when nothing was downloaded; in
            // that case no path, id or event is recorded.
            File downloadedFile = downloadFile(csvFile);
            if (downloadedFile != null) {
                // An index-sort CSV, also when picked in CVW mode, replaces the current plate: the
                // old plate is removed, and getIndexSortInfo runs only after the new path is set.
                if (bdrcSelectionType == DoEventToFileMappingDialog.BDRC_Selection_Type.IndexSort_CSV
                        || bdrcSelectionType == DoEventToFileMappingDialog.BDRC_Selection_Type.Images_CVW) {
                    cellViewPlugin.removeIndexSortPlate();
                    eventToFileMapping.indexSortInfoFilePath = downloadedFile.getAbsolutePath();
                    eventToFileMapping.bdrcIndexSortFileId = csvFile.getId();
                    cellViewPlugin.getIndexSortInfo();
                    controller.propertyChange.firePropertyChange(bdrcIndexSortFileSelected, "", csvFile.getId());
                } else if (bdrcSelectionType == DoEventToFileMappingDialog.BDRC_Selection_Type.Remapping_CSV) {
                    // A remapping CSV only records its path and id; the index-sort plate is left
                    // as it is.
                    eventToFileMapping.altCsvFilePath = downloadedFile.getAbsolutePath();
                    eventToFileMapping.bdrcRemappingFileId = csvFile.getId();
                    controller.propertyChange.firePropertyChange(bdrcRemappingFileSelected, "", csvFile.getId());
                }
            }
        }
    }

    /**
     * Updates the ML plugin node with the event to file mapping.
     */
    protected void updatePluginNode() {
        // Requires popNode. The mapping goes to the plugin and to the manager's sample map, then
        // an existing plugin node is restarted, or else a new one is created under popNode.
        cellViewPlugin.setEventToFileMapping(eventToFileMapping, popNode.getWorkspace());
        getMgr().updateSampleToEventFileMap(popNode.getSample(), eventToFileMapping);

        ExternalPopNode eNode = ML_Mgr.findExternalPopNode(popNode.getWorkspace(), BD_CellView_Lens.getID(popNode));

        if (eNode != null) {
            // re-run with the updated preferences
            getMgr().updatePluginState(cellViewPlugin, MLPluginState.Start);
        } else {
            // A new external node needs the plugin jar, located by the plugin class name.
            File jarFile = PluginUtility.getInstance().findJarFile(ExternalPopulationAlgorithmInterface.class,
                            BD_CellView_Lens.class.getName());
            String jarFilePath = jarFile.getAbsolutePath();

            ExternalPopNode pNode = new ExternalPopNode(popNode, BD_CellView_Lens.class.getName(), jarFilePath);
            // The user sets the options of the newly created node.
            pNode.promptForOptions();
        }
    }

    public File downloadFile(BDRC_File bdrcFile) {
        // Requires eventToFileMapping and popNode. Image files go into a per-file subfolder when
        // the mapping uses numerical subfolders; other files stay in the sample's cache folder.
        File folder = eventToFileMapping.getImageCacheFolder(popNode.getSample(), true, ML_Mgr.getBDRC_CacheRootFolder());
        if (bdrcFile.isImageFile() && eventToFileMapping.useNumericalSubfolders) {
            folder = eventToFileMapping.getFolderForFile(bdrcFile.getName());
        }
        File localFile = new File(folder, bdrcFile.getName());
        // A file already present under the same name is returned without contacting the server.
        if (localFile.exists()) {
            return localFile;
        }
        // The API receives the mapping and folder so that
        // CellViewBDRC_CloudAuthInfo.getLocalDownloadFile places the download in the same
        // location.
        BDRC_API api = CellViewBDRC_CloudAuthInfo.makeBDRC_API(eventToFileMapping, folder);

        BDRC_Response response = api.downloadFile(bdrcFile);
        return (response == null) ? null : response.getDownloadedFile();
    }

    /**
     * Contact the server for presigned URLs for the events requested whose images have not been fetched.
     * 
     * @param numToGet
     *            The initial number of images requested
     * @param events
     *            The event data
     * @param startIndex
     *            the index of the next image to check for, and get presigned URL if needed
     * @param startCt
     *            the number of file images checked, used to set the index above
     */
    public void updatePresignedURLs(int numToGet, double events[][], int startIndex, int startCt, Workspace workspace) {
        String cvwId = cellViewPlugin.eventToFileMapping.getCVWFileId();
        // minNum caps how many local images are wanted, and num is the batch size, at most 50
        // events per request. Example: 30 events with numToGet 100 give minNum 30 and num 30.
        final int minNum = Math.min(events.length, numToGet);
        final int num = Math.min(events.length, 50);
        // The iterator starts past the images already checked, e.g. startIndex 10 and startCt 5
        // start at 15.
        int index = startIndex + startCt;
        final List<Integer> eventNums = new ArrayList<Integer>();
        final List<Integer> filesFound = new ArrayList<Integer>();
        // A one-element list serves as a mutable counter, because the anonymous listener can
        // capture only effectively final locals; it accumulates over every batch.
        filesFound.add(0);

        // Called by the iterator as nextFile advances. Files present locally raise the found
        // count. Missing files without a failure marker, and events with no file at all, are
        // queued for a URL request.
        ImageFileIterator.FileIteratorListener listener = new ImageFileIterator.FileIteratorListener() {

            @Override
            public void fileWithEventIterated(FileWithEvent fwe, int index, boolean forward) {
            }

            @Override
            public void fileIterated(File file, int ev, boolean forward) {
                if (file.exists()) {
                    filesFound.set(0, filesFound.get(0) + 1);
                } else {
                    // Don't ask again for files whose download already failed.
                    File failedMarkerFile = getMarkerFile(file.getParentFile(), file.getName());
                    if (!failedMarkerFile.exists()) {
                        eventNums.add(ev);
                    }
                }
            }

            @Override
            public void fileMissing(int ev) {
                eventNums.add(ev);
            }

        };

        // For each event the server answers, an empty URL means no image is available. A marker
        // file is created beside where the image would go, so fileIterated skips that event on
        // later calls.
        BDRC_JSONResponseParser.PresignedURL_UpdateListener updateListener = new BDRC_JSONResponseParser.PresignedURL_UpdateListener() {

            @Override
            public void urlUpdated(int evt, String url) {
                if (url.isEmpty()) {
                    int evtNums[] = { evt, evt };
                    ImageFileFetchResult fetchResult = cellViewPlugin.eventToFileMapping.getImageFile(evtNums, cellViewPlugin);
                    File file = fetchResult == null ? null : fetchResult.file;
                    if (file != null) {
                        File failedMarkerFile = getMarkerFile(file.getParentFile(), file.getName());
                        if (!failedMarkerFile.exists()) {
                            try {
                                failedMarkerFile.createNewFile();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
        };

        // The iterator is given the listener and the events before any file is pulled.
        ImageFileIterator iterator = new ImageFileIterator(index, cellViewPlugin, workspace, true);
        iterator.setListener(listener);
        iterator.setEvents(events, null);

        boolean more = true;
        // iterate, until we've retrieved the desired number of images
        int numUpdated = 0;
        BDRC_API api = CellViewBDRC_CloudAuthInfo.makeBDRC_API();
        // Each pass refills eventNums and requests URLs only while fewer than minNum local images
        // have been found and some events need them. The loop ends when the iterator runs out,
        // when the parsed update count reaches num, or when a reply has no JSON.
        while (more) {
            eventNums.clear();
            // The file returned by nextFile isn't used here; the listener fills eventNums as a
            // side effect, up to num events per batch.
            while (eventNums.size() < num) {
                File file = iterator.nextFile();
                if (file == null) {
                    more = false;
                    break;
                }
            }
            if (filesFound.get(0) < minNum && !eventNums.isEmpty()) {
                int evts[] = new int[eventNums.size()];
                for (int i = 0; i < evts.length; ++i) {
                    evts[i] = eventNums.get(i);
                }
                BDRC_HttpResult result = api.submitGetImagePresignedDownloadURLRequest(cvwId, evts);
                if (result.responseJSON == null) {
                    return;
                }
                // The parser reports each event's URL through updateListener and returns how many
                // were updated; the count adds up over passes.
                numUpdated += new BDRC_JSONResponseParser(api, result, updateListener).parseCVWPresignedDownloadURLResponseJSON(cvwId);
                if (numUpdated >= num) {
                    more = false;
                }
            } else {
                more = false;
            }
        }
    }

    public static File downloadImageFile(BDRC_ImageFile bdrcFile, BDRC_API api) {
        BDRC_HttpResult result = api.downloadImageFile(bdrcFile);
        // The downloaded file is returned only when the HTTP result reports success, otherwise
        // null.
        if (result.success) {
            return result.downloadedFile;
        }

        return null;
    }

    public static File getMarkerFile(File parent, String fileName) {
        // Example: image "a.tif" in folder F has the marker F/X.a.tif; its presence records that
        // no URL came back for that image.
        return new File(parent, "X." + fileName);
    }

    protected Sample getSample() {
        // Null when the handler was built from a workspace only.
        return popNode != null ? popNode.getSample() : null;
    }

    /**
     * Also called from the controller constructor, so it must work before the purpose is set;
     * without a mapping it returns the root cache folder.
     */
    public File getCacheFolder() {
        if (eventToFileMapping == null) {
            return ML_Mgr.getBDRC_CacheRootFolder();
        }
        return eventToFileMapping.getImageCacheFolder(getSample(), false, ML_Mgr.getBDRC_CacheRootFolder());
    }
}
