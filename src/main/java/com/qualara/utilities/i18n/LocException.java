package com.qualara.utilities.i18n;

import java.util.Locale;

/**
 * Unchecked exception carrying a localizable message. Unless a message is given, the exception's
 * message is the LocMsg localized in the default locale.
 */
public class LocException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final LocMsg locMsg;

	public LocException(LocMsg locMsg) {
		super(locMsg.getLocalizedMessage(Locale.getDefault()));
		this.locMsg = locMsg;
	}

	public LocException(LocMsg locMsg, String message) {
		super(message);
		this.locMsg = locMsg;
	}

	public LocException(LocMsg locMsg, Throwable cause) {
		super(locMsg.getLocalizedMessage(Locale.getDefault()), cause);
		this.locMsg = locMsg;
	}

	public LocException(LocMsg locMsg, String message, Throwable cause) {
		super(message, cause);
		this.locMsg = locMsg;
	}

	public LocMsg getLocMsg() {
		return locMsg;
	}
}
