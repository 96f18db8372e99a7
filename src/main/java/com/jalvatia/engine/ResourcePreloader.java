/*
 * A single shared instance downloads a resource from url + "&" + params into the storage dir,
 * naming the file after the URL's last path segment.
 */
package com.jalvatia.engine;

import android.net.Uri;

import com.jalvatia.util.AttributeReader;
import com.jalvatia.v4.storage.FileDownloader;

import java.io.File;

/** Saves an ad's resource into the storage dir ahead of its use. */
public class ResourcePreloader {
	private static final ResourcePreloader instance = new ResourcePreloader();

	public static ResourcePreloader getInstance() {
		return instance;
	}

	static File getFile(String url) {
		// For example, a URL ending in /img/a.png is saved as a.png; a URL with no path gives the
		// name "null" through String.valueOf.
		return new File(AttributeReader.getStorageDir(), String.valueOf(Uri.parse(url).getLastPathSegment()));
	}

	public void preload(String url, String params) {
		// params is appended after "&", so url must already contain a query.
		new FileDownloader().download(url + "&" + params, getFile(url).getPath());
	}
}
