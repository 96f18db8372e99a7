/*
 * Performs one blocking HttpURLConnection call per request, optionally writing a UTF-8 body, and
 * reads the whole response as a UTF-8 string. Network failures and non-2xx statuses reach callers
 * as PBException with code 2001. getClient ignores its Context and returns a new client each time.
 */
package com.jalvatia.v4.net;

import android.content.Context;

import com.jalvatia.exception.PBException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClientProvider {
	/** The code of every network failure: an I/O error or a status that is not 2xx. */
	public static final int NETWORK_ERROR = 2001;

	public static HttpClient getClient(Context context) {
		return new HttpClient();
	}

	public static class HttpClient {
		/** A String answer is the response body. */
		public <T> T request(Class<T> type, String url, String method, String body) throws PBException {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod(method);
				if (body != null) {
					conn.setDoOutput(true);
					OutputStream out = conn.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
				}
				int status = conn.getResponseCode();
				// Integer division keeps 200 to 299: e.g. 204 / 100 is 2, while 302 or 404 throw.
				if (status / 100 != 2) {
					throw new PBException(NETWORK_ERROR, "HTTP " + status);
				}
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					bytes.write(buffer, 0, n);
				}
				in.close();
				// The body is always a String, so only String.class works; any other type makes
				// cast throw ClassCastException, which is not turned into PBException.
				return type.cast(bytes.toString("UTF-8"));
			} catch (IOException e) {
				// Connection, write and read errors become 2001 with the exception's message.
				throw new PBException(NETWORK_ERROR, e.getMessage());
			}
		}
	}
}
