/*
 * An offer's full record: the list fields plus its "desc" text, which is empty when absent.
 */
package com.jalvatia.ads;

import org.json.JSONObject;

public class OfferWallAdDetail extends OfferWallAdInfo {
	private final String description;

	public OfferWallAdDetail(JSONObject json) {
		super(json);
		description = json.optString("desc");
	}

	public String getDescription() {
		return description;
	}
}
