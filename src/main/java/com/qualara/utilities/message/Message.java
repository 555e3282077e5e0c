package com.qualara.utilities.message;

import com.qualara.utilities.io.Connection;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A message received over a connection. {@link MessageBuilder} reads the message class name from
 * the connection, instantiates it and lets it read the rest.
 */
public interface Message<R extends Message.Response> {

	/**
	 * The answer to a message.
	 */
	interface Response {
	}

	/**
	 * Reads the message's content from the connection.
	 */
	Message<R> createFromConnection(Connection<DataInput, DataOutput> con) throws IOException;
}
