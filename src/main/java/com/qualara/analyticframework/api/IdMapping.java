package com.qualara.analyticframework.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Items keyed by the id of a stream node, kept in the order they were mapped.
 */
public class IdMapping<T> {

	protected Map<String, T> items = new LinkedHashMap<String, T>();

	public IdMapping() {
	}

	public IdMapping(String id, T item) {
		mapId(id, item);
	}

	public IdMapping(Map<String, T> items) {
		if (items != null) {
			this.items.putAll(items);
		}
	}

	/**
	 * Copies the ids of the given mapping; a null mapping gives an empty one.
	 */
	public IdMapping(IdMapping<T> other) {
		if (other != null) {
			items.putAll(other.items);
		}
	}

	protected void mapId(String id, T item) {
		items.put(id, item);
	}

	/**
	 * Maps the id to the item in this mapping and returns it.
	 */
	public IdMapping<T> associate(String id, T item) {
		mapId(id, item);
		return this;
	}

	public T getItem(String id) {
		return items.get(id);
	}

	public Iterable<T> getItems() {
		return items.values();
	}

	public Set<String> getIds() {
		return items.keySet();
	}

	@Override
	public int hashCode() {
		return items.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IdMapping && items.equals(((IdMapping<?>) obj).items);
	}

	@Override
	public String toString() {
		return "IdMapping " + items;
	}
}
