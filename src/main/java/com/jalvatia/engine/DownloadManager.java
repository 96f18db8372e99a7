/*
 * Coordinates app downloads across three kinds of thread: the main-thread DownloadHandler, which
 * receives numbered messages; a worker HandlerThread, which sends report GETs and logs progress;
 * and one thread per running request. addDownload saves each request under its package name,
 * queues it, and sends 6, or 7 when a user request arrives while a pre-download runs. handleError
 * retries or drops the current request, and a return of the network makes NetworkMonitor send 6.
 * Requests saved by an earlier run are loaded off-thread into pendingRequests, and message 5
 * follows.
 */
package com.jalvatia.engine;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.jalvatia.exception.PBException;
import com.jalvatia.util.AttributeReader;
import com.jalvatia.util.PBLog;
import com.jalvatia.v4.net.HttpClientProvider;
import com.jalvatia.v4.storage.PreDownloadStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Queues app downloads and runs them one at a time on the main thread's DownloadHandler; requests
 * that have not finished are kept in preferences and queued again by the next manager.
 */
public class DownloadManager {
	/**
	 * retryCount starts at 0, so the first three errors leave a request queued and the fourth
	 * drops it.
	 */
	static final int MAX_RETRY_COUNT = 3;
	private static final String TAG = "CoCoAdSDK-DownloadManager";

	/**
	 * Stored in listener; AdEngine.getInstance replaces it whenever it is given one that is not
	 * null.
	 */
	public interface Listener {
		void onStart();

		void onFinish();

		void onError();
	}

	/** The queue, head first; removeHead also forgets the kept request. */
	final class RequestQueue extends LinkedList<DownloadRequest> {
		DownloadRequest removeHead() {
			DownloadRequest head = poll();
			if (head != null) {
				// Removing the saved entry means a request taken off the queue is not restored by
				// the next manager.
				store.edit().remove(head.getKey()).apply();
			}
			return head;
		}
	}

	/** Tracks the network; message 6 when it comes back. */
	final class NetworkMonitor extends BroadcastReceiver {
		private NetworkInfo activeNetwork() {
			return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		}

		/**
		 * Asks the system directly instead of reading networkAvailable, so the answer is current
		 * even between broadcasts.
		 */
		boolean isAvailable() {
			NetworkInfo info = activeNetwork();
			return info != null && info.isConnected();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Compared with the new value, so only a change from down to up sends 6, not every
			// connectivity broadcast.
			boolean wasAvailable = networkAvailable;
			NetworkInfo info = activeNetwork();
			networkAvailable = info != null && info.isConnected();
			// Any connected type other than Wi-Fi counts as MOBILE.
			networkState = !networkAvailable ? NetworkState.NONE
					: info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkState.WIFI : NetworkState.MOBILE;
			if (networkAvailable && !wasAvailable) {
				handler.sendEmptyMessage(6);
			}
		}
	}

	final Context context;
	final PackageManager packageManager;
	final NotificationManager notificationManager;
	final DownloadHandler handler;
	final Handler workerHandler;
	final NetworkMonitor networkMonitor = new NetworkMonitor();
	final RequestQueue requestQueue = new RequestQueue();
	/**
	 * pendingLoad fills this list while holding the list's own monitor.
	 */
	final List<DownloadRequest> pendingRequests = new ArrayList<DownloadRequest>();
	private final SharedPreferences store;
	/**
	 * Rebuilds the saved requests and then sends message 5.
	 */
	Thread pendingLoad;
	NotificationCompat.Builder notificationBuilder = null;
	/**
	 * The running request, or null; handleError clears it, and addDownload checks its priority.
	 */
	DownloadRequest currentRequest = null;
	Listener listener = null;
	/**
	 * Written by NetworkMonitor.onReceive, which the constructor calls once so the value is
	 * correct from the start.
	 */
	boolean networkAvailable = false;
	NetworkState networkState = NetworkState.NONE;

	/** Made on the main thread. */
	DownloadManager(Context context) {
		this.context = context;
		packageManager = context.getPackageManager();
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Keys are package names; each value is url + "\n" + preDownload.
		store = context.getSharedPreferences("jalvatia_downloads", Context.MODE_PRIVATE);
		handler = new DownloadHandler(this);

		// A single looper thread runs report requests one after another, off the main thread.
		HandlerThread worker = new HandlerThread("jalvatia-download");
		worker.start();
		workerHandler = new Handler(worker.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// what 2 sends a GET to the "url" string in the message's data bundle, and a
				// failure is only logged.
				if (msg.what == 2) {
					try {
						HttpClientProvider.getClient(DownloadManager.this.context).request(String.class,
								msg.getData().getString("url"), "GET", null);
					} catch (PBException e) {
						PBLog.w(TAG, "report failed: " + e.getMessage());
					}
				} else if (msg.what == -2) {
					PBLog.d(TAG, msg.obj + " downloaded " + msg.arg1 + "%");
				}
			}
		};

		IntentFilter filter = new IntentFilter(Constants.ACTION_DOWNLOAD_FINISH);
		filter.addAction(Constants.ACTION_START_DOWNLOAD);
		// RECEIVER_NOT_EXPORTED lets only broadcasts from this app, such as the finish
		// notification's PendingIntent, reach this receiver.
		context.registerReceiver(new DownloadReceiver(this), filter, Context.RECEIVER_NOT_EXPORTED);
		// Called with a null intent to set networkAvailable and networkState before any broadcast
		// arrives; if the network is already up, this also sends 6.
		networkMonitor.onReceive(context, null);
		context.registerReceiver(networkMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		final Map<String, ?> kept = store.getAll(); // before any request of this run is kept
		// Uses the snapshot taken on this thread, so requests that addDownload saves after this
		// point are not loaded a second time.
		pendingLoad = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (pendingRequests) {
					for (Map.Entry<String, ?> entry : kept.entrySet()) {
						// Each value splits into a URL and the preDownload flag; for example
						// "u\ntrue" gives url u and true.
						String[] request = String.valueOf(entry.getValue()).split("\n");
						pendingRequests.add(new DownloadRequest(DownloadManager.this, entry.getKey(), request[0],
								Boolean.parseBoolean(request[1])));
					}
				}
				// Sent after the lock is released, whether or not anything was loaded.
				handler.sendEmptyMessage(5);
			}
		});
		pendingLoad.start();
	}

	/** Queues a download (HIGH, or LOW for a pre-download); a HIGH one cancels a running LOW one. */
	void addDownload(String packageName, String url, boolean preDownload) {
		DownloadRequest request = new DownloadRequest(this, packageName, url, preDownload);
		// Saved before queuing and keyed by package name, so a second request for the same package
		// overwrites the saved entry while both stay in the queue.
		store.edit().putString(request.getKey(), url + "\n" + preDownload).apply();
		requestQueue.add(request);
		// A null current request counts as not LOW.
		boolean lowRunning = currentRequest != null && currentRequest.getPriority() == Priority.LOW;
		// For example, a user download while a pre-download runs sends 7; a pre-download, or any
		// request while nothing LOW runs, sends 6.
		handler.sendEmptyMessage(!preDownload && lowRunning ? 7 : 6);
	}

	/** Reports the current request's event to the ad service. */
	void notifyEvent(int event, int errorCode) {
		// currentRequest must be set before a report: the URL is built from it and the START
		// branch changes its state. The URL goes to the main handler as message 9.
		handler.obtainMessage(9, UrlBuilder.buildDownloadUrl(currentRequest, event, errorCode)).sendToTarget();
		if (event == DownloadEvent.START) {
			currentRequest.setState(DownloadState.DOWNLOADING);
		}
	}

	void installPackage(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// If no activity accepts the archive, startActivity throws and message 25 is sent instead.
		try {
			context.startActivity(intent);
		} catch (RuntimeException e) {
			handler.sendEmptyMessage(25);
		}
	}

	/** Where a finished archive is kept: the storage dir, under the archive's name. */
	String getSavePath(String apkPath) {
		String dir = AttributeReader.getStorageDir();
		// Without external storage the archive keeps its own path; with a storage dir, cache/x.apk
		// becomes <dir>/x.apk.
		return dir == null ? apkPath : dir + File.separator + new File(apkPath).getName();
	}

	/** Retries the current request up to MAX_RETRY_COUNT times, then drops it with a toast. */
	void handleError(int errorCode) {
		// currentRequest is cleared first, so the slot is free whether the request retries or is
		// dropped.
		DownloadRequest request = currentRequest;
		currentRequest = null;
		if (request == null) {
			return;
		}
		// The post-increment compares the old count: counts 0, 1 and 2 stay queued, and count 3
		// removes the request and its saved entry and sends 22.
		if (request.retryCount++ >= MAX_RETRY_COUNT) {
			requestQueue.remove(request);
			store.edit().remove(request.getKey()).apply();
			handler.sendEmptyMessage(22);
		}
		// Sent in both cases, after a retry and after a drop.
		handler.sendEmptyMessage(6);
	}

	/** Puts the queue in priority order, HIGH first, keeping the order within a priority. */
	void refreshQueue() {
		// Collections.sort is stable, which keeps insertion order within a priority, and enum
		// order puts HIGH before LOW.
		Collections.sort(requestQueue, new Comparator<DownloadRequest>() {
			@Override
			public int compare(DownloadRequest a, DownloadRequest b) {
				return a.getPriority().compareTo(b.getPriority());
			}
		});
	}

	/**
	 * Returns null when the package is not installed.
	 */
	PackageInfo getInstalledPackage(String packageName) {
		try {
			return packageManager.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	private static String today() {
		// Locale.US keeps the digits ASCII on any device; the date uses the device's default time
		// zone.
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}

	/** The pre-download list was fetched today: the file holds today's date. */
	boolean isPreDownloadListFetched(String path) {
		// A missing or unreadable file counts as not fetched, and only the first line is compared.
		try {
			BufferedReader reader = new BufferedReader(new FileReader(path));
			String date = reader.readLine();
			reader.close();
			return today().equals(date);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Overwrites the file with today's date as yyyyMMdd; a failure is only logged.
	 */
	void markPreDownloadListFetched(String path) {
		try {
			FileWriter writer = new FileWriter(path);
			writer.write(today());
			writer.close();
		} catch (IOException e) {
			PBLog.w(TAG, "can't mark " + path);
		}
	}

	/** Hands the stored pre-download list to the handler (message 10). */
	void finishPreDownloadList() {
		// The store is loaded on the calling thread, and the list goes to the main handler as the
		// message's obj.
		handler.obtainMessage(10, new PreDownloadStore().load()).sendToTarget();
	}
}
