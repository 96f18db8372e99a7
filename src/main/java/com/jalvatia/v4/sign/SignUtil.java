/*
 * Computes a request signature: the Bundle's entries sorted by key, each written "key=value&",
 * hashed with MD5 and rendered as lowercase hex. E.g. {b=2, a=1} hashes the text "a=1&b=2&".
 */
package com.jalvatia.v4.sign;

import android.os.Bundle;

import java.security.MessageDigest;
import java.util.TreeSet;

public class SignUtil {
	/** MD5, in hex, of the entries sorted by name as "name=value&...". */
	public static String sign(Bundle data) {
		StringBuilder sb = new StringBuilder();
		for (String key : new TreeSet<String>(data.keySet())) {
			sb.append(key).append('=').append(data.get(key)).append('&');
		}
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"))) {
				// %02x keeps leading zeros, so the result is always 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
