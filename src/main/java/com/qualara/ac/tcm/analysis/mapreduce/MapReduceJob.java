package com.qualara.ac.tcm.analysis.mapreduce;

/**
 * The map/reduce job of an analysis director.
 */
public enum MapReduceJob {
	UNKNOWN, OUTLIER_DETECTION
}
