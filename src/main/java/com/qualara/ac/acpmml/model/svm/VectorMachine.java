package com.qualara.ac.acpmml.model.svm;

import java.util.ArrayList;
import java.util.List;

/**
 * A PMML SupportVectorMachine: the decision function sum(c_i * K(x, v_i)) + b, the encoded target
 * and alternate target categories, and its threshold.
 */
public class VectorMachine {

	/** The PMML Coefficients: one per support vector (or per field), and the absolute value b. */
	public static class Coefficients {
		private final double absoluteValue;
		private final List<Double> coeValues = new ArrayList<Double>();

		public Coefficients(double absoluteValue) {
			this.absoluteValue = absoluteValue;
		}

		public double getAbsoluteValue() { return absoluteValue; }
		public int getNumberOfCoefficients() { return coeValues.size(); }
		public List<Double> getCoeValues() { return coeValues; }
	}

	/** The PMML SupportVectors: positions of the vectors in the dictionary. */
	public static class SupportVectors {
		private final List<Integer> vectorIndices = new ArrayList<Integer>();

		public List<Integer> getVectorIndices() { return vectorIndices; }
	}

	private final Coefficients coefficients;
	private final SupportVectors supportVectors = new SupportVectors();
	private final int targetCategory;
	private final int alternateTargetCategory;
	private final double threshold;
	private double responseCategory = -1;
	private double standardDeviation = -1;

	public VectorMachine(Coefficients coefficients, int targetCategory, int alternateTargetCategory, double threshold) {
		this.coefficients = coefficients;
		this.targetCategory = targetCategory;
		this.alternateTargetCategory = alternateTargetCategory;
		this.threshold = threshold;
	}

	public Coefficients getCoefficients() { return coefficients; }
	public SupportVectors getSupportVectors() { return supportVectors; }
	public int getTargetCategory() { return targetCategory; }
	public int getAlternateTargetCategory() { return alternateTargetCategory; }
	public double getThreshold() { return threshold; }
	/** @return the extension's response category, negative without the extension */
	public double getResponseCategory() { return responseCategory; }
	public void setResponseCategory(double responseCategory) { this.responseCategory = responseCategory; }
	/** @return the extension's standard deviation, negative without the extension */
	public double getStandardDeviation() { return standardDeviation; }
	public void setStandardDeviation(double standardDeviation) { this.standardDeviation = standardDeviation; }
}
