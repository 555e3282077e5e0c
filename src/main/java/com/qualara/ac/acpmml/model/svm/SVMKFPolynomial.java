/*
 * Both the sparse and the dense form take the inherited dot product, scale it by gamma, add coef0
 * and raise the sum to degree with Math.pow.
 */
package com.qualara.ac.acpmml.model.svm;

import java.util.List;

/**
 * Polynomial kernel: (gamma * x.y + coef0) ^ degree.
 */
public class SVMKFPolynomial extends SVMKernelFunImpl {
	private final double gamma;
	private final double coef0;
	private final double degree;

	public SVMKFPolynomial(double gamma, double coef0, double degree) {
		this.gamma = gamma;
		this.coef0 = coef0;
		this.degree = degree;
	}

	@Override
	public double evaluate(List<Integer> vectIndex1, List<Double> vectValues1, List<Integer> vectIndex2, List<Double> vectValues2) {
		// For example, gamma 0.5, a dot product of 4, coef0 1 and degree 2 give (0.5*4+1)^2 = 9.
		return Math.pow(gamma * vectorDotProduct(vectIndex1, vectValues1, vectIndex2, vectValues2) + coef0, degree);
	}

	@Override
	public double evaluate(List<Double> vectValues1, List<Double> vectValues2) {
		return Math.pow(gamma * vectorDotProduct(vectValues1, vectValues2) + coef0, degree);
	}
}
