package com.qualara.ac.acpmml.model.miningmodel;

/**
 * PMML multipleModelMethod of a mining model.
 */
public enum MultipleModelMethod {
	majorityVote,
	weightedMajorityVote,
	average,
	weightedAverage,
	median,
	max,
	sum,
	selectFirst,
	selectAll,
	modelChain,
	unknown;

	/** @return the method named by value, or unknown */
	public static MultipleModelMethod fromString(String value) {
		for (MultipleModelMethod m : values()) {
			if (m.name().equals(value)) {
				return m;
			}
		}
		return unknown;
	}
}
