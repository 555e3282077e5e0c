package com.qualara.ac.km.enums;

/**
 * The map-reduce jobs of the Kaplan-Meier engine. LIFE_TABLE collects the observed time points of
 * every stratum and group and estimates their survival functions; RECURRENT2 does the same on one
 * reducer; the data preparation rounds collect the time points alone.
 */
public enum MapReduceJob {
	LIFE_TABLE,
	RECURRENT2,
	DATA_PREPARATION_ROUND0,
	DATA_PREPARATION_ROUND1;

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
