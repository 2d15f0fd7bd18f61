package com.fensaza.plugins.gui;

/**
 * A unit of work on a set of images: the operation name, whether the events
 *  were added or removed, and the event identifiers and their indices.
 */
public class ImageSetOperation {

    public String operationName;   // name describing the operation
    public boolean isAdd;      // whether the events were added or removed
    /**
     * The events and eventIndices arrays are stored as passed, with no copy, so later changes by
     * the caller are seen here.
     */
    public int[] events;       // the event identifiers
    public int[] eventIndices; // the indices of the events

    public ImageSetOperation(String name, boolean isAdd, int[] events, int[] eventIndices) {
        this.operationName = name;
        this.isAdd = isAdd;
        this.events = events;
        this.eventIndices = eventIndices;
    }
}
