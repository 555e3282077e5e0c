package com.qualara.analyticframework.api.exceptions;

import com.qualara.utilities.i18n.LocMsg;

/**
 * Localized exception that an analytic component throws about its own work.
 */
public class ComponentException extends AFException {

	private static final long serialVersionUID = -2861587712954113925L;

	public ComponentException(LocMsg locMsg) {
		super(locMsg);
	}

	public ComponentException(LocMsg locMsg, Throwable cause) {
		super(locMsg, cause);
	}
}
