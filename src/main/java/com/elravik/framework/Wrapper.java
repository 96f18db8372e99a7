/*
 * Loads developer_info.properties from the classpath root once and caches its entries as a string
 * table.
 */
package com.elravik.framework;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

public class Wrapper {
	private static Hashtable<String, String> mDeveloperInfo = null;

	/** The developer info shipped in developer_info.properties, read once. */
	public static synchronized Hashtable<String, String> getDeveloperInfo() {
		// Because the method is synchronized, only the first call loads the file; later calls
		// return the same table.
		if (mDeveloperInfo == null) {
			Properties properties = new Properties();
			try {
				InputStream in = Wrapper.class.getResourceAsStream("/developer_info.properties");
				properties.load(in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Built even when loading fails, so a missing file gives an empty table that is cached
			// and never loaded again.
			mDeveloperInfo = new Hashtable<String, String>();
			for (String key : properties.stringPropertyNames()) {
				mDeveloperInfo.put(key, properties.getProperty(key));
			}
		}
		return mDeveloperInfo;
	}
}
