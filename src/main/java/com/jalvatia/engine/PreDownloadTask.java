/*
 * Fetches the pre-download list and stores each entry for later downloading. run() stops early
 * when no storage directory is available. It only calls finishPreDownloadList when the marker file
 * under that directory says the list was already fetched. Otherwise it requests the list, and only
 * a valid response marks the file, saves the entries and finishes. A PBException is printed and
 * leaves the marker unset, so a later run requests the list again.
 */
package com.jalvatia.engine;

import android.net.Uri;

import com.jalvatia.exception.PBException;
import com.jalvatia.response.PreDownloadResponse;
import com.jalvatia.util.AttributeReader;
import com.jalvatia.util.PBLog;
import com.jalvatia.v4.storage.PreDownloadStore;
import com.jalvatia.v4.net.HttpClientProvider;

import java.io.File;

public class PreDownloadTask implements Runnable {
	
	private String pid;
	private String appVersion;

	final DownloadManager downloadManager;
	
	public PreDownloadTask(DownloadManager downloadManager, String pid, String appVersion) {
		this.downloadManager = downloadManager;
		this.pid = pid;
		this.appVersion = appVersion;
	}
	
	@Override
	public void run() {
		PBLog.d("CoCoAdSDK-DownloadManager", "begin get predownload list.");
		
		String path = AttributeReader.getStorageDir();
		
		if(path == null) {
			PBLog.d("CoCoAdSDK-DownloadManager", "sdcard not exits or make dirs failed.");
			return;
		}
		
		String filePath = path + File.separator + Constants.PRE_DOWNLOAD_LIST_FILE;
		if (downloadManager.isPreDownloadListFetched(filePath)) {
			PBLog.d("CoCoAdSDK-DownloadManager", "today has get list yet.");
			downloadManager.finishPreDownloadList();
			return;
		}
		
		String url = UrlBuilder.buildPreDownloadListUrl(pid, appVersion);
		
		try {
			String res = HttpClientProvider.getClient(downloadManager.context).request(String.class, url, "GET", null);
			
			PreDownloadResponse preDownloadResponse = new PreDownloadResponse();
			preDownloadResponse.parse(res);
			
			if (preDownloadResponse != null && preDownloadResponse.isValid()) {
				PBLog.d("CoCoAdSDK-DownloadManager", "get predown list return.");
				downloadManager.markPreDownloadListFetched(filePath);
				
				PreDownloadStore preDownloadStore = new PreDownloadStore();
				for(PreDownloadData data : preDownloadResponse.getDataList()) {
					// Each entry's URL gains the pred and adtype parameters, and its params hold
					// pid and the encoded app version. The handler's code 10 later joins the two
					// with '&'. Example: url u, adType 3, pid p and version 1.0 give
					// u&pred=1&adtype=3 and pid=p&appv=1.0.
					data.url = data.url + "&pred=1&adtype=" + data.adType;
					data.params = "pid=" + pid + "&appv=" + Uri.encode(appVersion);
					preDownloadStore.save(data);
				}
				
				downloadManager.finishPreDownloadList();
			
			}
		} catch (PBException e) {
			e.printStackTrace();
		}
	}
}
