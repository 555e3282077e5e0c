package com.qualara.ac.acpmml.model.svm;

/**
 * PMML classificationMethod of a support vector machine model.
 */
public enum SVMClassificationMethod {
	OneAgainstAll,
	OneAgainstOne
}
