package com.qualara.analyticframework.api.listeners;

import com.qualara.analyticframework.api.Message;

/**
 * Hears the messages that components and directors send, with the ids of the sender.
 */
public interface MessageListener extends ExecutionListener {

	void onMessage(String moduleId, String entityId, Message message);
}
