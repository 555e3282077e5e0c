/*
 * Maps message codes to localized message entries: each constructor records its code in a static
 * map so fromCode can turn a code back into its constant, and the bundle is named after the enum
 * class.
 */
package com.qualara.ac.tsc.i18n;

import com.qualara.utilities.i18n.LocMsgId;

/**
 * Message codes of the time series components. Each constant maps a message code to an entry in a
 * resource bundle named after this class.
 */
public enum Messages implements LocMsgId {
	INVALID_INPUT_CONTAINER                ("AEQTF0001E"),
	INVALID_DATA                           ("AEQTF0002E"),
	NO_MODEL_BUILT                         ("AEQTF0003E"),
	NO_TARGET_SCORED                       ("AEQTF0004E"),
	MULTIVATE_ARIMA_SCORE_FAILED           ("AEQTF0005E"),
	EFFECT_TEST_ARMA                       ("AEQTF0006E"),
	NOT_SCORE                              ("AEQTF0011W"),
	SERIES_NOT_FIND_IN_DATA                ("AEQTF0012W");
	
	private String code;
	private String subCode;
	
	/**
	 * Nested because an enum constructor may not read the enum's own static fields; this class
	 * initializes on first use, inside the first constructor call.
	 */
	private static final class CodesCache {
		static java.util.HashMap<String, Messages> code2Enum =
				new java.util.HashMap<String, Messages>();
	}
	
	/**
	 * Every constant here uses this form, so each subCode is null.
	 */
	Messages( String code )
	{ this( code, null ); }
	
	Messages( String code, String subCode )
	{
		this.code = code;
		this.subCode = subCode;
		// A repeated code would leave the map holding the later constant.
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
		return this.getClass().getName();
	}
	
	public static Messages fromCode(String code) {
		// An unknown code gives null.
		Messages msgId = CodesCache.code2Enum.get(code);
		return msgId;
	}
}
