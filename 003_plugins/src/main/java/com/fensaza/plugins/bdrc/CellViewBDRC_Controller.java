/*
 * Serves as the BDRC_ControllerInterface for one BDRC_ImageHandler. It holds the auth info, BDRC
 * state, dialog state and object filter that the file browser reads, and it routes the browser's
 * selection back to the handler. open() logs in, refuses demo mode, fetches organizations when
 * none are loaded, and shows a CellViewBDRC_FileBrowser centred on the workspace frame.
 * doSelection sorts the chosen objects into folders, a CSV and a CVW, then passes the files to
 * updateBDRCFiles. Listeners on propertyChange receive the selection events that the handler
 * fires.
 */
package com.fensaza.plugins.bdrc;

import com.bdrc.BDRC_DialogState;
import com.bdrc.BDRC_DialogStatesEnum;
import com.bdrc.BDRC_State;
import com.bdrc.gui.BDRC_ObjectFilter;
import com.bdrc.model.AbstractBDRC_Object;
import com.bdrc.model.BDRC_File;
import com.bdrc.model.BDRC_Project;
import com.bdrc.model.BDRC_Workflow;
import com.fensaza.envoyintegration.BDRC_ControllerInterface;
import com.fensaza.envoyintegration.EnvoyUtil;
import com.fensaza.envoyintegration.FensaZa_BDRC_State;
import com.treestar.fensaza.engine.auth.fjcloud.CloudAuthInfo;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.gui.window.WindowManager;
import com.treestar.lib.logging.ActionLoggerManager;
import com.treestar.lib.logging.SimpleLoggable;

import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.List;

public class CellViewBDRC_Controller implements BDRC_ControllerInterface {
    private FensaZa_BDRC_State bdrcState;
    private CellViewBDRC_CloudAuthInfo bdrcCloudAuthInfo;
    private BDRC_DialogState dialogState;
    private BDRC_ObjectFilter objectFilter;
    public BDRC_ImageHandler handler;
    public PropertyChangeSupport propertyChange;

    public CellViewBDRC_Controller(BDRC_ImageHandler h) {
        // The handler's mapping must already be assigned, because the auth info keeps the mapping
        // and cache folder for later downloads.
        File folder = h.getCacheFolder();
        bdrcCloudAuthInfo = new CellViewBDRC_CloudAuthInfo(h.eventToFileMapping, folder);
        bdrcState = EnvoyUtil.createBDRC_State(true, bdrcCloudAuthInfo);
        handler = h;
        // This is only the default filter; open() replaces it with whatever filter it is given,
        // null included.
        objectFilter = makeObjectFilter();
        propertyChange = new PropertyChangeSupport(this);
    }

    @Override
    public CellViewBDRC_CloudAuthInfo getAuthInfo() {
        return bdrcCloudAuthInfo;
    }

    @Override
    public FensaZa_BDRC_State getBDRC_State() {
        return bdrcState;
    }

    @Override
    public BDRC_DialogState getDialogState() {
        return dialogState;
    }

    @Override
    public void setDialogState(BDRC_DialogState s) {
        dialogState = s;
    }

    @Override
    public BDRC_ObjectFilter getObjectFilter() {
        return objectFilter;
    }

    @Override
    public void doSelection(List<AbstractBDRC_Object> objects) {
        BDRC_File csvFile = null;
        BDRC_File cvwFile = null;
        // When several CSV or CVW files are selected, the last of each kind in list order is the
        // one used.
        if (!objects.isEmpty()) {
            for (AbstractBDRC_Object obj : objects) {
                if (obj.isFolder()) {
                    // A selected folder refreshes the mapping from the browser state and stores
                    // the folder path; it does not stop the file handling.
                    handler.eventToFileMapping.getState(bdrcState, handler.popNode, true);
                    handler.eventToFileMapping.folderPath = bdrcState.getSelectedFolderPath();
                } else if (obj.isFile()) {
                    if (obj.getName().endsWith(".csv")) {
                        csvFile = (BDRC_File) obj;
                    } else if (obj.getName().endsWith(".cvw")) {
                        cvwFile = (BDRC_File) obj;
                    }
                }
            }
            handler.updateBDRCFiles(cvwFile, csvFile);
        } else {
            // An empty selection is treated like choosing the current folder.
            handler.eventToFileMapping.getState(bdrcState, handler.popNode, true);
            handler.eventToFileMapping.folderPath = bdrcState.getSelectedFolderPath();
        }
    }

    /**
     * Open the dialogue
     * 
     */
    public void open(BDRC_DialogState dState, BDRC_ObjectFilter filter) {
        // Nothing is opened when login fails.
        if (!loginIfNeeded()) {
            return;
        }

        dialogState = dState;
        objectFilter = filter;
        // Demo mode means no activated account, so the user is pointed to the sign-up page and no
        // browser opens.
        boolean unAuthenticated = CloudAuthInfo.getInstance().isDemoMode();

        if (unAuthenticated) {
            String msg = "Before using BD Research Cloud, please create/activate your account by signing up here: " + EnvoyUtil.getBDRCWebURL();
            SDialogs.notify(msg);
            return;
        }

        // Organizations are fetched only when none are loaded. If the list is still empty the user
        // is told, but the browser opens anyway.
        if (bdrcState.getOrganizations().isEmpty()) {
            bdrcState.fetchUserOrganizations(bdrcCloudAuthInfo);
        }

        if (bdrcState.getOrganizations().isEmpty()) {
            SDialogs.notify("Did not find any organizations for\n" + BDRC_State.getUser().getUsername());
        }

        CellViewBDRC_FileBrowser browser = new CellViewBDRC_FileBrowser(this);
        // Needs the handler's workspace, resolved from its node when only the node was given.
        WindowManager.centerOnFrame(browser, handler.getWorkspace().getFrame());
        browser.setVisible(true);
        browser.toFront();
    }

    public boolean loginIfNeeded() {
        // Uses a fresh API without a mapping; a successful login is logged as a "bdrcAuth" action.
        final boolean authed = CellViewBDRC_CloudAuthInfo.makeBDRC_API().openLoginDialogIfNeeded();
        if (authed) {
            ActionLoggerManager.getInstance().logLoggable(new SimpleLoggable("bdrcAuth", "true", ""));
        }
        return authed;
    }

    /**
     * Creates the browser dialog state for selecting the CVW file and the CSV index sort file.
     */
    public static BDRC_DialogState makeBDRC_BrowserDialogState() {
        return new BDRC_DialogState(BDRC_DialogStatesEnum.Browser, "Select CVW file to extract images, and CSV Index Sort file") {
            // allow ok if a single folder is selected, or a project or workflow is selected
            @Override
            public boolean okEnabled(BDRC_Project proj, BDRC_Workflow wflow, List<AbstractBDRC_Object> selections, String fileName, BDRC_ObjectFilter filter) {
                boolean isOk = false;
                // OK requires exactly one selected folder, or a chosen project or workflow.
                // Example: two folders with no project or workflow give false.
                if (selections.size() == 1) {
                    AbstractBDRC_Object firstSelection = selections.get(0);
                    isOk = firstSelection.isFolder();
                }
                if (!isOk) {
                    isOk = proj != null || wflow != null;
                }
                return isOk;
            }
        };

    }

    /**
     * Creates the save dialog state for exporting an FCS file.
     */
    public static BDRC_DialogState makeBDRC_BrowserSaveDialogState() {
        // Uses the same OK rule as the browser state, but in Save mode.
        return new BDRC_DialogState(BDRC_DialogStatesEnum.Save, "Save exported FCS file") {
            // allow ok if a single folder is selected, or a project or workflow is selected
            @Override
            public boolean okEnabled(BDRC_Project proj, BDRC_Workflow wflow, List<AbstractBDRC_Object> selections, String fileName, BDRC_ObjectFilter filter) {
                boolean isOk = false;
                if (selections.size() == 1) {
                    AbstractBDRC_Object firstSelection = selections.get(0);
                    isOk = firstSelection.isFolder();
                }
                if (!isOk) {
                    isOk = proj != null || wflow != null;
                }
                return isOk;
            }
        };
    }

    public static BDRC_ObjectFilter makeObjectFilter() {
        return new BDRC_ObjectFilter() {

            @Override
            public boolean accept(AbstractBDRC_Object obj) {
                // Only folders and names ending in ".cvw" or ".csv" are shown; the handler's
                // event-to-file prompt passes this filter to open().
                if (obj.isFolder() || obj.getName().endsWith(".cvw") ||
                                obj.getName().endsWith(".csv")) {
                    return true;
                }
                return false;
            }
        };
    }
}
