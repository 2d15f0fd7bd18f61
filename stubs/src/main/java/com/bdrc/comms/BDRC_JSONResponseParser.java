package com.bdrc.comms;

import com.bdrc.BDRC_API;
import com.bdrc.BDRC_HttpResult;
import com.bdrc.model.AbstractBDRC_Object;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in of the cloud client's answer parser, for the image URLs of a CVW file: each event's URL
 * is kept (see {@link #getPresignedURL(String, int)}) and handed to the listener.
 */
public class BDRC_JSONResponseParser {

	/**
	 * Told the URL of each event's image; an empty URL means the file has no image for the event.
	 */
	public interface PresignedURL_UpdateListener {
		void urlUpdated(int evt, String url);
	}

	private static final Map<String, Map<Integer, String>> presignedURLs = new HashMap<String, Map<Integer, String>>();

	private final BDRC_API api;
	private final BDRC_HttpResult result;
	private final PresignedURL_UpdateListener listener;

	public BDRC_JSONResponseParser(BDRC_API api, BDRC_HttpResult result, PresignedURL_UpdateListener listener) {
		this.api = api;
		this.result = result;
		this.listener = listener;
	}

	/**
	 * Reads the event URLs of the answer; returns the number of events that have an image.
	 */
	public int parseCVWPresignedDownloadURLResponseJSON(String cvwId) {
		int num = 0;
		JSONArray data = (result == null || result.responseJSON == null) ? null : result.responseJSON.optJSONArray("data");
		if (data == null) {
			return 0;
		}
		for (int i = 0; i < data.length(); i++) {
			JSONObject obj = data.getJSONObject(i);
			int evt = obj.getInt("event_number");
			String url = obj.optString("url");
			synchronized (presignedURLs) {
				presignedURLs.computeIfAbsent(key(cvwId), k -> new HashMap<Integer, String>()).put(evt, url);
			}
			if (!url.isEmpty()) {
				num++;
			}
			if (listener != null) {
				listener.urlUpdated(evt, url);
			}
		}
		return num;
	}

	/**
	 * URLs are kept by the CVW file's place in the cloud folder, which may change between sessions.
	 */
	private static String key(String cvwId) {
		return new AbstractBDRC_Object(cvwId, "").getCloudFile().getAbsolutePath();
	}

	/**
	 * The URL last received for the event's image, null if none was asked for yet.
	 */
	public static String getPresignedURL(String cvwId, int evt) {
		synchronized (presignedURLs) {
			Map<Integer, String> urls = presignedURLs.get(key(cvwId));
			return urls == null ? null : urls.get(evt);
		}
	}
}
