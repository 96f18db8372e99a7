/*
 * Holds a fixed leading query text and a Bundle of named values; getBaseUrl joins the service URL
 * with the leading text, and getQueryString renders the Bundle.
 */
package com.jalvatia.v4.request;

import android.net.Uri;
import android.os.Bundle;

/** A report to the ad service: its leading params, then the named values. */
public class UrlRequest {
	private final String params;
	private Bundle data = new Bundle();

	public UrlRequest(String params) {
		this.params = params;
	}

	public void setParams(Bundle data) {
		// The Bundle is kept as given, so later changes to it show in the query.
		this.data = data;
	}

	public String getBaseUrl() {
		return "http://service.cocounion.com/core/url?" + (params == null ? "" : params);
	}

	public String getQueryString() {
		StringBuilder sb = new StringBuilder();
		for (String key : data.keySet()) {
			String value = data.getString(key);
			// Only values are encoded and each pair begins with '&'; a null value gives "key=".
			// The order is that of the Bundle's key set.
			sb.append("&").append(key).append("=").append(value == null ? "" : Uri.encode(value));
		}
		return sb.toString();
	}
}
