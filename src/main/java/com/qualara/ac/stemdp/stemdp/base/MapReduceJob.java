package com.qualara.ac.stemdp.stemdp.base;

/**
 * The jobs the stemdp director runs, one map/reduce plan each.
 */
public enum MapReduceJob {
	UNKNOWN, COMPUTE_TIME_FIELD_RANGE, COMPUTE_RANGE, FIND_CENTROID, PARSE_REGULAR, INNER_JOIN, COMPUTE_KDE, COMPUTE_COUNT
}
