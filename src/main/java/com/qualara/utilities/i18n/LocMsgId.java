package com.qualara.utilities.i18n;

/**
 * Identifies a localizable message: its code, sub-code and the resource bundle holding its text.
 */
public interface LocMsgId {
	String getCode();

	String getSubCode();

	String getBundleName();
}
