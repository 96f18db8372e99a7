/*
 * Collects the string fields of an ad request in a Bundle and renders them as a signed GET query.
 * getGetMethodUrl adds the common params to a copy, signs that copy under "bt", and returns a
 * query led by '?', which is appended to getUrl.
 */
package com.jalvatia.v4.impl;

import android.os.Bundle;

import com.jalvatia.engine.ParamKeys;
import com.jalvatia.v4.request.CommonParams;
import com.jalvatia.v4.request.UrlRequest;
import com.jalvatia.v4.sign.SignUtil;

/** An ad request: its fields, the common params and their signature, as a GET query. */
public class OfferWallRequest {
	private final Bundle data = new Bundle();

	public void setAdType(int adType) {
		setParam("adtype", String.valueOf(adType));
	}

	public void setFormate(String formate) {
		setParam("formate", formate);
	}

	public void setPublisherID(String publisherId) {
		setParam(ParamKeys.PID, publisherId);
	}

	public void setAppVersion(String appVersion) {
		setParam("appv", appVersion);
	}

	public void setParam(String key, String value) {
		data.putString(key, value);
	}

	public String getUrl() {
		return "http://service.cocounion.com/core/url";
	}

	public String getGetMethodUrl() {
		// A copy, so repeated calls don't pile common params or an old signature into data.
		Bundle signed = new Bundle(data);
		CommonParams.commonParams(signed);
		// The signature covers every field added so far, common params included, but not "bt"
		// itself.
		signed.putString("bt", SignUtil.sign(signed));
		UrlRequest query = new UrlRequest(null);
		query.setParams(signed);
		// getQueryString starts each pair with '&'; the first becomes '?', e.g. "&a=1&b=2" turns
		// into "?a=1&b=2".
		return query.getQueryString().replaceFirst("&", "?");
	}
}
