/*
 * Holds a user id parsed from the login server's JSON, plus an access token that the caller sets
 * later.
 */
package com.elravik.framework;

import org.json.JSONObject;

public class QihooUserInfo {
	private String id;
	private String accessToken;

	/** The login server's answer: the user's id under "data". */
	public static QihooUserInfo parseJson(String json) {
		QihooUserInfo info = new QihooUserInfo();
		try {
			// Malformed JSON or a missing "data" object is only logged and leaves id null; a
			// missing "id" gives an empty string.
			info.id = new JSONObject(json).getJSONObject("data").optString("id");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	public String getId() {
		return id;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
