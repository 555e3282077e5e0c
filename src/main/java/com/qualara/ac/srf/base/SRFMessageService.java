package com.qualara.ac.srf.base;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.utilities.i18n.LocMsgId;

/**
 * Process-wide sender of the forest's warnings; the director hands it the framework's message
 * service in init. Repeated warnings are sent once.
 */
public class SRFMessageService {

	private static final SRFMessageService instance = new SRFMessageService();

	private ACMessageService service = new ACMessageService(null, true);

	public static SRFMessageService getIntance() {
		return instance;
	}

	public void setMessageService(MessageService messageService) {
		service = new ACMessageService(messageService, true);
	}

	public void sendWarningMessage(LocMsgId msgId, Object... params) {
		service.sendWarningMessage(msgId, params);
	}
}
