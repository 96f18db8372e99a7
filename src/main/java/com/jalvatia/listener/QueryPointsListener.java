/*
 * Receives queried points; QueryPointsTask calls it with the offer wall's value.
 */
package com.jalvatia.listener;

public interface QueryPointsListener {
	void onPointsQueried(double points);
}
