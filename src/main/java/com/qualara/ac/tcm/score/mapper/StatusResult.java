/*
 * Pairs a series id with an int status code and carries them between tasks through ACSerializable.
 * The id is written as text and the status as an int, and readObject fills the instance it is
 * called on in that same order and returns it.
 */
package com.qualara.ac.tcm.score.mapper;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.actimeseries.meta.FieldID;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The status of the scoring of one series (see the statuses of TCMScoreUtils).
 */
public class StatusResult implements ACSerializable {

	private FieldID name;
	private int status;

	public StatusResult() {
	}

	public StatusResult(FieldID name, int status) {
		this.name = name;
		this.status = status;
	}

	public FieldID getName() {
		return name;
	}

	public int getStatus() {
		return status;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		// name must be set; its text form is parsed back into a FieldID when read.
		ACSerializationUtils.writeString(name.toString(), out);
		out.writeInt(status);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		name = new FieldID(ACSerializationUtils.readString(in));
		status = in.readInt();
		return this;
	}
}
