/*
 * One task's coin value, which is 0 when "coins" is missing or not a number.
 */
package com.jalvatia.response;

import org.json.JSONObject;

public class TaskInfo {
	private final double coins;

	public TaskInfo(JSONObject json) {
		coins = json.optDouble("coins", 0);
	}

	public double getCoins() {
		return coins;
	}
}
