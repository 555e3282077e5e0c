package com.qualara.ac.tse.transformation;

/**
 * A transformation of the values of a series.
 */
public interface Transformation {

	/** @return the transformed values */
	double[] apply(double[] values);
}
