package com.qualara.ac.acpmml.model.svm;

import java.util.List;

/**
 * A kernel function on sparse (index and value lists, indexes ascending) or dense vectors.
 */
public interface SVMKernelFun {
	double vectorDotProduct(List<Integer> vectIndex1, List<Double> vectValues1, List<Integer> vectIndex2, List<Double> vectValues2);

	double vectorDotProduct(List<Double> vectValues1, List<Double> vectValues2);

	double evaluate(List<Integer> vectIndex1, List<Double> vectValues1, List<Integer> vectIndex2, List<Double> vectValues2);

	double evaluate(List<Double> vectValues1, List<Double> vectValues2);
}
