package com.qualara.utilities.functional;

/**
 * A function of one argument run for its effect only.
 */
public interface Function1Unit<A> {
	void apply(A arg);
}
