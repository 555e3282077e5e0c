package com.qualara.datarecord;

import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.io.BinaryDeserializer;
import com.qualara.utilities.io.BinarySerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * Generic record implementation for reading and writing records from a stream, and taking care of the
 * record type transparently
 * 
 */
public class RecordBinary {

	/**
	 * Writes a record to a stream or unknown source. The stream is tested for being a
	 * {@link BinarySerializer} and wrapped into one if it is not.
	 * 
	 * @param out
	 * @throws RecordException
	 */
	public static void write(Record record, DataOutput out) throws RecordException {
		// Wrapped only when needed, so an existing serializer is used directly.
		BinarySerializer ser = (out instanceof BinarySerializer) ? (BinarySerializer) out
				: new BinarySerializer(out);
		write(record, ser);
	}

	/**
	 * Writes to a {@link BinarySerializer} stream
	 * 
	 * @param record
	 * @param ser
	 * @throws RecordException
	 */
	public static void write(Record record, BinarySerializer ser) throws RecordException {
		try {
			int numFields = record.getNumFields();
			// Layout: field count, then for each field one type byte followed by its payload. The
			// reader relies on this exact order.
			ser.writeInt(numFields);

			for (int i = 0; i < numFields; i++) {
				DataVal value = record.getField(i);

				// test for not allowed null values
				if (value == null) {
					// Missing values must be NULL_ values, not Java null. This exception is itself
					// caught below and wrapped again with the generic message.
					throw new RecordException(new LocMsg(DataRecordMessages.NULL_VALUE));
				}

				DataVal.DataType dt = value.getDataType();

				// The type byte must precede the payload, because read chooses how to decode from
				// it.
				ser.writeByte(dt.toInt());
				value.write(ser);
			}
		} catch (Exception e) {
			throw new RecordException(e);
		}
	}

	/**
	 * Reads a record from a stream or unknown source. The stream is wrapped into a
	 * {@link BinaryDeserializer} if it is not one already.
	 * 
	 * @param in
	 * @throws RecordException
	 */
	public static Record read(DataInput in) throws RecordException {
		BinaryDeserializer deser = (in instanceof BinaryDeserializer) ? (BinaryDeserializer) in
				: new BinaryDeserializer(in);
		return read(deser);
	}

	/**
	 * Read a record out of a {@link BinaryDeserializer} stream
	 * 
	 * @throws RecordException
	 */
	public static Record read(BinaryDeserializer deser) throws RecordException {
		try {
			List<DataVal> fields = new ArrayList<DataVal>();

			// A zero or negative count leaves the loop unrun and yields an empty record.
			int numFields = deser.readInt();

			for (int i = 0; i < numFields; i++) {

				byte fieldType = deser.readByte();

				DataVal.DataType dt = DataVal.DataType.fromInt(fieldType);

				switch (dt) {
				case INT:
					fields.add(new IntVal().read(deser));
					break;
				// NULL_ types carry no payload; the shared null instance is added and nothing more
				// is read.
				case NULL_INT:
					fields.add(IntVal.makeNull());
					break;
				case REAL:
					fields.add(new RealVal().read(deser));
					break;
				case NULL_REAL:
					fields.add(RealVal.makeNull());
					break;
				case STRING:
					fields.add(new StringVal().read(deser));
					break;
				case NULL_STRING:
					fields.add(StringVal.makeNull());
					break;
				case DATE:
					fields.add(new DateVal().read(deser));
					break;
				case NULL_DATE:
					fields.add(DateVal.makeNull());
					break;
				case TIME:
					fields.add(new TimeVal().read(deser));
					break;
				case NULL_TIME:
					fields.add(TimeVal.makeNull());
					break;
				case TIMESTAMP:
					fields.add(new TimestampVal().read(deser));
					break;
				case NULL_TIMESTAMP:
					fields.add(TimestampVal.makeNull());
					break;
				case OPAQUE:
					fields.add(new OpaqueVal().read(deser));
					break;
				case NULL_OPAQUE:
					fields.add(OpaqueVal.makeNull());
					break;
				case LIST:
					fields.add(new ListVal().read(deser));
					break;
				case NULL_LIST:
					fields.add(ListVal.makeNull());
					break;
				// Any other type adds no field and reads no payload, so the record then holds
				// fewer than numFields fields.
				default:
					break;
				}
			}

			return new ReadRecord(fields);

		} catch (Exception e) {
			throw new RecordException(e);
		}
	}

	/**
	 * Record implementation which can be delivered to client code
	 * 
	 */
	private static class ReadRecord implements Record {

		@Override
		public String toString() {
			return "ReadRecord [fields=" + fields + "]";
		}

		private List<DataVal> fields = null;

		private int size = 0;

		/**
		 * Size is taken once here, so the list must not change after construction.
		 */
		public ReadRecord(List<DataVal> fields) {
			this.fields = fields;
			this.size = fields.size();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.qualara.datarecord.Record#getField(int)
		 */
		@Override
		public DataVal getField(int pos) {
			return fields.get(pos);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.qualara.datarecord.Record#getNumFields()
		 */
		@Override
		public int getNumFields() {
			return size;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((fields == null) ? 0 : fields.hashCode());
			result = prime * result + size;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof Record))
				return false;
			Record other = (Record) obj;
			if (other.getNumFields() != getNumFields()) {
				return false;
			}

			for (int i = 0; i < getNumFields(); i++) {
				if(!getField(i).equals(other.getField(i))) {
					return false;
				}
			}
			return true;
		}
	}

}
