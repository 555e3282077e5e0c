package com.qualara.ac.acpmml.common;

/**
 * The PMML functionName of a model.
 */
public enum MiningFunction {
	associationRules,
	sequences,
	classification,
	regression,
	clustering,
	timeSeries,
	mixed,
	unknown;

	/** @return the function named by value, or unknown */
	public static MiningFunction fromString(String value) {
		for (MiningFunction f : values()) {
			if (f.name().equals(value)) {
				return f;
			}
		}
		return unknown;
	}
}
