/*
 * Static helpers for a plugin's Swing dialogs and for placing graphs in the workspace layout
 * editor. The size constants shape labels and tooltips, makeHTMPar builds the HTML tooltips, and
 * addGBC builds the GridBagConstraints that each row builder passes when it adds a label and a
 * field to the caller's panel. UniParameterSelector shows a parameter list in a JList and writes
 * the selection back into that list. addFigureToLE and addFiguresToLE open a graph window per
 * entry, pause, then add a graph figure to a layout at a grid position taken from running column
 * and row counters.
 */
package com.fensaza.plugins.StainIndex;

import com.treestar.fensaza.application.graphwindow.gatewindow.GateWinController;
import com.treestar.fensaza.application.leditor.LEditor;
import com.treestar.fensaza.application.leditor.Layout;
import com.treestar.fensaza.application.workspace.manager.FJApplication;
import com.treestar.fensaza.core.GraphSpec;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.fensaza.core.nodes.GraphNode;
import com.treestar.fensaza.core.nodes.NodeList;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.templating.ExternalPopNode;
import com.treestar.fensaza.engine.EngineManager;
import com.treestar.lib.explorer.TemplateChangeEvent;
import com.treestar.lib.fjml.types.DisplayType;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.HBox;
import com.treestar.lib.gui.numberfields.IntlFormatter;
import com.treestar.lib.gui.numberfields.RangedDoubleTextField;
import com.treestar.lib.gui.numberfields.RangedIntegerTextField;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.xml.SElement;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

public class UtilitiesIJT {

    public static final int fixedToolTipW = 300; // html linebreaks for tooltip in G/UI
    public static final int labelW = 400; // label width for G/UI
    public static final int labelH = 25; // label height for G/UI
    /**
     * Text placed between htmlTooltipPref and htmlTooltipSuff becomes an HTML paragraph of width
     * fixedToolTipW, which makes Swing wrap the tooltip at that width.
     */
    public static final String htmlTooltipPref = "<html><p width=\"" + fixedToolTipW + "\">";
    public static final String htmlTooltipSuff = "</p></html>";

    public static boolean isWindows() {
        if (EngineManager.isWindows()) {
            return true;
        }
        return false;
    }

    public static boolean isSeqGeq() {
        // The null checks come first, so a missing application instance or name gives false
        // instead of an exception; the name test ignores letter case.
        if (FJApplication.getInstance() != null && FJApplication.getInstance().getAppName() != null &&
                FJApplication.getInstance().getAppName().toLowerCase().contains("seqgeq")) {
            return true;
        }
        return false;
    }

    public static String makeHTMPar(String text, int width, int size, String align, boolean bold) {
        // Width and font size are in pixels, and bold wraps the text in b tags; e.g. text "Hi",
        // width 100, size 9, align "left", bold false gives <html><p style="width: 100px;"
        // style="font-size:9px" text-align:"left">Hi</p></html>.
        String ret = "<html><p" + " style=\"width: " + width + "px;\" " + "style=\"font-size:" + size + "px\" "
                + "text-align:\""+ align + "\">";
        if (bold) {
            ret = ret + "<b>";
        }
        ret = ret + text;
        if (bold) {
            ret = ret + "</b>";
        }
        ret = ret + "</p></html>";
        return ret;
    }

    // for FJLabel text link labels
    public static FJLabel makeCLink(String html, FJLabel wrapper) {
        String htmlShort = html.replace("https://", "").replace("http://", "").replace("mailto:", "");
        FJLabel CLink = new FJLabel(htmlShort);

        CLink.setForeground(Color.BLUE.darker());
        CLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // On hover the text becomes an HTML anchor so it looks like a link, and on exit it returns
        // to the short text; a click opens html as a URI in the desktop browser, and a bad URI or
        // a browse failure is only printed.
        CLink.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(html));
                } catch (IOException | URISyntaxException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                CLink.setText("<html><a href=\'" + html + "\'>" + htmlShort + "</a></html>");
            }

            @Override
            public void mouseExited(MouseEvent e) {
                CLink.setText(htmlShort);
            }
        });
        return CLink;
    }

    public static void chromeBeeZee(URL yoURL) {
        try {
            // A non-Windows system runs /usr/bin/open with a Chrome application bundle path, while
            // Windows runs cmd's start command with chrome and the URL; a failure to start the
            // process is printed, not thrown.
            if (!UtilitiesIJT.isWindows()){
                Runtime rt = Runtime.getRuntime();
                String[] cmd = new String[]{"/usr/bin/open","-a", "/Applications/Google Chrome.app",yoURL.toString()};
                rt.exec(cmd);
            }
            else {
                Runtime.getRuntime().exec(new String[]{"cmd","/c","start chrome " + yoURL.toString()});
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * currGY is the row and horizonal the column; align is stored as the fill value, and anchor,
     * insets and gridheight keep the GridBagConstraints defaults.
     */
    public static GridBagConstraints addGBC(int currGY, int horizonal, int width, double x, double y, int align) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = horizonal; gbc.gridy = currGY;
        gbc.gridwidth = width;
        gbc.fill = align;
        gbc.weightx = x; gbc.weighty = y;

        return gbc;
    }

    public static String FJParSetter(JList parList, String parVar){
        // Returns the last selected entry, cut at its first " :: " when that separator is not at
        // position 0; e.g. a selection of "FSC-A :: size" and "CD4" returns "CD4", and "FSC-A ::
        // size" alone returns "FSC-A". With nothing selected, parVar comes back unchanged.
        for (Object obj: parList.getSelectedValuesList()) {
            String parName = obj+"";
            int parDescIndex = parName.indexOf(" :: ");
            if (parDescIndex > 0) {
                parName = parName.substring(0, parDescIndex);
            }
            parVar = parName;
        }
        return parVar;
    }

    public static JPanel universalStdParamSelector(SElement el, ListModel model, JList FJParNamList, List<String> parameterNames, int width, int height){
        JPanel parPane = null;
        // model must be a DefaultListModel or the cast throws, and the names show only if
        // FJParNamList is backed by model, because only the list is wrapped. The scroll pane is
        // fixed at 350 by 150 and allows several parameters to be selected.
        for ( Object param : parameterNames ) {
            ((DefaultListModel) model).addElement(param);
        }
        FJParNamList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JScrollPane FJpane = new JScrollPane(FJParNamList);
        GuiFactory.setSizes(FJpane,new Dimension(350,150));
        FJpane.setAlignmentX(Component.LEFT_ALIGNMENT);
        parPane = new JPanel();
        parPane.add(FJpane);
        return parPane;
    }

    public static JPanel universalSingleParamSelector(SElement el, ListModel model, JList FJParNamList, List<String> parameterNames, int Width){
        JPanel parPane = null;
        for ( Object param : parameterNames ) {
            ((DefaultListModel) model).addElement(param);
        }
        // Same as universalStdParamSelector, except that only one parameter can be selected and
        // the scroll pane is 300 by 150.
        FJParNamList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane FJpane = new JScrollPane(FJParNamList);
        GuiFactory.setSizes(FJpane,new Dimension(300,150));
        FJpane.setAlignmentX(Component.LEFT_ALIGNMENT);
        parPane = new JPanel();
        parPane.add(FJpane);
        return parPane;
    }

    public static JComboBox<String> fjSeListBox(JPanel home, int curGy, String[] stArrayList, String label, String toolTip, int horizontal) {
        FJLabel fjLabel = new FJLabel(label);

        JComboBox<String> fjSeListBox = new JComboBox<String>(stArrayList);
        // Setting index 0 requires stArrayList to have at least one entry; the label and the combo
        // box sit in one HBox at row curGy and column horizontal.
        fjSeListBox.setSelectedIndex(0);
        fjSeListBox.setToolTipText(UtilitiesIJT.makeHTMPar(toolTip,100,9,"left", false));
        fjLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        fjLabel.setSize(90,labelH);
        GuiFactory.setSizes(fjLabel,new Dimension(labelW/4,labelH));

        GuiFactory.setSizes(fjSeListBox,new Dimension(labelW,labelH));
        home.add(new HBox(fjLabel, fjSeListBox), addGBC(curGy, horizontal, 1, 0.3, 0, GridBagConstraints.WEST));
        fjSeListBox.addActionListener(fjSeListBox);

        return fjSeListBox;
    }

    /**
     * The min and max bounds go to RangedIntegerTextField; unlike the other row builders, this row
     * always starts in column 1 and spans two columns.
     */
    public static RangedIntegerTextField fjIntFieldBox(JPanel home, int curGy, String fieldText, String fieldToolTip, int min, int max) {
        FJLabel fjLabel = new FJLabel(fieldText);

        RangedIntegerTextField fjFieldBox = new RangedIntegerTextField(min, max);
        fjFieldBox.setToolTipText(UtilitiesIJT.makeHTMPar(fieldToolTip,200,9,"left", false));
        fjFieldBox.setHorizontalAlignment(SwingConstants.RIGHT);
        fjFieldBox.setHorizontalAlignment(SwingConstants.RIGHT);

        fjLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        fjLabel.setSize(90,labelH);
        GuiFactory.setSizes(fjLabel,new Dimension(labelW/6,labelH));
        GuiFactory.setSizes(fjFieldBox,new Dimension(labelW/4,labelH));
        home.add(new HBox(fjLabel, fjFieldBox), addGBC(curGy, 1, 2, 0.3, 0, GridBagConstraints.BOTH));

        return fjFieldBox;
    }

    public static RangedDoubleTextField fjDblFieldBox(JPanel home, int curGy, String fieldText, String fieldToolTip, double min , double max, double deFault, int horizontal) {
        FJLabel fjLabel = new FJLabel(fieldText);

        // The field is preset to deFault and is placed at column horizontal with a width of one
        // column and weightx 0.5.
        RangedDoubleTextField fjFieldBox = new RangedDoubleTextField( min, max,new IntlFormatter(4));
        fjFieldBox.setValue(deFault);
        fjFieldBox.setToolTipText(UtilitiesIJT.makeHTMPar(fieldToolTip,200,9,"left", false));
        fjFieldBox.setHorizontalAlignment(SwingConstants.RIGHT);
        fjFieldBox.setHorizontalAlignment(SwingConstants.RIGHT);

        GuiFactory.setSizes(fjLabel,new Dimension(labelW/6,labelH));
        GuiFactory.setSizes(fjFieldBox,new Dimension(labelW/4,labelH));
        home.add(new HBox(fjLabel, fjFieldBox), addGBC(curGy, horizontal, 1, 0.5, 0, GridBagConstraints.BOTH));

        return fjFieldBox;
    }

    /**
     * The caller's parameter list is the JList's source and, after getParametersFromSelector, also
     * the place where the selection is stored.
     */
    public static class UniParameterSelector {

        SElement fcmlElement;
        List<String> parameterNames;
        public UniParameterSelector(SElement fcmlElement, List<String> parameterNames){
            this.fcmlElement=fcmlElement;
            this.parameterNames=parameterNames;
        }

        public JPanel addParameterSelector(JPanel guiObjects) {  //Add a list with the FCS parameters
            return addFensaZaParameterSelector(guiObjects);
        }

        JList parameterSelectorFensaZa=null;
        public JPanel addFensaZaParameterSelector(JPanel paramHolder) {
            // The names are copied into a new model, so clearing parameterNames later does not
            // empty the shown list; each call replaces any earlier JList and adds a new scroll
            // pane to paramHolder.
            DefaultListModel dlm = new DefaultListModel();
            for(int i=0;i<parameterNames.size();i++)
                dlm.add(i,parameterNames.get(i));
            parameterSelectorFensaZa=new JList( dlm );
            JScrollPane scrollableList = new JScrollPane(parameterSelectorFensaZa);

            // select every parameter by default
            int[] vals = new int[parameterSelectorFensaZa.getModel().getSize()];
            for(int i=0; i<vals.length; i++) vals[i]=i;
            parameterSelectorFensaZa.setSelectedIndices(vals);

            paramHolder.add(scrollableList);
            return paramHolder;
        }

        public List<String> getParametersFromSelector(List<Object> guiObjects) {
            // The list passed to the constructor is cleared and refilled in place, so the caller's
            // list now holds the selection. Calling this before addFensaZaParameterSelector throws
            // because the list is still null.
            parameterNames.clear();
            parameterSelectorFensaZa.getSelectedValuesList().forEach(params ->{
                // An entry containing ':' is cut one character before its first ':' and then
                // trimmed; e.g. "CD4 :: FITC-A" has its first ':' at index 4, substring(0, 3)
                // gives "CD4".
                if(params.toString().contains(":")) {
                    String newParam = params.toString().substring(0, params.toString().indexOf(":")-1).trim();
                    parameterNames.add(newParam);
                } else {
                    parameterNames.add(params.toString());
                }
            });
            return parameterNames;
        }

        public static boolean isSeqGeq() {
            if (FJApplication.getInstance() != null && FJApplication.getInstance().getAppName() != null &&
                    FJApplication.getInstance().getAppName().toLowerCase().contains("seqgeq")) {
                return true;
            }
            else
                return false;
        }

        /**
         * Waits two seconds on the calling thread, then opens a contour graph window for
         * selectedNode with the given axes and outliers shown, placed at the workspace frame's
         * screen position. Under SeqGeq, pivot is turned off, both axes are set in one call, and
         * analytic parameters are exported before evaluation.
         */
        public static void removePInode(String derParNameX, String derParNameY, Sample sample, PopNode selectedNode){

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            GraphSpec nodeSpec = selectedNode.getGraphSpec().clone(selectedNode.getSample());
            if (isSeqGeq()){nodeSpec.setPivot(false);}
            if (isSeqGeq()){nodeSpec.setAxisNames(derParNameX, derParNameY); } else {
                nodeSpec.setXAxisName(derParNameX);
                nodeSpec.setYAxisName(derParNameY);
            }
            nodeSpec.setType(DisplayType.Contour);
            nodeSpec.setShowOutliers(true);

            GateWinController ctrl = new GateWinController(selectedNode, nodeSpec);
            Point pter= selectedNode.getWorkspace().getJFrame().getLocationOnScreen();
            ctrl.init(pter);
            if (isSeqGeq()){
                selectedNode.getSample().exportAnalyticParameters();
            }
            ctrl.eval(true);
            ctrl.getFrame().setVisible(true);

            //Code to remove and undo inclusion of the Phenograph Analysis nodes
            ExternalPopNode pluginNode = (ExternalPopNode) selectedNode.getChildren().stream().filter(appNode -> appNode.getName().contains("Phenograph_ID")).findFirst().get();
            selectedNode.removeAnalysisNode(pluginNode);
        }
    }

    /**
     * Creates and names a new layout, then opens a graph for each population node in appNodeList,
     * using derParNameX and derParNameY at the same index, so both lists need at least as many
     * entries as appNodeList. Entries that are null or not populations are logged and skipped, and
     * the grid position does not move for them.
     */
    public static void addFigureToLE(int posser, List<String> derParNameX, List<String> derParNameY, Sample sample, List<AppNode> appNodeList, String layoutName, int maxColumns, boolean showLayout, boolean addRows, PopNode selectedNode) throws MalformedURLException {
        LEditor layoutEditor=sample.getWorkspace().getLayoutEditor();

        System.out.println("What is the population we're referencing?:");
        System.out.println(selectedNode.getName());

        Layout nd = layoutEditor.doNewTemplate();
        nd.setName(layoutName);
        nd.setShowPageBreaks(false);
        nd.setShowGrid(false);

        int y = 0;
        int x = 0;
        for (int i=0; i< appNodeList.size(); i++) {
            if (appNodeList.get(i) != null && appNodeList.get(i).isPopNode()) {
                System.out.println("Adding: " + appNodeList.get(i).getName());
                System.out.println("X Parameter " + derParNameX.get(i));
                System.out.println("Y Parameter " + derParNameY.get(i));

                // x counts from 1 here, so a row holds maxColumns figures; e.g. with maxColumns 2
                // and addRows, x runs 1 and 2, then the third figure resets to 1 on row 1, at
                // offsets 500 and 500. Without addRows, every figure stays on row 0.
                if (addRows) {
                    if (x == maxColumns) {
                        x = 0;
                        x++;
                        y++;
                    } else {
                        x++;
                    }
                } else {
                    x++;
                }

                int xOffset = 400 * x + 100;
                int yOffset = 400 * y + 100;

                PopNode popNoder = (PopNode) appNodeList.get(i);
                GraphSpec nodeSpec = popNoder.getGraphSpec().clone(popNoder.getSample());
                nodeSpec.setXAxisName(derParNameX.get(i));
                nodeSpec.setYAxisName(derParNameY.get(i));
                // Only the first entry keeps the graph type of the cloned spec; each later entry
                // is shown as a histogram.
                if (i>0) {nodeSpec.setType(DisplayType.Histogram);}
                GateWinController gwc = new GateWinController(popNoder, nodeSpec);
                gwc.eval(true);

                gwc.updateGraphSpec();
                gwc.init(layoutEditor.getLocation());
                gwc.getFrame().setVisible(true);

                try {
                    // Blocks the calling thread for 1.5 seconds while the graph window is open and
                    // before the figure is built.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The figure comes from a second controller built on a new clone of the node's
                // graph spec; the template event then tells listeners that the current layout
                // changed, and the first window is disposed afterwards.
                GraphSpec nodeSpec02 = popNoder.getGraphSpec().clone(popNoder.getSample());
                GateWinController gwc02 = new GateWinController(popNoder, nodeSpec02);
                GraphNode node02 = gwc02.getNode();
                NodeList nodelist02=new NodeList(node02);
                if (showLayout) {layoutEditor.show();}
                Layout curLayout=layoutEditor.getCurLayout();
                layoutEditor.getEditor().addFigs(nodelist02, new Point(xOffset,yOffset), null);

                layoutEditor.fireTemplateChanged(new TemplateChangeEvent(layoutEditor,curLayout));

                gwc.getFrame().dispose();
            } else {System.out.println("Could not find image " + (appNodeList.get(i) == null ? "null" : appNodeList.get(i).getName()));}
        }
        if (showLayout) {layoutEditor.show();}

    }

    /**
     * Places one histogram per parameter in parMap, each with that parameter on X and derParNameY
     * on Y, all from parentPopNode. When currentLayout is false a new named layout is made first;
     * otherwise the figures join the layout editor's current layout. Rows start at yDrop.
     */
    public static void addFiguresToLE(int posser,List<String> parMap, String derParNameY, Sample sample, String layoutName, int maxColumns, boolean showLayout, boolean addRows, int yDrop, boolean currentLayout, PopNode parentPopNode){

        LEditor layoutEditor=sample.getWorkspace().getLayoutEditor();

        if (!currentLayout){

            Layout nd = layoutEditor.doNewTemplate();
            nd.setName(layoutName);
            nd.setShowPageBreaks(false);
            nd.setShowGrid(false);
        }

        int y = yDrop;
        // x starts at -1, so the first figure is in column 0 at x offset 300; with maxColumns 2
        // and addRows, the columns run 0, 1, 2, and the fourth figure returns to column 0 on row
        // yDrop + 1, so a row holds maxColumns + 1 figures.
        int x = -1;
        for (String string : parMap) {
            if (addRows) {
                if (x == maxColumns) {
                    x = -1;
                    x++;
                    y++;
                } else {
                    x++;
                }
            } else {
                x++;
            }


            int xOffset = 450 * x + 300;
            int yOffset = 450 * y + 200;

            PopNode popNoder = parentPopNode;
            GraphSpec nodeSpec = popNoder.getGraphSpec().clone(sample);
            nodeSpec.setXAxisName(string);
            nodeSpec.setYAxisName(derParNameY);
            nodeSpec.setType(DisplayType.Histogram);

            GateWinController gwc = new GateWinController(popNoder, nodeSpec);
            gwc.eval(true);

            gwc.updateGraphSpec();
            gwc.init(layoutEditor.getLocation());
            gwc.getFrame().setVisible(true);

            // Blocks the calling thread for 1.5 seconds between opening the histogram window and
            // building the figure.
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            GraphSpec nodeSpec02 = popNoder.getGraphSpec().clone(popNoder.getSample());
            GateWinController gwc02 = new GateWinController(popNoder, nodeSpec02);
            GraphNode node02 = gwc02.getNode();
            NodeList nodelist02=new NodeList(node02);
            if (showLayout) {layoutEditor.show();}
            Layout curLayout=layoutEditor.getCurLayout();
            // The figure is added through the current layout's own editor, at the grid offset
            // computed above, so with currentLayout true it lands in whichever layout is open.
            curLayout.getEditor().addFigs(nodelist02, new Point(xOffset,yOffset), null);

            layoutEditor.fireTemplateChanged(new TemplateChangeEvent(layoutEditor,curLayout));

            gwc.getFrame().dispose();
        }
        if (showLayout) {layoutEditor.show();}
    }
}
