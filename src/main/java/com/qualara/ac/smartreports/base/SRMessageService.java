package com.qualara.ac.smartreports.base;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.utilities.i18n.LocMsgId;
import com.qualara.analyticframework.api.MessageService;

import org.apache.log4j.Logger;

/**
 * The message service of the running smart reports engine, for its warnings.
 */
public class SRMessageService {

	private static final Logger log = Logger.getLogger(SRMessageService.class);
	private static final SRMessageService instance = new SRMessageService();

	private ACMessageService messageService = null;

	public static SRMessageService getIntance() {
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
