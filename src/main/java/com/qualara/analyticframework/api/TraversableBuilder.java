package com.qualara.analyticframework.api;

/**
 * Builds a fresh {@link Traversable} on each call, so the same items can be traversed more than once.
 */
public interface TraversableBuilder<T> {

	Traversable<T> build();
}
