package com.qualara.utilities.io;

/**
 * Unchecked wrapper of an IO failure.
 */
public class RuntimeIOException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RuntimeIOException(Throwable cause) {
		super(cause);
	}
}
