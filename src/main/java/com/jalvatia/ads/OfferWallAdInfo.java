package com.jalvatia.ads;

import org.json.JSONObject;

/** One ad or offer of the ad service: the app, its title, where to download it, its coins. */
public class OfferWallAdInfo {
	private final String packageName;
	private final String title;
	private final String downloadUrl;
	private final double coins;

	/**
	 * Missing string fields read as empty strings and missing coins as 0.
	 */
	public OfferWallAdInfo(JSONObject json) {
		packageName = json.optString("pkg");
		title = json.optString("title");
		downloadUrl = json.optString("url");
		coins = json.optDouble("coins", 0);
	}

	public String getPackageName() {
		return packageName;
	}

	public String getTitle() {
		return title;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public double getCoins() {
		return coins;
	}
}
