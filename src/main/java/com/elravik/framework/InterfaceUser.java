/*
 * Contract for a login plugin: start a login, report the login state and user id, report versions,
 * and say whether it supports a named function.
 */
package com.elravik.framework;

public interface InterfaceUser {
	void login();

	boolean isLogined();

	String getUserID();

	void setDebugMode(boolean debug);

	String getPluginVersion();

	String getSDKVersion();

	String getPluginId();

	boolean isSupportFunction(String functionName);
}
