/*
 * Base class for reducer results that carry a MessageCollector. Subclasses call writeMessage first
 * in writeObject and readMessage first in readObject, so the message block leads the serialized
 * form and is read back in the same place.
 */
package com.qualara.ac.ebtspe.mr.reducer;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.ebtspe.base.MessageCollector;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The result of a reducer of a job, with the warnings it gathered.
 */
public abstract class ReducerResult implements ACSerializable
{
	protected MessageCollector message = new MessageCollector();

	public MessageCollector getMessage()
	{
		return message;
	}

	public void setMessage(MessageCollector message)
	{
		this.message = message;
	}

	protected void writeMessage(DataOutput out) throws IOException
	{
		message.writeObject(out);
	}

	protected void readMessage(DataInput in) throws IOException
	{
		// A new collector is created, so reading never adds to a collector that setMessage may
		// have shared with other code.
		message = new MessageCollector();
		message.readObject(in);
	}
}
