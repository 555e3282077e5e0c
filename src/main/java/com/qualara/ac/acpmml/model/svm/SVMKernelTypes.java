package com.qualara.ac.acpmml.model.svm;

/**
 * Kernels of a PMML support vector machine model.
 */
public enum SVMKernelTypes {
	LinearKernelType,
	PolynomialKernelType,
	RadialBasisKernelType,
	SigmoidKernelType
}
