/*
 * Carries the outcome of fetching one image file: the local file, the mapping it came from, and
 * status values for download time, marker presence and error code.
 */
package com.fensaza.plugins.model;

import java.io.File;

public class ImageFileFetchResult
{

    public ImageFileFetchResult(File imageFile, EventToFileMapping fileMapping)
    {
        this.file = imageFile;
        this.mapping = fileMapping;
    }

    public ImageFileFetchResult(File imageFile, boolean markerExists, EventToFileMapping fileMapping)
    {
        this.file = imageFile;
        this.markerFileExists = markerExists;
        this.mapping = fileMapping;
    }

    public File file;
    /**
     * Stays -1 until a time is recorded.
     */
    public long downloadTime = -1;
    public boolean markerFileExists = false;
    public int errorCode = 0;
    public EventToFileMapping mapping;
    public boolean fileExists()
    {
        return file != null && file.exists();
    }
}
