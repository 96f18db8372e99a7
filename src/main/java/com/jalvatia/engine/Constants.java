package com.jalvatia.engine;

public class Constants {
	public static final int CLIENT_VERSION = 4;
	/**
	 * DownloadManager listens for this alongside ACTION_DOWNLOAD_FINISH, on a receiver that is not
	 * exported.
	 */
	public static final String ACTION_START_DOWNLOAD = "com.jalvatia.action.start_download";
	/** Sent when a finished download's notification is tapped, with extras full_path and pkg_name. */
	public static final String ACTION_DOWNLOAD_FINISH = "com.jalvatia.action.notification_download_finish";
	public static final String PRE_DOWNLOAD_LIST_FILE = "predownload_list";
}
