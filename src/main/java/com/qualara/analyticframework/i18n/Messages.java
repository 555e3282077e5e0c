/*
 * Lists message identifiers, each pairing a lookup code with a sub-code, and lets callers map a
 * code string back to its constant. Each constant registers its code in a static map as it is
 * constructed, and fromCode reads that map. Message text comes from a resource bundle named after
 * this enum's class.
 */
package com.qualara.analyticframework.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

public enum Messages implements LocMsgId {
	AEQAF0000E("AEQAF0000E", "500"), 
	AEQAF0001E("AEQAF0001E", "400"), 
	AEQAF0002E("AEQAF0002E", "400"),
	AEQAF0003E("AEQAF0003E", "400"), 
	AEQAF0004E("AEQAF0004E", "400"), 
	AEQAF0005E("AEQAF0005E", "400"),
	AEQAF0006E("AEQAF0006E", "501"), 
	AEQAF0007E("AEQAF0007E", "501"), 
	AEQAF0008E("AEQAF0008E", "400"),
	AEQAF0009E("AEQAF0009E", "400"), 
	AEQAF0010E("AEQAF0010E", "400"), 
	AEQAF0011E("AEQAF0011E", "400"),
	AEQAF0012E("AEQAF0012E", "400"), 
	AEQAF0013E("AEQAF0013E", "400"), 
	AEQAF0014E("AEQAF0014E", "400"),
	AEQAF0015E("AEQAF0015E", "400"), 
	AEQAF0016E("AEQAF0016E", "400"), 
	AEQAF0017E("AEQAF0017E", "500"),
	AEQAF0018E("AEQAF0018E", "500"), 
	AEQAF0020E("AEQAF0020E", "500"), 
	AEQAF0021E("AEQAF0021E", "500"),
	AEQAF0022E("AEQAF0022E", "500"), 
	AEQAF0023E("AEQAF0023E", "500"),
	
	PARAMETER_NON_NULL("AEQAF0024E", "400"),
	TEMPFILE_CREATE_ERROR("AEQAF0025E", "500"),
	TEMPFILE_NOTFOUND("AEQAF0026E", "404"),

	AEQAF0100E("AEQAF0100E", "400"), 
	AEQAF0101E("AEQAF0101E", "400"), 
	AEQAF0102E("AEQAF0102E", "500"),
	AEQAF0103E("AEQAF0103E", "500"), 
	AEQAF0104E("AEQAF0104E", "400"), 
	AEQAF0105E("AEQAF0105E", "400"),
	AEQAF0106E("AEQAF0106E", "400"), 
	AEQAF0107E("AEQAF0107E", "400"), 
	AEQAF0108E("AEQAF0108E", "400"),
	AEQAF0109E("AEQAF0109E", "400"),
	
	AEQAF0150E("AEQAF0150E", "500"), 
	AEQAF0151E("AEQAF0151E", "400"),
	
	INCOMPLETE_HEX_BIN_SPEC("AEQFC3746E","400"), 
	MISSING_PARAMETER("AEQFC3744E", "400"),
	MISSING_HEX_BIN_SPEC("AEQFC3745E", "400"),
	MISSING_INPUT_FIELD("AEQFC3747E", "400"),
	INVALID_STORAGE_TYPE("AEQFC3749E","400")
	,INVALID_BIN_SPEC("AEQFC3750W", "400")
	,DUPLICATE_OUTPUTFIELDS_REQUESTED("AEQFC3733E", "400")
	,DUPLICATE_FIELD_NAME("AEQFC3748E", "400")
	;

	public static final String COPYRIGHT = "Examplesoft Confidential OCO Source Materials"
			+ " Examplesoft SPSS Products: Analytic Server"
			+ " (C) Copyright Examplesoft Corp. 2012"
			+ " The source code for this program is not published or otherwise "
			+ "divested of its trade secrets, "
			+ "irrespective of what has been deposited with the U.S. Copyright Office.";

	/**
	 * The map lives in a nested class because an enum constructor cannot touch the enum's own
	 * non-constant static fields. The holder is initialized on first use, so the map exists before
	 * the first constant registers itself.
	 */
	private static final class CodesCache {
		static HashMap<String, Messages> code2Enum = new HashMap<>();
	}

	private Messages(String code) {
		// Constants built through this constructor get a null sub-code.
		this(code, null);
	}

	private Messages(String code, String subCode) {
		this.code = code;
		this.subCode = subCode;
		// A repeated code would replace the earlier entry, and fromCode would then return the
		// later constant.
		CodesCache.code2Enum.put(code, this);
	}

	private String code;
	private String subCode;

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
		// Returns the fully qualified class name, so the bundle must sit under this package path
		// with this enum's name.
		return getClass().getName();
	}

	/**
	 * Returns null when no constant has the given code, including when code is null.
	 */
	public static Messages fromCode(String code) {
		Messages msgId = CodesCache.code2Enum.get(code);
		return msgId;
	}

}
