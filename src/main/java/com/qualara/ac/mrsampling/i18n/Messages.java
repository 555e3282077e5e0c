/*
 * Enumerates the sampling component's localized message identifiers, each pairing a message code
 * with a subcode, and lets callers look a constant up by its code.
 */
package com.qualara.ac.mrsampling.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

public enum Messages implements LocMsgId {
	INVALID_SAMPLING_RATIO("AEQFC3570E", "400"),
	SAMPLING_RESULT_EMPTY("AEQFC3571E", "200"),
	NOT_MULTIPLE_CHANNELS_SUPPORTED("AEQFC3572E", "400"),
	MISSING_INPUT_DATA("AEQFC3573E","400"),
	INVALID_MAX_RECORDS("AEQFC3574E","400");;

	public static final String COPYRIGHT = "Example Corp. Confidential Source Materials. (C) Copyright Example Corp. All rights reserved.";
	
	
	Messages(String code){
		this(code, null);
	}
	
	Messages(String code, String subCode){
		this.code = code;
		this.subCode = subCode;
		// Each constant registers itself while the enum is being initialized; a later constant
		// with the same code would replace the earlier map entry.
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
		// Message text is looked up in a bundle named after this enum's fully qualified class
		// name.
		return getClass().getName();
	}
	
	// Holder class so the map exists before the enum constants register themselves
	private static final class CodesCache {
		static HashMap<String,Messages> code2Enum=new HashMap<String,Messages>();
	}
	
	public static Messages fromCode(String code){
		// Returns null for a code that no constant registered.
		Messages msgId = CodesCache.code2Enum.get(code); 
		return msgId;
	}

	private String code;
	private String subCode;
	
	
	
}
