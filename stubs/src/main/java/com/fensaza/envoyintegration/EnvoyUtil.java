package com.fensaza.envoyintegration;

import com.bdrc.BDRC_API;
import com.bdrc.BDRC_State;
import com.bdrc.CloudAuthInfoInterface;
import com.bdrc.model.AbstractBDRC_Object;
import com.bdrc.model.BDRC_File;
import com.bdrc.model.BDRC_Folder;
import com.bdrc.model.BDRC_Organization;
import com.bdrc.model.BDRC_Project;
import com.bdrc.model.BDRC_User;
import com.treestar.fensaza.engine.auth.fjcloud.CloudAuthInfo;

import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Stand-in of the host's cloud integration: sign-in, browsing states and cloud URLs for the local
 * cloud folder of {@link BDRC_API#getCloudFolder()}. The sign-in dialog asks a user name and a
 * password; the password is neither checked nor kept. With the system property {@code bdrc.user}
 * set, that user is signed in without a dialog.
 */
public class EnvoyUtil {

	private static final EnvoyUtil instance = new EnvoyUtil();
	private static String savedOrganizationId = "";
	private static String savedProjectId = "";
	private static String savedFolderId = "";

	public static EnvoyUtil getInstance() {
		return instance;
	}

	public static FensaZa_BDRC_State createBDRC_State() {
		return createBDRC_State(false, null);
	}

	/**
	 * A new browsing state; with fetchOrganizations and a signed-in user, it holds the organisations
	 * and the last saved selections.
	 */
	public static FensaZa_BDRC_State createBDRC_State(boolean fetchOrganizations, CloudAuthInfoInterface authInfo) {
		FensaZa_BDRC_State state = new FensaZa_BDRC_State();
		if (fetchOrganizations && BDRC_API.hasBDRCToken()) {
			state.fetchUserOrganizations(authInfo);
		}
		return state;
	}

	public static String getBDRCBaseURL() {
		String url = BDRC_API.getCloudFolder().toURI().toString();
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	public static String getBDRCWebURL() {
		return getBDRCBaseURL();
	}

	/**
	 * Keeps the selected organisation, project and folder for the next browsing state.
	 */
	public static void saveBDRC_StateSelections(BDRC_State state) {
		savedOrganizationId = state.getSelectedOrganization() == null ? "" : state.getSelectedOrganization().getId();
		savedProjectId = state.getSelectedProject() == null ? "" : state.getSelectedProject().getId();
		AbstractBDRC_Object selected = state.getSelectedFileOrFolder();
		savedFolderId = (selected != null && selected.isFolder()) ? selected.getId() : "";
	}

	static void restoreSelections(BDRC_State state, CloudAuthInfoInterface authInfo) {
		BDRC_Organization org = state.findOrganization(savedOrganizationId);
		if (org == null) {
			return;
		}
		state.setSelectedOrganization(org, authInfo, false);
		for (BDRC_Project project : org.getProjects()) {
			if (project.getId().equals(savedProjectId)) {
				state.setSelectedProject(project, authInfo, false);
				if (!savedFolderId.isEmpty() && new File(BDRC_API.getCloudFolder(), savedFolderId).isDirectory()) {
					state.setSelectedFileOrFolder(new BDRC_Folder(savedFolderId, new File(savedFolderId).getName()), authInfo, false);
				}
			}
		}
	}

	/**
	 * Signs in: shows the sign-in dialog (or takes the user of property bdrc.user). The outcome is
	 * left in {@link CloudAuthInfo#getCloudErrorCode()}: empty when signed in.
	 */
	public void authenticateEnvoy() {
		CloudAuthInfo authInfo = CloudAuthInfo.getInstance();
		if (BDRC_API.hasBDRCToken()) {
			authInfo.setCloudErrorCode("");
			return;
		}
		String user = System.getProperty("bdrc.user", "");
		if (user.isEmpty() && !GraphicsEnvironment.isHeadless()) {
			JTextField userField = new JTextField(System.getProperty("user.name"), 20);
			JPanel panel = new JPanel(new GridLayout(1, 2));
			panel.add(new JLabel("User name"));
			panel.add(userField);
			int answer = JOptionPane.showConfirmDialog(null, panel, "Sign in to the cloud", JOptionPane.OK_CANCEL_OPTION);
			if (answer == JOptionPane.OK_OPTION) {
				user = userField.getText().trim();
			}
		}
		if (user.isEmpty()) {
			authInfo.setCloudErrorCode("cancelled");
		} else if (!BDRC_API.getCloudFolder().isDirectory()) {
			authInfo.setCloudErrorCode("noCloudFolder");
		} else {
			BDRC_State.setUser(new BDRC_User(user));
			authInfo.setCloudErrorCode("");
		}
	}

	/**
	 * The cloud file of a sample URI: "envoyref:" followed by the file's cloud path, or a file URI
	 * inside the cloud folder.
	 */
	public BDRC_File createEnvoyFileFromURI(String uri) {
		String id = uri;
		if (id.startsWith("envoyref:")) {
			id = id.substring("envoyref:".length());
		} else if (id.startsWith("file:")) {
			File file = new File(java.net.URI.create(id));
			id = BDRC_API.getCloudFolder().getAbsoluteFile().toPath().relativize(file.getAbsoluteFile().toPath()).toString().replace(File.separatorChar, '/');
		}
		id = id.replaceAll("^/+", "");
		String name = id.substring(id.lastIndexOf('/') + 1);
		AbstractBDRC_Object folder = new AbstractBDRC_Object(id.contains("/") ? id.substring(0, id.lastIndexOf('/')) : "", "");
		String[] parts = id.split("/");
		String projectId = parts.length < 2 ? "" : parts[0] + "/" + parts[1];
		return new BDRC_File(id, name, parts[0], parts[0], projectId, folder.getFolderPath());
	}
}
