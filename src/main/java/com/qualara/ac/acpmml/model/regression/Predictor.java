package com.qualara.ac.acpmml.model.regression;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.math.MissingValue;

/**
 * A term of a PMML RegressionTable: a NumericPredictor, coefficient * x^exponent, or a
 * CategoricalPredictor, the coefficient when the field has the given category and 0 otherwise.
 */
public class Predictor {
	private final Variable var;
	private final double coefficient;
	private final double exponent;
	private final double category;
	private final boolean categorical;

	private Predictor(Variable var, double coefficient, double exponent, double category, boolean categorical) {
		this.var = var;
		this.coefficient = coefficient;
		this.exponent = exponent;
		this.category = category;
		this.categorical = categorical;
	}

	public static Predictor numeric(Variable var, double coefficient, double exponent) {
		return new Predictor(var, coefficient, exponent, 0.0, false);
	}

	/** @param category the encoded category */
	public static Predictor categorical(Variable var, double coefficient, double category) {
		return new Predictor(var, coefficient, 1.0, category, true);
	}

	/**
	 * @param encodedRecord the encoded input, indexed by value index
	 * @param isClassification whether the model classifies
	 * @return the term's value, or missing when the field is missing
	 */
	public double getEvaluation(double[] encodedRecord, boolean isClassification) {
		int index = var.getValueIndex();
		double x = index >= 0 && index < encodedRecord.length ? encodedRecord[index] : MissingValue.getMissing();
		if (MissingValue.isMissing(x)) {
			return MissingValue.getMissing();
		}
		if (categorical) {
			return x == category ? coefficient : 0.0;
		}
		return coefficient * (exponent == 1.0 ? x : Math.pow(x, exponent));
	}
}
