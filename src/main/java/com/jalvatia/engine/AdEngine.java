package com.jalvatia.engine;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The ad SDK's engine: one per process, made on the main thread, holding the download manager. */
public class AdEngine {
	private static AdEngine instance = null;
	private final DownloadManager downloadManager;
	private final List<Object> listeners = new ArrayList<Object>();

	private AdEngine(Context context) {
		downloadManager = new DownloadManager(context);
	}

	/** A listener that is not null hears the downloads from now on. */
	public static synchronized AdEngine getInstance(Context context, DownloadManager.Listener listener) {
		if (instance == null) {
			// The application context is kept, so the singleton holds no activity.
			instance = new AdEngine(context.getApplicationContext());
		}
		// A null listener keeps the current one. A non-null one replaces it, since only one is
		// kept.
		if (listener != null) {
			instance.downloadManager.listener = listener;
		}
		return instance;
	}

	public void addListener(Object listener) {
		listeners.add(listener);
	}

	public void removeListener(Object listener) {
		listeners.remove(listener);
	}

	public DownloadManager getDownloadManager() {
		return downloadManager;
	}

	/** Downloads the app that heads params ("pkg&pid=..") from url + "&" + params. */
	public void requestAd(String url, String params) {
		// Params "com.x&pid=7" queue package com.x with URL url + "&com.x&pid=7". Params without
		// '&' are taken whole as the package name. These are always HIGH.
		int end = params.indexOf('&');
		downloadManager.addDownload(end < 0 ? params : params.substring(0, end), url + "&" + params, false);
	}
}
