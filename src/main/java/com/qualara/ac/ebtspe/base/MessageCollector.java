/*
 * Gathers warning kinds as a set of Messages constants in first-added order, so each is kept once.
 * merge adds another collector's set, report sends each warning through
 * Utility.sendWarningMessage, and the stream carries a count followed by constant names.
 */
package com.qualara.ac.ebtspe.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.ebtspe.i18n.Messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Warnings gathered on the reducer side, carried back to the director with the job result and
 * reported there once.
 */
public class MessageCollector implements ACSerializable
{
	private Set<Messages> messages = new LinkedHashSet<Messages>();

	public void addMessageNoEnoughRecord()
	{
		messages.add(Messages.NO_ENOUGH_VALID_RECORD);
	}

	public void merge(MessageCollector other)
	{
		// A null collector is ignored.
		if (other != null)
		{
			messages.addAll(other.messages);
		}
	}

	public void report(ACMessageService msg)
	{
		for (Messages m : messages)
		{
			Utility.sendWarningMessage(msg, m);
		}
	}

	@Override
	public void writeObject(DataOutput out) throws IOException
	{
		out.writeInt(messages.size());
		for (Messages m : messages)
		{
			out.writeUTF(m.name());
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException
	{
		// Clearing first stops a reused collector from keeping earlier messages; valueOf throws
		// IllegalArgumentException for a name that is not a Messages constant.
		messages.clear();
		int n = in.readInt();
		for (int i = 0; i < n; i++)
		{
			messages.add(Messages.valueOf(in.readUTF()));
		}
		return this;
	}
}
