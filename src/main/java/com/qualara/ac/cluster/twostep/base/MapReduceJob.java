package com.qualara.ac.cluster.twostep.base;

/**
 * The map-reduce jobs of TwoStep: feature selection gathers the statistics of the input fields,
 * distribution clustering gathers the sub-clusters of the records. UNKNOWN marks no job.
 */
public enum MapReduceJob {
    FEATURE_SELECTION,
    DISTRIBUTION_CLUSTERING,
    UNKNOWN;

    /**
     * @return the job whose name matches, case ignored; UNKNOWN for any other name or null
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
