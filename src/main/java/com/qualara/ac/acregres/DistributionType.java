package com.qualara.ac.acregres;

import java.util.ArrayList;
import java.util.List;

/**
 * Distributions of a regression model's target.
 */
public enum DistributionType {
	NORMAL("Normal"),
	BINOMIAL("Binomial"),
	NEG_BINOMIAL("NegativeBinomial"),
	NOMINAL("Nominal"),
	EXPONENTIAL("Exponential"),
	WEIBULL("Weibull"),
	LOGNORMAL("LogNormal"),
	LOGLOGISTIC("LogLogistic");

	private final String value;

	private DistributionType(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	/**
	 * Returns the constant whose string form or name matches, ignoring case, or null.
	 */
	public static DistributionType fromString(String value) {
		for (DistributionType t : values()) {
			if (t.value.equalsIgnoreCase(value) || t.name().equalsIgnoreCase(value)) {
				return t;
			}
		}
		return null;
	}

	/** @return the string forms of all constants */
	public static List<String> allStringValues() {
		List<String> result = new ArrayList<String>();
		for (DistributionType t : values()) {
			result.add(t.value);
		}
		return result;
	}
}
