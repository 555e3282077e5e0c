package com.qualara.ac.acpmml.model.svm;

/**
 * PMML svmRepresentation: support vectors with a kernel, or linear coefficients.
 */
public enum SVMRepresentation {
	SupportVectors,
	Coefficients
}
