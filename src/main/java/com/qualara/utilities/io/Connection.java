package com.qualara.utilities.io;

/**
 * A two-way connection: an input and an output end.
 */
public interface Connection<I, O> {
	I input();

	O output();

	/**
	 * Flushes what was written to the output end.
	 */
	void drain();

	void close();
}
