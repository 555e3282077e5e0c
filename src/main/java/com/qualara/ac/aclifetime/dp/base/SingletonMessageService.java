package com.qualara.ac.aclifetime.dp.base;

import com.qualara.analyticframework.api.MessageService;

/**
 * Holds the message service of the running lifetime analysis, so that its parts can send
 * messages without having it handed to them.
 */
public class SingletonMessageService {

	private static final SingletonMessageService instance = new SingletonMessageService();

	private MessageService messageService = null;

	private SingletonMessageService() {
	}

	public static SingletonMessageService getInstance() {
		return instance;
	}

	public MessageService getMessageService() {
		return messageService;
	}

	public void setMessageService(MessageService messageService) {
		this.messageService = messageService;
	}
}
