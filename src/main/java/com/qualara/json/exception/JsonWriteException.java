package com.qualara.json.exception;

/**
 * Thrown when a JSON document cannot be written, either because the value is not supported or
 * because the underlying writer failed.
 */
public class JsonWriteException extends RuntimeException {

	private static final long serialVersionUID = -2385530126744612371L;

	public JsonWriteException() {
		super();
	}

	public JsonWriteException(Throwable cause) {
		super(cause);
	}
}
