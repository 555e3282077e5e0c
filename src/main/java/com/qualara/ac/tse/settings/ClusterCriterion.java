package com.qualara.ac.tse.settings;

/**
 * The criterion that picks the number of clusters of the series.
 */
public enum ClusterCriterion {
	BIC;

	public static String[] allStringValues() {
		String[] result = new String[values().length];
		for (ClusterCriterion v : values()) {
			result[v.ordinal()] = v.name();
		}
		return result;
	}
}
