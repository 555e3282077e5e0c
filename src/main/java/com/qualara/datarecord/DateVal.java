/*
 * A DATE-typed real value; because RealVal compares and equates only values of the same class, a
 * DateVal never equals a RealVal holding the same number.
 */
package com.qualara.datarecord;

import java.io.DataInput;

/**
 * Date value: a real value of data type DATE.
 */
public class DateVal extends RealVal {

	private static final DateVal DATE_NULL = new DateVal(DataType.NULL_DATE);

	public DateVal() {
		super(DataType.DATE);
	}

	public DateVal(double val) {
		super(DataType.DATE, val);
	}

	private DateVal(DataType dataType) {
		super(dataType);
	}

	public static DateVal makeNull() {
		return DATE_NULL;
	}

	@Override
	public DateVal read(DataInput in) {
		// Returns this typed as DateVal so callers need no cast.
		super.read(in);
		return this;
	}
}
