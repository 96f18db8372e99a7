/*
 * Download event codes passed to notifyEvent; START also sets the request's state to DOWNLOADING.
 */
package com.jalvatia.engine;

public class DownloadEvent {
	public static final int PREPARE = 0;
	public static final int START = 1;
	public static final int PAUSE = 2;
	public static final int FINISH = 3;
	public static final int ERROR = 4;
	public static final int CANCEL = 5;
}
