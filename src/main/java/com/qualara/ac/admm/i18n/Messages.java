/*
 * Each constant carries a fixed message code: the ERR_ constants have codes ending in E, and the
 * WARNING_ constants have codes ending in W. No sub-code is given, and the bundle name is the
 * enum's class name.
 */
package com.qualara.ac.admm.i18n;

import com.qualara.utilities.i18n.LocMsgId;

/**
 * Message codes of the ADMM component; each maps to an entry in a resource bundle named after this
 * class.
 */
public enum Messages implements LocMsgId {
	ERR_SETTING_MISSING_REQUIRED_PARAM                ("AEQAD0001E"),
	ERR_SETTING_INITIAL_PARAM_INVALID                 ("AEQAD0002E"),
	ERR_SETTING_REDUN_INFO_INVALID                    ("AEQAD0003E"),
	ERR_SETTING_INVALID_VALUE                         ("AEQAD0004E"),
	ERR_CLIENT_NO_RESULT                              ("AEQAD0005E"),
	WARNING_SETTING_IGNORE_OPTIM_METHOD_FOR_QUADRATIC ("AEQAD0011W"),
	WARNING_SETTING_IGNORE_INITIAL_VALUE_FOR_QUADRATIC("AEQAD0012W"),
	WARNING_MAX_ITER_REACHED_OUTER_OPTIM              ("AEQAD0013W");

	private final String code;

	Messages(String code) {
		this.code = code;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getSubCode() {
		return null;
	}

	@Override
	public String getBundleName() {
		// getClass().getName() gives the fully qualified name, so the bundle name includes the
		// whole package path of this enum.
		return this.getClass().getName();
	}
}
