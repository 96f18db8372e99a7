/*
 * Runs the download manager's state machine on this handler's thread. Each message code either
 * reports a stage of the current request (prepared, started, progress, finished, error, cancel
 * complete), starts the next queued request, forwards a ping or a pre-download list, or shows a
 * short toast. The handler reads and writes the manager's fields directly: currentRequest,
 * notificationBuilder, requestQueue and pendingRequests. Finishing, completing a cancel and
 * loading pending requests each post code 6. Code 6 starts the queue head only when no request is
 * running and the network flag is set, so requests run one at a time.
 */
package com.jalvatia.engine;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.jalvatia.util.PBLog;
import com.jalvatia.v4.storage.FileDownloader;
import com.jalvatia.v4.storage.PreDownloadStore;
import com.jalvatia.v4.resource.ToastMessages;

import java.util.List;

class DownloadHandler extends Handler {

	final DownloadManager downloadManager;
	
	DownloadHandler(DownloadManager downloadManager) {
		this.downloadManager = downloadManager;
	}
	
	@Override
	public void handleMessage(Message msg) {
		DownloadRequest request;
		
		switch (msg.what) {
		case 0: // download prepared
			// Each stage message carries the notification builder for that stage in msg.obj.
			// Storing it first means the notify calls below build from the newest one.
			downloadManager.notificationBuilder = (NotificationCompat.Builder) msg.obj;
			
			downloadManager.notifyEvent(DownloadEvent.PREPARE, -1);
			
			// The waiting notification is posted only for a user-visible request that has not
			// begun; pre-downloads are not shown here.
			if(downloadManager.currentRequest.getState() == DownloadState.WAITING && !downloadManager.currentRequest.isPreDownload()) {
				downloadManager.notificationManager.notify(downloadManager.currentRequest.getId(),
						downloadManager.notificationBuilder.build());
			}

			// The notified flag makes the started toast (code 11) appear once per request, and
			// only for high-priority requests, even if the prepare stage is reported again.
			if (!downloadManager.currentRequest.isNotified()
					&& downloadManager.currentRequest.getPriority() == Priority.HIGH) {
				sendEmptyMessage(11);
				downloadManager.currentRequest.setNotified(true);
			}
			break;
		case 1: // download started
			downloadManager.notificationBuilder = (NotificationCompat.Builder) msg.obj;
			
			// A request leaving WAITING or PAUSED reports START; any other state at this point is
			// reported as PAUSE.
			if (downloadManager.currentRequest.getState() == DownloadState.WAITING || downloadManager.currentRequest.getState() == DownloadState.PAUSED) {
				downloadManager.notifyEvent(DownloadEvent.START, -1);
			} else {
				downloadManager.notifyEvent(DownloadEvent.PAUSE, -1);
			}

			if (downloadManager.listener != null) {
				downloadManager.listener.onStart();
			}
			
			// Only high-priority requests keep an on-screen notification through the start,
			// progress and finish stages.
			if (downloadManager.currentRequest.getPriority() == Priority.HIGH) {
				downloadManager.notificationManager.notify(downloadManager.currentRequest.getId(),
						downloadManager.notificationBuilder.build());
			}

			// The start broadcast carries the package name; DownloadReceiver also registers for
			// this action.
			Intent intent = new Intent(Constants.ACTION_START_DOWNLOAD);
			intent.putExtra("packagename",
					downloadManager.currentRequest.getPackageName());
			downloadManager.context.sendBroadcast(intent);
			break;
		case 2: // download progress
			// The progress value from arg1 and the package name go to the worker handler as code
			// -2 before the notification is refreshed.
			downloadManager.workerHandler
					.obtainMessage(-2,
							msg.arg1, 0,
							downloadManager.currentRequest.getPackageName())
					.sendToTarget();
			downloadManager.notificationBuilder = (NotificationCompat.Builder) msg.obj;
			if (downloadManager.currentRequest.getPriority() == Priority.HIGH) {
				downloadManager.notificationManager.notify(downloadManager.currentRequest.getId(),
						downloadManager.notificationBuilder.build());
			}
			break;
		case 3: // download finished
			PBLog.d("CoCoAdSDK-DownloadManager", "MSG_DOWNLOAD_FINISH");
			downloadManager.notificationBuilder = (NotificationCompat.Builder) msg.obj;
			if (downloadManager.currentRequest.getPriority() == Priority.HIGH) {
				downloadManager.notificationManager.notify(downloadManager.currentRequest.getId(),
						downloadManager.notificationBuilder.build());
			}

			// Pre-downloads are only stored; installation starts only for requests that are not
			// pre-downloads.
			if (!downloadManager.currentRequest.isPreDownload()) {
				downloadManager.installPackage(downloadManager.currentRequest.getApkPath());
			}
			// The save path is derived from the request's archive path. FileDownloader is given
			// the request URL and that path, and the path is then recorded on the request.
			String savePath = downloadManager.getSavePath(downloadManager.currentRequest.getApkPath());
			String packageName = downloadManager.currentRequest.getPackageName();
			FileDownloader fileDownloader = new FileDownloader();
			fileDownloader.download(downloadManager.currentRequest.getDownloadUrl(), savePath);

			// A finished pre-download is dropped from the pre-download store
			if (downloadManager.currentRequest.isPreDownload()) {
				PreDownloadStore preDownloadStore = new PreDownloadStore();
				preDownloadStore.remove(downloadManager.currentRequest.getKey());
			}

			downloadManager.currentRequest.setFilePath(savePath);
			downloadManager.notifyEvent(DownloadEvent.FINISH, -1);
			if (downloadManager.listener != null) {
				downloadManager.listener.onFinish();
			}

			// The order matters: the finished head leaves the queue and currentRequest is cleared
			// before code 6 is posted. Otherwise code 6 would see a running request and return
			// without starting the next one.
			downloadManager.notificationBuilder = null;
			downloadManager.requestQueue.removeHead();
			downloadManager.currentRequest.cleanup();
			downloadManager.currentRequest = null;

			if (downloadManager.requestQueue.peek() != null) {
				sendEmptyMessage(6);
			}
			// packageName was read before currentRequest was cleared, so the finish broadcast can
			// still name the package.
			Intent intentdownloadfinish = new Intent("com.jalvatia.action.download_finish");
			intentdownloadfinish.putExtra("packagename", packageName);
			downloadManager.context.sendBroadcast(intentdownloadfinish);
			break;
		case 4: // download error
			PBLog.w("CoCoAdSDK-DownloadManager", "Error happens while downloading, errorCode:"
					+ msg.arg1);

			// An error can arrive with no current request. In that case only the listener and
			// handleError run, both with the error code from arg1.
			if (downloadManager.currentRequest != null) {
				downloadManager.notificationManager.cancel(downloadManager.currentRequest.getId());
				downloadManager.notifyEvent(DownloadEvent.ERROR, msg.arg1);
			}
			if (downloadManager.listener != null) {
				downloadManager.listener.onError();
			}
			downloadManager.handleError(msg.arg1);
			break;
		case 5: // pending requests loaded
			// The lock on pendingRequests covers copying into the queue and clearing as one step.
			// Clearing keeps a repeated code 5 from adding the same requests twice.
			downloadManager.pendingLoad = null;
			synchronized (downloadManager.pendingRequests) {
				if (!downloadManager.pendingRequests.isEmpty()) {
					PBLog.d("CoCoAdSDK-DownloadManager",
							"There are " + downloadManager.pendingRequests.size()
									+ " pending download job found in DB.");
					downloadManager.requestQueue.addAll(downloadManager.pendingRequests);
					downloadManager.refreshQueue();
					downloadManager.pendingRequests.clear();
					// Try to start next download request
					sendEmptyMessage(6);
				} else {
					PBLog.d("CoCoAdSDK-DownloadManager", "No pending download request in DB.");
				}
			}
			break;
		case 6: // start the next request
			PBLog.d("CoCoAdSDK-DownloadManager", "New download request.");
			// Nothing starts while a request is running or while the network flag is false; a
			// later code 6 tries again.
			if (downloadManager.currentRequest != null || !downloadManager.networkAvailable) {
				PBLog.w("CoCoAdSDK-DownloadManager",
						"mCurrentRequest:" + downloadManager.currentRequest
								+ ", mIsNetworkAvailable:" + downloadManager.networkAvailable);
				return;
			}
			
			downloadManager.refreshQueue();

			// Drop queued requests that cannot run on the current network
			for (request = downloadManager.requestQueue.peek(); request != null; 
					request = downloadManager.requestQueue.peek()) {
				// Each pass tests the current head. A failing head is removed and the new head is
				// tested, so the loop ends at the first runnable request or with null on an empty
				// queue. When the monitor reports the network unavailable, LOW requests are
				// dropped, and HIGH requests are dropped unless they are WAITING and not allowed
				// on mobile. Example: with the network unavailable, a WAITING HIGH request that is
				// not allowed on mobile stays at the head and starts.
				if (request.getPriority() == Priority.LOW && !downloadManager.networkMonitor.isAvailable()) {
					downloadManager.requestQueue.remove(request);
					continue;
				}
				
				if (request.getPriority() == Priority.HIGH && !request.isMobileAllowed() && request.getState() != DownloadState.WAITING 
						&& !downloadManager.networkMonitor.isAvailable()) {
					downloadManager.requestQueue.remove(request);
					continue;
				}
				
				if (request.getPriority() == Priority.HIGH && request.isMobileAllowed() && !downloadManager.networkMonitor.isAvailable()) {
					downloadManager.requestQueue.remove(request);
					continue;
				}
				
				break;
			}

			if (request == null) {
				break;
			}

			// The chosen request stays in the queue while it runs; code 3 removes it as the head
			// once it finishes.
			downloadManager.currentRequest = request;
			downloadManager.currentRequest.start();
			break;
		case 7: // cancel the on-going request
			PBLog.d("CoCoAdSDK-DownloadManager", "We receive a high PRI request, cancel the on-going one.");
			// This only asks the request to cancel; the request is cleared and the next one
			// started when code 8 arrives.
			downloadManager.currentRequest.cancel();
			break;
		case 8: // cancel complete
			PBLog.d("CoCoAdSDK-DownloadManager", "Cancel complete.");
			downloadManager.notifyEvent(DownloadEvent.CANCEL, -1);
			// Unlike finishing, this case does not remove the request from requestQueue.
			downloadManager.currentRequest.cleanup();
			downloadManager.currentRequest = null;

			sendEmptyMessage(6);
			break;
		case 9: // download list ping
			// The ping URL from msg.obj is packed into a Bundle with fixed sub_type and
			// client_version values and sent to the worker handler as code 2.
			Bundle bundle = new Bundle();
			bundle.putString("url", (String) msg.obj);
			bundle.putString("sub_type", "DownloadList");
			bundle.putInt("client_version", Constants.CLIENT_VERSION);
			Message message = Message.obtain(downloadManager.workerHandler, 2);
			message.setData(bundle);
			message.sendToTarget();
			break;
		case 10: // pre-download list received
			// A list is acted on only while the network flag is set and the state is WIFI;
			// otherwise it is dropped. For each entry, the archive is queued as a pre-download
			// (third argument true) unless it is cached, and the resource is preloaded unless it
			// is cached. Example: PreDownloadTask stores url u&pred=1&adtype=3 and params
			// pid=p&appv=1.0, so the queued URL becomes u&pred=1&adtype=3&pid=p&appv=1.0.
			if (msg.obj != null && msg.obj instanceof List<?>) {
				if (downloadManager.networkAvailable && downloadManager.networkState == NetworkState.WIFI) {
					for (PreDownloadData preDownloadData : (List<PreDownloadData>) msg.obj) {
						if (!preDownloadData.isApkCached()) {
							PBLog.d("CoCoAdSDK-DownloadManager", "download predown apk.");
							downloadManager.addDownload(preDownloadData.getPackageName(), preDownloadData.getUrl() + "&"
									+ preDownloadData.getParams(), true);
						}
						if (!preDownloadData.isResCached()) {
							PBLog.d("CoCoAdSDK-DownloadManager", "download predown res.");
							ResourcePreloader.getInstance().preload(preDownloadData.getResUrl(), preDownloadData.getResParams());
						}
					}
				}
			}
			break;
		case 11:
			// Codes 11 and 21 to 26 only show a short toast; codes 22 and 23 show the same failure
			// text.
			Toast.makeText(downloadManager.context, ToastMessages.DOWNLOAD_STARTED, Toast.LENGTH_SHORT).show();
			break;
		case 21:
			Toast.makeText(downloadManager.context, ToastMessages.DOWNLOAD_COMPLETE, Toast.LENGTH_SHORT).show();
			break;
		case 22:
			Toast.makeText(downloadManager.context, ToastMessages.DOWNLOAD_FAILED, Toast.LENGTH_SHORT).show();
			break;
		case 23:
			Toast.makeText(downloadManager.context, ToastMessages.DOWNLOAD_FAILED, Toast.LENGTH_SHORT).show();
			break;
		case 24:
			Toast.makeText(downloadManager.context, ToastMessages.DOWNLOAD_CANCELED, Toast.LENGTH_SHORT).show();
			break;
		case 25:
			Toast.makeText(downloadManager.context, ToastMessages.INSTALL_FAILED, Toast.LENGTH_SHORT).show();
			break;
		case 26:
			Toast.makeText(downloadManager.context, ToastMessages.DOWNLOAD_ON_MOBILE, Toast.LENGTH_SHORT).show();
			break;

		default:
			// Any other code, for example 12, removes the queue head once the current request's
			// retry count has reached MAX_RETRY_COUNT. Below that limit the code does nothing.
			// This path reads currentRequest, so it expects a request to be set.
			if (downloadManager.currentRequest.getRetryCount() >= DownloadManager.MAX_RETRY_COUNT) {
				
				downloadManager.requestQueue.remove();
			}
			break;
		}
	}
}
