package com.jalvatia.v4.request;

import android.os.Build;
import android.os.Bundle;

import com.jalvatia.engine.Constants;

public class CommonParams {
	/** What every request carries: the SDK's client version and the OS version. */
	public static void commonParams(Bundle data) {
		// Overwrites any cv or osv already in data.
		data.putString("cv", String.valueOf(Constants.CLIENT_VERSION));
		data.putString("osv", Build.VERSION.RELEASE);
	}
}
