/*
 * Fetches a URL on a new thread into savePath plus ".part", renaming it to savePath only once the
 * whole body is written. Any failure deletes the partial file and logs a warning; the caller, who
 * returns at once, hears of neither outcome.
 */
package com.jalvatia.v4.storage;

import com.jalvatia.util.PBLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Saves a URL's body to a file on a thread of its own; the file appears only when complete. */
public class FileDownloader {
	public void download(final String url, final String savePath) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File part = new File(savePath + ".part");
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(part);
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
					}
					out.close();
					in.close();
					// Renaming last keeps a half-written body out of savePath.
					part.renameTo(new File(savePath));
				} catch (Exception e) {
					part.delete();
					PBLog.w("CoCoAdSDK-FileDownloader", "download failed: " + url);
				}
			}
		}).start();
	}
}
