package com.qualara.analyticframework.api.exceptions;

import com.qualara.utilities.i18n.LocMsg;

/**
 * Thrown when a parameter given to a component or director does not match what it expects.
 */
public class ParamValidationException extends AFException {

	private static final long serialVersionUID = 4404520146378622186L;

	public ParamValidationException(LocMsg locMsg) {
		super(locMsg);
	}
}
