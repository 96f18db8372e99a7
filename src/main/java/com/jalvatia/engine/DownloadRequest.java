/*
 * Runs one app download and reports each step to the manager's main-thread handler as numbered
 * messages that carry a shared notification builder. The archive is written to the app cache as
 * <package>.apk. The saved key and the PendingIntent request code both come from the package name.
 * cancel, called from another thread, sets a volatile flag and disconnects; the read loop then
 * stops or throws, and run sends 8 instead of 4.
 */
package com.jalvatia.engine;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.jalvatia.v4.net.HttpClientProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One app download. start() runs it on a thread of its own, sending the manager's handler
 * 0 (prepared), 1 (started), 2 (progress, arg1 = percent), then 3 (finished), 4 (error, arg1 =
 * code) or 8 (cancelled), each with the notification builder.
 */
class DownloadRequest implements Runnable {
	private final DownloadManager manager;
	private final String packageName;
	private final String downloadUrl;
	private final boolean preDownload;
	private final String apkPath;
	private DownloadState state = DownloadState.WAITING;
	private boolean notified = false;
	/**
	 * Volatile because cancel runs on a different thread from the read loop in run.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Volatile so cancel sees the connection that run opened.
	 */
	private volatile HttpURLConnection connection = null;
	private String filePath = null;
	/**
	 * Package-visible so handleError can increment it directly.
	 */
	int retryCount = 0;

	DownloadRequest(DownloadManager manager, String packageName, String downloadUrl, boolean preDownload) {
		this.manager = manager;
		this.packageName = packageName;
		this.downloadUrl = downloadUrl;
		this.preDownload = preDownload;
		this.apkPath = new File(manager.context.getCacheDir(), packageName + ".apk").getPath();
	}

	void start() {
		new Thread(this).start();
	}

	@Override
	public void run() {
		// One builder is reused and changed for every message, so the handler always sees its
		// latest progress.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(manager.context)
				.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(packageName)
				.setProgress(100, 0, false);
		send(0, 0, builder);
		try {
			connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
			// Any status outside 200 to 299, such as 404, throws and becomes message 4.
			int status = connection.getResponseCode();
			if (status / 100 != 2) {
				throw new IOException("HTTP " + status);
			}
			send(1, 0, builder);
			// Is -1 when the server sends no length, and progress is then not reported.
			long length = connection.getContentLength();
			long done = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(apkPath);
			byte[] buffer = new byte[8192];
			// The flag is checked before each read, so a cancel takes effect at the next buffer;
			// the disconnect can also make read throw.
			for (int n; !cancelled && (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
				done += n;
				if (length > 0) {
					// For example, 4096 of 8192 bytes gives 50; done * 100 is computed as a long,
					// so large files don't overflow.
					builder.setProgress(100, (int) (done * 100 / length), false);
					send(2, (int) (done * 100 / length), builder);
				}
			}
			out.close();
			in.close();
			// A cancel during the loop leaves a partial file; throwing sends control to the catch,
			// which sends 8.
			if (cancelled) {
				throw new IOException("cancelled");
			}
			Intent tap = new Intent(Constants.ACTION_DOWNLOAD_FINISH).putExtra("full_path", apkPath)
					.putExtra("pkg_name", packageName);
			// Tapping the finished notification broadcasts ACTION_DOWNLOAD_FINISH with the path
			// and package. getId as the request code keeps one PendingIntent per package, and
			// FLAG_UPDATE_CURRENT refreshes its extras.
			builder.setSmallIcon(android.R.drawable.stat_sys_download_done).setProgress(0, 0, false)
					.setAutoCancel(true).setContentIntent(PendingIntent.getBroadcast(manager.context, getId(), tap,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			send(3, 100, builder);
		} catch (IOException e) {
			// cancelled chooses between 8 and 4; both carry HttpClientProvider.NETWORK_ERROR as
			// arg1.
			send(cancelled ? 8 : 4, HttpClientProvider.NETWORK_ERROR, builder);
		}
	}

	private void send(int what, int arg1, NotificationCompat.Builder builder) {
		// Uses obtainMessage(what, arg1, arg2, obj) with arg2 always 0 and the builder as obj.
		manager.handler.obtainMessage(what, arg1, 0, builder).sendToTarget();
	}

	/** Stops the download; the thread then sends 8. */
	void cancel() {
		// The flag is set before the disconnect, so the loop sees it whether read returns or
		// throws.
		cancelled = true;
		state = DownloadState.PAUSED;
		if (connection != null) {
			connection.disconnect();
		}
	}

	void cleanup() {
		// Resets the flag and the connection so the same request can start again after a cancel.
		cancelled = false;
		connection = null;
	}

	int getId() {
		// The package name's hashCode: equal names share an id, and different names can collide.
		return packageName.hashCode();
	}

	String getKey() {
		return packageName;
	}

	String getPid() {
		// Returns the pid query parameter of the download URL, or null when there is none.
		return getUri().getQueryParameter(ParamKeys.PID);
	}

	Uri getUri() {
		return Uri.parse(downloadUrl);
	}

	String getDownloadUrl() {
		return downloadUrl;
	}

	String getPackageName() {
		return packageName;
	}

	String getApkPath() {
		return apkPath;
	}

	/** The downloaded archive's package, or null. */
	PackageInfo getPackageInfo() {
		return manager.packageManager.getPackageArchiveInfo(apkPath, 0);
	}

	boolean isPreDownload() {
		return preDownload;
	}

	Priority getPriority() {
		return preDownload ? Priority.LOW : Priority.HIGH;
	}

	boolean isMobileAllowed() {
		return !preDownload;
	}

	DownloadState getState() {
		return state;
	}

	void setState(DownloadState state) {
		this.state = state;
	}

	boolean isNotified() {
		return notified;
	}

	void setNotified(boolean notified) {
		this.notified = notified;
	}

	int getRetryCount() {
		return retryCount;
	}

	void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
