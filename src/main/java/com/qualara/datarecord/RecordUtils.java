package com.qualara.datarecord;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * RecordUtils, contains some common helper methods like efficient record key encoding
 * 
 */
public class RecordUtils {
	
	/**
	 * List of flag names to use in encoded keys
	 */
	private enum KEY_FLAGS {
		PRIMITIVE("NE_"), 
		LIST("L_"), 
		EMPTY("E_0");

		/**
		 * Actual flag represented by this enum
		 */
		private String str;
		

		/**
		 * Constructor
		 * 
		 * @param str
		 */
		private KEY_FLAGS(String str) {
			this.str = str;
		}

		public String get() {
			return this.str;
		}
	}
	
	private static final Logger log = Logger.getLogger(RecordUtils.class);
	
	public static String encodeRecordKey(Record record) {
		StringBuilder sKey = new StringBuilder();
		for(int i =0; i < record.getNumFields(); i++) {
			DataVal field = record.getField(i);
			if (field instanceof ListVal) {
				sKey.append(encodeListVal((ListVal)field));
			} else {
				sKey.append(encodePrimitiveDataVal(field));
			}
		}
		return sKey.toString();
	}
	
	private static String encodeListVal(ListVal listVal) {
		if (!listVal.isNull()) {
			StringBuilder sKey = new StringBuilder();
			sKey.append(KEY_FLAGS.LIST.get()).append(listVal.size()).append('_');
			for(DataVal dVal : listVal) {
				if (dVal instanceof ListVal) {
					sKey.append(encodeListVal((ListVal) dVal));
				}
				else {
					sKey.append(encodePrimitiveDataVal(dVal));
				}
			}
			return sKey.toString();
		}
		// A null list encodes like a null primitive; an empty non-null list gives "L_0_".
		return KEY_FLAGS.EMPTY.get();
	}
	
	/**
	 * Encode DataVal in a string key.
	 * @param val
	 * @return
	 */
	private static String encodePrimitiveDataVal(DataVal val) {
		if (!val.isNull()) {
			try {
				// Encoded before measuring, so the length counts encoded characters. Example: "a
				// b" becomes "a+b", giving "NE_3_a+b". UTF-8 is always available on the Java
				// platform.
				String fieldStr = URLEncoder.encode(val.toString(), "UTF-8");
				return KEY_FLAGS.PRIMITIVE.get() + fieldStr.length() + "_" + fieldStr;
			} catch (UnsupportedEncodingException e) {
				log.error("Fail producing key for "+val,e);
				throw new RuntimeException(e);
			}
		}
		return KEY_FLAGS.EMPTY.get();
	}
	
	/**
	 * Fast version of {@link #encodeRecordKey(Record)}, but not encoding the
	 * value into URL safe strings, therefore producing a faster result.
	 * 
	 * @param record
	 * @return
	 */
	public static String fastEncodeRecordKey(Record record) {
		StringBuilder sb = new StringBuilder();
		for(int i =0; i < record.getNumFields(); i++) {
			DataVal field = record.getField(i);
			if (field instanceof ListVal) {
				sb.append(fastEncodeListDataVal((ListVal)field));
			} else {
				sb.append(fastEncodePrimitiveDataVal(field));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Efficiently encode a DataVal list into a string
	 * 
	 * @param vals
	 * @return
	 */
	public static String fastEncodeDataVals(List<DataVal> vals) {
		// The list is wrapped, not copied; later changes to it show through.
		return fastEncodeRecordKey(new ListValsRecord(vals));
	}
	
	/**
	 * Record holder for list vals mapped to a {@link Record}, to re use the existing faster encoders
	 *
	 */
	public static class ListValsRecord implements Record {
		private List<DataVal> vals;

		/**
		 * Create a new instance wrapping the vals list
		 * @param vals
		 */
		public ListValsRecord(List<DataVal> vals) {
			this.vals = vals;
		}

		/* (non-Javadoc)
		 * @see com.qualara.datarecord.Record#getField(int)
		 */
		@Override
		public DataVal getField(int pos) {
			return vals.get(pos);
		}

		/* (non-Javadoc)
		 * @see com.qualara.datarecord.Record#getNumFields()
		 */
		@Override
		public int getNumFields() {
			return vals.size();
		}
	}
	
	public static String fastEncodeListDataVal(ListVal val) {
		if (!val.isNull()) {
			StringBuilder sb = new StringBuilder();
			sb.append(KEY_FLAGS.LIST.get()).append(val.size()).append('_');
			for(DataVal dVal : val) {
				if (dVal instanceof ListVal) {
					sb.append(fastEncodeListDataVal((ListVal) dVal));
				}
				else {
					sb.append(fastEncodePrimitiveDataVal(dVal));
				}
			}
			return sb.toString();
		}
		return KEY_FLAGS.EMPTY.get();
	}
	
	/**
	 * Fast encode a primitive (non list) data val
	 * @param val
	 * @return
	 */
	public static String fastEncodePrimitiveDataVal(DataVal val) {
		if (!val.isNull()) {
			String fieldStr = val.toString();
			// '_' joins as a character only because the left operand is already a String;
			// reordering to length + '_' would add them as numbers.
			return KEY_FLAGS.PRIMITIVE.get() + fieldStr.length() + '_' + fieldStr;
		}
		return KEY_FLAGS.EMPTY.get();
	}
	
	/**
	 * Get a string representation of the Record using commas as separator
	 * @param record
	 * @return
	 */
	public static String stringify(Record record) {
		// Values are not escaped, so commas inside a value cannot be told apart from separators.
		// An empty record gives "".
		StringBuilder sb = new StringBuilder();
		boolean isFirst = true;
		for(int i=0; i<record.getNumFields(); i++) {
			if(isFirst) {
				isFirst = false;
			} else {
				sb.append(',');
			}
			sb.append(record.getField(i));
		}
		return sb.toString();
	}
}
