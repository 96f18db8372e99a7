/*
 * Query parameter names for ad and download URLs; getPid reads PID from a request's download URL.
 */
package com.jalvatia.engine;

public class ParamKeys {
	public static final String PID = "pid";
	public static final String PACKAGE_NAME = "pkg";
	public static final String URL = "url";
	public static final String EVENT_TYPE = "evt";
	public static final String ERROR_CODE = "err";
	public static final String VERSION_NAME = "vn";
	public static final String VERSION_CODE = "vc";
}
