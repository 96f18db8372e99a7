/*
 * Handles the download-finish broadcast. The named package is launched if it is installed and has
 * a launch intent; otherwise the archive at full_path is installed.
 */
package com.jalvatia.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvatia.util.PBLog;

import java.io.File;

class DownloadReceiver extends BroadcastReceiver {

	final DownloadManager downloadManager;
	
	DownloadReceiver(DownloadManager downloadManager) {
		this.downloadManager = downloadManager;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		PBLog.d("CoCoAdSDK-DownloadManager", "action:" + intent.getAction());
		if (action.equals(Constants.ACTION_DOWNLOAD_FINISH)) {
			String full_path = intent.getStringExtra("full_path");
			String pkgName = intent.getStringExtra("pkg_name");
			PBLog.d("CoCoAdSDK-DownloadManager", "pkgName:" + pkgName + ", full_path:" + full_path);
			// Launch the app if it is already installed, otherwise install the archive
			if (pkgName != null && downloadManager.getInstalledPackage(pkgName) != null) {
				Intent launchIntent = downloadManager.packageManager.getLaunchIntentForPackage(pkgName);
				if (launchIntent != null) {
					downloadManager.context.startActivity(launchIntent);
					return;
				}
			}
			File file = new File(full_path);
			// Installs only when the file exists and the package manager can parse it as an
			// archive, so a file it cannot read as a package is skipped.
			if (file.exists() && downloadManager.packageManager.getPackageArchiveInfo(full_path, 0) != null) {
				downloadManager.installPackage(full_path);
			}
		} else if (action.equals(Constants.ACTION_START_DOWNLOAD)) {
			if (downloadManager.currentRequest == null) {
			}
		}
	}
}
