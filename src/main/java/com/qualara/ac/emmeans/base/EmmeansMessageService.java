package com.qualara.ac.emmeans.base;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.utilities.i18n.LocMsgId;

import org.apache.log4j.Logger;

/**
 * The message service of the running estimated marginal means analysis, for its warnings.
 */
public class EmmeansMessageService {

	private static final Logger log = Logger.getLogger(EmmeansMessageService.class);
	private static final EmmeansMessageService instance = new EmmeansMessageService();

	private ACMessageService messageService = null;

	public static EmmeansMessageService getIntance() {
		return instance;
	}

	public synchronized void setMessageService(MessageService service) {
		messageService = service == null ? null : new ACMessageService(service);
	}

	/**
	 * Sends a warning; without a message service it is only logged.
	 */
	public synchronized void sendWarningMessage(LocMsgId msgId, Object... params) {
		if (messageService != null) {
			messageService.sendWarningMessage(msgId, params);
		} else {
			log.warn(msgId.getCode());
		}
	}
}
