/*
 * Stand-in of the robot's control software (the host), not the product: it lets the plug-in's code
 * run here. This file: the host's data model of a node, kept in memory.
 */
package standin.host;

import com.ur.urcap.api.domain.data.DataModel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stored settings of one node, by key. A value keeps the type it was set with; reading it
 * with a default of another type, or reading an unset key, gives the default.
 */
public class MemoryDataModel implements DataModel {

	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	@Override
	public synchronized String get(String key, String defaultValue) {
		Object value = values.get(key);
		return (value instanceof String) ? (String) value : defaultValue;
	}

	@Override
	public synchronized boolean get(String key, boolean defaultValue) {
		Object value = values.get(key);
		return (value instanceof Boolean) ? ((Boolean) value).booleanValue() : defaultValue;
	}

	@Override
	public synchronized int get(String key, int defaultValue) {
		Object value = values.get(key);
		return (value instanceof Integer) ? ((Integer) value).intValue() : defaultValue;
	}

	@Override
	public synchronized double get(String key, double defaultValue) {
		Object value = values.get(key);
		return (value instanceof Double) ? ((Double) value).doubleValue() : defaultValue;
	}

	@Override
	public synchronized boolean isSet(String key) {
		return values.containsKey(key);
	}

	/** Setting null removes the key. */
	@Override
	public synchronized void set(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	@Override
	public synchronized void set(String key, boolean value) {
		values.put(key, Boolean.valueOf(value));
	}

	@Override
	public synchronized void set(String key, int value) {
		values.put(key, Integer.valueOf(value));
	}

	@Override
	public synchronized void set(String key, double value) {
		values.put(key, Double.valueOf(value));
	}

	@Override
	public synchronized String toString() {
		return values.toString();
	}
}
