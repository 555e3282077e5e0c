package com.qualara.ac.rtsdp.settings;

/**
 * The map-reduce jobs of RTSDP: TRANSPOSE turns the series records back into one record a time
 * point.
 */
public enum MRJobType {
    UNKNOWN, TRANSPOSE
}
