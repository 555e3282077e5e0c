package com.qualara.ac.ebtspe.base;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.utilities.i18n.LocMsgId;

/**
 * Small helpers of the controller.
 */
public class Utility
{
	/**
	 * Sends a warning when a message service is there; without one (no context) the warning is
	 * dropped.
	 */
	public static void sendWarningMessage(ACMessageService msg, LocMsgId msgId, Object... params)
	{
		if (msg != null)
		{
			msg.sendWarningMessage(msgId, params);
		}
	}
}
