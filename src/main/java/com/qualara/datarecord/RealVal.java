package com.qualara.datarecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Real value, stored as a double and written as 8 bytes. The null value writes no payload. Date,
 * time and timestamp values are real values of their own data type (see
 * {@link DataVal.DataType#isRealType()}).
 */
public class RealVal extends DataVal {

	private static final RealVal REAL_NULL = new RealVal(DataType.NULL_REAL);

	private double val;

	public RealVal() {
		super(DataType.REAL);
	}

	public RealVal(double val) {
		super(DataType.REAL);
		this.val = val;
	}

	protected RealVal(DataType dataType) {
		super(dataType);
	}

	protected RealVal(DataType dataType, double val) {
		super(dataType);
		this.val = val;
	}

	public static RealVal makeNull() {
		return REAL_NULL;
	}

	public double getVal() {
		return val;
	}

	@Override
	public void write(DataOutput out) {
		try {
			if (!isNull()) {
				out.writeDouble(val);
			}
		} catch (IOException e) {
			throw new RecordException(e);
		}
	}

	@Override
	public RealVal read(DataInput in) {
		try {
			val = in.readDouble();
			return this;
		} catch (IOException e) {
			throw new RecordException(e);
		}
	}

	@Override
	public Double getUnderlyingValue() {
		return isNull() ? null : Double.valueOf(val);
	}

	@Override
	public boolean isNull() {
		return dataType.isNullType();
	}

	/**
	 * Only values of the same class compare; others give -2.
	 */
	@Override
	public int compareTo(DataVal dv) {
		if (dv == null || dv.getClass() != getClass()) {
			return -2;
		}
		RealVal o = (RealVal) dv;
		if (o.isNull()) {
			return isNull() ? 0 : 1;
		}
		if (isNull()) {
			return -1;
		}
		return Double.compare(val, o.val);
	}

	@Override
	public int hashCode() {
		return 31 * dataType.toInt() + Double.hashCode(val);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		RealVal other = (RealVal) obj;
		return dataType == other.dataType && Double.compare(val, other.val) == 0;
	}

	@Override
	public String toString() {
		return isNull() ? "NULL" : Double.toString(val);
	}
}
