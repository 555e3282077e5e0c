/*
 * Base exception whose message is a localized LocMsg, either given ready-made, with or without a
 * cause, or built from a message id and its parameters.
 */
package com.qualara.analyticframework.api.exceptions;

import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.i18n.LocMsgId;

/**
 * Localized exception of the analytic framework.
 */
public class AFException extends LocException {

	private static final long serialVersionUID = 7362216418957530741L;

	public AFException(LocMsg locMsg) {
		super(locMsg);
	}

	public AFException(LocMsg locMsg, Throwable cause) {
		super(locMsg, cause);
	}

	/**
	 * Builds the LocMsg from the id and the varargs in the order given; this form attaches no
	 * cause.
	 */
	public AFException(LocMsgId msgId, Object... params) {
		super(new LocMsg(msgId, params));
	}
}
