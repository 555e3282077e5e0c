package com.qualara.ac.acpmml.model.regression;

/**
 * PMML modelType of a regression model.
 */
public enum RegressionModelType {
	unknown,
	linearRegression,
	stepwisePolynomialRegression,
	logisticRegression;

	/** @return the type named by value, or unknown */
	public static RegressionModelType fromString(String value) {
		for (RegressionModelType t : values()) {
			if (t.name().equals(value)) {
				return t;
			}
		}
		return unknown;
	}
}
