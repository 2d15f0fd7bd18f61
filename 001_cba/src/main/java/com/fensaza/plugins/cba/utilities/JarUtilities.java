package com.fensaza.plugins.cba.utilities;

import com.fensaza.plugins.cba.classes.CBA;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JarUtilities {
    /**
     * Copies a jar resource into the plugin folder and returns the file URL. An existing file is
     * reused without being overwritten, and an unreadable resource produces an empty file.
     */
    public static String ExportFileFromPluginJar(String file) {

        // Open file in jar.
        InputStream in = JarUtilities.class.getResourceAsStream(file);

        // Read the file from the jar into memory.
        byte[] buffer = null;
        if (in != null) {
            try {
                // available() gives only a size estimate, so read until the end of the stream.
                buffer = in.readAllBytes();
            } catch (IOException ex) {
                Logger.getLogger(JarUtilities.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // The name after the last slash, or the whole text when there is no slash.
        String fileName = file.substring(file.lastIndexOf("/") + 1, file.length());
        File targetFile = new File(CBA.getPluginFolderPath(), fileName);
        if (targetFile.exists()) {
            try {
                return targetFile.toURI().toURL().toExternalForm();
            } catch (MalformedURLException ex) {
                Logger.getLogger(JarUtilities.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Write the buffered contents to the plugin folder.
        OutputStream outStream = null;
        try {
            // The stream is not closed here, so the written bytes depend on later flushing or
            // finalization.
            outStream = new FileOutputStream(targetFile);
            if (buffer != null)
                outStream.write(buffer);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

        try {
            return targetFile.toURI().toURL().toExternalForm();
        } catch (MalformedURLException e) {
        }
        return null;
    }
}
