/*
 * Keeps pending pre-download records in one JSON object file, keyed by each record's key. save and
 * remove read the whole file, change one entry and rewrite it; load turns each entry back into
 * PreDownloadData. The public methods are synchronized, so calls on one store don't interleave
 * their read and write.
 */
package com.jalvatia.v4.storage;

import com.jalvatia.engine.PreDownloadData;
import com.jalvatia.util.AttributeReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/** The pre-downloads still to fetch, by key, as one JSON object in a file of the storage dir. */
public class PreDownloadStore {
	private final File file = new File(AttributeReader.getStorageDir(), "predownload_store");

	public synchronized void save(PreDownloadData data) {
		JSONObject all = read();
		try {
			// Saving an existing key replaces that record.
			all.put(data.getKey(), data.toJson());
		} catch (Exception e) {
			e.printStackTrace();
		}
		write(all);
	}

	public synchronized void remove(String key) {
		JSONObject all = read();
		all.remove(key);
		write(all);
	}

	public synchronized List<PreDownloadData> load() {
		List<PreDownloadData> list = new ArrayList<PreDownloadData>();
		JSONObject all = read();
		for (Iterator<String> keys = all.keys(); keys.hasNext();) {
			list.add(new PreDownloadData(all.optJSONObject(keys.next())));
		}
		return list;
	}

	private JSONObject read() {
		try {
			FileInputStream in = new FileInputStream(file);
			byte[] bytes = new byte[(int) file.length()];
			int length = in.read(bytes);
			in.close();
			return new JSONObject(new String(bytes, 0, Math.max(length, 0), "UTF-8"));
		} catch (Exception e) {
			// A missing or unreadable file or bad JSON gives an empty object, so the first save
			// starts the file afresh.
			return new JSONObject();
		}
	}

	private void write(JSONObject all) {
		try {
			// Truncates and rewrites the whole file each time.
			FileOutputStream out = new FileOutputStream(file);
			out.write(all.toString().getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
