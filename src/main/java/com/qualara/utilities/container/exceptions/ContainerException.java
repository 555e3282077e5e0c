package com.qualara.utilities.container.exceptions;

/**
 * Unchecked failure of a container, with the step that failed.
 */
public class ContainerException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public enum Reason {
		CANNOT_OPEN_CONTAINER, CANNOT_READ_ENTRY, CANNOT_WRITE_ENTRY, CANNOT_CLOSE_CONTAINER
	}

	public ContainerException(Reason reason, Throwable cause) {
		super(reason + ": " + cause, cause);
	}
}
