/*
 * Sends one UrlRequest as a GET of its base URL plus query string and discards the response;
 * UrlBuilder runs it on its single-thread executor.
 */
package com.jalvatia.engine;

import android.content.Context;

import com.jalvatia.v4.net.HttpClientProvider;
import com.jalvatia.v4.request.UrlRequest;

final class UrlRequestTask implements Runnable {

	final UrlRequest request;
	final Context context;
	
	UrlRequestTask(UrlRequest request, Context context) {
		this.request = request;
		this.context = context;
	}
	
	@Override
	public void run() {
		// The base URL and query string are joined directly, so the query string has to bring its
		// own leading separator.
		String url = request.getBaseUrl() + request.getQueryString();
		
		try {
			HttpClientProvider.getClient(context).request(String.class, url, "GET", null);
		} catch (Exception e) {
			// Ping failures are ignored
		}
	}

}
