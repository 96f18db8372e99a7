/*
 * Parses the pre-download list JSON into PreDownloadData items; isValid tells whether parsing
 * produced a list.
 */
package com.jalvatia.response;

import com.jalvatia.engine.PreDownloadData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The pre-download list: {"result":..,"err":..,"datas":[items]}. */
public class PreDownloadResponse {
	private List<PreDownloadData> dataList = null;

	public void parse(String content) {
		try {
			JSONObject json = new JSONObject(content);
			JSONArray datas = json.optJSONArray("datas");
			// A false or missing result, or a missing datas array, leaves the list null and
			// isValid false; an empty array gives a valid empty list.
			if (json.optBoolean("result") && datas != null) {
				dataList = new ArrayList<PreDownloadData>();
				for (int i = 0; i < datas.length(); i++) {
					dataList.add(new PreDownloadData(datas.getJSONObject(i)));
				}
			}
		} catch (Exception e) {
			// One bad item throws away the whole list, not only that entry.
			dataList = null;
		}
	}

	public boolean isValid() {
		return dataList != null;
	}

	public List<PreDownloadData> getDataList() {
		return dataList;
	}
}
