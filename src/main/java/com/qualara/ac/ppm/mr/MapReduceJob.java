package com.qualara.ac.ppm.mr;

/**
 * The map-reduce jobs of the PPM engine, in the order the director runs them.
 */
public enum MapReduceJob {
	MISSING_DETECTING, FIT_REGRESSION, FIT_AR_MODEL, ESTIMATE_COVARIANCE, REFIT_AR_MODEL, REFIT_REGRESSION,
	MODEL_TEST, TRAINING_INST, POST_ESTIMATION;

	/** @return the job of the name, or null for a null name */
	public static MapReduceJob fromString(String name) {
		return name == null ? null : valueOf(name);
	}
}
