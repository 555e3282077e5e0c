package com.qualara.utilities;

import com.qualara.utilities.i18n.LocMsgId;

/**
 * Message ids of the utilities. The code is the constant's name; the text is looked up in the
 * bundle named after this enum.
 */
public enum UtilitiesMessages implements LocMsgId {
	NO_DATA;

	@Override
	public String getCode() {
		return name();
	}

	@Override
	public String getSubCode() {
		return null;
	}

	@Override
	public String getBundleName() {
		return getClass().getName();
	}
}
