package com.qualara.analyticframework.api;

import java.util.LinkedHashMap;

/**
 * Settings of an execution context, such as the task id and the framework paths.
 */
public class ContextProperties extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = -1932815540981633463L;

	/**
	 * @return the value as an Integer, parsing it when it is held as text; null when absent
	 */
	public Integer getInt(String key) {
		Object v = get(key);
		if (v == null) {
			return null;
		}
		return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
	}

	/**
	 * @return the value as text, or null when absent
	 */
	public String getAsString(String key) {
		Object v = get(key);
		return v == null ? null : v.toString();
	}
}
