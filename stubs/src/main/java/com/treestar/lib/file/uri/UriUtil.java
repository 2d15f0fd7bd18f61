package com.treestar.lib.file.uri;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in of the host's UriUtil: URI (percent) encoding of text.
 */
public class UriUtil {
	public static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
	}

	public static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}
}
