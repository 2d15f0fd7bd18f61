/*
 * Places images and population charts into new layouts of a workspace's layout editor, and shows
 * or hides that editor. The addImageToLE overloads all delegate to addImagesToLE with two columns,
 * the layout shown and no row wrapping. The single-file form without a name uses
 * StringUtils.getSaltString(4) as the layout name. addAppNodes builds a chart with axes and a
 * visible legend for each population node on a column grid.
 */
package com.fensaza.plugins.cba.utilities;

import com.treestar.fensaza.application.leditor.LEditor;
import com.treestar.fensaza.application.leditor.Layout;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.charting.FigChartBox;
import com.treestar.fensaza.charting.LEChartController;
import com.treestar.fensaza.core.GraphSpec;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.layout.editor.Editor;
import com.treestar.layout.editor.LayoutEditor;
import com.treestar.layout.presentation.Fig;
import com.treestar.layout.presentation.FigFactory;
import com.treestar.layout.presentation.FigList;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.xml.SElement;

import java.awt.Point;
import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class LayoutEditorUtils {
    public static void addImageToLE(File imageFile, Workspace workspace) {
        List<File> imageList = new ArrayList<>();
        String layoutName = StringUtils.getSaltString(4);
        imageList.add(imageFile);
        addImagesToLE(imageList, workspace, layoutName, 2, true, false);
    }

    public static void addImageToLE(File imageFile, Workspace workspace, String layoutName) {
        List<File> imageList = new ArrayList<>();
        imageList.add(imageFile);
        addImagesToLE(imageList, workspace, layoutName, 2, true,  false);
    }
    
    public static void addImageToLE(List<File> imageFile, Workspace workspace, String layoutName) {
        addImagesToLE(imageFile, workspace, layoutName, 2, true, false);
    }

    /**
     * Reaches the editor through the sample of the query element, so that sample and its workspace
     * must exist.
     */
    public static boolean showLE(SElement sElement) {
        LEditor layoutEditor = FJPluginHelper.getSample(sElement).getWorkspace().getLayoutEditor();
        if(layoutEditor != null) {
            layoutEditor.show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows the layout editor
     * @param layoutEditor layout editor to show
     * @return true if the layout editor was shown
     */
    public static boolean showLE(LEditor layoutEditor) {
        if(layoutEditor != null) {
            layoutEditor.show();
            return true;
        } else {
            return false;
        }
    }


    /**
     * Shows the layout editor
     * @param workspace workspace owning the layout editor
     * @return true if the layout editor was shown
     */
    public static boolean showLE(Workspace workspace) {
        LEditor layoutEditor = workspace.getLayoutEditor();
        if(layoutEditor != null) {
            layoutEditor.show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hides the layout editor
     * @param workspace workspace owning the layout editor
     * @return true if the layout editor was hidden
     */
    public static boolean hideLE(Workspace workspace) {
        LEditor layoutEditor = workspace.getLayoutEditor();
        if(layoutEditor != null) {
            layoutEditor.hide();
            return true;


        } else {
            return false;
        }
    }

    /**
     * Adds images to the LE
     *
     * @param imageFiles Image file list
     * @param workspace Workspace reference
     * @param layoutName String layout name
     * @param maxColumns Max columns per row
     * @param showLayout Whether to show layout after (true), or not (false)
     * @param addRows Whether to wrap images into new rows after maxColumns
     * @return true if at least one image was added
     */
    public static boolean addImagesToLE(List<File> imageFiles, Workspace workspace, String layoutName, int maxColumns, boolean showLayout, boolean addRows) {
        // The editor is hidden while images are placed and shown again only when showLayout is
        // true; otherwise it stays hidden after the call.
        LEditor layoutEditor = workspace.getLayoutEditor();
        hideLE(workspace);

        // The new template is named, and its page breaks and grid are turned off, before any image
        // goes in.
        Layout layout = layoutEditor.doNewTemplate();
        layout.setName(layoutName);
        layout.setShowPageBreaks(false);
        layout.setShowGrid(false);

        int y = 0;
        int x = 0;
        boolean added = false;
        for(int i = 0; i < imageFiles.size(); i++) {
            if(imageFiles.get(i).exists()) {
                // Each image gets a 500 by 525 cell, and its offsets come from the position before
                // x and y advance. Without addRows, all images sit in one row. With addRows, a row
                // holds maxColumns + 1 images, e.g. maxColumns 2 places three images at x 0, 500
                // and 1000 before moving to y 525. Missing files do not advance the position.
                int xOffset = 500 * x;
                int yOffset = 525 * y;

                if(addRows) {
                    if (x == maxColumns) {
                        x = 0;
                        y += 1;
                    } else {
                        x += 1;
                    }
                } else {
                    x++;
                }
                // A URL error skips that image silently but still counts it as added.
                try {
                    layoutEditor.addImageUrl(new Point(xOffset, yOffset), imageFiles.get(i).getAbsoluteFile().toURL());

                } catch (MalformedURLException e) {

                }
                added = true;
            } else {
                System.out.println("Could not find image " + imageFiles.get(i).getAbsolutePath());
            }
        }

        if(showLayout) {
            layoutEditor.show();
        }

        // False when the list is empty or none of the files exist.
        return added;
    }

    /**
     * Puts one chart per node on a grid of 400-pixel cells starting at (100, 75), wrapping after
     * columns charts; e.g. with columns 2 the third node goes to (100, 475).
     */
    public static void addAppNodes(Workspace workspace, String layoutName, List<PopNode> popNodes, int columns) {
        LEditor layoutEditor = workspace.getLayoutEditor();
        LayoutEditor editor = layoutEditor.getEditor();
        Layout layout = layoutEditor.doNewTemplate();

        // A null name is replaced by StringUtils.getSaltString(4).
        if (layoutName == null) {
            layoutName = StringUtils.getSaltString(4);
        }


        layout.setName(layoutName);
        layout.setShowPageBreaks(false);
        layout.setShowGrid(false);

        int row = 0;
        int col = 0;
        int xOffset = 100;
        int yOffset = 75;
        // Charts are collected here and added to the layout in one addAll after the loop.
        FigList figList = new FigList(new Fig[0]);
        for(PopNode node: popNodes) {
            LEChartController newController = new LEChartController(editor, node);
            Point location = new Point(col * 400 + xOffset, 400 * row + yOffset);
            GraphSpec graphSpec = node.getGraphSpec();
            FigChartBox box = FigFactory.makeLEChartWithAxis(location, newController, node, editor, graphSpec);
            box.getLEChart().getLegend().setDisplayed(true);
            col++;
            if(col>=columns) {
                row++;
                col = 0;
            }
            box.setLocation(location);
            box.repaint();
            figList.add(box);
        }

        layout.getFigList().addAll(figList);

        editor.repaint();
        layoutEditor.repaint();
        layoutEditor.show();
        // After the editor is shown, the template is duplicated, the template named layoutName is
        // deleted, and the kept layout object is renamed back to layoutName.
        layoutEditor.doDuplicateTemplate();
        layoutEditor.deleteTemplate(layoutName);
        layout.setName(layoutName);
    }
}
