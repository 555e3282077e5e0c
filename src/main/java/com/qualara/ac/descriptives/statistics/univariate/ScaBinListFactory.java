package com.qualara.ac.descriptives.statistics.univariate;

/**
 * Creates the bin lists that are read back from a stream.
 */
public class ScaBinListFactory {

	public ScaBinList create() {
		return new ScaBinList();
	}
}
