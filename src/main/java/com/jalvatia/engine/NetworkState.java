/*
 * Connection kind set by NetworkMonitor; any connected network other than Wi-Fi is MOBILE.
 */
package com.jalvatia.engine;

public enum NetworkState {
	NONE, MOBILE, WIFI
}
