/*
 * Places content into the workspace's Layout Editor: image files laid out on a grid in a fresh
 * layout, or population charts arranged in columns, plus helpers that show or hide the editor.
 * Both placement paths create a new layout with doNewTemplate and then add items through the
 * editor. The three addImageToLE overloads all delegate to addImagesToLE with two columns, showing
 * the layout and no row wrapping.
 */
package com.fensaza.plugins.vdj.utilities;

import com.fensaza.plugins.cba.utilities.StringUtils;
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

    public LayoutEditorUtils() {

    }

    /**
     * Adds the image to a new layout with a random name.
     */
    public static void addImageToLE(File imageFile, Workspace workspace) {
        List<File> imageList = new ArrayList<>();
        String layoutName = StringUtils.getSaltString(4);
        imageList.add(imageFile);
        LayoutEditorUtils.addImagesToLE(imageList, workspace, layoutName, 2, true, false);
    }

    public static void addImageToLE(File imageFile, Workspace workspace, String layoutName) {
        List<File> imageList = new ArrayList<>();
        imageList.add(imageFile);
        LayoutEditorUtils.addImagesToLE(imageList, workspace, layoutName, 2, true, false);
    }

    public static void addImageToLE(List<File> imageFile, Workspace workspace, String layoutName) {
        LayoutEditorUtils.addImagesToLE(imageFile, workspace, layoutName, 2, true, false);
    }

    /**
     * Reaches the editor through the sample of the query element; returns false only when the
     * workspace has no layout editor.
     */
    public static boolean showLE(SElement s0) {
        // open Layout Editor
        LEditor layoutEditor = FJPluginHelper.getSample(s0).getWorkspace().getLayoutEditor();
        if (layoutEditor != null) {
            layoutEditor.show();
            return true;
        }
        return false;
    }

    public static boolean showLE(LEditor layoutEditor) {
        if (layoutEditor != null) {
            layoutEditor.show();
            return true;
        }
        return false;

    }

    public static boolean showLE(Workspace workspace) {
        LEditor layoutEditor = workspace.getLayoutEditor();
        if (layoutEditor != null) {
            layoutEditor.show();
            return true;
        }
        return false;
    }

    /**
     * Hide LE on demand.
     */
    public static boolean hideLE(Workspace workspace) {
        LEditor layoutEditor = workspace.getLayoutEditor();
        if (layoutEditor != null) {
            layoutEditor.hide();
            return true;
        }
        return false;
    }

    /**
     * 
     * @param imageFiles
     * @param workspace
     * @param newLayoutName : name of the new layout
     * @param maxImageColumns : number of columns before a new row is started
     * @param showLayout : shows the layout when done
     * @param addRows : wraps images into rows, otherwise all images are placed in one row
     * @return true if at least one image has been added
     */
    public static boolean addImagesToLE(List<File> imageFiles, Workspace workspace, String newLayoutName, int maxImageColumns, boolean showLayout, boolean addRows) {

        LEditor layoutEditor = workspace.getLayoutEditor();
        // The editor stays hidden while the layout is built and is shown again only when
        // showLayout is true.
        LayoutEditorUtils.hideLE(workspace);
        Layout newTemplate = layoutEditor.doNewTemplate();

        newTemplate.setName(newLayoutName);
        newTemplate.setShowPageBreaks(false);
        newTemplate.setShowGrid(false);

        // add the images to the LE
        int y = 0;
        int x = 0;
        boolean added = false;
        // Images sit on a 500 by 525 grid, with offsets taken before x advances. With addRows, x
        // wraps only after reaching maxImageColumns, so a row holds maxImageColumns + 1 images:
        // for 2, images land at x 0, 500 and 1000, and the fourth starts the next row at (0, 525).
        // Without addRows every image goes into one row.
        for (int i = 0; i < imageFiles.size(); i++) {
            // Missing files are skipped without taking a grid slot.
            if (!imageFiles.get(i).exists()) {
                System.out.println("Could not find image " + imageFiles.get(i).getAbsolutePath());
                continue;
            }
            int xOffset = 500 * x;
            int yOffset = 525 * y;
            if (addRows) {
               if (x == maxImageColumns) {
                    x = 0;
                    y++;
                } else {
                    x++;
                }                
            }
            else {
                x++;
            }
            try {
                layoutEditor.addImageUrl(new Point(xOffset, yOffset), imageFiles.get(i).getAbsoluteFile().toURL());
            } catch (MalformedURLException ex) {

            }
            // added is set even when the URL cannot be formed, so true means an existing file was
            // found rather than that an image was placed.
            added = true;
        }
        if (showLayout) {
            layoutEditor.show();
        }
        return added;
    }

    /**
     * Creates a chart with axes and a visible legend for each population and places the charts 400
     * apart from (100, 75), starting a new row after the given number of columns; a column count
     * of zero or less gives one chart per row. A null layout name is replaced by a salt string.
     */
    public static void addAppNodes(Workspace workspace, String newLayoutName, List<PopNode> popNodes, int columns) {
        LEditor layoutEditor = workspace.getLayoutEditor();

        LayoutEditor editor = layoutEditor.getEditor();
        Layout newTemplate = layoutEditor.doNewTemplate();
        if (newLayoutName == null) {
            newLayoutName = StringUtils.getSaltString(4);
        }
        newTemplate.setName(newLayoutName);
        newTemplate.setShowPageBreaks(false);
        newTemplate.setShowGrid(false);

        int xOffset = 100;
        int yOffset = 75;

        int row = 0;
        int col = 0;
        FigList figList = new FigList(new Fig[0]);
        for (PopNode node : popNodes) {
            LEChartController newController = new LEChartController(editor, node);
            Point location = new Point(xOffset + (col * 400), yOffset + (row * 400));
            GraphSpec graphSpec = node.getGraphSpec();
            FigChartBox box = FigFactory.makeLEChartWithAxis(location, newController, node, editor, graphSpec);
            box.getLEChart().getLegend().setDisplayed(true);

            col++;
            if (col >= columns) {
                row++;
                col = 0;
            }

            box.setLocation(location);
            box.repaint();
            figList.add(box);
        }
        newTemplate.getFigList().addAll(figList);
        editor.repaint();

        layoutEditor.repaint();
        layoutEditor.show();
        // After the editor is shown, the template is duplicated, the one named newLayoutName is
        // deleted and the template object built here is renamed to that name again.
        layoutEditor.doDuplicateTemplate();
        layoutEditor.deleteTemplate(newLayoutName);
        newTemplate.setName(newLayoutName);
    }

}
