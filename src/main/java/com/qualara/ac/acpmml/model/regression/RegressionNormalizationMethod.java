package com.qualara.ac.acpmml.model.regression;

import com.qualara.ac.acmetadata.Variable;

/**
 * PMML normalizationMethod of a regression model.
 */
public enum RegressionNormalizationMethod {
	none,
	simplemax,
	softmax,
	logit,
	probit,
	cloglog,
	exp,
	loglog,
	cauchit;

	/** @return the method named by value, or none */
	public static RegressionNormalizationMethod fromString(String value) {
		for (RegressionNormalizationMethod m : values()) {
			if (m.name().equals(value)) {
				return m;
			}
		}
		return none;
	}

	/** @return the normalization of classification scores of the target by this method */
	public static RegressionNormalization getNormalizationFromName(RegressionNormalizationMethod method, Variable target) {
		return new RegressionNormalization(method);
	}
}
