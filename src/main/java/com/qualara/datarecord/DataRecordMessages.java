/*
 * Defines the localized message identifiers for data record handling, each pairing a message code
 * with a subcode string. Each constant registers itself in a static code-to-constant map as it is
 * constructed, so fromCode can look it up by code. The bundle name is the enum's fully qualified
 * class name.
 */
package com.qualara.datarecord;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

public enum DataRecordMessages implements LocMsgId {

	UNKNOWN_EXCEPTION("AEQJL0050E", "500"),
	UNKNOWN_TYPE("AEQJL0051E", "400"),
	NULL_VALUE("AEQJL0052E", "200"),
	UNSUPPORTED_NESTED_LIST("AEQJL0053E", "200")
	;

	public static final String COPYRIGHT = "Example Confidential OCO Source Materials " + //
			"Example Products: Analytic Server " + //
			"(C) Copyright Example Corp. 2012 " + //
			"The source code for this program is not published " + //
			"or otherwise divested of its trade secrets, irrespective of what has been " + //
			"deposited with the U.S. Copyright Office.";

	private String code;
	private String subCode;

	/**
	 * A nested holder class is used because an enum constructor cannot touch the enum's own
	 * non-constant static fields. The holder initializes on first use, so the map exists before
	 * the first put.
	 */
	private static final class CodesCache {
		static HashMap<String, DataRecordMessages> code2Enum = new HashMap<String, DataRecordMessages>();
	}

	DataRecordMessages(String code) {
		this(code, null);
	}

	DataRecordMessages(String code, String subCode) {
		this.code = code;
		this.subCode = subCode;
		CodesCache.code2Enum.put(code, this);
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getSubCode() {
		return subCode;
	}

	@Override
	public String getBundleName() {
		// Gives com.qualara.datarecord.DataRecordMessages as the bundle name.
		return getClass().getName();
	}

	/**
	 * Returns null for an unregistered code.
	 */
	public static DataRecordMessages fromCode(String code) {
		DataRecordMessages msgId = CodesCache.code2Enum.get(code);
		return msgId;
	}
}
