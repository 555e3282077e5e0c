/*
 * Defines the localized message identifiers for data model validation, each pairing a message code
 * with a subcode string. Each constant adds itself to a static code-to-constant map as it is
 * constructed, so fromCode can find a constant by its code. The bundle name passed to the
 * localization layer is this enum's own class name.
 */
package com.qualara.datamodel.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

public enum Messages implements LocMsgId {
	
	AEQJL0000E("AEQJL0000E", "400"),
	AEQJL0001E("AEQJL0001E", "400"),
	AEQJL0002E("AEQJL0002E", "500"),
	AEQJL0003E("AEQJL0003E", "500"),
	AEQJL0004E("AEQJL0004E", "400"),
	AEQJL0005E("AEQJL0005E", "400"),
	AEQJL0006E("AEQJL0006E", "400"),
	AEQJL0007E("AEQJL0007E", "400"),
	AEQJL0008E("AEQJL0008E", "400"),
	AEQJL0009E("AEQJL0009E", "400"),
	AEQJL0010E("AEQJL0010E", "400"),
	UNKNOWN_VALIDATION_ERROR ("AEQJL0011E", "500"),
	VALIDATION_ERRORS_ENCOUNTERED ("AEQJL0012E", "400"),
	CONTINUOUS_STRING_FIELD_ENCOUNTERED ("AEQJL0013E", "400"),
	CASE_INSENSITIVE_DATAMODEL_ENCOUNTERED ("AEQJL0014E", "400"),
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
	 * The map sits in a nested holder class because an enum constructor may not read the enum's
	 * own non-constant static fields. The holder is initialized on its first use, from inside the
	 * first constant's constructor, so the map exists before any put.
	 */
	private static final class CodesCache {
		static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
	}

	/**
	 * Leaves subCode null.
	 */
	Messages(String code) {
		this(code, null);
	}

	Messages(String code, String subCode) {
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
		// Resolves to the fully qualified class name, com.qualara.datamodel.i18n.Messages, so
		// message texts are looked up in a bundle of that name.
		return getClass().getName();
	}

	/**
	 * HashMap.get returns null for a code that no constant registered, so callers must handle a
	 * null result.
	 */
	public static Messages fromCode(String code) {
		Messages msgId = CodesCache.code2Enum.get(code);
		return msgId;
	}
}
