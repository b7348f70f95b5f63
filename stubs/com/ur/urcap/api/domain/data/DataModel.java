/*
 * Stand-in for the robot host's API (com.ur.urcap.api), not the real API: only the types and members
 * that this plug-in calls, written from its callers so that the plug-in builds and runs here.
 */
package com.ur.urcap.api.domain.data;

/** The stored settings of a node, by key. */
public interface DataModel {
	String get(String key, String defaultValue);

	boolean get(String key, boolean defaultValue);

	int get(String key, int defaultValue);

	double get(String key, double defaultValue);

	boolean isSet(String key);

	void set(String key, String value);

	void set(String key, boolean value);

	void set(String key, int value);

	void set(String key, double value);
}
