package com.bdrc;

import com.bdrc.comms.BDRC_JSONResponseParser;
import com.bdrc.comms.BDRC_Response;
import com.bdrc.model.AbstractBDRC_Object;
import com.bdrc.model.BDRC_File;
import com.bdrc.model.BDRC_Folder;
import com.bdrc.model.BDRC_ImageFile;
import com.bdrc.model.BDRC_Organization;
import com.bdrc.model.BDRC_Project;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in of the cloud client's API. The "cloud" is a local folder, named by the system property
 * {@code bdrc.cloud.folder} or else the environment variable {@code BDRC_CLOUD_FOLDER} (default:
 * {@code ~/BDRC_Cloud}). In it, each folder is an organisation, each folder of an
 * organisation is a project, and below that are the project's folders and files. A {@code .cvw}
 * file is a ZIP archive of event images whose entry names are the (0-based) event numbers, e.g.
 * {@code 00000012.tiff}; its image "URLs" are {@code jar:file:} URLs of those entries.
 * Every request needs a signed-in user (see {@link #openLoginDialogIfNeeded()}).
 */
public class BDRC_API {

	/**
	 * The kinds of listing requests made through {@link #executeGet(RequestTypes, String)}.
	 */
	public enum RequestTypes {
		PROJECT_FOLDERS, PROJECT_FILES, WORKFLOW_FILES
	}

	public static final String CloudFolderProperty = "bdrc.cloud.folder";
	private static final int FilesPageSize = 100;
	private static final Pattern RequestPattern = Pattern.compile(".*/organizations/([^/]+)/(projects|workflows)/(.+)/(file-explorer|files)\\?(.*)");
	private static final Map<String, Map<Integer, String>> cvwIndexes = new HashMap<String, Map<Integer, String>>();

	private final CloudAuthInfoInterface authInfo;
	private final BDRC_State state;

	public BDRC_API(CloudAuthInfoInterface authInfo, BDRC_State state) {
		this.authInfo = authInfo;
		this.state = state;
	}

	/**
	 * The local folder that stands for the cloud.
	 */
	public static File getCloudFolder() {
		String path = System.getProperty(CloudFolderProperty, "");
		if (path.isEmpty() && System.getenv("BDRC_CLOUD_FOLDER") != null) {
			path = System.getenv("BDRC_CLOUD_FOLDER");
		}
		if (path.isEmpty()) {
			path = new File(System.getProperty("user.home"), "BDRC_Cloud").getAbsolutePath();
		}
		return new File(path);
	}

	/**
	 * True once a user has signed in.
	 */
	public static boolean hasBDRCToken() {
		return BDRC_State.getUser() != null;
	}

	public BDRC_State getBDRC_State() {
		return state;
	}

	public CloudAuthInfoInterface getCloudAuthInfo() {
		return authInfo;
	}

	/**
	 * Shows the sign-in dialog unless a user is signed in; true when signed in.
	 */
	public boolean openLoginDialogIfNeeded() {
		if (!hasBDRCToken() && authInfo != null) {
			authInfo.openLoginDialog();
		}
		return hasBDRCToken();
	}

	/**
	 * Copies the cloud file to the place the auth info names for it.
	 */
	public BDRC_Response downloadFile(BDRC_File file) {
		BDRC_Response response = new BDRC_Response();
		if (!checkSignedIn()) {
			return response;
		}
		File source = file.getCloudFile();
		if (!source.isFile()) {
			authInfo.setCloudErrorInfo("404", "File not found: " + file.getName(), "", "");
			return response;
		}
		File dest = authInfo.getLocalDownloadFile(file);
		try {
			copy(source.toURI().toURL(), dest);
			response.downloadedFile = dest;
			response.success = true;
		} catch (IOException e) {
			authInfo.setCloudErrorInfo("500", e.getMessage(), "", "");
		}
		return response;
	}

	/**
	 * Downloads one image, from its URL when it has one, else from its id.
	 */
	public BDRC_HttpResult downloadImageFile(BDRC_ImageFile file) {
		BDRC_HttpResult result = new BDRC_HttpResult();
		if (!checkSignedIn()) {
			return result;
		}
		File dest = authInfo.getLocalDownloadFile(file);
		try {
			URL url = file.getURL().isEmpty() ? file.getCloudFile().toURI().toURL() : new URL(file.getURL());
			copy(url, dest);
			result.downloadedFile = dest;
			result.success = true;
		} catch (IOException e) {
			authInfo.setCloudErrorInfo("404", "Image not found: " + file.getName(), "", "");
		}
		return result;
	}

	/**
	 * Answers a listing URL ".../organizations/ORG/projects/PROJECT/file-explorer?folders=true&path=P"
	 * with the folder P and all folders below it (each with a "files" link and files_count), and
	 * ".../files?path=P&page=N" with one page of the files of P and a "next_page" action while more follow.
	 */
	public BDRC_HttpResult executeGet(RequestTypes type, String url) {
		BDRC_HttpResult result = new BDRC_HttpResult();
		Matcher m = RequestPattern.matcher(url);
		if (!checkSignedIn() || !m.matches()) {
			return result;
		}
		String projectId = m.group(3);
		Map<String, String> query = parseQuery(m.group(5));
		String path = query.getOrDefault("path", "/");
		File projectFolder = new AbstractBDRC_Object(projectId, "").getCloudFile();
		File folder = new File(projectFolder, path);
		if (!folder.isDirectory()) {
			authInfo.setCloudErrorInfo("404", "Folder not found: " + path, "", "");
			return result;
		}
		String linkBase = url.substring(0, url.lastIndexOf('/', url.indexOf('?')));
		JSONArray data = new JSONArray();
		JSONObject json = new JSONObject();
		if (m.group(4).equals("file-explorer")) {
			List<File> folders = new ArrayList<File>();
			collectFolders(folder, folders);
			for (File f : folders) {
				String fPath = path.endsWith("/") ? path : path + "/";
				fPath = f.equals(folder) ? path : fPath + folder.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
				File[] files = f.listFiles(File::isFile);
				JSONObject attributes = new JSONObject().put("name", f.getName()).put("path", fPath)
						.put("files_count", String.valueOf(files == null ? 0 : files.length));
				JSONObject links = new JSONObject().put("files", linkBase + "/files?path=" + encode(fPath) + "&page=1");
				data.put(new JSONObject().put("id", projectId + fPath).put("attributes", attributes).put("links", links));
			}
		} else {
			int page = Integer.parseInt(query.getOrDefault("page", "1"));
			File[] files = folder.listFiles(File::isFile);
			List<File> sorted = new ArrayList<File>();
			if (files != null) {
				sorted.addAll(java.util.Arrays.asList(files));
				sorted.sort(null);
			}
			int start = (page - 1) * FilesPageSize;
			for (int i = start; i < Math.min(sorted.size(), start + FilesPageSize); i++) {
				File f = sorted.get(i);
				String id = projectId + (path.endsWith("/") ? path : path + "/") + f.getName();
				id = id.replace("//", "/");
				data.put(new JSONObject().put("id", id).put("attributes", new JSONObject().put("filename", encode(f.getName()))));
			}
			JSONArray actions = new JSONArray();
			if (start + FilesPageSize < sorted.size()) {
				actions.put(new JSONObject().put("name", "next_page").put("url", linkBase + "/files?path=" + encode(path) + "&page=" + (page + 1)));
			}
			json.put("meta", new JSONObject().put("actions", actions));
		}
		json.put("data", data);
		result.responseJSON = json;
		result.success = true;
		return result;
	}

	/**
	 * Answers with the image URL of each event of the CVW file ("" where it holds no image):
	 * {"data":[{"event_number":N,"url":"..."}]}.
	 */
	public BDRC_HttpResult submitGetImagePresignedDownloadURLRequest(String cvwId, int[] evts) {
		BDRC_HttpResult result = new BDRC_HttpResult();
		Map<Integer, String> index = getCVWIndex(cvwId);
		if (!checkSignedIn() || index == null) {
			return result;
		}
		JSONArray data = new JSONArray();
		for (int evt : evts) {
			data.put(new JSONObject().put("event_number", evt).put("url", index.getOrDefault(evt, "")));
		}
		result.responseJSON = new JSONObject().put("data", data);
		result.success = true;
		return result;
	}

	/**
	 * Hands the listener the image URL of every event 0..count-1 of the CVW file, in order.
	 */
	public void submitAllImagesURLsRequest(String cvwId, int count, BDRC_JSONResponseParser.PresignedURL_UpdateListener listener) {
		Map<Integer, String> index = getCVWIndex(cvwId);
		if (!checkSignedIn() || index == null) {
			return;
		}
		for (int evt = 0; evt < count; evt++) {
			listener.urlUpdated(evt, index.getOrDefault(evt, ""));
		}
	}

	/**
	 * Copies a local file into the cloud, at the path (inside the parent project) given.
	 */
	public BDRC_Response uploadFile(File file, String path, AbstractBDRC_Object parent, boolean overwrite) {
		BDRC_Response response = new BDRC_Response();
		if (!checkSignedIn() || parent == null) {
			return response;
		}
		File dest = new File(parent.getCloudFile(), path);
		if (dest.exists() && !overwrite) {
			authInfo.setCloudErrorInfo("409", "File exists: " + path, "", "");
			return response;
		}
		try {
			copy(file.toURI().toURL(), dest);
			String id = parent.getId() + "/" + parent.getCloudFile().toPath().relativize(dest.toPath()).toString().replace(File.separatorChar, '/');
			BDRC_File uploaded = new BDRC_File(id, dest.getName(), parent.getOrganizationId(), parent.getOrganizationId(), parent.getId(), new BDRC_Folder(id.substring(0, id.lastIndexOf('/')), "").getFolderPath());
			uploaded.setParent(parent);
			response.uploadedFile = uploaded;
			response.success = true;
		} catch (IOException e) {
			authInfo.setCloudErrorInfo("500", e.getMessage(), "", "");
		}
		return response;
	}

	/**
	 * The project that holds the file.
	 */
	public AbstractBDRC_Object fetchToParent(BDRC_File file) {
		String[] parts = file.getId().split("/");
		if (parts.length < 2) {
			return null;
		}
		return new BDRC_Project(parts[0] + "/" + parts[1], parts[1]);
	}

	/**
	 * Reads the folder at the path of a project afresh.
	 */
	public BDRC_Folder updateFolder(BDRC_Organization org, String parentId, String path, boolean isProject, boolean notify) {
		String id = (parentId + "/" + path).replaceAll("/+", "/");
		if (id.endsWith("/")) {
			id = id.substring(0, id.length() - 1);
		}
		return new BDRC_Folder(id, id.substring(id.lastIndexOf('/') + 1));
	}

	private boolean checkSignedIn() {
		if (!hasBDRCToken()) {
			if (authInfo != null) {
				authInfo.setCloudErrorInfo("401", "Not signed in", "", "Please sign in to the cloud.");
			}
			return false;
		}
		return true;
	}

	/**
	 * Event number to image URL of a CVW file, read once per file version.
	 */
	private static synchronized Map<Integer, String> getCVWIndex(String cvwId) {
		File cvw = new AbstractBDRC_Object(cvwId, "").getCloudFile();
		if (!cvw.isFile()) {
			return null;
		}
		String key = cvw.getAbsolutePath() + "@" + cvw.lastModified();
		Map<Integer, String> index = cvwIndexes.get(key);
		if (index == null) {
			index = new TreeMap<Integer, String>();
			try (ZipFile zip = new ZipFile(cvw)) {
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					String name = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
					int dot = name.indexOf('.');
					String digits = dot < 0 ? name : name.substring(0, dot);
					if (!entry.isDirectory() && !digits.isEmpty() && digits.chars().allMatch(Character::isDigit)) {
						index.put(Integer.parseInt(digits), "jar:" + cvw.toURI() + "!/" + entry.getName());
					}
				}
			} catch (IOException e) {
				return null;
			}
			cvwIndexes.put(key, index);
		}
		return index;
	}

	private static void collectFolders(File folder, List<File> result) {
		result.add(folder);
		File[] subs = folder.listFiles(File::isDirectory);
		if (subs != null) {
			java.util.Arrays.sort(subs);
			for (File sub : subs) {
				collectFolders(sub, result);
			}
		}
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> result = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static void copy(URL source, File dest) throws IOException {
		dest.getAbsoluteFile().getParentFile().mkdirs();
		URLConnection connection = source.openConnection();
		connection.setUseCaches(false);
		// written beside the file and then moved, so that no one reads a file half written
		File part = File.createTempFile(dest.getName(), ".part", dest.getAbsoluteFile().getParentFile());
		try (InputStream in = connection.getInputStream()) {
			Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Files.move(part.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} finally {
			part.delete();
		}
	}
}
