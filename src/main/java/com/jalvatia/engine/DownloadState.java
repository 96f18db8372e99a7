/*
 * Request states: WAITING when created, DOWNLOADING after a START event, PAUSED after cancel.
 */
package com.jalvatia.engine;

public enum DownloadState {
	WAITING, DOWNLOADING, PAUSED
}
