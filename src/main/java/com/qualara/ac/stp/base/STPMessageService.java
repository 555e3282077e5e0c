package com.qualara.ac.stp.base;

import com.qualara.ac.ppm.base.PPMMessageService;
import com.qualara.analyticframework.api.MessageService;

/**
 * The message service of the running STP engine. The engine runs the jobs of the PPM engine, so
 * the service is handed on to theirs.
 */
public class STPMessageService {

	private static final STPMessageService instance = new STPMessageService();

	public static STPMessageService getIntance() {
		return instance;
	}

	public void setMessageService(MessageService messageService) {
		PPMMessageService.getIntance().setMessageService(messageService);
	}
}
