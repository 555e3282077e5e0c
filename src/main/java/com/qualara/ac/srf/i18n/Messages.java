package com.qualara.ac.srf.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/**
 * Messages of the random forest components. Each constant maps a message code to an entry in a
 * resource bundle named after this class.
 */
public enum Messages implements LocMsgId {
	DE_INVALID_STATISTICS_INFORMATION	("AEQRF0001E"),
	SRF_NO_INVALID_INPUT				("AEQRF0002E"),
	SRF_INVALID_TOTALFREQ				("AEQRF0003E"),
	SRF_INVALID_TOTALCASE				("AEQRF0004E"),
	SRF_INVALID_TARGET					("AEQRF0005E"),
	VAR_FILTERED						("AEQRF0011W"),
	INVALID_INTERESTINGNESS_VALUE		("AEQRF0012W");

	private String code;
	private String subCode;

	/**
	 * Holder class so the map exists before the enum constructors run.
	 */
	private static final class CodesCache {
		static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
	}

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
		return this.getClass().getName();
	}

	/**
	 * Returns null for an unknown or null code.
	 */
	public static Messages fromCode(String code) {
		return CodesCache.code2Enum.get(code);
	}
}
