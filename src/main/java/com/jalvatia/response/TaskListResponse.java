/*
 * Parses a task list reply into a success flag and an array of TaskInfo.
 */
package com.jalvatia.response;

import org.json.JSONArray;
import org.json.JSONObject;

/** The ad service's answer {"result":..,"err":..,"datas":[tasks]}. */
public class TaskListResponse {
	private boolean success = false;
	private TaskInfo[] tasks = null;

	public void parse(String content) {
		try {
			JSONObject json = new JSONObject(content);
			// success and tasks are set independently, so datas is parsed even when result is
			// false.
			success = json.optBoolean("result");
			JSONArray datas = json.optJSONArray("datas");
			if (datas != null) {
				tasks = new TaskInfo[datas.length()];
				for (int i = 0; i < datas.length(); i++) {
					tasks[i] = new TaskInfo(datas.getJSONObject(i));
				}
			}
		} catch (Exception e) {
			// On a bad item success becomes false, but tasks keeps the partly filled array, with
			// the later slots null.
			success = false;
		}
	}

	public boolean isSuccess() {
		return success;
	}

	public TaskInfo[] getTasks() {
		return tasks;
	}
}
