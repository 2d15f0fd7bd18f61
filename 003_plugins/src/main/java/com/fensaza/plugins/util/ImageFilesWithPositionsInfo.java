/*
 * Renders a thumbnail for each event of an image set, saves it as a PNG in the plugin folder and
 * lays the thumbnails out around a plot of the events. The constructor runs the whole pipeline
 * once: getImageWithPositions gathers images and scaled plot positions, then either the
 * rectangular path or the diagonal path groups and places them. The rectangular path splits the
 * images at medians into four quarters and places them in rings grown outward around each quarter.
 * The diagonal path assigns them to wedges around the centroid, each placed in an
 * ImagePositionSection grid beside one plot edge. Both paths share maxWidth and maxHeight, padded
 * before placement, and xOffset and yOffset, set in one step and read by every later placement.
 */
package com.fensaza.plugins.util;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.gui.MouseImager;
import com.fensaza.plugins.model.ChannelFilters;
import com.fensaza.plugins.model.FileWithEvent;
import com.fensaza.plugins.model.ImageFilters;
import com.fensaza.plugins.model.ImageSet;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.CoordinateTransformer;
import com.treestar.lib.util.Pair;

import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Holds the collected images, their grouping by quadrant key and the layout offsets; callers read
 * these public fields after construction, since all work happens in the constructor.
 */
public class ImageFilesWithPositionsInfo {
    /**
     * Bounds of the scaled event positions. Starting at the opposite extremes lets the first event
     * replace both, and they keep those extremes if no event has coordinates. Events that yield no
     * image file still widen them.
     */
    public int minX = Integer.MAX_VALUE;
    public int maxX = Integer.MIN_VALUE;
    public int minY = Integer.MAX_VALUE;
    public int maxY = Integer.MIN_VALUE;
    /**
     * Largest image size seen, in pixels; each reposition method adds 5 as a gap between tiles
     * before dividing the plot by it.
     */
    public int maxWidth = Integer.MIN_VALUE;
    public int maxHeight = Integer.MIN_VALUE;
    /**
     * Pixel position of the plot's corner inside the layout, set by the first placement step and
     * added to the coordinates of images placed later.
     */
    public int xOffset = 0;
    public int yOffset = 0;
    public boolean useDiagonalQuads = true; // or rectangular ones
    /**
     * Quadrant names in placement order; in the rectangular layout topLeft must come first because
     * only that case sets xOffset and yOffset.
     */
    public String[] quadKeys;
    public MouseImager mouser;
    public ImageSet imageSet;
    public List<ImageFileWithPosition> filesWithPositions = new ArrayList<>();
    // quadrant key to the image files placed in that quadrant
    public Map<String, List<ImageFileWithPosition>> quadrantFiles = new HashMap<>();
    /**
     * One grid per wedge, filled only by the diagonal layout.
     */
    public Map<String, ImagePositionSection> sections = new HashMap<>();
    /**
     * useRectQuads picks the layout, so the field's initial value is always overwritten here.
     */
    public ImageFilesWithPositionsInfo(MouseImager mi, ImageSet iSet, boolean useRectQuads) {
        mouser = mi;
        imageSet = iSet;
        useDiagonalQuads = !useRectQuads;
        // Must run first: the sorting steps read filesWithPositions, and the placement steps
        // divide by the maxWidth and maxHeight it computes.
        getImageWithPositions();
        if (useDiagonalQuads) {
            String[] quads = { "left", "top", "right", "bottom" };
            quadKeys = quads;
            sortImageFilesIntoDiagonalQuadrants();
            repositionDiagonalQuadrantImageFiles();
        } else {
            String[] quads = { "topLeft", "bottomLeft", "topRight", "bottomRight" };
            quadKeys = quads;
            sortImageFilesIntoQuadrants();
            repositionQuadrantImageFiles();
        }
    }
    /**
     * For every event id with a current histogram position, scales the position to frame pixels,
     * renders the selected channel's image, writes it as a PNG and records an
     * ImageFileWithPosition. The last channel index counts as the overlay, which is rendered with
     * all channel filters rather than from one processor.
     */
    private void getImageWithPositions() {
        Workspace ws = mouser.getWorkspace();
        BD_CellView_Lens cellViewPlugin = mouser.getPlugin();
        ImageFilters imageChannels = mouser.getMLMgr().getCurrentImageFilters(cellViewPlugin);
        int selectedChannel = imageChannels.selectedChannel;
        ChannelFilters channel = imageChannels.getChannelFilters(selectedChannel);
        boolean isOverlayChannel = selectedChannel == imageChannels.size()-1;
        File outFolder = cellViewPlugin.getCellViewPluginFolder();
        CoordinateTransformer ct = mouser.controller.getCoordinateTransformer();
        Dimension dim = ct.getFrameDimension();
        // Histogram coordinates are scaled by frame size over 256; with a 512-pixel-wide frame, an
        // x of 100 becomes 200.
        double multX = dim.width / 256.0;
        double multY = dim.height / 256.0;
        for (int evt : imageSet.eventIds.toArray(new Integer[imageSet.eventIds.size()])) {
            int[] coords = mouser.image2DHistogram.getCurrentXY(evt);
            if (coords != null) {
                int x = (int) (coords[0] * multX);
                int y = (int) (coords[1] * multY);
                if (x > maxX) maxX = x;
                if (x < minX) minX = x;
                if (y > maxY) maxY = y;
                if (y < minY) minY = y;
                int[] evts = {evt, evt};
                FileWithEvent fwe = cellViewPlugin.getFileWithEvent(evts, ws);
                if (fwe != null) {
                    BufferedImage image = null;
                    if (isOverlayChannel) {
                        fwe.applyImageFilters(imageChannels);
                        image = fwe.getBufferedImageForChannel(selectedChannel, imageChannels);
                    } else {
                        // For a single channel, that channel's filters are applied to its
                        // processor before it is converted to an image.
                        ImageProcessor imgProc = fwe.getProcessor(selectedChannel);
                        fwe.applyImageFilters(channel, imgProc);
                        image = imgProc.getBufferedImage();
                    }
                    // Any exception in this block, including a null image, drops the event from
                    // filesWithPositions, though its size may already have widened maxWidth and
                    // maxHeight.
                    try {
                        String name = fwe.getFileName();
                        // A millisecond timestamp gives each run a new file name, so cell.tiff
                        // becomes cell.<millis>.png; only a name repeated within the same
                        // millisecond hits the exists check, and then the existing file is reused.
                        String suffix = "." + System.currentTimeMillis();
                        if (name.endsWith(".tiff")) {
                            name = name.substring(0, name.length() - ".tiff".length());
                        }
                        name = name + suffix + ".png";
                        File newFile = new File(outFolder, name);
                        if (image.getWidth() > maxWidth) maxWidth = image.getWidth();
                        if (image.getHeight() > maxHeight) maxHeight = image.getHeight();
                        if (!newFile.exists()) ImageIO.write(image, "png", newFile);
                        // The record keeps the scaled plot position and the image size; imageX and
                        // imageY are filled in later by the placement step.
                        ImageFileWithPosition iwp = new ImageFileWithPosition(x, y, newFile, image.getWidth(), image.getHeight());
                        filesWithPositions.add(iwp);
                    } catch (Exception e) {}
                }
            }
        }
    }
    /**
     * Splits the images at the median by x into left and right halves, then each half at its
     * median by y, with lower y going to top. Odd counts put the extra image on the right or
     * bottom: with 5 images, left gets 2 (1 top, 1 bottom) and right gets 3 (1 top, 2 bottom).
     */
    private void sortImageFilesIntoQuadrants() {
        // sort them all by X and split into left and right halves
        Comparator<ImageFileWithPosition> xComparator = getXComparator();
        Collections.sort(filesWithPositions, xComparator);
        List<ImageFileWithPosition> leftSide = new ArrayList<>();
        List<ImageFileWithPosition> rightSide = new ArrayList<>();
        int half = filesWithPositions.size() / 2;
        for (int i = 0; i < filesWithPositions.size(); i++) {
            if (i < half) leftSide.add(filesWithPositions.get(i));
            else rightSide.add(filesWithPositions.get(i));
        }
        Comparator<ImageFileWithPosition> yComparator = getYComparator();
        List<ImageFileWithPosition> topLeft = new ArrayList<>();
        List<ImageFileWithPosition> topRight = new ArrayList<>();
        List<ImageFileWithPosition> bottomLeft = new ArrayList<>();
        List<ImageFileWithPosition> bottomRight = new ArrayList<>();
        Collections.sort(leftSide, yComparator);
        Collections.sort(rightSide, yComparator);
        half = leftSide.size() / 2;
        for (int i = 0; i < leftSide.size(); i++) {
            if (i < half) topLeft.add(leftSide.get(i));
            else bottomLeft.add(leftSide.get(i));
        }
        half = rightSide.size() / 2;
        for (int i = 0; i < rightSide.size(); i++) {
            if (i < half) topRight.add(rightSide.get(i));
            else bottomRight.add(rightSide.get(i));
        }
        quadrantFiles.put("topLeft", topLeft);
        quadrantFiles.put("bottomLeft", bottomLeft);
        quadrantFiles.put("topRight", topRight);
        quadrantFiles.put("bottomRight", bottomRight);
    }
    /**
     * Places each quarter's images in L-shaped rings around that quarter of the plot, starting a
     * new ring further out each time one fills. A quarter's grid is quadWidth by quadHeight cells
     * of maxWidth by maxHeight pixels, and the numImagesHoriz by numImagesVert cells nearest the
     * plot centre are covered by the plot and stay empty.
     */
    private void repositionQuadrantImageFiles() {
        // Padding is added here because only one of the two paths runs per instance.
        maxWidth += 5;
        maxHeight += 5;
        Dimension dim = getPlotDimension();
        // How many tiles fit across and down half of the padded plot; their product numUnder is
        // the cell count the plot covers in one quarter.
        int numImagesHoriz = (dim.width / 2) / maxWidth;
        int numImagesVert = (dim.height / 2) / maxHeight;
        int numUnder = numImagesHoriz * numImagesVert;
        for (String key : quadKeys) {
            List<ImageFileWithPosition> iwps = quadrantFiles.get(key);
            if (iwps == null) continue;
            int numFilesInQuadrant = iwps.size();
            // The first ring lies one cell beyond the covered block, so it holds (h+1)(v+1) minus
            // hv cells; with h and v both 2 that is 9 minus 4, or 5, and 7 images grow the grid to
            // 4 by 4 for 12.
            int horizSize = numImagesHoriz + 1;
            int vertSize = numImagesVert + 1;
            int capacity = (horizSize * vertSize) - numUnder;
            while (numFilesInQuadrant > capacity) {
                horizSize++;
                vertSize++;
                capacity = (horizSize * vertSize) - numUnder;
            }
            int quadWidth = horizSize;
            int quadHeight = vertSize;
            // Reset to the first ring's size, since the walk compares against the current ring's
            // edge and grows these again as rings fill.
            horizSize = numImagesHoriz + 1;
            vertSize = numImagesVert + 1;

            ImageFileWithPosition[][] quads = new ImageFileWithPosition[quadWidth][quadHeight];
            int curX = 0;
            int curY = 0;
            // Each quarter starts in the ring cell beside the covered block at the plot's centre
            // lines: topLeft just left of it on the bottom row, bottomLeft just below it at the
            // right edge, topRight just above it at the left edge, bottomRight just right of it on
            // the top row.
            switch (key) {
                case "topLeft": {
                    // line up on right edge bottom on bottom of quadrant and work up
                    curX = quadWidth - numImagesHoriz - 1; // increase towards center
                    curY = quadHeight - 1; // decrease going up in left quadrant
                    // Only this case sets the offsets: the ring columns and rows beyond the
                    // covered block, in pixels, plus margins of 100 and 20. topLeft is processed
                    // first, so the other quarters read these values.
                    xOffset = (quadWidth - numImagesHoriz) * maxWidth;
                    yOffset = (quadHeight - numImagesVert) * maxHeight;
                    xOffset += 100;
                    yOffset += 20;
                    Collections.sort(iwps, getXComparator());
                    break;
                }
                case "bottomLeft":  {
                    curX = quadWidth - 1;
                    curY = numImagesVert; // decrease towards center
                    Collections.sort(iwps, getYComparator());
                    break;
                }
                case "topRight": {
                    curY = quadHeight - numImagesVert - 1; // increase towards center
                    Collections.sort(iwps, getXComparator());
                    break;
                }
                case "bottomRight": {
                    curX = numImagesHoriz; // decrease towards center
                    Collections.sort(iwps, getYComparator());
                    break;
                }
            }
            for (ImageFileWithPosition iwp : iwps) {
                if (quads[curX][curY] != null) {
                    System.out.println("ERROR: ImagesFilesWithPositionsInfo overwriting image file location");
                }
                quads[curX][curY] = iwp;
                switch (key) {
                    case "topLeft": {
                        iwp.imageX = (curX * maxWidth);
                        iwp.imageY = (curY * maxHeight);
                        // topLeft climbs the current ring's left column from the bottom, then runs
                        // right along its top row; reaching quadWidth means the ring is full, so
                        // the next ring starts one column further left at the bottom. With a 3 by
                        // 3 grid and numImagesHoriz 2, the cells go (0,2), (0,1), (0,0), (1,0),
                        // (2,0).
                        if (curY == quadHeight - vertSize) {
                            // column done, move right and grow when past the edge
                            curX++;
                            if (curX == quadWidth) {
                                horizSize++;
                                vertSize++;
                                curX = quadWidth - horizSize;
                                curY = quadHeight - 1;
                            }
                        } else {
                            curY--;
                        }
                        break;
                    }
                    case "bottomLeft": {
                        iwp.imageX = curX * maxWidth;
                        // Bottom quarters are shifted down by yOffset, a 50-pixel gap and half the
                        // padded plot height, because their grid rows begin below the plot's
                        // midline.
                        iwp.imageY = (curY * maxHeight) + yOffset + 50 + (dim.height / 2);
                        // bottomLeft runs left along the ring's row below the block, then up its
                        // left column to row 0, then starts the next ring one row lower at the
                        // right edge.
                        if (curX == quadWidth - horizSize) {
                            // next left-most needs to grow to make room
                            curY--;
                            if (curY < 0) {
                                horizSize++;
                                vertSize++;
                                curX = quadWidth - 1;
                                curY = vertSize - 1;
                            }
                        } else {
                            curX--;
                        }
                        break;
                    }
                    case "topRight": {
                        // Right quarters are shifted by xOffset and half the padded plot width.
                        iwp.imageX = (curX * maxWidth) + xOffset + (dim.width / 2);
                        iwp.imageY = (curY * maxHeight);
                        // topRight runs right along the ring's row above the block, then down its
                        // right column to the last row, then starts the next ring one row higher
                        // at the left edge.
                        if (curX == horizSize - 1) {
                            // next top needs to grow to make room?
                            curY++;
                            if (curY == quadHeight) {
                                horizSize++;
                                vertSize++;
                                curX = 0;
                                curY = quadHeight - vertSize;
                            }
                        } else {
                            curX++;
                        }
                        break;
                    }
                    case "bottomRight": {
                        iwp.imageX = (curX * maxWidth) + xOffset + (dim.width / 2);
                        iwp.imageY = (curY * maxHeight) + yOffset + 50 + (dim.height / 2);
                        // bottomRight runs down the ring's right column, then left along its
                        // bottom row to column 0, then starts the next ring one column further
                        // right at the top.
                        if (curY == vertSize - 1) {
                            // next right needs to grow to make room?
                            curX--;
                            if (curX < 0) {
                                horizSize++;
                                vertSize++;
                                curX = horizSize - 1;
                                curY = 0;
                            }
                        } else {
                            curY++;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Integer mean of all event positions, used as the apex of the diagonal wedges; it divides by
     * the file count, so an empty set returns the origin instead.
     */
    private Point getCentroid() {
        int centroidX = 0;
        int centroidY = 0;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (ImageFileWithPosition iwp : filesWithPositions) {
            centroidX += iwp.x;
            centroidY += iwp.y;
            if (iwp.x > maxX) maxX = iwp.x;
            if (iwp.y > maxY) maxY = iwp.y;
        }
        if (filesWithPositions.isEmpty()) return new Point(0, 0);
        // Integer division truncates, so x values 1 and 2 give a centroid x of 1.
        centroidX /= filesWithPositions.size();
        centroidY /= filesWithPositions.size();
        return new Point(centroidX, centroidY);
    }
    /**
     * Assigns each image to the wedge between two consecutive lines from the centroid to the frame
     * corners: top lies between the top-left and top-right lines, followed on screen clockwise by
     * right, bottom and left. Each wedge is then sorted along its plot edge, top and bottom by x
     * and left and right by y.
     */
    private void sortImageFilesIntoDiagonalQuadrants() {
        Point centroid = getCentroid();
        CoordinateTransformer ct = mouser.controller.getCoordinateTransformer();
        Dimension dim = ct.getFrameDimension();
        Pair<Point,Point>[] diagLines = new Pair[4]; // lines from the centroid to each corner
        Point topLeft = new Point(0,0);
        Point topRight = new Point(dim.width,0);
        Point bottomRight = new Point(dim.width, dim.height);
        Point bottomLeft = new Point(0,dim.height);
        diagLines[0] = new Pair(centroid, topLeft);
        diagLines[1] = new Pair(centroid, topRight);
        diagLines[2] = new Pair(centroid, bottomRight);
        diagLines[3] = new Pair(centroid, bottomLeft);
        List<ImageFileWithPosition> top = new ArrayList<>();
        List<ImageFileWithPosition> bottom = new ArrayList<>();
        List<ImageFileWithPosition> left = new ArrayList<>();
        List<ImageFileWithPosition> right = new ArrayList<>();
        for (ImageFileWithPosition iwp : filesWithPositions) {
            Point iPoint = new Point(iwp.x, iwp.y);
            String[] keys = { "top", "right", "bottom", "left" };
            for (int i = 0; i < diagLines.length; i++) {
                // Wraps so the last wedge, left, pairs the bottom-left line with the top-left
                // line.
                int next = i == diagLines.length - 1 ? 0 : i+1;
                Pair<Point,Point> line1 = diagLines[i];
                Pair<Point,Point> line2 = diagLines[next];
                // A point exactly on a line gives zero and fails both strict tests, so it joins no
                // wedge and gets no position; a point at the centroid joins the first wedge.
                boolean isBetweenLines = calculate(iPoint, line1, line2) || (i == 0 && iPoint.equals(centroid));
                if (isBetweenLines) {
                    switch(keys[i]) {
                        case "top": {
                            top.add(iwp);
                            break;
                        }
                        case "bottom": {
                            bottom.add(iwp);
                            break;
                        }
                        case "left": {
                            left.add(iwp);
                            break;
                        }
                        case "right": {
                            right.add(iwp);
                            break;
                        }
                    }
                }
            }
        }
        Comparator<ImageFileWithPosition> xComparator = getXComparator();
        Comparator<ImageFileWithPosition> yComparator = getYComparator();
        Collections.sort(top, xComparator);
        Collections.sort(bottom, xComparator);
        Collections.sort(left, yComparator);
        Collections.sort(right, yComparator);
        quadrantFiles.put("top", top);
        quadrantFiles.put("bottom", bottom);
        quadrantFiles.put("left", left);
        quadrantFiles.put("right", right);
    }
    /**
     * True when pt lies strictly on the positive side of line1 and the negative side of line2,
     * judged by the sign of the cross product of each line's direction with the vector from its
     * start to pt. With centroid (50,50), corners (0,0) and (100,0) and pt (50,10), the values are
     * 2000 and -2000, so the point falls in the top wedge.
     */
    private boolean calculate(Point pt,
                              Pair<Point,Point> line1, Pair<Point, Point> line2) {
        int x2 = pt.x;
        int y2 = pt.y;

        int diagA_X1 = line1.getKey().x;
        int diagA_Y1 = line1.getKey().y;
        int diagA_X2 = line1.getValue().x;
        int diagA_Y2 = line1.getValue().y;
        int diagB_X1 = line2.getKey().x;
        int diagB_Y1 = line2.getKey().y;
        int diagB_X2 = line2.getValue().x;
        int diagB_Y2 = line2.getValue().y;

        // The products are computed in int and only then widened to double.
        double horizValue = (diagA_X2 - diagA_X1)*(y2 - diagA_Y1) - (x2 - diagA_X1)*(diagA_Y2 - diagA_Y1);
        double vertValue = (diagB_X2 - diagB_X1)*(y2 - diagB_Y1) - (x2 - diagB_X1)*(diagB_Y2 - diagB_Y1);
        if (BD_CellView_Lens.debug) System.out.println("calculate horizValue=" + (horizValue>0) + " vertValue=" + (vertValue>0));
        if (horizValue > 0 && vertValue < 0) return true;
        else return false;
    }
    /**
     * Builds one section grid per wedge, then sets the offsets from the left grid's column count
     * and the top grid's row count so the plot sits just right of the left images and just below
     * the top ones. Only after that can positionImages run, since it reads xOffset and yOffset.
     */
    private void repositionDiagonalQuadrantImageFiles() {
        maxWidth += 5;
        maxHeight += 5;
        for (String key : quadKeys) {
            List<ImageFileWithPosition> iwps = quadrantFiles.get(key);
            if (iwps == null) continue;
            ImagePositionSection section = new ImagePositionSection(key, iwps);
            sections.put(key, section);
        }
        ImagePositionSection topSection = sections.get("top");
        ImagePositionSection leftSection = sections.get("left");
        // left and top are always present because the diagonal sort stores all four lists, even
        // empty ones, and an empty list still gets a grid with one row.
        xOffset = leftSection.imagesMatrix.length * maxWidth;
        yOffset = topSection.imagesMatrix[0].length * maxHeight;
        xOffset += 10;
        yOffset += 20;
        for (String key : quadKeys) {
            ImagePositionSection section = sections.get(key);
            if (section == null) continue;
            section.positionImages();
        }
    }
    /**
     * Gray for any key not listed; top and topLeft share red, bottom and bottomLeft blue, left and
     * topRight green, right and bottomRight orange.
     */
    public Color getColorForKey(String key) {
        Color color = Color.gray;
        switch(key) {
            case "topLeft": color = Color.red; break;
            case "bottomLeft": color = Color.blue; break;
            case "topRight": color = Color.green; break;
            case "bottomRight": color = Color.orange; break;
            case "top": color = Color.red; break;
            case "bottom": color = Color.blue; break;
            case "left": color = Color.green; break;
            case "right": color = Color.orange; break;
        }
        return color;
    }
    /**
     * Grid of images for one wedge beside one plot edge. Top and bottom grids are as wide as the
     * padded plot fits tiles, left and right grids as tall, and the other dimension grows with the
     * image count. The constructor fills the grid; positionImages turns cells into pixels once the
     * outer offsets are set.
     */
    public class ImagePositionSection {
        public String key; // left, right, top, bottom
        public List<ImageFileWithPosition> imagesWithPositions;
        public ImageFileWithPosition[][] imagesMatrix;
        public int currentX, currentY;
        /**
         * Moves to the next cell, filling outward from the plot: left goes down a column and then
         * one column left, right goes down and then right, top goes along a row and then one row
         * up, bottom goes along and then down. Returns false once the index leaves the grid.
         */
        private boolean incrementNextIndex() {
            switch(key) {
                case "left": {
                    currentY++;
                    if (currentY == imagesMatrix[0].length) {
                        currentX--;
                        currentY = 0;
                    }
                    break;
                }
                case "right": {
                    currentY++;
                    if (currentY == imagesMatrix[0].length) {
                        currentX++;
                        currentY = 0;
                    }
                    break;
                }
                case "top": {
                    currentX++;
                    if (currentX == imagesMatrix.length) {
                        currentX = 0;
                        currentY--;
                    }
                    break;
                }
                case "bottom": {
                    currentX++;
                    if (currentX == imagesMatrix.length) {
                        currentX = 0;
                        currentY++;
                    }
                    break;
                }
            }
            if (currentX < 0 || currentX >= imagesMatrix.length) return false;
            if (currentY < 0 || currentY >= imagesMatrix[0].length) return false;
            return true;
        }
        /**
         * Fill order follows the order of iwps, which the diagonal sort has already sorted along
         * the plot edge.
         */
        public ImagePositionSection(String k, List<ImageFileWithPosition> iwps) {
            key = k;
            imagesWithPositions = iwps;
            createImagesMatrix();
        }
        /**
         * For top and bottom, the columns are the tiles that fit across the padded plot and the
         * rows are the image count divided by that, rounded up; left and right swap the roles. A
         * 600-pixel width, 105-pixel tiles and 12 images give 5 columns and 3 rows.
         */
        private void createImagesMatrix() {
            Dimension dim = getPlotDimension();
            int numImagesHoriz = dim.width / maxWidth;
            // Forced to at least one, so a tile wider than the plot does not cause a division by
            // zero below.
            if (numImagesHoriz == 0) numImagesHoriz = 1;
            int numImagesVert = dim.height / maxHeight;
            if (numImagesVert == 0) numImagesVert = 1;
            int sz = imagesWithPositions.size();
            int horizSize = numImagesHoriz;
            int vertSize = numImagesVert;
            if (isHorizontal()) {
                vertSize = sz / numImagesHoriz;
                if ((horizSize * vertSize) < sz) vertSize++;
                // With fewer images than columns the row count becomes the image count; 10 columns
                // and 3 images give 3 rows.
                if ((horizSize * vertSize) > sz && vertSize == 1) {
                    vertSize = sz;
                }
                // An empty list leaves zero rows here, so one row is forced and imagesMatrix[0]
                // still exists.
                if (vertSize == 0) vertSize = 1;
                if ("top".equals(key)) {
                    currentX = 0;
                    // top starts on its last row, the one next to the plot; bottom starts on row
                    // 0.
                    currentY = vertSize - 1;
                } else { // bottom
                    currentX = 0;
                    currentY = 0;
                }
                // Fewer images than columns are centred: 10 columns and 3 images start at column
                // 3.
                if (sz < numImagesHoriz) {
                    currentX = (numImagesHoriz - sz) / 2;
                }
            } else { // vertical
                horizSize = sz / numImagesVert;
                if ((horizSize * vertSize) < sz) horizSize++;
                if ((horizSize * vertSize) > sz && horizSize == 1) {
                    horizSize = sz;
                }
                if (horizSize == 0) horizSize = 1;
                if ("left".equals(key)) {
                    // left starts in its last column, the one next to the plot; the vertical
                    // sizing mirrors the horizontal case.
                    currentX = horizSize - 1;
                    currentY = 0;
                } else { // right
                    currentX = 0;
                    currentY = 0;
                }
                if (sz < numImagesVert) {
                    currentY = (numImagesVert - sz) / 2;
                }
            }
            imagesMatrix = new ImageFileWithPosition[horizSize][vertSize];
            // Filling stops once incrementNextIndex leaves the grid, so any images past its end
            // get no cell.
            for (ImageFileWithPosition ifwp : imagesWithPositions) {
                imagesMatrix[currentX][currentY] = ifwp;
                if (!incrementNextIndex()) break;
            }
            if (BD_CellView_Lens.debug) System.out.println(key + " matrix is " + imagesMatrix.length + "," + imagesMatrix[0].length + " for size " + imagesWithPositions.size());
        }
        /**
         * Converts each filled cell to layout pixels around the plot, whose corner is at (xOffset,
         * yOffset) and whose size is the padded plot dimension.
         */
        private void positionImages() {
            Dimension dim = getPlotDimension();
            for (int x = 0; x < imagesMatrix.length; x++) {
                for (int y = 0; y < imagesMatrix[x].length; y++) {
                    ImageFileWithPosition ifwp = imagesMatrix[x][y];
                    if (ifwp == null) continue;
                    switch(key) {
                        case "top": {
                            ifwp.imageX = xOffset + (x * maxWidth);
                            // Rows are counted back from the plot: with 2 rows, row 1 sits one
                            // tile above yOffset and row 0 two tiles above.
                            int yy = imagesMatrix[0].length - y;
                            ifwp.imageY = yOffset - (yy * maxHeight);
                            break;
                        }
                        case "bottom": {
                            ifwp.imageX = xOffset + (x * maxWidth);
                            // Bottom rows start just under the padded plot height.
                            ifwp.imageY = yOffset + dim.height + (y * maxHeight);
                            break;
                        }
                        case "left": {
                            // Mirrors the top case: the last column sits one tile left of xOffset.
                            int xx = imagesMatrix.length - x;
                            ifwp.imageX = xOffset - (xx * maxWidth);
                            ifwp.imageY = yOffset + (y * maxHeight);
                            break;
                        }
                        case "right": {
                            ifwp.imageX = dim.width + xOffset + (x * maxWidth);
                            ifwp.imageY = yOffset + (y * maxHeight);
                            break;
                        }
                    }
                }
            }
        }
        public boolean isHorizontal() {
            return "top".equals(key) || "bottom".equals(key);
        }
        public boolean isVertical() {
            return "left".equals(key) || "right".equals(key);
        }
    }
    /**
     * Orders by x, then y, then file path, so images at equal positions still sort in a fixed
     * order.
     */
    private Comparator<ImageFileWithPosition> getXComparator() {
        Comparator<ImageFileWithPosition> xComparator = new Comparator<ImageFileWithPosition>() {
            @Override
            public int compare(ImageFileWithPosition o1, ImageFileWithPosition o2) {
                int result = Integer.compare(o1.x, o2.x);
                if (result == 0) result = Integer.compare(o1.y, o2.y);
                if (result == 0) result = o1.imageFile.compareTo(o2.imageFile);
                return result;
            }
        };
        return xComparator;
    }
    /**
     * Same as getXComparator with y compared first.
     */
    private Comparator<ImageFileWithPosition> getYComparator() {
        Comparator<ImageFileWithPosition> yComparator = new Comparator<ImageFileWithPosition>() {
            @Override
            public int compare(ImageFileWithPosition o1, ImageFileWithPosition o2) {
                int result = Integer.compare(o1.y, o2.y);
                if (result == 0) result = Integer.compare(o1.x, o2.x);
                if (result == 0) result = o1.imageFile.compareTo(o2.imageFile);
                return result;
            }
        };
        return yComparator;
    }

    /**
     * Frame size plus 100 pixels in each direction, used as the plot's footprint by both layouts.
     */
    private Dimension getPlotDimension() {
        CoordinateTransformer ct = mouser.controller.getCoordinateTransformer();
        Dimension dim = ct.getFrameDimension();
        int dimWidth = dim.width;
        int dimHeight = dim.height;
        dimWidth += 100;
        dimHeight += 100;
        return new Dimension(dimWidth, dimHeight);
    }
}
