package com.qualara.ac.descriptives.transformationrules;

/**
 * The kinds of data preparation rules.
 */
public enum TransformType {
	EQUAL_FREQUENCY_BINNING,
	SUPERVISED_MERGE,
	TREAT_MISSING_AS_CATEGORY
}
