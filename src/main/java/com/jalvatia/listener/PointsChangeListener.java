/*
 * Callback that carries a points value as a double.
 */
package com.jalvatia.listener;

public interface PointsChangeListener {
	void onPointsChanged(double points);
}
