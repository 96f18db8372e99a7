/*
 * Builds the event-report and pre-download-list URLs and sends report requests on one background
 * thread. buildDownloadUrl describes an event of a queued request. buildReportUrl and
 * createRequest turn a ping URL plus extra params into the same kind of report, one as a string
 * and one as a UrlRequest. buildPreDownloadListUrl signs a Bundle of device fields and flattens it
 * into a query string. executeRequest hands each UrlRequest to a UrlRequestTask on the shared
 * single-thread executor, so reports are sent one after another in submission order.
 */
package com.jalvatia.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalvatia.util.DeviceInfo;
import com.jalvatia.util.UrlUtil;
import com.jalvatia.v4.sign.SignUtil;
import com.jalvatia.v4.request.CommonParams;
import com.jalvatia.v4.request.UrlRequest;

import java.net.URLEncoder;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UrlBuilder {
	/**
	 * A single worker thread, so tasks wait behind each other; executeRequest recreates the pool
	 * only if this field is null.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(1);

	static String buildDownloadUrl(final DownloadRequest info, int eventType, int errorCode) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("http://service.cocounion.com/core/url?");
		// The request key is appended unencoded right after '?', so it must already be
		// query-string text. pid and package name are also appended as they are; only the URI is
		// encoded.
		sb.append(info.getKey());
		
		sb.append("&");
		sb.append(ParamKeys.PID);
		sb.append("=");
		sb.append(info.getPid());
		sb.append("&");
		sb.append(ParamKeys.PACKAGE_NAME);
		sb.append("=");
		sb.append(info.getPackageName());
		sb.append("&");
		sb.append(ParamKeys.URL);
		sb.append("=");
		sb.append(Uri.encode(info.getUri().toString()));
		sb.append("&");
		sb.append(ParamKeys.EVENT_TYPE);
		sb.append("=");
		sb.append(eventType);

		// Version fields are added only for FINISH events; without package info they fall back to
		// unknown and -1.
		if(eventType == DownloadEvent.FINISH) {
			String versionName = "unknown";
			int versionCode = -1;
			PackageInfo packageInfo = info.getPackageInfo();
			if(packageInfo != null) {
				versionCode = packageInfo.versionCode;
				versionName = packageInfo.versionName;
			}
			sb.append("&");
			sb.append(ParamKeys.VERSION_NAME);
			sb.append("=");
			sb.append(Uri.encode(versionName));
			sb.append("&");
			sb.append(ParamKeys.VERSION_CODE);
			sb.append("=");
			sb.append(versionCode);
		}
		
		// -1 means no error, and the error-code parameter is then left out.
		if(errorCode != -1) {
			sb.append("&");
			sb.append(ParamKeys.ERROR_CODE);
			sb.append("=");
			sb.append(errorCode);
		}
		
		return sb.toString();
	}
	
	/* Builds the pre-download list request URL from app and device parameters. */
	public static String buildPreDownloadListUrl(String pid, String appVersion) {
		DeviceInfo deviceInfo = DeviceInfo.getInstance();
		
		// Without device info the result is an empty string rather than a URL.
		if(deviceInfo == null) {
			return "";
		}
		
		Bundle data = new Bundle();
		
		data.putString("adtype", "7");
		data.putString("evt", "1");
		data.putString("pid", pid);
		data.putString("appv", appVersion);

		data.putString("model", deviceInfo.getModel());
		data.putString("brand", deviceInfo.getBrand());
		data.putString("jb", "0");
		
		String[] w_h = deviceInfo.getScreenSize();
		if (w_h != null && w_h.length == 2) {
			data.putString("srw", w_h[0]);
			data.putString("srh", w_h[1]);
		}

		String[] info = deviceInfo.getCellInfo();
		if (info != null && info.length == 5) {
			data.putString("cell", info[0]);
			data.putString("mcc", info[1]);
			data.putString("mnc", info[2]);
			data.putString("lac", info[3]);
			data.putString("mt", info[4]);
		}

		data.putString("den", "" + deviceInfo.getDensity());
		data.putString("lang", deviceInfo.getLanguage());
		data.putString("cc", deviceInfo.getCountry());
		data.putString("ua", deviceInfo.getUserAgent());
		data.putString("err", "0");
		data.putString("errs", "");
		CommonParams.commonParams(data);
		// SignUtil.sign receives the Bundle after all fields and the common params are in place,
		// and its result is stored as bt. A field added after this call would not be part of what
		// was signed.
		data.putString("bt", SignUtil.sign(data));
		Set<String> keys = data.keySet();
		StringBuilder sb = new StringBuilder();
		// Keys come out in the Bundle's own order. Empty or null values still produce key=, so
		// every key appears. The first '&' then becomes '?'. Example: a=1 and an empty b give
		// &a=1&b=, which becomes ?a=1&b=.
		for(String key : keys) {
		    String value = data.getString(key);
		     if (!TextUtils.isEmpty(value)) {
			      sb.append("&").append(key).append("=").append(URLEncoder.encode(value));
		     } else {
			  sb.append("&").append(key).append("=").append("");
		     }
		}
		String subUrl = sb.toString();
		if(!TextUtils.isEmpty(subUrl)){
		     subUrl = subUrl.replaceFirst("&", "?");
		}
		return "http://service.cocounion.com/core/url" + subUrl;
	}
	
	/* Builds an event report URL. The package name is read from the "pkg"
	 * parameter in the ping url's fragment, which is stripped from the url.
	 */
	public static String buildReportUrl(String pingUrl, String params, int eventType, int errorCode) {
		String subPingUrl;
		if (pingUrl == null) {
			pingUrl = "";
		}
		// A fragment after '#' is split off: the part before it becomes the reported URL, and the
		// fragment is parsed for pkg. Example: x?y=1#pkg=a.b reports URL x?y=1 with package a.b.
		if (pingUrl.indexOf("#") != -1) {
			String baseUrl = pingUrl.substring(0, pingUrl.indexOf("#"));
			subPingUrl = Uri.parse(pingUrl).getFragment();
			pingUrl = baseUrl;
		} else {
			subPingUrl = null;
		}
		
		String packageName = null;
		if (!TextUtils.isEmpty(subPingUrl)) {
			packageName = UrlUtil.parseParams(subPingUrl).get("pkg");
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("http://service.cocounion.com/core/url?");
		
		if (!TextUtils.isEmpty(params)) {
			sb.append(params);
		}

		// pid is always sent empty here. Package name and URL are left blank when absent, but
		// their keys are always written.
		sb.append("&");
		sb.append(ParamKeys.PID);
		sb.append("=");
		sb.append("");
		sb.append("&");
		sb.append(ParamKeys.PACKAGE_NAME);
		sb.append("=");
		if (!TextUtils.isEmpty(packageName)) {
			sb.append(packageName);
		}
		sb.append("&");
		sb.append(ParamKeys.URL);
		sb.append("=");
		if (!TextUtils.isEmpty(pingUrl)) {
			sb.append(Uri.encode(pingUrl));
		}
		sb.append("&");
		sb.append(ParamKeys.EVENT_TYPE);
		sb.append("=");
		sb.append(eventType);
		
		if(errorCode != -1) {
			sb.append("&");
			sb.append(ParamKeys.ERROR_CODE);
			sb.append("=");
			sb.append(errorCode);
		}
		
		return sb.toString();
	}
	
	/**
	 * Recreates the executor if the field is null, then queues a task that sends the request.
	 */
	public static void executeRequest(UrlRequest request, Context context) {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(1);
		}
		
		executor.execute(new UrlRequestTask(request, context));
	}
	
	/**
	 * Creates the report request for a download event.
	 */
	public static UrlRequest createRequest(String pingUrl, String params, int eventType, int errorCode) {
		String subPingUrl;
		if (pingUrl == null) {
			pingUrl = "";
		}
		if (pingUrl.indexOf("#") != -1) {
			String baseUrl = pingUrl.substring(0, pingUrl.indexOf("#"));
			subPingUrl = Uri.parse(pingUrl).getFragment();
			pingUrl = baseUrl;
		} else {
			subPingUrl = null;
		}
		
		String packageName = null;
		if (!TextUtils.isEmpty(subPingUrl)) {
			packageName = UrlUtil.parseParams(subPingUrl).get("pkg");
		}
	
		// Uses the same fragment handling as buildReportUrl, but the fields go into a Bundle on a
		// UrlRequest built from params. The URL is stored unencoded, and a missing package becomes
		// an empty string.
		UrlRequest request = new UrlRequest(params);
		
		Bundle data = new Bundle();
		data.putString(ParamKeys.PID, "");
		data.putString(ParamKeys.PACKAGE_NAME, packageName == null ? "" : packageName);
		
		data.putString(ParamKeys.URL, pingUrl);
		
		data.putString(ParamKeys.EVENT_TYPE, String.valueOf(eventType));
		
		if (errorCode != -1) {
			data.putString(ParamKeys.ERROR_CODE, String.valueOf(errorCode));
		}
		
		request.setParams(data);
		return request;
	}
	
}
