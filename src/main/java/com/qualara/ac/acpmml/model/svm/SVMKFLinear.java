/*
 * Both the sparse and the dense form pass their vectors unchanged to the inherited dot product, so
 * the result is never scaled or shifted.
 */
package com.qualara.ac.acpmml.model.svm;

import java.util.List;

/**
 * Linear kernel: the dot product.
 */
public class SVMKFLinear extends SVMKernelFunImpl {
	@Override
	public double evaluate(List<Integer> vectIndex1, List<Double> vectValues1, List<Integer> vectIndex2, List<Double> vectValues2) {
		return vectorDotProduct(vectIndex1, vectValues1, vectIndex2, vectValues2);
	}

	@Override
	public double evaluate(List<Double> vectValues1, List<Double> vectValues2) {
		return vectorDotProduct(vectValues1, vectValues2);
	}
}
