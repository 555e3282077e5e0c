package com.qualara.utilities.functional;

/**
 * A function of no argument returning a value.
 */
public interface Function0<R> {
	R apply();
}
