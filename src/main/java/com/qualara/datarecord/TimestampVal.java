/*
 * A TIMESTAMP-typed real value with its own shared null instance; the payload, comparison and
 * equality all come from RealVal.
 */
package com.qualara.datarecord;

import java.io.DataInput;

/**
 * Timestamp value: a real value of data type TIMESTAMP.
 */
public class TimestampVal extends RealVal {

	private static final TimestampVal TIMESTAMP_NULL = new TimestampVal(DataType.NULL_TIMESTAMP);

	public TimestampVal() {
		super(DataType.TIMESTAMP);
	}

	public TimestampVal(double val) {
		super(DataType.TIMESTAMP, val);
	}

	private TimestampVal(DataType dataType) {
		super(dataType);
	}

	public static TimestampVal makeNull() {
		return TIMESTAMP_NULL;
	}

	@Override
	public TimestampVal read(DataInput in) {
		// Returns this typed as TimestampVal so callers need no cast.
		super.read(in);
		return this;
	}
}
