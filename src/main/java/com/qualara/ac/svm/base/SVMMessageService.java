package com.qualara.ac.svm.base;

import com.qualara.analyticframework.api.MessageService;

/**
 * Holds the framework's message service of the running SVM director.
 */
public class SVMMessageService {

	private static final SVMMessageService instance = new SVMMessageService();

	private MessageService messageService = null;

	public static SVMMessageService getIntance() {
		return instance;
	}

	public void setMessageService(MessageService messageService) {
		this.messageService = messageService;
	}

}
