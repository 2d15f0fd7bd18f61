package com.fensaza.plugins.hyperfinder.gui;

import com.bd.fensaza.plugins.ns_plugins_common.FJPopNodeHelper;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.xml.SElement;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * TreePanel class for showing PopNode objects with the ability to select nodes for downstream use
 */
public class PopNodeCheckboxTree extends JPanel {
    /**
     * Position in this list is the index stored in each CheckBoxNode and written to the saved
     * element. Entries are added in depth-first pre-order, so the root population is always at
     * index 0.
     */
    private List<PopNode> popNodeList; //must be set for use to serialize tree index information
    private JTree populationTree;
    private boolean singleSelection = false;

    private JTable tblGateList ;

    /**
     * This only affects clicks made after it is set; current selections are not changed.
     */
    public void setSingleSelection(boolean singleSelection) {
        this.singleSelection = singleSelection;
    }

    /**
     * Build the CheckboxTree control from the rootNode parameter
     * @param rootNode PopNode to use as source for displayed tree
     * @param defaultIsSelected boolean indicates if CheckBox defaults to checked or unchecked
     */
    public PopNodeCheckboxTree(PopNode rootNode, boolean defaultIsSelected)
    {
        //generate the checkbox tree control object
        popNodeList = new ArrayList<PopNode>();

        tblGateList = new JTable() ;
        // The table starts with zero rows and two columns. Rows are sized per selection in
        // populateGateListTableUI.
        tblGateList.setModel(new javax.swing.table.DefaultTableModel(0,2));
        tblGateList.getColumnModel().getColumn(0).setHeaderValue("Gate Name");
        tblGateList.getColumnModel().getColumn(1).setHeaderValue("Parameters");

        // The tree must be built before the split pane below wraps populationTree in a scroll
        // pane.
        buildCheckBoxTree(rootNode, tblGateList, defaultIsSelected);
        setLayout(new BorderLayout());

        JSplitPane jsp = new JSplitPane();
        jsp.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
        jsp.setLeftComponent(new JScrollPane(populationTree));
        jsp.setRightComponent(new JScrollPane(tblGateList));
        // The tree pane starts 400 pixels wide and the gate table takes the rest.
        jsp.setDividerLocation(400);

        add(jsp);
    }

    /**
     * Constructor used for instantiating PopNOdeCheckBoxTree from a saved XML element
     * @param e SElement containing XML dater for PopNodeCheckBoxTree
     * @param ws Workspace needed for loading PopNodes from XML store
     */
    public PopNodeCheckboxTree(SElement e, Workspace ws) {
        // convert SElement to PopNodeCheckBoxTree object
        setElement(e,ws);
    }

    /**
     * Gets the DOM node name for storing the results of this tree
     * @return String name of dom node for storing this object's results to the workspace
     */
    public static String getElementName() {
        // This name is used both for the saved element and by anything looking up that element.
        return "PopNodeCheckboxTree";
    }

    /**
     * Retrieves the contents of this tree as an SElement suitable for the FensaZa Document Object Model
     * @return the contents of this tree as an SElement
     */
    public SElement getElement() {
        // The layout is the root Population child, then "numSelected", then one attribute per
        // selection named "idx0" up to "idx(n-1)". For example, with selections 2 and 5 this
        // writes numSelected=2, idx0=2 and idx1=5. setElement reads back exactly this layout.
        SElement outElement = new SElement( getElementName());

        // add child PopNode
        outElement.addContent(popNodeList.get(0).getElement());

        // add selected checkboxes
        List<Integer> selectedPopIndexes=  getSelectedPopulationIndexes(false);
        outElement.setInt("numSelected",selectedPopIndexes.size());

        // add population indexes of all selected nodes
        for (int i = 0; i< selectedPopIndexes.size(); i++)
        {
            outElement.setInt("idx"+Integer.toString(i), selectedPopIndexes.get(i));
        }

        return outElement;
    }

    /**
     * Rebuilds the population tree and its selection state from a saved XML element
     * @param e XML data with all of the information required to build and initialize a PopNodeCheckBoxTree instance
     * @param ws Workspace needed for loading PopNodes from XML store
     */
    public void setElement(SElement e, Workspace ws) {
        // A null element leaves the tree unbuilt, so the selection methods cannot be used on it.
        if (e == null) return;

        // indexes are rebuilt from scratch for the restored tree
        popNodeList = new ArrayList<PopNode>();

        // rebuild the root population from the stored element
        PopNode rootPopNode = new PopNode(ws,e.getChild("Population"));

        // Rebuilding in the same depth-first order gives every population the index it had when
        // saved. That is what lets the stored "idxN" values below point at the right nodes. All
        // nodes start unchecked here, and this tree gets no checkbox renderer or mouse listener.
        DefaultMutableTreeNode rootNode = createCheckboxSubTree(rootPopNode,0, false);
        populationTree = new JTree();
        populationTree.setModel(new DefaultTreeModel(rootNode));

        // get selectedPopulationIndexes from SElement
        int numSelected  = e.getInt("numSelected");
        // The list is built fresh because setSelectedPopulationsByIndexes removes matched entries
        // from the list it is given.
        List<Integer> selectedPopIndexes = new ArrayList<Integer>();
        for (int i =0; i < numSelected; i++)
        {
            selectedPopIndexes.add(e.getInt("idx"+Integer.toString(i)));
        }

        // mark the stored populations as selected in the tree
        setSelectedPopulationsByIndexes(selectedPopIndexes);

    }

    /**
     * Function to build the full checkboxtree from the supplied rootNode (the popnode object used to generate the pop hierarchy for the ui panel)
     * @param aRootPopNode the PopNode object from which the popnode hierarchy in the ui will be built
     * @param tblGateList the selected node's populations list - must be the the selected node's population gate list
     * @param defaultIsSelected boolean indicates if CheckBox defaults to checked or unchecked
     */
    private void buildCheckBoxTree(PopNode aRootPopNode, JTable tblGateList, boolean defaultIsSelected) {
        //build checkable node tree from the rootNode parameter
        DefaultMutableTreeNode rootNode = createCheckboxSubTree(aRootPopNode,0,defaultIsSelected);
        populationTree = new JTree();
        populationTree.setCellRenderer(new CheckBoxNodeRenderer());
        populationTree.setModel(new DefaultTreeModel(rootNode));
        //expand entire tree by looping through child nodes n times and expanding
        for(int treeRowIdx=0;treeRowIdx<populationTree.getRowCount();treeRowIdx++) {
            populationTree.expandRow(treeRowIdx);
        }

        populationTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                onPopulationSelected(event, tblGateList);
            }
        });
    }

    /**
     * Function recursively construct subtrees of the checkboxtree for the ui
     * @param aCurSubtreeRootPop PopNode which is the root of the subtree to recurse depth-first and return a branch
     * @param aTreeLevel incremental used to track depth of recursion
     * @param defaultIsSelected boolean indicates if CheckBox defaults to checked or unchecked
     */
    private DefaultMutableTreeNode createCheckboxSubTree(PopNode aCurSubtreeRootPop, int aTreeLevel, boolean defaultIsSelected) {

        //get all child populations for the given subtree root node

        List<Integer> childIndexes = FJPopNodeHelper.getChildPopulationIndices(aCurSubtreeRootPop);
        // Each child index is used with getChild on the same PopNode, so the tree mirrors the
        // population hierarchy in the helper's order.
        int numChildren = childIndexes.size();

        //build the root checkbox for this population
        popNodeList.add(aCurSubtreeRootPop);
        DefaultMutableTreeNode curSubtreeRootNode = new DefaultMutableTreeNode(
                new CheckBoxNode(aCurSubtreeRootPop.getName(), defaultIsSelected,popNodeList.size()-1, aTreeLevel));

        //check for and process recursively each child branch
        DefaultMutableTreeNode curBranch = null;
        if (numChildren>0)
        {
            //loop through all child populations and add them as checkbox nodes (and create subtrees as necessary)
            for(int curChildIndex : childIndexes)
            {
                // The cast assumes every child of a PopNode is itself a PopNode.
                PopNode curChildNode = (PopNode) aCurSubtreeRootPop.getChild(curChildIndex);

                //create subtree
                curBranch = createCheckboxSubTree(curChildNode, aTreeLevel+1, defaultIsSelected);

                //add subtree to treepath
                curSubtreeRootNode.add(curBranch);
            }
        }

        return curSubtreeRootNode;
    }

    /**
     * Gets top-most parent node from list of populations
     * @param aPopulations the list of Populations for the currently selected checkbox node
     */
    private PopNode getRootPopNode(List<PopNode> aPopulations)
    {
        if (aPopulations != null && aPopulations.size()>0)
        {
            // The sample node of the first population in the list is returned. An empty or null
            // list yields null.
            return aPopulations.get(0).getSampleNode();
        }

        return null;
    }

    /**
     * retrieves the popNode from the tree for the given tree index entry
     * @param aIdx integer index for retrieving the desired popNode object
     */
    public PopNode getPopNodeByIndex(Integer aIdx)
    {
        // The index must come from this tree's own selection methods. Positions are only
        // meaningful against the popNodeList built with it.
        return popNodeList.get(aIdx);
    }

    /**
     * Event handler for user selection of population node - also used for deselecting nodes by unchecking node checkbox
     * @param event MouseEvent object to determine selection or checkbox status cahnge
     * @param tblGateList the selected node's populations list - must be the the selected node's population gate list
     */

    private void onPopulationSelected(MouseEvent event, JTable tblGateList) {
        int selRow = populationTree.getRowForLocation(event.getX(), event.getY());
        TreePath selPath = populationTree.getPathForLocation(event.getX(), event.getY());
        if (selRow != -1) {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) selPath.getLastPathComponent();

            //get selected node and cast userobject as checkboxnode type
            if(treeNode!=null & treeNode.getUserObject() instanceof  CheckBoxNode)
            {
                CheckBoxNode selectedNodeAsCB = (CheckBoxNode)treeNode.getUserObject();


                //refresh the population gate list
                populateGateListTableUI(selectedNodeAsCB.getPopListIdx(), tblGateList);

                Rectangle cbBoundary = populationTree.getPathBounds(selPath);
                // The row bounds are narrowed to the leftmost 25 pixels. A click there toggles the
                // checkbox; a click elsewhere on the row only refreshes the gate table.
                cbBoundary.width = 25; // We only want the area where the checkbox is....
                // selRow > 0 leaves row 0, the root, out of toggling. getChildNodes never reports
                // the root either, since it starts from the root's children.
                if (cbBoundary.contains(event.getPoint())&selRow>0)
                {

                    // The state is captured before DeselectAllNodes clears the tree. Clicking an
                    // already-checked node in single-selection mode therefore leaves nothing
                    // checked. Otherwise the clicked node ends up as the only checked one.
                    Boolean nodeSelectedStateInitial = selectedNodeAsCB.isSelected();
                    if(singleSelection)
                    {
                        // This clears every node below the root, and the clicked node is then set
                        // afterwards. In single-selection mode no parents are checked.
                        DeselectAllNodes();
                        //set new node selected status to opposite of what it was
                        selectedNodeAsCB.setSelected(!nodeSelectedStateInitial);

                        ((DefaultTreeModel)populationTree.getModel()).nodeChanged(treeNode);

                    }
                    else
                    {
                        //toggle the selectedNodeAsCB state
                        selectedNodeAsCB.setSelected(!selectedNodeAsCB.isSelected());
                        ((DefaultTreeModel)populationTree.getModel()).nodeChanged(treeNode);

                        // propagate state to any child nodes
                        if (!selectedNodeAsCB.isSelected())
                        {
                            // Unchecking cascades down and checking cascades up. In
                            // multi-selection mode this keeps the checked set closed under
                            // ancestors: a checked node always has checked parents.
                            deselectChildNodes(treeNode);
                        }
                        else //propagate state upward all parent nodes
                        {
                            selectParentNodes(treeNode);
                        }
                    }
                }
            }
        }
    }
    /**
     * Deselect all the nodes.
     */
    private void DeselectAllNodes()
    {
        // get top-most parent node
        DefaultTreeModel treeModel = (DefaultTreeModel) populationTree.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();

        deselectChildNodes(root);
    }

    /**
     * Selects all ancestors of the given node
     * @param aChildNode tree node whose parent nodes are to be selected
     */
    private void selectParentNodes(DefaultMutableTreeNode aChildNode)
    {
        // get parent node of returned parent node
        DefaultMutableTreeNode curParentNode = (DefaultMutableTreeNode) aChildNode.getParent();

        // exit condition is null parent (unchecked node is root node)
        if (curParentNode!=null) {
            // This also marks the root's CheckBoxNode as selected. That has no effect on results,
            // because selection queries skip the root.
            CheckBoxNode selectedNodeAsCB = (CheckBoxNode) curParentNode.getUserObject();

            selectedNodeAsCB.setSelected(true);
            ((DefaultTreeModel) populationTree.getModel()).nodeChanged(curParentNode);

            selectParentNodes(curParentNode);
        }
    }

    /**
     * Deselects all descendants of the given node
     * @param aParentNode tree node whose child nodes are to be deselected
     */
    private void deselectChildNodes(DefaultMutableTreeNode aParentNode)
    {
        // Clearing recurses to every depth. Each changed node is reported to the model so the
        // renderer repaints it.
        int numChildNodes = aParentNode.getChildCount();
        for(int curChildIdx=0; curChildIdx<numChildNodes;curChildIdx++) {
            DefaultMutableTreeNode curChildNode = (DefaultMutableTreeNode) aParentNode.getChildAt(curChildIdx);

            CheckBoxNode selectedNodeAsCB = (CheckBoxNode) curChildNode.getUserObject();
            selectedNodeAsCB.setSelected(false);

            // Notify the tree model that data has changed.
            ((DefaultTreeModel) populationTree.getModel()).nodeChanged(curChildNode);

            deselectChildNodes(curChildNode);
        }
    }

    /**
     * Appends the current gates for the given population list to a UI gate list table
     * @param aPopIdx the popnode list index selected
     * @param tblGateList the selected node's populations list - must be the the selected node's population gate list
     */
    private void populateGateListTableUI(int aPopIdx, JTable tblGateList)
    {
        // Get Gate List for selected population node
        List<PopNode> selectedPopGateList = FJPopNodeHelper.populateGateList(popNodeList.get(aPopIdx));

        // Populate the table
        DefaultTableModel model = (DefaultTableModel) tblGateList.getModel();

        // setRowCount trims or pads the table to the new gate list. Every remaining row is then
        // overwritten, so rows from the previous population never survive.
        model.setRowCount(selectedPopGateList.size());
        if(selectedPopGateList.size()>0)
        {
            for(int curGateIdx=0; curGateIdx< selectedPopGateList.size();curGateIdx++)
            {
                PopNode curPop = selectedPopGateList.get(curGateIdx);

                //get the gate name from this popnode
                String gateName = curPop.getName();

                model.setValueAt(gateName, curGateIdx, 0);

                //get the gate parameter names from this popnode (if no gate exists, use empty string)
                String gateParams= String.join(", ",(curPop.getGate()==null) ? new ArrayList<>() : curPop.getGate().getParameters());
                model.setValueAt(gateParams, curGateIdx, 1);
            }
        }
    }

    /**
     * Parse the checkbox selection tree and return a list of the backing popNodeAllList indexes
     * @param aLeafNodesOnly boolean indicating leaf-node-only select
     * @return Integer list of selected population indexes
     */
    public List<Integer> getSelectedPopulationIndexes(Boolean aLeafNodesOnly)
    {
        List<Integer> checkedIndexes = new ArrayList<Integer>();

        DefaultTreeModel treeModel = (DefaultTreeModel) populationTree.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
        getChildNodes(root,checkedIndexes, aLeafNodesOnly);

        return checkedIndexes;
    }

    /**
     * Parse and modify the checkbox selection tree to select nodes corresponding to the given indexes
     * @param aSelectedIndexes List of integer indexes into the backing populations List of nodes to select
     */
    public void setSelectedPopulationsByIndexes(List<Integer> aSelectedIndexes)
    {
        DefaultTreeModel treeModel = (DefaultTreeModel) populationTree.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
        setChildNodesSelected(root,aSelectedIndexes);
    }

    /**
     * Parse and return a list of the selected PopNodes which are backing the checkbox tree
     * @return List of selected PopNodes backing the CheckboxTree object
     */
    public List<PopNode> getSelectedPopulations()
    {
        List<PopNode> selectedPopList = new ArrayList<PopNode>();

        // Each returned PopNode comes from popNodeList by the index stored in its checkbox.
        List<Integer> selectedCBIndexes = getSelectedPopulationIndexes(false);
        for (int popIdx: selectedCBIndexes)
        { selectedPopList.add(getPopNodeByIndex(popIdx));}

        return selectedPopList;
    }

    /**
     * Parse and return a list of the leaf-level PopNodes which are backing the checkbox tree
     * @return List of PopNodes backing the CheckboxTree object
     */
    public List<PopNode> getLeafNodesOfSelectedPopulations()
    {
        List<PopNode> selectedPopList = new ArrayList<PopNode>();

        // Only checked nodes with no children are included. A checked parent whose children are
        // all unchecked is left out.
        List<Integer> selectedCBIndexes = getSelectedPopulationIndexes(true);
        for (int popIdx: selectedCBIndexes)
        { selectedPopList.add(getPopNodeByIndex(popIdx));}

        return selectedPopList;
    }

    /**
     * Builds the list of population indexes that are checked (within the treeview) using a deep-search approach within the tree
     * @param parentNode DefaultMutableTreeNode which is the root of population subtree to be recursed for all selected checkboxes
     * @param checkedIdxList Integer List containing the current fast summary of checked population indexes.
     * @param aLeafNodesOnly boolean indicating leaf-node-only select
     */
    private void getChildNodes(DefaultMutableTreeNode parentNode, List<Integer> checkedIdxList,
                               Boolean aLeafNodesOnly) {
        for(Enumeration e = parentNode.children(); e.hasMoreElements();) {
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)e.nextElement();
            CheckBoxNode model =  (CheckBoxNode)childNode.getUserObject();

            // A node is reported when it has a checkbox, is selected, and either all nodes are
            // requested or it is a leaf. Results come out in the same pre-order as popNodeList, so
            // the indexes ascend.
            if ((model.hasCheckBox)&model.isSelected()
                    &((!aLeafNodesOnly)|(aLeafNodesOnly&childNode.isLeaf())))
            {
                checkedIdxList.add(model.getPopListIdx());
            }

            // The recursion continues under unchecked nodes too, so checked descendants of an
            // unchecked node are still found.
            if(childNode.getChildCount() > 0) {
                getChildNodes(childNode,checkedIdxList, aLeafNodesOnly);
            }
        }
    }

    /**
     * Selects the nodes whose population indexes are in the given list, using a deep-search approach within the tree
     * @param parentNode DefaultMutableTreeNode which is the root of population subtree to be recursed
     * @param aSelectedIndexes Integer List of population indexes to select; matched indexes are removed from it
     */
    private void setChildNodesSelected(DefaultMutableTreeNode parentNode, List<Integer> aSelectedIndexes) {
        for(Enumeration e = parentNode.children(); e.hasMoreElements();) {
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)e.nextElement();
            CheckBoxNode model =  (CheckBoxNode)childNode.getUserObject();

            // This only ever checks nodes; nodes not in the list keep their current state. The
            // root is never visited, so an index of 0 is ignored.
            if (aSelectedIndexes.contains(model.getPopListIdx()))
            {
                model.setSelected(true);
                // Integer.valueOf forces List.remove(Object), which removes the value rather than
                // the element at that position. Removing matched entries shortens later contains
                // checks, and any entries left over had no matching node.
                aSelectedIndexes.remove(Integer.valueOf(model.getPopListIdx()));
            }

            if(childNode.getChildCount() > 0) {
                setChildNodesSelected(childNode,aSelectedIndexes);
            }
        }
    }
}
