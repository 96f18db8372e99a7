package com.jalvatia.util;

import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;

import com.jalvatia.exception.PBException;

import java.io.File;

public class AttributeReader {
	private static final String NAMESPACE = "http://schemas.android.com/apk/res-auto";

	/** The attribute of that name; a required one that is absent throws. */
	public static String getString(String name, Context context, AttributeSet attrs, boolean required)
			throws PBException {
		// Read from the res-auto namespace. A null attrs counts as absent.
		String value = attrs == null ? null : attrs.getAttributeValue(NAMESPACE, name);
		if (value == null && required) {
			// Thrown only for a required attribute. An absent optional one returns null.
			throw new PBException(2009, "Missing attribute " + name);
		}
		return value;
	}

	public static boolean getBoolean(String name, Context context, AttributeSet attrs) {
		return attrs != null && attrs.getAttributeBooleanValue(NAMESPACE, name, false);
	}

	/** The SDK's folder on external storage, made if missing; null when it can't be had. */
	public static String getStorageDir() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), "jalvatia");
		// A failed mkdirs, or a plain file of that name, gives null, the same as unmounted
		// storage.
		return dir.isDirectory() || dir.mkdirs() ? dir.getPath() : null;
	}
}
