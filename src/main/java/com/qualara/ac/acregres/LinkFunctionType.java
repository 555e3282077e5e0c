package com.qualara.ac.acregres;

import java.util.ArrayList;
import java.util.List;

/**
 * Link functions of generalized linear models.
 */
public enum LinkFunctionType {
	UNKNOWN("unknown"),
	IDENTITY("identity"),
	LOG("log"),
	LOGIT("logit"),
	PROBIT("probit"),
	CLOGLOG("cloglog"),
	LOGLOG("loglog"),
	CAUCHIT("cauchit"),
	POWER("power"),
	ODDS_POWER("oddspower"),
	NEG_BINOMIAL("negbin");

	private final String value;

	private LinkFunctionType(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	/**
	 * Returns the constant whose string form or name matches, ignoring case, or null.
	 */
	public static LinkFunctionType fromString(String value) {
		for (LinkFunctionType t : values()) {
			if (t.value.equalsIgnoreCase(value) || t.name().equalsIgnoreCase(value)) {
				return t;
			}
		}
		return null;
	}

	/** @return the string forms of all constants */
	public static List<String> allStringValues() {
		List<String> result = new ArrayList<String>();
		for (LinkFunctionType t : values()) {
			result.add(t.value);
		}
		return result;
	}
}
