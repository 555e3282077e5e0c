package com.qualara.utilities.logging;

import com.qualara.utilities.i18n.LocMsg;

import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Log of the messages meant for the customer, written localized in the default locale.
 */
public class CustomerLog {
	private static final Logger log = Logger.getLogger(CustomerLog.class);

	public static void warn(LocMsg msg) {
		log.warn(msg.getLocalizedMessage(Locale.getDefault()));
	}
}
