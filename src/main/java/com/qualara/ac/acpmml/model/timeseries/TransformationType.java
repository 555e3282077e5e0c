package com.qualara.ac.acpmml.model.timeseries;

/**
 * Transformation of a time series before its model is fitted.
 */
public enum TransformationType {
	NONE,
	LOGARITHMIC,
	SQUARE_ROOT
}
