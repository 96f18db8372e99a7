package com.jalvatia.util;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class UrlUtil {
	/** The decoded pairs of a query string; a name without '=' maps to "". */
	public static Map<String, String> parseParams(String query) {
		Map<String, String> params = new HashMap<String, String>();
		// Empty pairs, as in "a=1&&b=2", are skipped; a repeated name keeps its last value; only
		// the first '=' splits, so "a=b=c" maps a to "b=c".
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty()) {
				params.put(Uri.decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : Uri.decode(pair.substring(eq + 1)));
			}
		}
		return params;
	}
}
