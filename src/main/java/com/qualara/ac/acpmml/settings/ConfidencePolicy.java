package com.qualara.ac.acpmml.settings;

/**
 * How the confidence of a classification is computed: the probability of the predicted category,
 * or its increase over the second highest probability.
 */
public enum ConfidencePolicy {
	onProbability,
	onIncrease;

	/** @return the policy named by value, or onProbability */
	public static ConfidencePolicy fromString(String value) {
		for (ConfidencePolicy p : values()) {
			if (p.name().equalsIgnoreCase(value)) {
				return p;
			}
		}
		return onProbability;
	}
}
