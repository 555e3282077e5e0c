package com.qualara.ac.stc.base;

/**
 * The jobs of the spatial temporal cluster engine, in the order the director runs them: the
 * locations of the data, the statistics of each location, and the estimation of the cluster
 * model for each theta.
 */
public enum MapReduceJob {
	PREPARE, INITCOMPUTE, ESTIMATION;

	/** @return the job of the name, or null for a name that is no job */
	public static MapReduceJob fromString(String name) {
		for (MapReduceJob job : values()) {
			if (job.name().equals(name)) {
				return job;
			}
		}
		return null;
	}
}
