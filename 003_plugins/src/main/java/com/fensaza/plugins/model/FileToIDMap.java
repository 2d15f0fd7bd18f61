/*
 * Fills the map, keyed by decoded image file name with the server's file id as value, from folder
 * and file listings fetched through BDRC_API. populateFileToIdMap first fetches the folder listing
 * under the mapping's folder path, collecting each folder's files link and summing the folders'
 * file counts for the progress bar. It then pages through each files link, following the meta
 * next_page action until no link is left. The largest number of images added from one folder is
 * kept in maxFilesInFolder and returned, and the elapsed time is kept in timeToPopulate. A failed
 * page or an exception clears the map, so a later call starts over.
 */
package com.fensaza.plugins.model;

import com.bdrc.BDRC_API;
import com.fensaza.envoyintegration.EnvoyUtil;
import com.fensaza.plugins.bdrc.BDRCEventToFileMapping;
import com.fensaza.plugins.bdrc.CellViewBDRC_CloudAuthInfo;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.lib.file.uri.UriUtil;
import com.treestar.lib.gui.swing.SwingUtil;
import com.treestar.lib.i18n.DictKey;
import com.treestar.lib.util.FJProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JFrame;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple HashMap relating image file names to server-side file id's.
 */
public class FileToIDMap extends HashMap<String, String>
{
    public FileToIDMap()
    {
        super();
    }

    /**
     * Presizes the backing table for the expected number of entries.
     */
    public FileToIDMap(int totalNumFiles)
    {
        super(totalNumFiles);
    }

    /**
     * Largest count of image entries added from any single folder across populate calls on this
     * object; it only grows, and it is what populateFileToIdMap returns.
     */
    public int maxFilesInFolder = 0;

    /**
     * Synchronized so concurrent callers on one map don't interleave puts and clears. Returns 0
     * when it fetches nothing, otherwise maxFilesInFolder; progress UI appears only when
     * showProgress is true.
     */
    public synchronized int populateFileToIdMap(BDRCEventToFileMapping mapping, File folder, Workspace ws, boolean showProgress)
    {
        // Skips all network work when the map already holds entries or the mapping already carries
        // a cvwFileId, so a repeated call returns 0 instead of fetching again; emptying the map is
        // what makes a new fetch possible.
        if ((this.isEmpty() == false) || (mapping.cvwFileId.isEmpty() == false))
            return 0;

        BDRC_API api = CellViewBDRC_CloudAuthInfo.makeBDRC_API(mapping, folder);
        // Stops with 0 when openLoginDialogIfNeeded reports false.
        if (api.openLoginDialogIfNeeded() == false)
            return 0;

        // For example, a project mapping with parentId 42 gives "/projects/42"; a workflow mapping
        // gives "/workflows/42".
        final String projOrWflow = (mapping.isProject ? "/projects/" : "/workflows/") + mapping.parentId;
        // The folder path is URI-encoded because it is placed in the path query parameter.
        final String path = UriUtil.encode(mapping.folderPath);

        long begin = System.currentTimeMillis();
        BDRC_API.RequestTypes requestType;
        int totalNumFiles = 0;
        JFrame frame;
        // Null when no progress is wanted; each later progress call checks for null first.
        final FJProgress progress = showProgress ? new FJProgress() : null;
        try
        {
            // The first request lists folders (folders=true) under the encoded path; its data
            // entries supply the per-folder files links.
            String url = EnvoyUtil.getBDRCBaseURL() + "/organizations/" + mapping.orgId + projOrWflow + "/file-explorer?folders=true&path=" + path;
            requestType = mapping.isProject ? BDRC_API.RequestTypes.PROJECT_FOLDERS : BDRC_API.RequestTypes.WORKFLOW_FILES;
            JSONObject responseObj = api.executeGet(requestType, url).responseJSON;
            // A missing response or data array ends with 0 before any timing is recorded; the
            // finally block still runs.
            if (responseObj == null) return 0;

            JSONArray dataArray = responseObj.isNull("data") ? null : responseObj.getJSONArray("data");
            if (dataArray == null) return 0;

            JSONObject fileObj, attribObject, linksObject;
            String filesLink;

            // Collect the "files" link of each folder
            List<String> folderFilesLinks = new ArrayList<String>();

            for (int j = 0; j < dataArray.length(); j++)
            {
                fileObj = dataArray.getJSONObject(j);
                linksObject = fileObj.isNull("links") ? null : fileObj.getJSONObject("links");
                if (linksObject == null) continue;

                // optString gives an empty string when there is no files link; that link is still
                // added, and the paging loop below skips it.
                filesLink = linksObject.optString("files");

                folderFilesLinks.add(filesLink);

                // Add the folder's files_count to the progress total
                attribObject = fileObj.isNull("attributes") ? null : fileObj.getJSONObject("attributes");
                if (attribObject != null)
                {
                    // files_count is read as text, so numeric and string values both parse; it
                    // only feeds the progress total, so unparsable values are dropped.
                    String s = attribObject.optString("files_count");
                    try
                    {
                        if (s.isEmpty() == false)
                            totalNumFiles += Integer.parseInt(s);
                    } catch (Exception ex)
                    {
                        // ignore an invalid file count
                    }
                }
            }

            if (progress != null)
            {
                // Divide by 10 because we only step the progress every tenth file
                final int progressCount = (totalNumFiles / 10) + 1;
                // frame is assigned exactly once here, which lets the anonymous Runnable capture
                // it.
                frame = ws.getFrame();
                SwingUtil.invokeOnEDT(new Runnable()
                {
                    public void run()
                    {
                        // The progress dialog is started and stepped once on the Swing event
                        // thread.
                        progress.startProgress(frame, new DictKey("Retrieving images info from BD Research Cloud"), progressCount);
                        progress.stepProgress();
                    }
                }, false);
            }

            // Project file pages use a different request type from the folder listing above;
            // workflows use WORKFLOW_FILES for both.
            requestType = mapping.isProject ? BDRC_API.RequestTypes.PROJECT_FILES : BDRC_API.RequestTypes.WORKFLOW_FILES;
            for (String ffLink : folderFilesLinks)
            {
                // Each page's next_page link replaces filesLink; an empty link, from a missing
                // files link or the last page, ends this folder's loop.
                filesLink = ffLink;
                // Counts images added from this folder across all of its pages.
                int filesInFolder = 0;
                // Page through the folder's files
                while (!filesLink.isEmpty())
                {
                    // Any failed page request abandons the whole population and returns 0, with
                    // the map emptied so that the next call populates it again.
                    responseObj = mapping.sendHttpsGET(filesLink, api, requestType);
                    if (responseObj == null) {
                        this.clear();
                        return 0;
                    }

                    // A page with no "data" array adds no files; paging goes on from its link.
                    dataArray = responseObj.isNull("data") ? new JSONArray() : responseObj.getJSONArray("data");

                    for (int k = 0; k < dataArray.length(); k++)
                    {
                        fileObj = dataArray.getJSONObject(k);
                        attribObject = fileObj.isNull("attributes") ? null : fileObj.getJSONObject("attributes");
                        // Entries without attributes get an empty name, which fails the extension
                        // test below.
                        String imageFileName = (attribObject == null) ? "" : attribObject.optString("filename");
                        // Only add image files as keys

                        if (imageFileName.endsWith(".tiff") || imageFileName.endsWith(".png") || imageFileName.endsWith(".jpg"))
                        {
                            // Decoding happens only after the case-sensitive extension test, so
                            // names ending in ".TIFF" or ".jpeg" are never added.
                            imageFileName = UriUtil.decode(imageFileName);

                            String id = fileObj.optString("id");
                            if (!imageFileName.isEmpty() && !id.isEmpty())
                            {
                                // A repeated file name overwrites the earlier id but still counts
                                // toward filesInFolder and the countdown, so size() can be smaller
                                // than the number of files counted.
                                this.put(imageFileName, id);
                                filesInFolder++;
                                // totalNumFiles now counts down the images still expected, which
                                // drives the progress steps.
                                totalNumFiles--;
                                if (progress != null)
                                {
                                    final int progressStep = totalNumFiles;
                                    // Steps whenever the remaining count is a multiple of ten:
                                    // with a total of 25, steps fire at 20, 10 and 0, after the
                                    // one step taken at start.
                                    if (progressStep % 10 == 0)
                                    {
                                        SwingUtil.invokeOnEDT(new Runnable()
                                        {
                                            public void run()
                                            {
                                                progress.stepProgress();
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }

                    // Empty when the page's meta actions have no next_page, which ends the loop.
                    filesLink = getMetaActionURL(responseObj, "next_page");
                }

                // maxFilesInFolder is never reset, so it keeps the busiest folder seen by any
                // call.
                if (filesInFolder > this.maxFilesInFolder)
                    this.maxFilesInFolder = filesInFolder;
            }
        } catch (Exception ex)
        {
            // Errors are printed and the partly filled map is emptied, so that the next call
            // populates it again; execution continues to the timing.
            ex.printStackTrace();
            this.clear();
        } finally
        {
            // Runs on every exit from the try, including the early returns, and closes the
            // progress dialog on the event thread.
            if (progress != null)
                SwingUtil.invokeOnEDT(new Runnable()
                {
                    public void run()
                    {
                        progress.endProgress();
                    }
                });
        }

        long end = System.currentTimeMillis();
        // Only set on paths that reach here; the early returns leave the previous value in place.
        this.timeToPopulate = end - begin;

        System.out.println("Time to BDRCEventToFileMapping.populateFileToIdMap: " + ML_GUI_Mgr.getDurationString(begin, end) + " fileToIdMap.size=" + size());

        // Returns the field, which can hold a count from an earlier call on this object.
        return maxFilesInFolder;
    }

    /**
     * Milliseconds spent by the last populate call that reached the timing step.
     */
    public long timeToPopulate = 0;

    /**
     * Returns the url of the named action in the response's "meta" actions, or an empty string if there is none.
     */
    private String getMetaActionURL(JSONObject json, String actionName)
    {
        try
        {
            // Missing meta or actions yield an empty string rather than an exception.
            JSONObject metaObject = json.isNull("meta") ? null : json.getJSONObject("meta");
            JSONArray actionsArray = (metaObject == null || metaObject.isNull("actions")) ? null : metaObject.getJSONArray("actions");
            if (actionsArray == null)
                return "";
            String name;
            for (int j = 0; j < actionsArray.length(); j++)
            {
                JSONObject actionObj = actionsArray.getJSONObject(j);
                name = actionObj.optString("name");
                // The first action with a matching name wins.
                if (name.equals(actionName))
                    return actionObj.optString("url");
            }

            return "";
        } catch (JSONException e)
        {
            // A malformed action list is printed and treated as having no link.
            e.printStackTrace();
        }
        return "";
    }
}
