package com.qualara.ac.ppm.base;

import com.qualara.analyticframework.api.MessageService;

/**
 * Holds the message service of the running PPM analysis, so that its parts can send messages
 * without having it handed to them.
 */
public class PPMMessageService {

	private static final PPMMessageService instance = new PPMMessageService();

	private MessageService messageService = null;

	private PPMMessageService() {
	}

	public static PPMMessageService getIntance() {
		return instance;
	}

	public MessageService getMessageService() {
		return messageService;
	}

	public void setMessageService(MessageService messageService) {
		this.messageService = messageService;
	}
}
