/*
 * Builds a synthetic multi-channel event image in memory instead of reading one from the file.
 * Each constructor passes the file, event index and event to the parent, sets the channel count,
 * then calls createImageProcessors. That method fills the inherited processor list with one float
 * test pattern for every channel but the last, adds a blank color processor as the last channel,
 * and wraps the float slices in the inherited ImagePlus. resetImagePlus does nothing, so the
 * generated image is kept.
 */
package com.fensaza.plugins.model;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.io.File;

/**
 * An ArtificialFileWithEvent represents a FileWithEvent or an object that pretends to be a FileWithEvent but not based on an existing file
 */
public class ArtificialFileWithEvent extends FileWithEvent {
    /**
     * Total channel count, including the trailing color processor; 4 gives three float slices plus
     * one color slice.
     */
    private int numChannels = 4;

    public ArtificialFileWithEvent(FileWithEvent fwe) {
        super(fwe.file, fwe.eventIndex, fwe.event);
        numChannels = fwe.getNumChannels();
        createImageProcessors();
    }

    public ArtificialFileWithEvent(File f, int eventIndex, int event, int numChans) {
        super(f, eventIndex, event);
        numChannels = numChans;
        createImageProcessors();
    }

    /**
     * Does nothing; the artificial image is built by createImageProcessors.
     */
    @Override
    public void resetImagePlus() {
    }

    /**
     * A count of zero returns before clearing, so the earlier processors and ImagePlus stay as
     * they were; a negative count skips the loop and yields only the color processor.
     */
    public void createImageProcessors() {
        if (numChannels == 0) return;
        int dimX = 100;
        int dimY = 80;
        imageProcessors.clear();
        ImageStack stack = new ImageStack(dimX, dimY);
        for (int i = 0; i < numChannels - 1; i++) {
            ImageProcessor processor = new FloatProcessor(dimX, dimY);
            makeFakePixels(processor, i);
            imageProcessors.add(processor);
            stack.addSlice(processor);
        }
        ColorProcessor cp = new ColorProcessor(dimX, dimY);
        imageProcessors.add(cp);

        // The ImagePlus holds only the float slices; with numChannels of 1 the stack is empty,
        // so the ColorProcessor is used instead.
        imagePlus = stack.getSize() > 0 ? new ImagePlus("Artificial", stack) : new ImagePlus("Artificial", cp);
    }

    private void makeFakePixels(ImageProcessor imageProcessor, int chanNum) {
        int w = imageProcessor.getWidth();
        int h = imageProcessor.getHeight();
        // The border is 5 percent of each side but never under 5 pixels: for 100 x 80, the width
        // gives (int)5.0 = 5 and the height gives max(5, 4) = 5.
        int borderW = Math.max(5, ((int) (w * 0.05)));
        int borderH = Math.max(5, ((int) (h * 0.05)));

        // No matter what the format, do floats
        float[] pixels = (float[]) imageProcessor.getPixels();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // At 100 x 80, pixels with x below 5 or above 95, or y below 5 or above 75, stay 0
                // on every channel.
                boolean inBorder = (x < borderW || x > w - borderW) || (y < borderH || y > h - borderH);
                boolean inChan0 = x < w * 0.5 && y < h * 0.5;
                boolean inChan1 = x > w * 0.3 && y > h * 0.2 && y < h * 0.5;
                boolean inChan2 = x > w * 0.2 && x < w * 0.9 && y > h * 0.3 && y < h * 0.8;
                boolean inChan3 = x > w * 0.4 && x < w * 0.7 && y > h * 0.1;
                boolean inChan4 = x > w * 0.1 && x < w * 0.8 && y > h * 0.4 && y < h * 0.7;
                boolean inChan5 = x > w * 0.2 && x < w * 0.8 && y > h * 0.1 && y < h * 0.7;
                boolean inChan6 = x > w * 0.2 && x < w * 0.6 && y < h * 0.9;
                boolean inChan7 = x > w * 0.4 && x < w * 0.8 && y > h * 0.4;

                float val = 0;
                // Only this channel's own region outside the border is set to 1; chanNum 0 lights
                // x < 50 and y < 40, and a chanNum of 8 or more matches no branch, so that slice
                // stays all 0.
                if (inBorder) val = 0;
                else if (chanNum == 0 && inChan0) val = 1.0f;
                else if (chanNum == 1 && inChan1) val = 1.0f;
                else if (chanNum == 2 && inChan2) val = 1.0f;
                else if (chanNum == 3 && inChan3) val = 1.0f;
                else if (chanNum == 4 && inChan4) val = 1.0f;
                else if (chanNum == 5 && inChan5) val = 1.0f;
                else if (chanNum == 6 && inChan6) val = 1.0f;
                else if (chanNum == 7 && inChan7) val = 1.0f;
                // Pixels are stored row by row, so (x, y) maps to x + y * width.
                int index = x + y * w;
                pixels[index] = val;
            }
        }
    }

    @Override
    public FileWithEvent makeCopy() {
        ArtificialFileWithEvent result = new ArtificialFileWithEvent(file, eventIndex, event, numChannels);
        result.createImageProcessors();
        return result;
    }
}
