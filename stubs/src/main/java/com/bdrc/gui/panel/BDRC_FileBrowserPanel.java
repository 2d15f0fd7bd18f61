package com.bdrc.gui.panel;

import com.bdrc.BDRC_DialogState;
import com.bdrc.BDRC_DialogStatesEnum;
import com.bdrc.BDRC_State;
import com.bdrc.gui.BDRC_FileBrowserInterface;
import com.bdrc.gui.BDRC_ObjectFilter;
import com.bdrc.model.AbstractBDRC_Object;
import com.bdrc.model.BDRC_Organization;
import com.bdrc.model.BDRC_Project;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Stand-in of the cloud client's file browser panel on the local cloud folder: organisation and
 * project lists, a tree of the project's folders and files (as the owner's filter allows), a file
 * name field when saving, and OK/Cancel that hand the choice to the owner. Components are named
 * (bdrcOrganizations, bdrcProjects, bdrcTree, bdrcFileName, bdrcOK, bdrcCancel).
 */
public class BDRC_FileBrowserPanel extends JPanel {

	private final BDRC_FileBrowserInterface owner;
	private final JComboBox<BDRC_Organization> orgBox = new JComboBox<BDRC_Organization>();
	private final JComboBox<BDRC_Project> projectBox = new JComboBox<BDRC_Project>();
	private final JTree tree = new JTree(new DefaultMutableTreeNode());
	private final JTextField nameField = new JTextField(30);
	private final JLabel nameLabel = new JLabel("File name");
	private final JButton okButton = new JButton("OK");
	private boolean updating = false;

	public BDRC_FileBrowserPanel(BDRC_FileBrowserInterface owner) {
		super(new BorderLayout());
		this.owner = owner;
		orgBox.setName("bdrcOrganizations");
		projectBox.setName("bdrcProjects");
		tree.setName("bdrcTree");
		nameField.setName("bdrcFileName");
		okButton.setName("bdrcOK");
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setName("bdrcCancel");

		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(new JLabel("Organization"));
		top.add(orgBox);
		top.add(new JLabel("Project"));
		top.add(projectBox);
		add(top, BorderLayout.NORTH);
		tree.setRootVisible(true);
		add(new JScrollPane(tree), BorderLayout.CENTER);
		JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		bottom.add(nameLabel);
		bottom.add(nameField);
		bottom.add(cancelButton);
		bottom.add(okButton);
		add(bottom, BorderLayout.SOUTH);

		orgBox.addActionListener(e -> organizationChosen());
		projectBox.addActionListener(e -> projectChosen());
		tree.addTreeSelectionListener(e -> selectionChanged());
		nameField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				updateOK();
			}

			public void removeUpdate(DocumentEvent e) {
				updateOK();
			}

			public void changedUpdate(DocumentEvent e) {
				updateOK();
			}
		});
		okButton.addActionListener(e -> doOK());
		cancelButton.addActionListener(e -> owner.doCancel());
	}

	/**
	 * Fills the lists and the tree from the owner's state.
	 */
	public void updateGUI() {
		BDRC_State state = owner.getBDRC_State();
		state.registerForEvents(this);
		BDRC_DialogState dialogState = owner.getDialogState();
		boolean save = dialogState != null && dialogState.getState() == BDRC_DialogStatesEnum.Save;
		nameField.setVisible(save);
		nameLabel.setVisible(save);
		okButton.setText(save ? "Save" : "OK");
		if (save && nameField.getText().isEmpty()) {
			nameField.setText(owner.getDefaultFileName());
		}
		updating = true;
		orgBox.removeAllItems();
		for (BDRC_Organization org : state.getOrganizations()) {
			orgBox.addItem(org);
		}
		if (state.getSelectedOrganization() == null && !state.getOrganizations().isEmpty()) {
			state.setSelectedOrganization(state.getOrganizations().get(0), owner.getAuthInfo(), false);
		}
		orgBox.setSelectedItem(state.getSelectedOrganization());
		updating = false;
		fillProjects();
	}

	/**
	 * Shows the state's selected file or folder in the tree.
	 */
	public void updateSelections() {
		AbstractBDRC_Object selected = owner.getBDRC_State().getSelectedFileOrFolder();
		if (selected != null) {
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
			Enumeration<?> nodes = root.depthFirstEnumeration();
			while (nodes.hasMoreElements()) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
				Object obj = node.getUserObject();
				if (obj instanceof AbstractBDRC_Object && ((AbstractBDRC_Object) obj).getId().equals(selected.getId())) {
					updating = true;
					tree.setSelectionPath(new TreePath(node.getPath()));
					tree.scrollPathToVisible(new TreePath(node.getPath()));
					updating = false;
					break;
				}
			}
		}
		updateOK();
	}

	private void organizationChosen() {
		if (updating) {
			return;
		}
		owner.getBDRC_State().setSelectedOrganization((BDRC_Organization) orgBox.getSelectedItem(), owner.getAuthInfo(), false);
		fillProjects();
	}

	private void fillProjects() {
		BDRC_State state = owner.getBDRC_State();
		BDRC_Organization org = state.getSelectedOrganization();
		updating = true;
		projectBox.removeAllItems();
		BDRC_Project selected = null;
		if (org != null) {
			for (BDRC_Project project : org.getProjects()) {
				projectBox.addItem(project);
				if (state.getSelectedProject() != null && state.getSelectedProject().getId().equals(project.getId())) {
					selected = project;
				}
			}
		}
		if (selected == null && projectBox.getItemCount() > 0) {
			selected = projectBox.getItemAt(0);
			state.setSelectedProject(selected, owner.getAuthInfo(), false);
		}
		projectBox.setSelectedItem(selected);
		updating = false;
		fillTree();
	}

	private void projectChosen() {
		if (updating) {
			return;
		}
		owner.getBDRC_State().setSelectedProject((BDRC_Project) projectBox.getSelectedItem(), owner.getAuthInfo(), false);
		fillTree();
	}

	private void fillTree() {
		BDRC_Project project = owner.getBDRC_State().getSelectedProject();
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(project == null ? "" : project);
		if (project != null) {
			addChildren(root, project);
		}
		tree.setModel(new DefaultTreeModel(root, true));
		updateSelections();
	}

	private void addChildren(DefaultMutableTreeNode node, AbstractBDRC_Object obj) {
		BDRC_ObjectFilter filter = owner.getObjectFilter();
		for (AbstractBDRC_Object folder : obj.getFolders()) {
			if (filter == null || filter.accept(folder)) {
				DefaultMutableTreeNode child = new DefaultMutableTreeNode(folder);
				node.add(child);
				addChildren(child, folder);
			}
		}
		for (AbstractBDRC_Object file : obj.getFiles()) {
			if (filter == null || filter.accept(file)) {
				node.add(new DefaultMutableTreeNode(file, false));
			}
		}
	}

	private List<AbstractBDRC_Object> getSelections() {
		List<AbstractBDRC_Object> result = new ArrayList<AbstractBDRC_Object>();
		TreePath[] paths = tree.getSelectionPaths();
		if (paths != null) {
			for (TreePath path : paths) {
				Object obj = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
				if (obj instanceof AbstractBDRC_Object && !((AbstractBDRC_Object) obj).isProject()) {
					result.add((AbstractBDRC_Object) obj);
				}
			}
		}
		return result;
	}

	private void selectionChanged() {
		if (!updating) {
			List<AbstractBDRC_Object> selections = getSelections();
			owner.getBDRC_State().setSelectedFileOrFolder(selections.isEmpty() ? null : selections.get(0), owner.getAuthInfo(), false);
		}
		updateOK();
	}

	private void updateOK() {
		BDRC_DialogState dialogState = owner.getDialogState();
		BDRC_State state = owner.getBDRC_State();
		okButton.setEnabled(dialogState == null || dialogState.okEnabled(state.getSelectedProject(), state.getSelectedWorkflow(), getSelections(), nameField.getText(), owner.getObjectFilter()));
	}

	private void doOK() {
		BDRC_DialogState dialogState = owner.getDialogState();
		List<AbstractBDRC_Object> selections = getSelections();
		if (dialogState != null && dialogState.getState() == BDRC_DialogStatesEnum.Save) {
			BDRC_State state = owner.getBDRC_State();
			AbstractBDRC_Object target = (!selections.isEmpty() && selections.get(0).isFolder()) ? selections.get(0) : state.getSelectedProject();
			owner.doSave(target, nameField.getText());
		} else {
			owner.doSelection(selections);
		}
	}
}
