/*
 * Supplies CellView-specific cloud settings to BDRC_API: a retry count of 3, access to the
 * connection timeout, login through Envoy, and the local path for each download. With a mapping,
 * names ending in ".tiff" go to the mapping's per-file folder and all other files go to the given
 * cache folder. Without a mapping, the path comes from BDRCUriManager. Error updates keep the
 * stored values and replace each one only when the new value is non-empty.
 */
package com.fensaza.plugins.bdrc;

import com.bdrc.BDRC_API;
import com.bdrc.model.BDRC_File;
import com.fensaza.bdrc.FensaZa_CloudAuthInfo;
import com.fensaza.envoyintegration.BDRCUriManager;
import com.fensaza.envoyintegration.EnvoyUtil;
import com.treestar.fensaza.engine.auth.fjcloud.CloudAuthInfo;
import com.treestar.lib.dialogs.SDialogs;

import java.io.File;

/**
 * CellView specific authorization info, based on BDRCEventToFileMapping.
 * 
 */
public class CellViewBDRC_CloudAuthInfo extends FensaZa_CloudAuthInfo {
    private int maxNumRetries = 3;
    private BDRCEventToFileMapping mapping;
    private File cacheFolder;

    public static BDRC_API makeBDRC_API() {
        // Has no mapping or folder, so getLocalDownloadFile uses the BDRCUriManager path.
        return new BDRC_API(new CellViewBDRC_CloudAuthInfo(null, null), EnvoyUtil.createBDRC_State());
    }

    public static BDRC_API makeBDRC_API(BDRCEventToFileMapping etf, File folder) {
        return new BDRC_API(new CellViewBDRC_CloudAuthInfo(etf, folder), EnvoyUtil.createBDRC_State());
    }

    public CellViewBDRC_CloudAuthInfo(BDRCEventToFileMapping etf, File folder) {
        mapping = etf;
        cacheFolder = folder;
    }

    @Override
    public int getConnectionTimeout() {
        return connectionTimeout;
    }


    public boolean openLoginDialog() {
        // Login counts as successful unless the shared CloudAuthInfo reports a non-empty error
        // code after Envoy authentication.
        EnvoyUtil.getInstance().authenticateEnvoy();

        CloudAuthInfo authInfo = CloudAuthInfo.getInstance();
        if (authInfo.getCloudErrorCode() != null && !authInfo.getCloudErrorCode().isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public int getMaxNumRetries() {
        return maxNumRetries;
    }

    public File getLocalDownloadFile(BDRC_File obj) {
        if (mapping != null) {
            // Only the ".tiff" suffix selects the mapping's per-file folder; any other name,
            // ".tif" included, goes to cacheFolder.
            if (obj.getName().endsWith(".tiff")) {
                File folder = mapping.getFolderForFile(obj.getName());
                return new File(folder, obj.getName());
            }
            return new File(cacheFolder, obj.getName());
        }  else {
            File destFile = new File(BDRCUriManager.getLocalUnpackingFile(obj));
            String destName = obj.getName();
            // Keeps a .csv extension. Example: unpacking file "abc" and object "plate.csv" give
            // "abc.plate.csv" in the same folder.
            if (destName.endsWith(".csv") && !destFile.getName().endsWith(".csv")) {
                destFile = new File(destFile.getParentFile(), destFile.getName() + "." + destName);
            }
            return destFile;
        }
    }

    @Override
    public void setConnectionTimeout(int newTimeout) {
        connectionTimeout = newTimeout;
    }

    @Override
    public boolean canConnectToCloud() {
        boolean result = super.canConnectToCloudInterval();
        // On failure the user sees a notice before false is returned.
        if (!result) {
            SDialogs.notify("Cannot connect to FensaZa Portal at this time.");
        }
        return result;
    }

    @Override
    public void setCloudErrorInfo(String errorCode, String errorMessage, String errorURL, String userMsg) {
        super.setCloudErrorInfo(cloudErrorCode, cloudErrorMessage, cloudErrorURL, userMsg); // keep the original values
        // Each field is then overwritten only by a non-null, non-empty argument, so later calls
        // with empty values leave earlier errors in place. User messages are appended rather than
        // replaced.
        if (errorCode != null && !errorCode.isEmpty()) {
            cloudErrorCode = errorCode;
        }

        if (errorMessage != null && !errorMessage.isEmpty()) {
            cloudErrorMessage = errorMessage;
        }

        if (errorURL != null && !errorURL.isEmpty()) {
            cloudErrorURL = errorURL;
        }

        if (userMsg != null && !userMsg.isEmpty()) {
            appendToUserMessage(userMsg);
        }

    }
}
