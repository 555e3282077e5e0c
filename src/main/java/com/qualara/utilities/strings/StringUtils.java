package com.qualara.utilities.strings;

import java.util.UUID;

/**
 * String helpers. The conversions give null for a null text or one that does not parse.
 */
public class StringUtils {

	public static String generateGUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * @return whether the text holds a control character, such as a tab, newline or NUL
	 */
	public static boolean containsCtrlChar(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (Character.isISOControl(s.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	public static Integer toInt(String s) {
		try {
			return (s == null) ? null : Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Long toLong(String s) {
		try {
			return (s == null) ? null : Long.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Double toDouble(String s) {
		try {
			return (s == null) ? null : Double.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * @return true or false for "true" or "false" in any case, otherwise null
	 */
	public static Boolean toBoolean(String s) {
		if (s != null) {
			if (s.trim().equalsIgnoreCase("true")) {
				return Boolean.TRUE;
			}
			if (s.trim().equalsIgnoreCase("false")) {
				return Boolean.FALSE;
			}
		}
		return null;
	}
}
