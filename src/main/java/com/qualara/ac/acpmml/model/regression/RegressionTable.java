package com.qualara.ac.acpmml.model.regression;

import java.util.ArrayList;
import java.util.List;

/**
 * A PMML RegressionTable: the intercept and terms of one target category (or of the regression).
 */
public class RegressionTable {
	private final double intercept;
	private final double targetCategory;
	private final List<Predictor> predictors = new ArrayList<Predictor>();

	/** @param targetCategory the encoded target category, ignored for regression */
	public RegressionTable(double intercept, double targetCategory) {
		this.intercept = intercept;
		this.targetCategory = targetCategory;
	}

	public double getIntercept() { return intercept; }
	public double getTargetCategory() { return targetCategory; }
	public List<Predictor> getPredictors() { return predictors; }
}
