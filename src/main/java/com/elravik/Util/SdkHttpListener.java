/*
 * Callback for a form POST: onResponse gets the body, and onError is called when no body arrived.
 */
package com.elravik.Util;

public interface SdkHttpListener {
	void onResponse(String response);

	void onError();
}
