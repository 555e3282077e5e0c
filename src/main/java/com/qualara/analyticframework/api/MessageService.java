package com.qualara.analyticframework.api;

/**
 * Sends messages from a component or director to the application.
 */
public interface MessageService {

	void sendMessage(Message message);
}
