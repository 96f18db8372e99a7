/*
 * Fixed English messages for download and install states, kept as string constants so every caller
 * shows the same wording for each state.
 */
package com.jalvatia.v4.resource;

public class ToastMessages {
	public static final String DOWNLOAD_STARTED = "Download started";
	public static final String DOWNLOAD_COMPLETE = "Download complete";
	public static final String DOWNLOAD_FAILED = "Download failed";
	public static final String DOWNLOAD_CANCELED = "Download canceled";
	public static final String INSTALL_FAILED = "Install failed";
	public static final String DOWNLOAD_ON_MOBILE = "Downloading over the mobile network";
}
