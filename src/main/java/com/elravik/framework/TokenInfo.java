/*
 * Reads the "access_token" field from a JSON reply.
 */
package com.elravik.framework;

import org.json.JSONObject;

public class TokenInfo {
	private String accessToken;

	public static TokenInfo parseJson(String json) {
		TokenInfo info = new TokenInfo();
		try {
			// A missing key gives an empty string, while unparsable JSON is logged and leaves the
			// token null.
			info.accessToken = new JSONObject(json).optString("access_token");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
