/*
 * Keeps one tracker per process that turns each track call into a report sent through UrlBuilder,
 * stamped with the publisher id, app version and channel given to setup. Both track overloads
 * build the same Bundle and differ only in the last key and value: elapsed time under "et" or an
 * event number under ParamKeys.EVENT_TYPE. Reports carry whatever setup stored, null if setup has
 * not run.
 */
package com.jalvatia.util;

import android.content.Context;
import android.os.Bundle;

import com.jalvatia.engine.ParamKeys;
import com.jalvatia.engine.UrlBuilder;
import com.jalvatia.v4.request.UrlRequest;

/** Sends one report to the ad service for each tracked event, with the publisher and app version. */
public class EventTracker {
	private static EventTracker instance = null;
	private final Context context;
	private String pid;
	private String appVersion;
	private String channel;

	private EventTracker(Context context) {
		this.context = context;
	}

	public static synchronized EventTracker getInstance(Context context) {
		if (instance == null) {
			// Only the first caller's context counts, and its application Context is kept so no
			// Activity is held.
			instance = new EventTracker(context.getApplicationContext());
		}
		return instance;
	}

	public void setup(String pid, String appVersion, String channel) {
		this.pid = pid;
		this.appVersion = appVersion;
		this.channel = channel;
	}

	public void track(long elapsedTime, String packageName, String params) {
		send(packageName, params, "et", String.valueOf(elapsedTime));
	}

	public void track(int event, String packageName, String params) {
		send(packageName, params, ParamKeys.EVENT_TYPE, String.valueOf(event));
	}

	private void send(String packageName, String params, String key, String value) {
		Bundle data = new Bundle();
		data.putString(ParamKeys.PID, pid);
		data.putString("appv", appVersion);
		data.putString("ch", channel);
		data.putString(ParamKeys.PACKAGE_NAME, packageName);
		data.putString(key, value);
		// params becomes the request's leading query text; the Bundle supplies the named values
		// after it.
		UrlRequest request = new UrlRequest(params);
		request.setParams(data);
		UrlBuilder.executeRequest(request, context);
	}
}
