/*
 * Both the sparse and the dense form scale the inherited dot product by gamma, add coef0 and pass
 * the sum to Math.tanh, so each value lies between -1 and 1.
 */
package com.qualara.ac.acpmml.model.svm;

import java.util.List;

/**
 * Sigmoid kernel: tanh(gamma * x.y + coef0).
 */
public class SVMKFSigmoid extends SVMKernelFunImpl {
	private final double gamma;
	private final double coef0;

	public SVMKFSigmoid(double gamma, double coef0) {
		this.gamma = gamma;
		this.coef0 = coef0;
	}

	@Override
	public double evaluate(List<Integer> vectIndex1, List<Double> vectValues1, List<Integer> vectIndex2, List<Double> vectValues2) {
		// For example, gamma 1, a dot product of 0 and coef0 0 give tanh(0) = 0.
		return Math.tanh(gamma * vectorDotProduct(vectIndex1, vectValues1, vectIndex2, vectValues2) + coef0);
	}

	@Override
	public double evaluate(List<Double> vectValues1, List<Double> vectValues2) {
		return Math.tanh(gamma * vectorDotProduct(vectValues1, vectValues2) + coef0);
	}
}
