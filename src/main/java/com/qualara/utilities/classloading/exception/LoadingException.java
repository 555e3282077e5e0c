package com.qualara.utilities.classloading.exception;

/**
 * Unchecked failure to load classes or resources.
 */
public class LoadingException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public LoadingException(Throwable cause) {
		super(cause);
	}
}
