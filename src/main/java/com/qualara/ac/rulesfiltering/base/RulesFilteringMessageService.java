/*
 * Holds a single shared instance through which rules filtering keeps its message service wrapped
 * in an ACMessageService. Setting it is synchronized, and passing null clears it.
 */
package com.qualara.ac.rulesfiltering.base;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.analyticframework.api.MessageService;

/**
 * The message service of the running rules filtering.
 */
public class RulesFilteringMessageService {

	private static final RulesFilteringMessageService instance = new RulesFilteringMessageService();

	private ACMessageService messageService = null;

	public static RulesFilteringMessageService getIntance() {
		return instance;
	}

	public synchronized void setMessageService(MessageService service) {
		messageService = service == null ? null : new ACMessageService(service);
	}
}
