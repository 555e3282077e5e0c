package com.qualara.ac.paramdistfit.mr;

/**
 * The map-reduce jobs of the parametric distribution fit. DATA_PREP collects the weighted time
 * points of every group, from which the director fits the distributions.
 */
public enum MapReduceJob {
	DATA_PREP;

	/**
	 * @return the job whose name matches, case ignored, or null
	 */
	public static MapReduceJob fromString(String name) {
		for (MapReduceJob job : values()) {
			if (job.name().equalsIgnoreCase(name)) {
				return job;
			}
		}
		return null;
	}
}
