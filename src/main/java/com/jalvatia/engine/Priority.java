package com.jalvatia.engine;

/** HIGH: asked by a user; LOW: a pre-download. HIGH runs first. */
public enum Priority {
	/**
	 * Order matters: refreshQueue sorts by declaration order, so HIGH must stay first.
	 */
	HIGH, LOW
}
