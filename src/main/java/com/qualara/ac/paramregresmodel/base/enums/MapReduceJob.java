package com.qualara.ac.paramregresmodel.base.enums;

/**
 * The jobs of parametric regression modeling: the data preparation rounds, the estimation, in
 * which ADMM runs the map step of the engine as its client, and the report of the log-likelihood
 * of each distribution at its estimates.
 */
public enum MapReduceJob {
	DATA_PREP,
	DATA_PREP_SUMMARY,
	ESTIMATION,
	COMP_REPORTLL,
	UNKNOWN;

	/**
	 * @return the job whose name matches, case ignored, or UNKNOWN
	 */
	public static MapReduceJob fromString(String name) {
		for (MapReduceJob job : values()) {
			if (job.name().equalsIgnoreCase(name)) {
				return job;
			}
		}
		return UNKNOWN;
	}
}
