package com.qualara.utilities.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable set of properties, each key holding a list of string values. Iterating gives the keys
 * in the order they were set. Equal keys and values make equal Props.
 */
public class Props implements Iterable<String> {
	private static final Props EMPTY = new Props(new LinkedHashMap<String, List<String>>());

	private final Map<String, List<String>> values;

	private Props(Map<String, List<String>> values) {
		this.values = values;
	}

	public static Props empty() {
		return EMPTY;
	}

	@Override
	public Iterator<String> iterator() {
		return Collections.unmodifiableSet(values.keySet()).iterator();
	}

	/**
	 * @return the values of the key, empty when the key is not set
	 */
	public Collection<String> getValues(String key) {
		List<String> v = values.get(key);
		return (v == null) ? Collections.<String>emptyList() : v;
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof Props) && values.equals(((Props) obj).values);
	}

	@Override
	public String toString() {
		return values.toString();
	}

	public static class Builder {
		private final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();

		/**
		 * Sets the key to the one value, replacing what it held.
		 */
		public Builder set(String key, String value) {
			values.put(key, Collections.singletonList(value));
			return this;
		}

		public Props build() {
			return new Props(new LinkedHashMap<String, List<String>>(values));
		}
	}
}
