package com.qualara.ac.srf.base;

/**
 * The jobs of the forest build, in the order the director runs them; the name is the value of the
 * jobType parameter the map and reduce components read.
 */
public enum MapReduceJob {
	PREPARE, GETENV, TREEGROW, SMARTTREEGROW, UNKNOWN;

	/**
	 * @return the job of the given name, ignoring case, or UNKNOWN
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
