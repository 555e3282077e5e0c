package com.qualara.ac.linear.base;

/**
 * The map-reduce jobs of the linear engine, named by the "jobMode" parameter of its map and reduce
 * components.
 */
public enum MapReduceJob {
	Unknown,
	/** cross products of the design and the target, for the least-squares fit */
	SelectSignMainEffects,
	/** cross products of the design with a frequency weight sum per partition */
	CrossProductCompute,
	/** ADMM estimation of a large model, the linear engine being the ADMM client */
	ADMMVariableSelection,
	/** all-possible-subsets search over instruction records */
	BestSubset,
	/** fetch of the filtered records to the director */
	FetchData;

	/**
	 * @return the job of the name, Unknown for a null or unknown name
	 */
	public static MapReduceJob fromString(String name) {
		for (MapReduceJob job : values()) {
			if (job.name().equals(name)) {
				return job;
			}
		}
		return Unknown;
	}
}
