package com.qualara.ac.acpmml.i18n;

import com.qualara.utilities.i18n.LocMsgId;

/**
 * Messages of PMML scoring; the texts are in the bundle Messages.properties beside this class.
 */
public enum Messages implements LocMsgId {
	MISSING_CUMULATIVE_FUNC_FOR_ORDINAL_MULTINOMIAL("AEQPM3001E", "400"),
	MISSING_TARGET_CATEGORY_NOT_THE_LAST_ONE("AEQPM3002E", "400");

	private final String code;
	private final String subCode;

	Messages(String code, String subCode) {
		this.code = code;
		this.subCode = subCode;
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
		return getClass().getName();
	}
}
