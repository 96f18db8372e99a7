/*
 * Connects background network work with the Android main thread. A shared main-looper Handler runs
 * posted tasks. postForm builds a form-encoded POST, sends it on a new thread, and hands the body
 * or an error back through that handler, so SdkHttpListener callbacks from the IAP and user
 * wrappers run on the main thread.
 */
package com.elravik.framework;

import android.os.Handler;
import android.os.Looper;

import com.elravik.Util.SdkHttpListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

public class PluginWrapper {
	/**
	 * Bound to the main looper, so anything posted here runs on the UI thread, whichever thread
	 * posts it.
	 */
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	public static void runOnMainThread(Runnable r) {
		sMainHandler.post(r);
	}

	/** POSTs the fields form-encoded off the main thread; answers on the main thread. */
	static void postForm(final String url, final Hashtable<String, String> fields, final SdkHttpListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays null if any step below throws, and a null body becomes onError on the main
				// thread.
				String body = null;
				try {
					StringBuilder form = new StringBuilder();
					for (Map.Entry<String, String> entry : fields.entrySet()) {
						// The separator goes only between pairs, so {a=1, b=2} gives a=1&b=2, in
						// the Hashtable's iteration order.
						if (form.length() > 0) {
							form.append('&');
						}
						// Keys and values are URL-encoded as UTF-8, so a space becomes + and &
						// becomes %26.
						form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
								.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(form.toString().getBytes("UTF-8"));
					out.close();
					// getInputStream throws for a 4xx or 5xx status, so an HTTP error answer also
					// ends in onError.
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) != -1;) {
						bytes.write(buffer, 0, n);
					}
					in.close();
					body = bytes.toString("UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Copied into a final local so the inner Runnable can capture it.
				final String response = body;
				runOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (response == null) {
							listener.onError();
						} else {
							listener.onResponse(response);
						}
					}
				});
			}
		}).start();
	}
}
