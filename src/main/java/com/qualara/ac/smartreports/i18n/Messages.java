package com.qualara.ac.smartreports.i18n;

import com.qualara.utilities.i18n.LocMsgId;

/**
 * Message codes of the smart reports engine; the bundle is named after this class.
 */
public enum Messages implements LocMsgId {
	SR_NoSignificantEffects ("AEQSR0001W");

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
		return this.getClass().getName();
	}
}
