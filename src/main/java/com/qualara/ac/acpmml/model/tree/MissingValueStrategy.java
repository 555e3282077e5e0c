package com.qualara.ac.acpmml.model.tree;

/**
 * PMML missingValueStrategy of a tree model.
 */
public enum MissingValueStrategy {
	none,
	lastPrediction,
	nullPrediction,
	defaultChild,
	weightedConfidence,
	aggregateNodes;

	/** @return the strategy named by value, or none */
	public static MissingValueStrategy fromString(String value) {
		for (MissingValueStrategy s : values()) {
			if (s.name().equals(value)) {
				return s;
			}
		}
		return none;
	}
}
