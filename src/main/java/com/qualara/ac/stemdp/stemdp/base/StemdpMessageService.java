package com.qualara.ac.stemdp.stemdp.base;

import com.qualara.analyticframework.api.MessageService;

/**
 * Holds the message service of the running director, so that the stemdp classes can report
 * through it.
 */
public class StemdpMessageService {
	private static final StemdpMessageService instance = new StemdpMessageService();
	private MessageService messageService;

	public static StemdpMessageService getIntance() {
		return instance;
	}

	public void setMessageService(MessageService messageService) {
		this.messageService = messageService;
	}

	public MessageService getMessageService() {
		return messageService;
	}
}
