package com.qualara.json;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array read by {@link JsonDeflater}. The typed getters follow the rules of
 * {@link JObject}: null when the element holds another type.
 */
public class JArray {

	final List<Object> elements = new ArrayList<Object>();

	JArray() {
	}

	public int getSize() {
		return elements.size();
	}

	public String getString(int index) {
		return asString(elements.get(index));
	}

	public Long getLong(int index) {
		return asLong(elements.get(index));
	}

	public Integer getInt(int index) {
		return asInt(elements.get(index));
	}

	public Double getDouble(int index) {
		return asDouble(elements.get(index));
	}

	public Float getFloat(int index) {
		return asFloat(elements.get(index));
	}

	public Boolean getBool(int index) {
		return asBoolean(elements.get(index));
	}

	public JObject getObject(int index) {
		Object value = elements.get(index);
		return value instanceof JObject ? (JObject) value : null;
	}

	public JArray getArray(int index) {
		Object value = elements.get(index);
		return value instanceof JArray ? (JArray) value : null;
	}

	static String asString(Object value) {
		return value instanceof String ? (String) value : null;
	}

	static Long asLong(Object value) {
		return value instanceof Long ? (Long) value : null;
	}

	/**
	 * An integral number outside the int range gives null rather than a truncated value.
	 */
	static Integer asInt(Object value) {
		if (value instanceof Long) {
			long l = ((Long) value).longValue();
			if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
				return Integer.valueOf((int) l);
			}
		}
		return null;
	}

	static Double asDouble(Object value) {
		return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : null;
	}

	static Float asFloat(Object value) {
		return value instanceof Number ? Float.valueOf(((Number) value).floatValue()) : null;
	}

	static Boolean asBoolean(Object value) {
		return value instanceof Boolean ? (Boolean) value : null;
	}
}
