package com.qualara.ac.generalizedlinear.base;

/**
 * The map-reduce jobs of the generalized linear engine, named by its "jobType" parameter.
 */
public enum MapReduceJob {
	UNKNOWN,
	MODEL_PREPARATION,
	ADMM_MODEL_PREPARATION,
	COMPUTE_INITIAL_VALUE,
	COMPUTE_INITIAL_VALUE_LARGEP,
	LINEAR_REGRESSION,
	ESTIMATION,
	ADMM_COMPUTE_HESSIAN,
	POST_ESTIMATION,
	POST_DEVIANCE_PEARSON,
	INNER_SCORE,
	MODELSELECTION_PRESAMPLE,
	MODELSELECTION_FETCHDATA_WITHOUTSAMPLE,
	MODELSELECTION_SELECTION,
	FINDLU_FOR_TWEEDIE;

	/**
	 * @return the job of the name, UNKNOWN for a null or unknown name
	 */
	public static MapReduceJob fromString(String name) {
		for (MapReduceJob job : values()) {
			if (job.name().equals(name)) {
				return job;
			}
		}
		return UNKNOWN;
	}
}
