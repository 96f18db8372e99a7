package com.jalvatia.engine;

import android.content.Context;
import android.text.TextUtils;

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
		String baseUrl = request.getBaseUrl();
		String params = request.getQueryString();
		String url = baseUrl + params;
		
		try {
			String res = HttpClientProvider.getClient(context).request(String.class, url, "GET", null);
			
			TextUtils.isEmpty(res);
		} catch (Exception e) {
			// Ping failures are ignored
		}
	}

}
