/*
 * A TIME-typed real value with its own shared null instance; the payload, comparison and equality
 * all come from RealVal.
 */
package com.qualara.datarecord;

import java.io.DataInput;

/**
 * Time value: a real value of data type TIME.
 */
public class TimeVal extends RealVal {

	private static final TimeVal TIME_NULL = new TimeVal(DataType.NULL_TIME);

	public TimeVal() {
		super(DataType.TIME);
	}

	public TimeVal(double val) {
		super(DataType.TIME, val);
	}

	private TimeVal(DataType dataType) {
		super(dataType);
	}

	public static TimeVal makeNull() {
		return TIME_NULL;
	}

	@Override
	public TimeVal read(DataInput in) {
		// Returns this typed as TimeVal so callers need no cast.
		super.read(in);
		return this;
	}
}
