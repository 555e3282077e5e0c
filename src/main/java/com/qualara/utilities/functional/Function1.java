package com.qualara.utilities.functional;

/**
 * A function of one argument returning a value.
 */
public interface Function1<A, R> {
	R apply(A arg);
}
