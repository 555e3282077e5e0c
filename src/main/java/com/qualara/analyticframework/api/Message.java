package com.qualara.analyticframework.api;

import com.qualara.utilities.i18n.LocMsg;

/**
 * A localized message of a given severity that a component or director sends to the application.
 */
public class Message {

	public enum MsgType {
		TRACE, INFO, WARN, ERROR
	}

	private final MsgType msgType;
	private final LocMsg locMsg;

	public Message(MsgType msgType, LocMsg locMsg) {
		this.msgType = msgType;
		this.locMsg = locMsg;
	}

	public MsgType getMsgType() {
		return msgType;
	}

	public LocMsg getLocMsg() {
		return locMsg;
	}

	@Override
	public String toString() {
		return "Message [msgType=" + msgType + ", code=" + locMsg.getCode() + "]";
	}
}
