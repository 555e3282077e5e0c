package com.qualara.ac.sdc.settings;

/**
 * The map-reduce jobs of the SDC engine: COMPUTING collects the values of categorical fields the
 * data model gives none for, MERGING merges the fields into list fields.
 */
public enum SDCJobType {
	UNKNOWN, COMPUTING, MERGING
}
