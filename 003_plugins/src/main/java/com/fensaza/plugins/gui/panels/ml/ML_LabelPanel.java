/*
 * Builds the header row of a collapsible ML_Subpanel: an expand/collapse button, the bold title
 * with its tooltip, and an italic info label, laid out left to right with 5- and 10-pixel struts.
 * Clicking the button swaps its icon and asks the parent subpanel to flip the visibility of its
 * content, so the icon matches the state the content is about to enter.
 */
package com.fensaza.plugins.gui.panels.ml;

import com.fensaza.plugins.gui.IconMgr;
import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.treestar.lib.gui.color.ColorUtil;
import com.treestar.lib.gui.panels.FJLabel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

public class ML_LabelPanel extends JPanel {

    protected JButton expandButton;

    public FJLabel infoLabel;

    protected ML_Subpanel parentPanel;

    public ML_LabelPanel(String title, String tip, ML_Subpanel parent, boolean isExpanded) {
        // Defaults to the expand/collapse icon pair rather than the triangles.
        this(title, tip, parent, isExpanded, false);
    }

    public ML_LabelPanel(String title, String tip, ML_Subpanel parent, boolean isExpanded, boolean useTriangles) {
        // horizontal box layout with struts between the components
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
        parentPanel = parent;
        FJLabel titleLabel = new FJLabel(title);
        titleLabel.setFont(ML_Panel.labelFont);
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        titleLabel.setToolTipText(tip);

        //switch between icons, depending on whether youre expanding or collapsing panel
        final Icon expandIcon = useTriangles ? IconMgr.iconMgr.getTriangleRightIcon() : IconMgr.iconMgr.getExpandIcon();
        final Icon collapseIcon = useTriangles ? IconMgr.iconMgr.getTriangleDownIcon() : IconMgr.iconMgr.getCollapseIcon();

        // An expanded section starts with the collapse icon, since a click would collapse it.
        Icon icon = isExpanded ? collapseIcon : expandIcon;
        expandButton = ML_GUI_Mgr.makeButton(icon, null);
        expandButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The icon is picked from the visibility before the toggle below: visible content
                // is about to hide, so the button gets the expand icon.
                Icon icon = parentPanel.subPanel.isVisible() ? expandIcon : collapseIcon;
                expandButton.setIcon(icon);
                // Get rid of borders here
                expandButton.setBorder(null);
                parentPanel.toggleVisibility();
            }
        });

        // Starts empty; ML_Subpanel.updateInfoLabel writes status text into it.
        infoLabel = new FJLabel("");
        infoLabel.setFont(ML_Panel.infoFont);

        add(expandButton);
        add(Box.createHorizontalStrut(5));
        add(titleLabel);
        add(Box.createHorizontalStrut(10));
        add(infoLabel);
    }

}//end class
