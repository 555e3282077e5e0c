package com.qualara.analyticframework.api;

/**
 * A one-pass, pull-style sequence of items.
 */
public interface Traversable<T> {

	boolean hasNext();

	T next();
}
