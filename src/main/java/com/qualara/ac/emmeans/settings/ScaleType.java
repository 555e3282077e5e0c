package com.qualara.ac.emmeans.settings;

/**
 * The scale of estimated marginal means: the original scale of the response, or the scale of the
 * linear predictor.
 */
public enum ScaleType {
	ORIGINAL,
	TRANSFORMED
}
