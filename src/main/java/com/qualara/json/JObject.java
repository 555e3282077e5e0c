package com.qualara.json;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object read by {@link JsonDeflater}, with its members in document order.
 * <p>
 * Each getter returns null when the member is absent or holds another type. Integral numbers are
 * held as Long and the others as Double; getDouble and getFloat accept both.
 */
public class JObject {

	final Map<String, Object> members = new LinkedHashMap<String, Object>();

	JObject() {
	}

	public Set<String> getFields() {
		return members.keySet();
	}

	public String getString(String name) {
		return JArray.asString(members.get(name));
	}

	public Long getLong(String name) {
		return JArray.asLong(members.get(name));
	}

	public Integer getInt(String name) {
		return JArray.asInt(members.get(name));
	}

	public Double getDouble(String name) {
		return JArray.asDouble(members.get(name));
	}

	public Float getFloat(String name) {
		return JArray.asFloat(members.get(name));
	}

	public Boolean getBoolean(String name) {
		return JArray.asBoolean(members.get(name));
	}

	public JObject getObject(String name) {
		Object value = members.get(name);
		return value instanceof JObject ? (JObject) value : null;
	}

	public JArray getArray(String name) {
		Object value = members.get(name);
		return value instanceof JArray ? (JArray) value : null;
	}
}
