/*
 * Keeps one process-wide record of the application Context and a user-agent string, set by
 * saveUserAgent and read through getInstance. From that Context and the platform it answers device
 * questions: build model and brand, screen size and density, default locale, and the current GSM
 * cell with its operator codes.
 */
package com.jalvatia.util;

import android.content.Context;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;

import java.util.Locale;

public class DeviceInfo {
	private static DeviceInfo instance = null;
	private final Context context;
	private final String userAgent;

	private DeviceInfo(Context context, String userAgent) {
		this.context = context;
		this.userAgent = userAgent;
	}

	/** Null until saveUserAgent is first called. */
	public static DeviceInfo getInstance() {
		return instance;
	}

	public static void saveUserAgent(Context context, String userAgent) {
		// Storing the application Context keeps the shared instance from holding an Activity
		// alive; each call replaces any earlier instance.
		instance = new DeviceInfo(context.getApplicationContext(), userAgent);
	}

	public String getModel() {
		return Build.MODEL;
	}

	public String getBrand() {
		return Build.BRAND;
	}

	public String[] getScreenSize() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Width first, then height, in pixels as decimal strings, e.g. {"1080", "1920"}.
		return new String[] { String.valueOf(metrics.widthPixels), String.valueOf(metrics.heightPixels) };
	}

	/** {cell, mcc, mnc, lac, network type}, or null when there is no GSM cell. */
	public String[] getCellInfo() {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			CellLocation location = tm.getCellLocation();
			String operator = tm.getNetworkOperator();
			// The operator string holds a 3-digit MCC followed by the MNC, so fewer than five
			// characters cannot be split; e.g. "310260" gives mcc "310" and mnc "260".
			if (!(location instanceof GsmCellLocation) || operator == null || operator.length() < 5) {
				return null;
			}
			GsmCellLocation gsm = (GsmCellLocation) location;
			return new String[] { String.valueOf(gsm.getCid()), operator.substring(0, 3), operator.substring(3),
					String.valueOf(gsm.getLac()), String.valueOf(tm.getNetworkType()) };
		} catch (SecurityException e) {
			// A missing phone or location permission also yields null rather than an exception.
			return null;
		}
	}

	public float getDensity() {
		return context.getResources().getDisplayMetrics().density;
	}

	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public String getCountry() {
		return Locale.getDefault().getCountry();
	}

	public String getUserAgent() {
		return userAgent;
	}
}
