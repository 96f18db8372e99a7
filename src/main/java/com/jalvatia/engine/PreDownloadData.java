/*
 * Parses one pre-download list entry from JSON and writes it back under the same keys, so the
 * constructor and toJson match. The cache checks look in the SDK storage dir for the archive as
 * <pkg>.apk and for the resource under its URL's last path segment.
 */
package com.jalvatia.engine;

import com.jalvatia.util.AttributeReader;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/** One app of the pre-download list: its archive and its resource. */
public class PreDownloadData {
	/**
	 * url, params and adType are package-visible and mutable, unlike the other fields; toJson
	 * writes their current values.
	 */
	String url;
	String params;
	int adType;
	private final String packageName;
	private final String resUrl;
	private final String resParams;

	public PreDownloadData(JSONObject json) {
		// A missing key becomes an empty string, or 0 for adtype.
		packageName = json.optString("pkg");
		url = json.optString("url");
		params = json.optString("params");
		adType = json.optInt("adtype");
		resUrl = json.optString("res_url");
		resParams = json.optString("res_params");
	}

	public JSONObject toJson() throws JSONException {
		return new JSONObject().put("pkg", packageName).put("url", url).put("params", params).put("adtype", adType)
				.put("res_url", resUrl).put("res_params", resParams);
	}

	public String getKey() {
		return packageName;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getUrl() {
		return url;
	}

	public String getParams() {
		return params;
	}

	public String getResUrl() {
		return resUrl;
	}

	public String getResParams() {
		return resParams;
	}

	public boolean isApkCached() {
		// Uses the same <pkg>.apk name as DownloadRequest, but looks in the storage dir instead of
		// the app cache.
		return new File(AttributeReader.getStorageDir(), packageName + ".apk").exists();
	}

	public boolean isResCached() {
		return ResourcePreloader.getFile(resUrl).exists();
	}
}
