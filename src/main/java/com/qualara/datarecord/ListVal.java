/*
 * A list data value that holds DataVal elements, which may themselves be lists. Besides the
 * elements, it records the element type and a primitive type, meaning the leaf type under any
 * nesting. write emits the length, the sub type code, an optional primitive type code, and then
 * each element as a type byte followed by its own encoding. read consumes the same layout into
 * this instance and returns it. A single shared instance stands for a missing list, and
 * getUnderlyingValue builds and caches a list of the elements' plain values.
 */
package com.qualara.datarecord;

import com.qualara.utilities.i18n.LocMsg;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListVal extends DataVal implements Iterable<DataVal> {

	private List<DataVal> list = new ArrayList<DataVal>();

	/**
	 * Null until the first getUnderlyingValue call on a LIST, after which the same list is
	 * returned.
	 */
	private List<Object> underlyinglist = null;

	private DataVal.DataType subDataType;
	private DataVal.DataType primitiveDataType;

	@SuppressWarnings("serial")
	private static ListVal LIST_NULL = new ListVal(){{dataType = DataVal.DataType.NULL_LIST;}};

	public ListVal() {
		super(DataVal.DataType.LIST);
	}

	public ListVal(DataVal.DataType subDataType, DataVal.DataType primitiveDataType, List<DataVal> list) {
		super(DataVal.DataType.LIST);
		this.subDataType = subDataType;
		this.primitiveDataType = primitiveDataType;
		// The references are copied into this object's own ArrayList, so later changes to the
		// caller's list do not affect this value.
		this.list.addAll(list);
	}

	public ListVal(DataVal.DataType subDataType, List<DataVal> list) {
		super(DataVal.DataType.LIST);
		this.subDataType = subDataType;
		// The primitive type equals the sub type unless the elements are lists. For example, (INT,
		// elements) gives primitive INT, while (LIST, elements) leaves it null.
		this.primitiveDataType = (subDataType == DataVal.DataType.LIST) ? null : subDataType;
		this.list.addAll(list);
	}
	
	public static ListVal makeNull() {
		return LIST_NULL;
	}

	/**
	 * Returns the element at the given index.
	 */
	public DataVal getElement(int pos) {
		return this.list.get(pos);
	}
	
	/**
	 * Gets the size of the list.
	 * @return the size of the list.
	 */
	public int size() {
		return list.size();
	}
	
	/**
	 * Gets the datatype of elements in the list.
	 * 
	 * @return the datatype of elements.
	 */
	public DataVal.DataType getSubDataType() {
		return this.subDataType;
	}

	/**
	 * Gets the primitive type for the elements in the list.
	 * 
	 * @return the primitive type for the elements in the list.
	 */
	public DataVal.DataType getPrimitiveType() {
		return this.primitiveDataType;
	}
	
	/**
	 * Returns the first DataVal in this list. Only use this method if the subDataType is primitive and not LIST.
	 *
	 * @param <T> the type of the DataVal
	 * @return the first DataVal in the list
	 */
    public <T extends DataVal> T getFirstVal() {
        // The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
        // assignment. An empty list throws IndexOutOfBoundsException.
        return (T) list.get(0);
    }

	@Override
	public Object getUnderlyingValue() {
		// A null list has no underlying value and returns null.
		if (this.dataType == DataVal.DataType.LIST) {
			if (underlyinglist == null) {
				List<Object> underList = new ArrayList<Object>();
				for (DataVal val : this.list) {
					underList.add(val.getUnderlyingValue());
				}
				underlyinglist = underList;
			}
			return this.underlyinglist;
		}
		return null;
	}

	@Override
	public ListVal read(DataInput in) {
		try {
			// The header is an int length, a sub type byte and a flag byte, followed by a
			// primitive type byte only when the flag is 1. Type codes fit in a byte because the
			// largest is 108.
			int listLength = in.readInt();
			byte subDataTypeByte = in.readByte();
			int isPrimitiveDataTypeByte = in.readByte();
			byte primitiveDataTypeByte = 0;
			if (isPrimitiveDataTypeByte == 1) {
				primitiveDataTypeByte = in.readByte();
			}
			
			this.subDataType = DataVal.DataType.fromInt((int)subDataTypeByte);
			this.primitiveDataType = (isPrimitiveDataTypeByte == 1) ? DataVal.DataType.fromInt((int)primitiveDataTypeByte) : null;
			
			
			List<DataVal> llist = new ArrayList<DataVal>();
			for (int i = 0; i < listLength; i++) {
				byte dtByte = in.readByte();
				DataVal.DataType dt = DataVal.DataType.fromInt((int) dtByte);
				
				// When no primitive type was written, the first element's type becomes it. A
				// nested LIST or NULL_LIST then overwrites it with that list's primitive type,
				// which for the shared null list is null. So for elements [NULL_LIST, INT] it ends
				// as INT.
				this.primitiveDataType = (this.primitiveDataType == null) ? dt : this.primitiveDataType;
				switch(dt) {
				case INT:
					llist.add(new IntVal().read(in));
					break;
				case NULL_INT:
					llist.add(IntVal.makeNull());
					break;
				case REAL:
					llist.add(new RealVal().read(in));
					break;				
				case NULL_REAL:
					llist.add(RealVal.makeNull());
					break;
				case STRING:
					llist.add(new StringVal().read(in));
					break;
				case NULL_STRING:
					llist.add(StringVal.makeNull());
					break;
				case DATE:
					llist.add(new DateVal().read(in));
					break;
				case NULL_DATE:
					llist.add(DateVal.makeNull());
					break;
				case TIME:
					llist.add(new TimeVal().read(in));
					break;
				case NULL_TIME:
					llist.add(TimeVal.makeNull());
					break;
				case TIMESTAMP:
					llist.add(new TimestampVal().read(in));
					break;
				case NULL_TIMESTAMP:
					llist.add(TimestampVal.makeNull());
					break;
				case OPAQUE:
					llist.add(new OpaqueVal().read(in));
					break;
				case NULL_OPAQUE:
					llist.add(OpaqueVal.makeNull());
					break;
				case LIST:
					ListVal val = new ListVal().read(in);
					this.primitiveDataType = val.getPrimitiveType();
					llist.add(val);
					break;
				case NULL_LIST:
					ListVal nullListVal = ListVal.makeNull();
					this.primitiveDataType = nullListVal.getPrimitiveType();
					llist.add(nullListVal);
					break;
				// Every DataType constant has a case above, so this branch is reached only if the
				// enum gains a constant.
				default:
					throw new RecordException(new LocMsg(
							DataRecordMessages.UNSUPPORTED_NESTED_LIST));
				}
			}
			// Elements are appended to whatever the list already holds, so read is meant for a
			// freshly constructed ListVal.
			this.list.addAll(llist);
		} catch (IOException e) {
			throw new RecordException(e);
		}
		return this;
	}

	@Override
	public void write(DataOutput out) {
		try {

			// A NULL_LIST writes nothing. The NULL_LIST type byte written by the enclosing list is
			// its whole encoding, and read adds makeNull without consuming further bytes.
			if (this.dataType == DataVal.DataType.LIST) {

				out.writeInt(this.list.size());
				// The no-argument constructor leaves subDataType null, which makes this line
				// throw. Such a list must get its types from read before it is written.
				out.writeByte(this.subDataType.toInt());
				
				if (this.primitiveDataType != null) {
					out.writeByte(1);
					out.writeByte(this.primitiveDataType.toInt());
				} else {
					out.writeByte(0);
				}
				
				for(DataVal value : this.list) {
					if (value != null) {
						out.writeByte(value.getDataType().toInt());
						value.write(out);
					} else {
						// Null elements are rejected. A missing element must be represented by its
						// type's makeNull value.
						throw new RecordException(
									new LocMsg(DataRecordMessages.NULL_VALUE));
					}
				}

			}
		} catch (IOException e) {
			throw new RecordException(e);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the same three fields that equals compares, leaving the primitive type out of
		// both.
		result = prime * result + ((dataType == null) ? 0 : dataType.toInt());
		result = prime * result + ((subDataType == null) ? 0 : subDataType.toInt());
		result = prime * result + ((list == null) ? 0 : list.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		if (getClass() != obj.getClass()) { return false; }
		ListVal other = (ListVal) obj;
		if (dataType != other.dataType) { return false; }
		if (subDataType != other.subDataType) { return false; }
		if (!list.equals(other.list)) { return false; }
		return true;
	}

	@Override
	public int compareTo(DataVal dv) {
		if (dv != null) {
			// A null argument returns -2 below, and a non-ListVal argument fails this cast with
			// ClassCastException.
			ListVal o = (ListVal) dv;
			if (o.isNull()) {
				// Two null lists compare equal, and any non-null list sorts after a null one.
				return (this.isNull()) ? 0 : 1;
			}
			if (this.isNull()) {
				return -1;
			}
			
			// Lists compare element by element, and when one list is a prefix of the other, the
			// shorter sorts first. For example, [1,2] versus [1,3] is decided at index 1, and
			// [1,2] versus [1,2,0] gives -1.
			int minSize = Math.min(this.list.size(), o.list.size());
			int compare = 0;
			for ( int i=0; i<minSize; i++ ) {
				if ( (compare = this.list.get(i).compareTo(o.list.get(i))) != 0 ) {
					return compare;
				}
			}
			if ( this.list.size() > minSize ) {
				return 1;
			}
			if ( o.list.size() > minSize ) {
				return -1;
			}
			return 0;
		}
		return -2;
	}
	
	@Override
	public String toString() {
		if (isNull()) {
			return "NULL";
		}
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		boolean first = true;
		for (DataVal dv : list) {
			if (first) {
				first = false;
			} else {
				sb.append(',');
			}
			// Each element uses its own toString, so a nested list prints recursively and a null
			// nested list prints as NULL.
			sb.append(dv);
		}
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Returns true if the ListVal is a System Missing Data Type
	 * @return true if the datatype of the ListVal is NULL_LIST, or false otherwise.
	 */
	@Override
	public boolean isNull() {
		return this.dataType == DataVal.DataType.NULL_LIST;
	}

	@Override
	public Iterator<DataVal> iterator() {
		return list.iterator();
	}

}
