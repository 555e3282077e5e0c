/*
 * Lists the localized message ids for estimated marginal means setting errors and maps each code
 * string back to its constant.
 */
package com.qualara.ac.emmeans.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

public enum Messages implements LocMsgId {

	SETTING_FIELD_NOTFOUND("AEQEM0001E"),
	SETTING_EMMEANS_COMPARE_WRONG("AEQEM0002E"),
	SETTING_EMMEANS_COMBIN_WRONG("AEQEM0003E"),
	SETTING_EMMEANS_SIMPILE_REFCAT("AEQEM0004E"),
	SETTING_EMMEANS_CONSTVALUE("AEQEM0005E"),
	SETTING_EMMEANS_EMTERMS_FIELD("AEQEM0006E"),
	SETTING_EMMEANS_EMCONT_FIELD("AEQEM0007E");

	public static final String COPYRIGHT="Example Corp Confidential OCO Source Materials Example Corp Products: Analytic Engine (C) Copyright Example Corp. 2014 The source code for this program is not published or otherwise divested of its trade secrets, irrespective of what has been deposited with the U.S. Copyright Office.";

	private String code;
	private String subCode;

	/**
	 * Holder class for the code map: an enum constructor cannot read the enum's own non-constant
	 * static fields, so the map lives here and is filled as each constant is built.
	 */
	private static final class CodesCache {
		static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
	}

	private Messages(String code) {
		this(code, null);
	}

	private Messages(String code, String subCode) {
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
		// The bundle name is the fully qualified enum class name.
		return this.getClass().getName();
	}

	public static Messages fromCode(String aCode) {
		// Returns null for a code that no constant registered.
		Messages msgId = CodesCache.code2Enum.get(aCode);
		return msgId;
	}

}
